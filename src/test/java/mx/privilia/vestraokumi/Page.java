/*
 * Shadows WebView so tests can see the page's side: every script the activity evaluates is kept in
 * scripts. Helpers launch the activity, find its WebView, call bridge methods by reflection, ask
 * the WebView client for URLs and run the main looper. Tests clear scripts, act, then check with
 * heard; launch clears it too, so each activity starts with an empty record.
 */
package mx.privilia.vestraokumi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side in tests: records every script the activity evaluates, calls the bridge. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  /**
   * Synchronized because scripts may be evaluated from threads other than the test's; iterating a
   * synchronized list still needs its lock, which heard takes.
   */
  static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    // Passed on to ShadowWebView after recording, so its usual handling still runs.
    super.evaluateJavascript(script, callback);
  }

  static ActivityController<MainActivity> launch() {
    scripts.clear();
    // setup() takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static MainActivity start() { return launch().get(); }

  static WebView web(Activity a) {
    // The WebView is expected as the first child of the content frame.
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Calls a bridge method by name, as window.Android.name(args) does. */
  static Object call(Activity a, String name, Object... args) {
    // Picks the first public method with the given name and argument count; types are not
    // compared. A null String argument arrives as one null element, not a null array, because its
    // static type is String.
    Object bridge = shadowOf(web(a)).getJavascriptInterface("Android");
    for (Method m : bridge.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
      // Any failure, including an exception thrown inside the bridge method, becomes an
      // AssertionError.
      try { m.setAccessible(true); return m.invoke(bridge, args); }
      catch (Exception e) { throw new AssertionError(e); }
    }
    throw new AssertionError("sin método " + name);
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Asks the WebView client for a URL, as the page's <img> does. */
  static WebResourceResponse fetch(Activity a, String url) {
    return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), request(url));
  }

  static boolean heard(String part) {
    synchronized (scripts) { return scripts.stream().anyMatch(s -> s.contains(part)); }
  }

  /** Runs what the main looper has due within the next ms milliseconds. */
  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** Runs the main looper until the condition holds, for work that returns from a thread. */
  static void await(BooleanSupplier done) {
    // Gives up after 20 s of wall-clock time, listing what the page heard.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("tiempo agotado; se oyó " + scripts, System.currentTimeMillis() < end);
      // Each round runs looper work that is due now, then sleeps 10 ms so the other thread can
      // progress.
      idle(0);
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }
}
