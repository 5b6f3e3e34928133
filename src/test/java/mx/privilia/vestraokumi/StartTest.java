package mx.privilia.vestraokumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startsWithPageBridgeAndHomeRole() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/launcher.html", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    assertEquals(a.getPackageName(), a.getPackageManager().resolveActivity(home, 0).activityInfo.packageName);
  }
}
