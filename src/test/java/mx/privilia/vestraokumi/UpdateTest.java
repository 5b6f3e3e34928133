/*
 * Runs the update check and install through the bridge against a separate Java process started
 * from stubs/UpdateServer.java, with a keystore and an archive from target/ and extra key=value
 * arguments that change its answers. Each step clears scripts, calls the bridge and waits with
 * await for the hudUpdate state that ends it. An updateInstall relies on the manifest kept by an
 * earlier successful updateCheck. Each serve replaces the process, and it is stopped after every
 * test.
 */
package mx.privilia.vestraokumi;

import static mx.privilia.vestraokumi.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 18 against the update server stand-in in stubs/, started as its own process. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private Process stub;

  /**
   * Stops any running server, then launches the source file with the current JDK's java, which
   * runs a single-file program directly. Merged output is read until the line listo; if the
   * process ends first, readLine gives null and the test fails.
   */
  private void serve(String... args) throws Exception {
    stopStub();
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
      "stubs/UpdateServer.java", "keystore=target/stub.p12", "apk=target/terminal.apk"));
    cmd.addAll(List.of(args));
    stub = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    for (String line = out.readLine(); !"listo".equals(line); line = out.readLine())
      assertNotNull("el servidor de prueba no arrancó", line);
  }

  @After public void stopStub() throws Exception {
    if (stub != null) { stub.destroy(); stub.waitFor(); stub = null; }
  }

  /** Runs a bridge call and waits for the hudUpdate state that ends it. */
  private String update(MainActivity a, String call, String state) {
    // Cleared so the returned text holds only this call's states and progress.
    scripts.clear();
    call(a, call);
    await(() -> heard("\"estado\":\"" + state + "\""));
    synchronized (scripts) { return String.join("\n", scripts); }
  }

  @Test public void checkThenDownloadVerified() throws Exception {
    serve();
    MainActivity a = start();
    // The check ends in disponible and reports version 0.9.6.
    assertTrue(update(a, "updateCheck", "disponible").contains("\"version\":\"0.9.6\""));
    // The download runs to 100% and ends in otra-firma, and the downloaded archive is removed.
    String heard = update(a, "updateInstall", "otra-firma");
    assertTrue(heard.contains("hudUpdateProgress(100)"));
    assertFalse(new File(a.getCacheDir(), "actualizacion/terminal.apk").exists());
  }

  @Test public void checkRefusesWhatIsNotANewerUpdateOfThisApp() throws Exception {
    MainActivity a = start();
    String[][] cases = {
      {"versionCode=17", "al-dia"}, {"paquete=com.otra.app", "\"motivo\":\"paquete\""},
      {"url=https://otro.example/terminal.apk", "\"motivo\":\"origen\""},
      {"url=http://updates.example/terminal/terminal.apk", "\"motivo\":\"origen\""},
      {"sha256=abc", "\"motivo\":\"sha256\""}};
    for (String[] c : cases) {
      serve(c[0]);
      // Quoted entries are reasons expected inside an error state; the others, such as al-dia, are
      // the state itself.
      String heard = update(a, "updateCheck", c[1].startsWith("\"") ? "error" : c[1]);
      assertTrue(c[0], heard.contains(c[1]));
    }
    scripts.clear();
    call(a, "updateInstall"); // no newer manifest is kept: nothing downloads
    assertFalse(heard("hudUpdate"));
  }

  @Test public void downloadRefusesAnotherHashOrVersion() throws Exception {
    MainActivity a = start();
    // Each argument passes the check but ends in verificacion after the download, and the archive
    // is deleted either way.
    for (String arg : new String[]{"sha256=" + "0".repeat(64), "versionCode=19"}) {
      serve(arg);
      update(a, "updateCheck", "disponible");
      update(a, "updateInstall", "verificacion");
      assertFalse(new File(a.getCacheDir(), "actualizacion/terminal.apk").exists());
    }
  }

  @Test public void installAsksForTheGrantThenReportsTheSystemResult() throws Exception {
    serve();
    ActivityController<MainActivity> host = launch();
    MainActivity a = host.get();
    // The signers are the host's part: Robolectric reads none from the app or the archive.
    ShadowPackageManager pm = shadowOf(a.getPackageManager());
    SigningInfo signer = new SigningInfo();
    shadowOf(signer).setSignatures(new Signature[]{new Signature("0a0b0c")});
    pm.getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signer;
    PackageInfo archive = new PackageInfo();
    // The archive info names this package, version 18 and the same signer set on the installed
    // app.
    archive.packageName = a.getPackageName(); archive.setLongVersionCode(18); archive.signingInfo = signer;
    pm.setPackageArchiveInfo(new File(a.getCacheDir(), "actualizacion/terminal.apk").getPath(), archive);
    // Without the install grant, updateInstall stops in permiso and opens the unknown-sources
    // settings.
    pm.setCanRequestPackageInstalls(false);

    update(a, "updateCheck", "disponible");
    update(a, "updateInstall", "permiso");
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
    scripts.clear();
    // Resuming while the grant is still missing reports permiso-negado.
    host.pause().resume();
    assertTrue(heard("permiso-negado"));

    pm.setCanRequestPackageInstalls(true);
    update(a, "updateInstall", "instalando");
    // installSessionId is private and is -1 until a session exists, so it is polled by reflection.
    await(() -> ReflectionHelpers.<Integer>getField(a, "installSessionId") != -1);
    int sid = ReflectionHelpers.getField(a, "installSessionId");
    int[] results = {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED,
      PackageInstaller.STATUS_FAILURE_CONFLICT};
    String[] states = {"instalada", "cancelada", "error-instalacion"};
    for (int i = 0; i < states.length; i++) {
      scripts.clear();
      // A result for another session id is ignored; the matching one maps SUCCESS to instalada,
      // FAILURE_ABORTED to cancelada and FAILURE_CONFLICT to error-instalacion.
      result(a, sid + 1, results[i]);
      assertFalse(heard("estado"));
      result(a, sid, results[i]);
      assertTrue(heard("\"estado\":\"" + states[i] + "\""));
    }
  }

  private static void result(MainActivity a, int session, int status) {
    // setPackage limits the broadcast to this app, and idle(0) delivers it before the caller
    // checks.
    a.sendBroadcast(new Intent("mx.example.vestraokumi.ACTUALIZACION").setPackage(a.getPackageName())
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status));
    idle(0);
  }
}
