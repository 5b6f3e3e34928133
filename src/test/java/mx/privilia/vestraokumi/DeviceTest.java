/*
 * Checks what the launcher reports about the device and how it keeps its screen: the city from the
 * time zone or a reverse geocode, battery and charger events, the home role, full-screen bars,
 * device identity, feedback, navigation events and recovery from a renderer crash. Tests that need
 * lifecycle steps keep the ActivityController from launch and drive pause, resume, stop and
 * destroy; the others use start. Results that come back from another thread, such as the geocode,
 * are waited for with await, and delayed page calls with idle.
 */
package mx.privilia.vestraokumi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static mx.privilia.vestraokumi.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 to 17, 19 and 20: what the device tells the page and how the page is kept. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  /** The geocoder's answer is the host's part; locateCity makes its own Geocoder. */
  @Implements(Geocoder.class)
  public static class Geo {
    /**
     * Reports a geocoder as present and answers any reverse lookup with one address: above
     * latitude 20 it carries a locality, otherwise only an admin area, so 20.69 gives Valladolid
     * and 19.0 gives Yucatán.
     */
    @Implementation protected static boolean isPresent() { return true; }
    @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
      Address a = new Address(new Locale("es", "MX"));
      if (lat > 20) a.setLocality("Valladolid"); else a.setAdminArea("Yucatán");
      return List.of(a);
    }
  }

  /**
   * Enables the network provider and gives it a fix stamped with the current time at the given
   * latitude.
   */
  private static void lastKnown(Activity a, double lat) {
    LocationManager lm = a.getSystemService(LocationManager.class);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Location l = new Location(LocationManager.NETWORK_PROVIDER);
    l.setLatitude(lat); l.setLongitude(-88.2); l.setTime(System.currentTimeMillis());
    shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
  }

  @Test @Config(shadows = Geo.class)
  public void cityFromTimeZoneThenFromTheLastKnownLocation() {
    // Set before start, so the first city answer comes from this zone.
    TimeZone.setDefault(TimeZone.getTimeZone("America/Merida"));
    MainActivity a = start();
    assertEquals("Mérida", call(a, "city"));
    assertEquals(false, call(a, "hasLocation"));
    call(a, "requestLocation");
    // requestLocation asks for coarse location only.
    assertEquals(ACCESS_COARSE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(a.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
    lastKnown(a, 20.69);
    // Grant result 0 is PERMISSION_GRANTED; the city arrives later through hudCity, so the test
    // waits with await.
    a.onRequestPermissionsResult(42, new String[]{ACCESS_COARSE_LOCATION}, new int[]{0});
    await(() -> heard("hudCity(\"Valladolid\")"));
    assertEquals("Valladolid", call(a, "city")); // the stored city wins over the time zone
  }

  @Test @Config(shadows = Geo.class)
  public void cityRules() {
    // UTC maps to no city name, so the zone id itself comes back.
    String[][] zones = {{"America/Mazatlan", "Mazatlán"}, {"America/Cancun", "Cancún"},
      {"America/Mexico_City", "Ciudad de México"}, {"America/Bahia_Banderas", "Bahía de Banderas"},
      {"UTC", "UTC"}};
    // The controller is kept so the activity can be paused and resumed later in this test.
    ActivityController<MainActivity> host = launch();
    MainActivity a = host.get();
    for (String[] z : zones) {
      TimeZone.setDefault(TimeZone.getTimeZone(z[0]));
      assertEquals(z[1], call(a, "city"));
    }
    // Result -1 is PERMISSION_DENIED, which tells the page there is no city with hudCity(null).
    a.onRequestPermissionsResult(42, new String[]{ACCESS_COARSE_LOCATION}, new int[]{-1});
    assertTrue(heard("hudCity(null)"));
    // Granted later: the next resume looks the city up, and without a locality takes the area.
    shadowOf(a.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
    lastKnown(a, 19.0);
    scripts.clear();
    // apply() updates the in-memory preferences at once, so the resume right after reads the
    // zeroed cityTry value.
    a.getSharedPreferences("vo", 0).edit().putLong("cityTry", 0).apply();
    host.pause().resume();
    await(() -> heard("hudCity(\"Yucatán\")"));
  }

  @Test public void batteryLevelAndChargerEvents() {
    ActivityController<MainActivity> host = launch();
    MainActivity a = host.get();
    // Before any battery broadcast the level is -1 and charging false.
    assertEquals("{\"level\":-1,\"charging\":false}", call(a, "battery"));
    a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
      .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    // The level becomes a percentage: 45 on a scale of 50 gives 90, and the charging status sets
    // charging true.
    assertEquals("{\"level\":90,\"charging\":true}", call(a, "battery"));
    // The charger report is delayed: nothing after 100 ms, hudPower(true) by 400 ms in all.
    a.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    idle(100);
    assertFalse(heard("hudPower"));
    idle(300);
    assertTrue(heard("hudPower(true)"));
    a.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    // Unplugging is reported without that delay.
    idle(0);
    assertTrue(heard("hudPower(false)"));
    // Plugged in just before the screen is closed, as when the device turns: nothing to tell.
    a.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    idle(0);
    host.pause().stop().destroy();
    // This idle runs past the charger delay after destroy; the test passes if the pending report
    // throws nothing.
    idle(400);
  }

  /** Makes another launcher the one HOME resolves to. */
  private static void otherHome(Activity a) {
    ComponentName other = new ComponentName("com.otro.launcher", "com.otro.launcher.Inicio");
    PackageManager pm = a.getPackageManager();
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_HOME); f.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(pm).addActivityIfNotPresent(other);
    shadowOf(pm).addIntentFilterForActivity(other, f);
    // Preferring the other launcher for HOME makes isDefaultHome answer false.
    pm.addPreferredActivity(f, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{other}, other);
  }

  @Test public void homeRoleAskCheckAndSettings() {
    MainActivity a = start();
    // At start HOME resolves to this app.
    assertEquals(true, call(a, "isDefaultHome"));
    otherHome(a);
    assertEquals(false, call(a, "isDefaultHome"));
    // With the home role available, the home action asks RoleManager for it.
    shadowOf(a.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
    assertEquals(true, call(a, "action", "home"));
    Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(RoleManager.ACTION_REQUEST_ROLE, ask.getAction());
    // A cancelled role request falls back to the home settings screen and tells the page the
    // launcher is not home.
    shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    assertTrue(heard("hudHomeState(false)"));
    call(a, "homeSettings");
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void releaseHomeThenResumeWithoutHomeRelaunchesHome() {
    ActivityController<MainActivity> host = launch();
    MainActivity a = host.get();
    call(a, "releaseHome");
    // releaseHome opens the home settings and shows a toast.
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    assertEquals("Elige el launcher original de la tablet", ShadowToast.getTextOfLatestToast());
    otherHome(a);
    scripts.clear();
    // Once another launcher is home, the next resume starts HOME and finishes, and hudResume is
    // never sent.
    host.pause().resume();
    assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertTrue(a.isFinishing());
    assertFalse(heard("hudResume"));
  }

  private static boolean barsShown(Activity a) {
    // getRequestedVisibleTypes is not public, so it is called by reflection; it gives the inset
    // types the window asked to show.
    int types = ReflectionHelpers.callInstanceMethod(a.getWindow().getInsetsController(), "getRequestedVisibleTypes");
    return (types & WindowInsets.Type.statusBars()) != 0;
  }

  @Test public void fullScreenIsKeptOnFocusAndResume() {
    ActivityController<MainActivity> host = launch();
    MainActivity a = host.get();
    // The launcher starts with the status bars hidden.
    assertFalse(barsShown(a));
    call(a, "setImmersive", false);
    assertTrue(barsShown(a));
    // Something else hides the bars; regaining focus brings back the page's choice of visible
    // bars.
    a.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
    a.onWindowFocusChanged(true);
    assertTrue(barsShown(a));
    call(a, "setImmersive", true);
    host.pause().stop().destroy();
    // A newly launched activity has the bars hidden again.
    assertFalse(barsShown(launch().get()));
  }

  @Test public void deviceIdentity() {
    MainActivity a = start();
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3ab2");
    // The ANDROID_ID comes back upper-cased.
    assertEquals("9F3AB2", call(a, "deviceId"));
    ShadowBuild.setManufacturer("abc");
    ShadowBuild.setModel("ABC 7");
    // For manufacturer abc, the model ABC 7 comes back unchanged, while a bare 7 gets the
    // manufacturer in front: abc 7.
    assertEquals("ABC 7", call(a, "deviceModel"));
    ShadowBuild.setModel("7");
    assertEquals("abc 7", call(a, "deviceModel"));
  }

  @Test public void feedbackHapticSoundsAndToasts() throws Exception {
    ActivityController<MainActivity> host = launch();
    MainActivity a = host.get();
    call(a, "haptic");
    // haptic performs LONG_PRESS feedback on the WebView.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(web(a)).lastHapticFeedbackPerformed());
    call(a, "sound", "pulsar", 2f);
    call(a, "sound", "cerrar", -1f);
    call(a, "sound", "01-pulsar.ogg", 1f); // keyed by what stands between its number and .ogg
    // The pool and its recorded playbacks are private, so both are read by reflection.
    SoundPool pool = ReflectionHelpers.getField(a, "sounds");
    List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
    // Only two playbacks: the full file name is no key, so that call plays nothing; volume 2 is
    // recorded as 1 and -1 as 0.
    assertEquals(2, played.size());
    assertEquals(1f, played.get(0).leftVolume, 0);
    assertEquals(0f, played.get(1).rightVolume, 0);
    call(a, "toast", "Hola");
    // idle(0) runs what the call posted to the main looper before the toast text is checked.
    idle(0);
    assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    // A tap's haptic that reaches the UI thread after the screen is closed does nothing.
    Thread tap = new Thread(() -> call(a, "haptic"));
    // join makes the tap's post happen before destroy, and the idle(0) after destroy runs it.
    tap.start(); tap.join();
    host.pause().stop().destroy();
    idle(0);
  }

  @Test public void navigationEventsReachThePage() {
    ActivityController<MainActivity> host = launch();
    // Launching tells the page both the home state and that it resumed.
    assertTrue(heard("hudHomeState(true)") && heard("hudResume()"));
    // Back is passed to the page as hudBack().
    host.get().onBackPressed();
    assertTrue(heard("hudBack()"));
    // A new HOME intent while running reaches the page as hudHome().
    host.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    assertTrue(heard("hudHome()"));
  }

  @Test public void rendererCrashBuildsAFreshPage() {
    MainActivity a = start();
    WebView old = web(a);
    RenderProcessGoneDetail gone = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
    // Returning true keeps the app alive; the client destroys the old WebView and puts a new one
    // in its place.
    assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, gone));
    WebView fresh = web(a);
    assertNotSame(old, fresh);
    assertTrue(shadowOf(old).wasDestroyCalled());
    // The new WebView loads the launcher page again and gets the Android bridge back.
    assertEquals("file:///android_asset/launcher.html", shadowOf(fresh).getLastLoadedUrl());
    assertNotNull(shadowOf(fresh).getJavascriptInterface("Android"));
  }
}
