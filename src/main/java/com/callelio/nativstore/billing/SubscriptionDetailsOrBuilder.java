/*
 * Read-only view of a boolean and three long fields, each with a has method; the getters give the
 * field default when unset.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface SubscriptionDetailsOrBuilder
  extends MessageOrBuilder
{
  public abstract boolean getAutoRenewing();
  
  public abstract long getInitiationTimestampMsec();
  
  public abstract long getTrialUntilTimestampMsec();
  
  public abstract long getValidUntilTimestampMsec();
  
  /**
   * Tells an unset field from one set to its default.
   */
  public abstract boolean hasAutoRenewing();
  
  public abstract boolean hasInitiationTimestampMsec();
  
  public abstract boolean hasTrialUntilTimestampMsec();
  
  public abstract boolean hasValidUntilTimestampMsec();
}
