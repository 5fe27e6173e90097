/*
 * Read-only view of a nested message, two string fields and an int field, each with a has method
 * for presence.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface PurchaseErrorOrBuilder
  extends MessageOrBuilder
{
  public abstract DebugInfo getDebugInfo();
  
  /**
   * Read-only view of the nested field, which on a builder may be the live nested builder.
   */
  public abstract DebugInfoOrBuilder getDebugInfoOrBuilder();
  
  public abstract String getLocalizedErrorMessage();
  
  public abstract ByteString getLocalizedErrorMessageBytes();
  
  public abstract String getPurchaseId();
  
  public abstract ByteString getPurchaseIdBytes();
  
  public abstract int getStatus();
  
  public abstract boolean hasDebugInfo();
  
  public abstract boolean hasLocalizedErrorMessage();
  
  public abstract boolean hasPurchaseId();
  
  public abstract boolean hasStatus();
}
