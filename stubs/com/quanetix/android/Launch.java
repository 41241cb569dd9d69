// The device's part: starts the account server stand-in, launches the app as a launcher would under Robolectric,
// lets the splash run out, prints what shows and writes the window to target/launch.png. Run: mvn test -Dtest=Launch
package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quanetix.android.utility.PropsLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

  private static void print(View view, String indent) {
    String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
    String url = view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + url);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }

  @Test
  public void launch() throws Exception {
    UBActivity activity = AppTest.start();
    HttpServer server = AccountServer.start(PropsLoader.getProperties(activity).getProperty(PropsLoader.Property.sign_in_url.name()));
    AppTest.idleFor(activity.splash.getDuration());
    WebView wv = activity.findViewById(R.id.wv);
    AppTest.await(() -> shadowOf(wv).getLastLoadedUrl() != null);
    server.stop(0);
    print(activity.findViewById(android.R.id.content), "");

    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
