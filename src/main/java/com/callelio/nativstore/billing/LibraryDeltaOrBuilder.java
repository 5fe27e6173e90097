/*
 * Read-only view of scalar, string and bytes fields plus a repeated message field, shared by a
 * protobuf message and its builder; singular fields each have a has method, and the repeated one
 * has a count instead.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;
import java.util.List;

public abstract interface LibraryDeltaOrBuilder
  extends MessageOrBuilder
{
  public abstract int getCorpus();
  
  public abstract boolean getHasMore();
  
  public abstract String getLibraryId();
  
  public abstract ByteString getLibraryIdBytes();
  
  public abstract LibraryMutation getMutation(int index);
  
  public abstract int getMutationCount();
  
  public abstract List<LibraryMutation> getMutationList();
  
  public abstract LibraryMutationOrBuilder getMutationOrBuilder(int index);
  
  public abstract List<? extends LibraryMutationOrBuilder> getMutationOrBuilderList();
  
  /**
   * Raw bytes field, so there is no String accessor for it.
   */
  public abstract ByteString getServerToken();
  
  public abstract int getStatus();
  
  public abstract boolean hasCorpus();
  
  public abstract boolean hasHasMore();
  
  public abstract boolean hasLibraryId();
  
  public abstract boolean hasServerToken();
  
  public abstract boolean hasStatus();
}
