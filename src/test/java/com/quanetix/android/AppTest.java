/*
 * Drives the app under Robolectric against AccountServer, a local sign-in server, with a fresh app
 * folder for each test. setUp clears the cached settings and database singletons, reloads the
 * settings and starts the server at the sign_in_url address; tests then launch UBActivity through
 * the launcher intent. The main looper is paused, so tests advance it with idleFor and poll with
 * await for work that ends on other threads, such as page loads and server replies.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SuperUserSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * Served by nothing here. Tests use it only as a URL for web views to load or as a link, not as
   * a page that must answer.
   */
  private static final String SPLASH_URL = "http://localhost:8765/splash-page";

  private HttpServer server;
  private PropsLoader props;
  private String url;

  // each test has a new app folder: drop the settings and database loaded for the one before
  private static void forgetLoaded() throws Exception {
    // The names must match the private static fields; renaming either field makes getDeclaredField
    // throw NoSuchFieldException.
    for (Field f : new Field[] {PropsLoader.class.getDeclaredField("props"), ResourceDB.class.getDeclaredField("resourceDB")}) {
      f.setAccessible(true);
      f.set(null, null);
    }
  }

  @Before
  public void setUp() throws Exception {
    // This must come before getProperties, or the settings cached for the previous test would be
    // returned.
    forgetLoaded();
    props = PropsLoader.getProperties(RuntimeEnvironment.getApplication());
    url = props.getProperty(PropsLoader.Property.sign_in_url.name());
    // The server is started before any activity, so the first sign-in load finds it.
    server = AccountServer.start(url);
  }

  @After
  public void tearDown() {
    // Stopping with no delay frees the port for the next test's server.
    server.stop(0);
  }

  static UBActivity start() {
    Context app = RuntimeEnvironment.getApplication();
    // setup() runs the activity through create, start, resume and visible, which also builds the
    // options menu.
    return Robolectric.buildActivity(UBActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
  }

  static void idleFor(long ms) {
    // This runs main-looper tasks that fall due within ms of simulated time, such as the delayed
    // post in UBActivity.onCreate.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // This polls for at most 100 rounds of 50 ms, about 5 seconds, running due tasks each round.
    // On timeout it returns quietly, and the next assertion fails.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      idleFor(0);
    }
  }

  private static WebView signIn(UBActivity activity) throws Exception {
    // 2000 ms is enough for the default splash wait, as launchSplashWithBadDurationKeeps2000
    // shows.
    idleFor(2000);
    WebView wv = activity.findViewById(R.id.wv);
    await(() -> shadowOf(wv).getLastLoadedUrl() != null);
    return wv;
  }

  private static View content(UBActivity activity, int index) {
    // Index 0 is the main content; a splash added over it shows up at index 1.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
  }

  private static void addSplash(String extra) {
    // The tests write extra as mode, duration in ms and URL joined by dashes, and add the row
    // before start().
    ResourceDB.getResourceDB(RuntimeEnvironment.getApplication()).getWritableDatabase()
        .execSQL("INSERT INTO resource (type, extra) VALUES ('SPL', ?)", new Object[] {extra});
  }

  private static Dialog openFromSearchBox(UBActivity activity) {
    // This lets the sign-in view and the menu settle before typing.
    idleFor(2000);
    TextView query = activity.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    query.setText(SuperUserSettings.SUPER_USER_TRIGGER);
    // The search action submits the query, which reaches onQueryTextSubmit and opens the dialog.
    query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void splashThenSignInFormPage() throws Exception {
    UBActivity activity = start();
    ProgressBar pb = activity.findViewById(R.id.pb);
    // Without an SPL row, the splash progress is driven to 100 in onCreate.
    await(() -> pb.getProgress() == 100);
    assertEquals(100, activity.splash.getCurProg());
    WebView wv = signIn(activity);
    // The progress bar is gone once the sign-in view has replaced the splash layout.
    assertNull(activity.findViewById(R.id.pb));
    assertEquals(url, shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void foregroundSplashOverSignInForItsDuration() {
    addSplash("FG-3000-" + SPLASH_URL);
    UBActivity activity = start();
    assertNotNull(activity.findViewById(R.id.progress_wheel_rl));
    View overlay = content(activity, 1);
    assertEquals(SPLASH_URL, shadowOf((WebView) overlay.findViewById(R.id.wv)).getLastLoadedUrl());
    // While the foreground splash covers the screen, the action bar is hidden.
    assertFalse(activity.getSupportActionBar().isShowing());
    // At 2500 ms the overlay is still visible; by 3500 ms, past its 3000 ms, it is gone and the
    // action bar is back.
    idleFor(2500);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    idleFor(1000);
    assertEquals(View.GONE, overlay.getVisibility());
    assertTrue(activity.getSupportActionBar().isShowing());
  }

  @Test
  public void launchSplashWithBadDurationKeeps2000() {
    // soon is not a number, so the wait falls back to 2000 ms: the splash still fills the content
    // at 1500 ms and is replaced by 2500 ms.
    addSplash("LN-soon-" + SPLASH_URL);
    UBActivity activity = start();
    assertEquals(SPLASH_URL, shadowOf((WebView) content(activity, 0)).getLastLoadedUrl());
    idleFor(1500);
    assertTrue(content(activity, 0) instanceof WebView);
    idleFor(1000);
    assertNotNull(activity.findViewById(R.id.progress_wheel_rl));
  }

  @Test
  public void credentialsAnswerJsonToTheHandler() throws Exception {
    // This changes only the cached settings, before start, so the sign-in view loads the URL with
    // credentials and the server answers JSON.
    props.setProperty(PropsLoader.Property.sign_in_url, url + "?user=ann&password=pw");
    start();
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("{\"user\":\"ann\",\"ticket\":\""));
  }

  @Test
  public void backEndPageGoesThroughDataOut() throws Exception {
    WebView wv = signIn(start());
    WebViewClient client = shadowOf(wv).getWebViewClient();
    FunctionCallInterceptor dataOut = (FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("DATAOUT");
    String page = "http://localhost:8765/x/login-api";

    client.onPageFinished(wv, page);
    // A finished back-end page gets an injected call that hands its HTML to the DATAOUT bridge,
    // and the web view hides meanwhile.
    assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:window.DATAOUT.processHTML("));
    assertEquals(View.GONE, wv.getVisibility());
    // HTML without braces makes the bridge send the action URL back, and the page is loaded again.
    dataOut.processHTML("<form>no json</form>");
    idleFor(0);
    assertEquals(page, shadowOf(wv).getLastLoadedUrl());
    client.onPageFinished(wv, page);
    assertEquals(View.VISIBLE, wv.getVisibility());

    client.onPageFinished(wv, page);
    // With JSON present, it reaches the toast handler exactly as cut out.
    dataOut.processHTML("<p>{\"ok\":1}</p>");
    idleFor(0);
    assertEquals("{\"ok\":1}", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void linksAndBack() throws Exception {
    UBActivity activity = start();
    WebView wv = signIn(activity);
    WebViewClient client = shadowOf(wv).getWebViewClient();
    // Only mailto: and tel: links are overridden and start an activity; the plain http link loads
    // in the web view.
    assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:ann@example.com"));
    assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(wv, "tel:5551234"));
    assertEquals("tel:5551234", shadowOf(activity).getNextStartedActivity().getDataString());
    assertFalse(client.shouldOverrideUrlLoading(wv, SPLASH_URL));
    assertNull(shadowOf(activity).getNextStartedActivity());

    shadowOf(wv).pushEntryToHistory(url);
    shadowOf(wv).pushEntryToHistory(SPLASH_URL);
    // With two history entries, the first back steps back once; the second finds no history and
    // finishes the activity.
    activity.onBackPressed();
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void saveWipesFoldersSavesAndRestarts() throws Exception {
    UBActivity activity = start();
    File data = new File(UBActivity.getDataDir(activity), "content");
    File app = new File(UBActivity.getAppDir(activity), "file");
    assertTrue(data.createNewFile() && app.createNewFile());
    Dialog dialog = openFromSearchBox(activity);
    // These are the values from the bundled defaults, shown by the dialog in the order of the ids
    // below.
    assertEquals("1001 1 1 Username/Password false", text(dialog, R.id.creator_id_tv) + " " + text(dialog, R.id.partner_id_tv)
        + " " + text(dialog, R.id.inventory_id_tv) + " " + text(dialog, R.id.login_method_tv) + " " + text(dialog, R.id.force_phone_mode_tv));

    ((Spinner) dialog.findViewById(R.id.login_method_sp)).setSelection(1);
    dialog.findViewById(R.id.force_phone_mode_cb).performClick();
    // Saving clears both the data and app folders before it writes the settings.
    dialog.findViewById(R.id.save_b).performClick();
    assertFalse(data.exists() || app.exists());
    dialog.dismiss();
    idleFor(0);
    assertTrue(activity.isFinishing());
    // The activity finishes with result code 1 and a reset_app extra, then starts itself again.
    assertEquals(1, shadowOf(activity).getResultCode());
    assertTrue(shadowOf(activity).getResultIntent().hasExtra(UBActivity.IntentExtraField.reset_app.name()));
    assertEquals(UBActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // Dropping the cache makes the next reads load the file that was just saved: spinner entry 1
    // is stored as reg, and the ticked box as true.
    forgetLoaded();
    assertEquals("reg", UBActivity.getLoginMethodFlag(activity));
    assertTrue(UBActivity.getForcePhoneMode(activity));
  }

  @Test
  public void keepDataAndUnknownLoginMethod() throws Exception {
    // A login method that the spinner does not know shows as Customer Key at position 4.
    props.setProperty(PropsLoader.Property.login_method, "sso");
    UBActivity activity = start();
    File data = new File(UBActivity.getDataDir(activity), "content");
    assertTrue(data.createNewFile());
    Dialog dialog = openFromSearchBox(activity);
    assertEquals("Customer Key", text(dialog, R.id.login_method_tv));
    assertEquals(4, ((Spinner) dialog.findViewById(R.id.login_method_sp)).getSelectedItemPosition());
    // This save button keeps the data folder.
    dialog.findViewById(R.id.save_keep_data_b).performClick();
    assertTrue(data.exists());
  }
}
