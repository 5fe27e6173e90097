/*
 * Read-only view of a long field with a presence check and a repeated message field, read as a
 * list, a count, by index or through OrBuilder views.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import java.util.List;

public abstract interface ReviewResultOrBuilder
  extends MessageOrBuilder
{
  public abstract long getMatchingCount();
  
  public abstract Review getReview(int index);
  
  public abstract int getReviewCount();
  
  public abstract List<Review> getReviewList();
  
  public abstract ReviewOrBuilder getReviewOrBuilder(int index);
  
  public abstract List<? extends ReviewOrBuilder> getReviewOrBuilderList();
  
  public abstract boolean hasMatchingCount();
}
