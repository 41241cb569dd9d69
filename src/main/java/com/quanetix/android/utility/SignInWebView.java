/*
 * Shows a sign-in web page in an inflated layout and pulls data out of back-end pages rather than
 * displaying them. The constructor sets up the WebView and attaches a FunctionCallInterceptor
 * under the JavaScript name DATAOUT. It then either loads the page through init or, for three API
 * endpoints, fetches the response directly first. When a back-end page finishes loading, injected
 * scripts pass its form data and HTML to the interceptor, which was built with overrideUrlHandler,
 * loginResultCode and returnHandler. The prevUrl and ignorePrevUrlCheck state decides which
 * finished pages are scraped and which are shown.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

public class SignInWebView {

  /**
   * Start address after kitkatUrlFix; setWebViewVisibility reloads it each time the view is made
   * visible.
   */
  private String url = "";
  private RelativeLayout rl = null;
  private RelativeLayout pbrl = null;
  private WebView wv = null;
  private FunctionCallInterceptor fci = null;

  /**
   * When false, onPageFinished uses prevUrl to tell a back-end page's first finish from an
   * immediate repeat of the same URL; setIgnorePrevUrlCheck keeps this copy and the interceptor's
   * copy in step.
   */
  private boolean ignorePrevUrlCheck = false;
  private String prevUrl = null;

  public SignInWebView(Activity activity, String url, Handler overrideUrlHandler, int loginResultCode, boolean ck) {
    this.url = PropsLoader.kitkatUrlFix(url);

    rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
    pbrl = rl.findViewById(R.id.progress_wheel_rl);

    wv = rl.findViewById(R.id.wv);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    wv.getSettings().setSaveFormData(false);
    wv.setVisibility(View.GONE);

    // Lets the interceptor hand a URL back to this view: the message's obj is treated as a URL
    // string and loaded through init, which also reinstalls the client and the touch listener.
    Handler returnHandler = new Handler(new Handler.Callback() {
      public boolean handleMessage(Message msg) {
        init(activity, (String) msg.obj);
        return false;
      }
    });
    fci = new FunctionCallInterceptor(overrideUrlHandler, loginResultCode, returnHandler);
    // The name DATAOUT must match the window.DATAOUT calls injected in onPageFinished.
    wv.addJavascriptInterface(fci, "DATAOUT");

    // These three endpoints are fetched directly off the UI thread first; the test uses the raw
    // url argument, not the fixed copy.
    if (url.contains("apis/activate-account") || url.contains("apis/account-signin-api") || url.contains("apis/account-create-api")) {
      Log.i("jjj", "SignInWebView gettingWebData, url: " + url);
      Handler getUrlHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
          // If the response holds a braced block, it goes to overrideUrlHandler with arg1 set to
          // loginResultCode and the WebView never loads; otherwise the page is loaded normally.
          String json = FunctionCallInterceptor.extractBracedContent((String) msg.obj);
          if (json != null) {
            Message m = new Message();
            m.obj = json;
            m.arg1 = loginResultCode;
            overrideUrlHandler.sendMessage(m);

          } else {
            init(activity, url);
          }
          return false;
        }
      });
      PalmHelper.getWebDataInThread(url, getUrlHandler);

    } else {
      Log.i("jjj", "SignInWebView calling init, url: " + url);
      init(activity, url);
    }
  }

  private void init(Activity activity, String url) {
    wv.loadUrl(PropsLoader.kitkatUrlFix(url));
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, final String url) {
        Log.i("jjj", "SignInWebView onPageFinished, url: " + url);
        if (url.endsWith("jop")
            || url.contains("login-api")
            || url.contains("apis/account-update")
            || url.contains("apis/account-signin-api")
            || url.contains("apis/account-create-api")
            || url.contains("apis/account-ticket-api")
            ) {
          // Without ignorePrevUrlCheck, a URL that finishes twice in a row is shown on its second
          // finish instead of being scraped. For example, A finishes and is scraped with
          // prevUrl=A; A finishes again and is shown with prevUrl=null; a third finish of A is
          // scraped again.
          if (! ignorePrevUrlCheck) {
            if (url.equals(prevUrl)) {
              prevUrl = null;
              wv.setVisibility(View.VISIBLE);
              return;
            } else {
              prevUrl = url;
            }
          }

          // has accessed back-end webServer, should be sending data from form
          fci.setActionUrl(url);
          // The action URL is set before either script runs, so the form data and HTML the
          // interceptor receives belong to this page; serialize relies on the page providing
          // jQuery as $.
          wv.loadUrl("javascript:window.DATAOUT.processFormData(decodeURIComponent($(\"form\").serialize()));");
          wv.loadUrl("javascript:window.DATAOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
          // The page stays hidden while the scripts carry its contents out.
          wv.setVisibility(View.GONE);

        } else {
          wv.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        final int RET_MAILTO = 1;
        Bundle bundle = new Bundle();
        // hitTest fills bundle with a mail or phone target; returning true for either one consumes
        // the navigation, and anything else falls through to default loading.
        int overrideFlag = RecordViewClient.hitTest(activity, view, url, bundle, false, false);
        if (overrideFlag == RET_MAILTO) {
          String mailTo = bundle.getString(RecordView.BundleKey.MAILTO.name());
          if (mailTo != null) {
            UBActivity.emailLaunch(mailTo, activity);
            return true;
          }

          String phone = bundle.getString(RecordView.BundleKey.PHONE.name());
          if (phone != null) {
            UBActivity.phoneLaunch(phone, activity);
            return true;
          }
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
      }
    });
    wv.requestFocus(View.FOCUS_DOWN);
    // Taps give the WebView focus so its form fields can take typed input; returning false still
    // lets the WebView process the event.
    wv.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!v.hasFocus()) {
              v.requestFocus();
            }
            break;
        }
        return false;
      }
    });
  }

  public RelativeLayout getView() {
    return rl;
  }

  public void setIgnorePrevUrlCheck(boolean ignorePrevUrlCheck) {
    this.ignorePrevUrlCheck = ignorePrevUrlCheck;
    fci.setIgnorePrevUrlCheck(ignorePrevUrlCheck);
  }

  /**
   * Making the view visible restarts it at the stored start URL and discards the current page.
   */
  public void setWebViewVisibility(int visibility) {
    wv.setVisibility(visibility);
    if (visibility == View.VISIBLE) {
      wv.loadUrl(url);
    }
  }

  /**
   * Returns false when there is no history, so the caller can handle Back itself.
   */
  public boolean goBackInWebView() {
    if (wv.canGoBack()) {
      wv.goBack();
      return true;
    }

    return false;
  }
}
