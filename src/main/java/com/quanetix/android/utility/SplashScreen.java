/*
 * Shows a splash screen at startup, either a default layout with a progress bar or a custom web
 * page. The constructor reads the custom settings from a resource record of type SPL. setContent
 * picks the mode; in default mode a background thread polls progress reported through setProgress
 * and pushes it to the bar through a handler. addContent instead overlays the web splash on
 * existing content for a set time.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Arrays;
import java.util.List;

public class SplashScreen {

  public enum When {
    FG,
    LN
  }

  private static final String TAG = "SPL";

  private RelativeLayout splashRL;
  private WebView splashWV;

  private int
    duration = 2000;
  private When
    when = When.LN;
  private String
    url = "";
  private boolean
    isCustom = false;

  /**
   * Both are volatile because setProgress callers write newProg, the polling thread writes
   * curProg, and the main thread reads curProg.
   */
  private volatile int curProg = 0;
  private volatile int newProg = 0;

  private UBActivity activity;

  /**
   * Built on the constructing thread's looper, so the bar is updated there. It reads curProg at
   * delivery and looks the bar up each time, so a later setActivity takes effect and a missing
   * activity or bar is skipped.
   */
  private Handler setProgHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      if (activity != null) {
        ProgressBar pb = activity.findViewById(R.id.pb);
        if (pb != null) {
          pb.setProgress(curProg);
        }
      }
      return false;
    }
  });

  /**
   * Polls every 100 ms and only moves forward: setProgress(40) followed by setProgress(30) leaves
   * the bar at 40. It stops only once curProg reaches 100.
   */
  private Runnable progListenerLoop = new Runnable() {
    public void run() {
      while (curProg < 100) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (newProg > curProg) {
          curProg = newProg;
          setProgHandler.sendEmptyMessage(0);
        }
      }
    }
  };

  public SplashScreen(UBActivity activity) {
    this.activity = activity;

    ResourceDB resDB = ResourceDB.getResourceDB(activity);
    ResourceRec resRec = resDB.getResourceByType(activity, TAG);

    if (resRec != null) {
      // if a custom splash screen is associated to this content rather than just using the default.
      String res = resRec.getExtra();
      // The extra has the form WHEN-DURATION-URL, and the limit of 3 keeps dashes inside the URL:
      // "FG-1500-a-b" gives FG, 1500 and a-b. The first part must be exactly FG or LN, or valueOf
      // throws.
      List<String> splVarList = Arrays.asList(res.split("-", 3));
      isCustom = true;
      url = splVarList.get(2);
      when = When.valueOf(splVarList.get(0));

      try {
        // A non-numeric duration is logged and the default of 2000 ms is kept.
        duration = Integer.parseInt(splVarList.get(1));
      } catch (NumberFormatException nfe) {
        Log.e(TAG, nfe.getMessage());
      }
    }
  }

  public void setContent() {
    if (getIsCustom()) {
      WebView wv = new WebView(activity);
      // The cache is cleared so the custom page is fetched anew on each launch.
      wv.clearCache(true);
      wv.loadUrl(this.url);
      activity.setContentView(wv);
    } else {
      activity.setContentView(R.layout.splash_screen_rl);
      ProgressBar pb = activity.findViewById(R.id.pb);
      pb.setProgress(0);
      new Thread(progListenerLoop).start();
    }
  }

  public synchronized void setProgress(int prog) {
    newProg = prog;
  }

  public int getCurProg() {
    return curProg;
  }

  /**
   * Hides the action bar and overlays the web splash on the current content. After getDuration()
   * ms it hides the overlay and shows the bar again, but the overlay stays in the view hierarchy.
   */
  public void addContent() {
    activity.getSupportActionBar().hide();

    splashRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
    splashWV = splashRL.findViewById(R.id.wv);
    splashWV.loadUrl(getUrl());

    int w = RelativeLayout.LayoutParams.WRAP_CONTENT;
    int h = RelativeLayout.LayoutParams.WRAP_CONTENT;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
    activity.addContentView(splashRL, params);

    new Handler().postDelayed(new Runnable() {
      public void run() {
        splashRL.setVisibility(View.GONE);
        activity.getSupportActionBar().show();
      }
    }, getDuration());
  }

  // ======================================================================
  // getters & setters
  // ======================================================================

  public int getDuration() {
    return this.duration;
  }

  public When getWhen() {
    return this.when;
  }


  public String getUrl() {
    return this.url;
  }

  public boolean getIsCustom() {
    return isCustom;
  }

  public void setActivity(UBActivity activity) {
    this.activity = activity;
  }
}
