/*
 * Runs a full-screen WebView home screen whose bundled page calls native code through a bridge
 * registered as "Android", and receives events back through optional window.hud* callbacks.
 * Package names, wallpaper ids, shortcut ids and URIs that come from the page pass regex or
 * whitelist checks before they reach PackageManager, intents or files. Slow work such as image
 * decoding, wallpapers, geocoding and updates runs on plain threads and returns to the UI thread
 * through runOnUiThread or js(). State is shared through the "vo" preferences, in-memory caches
 * and volatile update fields. Updates run in order: checkUpdate, then downloadUpdate with hash,
 * package and signer checks, then installUpdate, then installReceiver.
 */
package mx.privilia.vestraokumi;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.role.RoleManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Terminal Vestra·Okumi: inicio nativo sobre la capa WebView.
 * Capa nativa mínima y explícita: catálogo de Apps, intents genéricos y lanzamiento
 * validado por paquete.
 */
public class MainActivity extends Activity {

  /**
   * The single WebView. It is null after onDestroy and is replaced entirely when its render
   * process dies, so callbacks that may run late check it for null before evaluating script.
   */
  private WebView web;
  /**
   * Broadcast action used as the PackageInstaller commit callback. installReceiver is registered
   * for it without export, and the callback intent names this package explicitly.
   */
  private static final String ACT_INSTALL = "mx.example.vestraokumi.ACTUALIZACION";
  /**
   * Request codes that tell apart onActivityResult cases (home role, picked background) and the
   * onRequestPermissionsResult case (coarse location). The values only need to differ from each
   * other.
   */
  private static final int REQ_HOME = 41, REQ_LOC = 42, REQ_BG = 43;

  /** Se pidió liberar el rol de inicio; se revisa al volver de Ajustes. */
  private boolean pendingRelease = false;

  /**
   * Dotted package names with at least two segments of ASCII letters, digits and underscores.
   * "com.app" passes, while "app" and "com..app" do not. Every bridge method that turns a page
   * string into a package lookup or intent checks this first.
   */
  private static final java.util.regex.Pattern PKG_RE =
    java.util.regex.Pattern.compile("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+$");
  /**
   * Accepted home wallpaper ids are a colour, a pattern and an orientation letter, such as
   * "gris-void-h", or "usuario-h"/"usuario-v" for the user's own picture. openWallpaper reads the
   * latter from private storage and all others from assets.
   */
  private static final java.util.regex.Pattern WP_RE =
    java.util.regex.Pattern.compile("^((azul|blanco|gris|negro)-(grid|horizon|void)-[hv]|usuario-[hv])$");
  /**
   * Lock screen ids such as "horario-azul". applyLockWallpaper always decodes these from assets.
   */
  private static final java.util.regex.Pattern WP_LOCK_RE =
    java.util.regex.Pattern.compile("^(horario|emblema)-(azul|blanco|gris|negro)$");
  /**
   * In-memory copies of the "wpKey" and "wpLockKey" preferences. Null means not loaded yet or
   * invalidated, which makes the next apply reread the preference or, after a failure, try again.
   */
  private String lastWallpaper = null, lastLock = null;
  /**
   * Created in loadSounds and released in onDestroy. sound() ignores calls while it is null.
   */
  private SoundPool sounds;
  /** paquete/id de acceso directo → ShortcutInfo vigente, validado. */
  private final HashMap<String, android.content.pm.ShortcutInfo> shortcutCache =
    new HashMap<>();

  // ══════════════════════════════════════════════════════════════
  // Fondo de usuario (selector de fotos, sin MANAGE_EXTERNAL_STORAGE)
  // ══════════════════════════════════════════════════════════════
  private File userBgFile() { return new File(getFilesDir(), "fondo-usuario.jpg"); }

  /**
   * Opens an image picker whose result returns to onActivityResult as REQ_BG: the system photo
   * picker on API 33+, the document picker below that. A launch failure falls back to
   * ACTION_GET_CONTENT. If that also fails, the page gets version 0 so it stops waiting.
   */
  private void pickBackground() {
    Intent i = Build.VERSION.SDK_INT >= 33
      ? new Intent("android.provider.action.PICK_IMAGES").setType("image/*")
      : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
    try { startActivityForResult(i, REQ_BG); }
    catch (Exception e) { // galería clásica si el selector de fotos no está disponible
      try { startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_BG); }
      catch (Exception e2) { toast("No hay galería disponible"); notifyUserBg(0); }
    }
  }

  /**
   * Tells the page that the user background changed. version is the saved file's modification time
   * (at least 1), or 0 when no new image was stored. It posts to the UI thread because saveUserBg
   * calls it from a worker, and the WebView must be touched on the main thread.
   */
  private void notifyUserBg(long version) {
    runOnUiThread(() -> {
      if (web != null)
        web.evaluateJavascript("window.hudUserBg && window.hudUserBg(" + version + ")", null);
    });
  }

  /**
   * On a new thread, reads the picked URI three times: bounds, sampled pixels, then EXIF
   * orientation. It limits the long side to 2048 px, rotates the image upright, writes a
   * quality-85 JPEG to a temp file and renames it over the stored background. On success it clears
   * the remembered wallpaper key and reports the file time. Any Throwable ends in a toast and
   * version 0.
   */
  private void saveUserBg(Uri uri) {
    new Thread(() -> {
      Bitmap src = null, out = null;
      try {
        // Decodificación acotada para no desbordar memoria con fotos enormes.
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth/outHeight without allocating pixels. The stream is
        // reopened afterwards because this pass consumed it.
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          BitmapFactory.decodeStream(in, null, o);
        }
        // Picks the largest power of two that keeps the decoded long side at or above 2048 px. For
        // a 9000 px side, 9000/2=4500 and 9000/4=2250 pass but 9000/8=1125 fails, so sample 4
        // gives about 2250 px, which the scale step below trims to 2048.
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample / 2 >= 2048) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          src = BitmapFactory.decodeStream(in, null, o2);
        }
        // A null bitmap means the content was not a decodable image. Throwing sends it to the
        // common failure path with its toast and version 0.
        if (src == null) throw new IllegalArgumentException("imagen");

        int turn = 0; // orientación EXIF, sin dependencia de AndroidX
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          int ori = new android.media.ExifInterface(in)
            .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
          // Only the three pure rotation tags are honoured. Mirrored orientations, or a failure to
          // read EXIF, leave turn at 0, so the image is kept as decoded.
          if (ori == android.media.ExifInterface.ORIENTATION_ROTATE_90) turn = 90;
          else if (ori == android.media.ExifInterface.ORIENTATION_ROTATE_180) turn = 180;
          else if (ori == android.media.ExifInterface.ORIENTATION_ROTATE_270) turn = 270;
        } catch (Exception ignored) {}
        // f shrinks the long side to 2048 and never enlarges. A 2250 px side gives f≈0.91, and a
        // 1200 px image gives 1, which skips the matrix step unless a rotation is needed.
        float f = Math.min(1f, 2048f / Math.max(src.getWidth(), src.getHeight()));
        if (turn != 0 || f < 1f) {
          android.graphics.Matrix m = new android.graphics.Matrix();
          // The matrix scales first and then rotates. createBitmap computes the rotated bounds, so
          // a 90° turn swaps width and height in the result.
          m.postScale(f, f); m.postRotate(turn);
          out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
          // createBitmap can return the source itself, so the source is recycled only when a
          // distinct bitmap came back. src then holds the result while out still refers to it.
          if (out != src) { src.recycle(); src = out; }
        }
        // Escritura segura: temporal + rename, sin fondo corrupto ni huérfanos.
        File tmp = new File(getFilesDir(), "fondo-usuario.tmp");
        // compress reports a failed write, such as a full disk, only through its result.
        try (FileOutputStream fo = new FileOutputStream(tmp)) {
          if (!src.compress(Bitmap.CompressFormat.JPEG, 85, fo)) throw new IOException("guardar");
        }
        File dst = userBgFile();
        // renameTo may refuse to replace an existing file. In that case the old background is
        // deleted and the rename is tried once more, and a second failure becomes an IOException.
        if (!tmp.renameTo(dst)) { dst.delete(); if (!tmp.renameTo(dst)) throw new IOException("guardar"); }
        // The modification time serves as the version number sent to the page and as part of
        // applyWallpaper's key for user images. max(1, …) keeps it distinct from 0, which means
        // "no image".
        long v = Math.max(1, dst.lastModified());
        // Invalida la clave del fondo aplicado para que el nuevo se vuelva a aplicar.
        lastWallpaper = null;
        getSharedPreferences("vo", MODE_PRIVATE).edit().remove("wpKey").apply();
        notifyUserBg(v);
      } catch (Throwable t) {
        // Incluye OutOfMemory y NullPointer: cualquier incidente queda recuperable.
        toast("No se pudo usar esa imagen: " + t.getClass().getSimpleName());
        notifyUserBg(0);
      } finally {
        // out and src can be the same bitmap after the swap above. The isRecycled checks prevent
        // recycling it twice.
        if (out != null && !out.isRecycled()) out.recycle();
        if (src != null && !src.isRecycled()) src.recycle();
      }
    }).start();
  }

  /** Acceso al fondo elegido por el usuario o a los assets, según el id. */
  private InputStream openWallpaper(String id) throws IOException {
    // Ids starting with "usuario" read the private background file whatever their orientation
    // suffix. All other ids map to assets/wallpaper/<id>.jpg, so callers validate the id first.
    return id.startsWith("usuario") ? new FileInputStream(userBgFile())
                                    : getAssets().open("wallpaper/" + id + ".jpg");
  }

  // ══════════════════════════════════════════════════════════════
  // Home del sistema
  // ══════════════════════════════════════════════════════════════
  private boolean isDefaultHome() {
    // Resolves the HOME intent as the system would with MATCH_DEFAULT_ONLY. This is the default
    // home only when the resolved activity belongs to this package.
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    ResolveInfo r = getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
    return r != null && r.activityInfo != null && getPackageName().equals(r.activityInfo.packageName);
  }

  /**
   * Does nothing if this app is already home. On API 29+ it shows the RoleManager dialog when the
   * home role is available and not held, and the outcome arrives in onActivityResult as REQ_HOME.
   * Otherwise, or if that intent cannot start, it opens the system home settings, and it shows
   * manual directions only when those settings are missing.
   */
  private void requestHomeRole() {
    if (isDefaultHome()) return;
    if (Build.VERSION.SDK_INT >= 29) {
      RoleManager rm = getSystemService(RoleManager.class);
      if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) &&
          !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
        try { startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), REQ_HOME); return; }
        catch (Exception ignored) { /* cae al respaldo */ }
      }
    }
    try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException e) {
      toast("Elige Terminal Vestra·Okumi en Ajustes → Apps → App de inicio");
    }
  }

  /** Inmersión total según la preferencia del usuario; gestos de borde en API 30+. */
  private void applyImmersive() {
    // The preference defaults to true, so a fresh install starts immersive until the page calls
    // setImmersive(false).
    boolean immersive = getSharedPreferences("vo", MODE_PRIVATE).getBoolean("immersive", true);
    Window w = getWindow();
    // API 30+ uses WindowInsetsController, and a null controller leaves the bars as they are.
    // While immersive, a swipe from an edge reveals the bars only temporarily.
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController ctl = w.getInsetsController();
      if (ctl == null) return;
      if (immersive) {
        ctl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctl.hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
      } else {
        ctl.show(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
      }
    } else {
      // Older releases use the visibility flags. The non-immersive set keeps the layout flags, so
      // content still draws edge to edge behind visible bars, as onCreate arranged.
      int f = immersive
        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      w.getDecorView().setSystemUiVisibility(f);
    }
  }

  /**
   * Applies the stored preference again whenever the window regains focus, for example after a
   * dialog or another app.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) applyImmersive();
  }

  /**
   * Tries home settings, then default-apps settings, then general settings, and stops at the first
   * one that starts. If none starts, nothing is shown.
   */
  private void openHomeSettings() {
    for (String a : new String[]{Settings.ACTION_HOME_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                                 Settings.ACTION_SETTINGS}) {
      try {
        startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        toast("Elige Vestra·Okumi como app de inicio");
        return;
      } catch (Exception ignored) {}
    }
  }

  /**
   * Checks the usage-stats app-op for this uid. API 29 renamed the call, and both branches ask the
   * same question. Only MODE_ALLOWED counts, and any exception reads as no access.
   */
  private boolean hasUsageAccess() {
    try {
      AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
      int mode = Build.VERSION.SDK_INT >= 29
        ? ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName())
        : ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
      return mode == AppOpsManager.MODE_ALLOWED;
    } catch (Exception e) { return false; }
  }

  // ══════════════════════════════════════════════════════════════
  // Fondos del sistema (assets/wallpaper/<id>.jpg)
  // ══════════════════════════════════════════════════════════════
  /** Decodificación acotada para evitar OOM en pantallas grandes o fotos del usuario. */
  private Bitmap decodeSampled(String id, boolean fromAssets, int w, int h) throws IOException {
    // Makes two passes over the image: bounds first, then pixels at the chosen sample size.
    // fromAssets reads assets/wallpaper directly; otherwise openWallpaper chooses assets or the
    // user file by id.
    BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
    if (fromAssets) { try (InputStream in = getAssets().open("wallpaper/" + id + ".jpg")) { BitmapFactory.decodeStream(in, null, o); } }
    else { try (InputStream in = openWallpaper(id)) { BitmapFactory.decodeStream(in, null, o); } }
    // Halves while both halved sides still cover the target, so the decode never falls below the
    // screen size. For 4320×7680 on 1080×1920: s=1→2 (2160, 3840), s=2→4 (1080, 1920), then 540 <
    // 1080 stops at s=4.
    int s = 1;
    while (o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) s *= 2;
    BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
    if (fromAssets) { try (InputStream in = getAssets().open("wallpaper/" + id + ".jpg")) { return BitmapFactory.decodeStream(in, null, o2); } }
    else { try (InputStream in = openWallpaper(id)) { return BitmapFactory.decodeStream(in, null, o2); } }
  }
  /**
   * Skips work when the same key was already applied and force is false. Otherwise a worker
   * centre-crops the image to the screen's aspect ratio, scales it to the screen and sets the
   * system wallpaper, plus the lock screen when lock is true.
   */
  private void applyWallpaper(String id, boolean lock, boolean force) {
    if (!validWallpaper(id)) return;
    // The key is the id, plus "+lock" when the lock screen is included, plus "@<mtime>" for user
    // images. For example, "usuario-v@<mtime>" changes whenever a new picture is saved.
    String key = id + (lock ? "+lock" : "") + (id.startsWith("usuario") ? "@" + userBgFile().lastModified() : "");
    android.content.SharedPreferences sp = getSharedPreferences("vo", MODE_PRIVATE);
    if (lastWallpaper == null) lastWallpaper = sp.getString("wpKey", null);
    // The key is recorded before the worker starts, so identical calls that arrive meanwhile
    // return here. The catch resets it to null so a failed attempt can be repeated.
    if (key.equals(lastWallpaper) && !force) return; // sin destello repetido
    lastWallpaper = key;
    new Thread(() -> {
      Bitmap src = null, cut = null, out = null;
      try {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        src = decodeSampled(id, false, w, h);
        if (src == null) throw new IllegalArgumentException("imagen");
        // Cover scaling: the larger ratio makes the image fill both screen sides, and the crop
        // window cw×ch in source pixels matches the screen's aspect ratio. Screen 1080×1920 with
        // source 2000×2000 gives scale 0.96 and a 1125×2000 crop at x=437, y=0.
        float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        int cw = Math.round(w / scale), ch = Math.round(h / scale);
        int x = Math.max(0, (src.getWidth()  - cw) / 2);
        int y = Math.max(0, (src.getHeight() - ch) / 2);
        // The min clamps stop rounding from making the window one pixel larger than the source.
        cut = Bitmap.createBitmap(src, x, y, Math.min(cw, src.getWidth() - x), Math.min(ch, src.getHeight() - y));
        // createBitmap returns the source itself when the crop covers the whole image, so only a
        // distinct original is recycled. The scaled copy below follows the same rule.
        if (cut != src) src.recycle();
        out = Bitmap.createScaledBitmap(cut, w, h, true);
        if (out != cut) cut.recycle();
        WallpaperManager wm = WallpaperManager.getInstance(this);
        // Hints screen-sized dimensions to the wallpaper service. A single setBitmap call then
        // writes the system wallpaper and, when lock is set, the lock screen too.
        wm.suggestDesiredDimensions(w, h);
        wm.setBitmap(out, null, true,
          WallpaperManager.FLAG_SYSTEM | (lock ? WallpaperManager.FLAG_LOCK : 0));
        // Persistir solo tras el éxito: un fallo permite reintentar.
        sp.edit().putString("wpKey", key).apply();
        // Writing the home image to the lock screen replaces any lock-only wallpaper. Clearing its
        // remembered id stops a later applyLockWallpaper from being skipped.
        if (lock) { lastLock = null; sp.edit().remove("wpLockKey").apply(); }
        // Only forced applies show a toast. Unforced calls from setWallpaper stay silent.
        if (force) toast(lock ? "Fondo aplicado al inicio y al bloqueo" : "Fondo aplicado al sistema");
      } catch (Throwable t) {
        lastWallpaper = null;
        toast("No se pudo aplicar el fondo: " + t.getClass().getSimpleName());
      } finally {
        if (src != null && !src.isRecycled()) src.recycle();
        if (cut != null && !cut.isRecycled()) cut.recycle();
        if (out != null && !out.isRecycled()) out.recycle();
      }
    }).start();
  }

  /**
   * Uses the same skip-and-retry scheme as applyWallpaper, but the key is the id alone in
   * lastLock/"wpLockKey". The asset is decoded for a square of the screen's longer side, stretched
   * to that square and set with FLAG_LOCK only.
   */
  private void applyLockWallpaper(String id, boolean force) {
    if (!validLockWallpaper(id)) return;
    android.content.SharedPreferences sp = getSharedPreferences("vo", MODE_PRIVATE);
    if (lastLock == null) lastLock = sp.getString("wpLockKey", null);
    if (id.equals(lastLock) && !force) return;
    lastLock = id;
    new Thread(() -> {
      Bitmap src = null, out = null;
      try {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The target is a square: a 1080×1920 screen gives 1920×1920, which covers the lock screen
        // in either orientation.
        int side = Math.max(dm.widthPixels, dm.heightPixels);
        src = decodeSampled(id, true, side, side);
        if (src == null) throw new IllegalArgumentException("imagen");
        out = Bitmap.createScaledBitmap(src, side, side, true);
        if (out != src) src.recycle();
        WallpaperManager.getInstance(this).setBitmap(out, null, true, WallpaperManager.FLAG_LOCK);
        sp.edit().putString("wpLockKey", id).apply();
        if (force) toast("Horario aplicado a la pantalla de bloqueo");
      } catch (Throwable t) {
        lastLock = null;
        toast("No se pudo aplicar el bloqueo: " + t.getClass().getSimpleName());
      } finally {
        if (src != null && !src.isRecycled()) src.recycle();
        if (out != null && !out.isRecycled()) out.recycle();
      }
    }).start();
  }

  // ══════════════════════════════════════════════════════════════
  // Sonido UI: SoundPool (baja latencia, un clip reusable por sonido)
  // ══════════════════════════════════════════════════════════════
  private final HashMap<String, Integer> soundIds = new HashMap<>();
  private void loadSounds() {
    // Allows at most four overlapping streams with sonification attributes. Each .ogg file in
    // assets/sounds is loaded once and registered in soundIds, and the page plays it by that key
    // through sound().
    sounds = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    try {
      String[] files = getAssets().list("sounds");
      // list may return null. Any asset error stops loading, leaving soundIds partly filled, and
      // sound() ignores keys it does not know.
      if (files == null) return;
      for (String f : files) {
        if (!f.endsWith(".ogg")) continue;
        // Names of the form "NN-<key>.ogg" are keyed by what stands between the number and the
        // extension, so "01-cerrar.ogg" becomes "cerrar". Names too short for that are keyed by the
        // whole file name, extension included.
        String id = f.length() > 7 ? f.substring(3, f.length() - 4) : f;
        try (AssetFileDescriptor fd = getAssets().openFd("sounds/" + f)) {
          soundIds.put(id, sounds.load(fd, 1));
        }
      }
    } catch (Exception ignored) {}
  }

  // ══════════════════════════════════════════════════════════════
  // Bridge JavaScript ↔ Java
  // ══════════════════════════════════════════════════════════════
  private void js(final String script) { runOnUiThread(() -> { if (web != null) web.evaluateJavascript(script, null); }); }

  /**
   * The page calls these methods on a WebView binder thread, not the UI thread, so anything that
   * touches views or starts UI flows is posted with runOnUiThread. Every string argument comes
   * from the page and is checked before it reaches PackageManager, intents or files.
   */
  private class Bridge {

    @android.webkit.JavascriptInterface
    public String deviceId() {
      // Returns ANDROID_ID uppercased in the root locale, or an empty string when it is
      // unavailable or the lookup throws.
      try {
        String id = Settings.Secure.getString(getContentResolver(),
          Settings.Secure.ANDROID_ID);
        return id == null ? "" : id.toUpperCase(Locale.ROOT);
      } catch (Exception e) { return ""; }
    }

    @android.webkit.JavascriptInterface
    public String deviceModel() {
      String man = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
      String mod = Build.MODEL == null ? "" : Build.MODEL;
      // Avoids repeating the maker: manufacturer "abc" with model "ABC 7" yields "ABC 7", while
      // model "7" yields "abc 7". trim removes the leading space when the manufacturer is empty.
      String merged = mod.toLowerCase(Locale.ROOT).startsWith(man.toLowerCase(Locale.ROOT)) ? mod : man + " " + mod;
      return merged.trim();
    }

    @android.webkit.JavascriptInterface
    public void haptic() { runOnUiThread(() -> { if (web != null) web.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); }); }

    // ── Apps ────────────────────────────────────────────────────
    @android.webkit.JavascriptInterface
    public String apps() {
      // Lists every launcher activity except this app's own as a JSON array of {label, pkg, cat}.
      // A package with several launcher activities appears once for each. Entries that throw while
      // being built are dropped.
      PackageManager pm = getPackageManager();
      Intent q = new Intent(Intent.ACTION_MAIN); q.addCategory(Intent.CATEGORY_LAUNCHER);
      List<ResolveInfo> list = pm.queryIntentActivities(q, 0);
      JSONArray a = new JSONArray();
      for (ResolveInfo ri : list) {
        String pkg = ri.activityInfo.packageName;
        if (pkg.equals(getPackageName())) continue;
        try {
          JSONObject o = new JSONObject();
          o.put("label", ri.loadLabel(pm).toString());
          o.put("pkg", pkg);
          int cat = ApplicationInfo.CATEGORY_UNDEFINED; boolean game = false;
          try {
            ApplicationInfo ai = ri.activityInfo.applicationInfo;
            cat = ai.category; // CATEGORY_GAME / CATEGORY_AUDIO / … (−1 si no declarada)
            game = (ai.flags & ApplicationInfo.FLAG_IS_GAME) != 0;
          } catch (Exception ignored) {}
          if (game) cat = ApplicationInfo.CATEGORY_GAME; // las apps marcadas como juego van a CATEGORY_GAME
          o.put("cat", cat);
          a.put(o);
        } catch (Exception ignored) {}
      }
      return a.toString();
    }

    /** Paquetes de Apps recientes (más reciente primero); requiere Acceso al uso. */
    private String recentCache = null; private long recentAt = 0;
    /**
     * recentCache and recentAt keep the last answer for 60 s. synchronized stops concurrent page
     * calls from racing on them. Without usage access the method returns "[]" before looking at
     * the cache.
     */
    @android.webkit.JavascriptInterface
    public synchronized String recent() {
      JSONArray a = new JSONArray();
      if (!hasUsageAccess()) return a.toString();
      if (recentCache != null && System.currentTimeMillis() - recentAt < 60_000) return recentCache; // evita IPC pesado al repintar
      try {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Queries daily buckets covering the last 48 hours. A package can appear in several
        // buckets, which is why the seen list exists. Entries with no foreground time are dropped,
        // and the rest are sorted newest first by last use.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 2L * 86_400_000L, now);
        ArrayList<UsageStats> u = new ArrayList<>();
        for (UsageStats s : stats) if (s.getTotalTimeInForeground() > 0) u.add(s);
        Collections.sort(u, (x, y) -> Long.compare(y.getLastTimeUsed(), x.getLastTimeUsed()));
        PackageManager pm = getPackageManager();
        ArrayList<String> seen = new ArrayList<>();
        for (UsageStats s : u) {
          String pkg = s.getPackageName();
          // Skips this app, duplicates and packages with no launch intent, so every returned name
          // works with launch(). The list stops at 12 entries.
          if (pkg.equals(getPackageName()) || seen.contains(pkg) || pm.getLaunchIntentForPackage(pkg) == null) continue;
          seen.add(pkg); a.put(pkg);
          if (seen.size() >= 12) break;
        }
        // Only a completed query is cached. After an exception, the partial array built so far is
        // returned without being cached.
        recentCache = a.toString(); recentAt = System.currentTimeMillis();
      } catch (Exception ignored) {}
      return a.toString();
    }

    @android.webkit.JavascriptInterface public boolean hasUsageAccess() { return MainActivity.this.hasUsageAccess(); }

    /**
     * Opens the system usage-access list. The grant is checked again the next time recent() runs.
     */
    @android.webkit.JavascriptInterface public void openUsageAccess() {
      runOnUiThread(() -> {
        try { startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          toast("Activa Vestra·Okumi en Acceso al uso"); }
        catch (Exception e) { toast("No se encontró el ajuste de Acceso al uso"); }
      });
    }

    /**
     * No check here, because applyLockWallpaper itself rejects ids that do not match WP_LOCK_RE.
     */
    @android.webkit.JavascriptInterface public void setLockWallpaper(String id, boolean force) {
      applyLockWallpaper(id, force);
    }

    // ── Ciudad ──────────────────────────────────────────────────
    @android.webkit.JavascriptInterface public String city() {
      // Prefers the geocoded name stored by locateCity and falls back to a name derived from the
      // time zone, so it always returns a name even without permission.
      String saved = savedCity();
      return saved == null ? tzCity() : saved;
    }

    @android.webkit.JavascriptInterface public boolean hasLocation() { return hasLocationPermission(); }

    /**
     * If permission is already granted it geocodes immediately. Otherwise the answer to the system
     * dialog is handled in onRequestPermissionsResult under REQ_LOC.
     */
    @android.webkit.JavascriptInterface public void requestLocation() {
      runOnUiThread(() -> {
        if (hasLocationPermission()) { locateCity(); return; }
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
      });
    }

    /**
     * Tries the market: URI first. If no store app handles it, the web listing goes through
     * openUri, whose whitelist includes https.
     */
    @android.webkit.JavascriptInterface public void playStore(String pkg) {
      if (!validPkg(pkg)) return;
      runOnUiThread(() -> {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { openUri("https://play.google.com/store/apps/details?id=" + pkg); }
      });
    }

    /**
     * Here "installed" means launchable: packages without a launcher entry report false.
     */
    @android.webkit.JavascriptInterface public boolean installed(String pkg) {
      if (!validPkg(pkg)) return false;
      return getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    /**
     * Returns false for invalid names and for packages with no launch intent. Otherwise it starts
     * the app in a new task and returns true.
     */
    @android.webkit.JavascriptInterface
    public boolean launch(String pkg) {
      if (!validPkg(pkg)) return false;
      Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
      if (i == null) return false;
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i); return true;
    }

    // ── Intents genéricos ──────────────────────────
    @android.webkit.JavascriptInterface
    public boolean action(String a) {
      // Maps a fixed keyword to an intent, and unknown keywords return false without launching
      // anything. Category intents let the system pick the matching default app, and a missing
      // handler returns false. "home" posts the role request to the UI thread and reports true
      // immediately, whatever the outcome.
      Intent i;
      switch (a) {
        case "settings": i = new Intent(Settings.ACTION_SETTINGS); break;
        case "dialer": i = new Intent(Intent.ACTION_DIAL); break;
        case "camera": i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA); break;
        case "gallery": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY); break;
        case "clock": i = new Intent(AlarmClock.ACTION_SHOW_ALARMS); break;
        case "calendar": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR); break;
        case "calc": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALCULATOR); break;
        case "browser": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER); break;
        case "maps": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MAPS); break;
        case "email": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL); break;
        case "sms": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING); break;
        case "files": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_FILES); break;
        case "music": i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC); break;
        case "home": runOnUiThread(MainActivity.this::requestHomeRole); return true;
        default: return false;
      }
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { startActivity(i); return true; } catch (ActivityNotFoundException e) { return false; }
    }

    /**
     * URLs from the page go through openUri's scheme whitelist.
     */
    @android.webkit.JavascriptInterface public void open(String url) { openUri(url); }

    /** Accesos del menú de app (long-press), estilo shortcuts de launcher. */
    @android.webkit.JavascriptInterface public String shortcuts(String pkg) {
      // Needs the shortcut host permission, which the system grants to the current default
      // launcher, so it returns "[]" while this app is not home. Manifest shortcuts sort before
      // dynamic and pinned ones, then by rank. Up to five enabled shortcuts with acceptable ids
      // are returned as {id, label} and remembered for the icon handler in setupWeb.
      JSONArray a = new JSONArray();
      if (!validPkg(pkg)) return a.toString();
      try {
        LauncherApps la = launcherApps();
        if (la == null || !la.hasShortcutHostPermission()) return a.toString();
        LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
        q.setPackage(pkg);
        q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                      | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                      | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
        List<android.content.pm.ShortcutInfo> list =
          la.getShortcuts(q, android.os.Process.myUserHandle());
        if (list == null) return a.toString();
        ArrayList<android.content.pm.ShortcutInfo> lst = new ArrayList<>(list);
        Collections.sort(lst, (x, y) -> {
          int kx = x.isDeclaredInManifest() ? 0 : 1, ky = y.isDeclaredInManifest() ? 0 : 1;
          return kx != ky ? kx - ky : x.getRank() - y.getRank();
        });
        int n = 0;
        for (android.content.pm.ShortcutInfo s : lst) {
          if (!s.isEnabled() || n >= 5 || !validShortcutId(s.getId())) continue;
          // Prefers the short label, then the long label, and uses the id itself when both are
          // null.
          CharSequence label = s.getShortLabel() != null ? s.getShortLabel() : s.getLongLabel();
          // The key "pkg/id" matches the path appicon.local/sc/<pkg>/<id>.png that the icon
          // interceptor looks up. The lock is needed because the interceptor runs on a WebView
          // thread.
          synchronized (shortcutCache) { shortcutCache.put(pkg + "/" + s.getId(), s); }
          JSONObject o = new JSONObject();
          o.put("id", s.getId()); o.put("label", label == null ? s.getId() : label.toString());
          a.put(o); n++;
        }
      } catch (Exception ignored) {}
      return a.toString();
    }

    /**
     * Starts a shortcut by package and id without consulting shortcutCache. Any failure, including
     * no longer being the launcher, returns false.
     */
    @android.webkit.JavascriptInterface public boolean startShortcut(String pkg, String id) {
      if (!validPkg(pkg) || !validShortcutId(id)) return false;
      try {
        launcherApps().startShortcut(pkg, id, null, null, android.os.Process.myUserHandle());
        return true;
      } catch (Exception e) { return false; }
    }

    /**
     * Opens the system details page for a checked package, and a missing settings activity is
     * ignored.
     */
    @android.webkit.JavascriptInterface public void appInfo(String pkg) {
      if (!validPkg(pkg)) return;
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { startActivity(i); } catch (Exception ignored) {}
    }

    /**
     * ACTION_DELETE hands the confirmation to the system. This app learns of the removal only
     * through pkgReceiver.
     */
    @android.webkit.JavascriptInterface public void uninstall(String pkg) {
      if (!validPkg(pkg)) return;
      Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { startActivity(i); } catch (Exception ignored) {}
    }

    /** Reproduce un sonido corto de interfaz. */
    @android.webkit.JavascriptInterface public void sound(String id, float volume) {
      // Clamps volume to 0–1 and uses it for both channels, with priority 1, no loop and normal
      // rate. Unknown ids or a released pool do nothing.
      Integer sid = soundIds.get(id);
      if (sounds == null || sid == null) return;
      float v = Math.max(0f, Math.min(1f, volume));
      sounds.play(sid, v, v, 1, 0, 1f);
    }

    @android.webkit.JavascriptInterface public void toast(String msg) { MainActivity.this.toast(msg); }

    // ── Fondos ──────────────────────────────────────────────────
    @android.webkit.JavascriptInterface public long userBg() {
      // Returns the stored background's modification time (at least 1), or 0 when none exists.
      // These are the same version values notifyUserBg sends.
      File f = userBgFile();
      return f.exists() ? Math.max(1L, f.lastModified()) : 0L;
    }
    @android.webkit.JavascriptInterface public void pickBackground() { runOnUiThread(MainActivity.this::pickBackground); }
    /**
     * setWallpaper can be skipped by the key check, while applyWallpaperNow forces the write and
     * shows a toast.
     */
    @android.webkit.JavascriptInterface public void setWallpaper(String id, boolean lock) { applyWallpaper(id, lock, false); }
    @android.webkit.JavascriptInterface public void applyWallpaperNow(String id, boolean lock) { applyWallpaper(id, lock, true); }
    @android.webkit.JavascriptInterface public void releaseHome() { runOnUiThread(MainActivity.this::releaseHome); }

    // ── Energía y preferencias ──────────────────────────────────
    @android.webkit.JavascriptInterface public String battery() {
      // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last intent
      // without subscribing. Level is scaled to a percentage, so level 45 of scale 50 gives 90. A
      // missing intent leaves level -1 and charging false, and a full battery counts as charging.
      Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = -1; boolean charging = false;
      if (b != null) {
        level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (scale > 0) level = Math.round(level * 100f / scale);
        int st = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL;
      }
      return "{\"level\":" + level + ",\"charging\":" + charging + "}";
    }
    @android.webkit.JavascriptInterface public boolean isDefaultHome() { return MainActivity.this.isDefaultHome(); }
    @android.webkit.JavascriptInterface public void requestHome() { runOnUiThread(MainActivity.this::requestHomeRole); }
    @android.webkit.JavascriptInterface public void homeSettings() { runOnUiThread(MainActivity.this::openHomeSettings); }
    /**
     * The choice is saved before it is applied, so onWindowFocusChanged and onResume keep
     * enforcing it.
     */
    @android.webkit.JavascriptInterface public void setImmersive(boolean on) {
      getSharedPreferences("vo", MODE_PRIVATE).edit().putBoolean("immersive", on).apply();
      runOnUiThread(MainActivity.this::applyImmersive);
    }
    @android.webkit.JavascriptInterface public boolean updateEnabled() { return true; }

    // ── Actualización ───────────────────────────────────────────
    @android.webkit.JavascriptInterface public String appVersion() { return BuildConfig.VERSION_NAME; }

    /**
     * The same code that checkUpdate compares the manifest's versionCode against.
     */
    @android.webkit.JavascriptInterface public int appVersionCode() { return BuildConfig.VERSION_CODE; }

    @android.webkit.JavascriptInterface public String edition() {
      return BuildConfig.FLAVOR;
    }

    @android.webkit.JavascriptInterface public void updateCheck() { checkUpdate(); }

    /**
     * Installs a file that downloadUpdate already verified, or starts a download when there is
     * none. downloadUpdate does nothing until checkUpdate has stored a newer manifest.
     */
    @android.webkit.JavascriptInterface public void updateInstall() {
      if (updFile != null && updFile.exists()) runOnUiThread(MainActivity.this::installUpdate);
      else downloadUpdate();
    }
  }

  // ══════════════════════════════════════════════════════════════
  // Actualización segura
  // ══════════════════════════════════════════════════════════════
  private volatile JSONObject updManifest;
  /**
   * Marks a check or download in progress. Callers set it on their own thread, and the worker
   * clears it when it finishes.
   */
  private volatile boolean updBusy;
  /**
   * Set only after the download, hash, package and signer checks pass. installUpdate and
   * updateInstall read it.
   */
  private volatile File updFile;
  /**
   * The last PackageInstaller session created. installReceiver ignores broadcasts for any other
   * session id.
   */
  private volatile int installSessionId = -1;
  /**
   * True while the user is on the unknown-sources screen. onResume checks it to either continue
   * the install or report "permiso-negado".
   */
  private boolean updWaitPermission;

  /**
   * The manifest location. Its host also decides which host open() accepts for redirects and which
   * host checkUpdate accepts for the APK.
   */
  private static final String UPD_MANIFEST = BuildConfig.UPDATE_URL;

  /** Compara las firmas de la app instalada con las del APK descargado. */
  private boolean sameSigner(String path) {
    // Collects the signer certificates of the installed app and of the archive as sets of strings,
    // and requires the two sets to be equal and non-empty. API 28+ reads the current APK signers
    // from SigningInfo, and older releases read the legacy signatures array. Missing info or any
    // exception returns false.
    try {
      PackageManager pm = getPackageManager();
      java.util.Set<String> installed = new java.util.HashSet<>();
      java.util.Set<String> archive = new java.util.HashSet<>();
      if (Build.VERSION.SDK_INT >= 28) {
        PackageInfo inst = pm.getPackageInfo(getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo arc = pm.getPackageArchiveInfo(path,
          PackageManager.GET_SIGNING_CERTIFICATES);
        if (inst == null || inst.signingInfo == null || arc == null || arc.signingInfo == null) return false;
        for (Signature s : inst.signingInfo.getApkContentsSigners()) installed.add(s.toCharsString());
        for (Signature s : arc.signingInfo.getApkContentsSigners()) archive.add(s.toCharsString());
      } else {
        @SuppressWarnings("deprecation")
        PackageInfo inst = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        @SuppressWarnings("deprecation")
        PackageInfo arc = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (inst == null || inst.signatures == null || arc == null || arc.signatures == null) return false;
        for (Signature s : inst.signatures) installed.add(s.toCharsString());
        for (Signature s : arc.signatures) archive.add(s.toCharsString());
      }
      return !installed.isEmpty() && !archive.isEmpty() && installed.equals(archive);
    } catch (Exception e) { return false; }
  }

  /**
   * API 28+ returns the full 64-bit code including versionCodeMajor; older releases return the int
   * versionCode.
   */
  private static long codeOf(PackageInfo pi) {
    return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
  }

  /**
   * Writes each byte as two lowercase hex digits, so a 32-byte SHA-256 becomes 64 characters. That
   * is the form checkUpdate normalises the manifest hash to, so the two compare as plain strings.
   */
  private static String hex(byte[] raw) {
    StringBuilder sb = new StringBuilder();
    for (byte b : raw) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  /** Conexión HTTPS con redirección validada (TLS lo valida el sistema). */
  private HttpURLConnection open(URL url) throws Exception {
    // Follows up to three redirects by hand. Before every request it checks that the URL is HTTPS
    // and on the same host as the first URL. A fourth redirect, a missing Location, or any status
    // other than 200 or a redirect throws. It returns the 200 connection still open for reading.
    int hops = 0; String host = url.getHost();
    while (hops <= 3) {
      if (!"https".equals(url.getProtocol()) || host == null ||
          !host.equalsIgnoreCase(url.getHost())) throw new Exception("origen");
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      // Automatic redirects are off so that the loop checks every hop instead of HttpURLConnection
      // following it.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(10000); c.setReadTimeout(20000);
      c.setUseCaches(false);
      c.setRequestProperty("Cache-Control", "no-cache");
      c.setRequestProperty("User-Agent", "VestraOkumi-Terminal/" + BuildConfig.VERSION_NAME);
      int code = c.getResponseCode();
      if (code == 200) return c;
      if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
        String loc = c.getHeaderField("Location");
        c.disconnect();
        if (loc == null || loc.isEmpty()) throw new Exception("redireccion");
        // A relative Location resolves against the current URL, so "/b.apk" keeps the same host.
        // The next pass of the loop checks that anyway.
        url = new URL(url, loc); hops++;
      } else { c.disconnect(); throw new Exception("HTTP " + code); }
    }
    throw new Exception("redireccion");
  }

  /**
   * Fetches the manifest and requires its "paquete" to equal this package, an HTTPS APK URL on the
   * manifest's host, and a 64-digit hex sha256. It reports "disponible" and keeps the manifest
   * only when versionCode is above BuildConfig.VERSION_CODE, and "al-dia" otherwise. Any failure
   * reports "error" with the exception message as "motivo".
   */
  private void checkUpdate() {
    if (updBusy) return;
    updBusy = true;
    new Thread(() -> {
      JSONObject st = new JSONObject();
      String phase = "error";
      try {
        URL u = new URL(UPD_MANIFEST);
        HttpURLConnection c = open(u);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
          byte[] buf = new byte[8192]; int n;
          while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n);
            // The cap is checked after each chunk, so up to one 8 KiB buffer beyond 64 KiB may be
            // read before it throws.
            if (bo.size() > 64 * 1024) throw new Exception("manifiesto"); }
        }
        JSONObject m = new JSONObject(bo.toString("UTF-8"));
        if (!getPackageName().equals(m.optString("paquete"))) throw new Exception("paquete");
        long code = m.getLong("versionCode");
        URL apk = new URL(u, m.getString("apk")); // relativa al manifiesto
        if (!"https".equals(apk.getProtocol()) || !u.getHost().equalsIgnoreCase(apk.getHost()))
          throw new Exception("origen");
        String sha = m.getString("sha256").toLowerCase(Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) throw new Exception("sha256");
        // The resolved absolute APK URL is stored back into the manifest for downloadUpdate.
        m.put("apkUrl", apk.toString());
        st.put("version", m.optString("version"));
        st.put("versionCode", code); st.put("fecha", m.optString("fecha"));
        st.put("tamanoBytes", m.optLong("tamanoBytes"));
        st.put("notas", m.optJSONArray("notas") != null ? m.optJSONArray("notas") : new JSONArray());
        // A manifest at or below the current code clears updManifest, so an older "available"
        // result cannot be downloaded later.
        updManifest = code > BuildConfig.VERSION_CODE ? m : null;
        phase = code > BuildConfig.VERSION_CODE ? "disponible" : "al-dia";
      } catch (Exception e) { try { st.put("motivo", String.valueOf(e.getMessage())); } catch (Exception ignored) {} }
      // updBusy is cleared before the state is reported, so the page can start a download or
      // another check right away.
      updBusy = false;
      updState(phase, st);
    }).start();
  }

  /**
   * Streams the APK into cache/actualizacion while hashing it and posting progress. It then
   * checks, in order, that the SHA-256 equals the manifest's, that the archive's package and
   * version code equal the manifest's, and that its signers equal the installed app's. Only after
   * all three pass does it publish updFile and post installUpdate. Any failure deletes the file
   * and reports the phase it reached.
   */
  private void downloadUpdate() {
    JSONObject m = updManifest;
    if (m == null || updBusy) return;
    updBusy = true;
    new Thread(() -> {
      File dir = new File(getCacheDir(), "actualizacion"); dir.mkdirs();
      File[] old = dir.listFiles(); // limpiar residuos de descargas anteriores
      if (old != null) for (File o : old) o.delete();
      File target = new File(dir, "terminal.apk");
      String phase = "error-descarga";
      try {
        HttpURLConnection c = open(new URL(m.getString("apkUrl")));
        // The expected size comes from the manifest, or else from Content-Length. If neither is
        // known (≤0), progress is sent as -1 and no size cap applies.
        long expect = m.optLong("tamanoBytes", 0);
        if (expect <= 0) expect = c.getContentLengthLong();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(target)) {
          byte[] buf = new byte[65536]; int n; long done = 0; int lastPct = -1;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n); md.update(buf, 0, n); done += n;
            // A body more than 1 MiB over the expected size aborts: with 20 000 000 bytes
            // expected, reading past 21 048 576 throws.
            if (expect > 0 && done > expect + 1048576) throw new Exception("tamano");
            int pct = expect > 0 ? (int) Math.min(100, done * 100 / expect) : -1;
            // Progress is posted only when the whole percentage changes, which limits it to about
            // 101 script calls instead of one per 64 KiB chunk.
            if (pct != lastPct) { lastPct = pct;
              js("window.hudUpdateProgress && window.hudUpdateProgress(" + pct + ")"); }
          }
        }
        phase = "verificacion";
        if (!hex(md.digest()).equals(m.getString("sha256").toLowerCase(Locale.ROOT)))
          throw new Exception("sha256");
        PackageInfo pi = getPackageManager().getPackageArchiveInfo(target.getPath(), 0);
        if (pi == null || !getPackageName().equals(pi.packageName) ||
            codeOf(pi) != m.getLong("versionCode")) throw new Exception("paquete");
        phase = "otra-firma";
        if (!sameSigner(target.getPath())) throw new Exception("firma");
        updFile = target; updBusy = false;
        updState("verificada", null);
        runOnUiThread(MainActivity.this::installUpdate);
        return;
      } catch (Exception e) { target.delete(); }
      updBusy = false; updState(phase, null);
    }).start();
  }

  /**
   * Can return null when the service is missing. shortcuts() checks for that, and the other
   * callers catch the resulting exception.
   */
  private LauncherApps launcherApps() {
    return (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
  }

  /**
   * Adds "estado" to the optional payload and passes the JSON object literally as the callback
   * argument, as in hudUpdate({"estado":"permiso"}). js() switches to the UI thread, so workers
   * can call this directly.
   */
  private void updState(String estado, JSONObject extra) {
    if (extra == null) extra = new JSONObject();
    try { extra.put("estado", estado); } catch (Exception ignored) {}
    js("window.hudUpdate && window.hudUpdate(" + extra + ")");
  }

  /**
   * Runs on the UI thread. Without the install-unknown-apps grant, it sets updWaitPermission and
   * opens that settings page, and onResume picks up from there. Otherwise a worker opens a
   * full-install session for this package, copies the APK, calls fsync and commits with a
   * broadcast PendingIntent for ACT_INSTALL, whose result reaches installReceiver.
   */
  private void installUpdate() {
    final File apk = updFile;
    if (apk == null || !apk.exists()) return;
    if (!getPackageManager().canRequestPackageInstalls()) {
      updWaitPermission = true; updState("permiso", null);
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception e) { updState("permiso-negado", null); }
      return;
    }
    updWaitPermission = false; updState("instalando", null);
    new Thread(() -> {
      try {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(apk.length());
        int sid = installer.createSession(params);
        // Stored before the commit, so installReceiver can match the result broadcast to this
        // session.
        installSessionId = sid;

        try (PackageInstaller.Session session = installer.openSession(sid)) {
          try (InputStream input = new FileInputStream(apk);
               OutputStream output = session.openWrite("terminal.apk", 0, apk.length())) {
            byte[] buffer = new byte[65536];
            int length;
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
            session.fsync(output);
          }

          Intent callback = new Intent(ACT_INSTALL).setPackage(getPackageName());
          // The system fills status extras into the callback intent, and on API 31+ that requires
          // the PendingIntent to be mutable.
          int flags = PendingIntent.FLAG_UPDATE_CURRENT;
          if (Build.VERSION.SDK_INT >= 31)
            flags |= PendingIntent.FLAG_MUTABLE;

          android.content.IntentSender sender = PendingIntent.getBroadcast(
            this, 7, callback, flags).getIntentSender();
          session.commit(sender);
        }
      } catch (Exception e) {
        updState("error-instalacion", null);
      }
    }).start();
  }

  /**
   * Accepts the confirmation intent only if it targets another package whose name contains
   * "packageinstaller" and, when PackageManager can see that package, it is a system or updated
   * system app. The NameNotFound case is handled as noted below, and any other error rejects the
   * intent.
   */
  private boolean isSystemInstallerIntent(Intent confirm) {
    try {
      String packageName = null;
      if (confirm.getComponent() != null) packageName = confirm.getComponent().getPackageName();
      else if (confirm.getPackage() != null) packageName = confirm.getPackage();

      if (packageName == null || packageName.equals(getPackageName())) return false;
      if (!packageName.toLowerCase(Locale.ROOT).contains("packageinstaller")) return false;

      try {
        ApplicationInfo application = getPackageManager().getApplicationInfo(packageName, 0);
        return (application.flags & (ApplicationInfo.FLAG_SYSTEM |
          ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
      } catch (PackageManager.NameNotFoundException notVisible) {
        // Algunos fabricantes no exponen ApplicationInfo al launcher aunque el
        // instalador esté presente.
        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Ignores broadcasts with no session id or for another session. On a pending-user-action status
   * it removes URI-grant flags and starts the system confirmation screen, but only if
   * isSystemInstallerIntent accepts the intent. Success, user abort and any other status map to
   * "instalada", "cancelada" and "error-instalacion".
   */
  private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      if (sessionId == -1 || sessionId != installSessionId) return;

      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null && isSystemInstallerIntent(confirm)) {
          confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
          try { startActivity(confirm); }
          catch (Exception e) { updState("error-instalacion", null); }
        }
        else updState("error-instalacion", null);
        return;
      }
      if (status == PackageInstaller.STATUS_SUCCESS) updState("instalada", null);
      else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) updState("cancelada", null);
      else updState("error-instalacion", null);
    }
  };

  // ══════════════════════════════════════════════════════════════
  // WebView: iconos locales y recuperación del proceso de render
  // ══════════════════════════════════════════════════════════════
  private byte[] drawablePng(Drawable d) {
    // Draws the drawable stretched to a fixed 144×144 ARGB_8888 bitmap and returns it as PNG
    // bytes. Both app icons and shortcut icons use it.
    Bitmap b = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b); d.setBounds(0, 0, 144, 144); d.draw(c);
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.PNG, 100, bo);
    return bo.toByteArray();
  }

  /**
   * Sets pendingRelease, clears any preferred-activity defaults owned by this package, and opens
   * home settings (or general settings if they are missing) so the user can pick another launcher.
   * onResume then checks the result.
   */
  private void releaseHome() {
    pendingRelease = true;
    try { getPackageManager().clearPackagePreferredActivities(getPackageName()); }
    catch (Exception ignored) {}
    try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException e) { startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    toast("Elige el launcher original de la tablet");
  }

  /**
   * Only app icon responses carry this header; shortcut icons and the user background are served
   * without one.
   */
  private static Map<String, String> iconHeaders() {
    Map<String, String> h = new HashMap<>();
    h.put("Cache-Control", "max-age=86400"); // repintados sin CPU redundante
    return h;
  }

  /**
   * Checks the LRU cache first; otherwise it renders the package's application icon and caches the
   * PNG. Unknown packages return null, which the interceptor turns into a 404.
   */
  private byte[] iconPng(String pkg) {
    byte[] cached = iconCache.get(pkg);
    if (cached != null) return cached;
    try {
      byte[] png = drawablePng(getPackageManager().getApplicationIcon(pkg));
      iconCache.put(pkg, png);
      return png;
    } catch (Exception e) { return null; }
  }

  /**
   * Creates the WebView with JavaScript and DOM storage on and file and content access off. It
   * installs the interceptor for the appicon.local host and sends any non-file navigation through
   * openUri. It registers a new Bridge as window.Android before loading the bundled page, and is
   * called from onCreate and again after a renderer crash.
   */
  private void setupWeb() {
    web = new WebView(this);
    web.setBackgroundColor(0xFF06080B);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // Runs on a WebView background thread for every request. Three path shapes on
        // appicon.local are answered locally: sc/<pkg>/<id>.png, fondo, and any other path whose
        // last segment is <pkg>.png. Everything else returns null and loads normally.
        Uri u = r.getUrl();
        List<String> seg = u.getPathSegments();
        // Icono de un acceso directo concreto por id de Shortcuts
        if ("appicon.local".equals(u.getHost()) && seg.size() >= 3 && "sc".equals(seg.get(0))) {
          // Strips a trailing .png from the id segment; ids without it are looked up unchanged.
          String sid = seg.get(2).endsWith(".png") ? seg.get(2).substring(0, seg.get(2).length() - 4) : seg.get(2);
          byte[] png = null;
          android.content.pm.ShortcutInfo info;
          // Only shortcuts that shortcuts() listed earlier can be rendered; anything else gets a
          // 404.
          synchronized (shortcutCache) { info = shortcutCache.get(seg.get(1) + "/" + sid); }
          if (info != null) {
            try {
              Drawable d = launcherApps().getShortcutIconDrawable(info, getResources().getDisplayMetrics().densityDpi);
              if (d != null) png = drawablePng(d);
            } catch (Exception ignored) {}
          }
          return png == null
            ? new android.webkit.WebResourceResponse("image/png", null, 404, "Not Found", null, null)
            : new android.webkit.WebResourceResponse("image/png", null, new ByteArrayInputStream(png));
        }
        // Fondo de usuario guardado
        if ("appicon.local".equals(u.getHost()) && seg.size() >= 1 && "fondo".equals(seg.get(0))) {
          // The file stream is handed to the WebView, and a missing file lands in the catch as a
          // 404.
          try { return new android.webkit.WebResourceResponse("image/jpeg", null, new FileInputStream(userBgFile())); }
          catch (Exception e) { return new android.webkit.WebResourceResponse("image/jpeg", null, 404, "Not Found", null, null); }
        }
        // This branch comes after the sc and fondo branches so that those first segments are not
        // treated as package names.
        if ("appicon.local".equals(u.getHost())) {
          String pkg = u.getLastPathSegment();
          if (pkg != null && pkg.endsWith(".png")) pkg = pkg.substring(0, pkg.length() - 4);
          byte[] png = pkg == null ? null : iconPng(pkg);
          if (png == null) return new android.webkit.WebResourceResponse("image/png", null, 404, "Not Found", null, null);
          return new android.webkit.WebResourceResponse("image/png", null, 200, "OK",
            iconHeaders(), new ByteArrayInputStream(png));
        }
        return null;
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // file URLs keep loading inside the WebView. Every other navigation is stopped here and
        // handed to openUri, which drops schemes outside its whitelist.
        Uri u = r.getUrl(); if ("file".equals(u.getScheme())) return false;
        openUri(u.toString()); return true;
      }
      // Returning true keeps the app alive after the renderer dies. For the current view, it
      // detaches and destroys the view, then builds a fresh WebView and Bridge, reloads the page
      // and reapplies the bar mode. A stale view is simply destroyed.
      @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
        if (v == web) {
          ViewGroup parent = (ViewGroup) v.getParent();
          if (parent != null) parent.removeView(v);
          v.destroy(); setupWeb(); setContentView(web); applyImmersive();
        } else v.destroy();
        return true;
      }
    });
    web.addJavascriptInterface(new Bridge(), "Android");
    web.loadUrl("file:///android_asset/launcher.html");
  }

  // ══════════════════════════════════════════════════════════════
  // Ciclo de vida
  // ══════════════════════════════════════════════════════════════
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** Refresco diferido: instalar/desinstalar dispara varios PACKAGE_*. */
  private final Runnable appsChangedRun = new Runnable() {
    // Posted on the main looper, so it can touch the WebView directly.
    @Override public void run() {
      if (web != null) web.evaluateJavascript("window.hudAppsChanged && window.hudAppsChanged()", null);
    }
  };
  /**
   * Package broadcasts carry the name as the scheme-specific part of a package: URI. A removal
   * marked EXTRA_REPLACING is skipped because an added broadcast follows for the same update, and
   * this app's own events are ignored.
   */
  private final BroadcastReceiver pkgReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent in) {
      Uri data = in.getData(); String pkg = data != null ? data.getSchemeSpecificPart() : null;
      if (pkg == null || pkg.equals(getPackageName())) return;
      if (Intent.ACTION_PACKAGE_REMOVED.equals(in.getAction()) &&
          in.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
      iconCache.remove(pkg); // actualización: el icono cambió
      // Debounce: each event cancels the pending run and reschedules it 1.5 s later, so the
      // several broadcasts from one install produce a single hudAppsChanged.
      mainHandler.removeCallbacks(appsChangedRun);
      mainHandler.postDelayed(appsChangedRun, 1500);
    }
  };
  // Avisa al HUD al conectar o desconectar el cargador.
  private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent in) {
      final boolean on = Intent.ACTION_POWER_CONNECTED.equals(in.getAction());
      // A connection is reported to the page after 350 ms, and a disconnection immediately.
      if (web != null) web.postDelayed(
        () -> js("window.hudPower && window.hudPower(" + on + ")"),
        on ? 350 : 0);
    }
  };
  // Caché de iconos PNG acotada a 8 MiB.
  private final android.util.LruCache<String, byte[]> iconCache =
    new android.util.LruCache<String, byte[]>(8 * 1024 * 1024) {
      // Each entry weighs its PNG byte length, so the cap counts bytes: icons of 28 KiB each fit
      // about 290 at once before the least recently used ones are evicted.
      @Override protected int sizeOf(String k, byte[] png) { return png.length; }
    };

  /**
   * Sets up edge-to-edge drawing, builds the WebView, registers the package, power and install
   * receivers, clears leftover update files and loads sounds. The install receiver is not
   * exported: on API 33+ through a flag, and below that by requiring a permission named after this
   * package from senders.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Pantalla completa de borde a borde.
    Window w = getWindow();
    // Transparent bars together with the layout flags let the page draw behind the status and
    // navigation bars; applyImmersive later decides whether the bars are shown.
    w.setStatusBarColor(Color.TRANSPARENT); w.setNavigationBarColor(Color.TRANSPARENT);
    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                           View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                           View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    if (Build.VERSION.SDK_INT >= 29) {
      w.setNavigationBarContrastEnforced(false); w.setStatusBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams lp = w.getAttributes();
      // SHORT_EDGES lets the window extend into display cutouts on the short edges.
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      w.setAttributes(lp);
    }
    setupWeb(); setContentView(web);
    IntentFilter f = new IntentFilter();
    f.addAction(Intent.ACTION_PACKAGE_ADDED); f.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // The package data scheme is required; without it, ACTION_PACKAGE_* broadcasts do not match
    // the filter.
    f.addDataScheme("package"); registerReceiver(pkgReceiver, f);
    IntentFilter pf = new IntentFilter();
    pf.addAction(Intent.ACTION_POWER_CONNECTED); pf.addAction(Intent.ACTION_POWER_DISCONNECTED);
    registerReceiver(powerReceiver, pf);
    IntentFilter installFilter = new IntentFilter(ACT_INSTALL);
    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(installReceiver, installFilter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(installReceiver, installFilter,
        getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    // Limpia APKs temporales de descargas anteriores.
    File oldUpdates = new File(getCacheDir(), "actualizacion");
    File[] oldFiles = oldUpdates.listFiles();
    // updFile starts empty in a new instance, so any APK left here could not be installed and is
    // removed.
    if (oldFiles != null) for (File oldFile : oldFiles) oldFile.delete();
    loadSounds();
    // El rol de inicio se pide una sola vez; después es configuración manual.
    android.content.SharedPreferences sp = getSharedPreferences("vo", MODE_PRIVATE);
    if (!sp.getBoolean("askedHome", false)) {
      // The flag is written before the request is posted, so a dismissed or failed dialog is not
      // shown again on later launches.
      sp.edit().putBoolean("askedHome", true).apply();
      web.postDelayed(this::requestHomeRole, 1200);
    }
  }

  /**
   * Order matters: the bars are reapplied, the city is refreshed if its interval has passed, a
   * pending install permission is resolved and a pending home release is handled, all before the
   * page hears the home state and the resume.
   */
  @Override protected void onResume() {
    super.onResume(); applyImmersive();
    maybeLocateCity();
    if (updWaitPermission) {
      updWaitPermission = false;
      // installUpdate checks the grant again itself, so if the grant is revoked in between, the
      // flow goes back to the settings page.
      if (getPackageManager().canRequestPackageInstalls()) installUpdate();
      else updState("permiso-negado", null);
    }
    if (pendingRelease) { // volvió de Ajustes tras liberar el rol de inicio
      pendingRelease = false;
      if (!isDefaultHome()) { // sin launcher elegido → HOME vuelve aquí mismo
        // If no launcher is default after the release, this starts a HOME intent so the system
        // resolves the home screen again, then finishes and returns without notifying the page.
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish(); return;
      }
    }
    // Informa al HUD del rol de inicio y de la reanudación.
    if (web != null) {
      // Sent on every resume because the home role can change in Settings while the app is away.
      web.evaluateJavascript("window.hudHomeState && window.hudHomeState(" + isDefaultHome() + ")", null);
      web.evaluateJavascript("window.hudResume && window.hudResume()", null);
    }
  }

  /**
   * unregisterReceiver throws for a receiver that is not registered, and each try keeps the rest
   * of the cleanup running. The pending app-change run is cancelled, the sound pool released, and
   * the WebView detached and destroyed before super.
   */
  @Override protected void onDestroy() {
    try { unregisterReceiver(pkgReceiver); } catch (Exception ignored) {}
    try { unregisterReceiver(powerReceiver); } catch (Exception ignored) {}
    try { unregisterReceiver(installReceiver); } catch (Exception ignored) {}
    mainHandler.removeCallbacks(appsChangedRun);
    if (sounds != null) { sounds.release(); sounds = null; }
    if (web != null) { ViewGroup parent = (ViewGroup) web.getParent();
      if (parent != null) parent.removeView(web); web.destroy(); web = null; }
    super.onDestroy();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // From TRIM_MEMORY_UI_HIDDEN upward, which covers UI hidden and the background levels, all
    // cached icon PNGs are dropped; iconPng renders them again on demand.
    if (level >= TRIM_MEMORY_UI_HIDDEN) iconCache.evictAll();
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // REQ_BG saves the picked image off the UI thread. REQ_HOME falls back to settings when the
    // role was not granted and then reports the home state.
    if (req == REQ_BG) {
      Uri u = res == RESULT_OK && data != null ? data.getData() : null;
      if (u != null) saveUserBg(u);
      else {
        // Sin imagen elegida: avisa al HUD.
        notifyUserBg(0);
      }
    }
    else if (req == REQ_HOME) {
      // El diálogo del sistema ya cerró; si sigue sin rol, ofrece Ajustes.
      if (!isDefaultHome()) openHomeSettings();
      if (web != null) web.evaluateJavascript("window.hudHomeState && window.hudHomeState(" + isDefaultHome() + ")", null);
    }
  }

  /**
   * Back never closes the activity: it goes to the page's hudBack callback, and super is not
   * called.
   */
  @Override public void onBackPressed() { web.evaluateJavascript("window.hudBack && window.hudBack()", null); }

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Every intent delivered to the existing instance is forwarded to the page as hudHome; the
    // intent's contents are not read.
    if (web != null) web.evaluateJavascript("window.hudHome && window.hudHome()", null);
  }

  // ── Validación y seguridad ────────────────────────────────────
  private static boolean validPkg(String pkg) { return pkg != null && PKG_RE.matcher(pkg).matches(); }
  private static boolean validWallpaper(String id) { return id != null && WP_RE.matcher(id).matches(); }
  private static boolean validLockWallpaper(String id) { return id != null && WP_LOCK_RE.matcher(id).matches(); }
  // IDs de acceso directo: sin '/' y con longitud acotada.
  private static final java.util.regex.Pattern SC_ID_RE =
    java.util.regex.Pattern.compile("^[A-Za-z0-9_.:@=+,~#%\\-]{1,128}$");
  /**
   * Ids are 1 to 128 characters from the listed letters, digits and punctuation. '/' is excluded
   * so that "pkg/id" cache keys and sc/<pkg>/<id> paths split unambiguously.
   */
  private static boolean validShortcutId(String id) { return id != null && SC_ID_RE.matcher(id).matches(); }
  private static boolean safeScheme(Uri u) {
    // A case-insensitive whitelist of http, https, mailto, tel and market. A URI with no scheme,
    // such as a relative path, is rejected.
    String s = u == null ? null : u.getScheme(); if (s == null) return false;
    s = s.toLowerCase(Locale.ROOT);
    return s.equals("http") || s.equals("https") || s.equals("mailto") || s.equals("tel") || s.equals("market");
  }

  private void openUri(String raw) {
    // Null, unparsable or non-whitelisted input is dropped silently; only a missing handler app
    // produces a toast.
    if (raw == null) return;
    Uri u; try { u = Uri.parse(raw); } catch (Exception e) { return; }
    if (!safeScheme(u)) return;
    try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException e) { toast("No hay una app para abrir esto"); }
  }

  // ── Ciudad para el HUD ──────────────────────────────────────────
  // Cache: 6 horas con ciudad válida, 5 minutos sin ella.
  /** Nombre de la ciudad según la zona horaria del aparato (sin permiso ni red). */
  private String tzCity() {
    // Takes the last segment of the zone id and turns underscores into spaces, so
    // "America/Mexico_City" becomes "Mexico City" and then its Spanish name. Ids without a slash,
    // such as "UTC", are returned unchanged.
    String id = TimeZone.getDefault().getID();           // p. ej. America/Merida
    String city = id.contains("/") ? id.substring(id.lastIndexOf('/') + 1) : id;
    city = city.replace('_', ' ');
    switch (city) {                                      // añade los acentos que el ID omite
      case "Merida": return "Mérida"; case "Mazatlan": return "Mazatlán";
      case "Cancun": return "Cancún"; case "Mexico City": return "Ciudad de México";
      case "Bahia Banderas": return "Bahía de Banderas"; default: return city;
    }
  }

  private String savedCity() {
    return getSharedPreferences("vo", MODE_PRIVATE).getString("city", null);
  }

  private boolean hasLocationPermission() {
    return checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  private void maybeLocateCity() {
    android.content.SharedPreferences sp = getSharedPreferences("vo", MODE_PRIVATE);
    // Intervals in ms: 21 600 000 is 6 h and 300 000 is 5 min. With no cityTry stored (0), the
    // first run always goes ahead.
    long ttl = sp.getString("city", null) != null ? 21_600_000L : 300_000L;
    if (System.currentTimeMillis() - sp.getLong("cityTry", 0) < ttl) return;
    locateCity();
  }

  private final java.util.concurrent.atomic.AtomicBoolean locating =
    new java.util.concurrent.atomic.AtomicBoolean(false);

  @SuppressWarnings({"MissingPermission", "deprecation"})
  private void locateCity() {
    if (!hasLocationPermission()) return;
    if (!locating.compareAndSet(false, true)) return; // un rastreo a la vez
    // The attempt time is stored before the lookup, so even a failed attempt counts toward
    // maybeLocateCity's interval, and a missing city is retried after only 5 min.
    getSharedPreferences("vo", MODE_PRIVATE).edit().putLong("cityTry", System.currentTimeMillis()).apply();
    new Thread(() -> {
      String city = null;
      try {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // Takes the newest last-known fix among enabled providers; a provider that throws
        // SecurityException is skipped.
        for (String p : lm.getProviders(true)) {
          try {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
          } catch (SecurityException ignored) {}
        }
        // Nunca se activa un rastreo: basta una posición ya conocida.
        if (best != null && Geocoder.isPresent()) {
          // Reverse geocodes with a Spanish (Mexico) locale and takes the locality, else the
          // sub-admin area, else the admin area. The call is synchronous and may use the network,
          // which is why it runs on this worker.
          List<Address> r = new Geocoder(this, new Locale("es", "MX"))
            .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
          if (r != null && !r.isEmpty()) {
            Address a = r.get(0);
            city = a.getLocality() != null ? a.getLocality()
                 : a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
          }
        }
      } catch (Throwable ignored) {}
      // The flag is cleared before publishing so a new lookup can start. A null city leaves the
      // stored value untouched and sends nothing to the page.
      locating.set(false);
      if (city != null) {
        getSharedPreferences("vo", MODE_PRIVATE).edit().putString("city", city).apply();
        // JSONObject.quote turns the name into an escaped JS string literal, so quotes inside it
        // cannot break the evaluated script.
        final String quoted = JSONObject.quote(city);
        runOnUiThread(() -> {
          if (web != null) web.evaluateJavascript(
            "window.hudCity && window.hudCity(" + quoted + ")", null);
        });
      }
    }).start();
  }

  @Override public void onRequestPermissionsResult(int req, String[] p, int[] r) {
    super.onRequestPermissionsResult(req, p, r);
    // If granted, locate now; if denied, the page receives hudCity(null).
    if (req == REQ_LOC) {
      if (hasLocationPermission()) locateCity();
      else if (web != null) web.evaluateJavascript("window.hudCity && window.hudCity(null)", null);
    }
  }

  /**
   * Posts to the UI thread so that workers and bridge methods can call it directly; Bridge.toast
   * forwards here.
   */
  private void toast(final String m) { runOnUiThread(() -> Toast.makeText(this, m, Toast.LENGTH_SHORT).show()); }
}
