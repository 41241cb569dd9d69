/*
 * Keeps the app settings as one shared Properties object. The defaults come from the bundled
 * app.properties asset, and any values saved in the app folder are loaded over them. Property
 * names the keys. setProperty changes memory only until save writes the file. getProperties must
 * find the asset, or it throws IllegalStateException on first use.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropsLoader extends Properties {

  public enum Property {
    creator_id,
    partner_id,
    inventory_id,
    login_method,
    force_phone_mode,
    sign_in_url
  }

  private static final String FILE = "app.properties";

  private static PropsLoader props = null;

  private PropsLoader(Properties defaults) {
    super(defaults);
  }

  public static synchronized PropsLoader getProperties(Context context) {
    if (props == null) {
      Properties defaults = new Properties();
      try (InputStream in = context.getAssets().open(FILE)) {
        defaults.load(in);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      // Defaults sit in the backing table, so getProperty falls back to the asset, while store
      // writes only entries set on this object.
      props = new PropsLoader(defaults);
      File saved = new File(UBActivity.getAppDir(context), FILE);
      if (saved.exists()) {
        try (InputStream in = new FileInputStream(saved)) {
          props.load(in);
        } catch (IOException e) {
          // An unreadable saved file is logged, and the defaults stay in force.
          Log.e("PropsLoader", "cannot read " + saved, e);
        }
      }
    }
    return props;
  }

  public static String getCreatorId(Context context) {
    return getProperties(context).getProperty(Property.creator_id.name());
  }

  public static String kitkatUrlFix(String url) {
    // On API 19 only, spaces become %20; for example, a b turns into a%20b. Other versions return
    // the URL unchanged.
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? url.replace(" ", "%20") : url;
  }

  public void setProperty(Property property, String value) {
    setProperty(property.name(), value);
  }

  public void save(Context context) {
    // getAppDir creates the folder, so the output file can be opened.
    try (OutputStream out = new FileOutputStream(new File(UBActivity.getAppDir(context), FILE))) {
      store(out, null);
    } catch (IOException e) {
      Log.e("PropsLoader", "cannot save the settings", e);
    }
  }
}
