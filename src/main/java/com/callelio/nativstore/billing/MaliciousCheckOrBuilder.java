package com.callelio.nativstore.billing;

import com.google.b.aj;

public abstract interface MaliciousCheckOrBuilder
  extends aj
{
  /**
   * Use hasMalicious() to tell an unset flag from an explicit false.
   */
  public abstract boolean getMalicious();
  
  public abstract boolean hasMalicious();
}
