/*
 * Fetches a URL's whole body as one string on a new thread and hands it to a Handler.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class PalmHelper {

  public static void getWebDataInThread(final String url, final Handler handler) {
    new Thread(new Runnable() {
      public void run() {
        Message msg = new Message();
        try (InputStream in = new URL(url).openStream()) {
          // The \A delimiter makes the whole stream one token. An empty body makes next throw,
          // which the catch takes.
          msg.obj = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
          Log.e("PalmHelper", "cannot fetch " + url, e);
        }
        // Sent even after a failure, with obj left null, so the handler always gets an answer.
        handler.sendMessage(msg);
      }
    }).start();
  }
}
