/*
 * Read-only view of a boolean and four long fields, each paired with a has method, shared by a
 * protobuf message and its builder.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface SubscriptionInfoOrBuilder
  extends MessageOrBuilder
{
  public abstract boolean getAutoRenewing();
  
  public abstract long getInitiationTimestampMsec();
  
  /**
   * Reads the field default when unset, so check hasPostDeliveryRefundWindowMsec before using it.
   */
  public abstract long getPostDeliveryRefundWindowMsec();
  
  public abstract long getRefundTimeoutTimestampMsec();
  
  public abstract long getValidUntilTimestampMsec();
  
  public abstract boolean hasAutoRenewing();
  
  public abstract boolean hasInitiationTimestampMsec();
  
  public abstract boolean hasPostDeliveryRefundWindowMsec();
  
  public abstract boolean hasRefundTimeoutTimestampMsec();
  
  public abstract boolean hasValidUntilTimestampMsec();
}
