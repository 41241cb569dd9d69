/*
 * Holds the extra text of one resource row read by ResourceDB.
 */
package com.quanetix.android.resource;

public class ResourceRec {

  private String extra;

  public ResourceRec(String extra) {
    this.extra = extra;
  }

  public String getExtra() {
    return extra;
  }
}
