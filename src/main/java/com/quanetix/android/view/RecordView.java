/*
 * Names the bundle keys under which hitTest stores a mail address or phone number.
 */
package com.quanetix.android.view;

public class RecordView {

  public enum BundleKey {
    MAILTO,
    PHONE
  }
}
