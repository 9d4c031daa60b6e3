/*
 * Checks the update path that MainActivity runs at launch. The app reads a version file from the
 * portal, downloads latest.apk to external storage and compares the archive's signature with the
 * installed package's. Only for a newer version with a matching signature does it ask to install.
 * Each test serves files from a temporary folder through PortalServer, which is reached through
 * the JVM's proxy properties, then waits with finishUpdateCheck and inspects the latest dialog and
 * the downloaded file. The installed package is given signature 0102, so an archive with any other
 * signature counts as a mismatch.
 */
package com.seldarel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private PortalServer portal;
  private File download;
  private PackageManager pm;

  /** Starts the portal stand-in on folder and points the JVM's HTTP proxy setting at it. */
  static PortalServer startPortal(File folder) throws Exception
  {
    PortalServer portal = new PortalServer(folder);
    // HttpURLConnection honours these properties, so plain HTTP to any host, the portal's
    // included, goes to the local server. tearDown clears both, so later test classes aren't
    // routed here.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
    return portal;
  }

  /** Waits for the update check, which runs on AsyncTask's serial executor, and delivers its result. */
  static void finishUpdateCheck() throws Exception
  {
    // The serial executor runs tasks one at a time in order. When this empty task completes, every
    // task queued before it, the update check included, has finished. Idling the main looper then
    // delivers the check's result. If the wait exceeds 10 seconds, get throws TimeoutException and
    // the test fails.
    FutureTask<Void> after = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(after);
    after.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Before
  public void setUp() throws Exception
  {
    portal = startPortal(folder.getRoot());
    download = new File(Environment.getExternalStorageDirectory(), "Android/data/com.seldarel.tv/latest.apk");
    pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Gives the installed package the signature that serve's archives are compared against.
    shadowOf(pm).getInternalMutablePackageInfo("com.seldarel.tv").signatures =
        new Signature[] {new Signature("0102")};
  }

  @After
  public void tearDown()
  {
    portal.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  private void serve(String version, String signature) throws Exception
  {
    // Lays out portal/files/android under the served folder. The version file ends with a newline,
    // and latest.apk is only four bytes.
    File dir = new File(folder.getRoot(), "portal/files/android");
    dir.mkdirs();
    Files.write(new File(dir, "version").toPath(), (version + "\n").getBytes());
    Files.write(new File(dir, "latest.apk").toPath(), new byte[] {'P', 'K', 3, 4});
    PackageInfo archive = new PackageInfo();
    archive.packageName = "com.seldarel.tv";
    archive.signatures = new Signature[] {new Signature(signature)};
    // The archive info is keyed to the download path, so whatever lands there reads as this
    // package with the given signature.
    shadowOf(pm).setPackageArchiveInfo(download.getPath(), archive);
  }

  private static AlertDialog launchAndCheck() throws Exception
  {
    LaunchTest.launch(null);
    finishUpdateCheck();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void newerVersionIsDownloadedAndInstalledOnYes() throws Exception
  {
    // 1.0.7 is newer than the app's 1.0.6, which GetVersion reports in PageTest. The file is
    // downloaded before the dialog appears, and the dialog names the new version.
    serve("1.0.7", "0102");
    AlertDialog dialog = launchAndCheck();
    assertTrue(download.exists());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.7"));

    // Yes leads to an install intent that points at the download through the app's content
    // provider.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("content://com.seldarel.tv.provider/update/latest.apk", install.getData().toString());
  }

  @Test
  public void sameVersionDeletesOldDownloadAndAsksNothing() throws Exception
  {
    // Version 1.0.6 is the same as the app's, so an old download left in place is deleted and no
    // dialog appears.
    serve("1.0.6", "0102");
    download.getParentFile().mkdirs();
    assertTrue(download.createNewFile());
    assertNull(launchAndCheck());
    assertFalse(download.exists());
  }

  @Test
  public void signatureMismatchOrUnreachablePortalAsksNothing() throws Exception
  {
    // Signature 0a0b differs from the installed 0102. The check asks nothing and removes the
    // download.
    serve("1.0.7", "0a0b");
    assertNull(launchAndCheck());
    assertFalse(download.exists());

    serve("1.0.7", "0102");
    // With the portal stopped, the check can't connect and asks nothing.
    portal.stop();
    assertNull(launchAndCheck());
  }

  @Test
  public void missingPermissionIsAskedAndTheCheckRunsOnGrant() throws Exception
  {
    serve("1.0.7", "0102");
    // The permission is registered as dangerous and is not granted. The launch therefore asks for
    // it and raises no dialog, and the check runs only after the activity hears that the
    // permission was granted.
    PermissionInfo info = new PermissionInfo();
    info.name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
    shadowOf(pm).addPermissionInfo(info);

    MainActivity activity = LaunchTest.launch(null);
    finishUpdateCheck();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(info.name, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // The permission is granted in the shadow before the result is delivered, so anything that
    // checks it again also sees it granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.name);
    activity.onRequestPermissionsResult(0, new String[] {info.name}, new int[] {PackageManager.PERMISSION_GRANTED});
    finishUpdateCheck();
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0.7"));
  }
}
