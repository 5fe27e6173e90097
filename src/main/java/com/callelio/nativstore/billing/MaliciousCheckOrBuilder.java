/*
 * Read-only view of one boolean field and whether it is set.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface MaliciousCheckOrBuilder
  extends MessageOrBuilder
{
  public abstract boolean getMalicious();
  
  public abstract boolean hasMalicious();
}
