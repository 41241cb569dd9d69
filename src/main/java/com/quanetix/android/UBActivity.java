/*
 * Hosts the sign-in screen. onCreate builds a splash and reads the sign-in URL from the app
 * properties. It wraps that URL in a SignInWebView, whose login messages come back to loginHandler
 * and show as toasts. Submitting the trigger text in the action-bar search box opens the superuser
 * settings, and back presses go through the web view history first. Static helpers read and write
 * the properties, give the private data and app folders, and start mail or dial intents.
 */
package com.quanetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.utility.SuperUserSettings;

import java.io.File;

public class UBActivity extends AppCompatActivity {

  public enum IntentExtraField {
    reset_app
  }

  public static final int LOGIN_RESULT_CODE = 1;

  SplashScreen splash;
  private SignInWebView signIn;

  /**
   * Only messages whose arg1 is LOGIN_RESULT_CODE are shown, as a long toast of obj, which must be
   * a String or the cast throws; returning true marks every message as handled.
   */
  private Handler loginHandler = new Handler(new Handler.Callback() {
    public boolean handleMessage(Message msg) {
      if (msg.arg1 == LOGIN_RESULT_CODE) {
        Toast.makeText(UBActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
      }
      return true;
    }
  });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    splash = new SplashScreen(this);
    // With a launch-time splash, the splash content is set at once and the sign-in view waits out
    // the splash duration. Otherwise the sign-in view is set on the next main-loop pass, and the
    // splash is added over it.
    final boolean launch = splash.getWhen() == SplashScreen.When.LN;
    if (launch) {
      splash.setContent();
    }
    String url = getProperty(this, PropsLoader.Property.sign_in_url);
    splash.setProgress(50);
    // A missing login_method property gives null, and the constant-first equals then yields false
    // instead of throwing.
    signIn = new SignInWebView(this, url, loginHandler, LOGIN_RESULT_CODE, "ck".equals(getLoginMethodFlag(this)));
    splash.setProgress(100);

    new Handler().postDelayed(new Runnable() {
      public void run() {
        setContentView(signIn.getView());
        if (!launch) {
          splash.addContent();
        }
      }
    }, launch ? splash.getDuration() : 0);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      public boolean onQueryTextSubmit(String query) {
        if (SuperUserSettings.SUPER_USER_TRIGGER.equals(query)) {
          SuperUserSettings.showSuperuserOptionsDialog(UBActivity.this, new Handler());
          return true;
        }
        return false;
      }

      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });
    menu.add(android.R.string.search_go).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public void onBackPressed() {
    // The activity handles back only when goBackInWebView reports false, or when onCreate has not
    // yet built the sign-in view.
    if (signIn == null || !signIn.goBackInWebView()) {
      super.onBackPressed();
    }
  }

  public static void emailLaunch(String address, Activity activity) {
    activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
  }

  public static void phoneLaunch(String number, Activity activity) {
    // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
  }

  /**
   * Gives null when the key is in neither the saved settings nor the bundled defaults.
   */
  private static String getProperty(Context context, PropsLoader.Property property) {
    return PropsLoader.getProperties(context).getProperty(property.name());
  }

  public static String getPartnerId(Context context) {
    return getProperty(context, PropsLoader.Property.partner_id);
  }

  public static String getInventoryId(Context context) {
    return getProperty(context, PropsLoader.Property.inventory_id);
  }

  public static String getLoginMethodFlag(Context context) {
    return getProperty(context, PropsLoader.Property.login_method);
  }

  public static boolean getForcePhoneMode(Context context) {
    // parseBoolean gives false for null and for any text other than true in any letter case.
    return Boolean.parseBoolean(getProperty(context, PropsLoader.Property.force_phone_mode));
  }

  /**
   * Changes the in-memory settings only; PropsLoader.save must follow for the value to outlive the
   * process.
   */
  public static void setForcePhoneMode(Context context, boolean forcePhoneMode) {
    PropsLoader.getProperties(context).setProperty(PropsLoader.Property.force_phone_mode, String.valueOf(forcePhoneMode));
  }

  public static void deleteDir(File dir) {
    // listFiles gives null for a plain file, so the recursion stops there. Children are deleted
    // first because File.delete does not remove a folder that still has entries.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteDir(file);
      }
    }
    dir.delete();
  }

  public static String getDataDir(Context context) {
    return getDir(context, "data");
  }

  public static String getAppDir(Context context) {
    return getDir(context, "app");
  }

  private static String getDir(Context context, String name) {
    File dir = new File(context.getFilesDir(), name);
    // mkdirs does nothing when the folder exists, so each call can safely ensure it.
    dir.mkdirs();
    return dir.getPath();
  }
}
