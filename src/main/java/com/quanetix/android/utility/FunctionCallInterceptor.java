/*
 * Serves as a JavaScript bridge for a WebView. Page HTML passed to processHTML either carries a
 * braced JSON part, which goes to overrideUrlHandler tagged with the login result code, or it does
 * not. In that case actionUrl goes to returnHandler unless setIgnorePrevUrlCheck(true) was called.
 * The setters must run before the page calls in for their values to be used. Bridge calls arrive
 * off the main thread, so results travel as Handler messages.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class FunctionCallInterceptor {

  private Handler overrideUrlHandler;
  private int loginResultCode;
  private Handler returnHandler;

  private String actionUrl = null;
  private boolean ignorePrevUrlCheck = false;

  public FunctionCallInterceptor(Handler overrideUrlHandler, int loginResultCode, Handler returnHandler) {
    this.overrideUrlHandler = overrideUrlHandler;
    this.loginResultCode = loginResultCode;
    this.returnHandler = returnHandler;
  }

  public static String extractBracedContent(String text) {
    if (text == null) {
      return null;
    }
    int start = text.indexOf('{');
    int end = text.lastIndexOf('}');
    // Cuts from the first { to the last } inclusive, with no JSON check. For example,
    // <p>{"ok":1}</p> gives {"ok":1}, while a}b{ gives null because the last } comes before the
    // first {.
    return start >= 0 && end > start ? text.substring(start, end + 1) : null;
  }

  public void setActionUrl(String actionUrl) {
    this.actionUrl = actionUrl;
  }

  public void setIgnorePrevUrlCheck(boolean ignorePrevUrlCheck) {
    this.ignorePrevUrlCheck = ignorePrevUrlCheck;
  }

  @JavascriptInterface
  public void processFormData(String formData) {
    Log.i("jjj", "FunctionCallInterceptor processFormData, url: " + actionUrl);
  }

  @JavascriptInterface
  public void processHTML(String html) {
    String json = extractBracedContent(html);
    if (json != null) {
      Message m = new Message();
      m.obj = json;
      m.arg1 = loginResultCode;
      overrideUrlHandler.sendMessage(m);

    } else if (! ignorePrevUrlCheck) {
      Message m = new Message();
      m.obj = actionUrl;
      // The message has arg1 left at 0, unlike the JSON message above.
      returnHandler.sendMessage(m);
    }
  }
}
