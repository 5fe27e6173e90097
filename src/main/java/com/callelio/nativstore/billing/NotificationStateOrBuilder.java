package com.callelio.nativstore.billing;

import com.google.b.aj;

public abstract interface NotificationStateOrBuilder
  extends aj
{
  /**
   * getReason() is an int code kept apart from getShowNotification(); check hasReason() first.
   */
  public abstract int getReason();
  
  public abstract boolean getShowNotification();
  
  public abstract boolean hasReason();
  
  public abstract boolean hasShowNotification();
}
