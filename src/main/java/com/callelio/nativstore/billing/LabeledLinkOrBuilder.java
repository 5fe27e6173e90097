package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

/**
 * Read-only view of one nested message and two string fields, each with a presence check, shared
 * by the message and its builder.
 */
public abstract interface LabeledLinkOrBuilder
  extends MessageOrBuilder
{
  public abstract ImageInfo getImage();
  
  public abstract ImageOrBuilder getImageOrBuilder();
  
  public abstract String getLabel();
  
  public abstract ByteString getLabelBytes();
  
  public abstract String getLearnMoreHtmlLink();
  
  public abstract ByteString getLearnMoreHtmlLinkBytes();
  
  /**
   * When false, getImage returns the default instance instead of null.
   */
  public abstract boolean hasImage();
  
  public abstract boolean hasLabel();
  
  public abstract boolean hasLearnMoreHtmlLink();
}
