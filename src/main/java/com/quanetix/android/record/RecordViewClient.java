/*
 * Sorts a clicked URL by scheme: a mailto: or tel: link has its scheme cut off and the rest stored
 * in the bundle, for example tel:5551234 puts 5551234 under PHONE. Both kinds return RET_MAILTO,
 * so the bundle key tells them apart.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quanetix.android.view.RecordView;

public class RecordViewClient {

  private static final int RET_NONE = 0;
  private static final int RET_MAILTO = 1;

  public static int hitTest(Activity activity, WebView view, String url, Bundle bundle, boolean flag1, boolean flag2) {
    if (url.startsWith("mailto:")) {
      bundle.putString(RecordView.BundleKey.MAILTO.name(), url.substring("mailto:".length()));
      return RET_MAILTO;
    }
    if (url.startsWith("tel:")) {
      bundle.putString(RecordView.BundleKey.PHONE.name(), url.substring("tel:".length()));
      return RET_MAILTO;
    }
    return RET_NONE;
  }
}
