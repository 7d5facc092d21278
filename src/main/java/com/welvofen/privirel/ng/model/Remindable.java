/*
 * Item a reminder can refer to: a name plus start and end times, comparable and serializable.
 */
package com.welvofen.privirel.ng.model;

import java.io.Serializable;
import java.util.Date;

public interface Remindable extends Comparable, Serializable {

   public Date getEndTime();
   public String getName();
   public Date getStartTime();
}
