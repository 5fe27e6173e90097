/*
 * Read-only view of four nested message fields, each with an OrBuilder view, plus a boolean, a
 * long and an int, with every field paired with a has check.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface LibraryMutationOrBuilder
  extends MessageOrBuilder
{
  /**
   * Returns the default instance, never null, when the field is unset; call hasAppDetails to tell
   * the two cases apart.
   */
  public abstract AppDetails2 getAppDetails();
  
  public abstract AppDetailsOrBuilder getAppDetailsOrBuilder();
  
  public abstract boolean getDeleted();
  
  public abstract Docid getDocid();
  
  public abstract DocidOrBuilder getDocidOrBuilder();
  
  public abstract long getDocumentHash();
  
  public abstract InAppDetails getInAppDetails();
  
  public abstract InAppDetailsOrBuilder getInAppDetailsOrBuilder();
  
  public abstract int getOfferType();
  
  public abstract SubscriptionDetails getSubscriptionDetails();
  
  public abstract SubscriptionDetailsOrBuilder getSubscriptionDetailsOrBuilder();
  
  public abstract boolean hasAppDetails();
  
  public abstract boolean hasDeleted();
  
  public abstract boolean hasDocid();
  
  public abstract boolean hasDocumentHash();
  
  public abstract boolean hasInAppDetails();
  
  public abstract boolean hasOfferType();
  
  public abstract boolean hasSubscriptionDetails();
}
