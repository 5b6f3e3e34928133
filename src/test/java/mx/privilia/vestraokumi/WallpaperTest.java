package mx.privilia.vestraokumi;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static mx.privilia.vestraokumi.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 11: home and lock wallpapers, and the user's own background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.Service.class)
public class WallpaperTest {
  /** Like the system's wallpaper service, keeps a copy: the app recycles its bitmap after the call. */
  @Implements(WallpaperManager.class)
  public static class Service extends ShadowWallpaperManager {
    @Implementation @Override
    protected int setBitmap(Bitmap b, Rect crop, boolean backup, int which) {
      return super.setBitmap(b.copy(Bitmap.Config.ARGB_8888, false), crop, backup, which);
    }
  }

  private static Bitmap shown(Activity a, int which) {
    return shadowOf(WallpaperManager.getInstance(a)).getBitmap(which);
  }

  private static void toasted(String text) { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

  /** Waits for a forced apply, then marks the screens so that the next write shows. */
  private static void applied(Activity a, String toast) throws Exception {
    toasted(toast);
    ShadowToast.reset();
    mark(a);
  }

  private static void mark(Activity a) throws Exception {
    Bitmap mark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    mark.eraseColor(Color.GREEN);
    WallpaperManager.getInstance(a).setBitmap(mark, null, true, FLAG_SYSTEM | FLAG_LOCK);
  }

  private static boolean marked(Activity a, int which) {
    return shown(a, which).getPixel(0, 0) == Color.GREEN;
  }

  private static byte[] jpeg(int w, int h) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.BLUE);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.JPEG, 80, out);
    return out.toByteArray();
  }

  /** The photo picker hands back this picture; null is one whose grant is gone. */
  private static void pick(Activity a, byte[] picture) {
    call(a, "pickBackground");
    Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("android.provider.action.PICK_IMAGES", ask.getAction());
    Uri photo = Uri.parse("content://fotos/" + System.nanoTime());
    shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo, () -> {
      if (picture == null) throw new SecurityException("sin permiso");
      return new ByteArrayInputStream(picture);
    });
    scripts.clear();
    shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(photo));
  }

  private static Bitmap stored(Activity a) {
    return BitmapFactory.decodeFile(new File(a.getFilesDir(), "fondo-usuario.jpg").getPath());
  }

  @Test public void homeWallpaperFromAssets() {
    MainActivity a = start();
    call(a, "applyWallpaperNow", "azul-grid-v", false);
    toasted("Fondo aplicado al sistema");
    Bitmap home = shown(a, FLAG_SYSTEM);
    assertEquals(a.getResources().getDisplayMetrics().widthPixels, home.getWidth());
    int px = home.getPixel(home.getWidth() / 2, home.getHeight() / 2);
    assertTrue(Color.blue(px) > 120 && Color.red(px) < 60);
  }

  @Test public void lockWallpaperFromAssets() {
    MainActivity a = start();
    call(a, "setLockWallpaper", "horario-blanco", true);
    toasted("Horario aplicado a la pantalla de bloqueo");
    Bitmap lock = shown(a, FLAG_LOCK);
    assertEquals(lock.getWidth(), lock.getHeight());
    assertTrue(Color.red(lock.getPixel(5, 5)) > 150);
  }

  @Test public void wallpaperRules() throws Exception {
    MainActivity a = start();
    call(a, "applyWallpaperNow", "gris-void-h", false);
    applied(a, "Fondo aplicado al sistema");
    call(a, "setWallpaper", "gris-void-h", false); // the same key is skipped
    for (String bad : new String[]{"horario-azul", "rosa-void-h", "gris-void-x", "../wallpaper/gris-void-h", null})
      call(a, "applyWallpaperNow", bad, false);
    for (String bad : new String[]{"gris-void-h", "horario-rosa"}) call(a, "setLockWallpaper", bad, true);
    Thread.sleep(300);
    assertTrue(marked(a, FLAG_SYSTEM) && marked(a, FLAG_LOCK));
    call(a, "setLockWallpaper", "emblema-negro", true);
    applied(a, "Horario aplicado a la pantalla de bloqueo");
    call(a, "applyWallpaperNow", "gris-void-h", true); // also the lock screen...
    applied(a, "Fondo aplicado al inicio y al bloqueo");
    call(a, "setLockWallpaper", "emblema-negro", false); // ...so the lock id is not skipped
    await(() -> !marked(a, FLAG_LOCK));
    assertTrue(marked(a, FLAG_SYSTEM));
  }

  @Test public void userBackgroundPickedStoredAndServed() throws Exception {
    MainActivity a = start();
    assertEquals(404, fetch(a, "https://appicon.local/fondo").getStatusCode());
    pick(a, jpeg(3000, 1000));
    await(() -> heard("hudUserBg("));
    long v = (Long) call(a, "userBg");
    assertTrue(v > 0 && heard("hudUserBg(" + v + ")"));
    assertEquals(2048, stored(a).getWidth());
    byte[] served = fetch(a, "https://appicon.local/fondo?v=" + v).getData().readAllBytes();
    assertArrayEquals(Files.readAllBytes(new File(a.getFilesDir(), "fondo-usuario.jpg").toPath()), served);
    call(a, "setWallpaper", "usuario-h", false);
    await(() -> shown(a, FLAG_SYSTEM) != null);
  }

  @Test public void userBackgroundRules() throws Exception {
    MainActivity a = start();
    // A photo taken turned is stored upright.
    File turned = new File(a.getCacheDir(), "girada.jpg");
    Files.write(turned.toPath(), jpeg(400, 200));
    ExifInterface exif = new ExifInterface(turned.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    pick(a, Files.readAllBytes(turned.toPath()));
    await(() -> heard("hudUserBg("));
    assertEquals(200, stored(a).getWidth());
    assertEquals(400, stored(a).getHeight());
    // A new picture changes the wallpaper key, so the same id applies again.
    call(a, "setWallpaper", "usuario-v", false);
    await(() -> shown(a, FLAG_SYSTEM) != null);
    mark(a);
    Thread.sleep(5); // a new modification time
    pick(a, jpeg(300, 600));
    await(() -> heard("hudUserBg("));
    call(a, "setWallpaper", "usuario-v", false);
    await(() -> !marked(a, FLAG_SYSTEM));
    // A full disk: the stored picture stays and the page hears 0.
    Files.createSymbolicLink(new File(a.getFilesDir(), "fondo-usuario.tmp").toPath(), new File("/dev/full").toPath());
    pick(a, jpeg(500, 100));
    await(() -> heard("hudUserBg("));
    assertTrue(heard("hudUserBg(0)"));
    assertEquals(300, stored(a).getWidth());
    // A picture that can't be read, or nothing picked: the page hears 0.
    pick(a, null);
    await(() -> heard("hudUserBg(0)"));
    toasted("No se pudo usar esa imagen: SecurityException");
    call(a, "pickBackground");
    scripts.clear();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(heard("hudUserBg(0)"));
  }
}
