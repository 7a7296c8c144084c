/*
 * Runs the AppUpdates plugin as the web page would, starting the app afresh through Page for each
 * test. Most tests first call check, which reads the published manifest and builds the download
 * and install options from its sha256; sha256 and update are set nowhere else, so check must run
 * before either is used. The tests cover the installed version, the download with its progress
 * event and the file it leaves under the cache's updates folder, both install outcomes, and
 * refusal of unpublished, malformed, mismatched, tampered, second and cancelled downloads.
 */
package com.renroza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.renroza.host.StandInServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
  private Page page;
  private String sha256;
  /**
   * The options pin versionCode 49, one above the installed 48 that info reports.
   */
  private String update;

  @Before
  public void start() throws Exception {
    page = Page.start();
  }

  /**
   * Reads data.manifest from the check answer, so an answer that carries an error instead throws
   * JSONException and fails the test.
   */
  private JSONObject check() throws Exception {
    JSONObject manifest = page.call("AppUpdates", "check", "{}").getJSONObject("data").getJSONObject("manifest");
    sha256 = manifest.getString("sha256");
    update = "{\"versionCode\":49,\"sha256\":\"" + sha256 + "\"}";
    return manifest;
  }

  /**
   * Reads error.code, so it throws if the call succeeded and carries data instead.
   */
  private static String code(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("code");
  }

  private File[] downloads() {
    File[] files = new File(page.activity.getCacheDir(), "updates").listFiles();
    // listFiles gives null when the updates folder was never made, so that case reads as no
    // downloads and compares equal to an empty array.
    return files == null ? new File[0] : files;
  }

  @Test
  public void infoAnswersTheInstalledVersion() throws Exception {
    JSONObject info = page.call("AppUpdates", "info", "{}").getJSONObject("data");
    assertEquals(48, info.getInt("installedVersionCode"));
    assertEquals("0.8.25-beta", info.getString("installedVersionName"));
  }

  @Test
  public void checkDownloadAndInstall() throws Exception {
    JSONObject manifest = check();
    assertEquals(2, manifest.getJSONArray("notes").length());
    // The listener goes in before the download so that progress events queue under its callback
    // id.
    String progress = page.send("AppUpdates", "addListener", "{\"eventName\":\"downloadProgress\"}");
    JSONObject downloaded = page.call("AppUpdates", "download", update).getJSONObject("data");
    assertEquals(manifest.toString(), downloaded.toString());
    // With 0 millis, answer still drains once and takes the first progress event, which must
    // already report every byte in sizeBytes.
    assertEquals(manifest.getLong("sizeBytes"), page.answer(progress, 0).getJSONObject("data").getLong("received"));
    // The saved name joins the version code and the first 12 characters of the hash, e.g.
    // RenroZa-49-<12 hex>.apk.
    assertEquals("RenroZa-49-" + sha256.substring(0, 12) + ".apk", downloads()[0].getName());

    // Without the unknown-apps setting, install answers permission_required and opens that
    // setting's screen for this package instead.
    assertEquals("permission_required", page.call("AppUpdates", "install", update).getJSONObject("data").getString("status"));
    Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.renroza.app.debug", settings.getDataString());

    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once the setting is on, the installer opens on a content URI from the updates authority with
    // read access granted.
    assertEquals("installer_opened", page.call("AppUpdates", "install", update).getJSONObject("data").getString("status"));
    Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("com.renroza.app.debug.updates", installer.getData().getAuthority());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void unpublishedAndInvalidUpdatesAreRefused() throws Exception {
    assertEquals("UPDATE_UNPUBLISHED", code(page.call("AppUpdates", "check", "{\"staged\":true}")));
    // A manifest holding only a versionCode is refused; the finally block clears it so later tests
    // get the usual manifest.
    StandInServers.publishedManifest = "{\"versionCode\":49}";
    try {
      assertEquals("UPDATE_INVALID", code(page.call("AppUpdates", "check", "{}")));
    } finally {
      StandInServers.publishedManifest = null;
    }
    // Both constructions are refused: one for the path RenroZa-current.apk, the other for a size
    // of 1023 bytes.
    assertThrows(IllegalArgumentException.class,
      () -> new AppUpdateManifest(49, "0.9.0", "/downloads/RenroZa-current.apk", otherSha256(), 2048));
    assertThrows(IllegalArgumentException.class,
      () -> new AppUpdateManifest(49, "0.9.0", "/downloads/RenroZa-0.9.0.apk", otherSha256(), 1023));
    check();
    // Asks for versionCode 50, which the manifest from check does not offer.
    assertEquals("UPDATE_INVALID", code(page.call("AppUpdates", "download", update.replace("49", "50"))));
    // 64 'b' characters give a well-formed hash that differs from the published one.
    assertEquals("UPDATE_INVALID", code(page.call("AppUpdates", "download",
      update.replace(sha256, otherSha256().replace('a', 'b')))));
  }

  private static String otherSha256() {
    return "a".repeat(64);
  }

  @Test
  public void tamperedDownloadIsRefusedAndLeavesNoFile() throws Exception {
    check();
    String published = System.getProperty("update.apk");
    byte[] apk = Files.readAllBytes(Paths.get(published));
    // Flipping the lowest bit of the middle byte keeps the length but breaks the hash.
    apk[apk.length / 2] ^= 1;
    File tampered = File.createTempFile("tampered", ".apk");
    Files.write(tampered.toPath(), apk);
    System.setProperty("update.apk", tampered.getPath());
    try {
      // The system property names the file that is served; the finally block restores it so other
      // tests download the real file.
      assertEquals("UPDATE_HASH", code(page.call("AppUpdates", "download", update)));
    } finally {
      System.setProperty("update.apk", published);
    }
    // A failed hash check must delete what it wrote, so the updates folder stays empty.
    assertArrayEquals(new File[0], downloads());
  }

  @Test
  public void cancelAndSecondDownloadWhileOneRuns() throws Exception {
    check();
    String download;
    // The update server waits while this lock is held, so the queued download has not started.
    synchronized (StandInServers.class) {
      page.send("AppUpdates", "check", "{}");
      // send returns once the plugin method has run, not when it answers, so this download is
      // still queued behind the held lock.
      download = page.send("AppUpdates", "download", update);
      assertEquals("UPDATE_BUSY", code(page.call("AppUpdates", "download", update)));
      assertTrue(page.call("AppUpdates", "cancelDownload", "{}").getBoolean("success"));
    }
    // After the lock is released, the cancelled download answers once with UPDATE_CANCELLED.
    assertEquals("UPDATE_CANCELLED", code(page.answer(download, 20_000)));
    // A 0-millis wait still drains once, so this checks that no second answer follows for the same
    // callback.
    assertNull(page.answer(download, 0));
  }
}
