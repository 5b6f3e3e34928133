/*
 * Drives the launcher's bridge methods from a Robolectric host for the app catalogue, icon
 * requests, launching, system actions, links, recent apps, shortcuts and the per-app menu. Each
 * test starts a fresh MainActivity through Page and seeds the shadow package, usage and launcher
 * services with the helpers install, used and shortcut. It then calls bridge methods by name and
 * checks the started intents, the served bytes or the scripts the page heard. Timed behaviour is
 * checked by advancing the main looper with idle, so the order of broadcasts and idles in a test
 * sets what is due when an assertion runs.
 */
package mx.privilia.vestraokumi;

import static mx.privilia.vestraokumi.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import java.util.Arrays;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** Jobs 2 to 8: the app catalogue, launching, system actions, links, recents, shortcuts, menu. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
  /** Starting a shortcut is the launcher service's part; the host records which one started. */
  @Implements(LauncherApps.class)
  public static class Launcher extends ShadowLauncherApps {
    /**
     * Read by the test after its calls, so it shows which shortcut last reached the launcher
     * service, as package and id joined by a slash.
     */
    static String started;
    @Implementation @Override
    protected void startShortcut(String pkg, String id, android.graphics.Rect r, Bundle o, UserHandle u) {
      started = pkg + "/" + id;
    }
  }

  /**
   * Registers pkg.Principal as a MAIN/LAUNCHER activity with the given label, an optional game
   * flag on its application and a color icon, so the package appears in the catalogue and its icon
   * can be rendered.
   */
  private static void install(Activity a, String pkg, String label, boolean game) {
    ComponentName c = new ComponentName(pkg, pkg + ".Principal");
    ActivityInfo ai = shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
    ai.nonLocalizedLabel = label;
    if (game) ai.applicationInfo.flags |= ApplicationInfo.FLAG_IS_GAME;
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, f);
    shadowOf(a.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF2E8BC0));
  }

  /**
   * Reads the whole response stream, so icon bytes can be compared or their first byte checked.
   */
  private static byte[] body(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }

  @Test public void catalogueWithIconsReloadedAfterInstalls() throws Exception {
    MainActivity a = start();
    install(a, "com.notas.app", "Notas", false);
    JSONArray apps = new JSONArray((String) call(a, "apps"));
    assertEquals(1, apps.length()); // this app is left out
    assertEquals("Notas", apps.getJSONObject(0).getString("label"));
    assertEquals("com.notas.app", apps.getJSONObject(0).getString("pkg"));
    // The icon URL is the package name plus .png on the icon host, answered by the WebView client
    // rather than the network; the day-long max-age lets the page's image cache keep it.
    WebResourceResponse icon = fetch(a, "https://appicon.local/com.notas.app.png");
    assertEquals(200, icon.getStatusCode());
    assertEquals("max-age=86400", icon.getResponseHeaders().get("Cache-Control"));
    // 0x89 is the first byte of the PNG signature, so the drawable came back encoded as PNG.
    assertEquals((byte) 0x89, body(icon)[0]);
    // A package broadcast reaches the page only after a delay; idle(1600) advances the looper far
    // enough for the hudAppsChanged call to run.
    a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.notas.app")));
    idle(1600);
    assertTrue(heard("hudAppsChanged()"));
  }

  @Test public void catalogueRules() throws Exception {
    MainActivity a = start();
    install(a, "com.juego.app", "Juego", true);
    // The game flag set by install puts the app in category 0.
    assertEquals(0, new JSONArray((String) call(a, "apps")).getJSONObject(0).getInt("cat"));
    // A package that is not installed gets 404, not an empty image.
    assertEquals(404, fetch(a, "https://appicon.local/com.no.existe.png").getStatusCode());
    // The icon cache holds until memory is trimmed.
    byte[] first = body(fetch(a, "https://appicon.local/com.juego.app.png"));
    shadowOf(a.getPackageManager()).setApplicationIcon("com.juego.app", new ColorDrawable(0xFFFF0000));
    // The icon was changed in the package manager but the bytes match, so this fetch came from the
    // cache.
    assertArrayEquals(first, body(fetch(a, "https://appicon.local/com.juego.app.png")));
    a.onTrimMemory(Activity.TRIM_MEMORY_UI_HIDDEN);
    // After TRIM_MEMORY_UI_HIDDEN the cache is dropped and the changed icon is rendered.
    assertFalse(Arrays.equals(first, body(fetch(a, "https://appicon.local/com.juego.app.png"))));
    // Package events: several reload once after the debounce; a replacing removal none.
    scripts.clear();
    // EXTRA_REPLACING marks the removal as part of an update, which must trigger no reload even
    // after 1600 ms.
    a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.juego.app"))
      .putExtra(Intent.EXTRA_REPLACING, true));
    idle(1600);
    assertFalse(heard("hudAppsChanged"));
    // Adds arrive at 0, 500 and 1000 ms; the assertion below expects them to collapse into exactly
    // one hudAppsChanged call once the final idle passes the wait.
    for (int i = 0; i < 3; i++) {
      a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.juego.app")));
      idle(500);
    }
    idle(1600);
    assertEquals(1, scripts.stream().filter(s -> s.contains("hudAppsChanged")).count());
  }

  @Test public void launchAfterTheNameCheck() {
    MainActivity a = start();
    install(a, "com.notas.app", "Notas", false);
    // A package with a launcher entry is reported installed, and launch starts an activity in it.
    assertEquals(true, call(a, "installed", "com.notas.app"));
    assertEquals(true, call(a, "launch", "com.notas.app"));
    assertEquals("com.notas.app", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    // The bad names cover a name without a dot, an empty segment, null and a well-formed but
    // absent package; the null check after the loop proves none started anything.
    for (String bad : new String[]{"app", "com..app", null, "com.no.existe"}) {
      assertEquals(false, call(a, "installed", bad));
      assertEquals(false, call(a, "launch", bad));
    }
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void systemActionsByKeyword() {
    MainActivity a = start();
    // Some entries name an action and others a category, so the check below accepts a match on
    // either.
    String[][] map = {{"settings", Settings.ACTION_SETTINGS}, {"dialer", Intent.ACTION_DIAL},
      {"camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA}, {"gallery", Intent.CATEGORY_APP_GALLERY},
      {"clock", android.provider.AlarmClock.ACTION_SHOW_ALARMS}, {"calendar", Intent.CATEGORY_APP_CALENDAR},
      {"calc", Intent.CATEGORY_APP_CALCULATOR}, {"browser", Intent.CATEGORY_APP_BROWSER},
      {"maps", Intent.CATEGORY_APP_MAPS}, {"email", Intent.CATEGORY_APP_EMAIL},
      {"sms", Intent.CATEGORY_APP_MESSAGING}, {"files", Intent.CATEGORY_APP_FILES},
      {"music", Intent.CATEGORY_APP_MUSIC}};
    for (String[] m : map) {
      assertEquals(m[0], true, call(a, "action", m[0]));
      Intent i = shadowOf(a).getNextStartedActivity();
      assertTrue(m[0], m[1].equals(i.getAction()) || i.hasCategory(m[1]));
    }
    // An unknown keyword is refused without starting anything.
    assertEquals(false, call(a, "action", "radio"));
    shadowOf(a.getApplication()).checkActivities(true); // no app handles it
    // With checkActivities on, starting an unresolvable intent throws ActivityNotFoundException;
    // the bridge turns that into false.
    assertEquals(false, call(a, "action", "camera"));
  }

  @Test public void linksThroughTheSchemeWhitelist() {
    MainActivity a = start();
    call(a, "open", "https://privilia.example/ayuda");
    // An https link leaves the launcher as a view intent carrying the same URI.
    assertEquals(Uri.parse("https://privilia.example/ayuda"), shadowOf(a).getNextStartedActivity().getData());
    android.webkit.WebViewClient client = shadowOf(web(a)).getWebViewClient();
    // A tel: link inside the page is taken over, returning true, and handed on as ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(web(a), request("tel:5551234")));
    assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    // The launcher's own asset page is not overridden, so the WebView keeps loading it.
    assertFalse(client.shouldOverrideUrlLoading(web(a), request("file:///android_asset/launcher.html")));
    // Script, intent and content schemes, a relative name and null must each be dropped by open
    // without throwing.
    for (String bad : new String[]{"javascript:alert(1)", "intent://x#Intent;end", "content://x/y", "ayuda.html", null})
      call(a, "open", bad);
    assertNull(shadowOf(a).getNextStartedActivity());
    shadowOf(a.getApplication()).checkActivities(true);
    // With no app able to handle the market link, open shows a toast; idle(0) runs what was posted
    // to the main looper before the toast text is read.
    call(a, "open", "market://details?id=com.notas.app");
    idle(0);
    assertEquals("No hay una app para abrir esto", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Adds one daily usage bucket for pkg, spanning the last hour up to one second ago, last used
   * lastUsed ms ago with foreground ms in front; repeated calls add further buckets.
   */
  private static void used(Activity a, String pkg, long lastUsed, long foreground) {
    long now = System.currentTimeMillis();
    shadowOf(a.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
      UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 3_600_000)
        .setLastTimeStamp(now - 1000).setLastTimeUsed(now - lastUsed).setTotalTimeInForeground(foreground).build());
  }

  /**
   * Sets the usage-stats app-op for this app's uid and package, which is what hasUsageAccess
   * reports on.
   */
  private static void usageAccess(Activity a, int mode) {
    shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
      android.os.Process.myUid(), a.getPackageName(), mode);
  }

  @Test public void recentAppsWithTheUsageGrant() {
    MainActivity a = start();
    install(a, "com.notas.app", "Notas", false);
    used(a, "com.notas.app", 5000, 60_000);
    usageAccess(a, AppOpsManager.MODE_IGNORED);
    // While the app-op is ignored, recent answers an empty array even though usage data exists.
    assertEquals(false, call(a, "hasUsageAccess"));
    assertEquals("[]", call(a, "recent"));
    call(a, "openUsageAccess");
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    usageAccess(a, AppOpsManager.MODE_ALLOWED);
    assertEquals(true, call(a, "hasUsageAccess"));
    // With the grant, the one installed and used app is listed.
    assertEquals("[\"com.notas.app\"]", call(a, "recent"));
  }

  @Test public void recentRules() throws Exception {
    MainActivity a = start();
    usageAccess(a, AppOpsManager.MODE_ALLOWED);
    // The fourteen apps were last used 10 s, 11 s, up to 23 s ago, so n0 is the newest of them and
    // n13 the oldest.
    for (int i = 0; i < 14; i++) {
      install(a, "com.app.n" + i, "N" + i, false);
      used(a, "com.app.n" + i, 10_000 + i * 1000L, 1000);
    }
    used(a, "com.app.n3", 500, 1000); // a second bucket: newest, listed once
    used(a, "com.app.quieta", 100, 0); // never in front
    used(a, "com.sin.lanzador", 100, 1000);
    used(a, a.getPackageName(), 100, 1000);
    // Expected order: n3 at 0.5 s, then n0, n1, n2 and n4 to n11; twelve are kept, so n12 and n13
    // are cut, and the quiet package, the one without a launcher entry and this app do not appear.
    JSONArray r = new JSONArray((String) call(a, "recent"));
    assertEquals(12, r.length());
    assertEquals("com.app.n3", r.getString(0));
    assertEquals("com.app.n0", r.getString(1));
    assertEquals("com.app.n11", r.getString(11));
    // Now the newest use, so a fresh reading would move it to the front.
    used(a, "com.app.n13", 1, 1000);
    assertEquals(r.toString(), call(a, "recent")); // cached for a minute
  }

  /**
   * Builds a shortcut owned by the notes package through that package's context, with the given
   * rank, a view intent and an 8x8 bitmap icon, and registers it as a dynamic shortcut. A null
   * label leaves the short label unset, and flags are added only after build.
   */
  private static void shortcut(Activity a, String id, String label, int rank, int flags) throws Exception {
    ShortcutInfo.Builder b = new ShortcutInfo.Builder(a.createPackageContext("com.notas.app", 0), id)
      .setRank(rank).setIntent(new Intent(Intent.ACTION_VIEW))
      .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    if (label != null) b.setShortLabel(label);
    ShortcutInfo s = b.build();
    s.addFlags(flags);
    shadowOf(a.getSystemService(LauncherApps.class)).addDynamicShortcut(s);
  }

  /**
   * Uses the Launcher shadow above, so starting a shortcut is recorded instead of reaching the
   * framework.
   */
  @Test @Config(shadows = Launcher.class)
  public void shortcutsListStartAndIcon() throws Exception {
    MainActivity a = start();
    install(a, "com.notas.app", "Notas", false);
    shortcut(a, "nueva", "Nueva nota", 0, 0);
    assertEquals("[]", call(a, "shortcuts", "com.notas.app")); // not the shortcut host yet
    // With host permission, LauncherApps hands back the dynamic shortcut.
    shadowOf(a.getSystemService(LauncherApps.class)).setHasShortcutHostPermission(true);
    assertEquals("[{\"id\":\"nueva\",\"label\":\"Nueva nota\"}]", call(a, "shortcuts", "com.notas.app"));
    assertEquals(true, call(a, "startShortcut", "com.notas.app", "nueva"));
    // An id with a slash is refused before reaching the launcher service; the recorded value below
    // still names nueva.
    assertEquals(false, call(a, "startShortcut", "com.notas.app", "a/b"));
    assertEquals("com.notas.app/nueva", Launcher.started);
    // Shortcut icons are served under sc/ with the package and id as path, also PNG-encoded.
    WebResourceResponse icon = fetch(a, "https://appicon.local/sc/com.notas.app/nueva.png");
    assertEquals((byte) 0x89, body(icon)[0]);
  }

  @Test public void shortcutRules() throws Exception {
    MainActivity a = start();
    install(a, "com.notas.app", "Notas", false);
    shadowOf(a.getSystemService(LauncherApps.class)).setHasShortcutHostPermission(true);
    // d0 to d4 get ranks 5 down to 1, so d4 ranks first among them.
    for (int i = 0; i < 5; i++) shortcut(a, "d" + i, "D" + i, 5 - i, 0);
    // A disabled shortcut, a rank-9 manifest shortcut without a label and one whose id holds a
    // slash are added next.
    shortcut(a, "apagado", "Apagado", 0, ShortcutInfo.FLAG_DISABLED);
    shortcut(a, "fijo", null, 9, ShortcutInfo.FLAG_MANIFEST);
    shortcut(a, "a/b", "Barra", 0, 0);
    // Five entries are expected: the manifest shortcut first with its id as label, then d4, d3, d2
    // and d1 by ascending rank; the disabled and slashed ones are dropped and d0, the sixth, is
    // cut.
    JSONArray s = new JSONArray((String) call(a, "shortcuts", "com.notas.app"));
    assertEquals(5, s.length());
    assertEquals("{\"id\":\"fijo\",\"label\":\"fijo\"}", s.get(0).toString());
    assertEquals("d4", s.getJSONObject(1).getString("id"));
    assertEquals("d1", s.getJSONObject(4).getString("id"));
    // The icon of d0, left out of the list, answers 404.
    assertEquals(404, fetch(a, "https://appicon.local/sc/com.notas.app/d0.png").getStatusCode());
    // A package name without a dot gets an empty list.
    assertEquals("[]", call(a, "shortcuts", "app"));
  }

  @Test public void appMenuDetailsUninstallStore() {
    MainActivity a = start();
    // appInfo acts on the name alone; the package need not be installed.
    call(a, "appInfo", "com.notas.app");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals("package:com.notas.app", i.getDataString());
    // uninstall sends ACTION_DELETE with a package: URI.
    call(a, "uninstall", "com.notas.app");
    i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_DELETE, i.getAction());
    assertEquals("package:com.notas.app", i.getDataString());
    call(a, "playStore", "com.notas.app");
    assertEquals("market://details?id=com.notas.app", shadowOf(a).getNextStartedActivity().getDataString());
    // A name with an empty segment is refused by all three menu actions, so nothing is started.
    for (String m : new String[]{"appInfo", "uninstall", "playStore"}) call(a, m, "com..app");
    assertNull(shadowOf(a).getNextStartedActivity());
  }
}
