package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

/**
 * Read-only accessors for two string fields, each as text or UTF-8 bytes, with has methods for
 * presence.
 */
public abstract interface InAppDetailsOrBuilder
  extends MessageOrBuilder
{
  public abstract String getSignature();
  
  public abstract ByteString getSignatureBytes();
  
  public abstract String getSignedPurchaseData();
  
  public abstract ByteString getSignedPurchaseDataBytes();
  
  /**
   * Needed to tell an absent signature from an empty one.
   */
  public abstract boolean hasSignature();
  
  public abstract boolean hasSignedPurchaseData();
}
