/*
 * Read-only view of a repeated message field plus two long fields and a boolean; the singular
 * fields have has methods, and the repeated one has a count.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import java.util.List;

public abstract interface SocialCirclesOrBuilder
  extends MessageOrBuilder
{
  /**
   * Index must be from 0 to getCirclesPeopleCount() minus 1.
   */
  public abstract CirclesPerson getCirclesPeople(int index);
  
  public abstract int getCirclesPeopleCount();
  
  public abstract List<CirclesPerson> getCirclesPeopleList();
  
  public abstract CirclesPersonOrBuilder getCirclesPeopleOrBuilder(int index);
  
  public abstract List<? extends CirclesPersonOrBuilder> getCirclesPeopleOrBuilderList();
  
  public abstract long getCirclesTotal();
  
  public abstract boolean getSetByUser();
  
  public abstract long getTotal();
  
  public abstract boolean hasCirclesTotal();
  
  public abstract boolean hasSetByUser();
  
  public abstract boolean hasTotal();
}
