/*
 * Checks the first start: a leftover downloaded update in the cache's actualizacion folder is
 * deleted, the launcher page loads with the Android bridge attached, and HOME resolves to this
 * app.
 */
package mx.privilia.vestraokumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the host starts the launcher from its manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startsWithPageBridgeAndHomeRole() throws Exception {
    // The file is created before start, so its absence afterwards shows the start removed it.
    File left = new File(RuntimeEnvironment.getApplication().getCacheDir(), "actualizacion/terminal.apk");
    left.getParentFile().mkdirs();
    assertTrue(left.createNewFile());
    MainActivity a = Page.start();
    assertFalse(left.exists());
    WebView web = Page.web(a);
    assertEquals("file:///android_asset/launcher.html", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    assertEquals(a.getPackageName(), a.getPackageManager().resolveActivity(home, 0).activityInfo.packageName);
  }
}
