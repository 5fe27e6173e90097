/*
 * Read-only view of an int field and a boolean field, each with a has method for presence.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface NotificationStateOrBuilder
  extends MessageOrBuilder
{
  public abstract int getReason();
  
  public abstract boolean getShowNotification();
  
  public abstract boolean hasReason();
  
  public abstract boolean hasShowNotification();
}
