/*
 * Drives the page-facing side of MainActivity: the device, display and sandroid script objects,
 * the menu for choosing a player, remote keys and system broadcasts turned into script calls, the
 * retry dialog after a failed portal load, and back navigation. Each test launches a fresh
 * activity through LaunchTest's helpers. It then reads the page's side through Robolectric
 * shadows: the script objects, the WebView's loaded URLs and the latest AlertDialog.
 */
package com.seldarel.tv;

import static com.seldarel.tv.LaunchTest.launch;
import static com.seldarel.tv.LaunchTest.pageCalls;
import static com.seldarel.tv.LaunchTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTest
{
  /**
   * Robolectric gives each test a new application, so settings, features and preferences changed
   * through it don't carry over to the next test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private static Object script(MainActivity activity, String name)
  {
    return shadowOf(web(activity)).getJavascriptInterface(name);
  }

  /** Delivers a key as the window does: through the decor view and AppCompat's window callback. */
  private static boolean press(MainActivity activity, int action, int keyCode)
  {
    // The event goes through the window's dispatch rather than the activity's key methods. The
    // returned value therefore tells whether anything along that path consumed the key.
    return activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, keyCode));
  }

  private static void idle()
  {
    // Runs every task due on the main looper. Dialogs shown or buttons clicked through posted work
    // only take effect after this.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void deviceGivesBuildValuesAndAndroidIdForPlaceholderSerials()
  {
    MainActivity.DeviceInterface device = (MainActivity.DeviceInterface) script(launch(null), "device");
    // Compares all eight Build getters in one string, so a single mismatch fails the whole
    // comparison.
    assertEquals(Build.ID + Build.PRODUCT + Build.MODEL + Build.DISPLAY + Build.FINGERPRINT + Build.HARDWARE +
                 Build.MANUFACTURER + Build.BRAND,
                 device.GetId() + device.GetProduct() + device.GetModel() + device.GetBuild() +
                 device.GetFingerprint() + device.GetHardware() + device.GetManufacturer() + device.GetBrand());

    // With ANDROID_ID set, each of the serials below makes GetSerial return the Android ID instead
    // of Build.SERIAL, including "unknown" and the empty string.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    for (String placeholder : new String[] {"unknown", "", "00ABCDEF11", "x123456789", "4f000000"})
    {
      ReflectionHelpers.setStaticField(Build.class, "SERIAL", placeholder);
      assertEquals(placeholder, "a1b2c3d4", device.GetSerial());
    }
    // A serial outside that list is returned unchanged.
    ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M31XYZ");
    assertEquals("R58M31XYZ", device.GetSerial());
  }

  @Test
  public void displayGivesTheRealScreenSize()
  {
    // Robolectric's default display is 320 by 470 at mdpi, so pixels equal dp here and the string
    // reads width|height.
    assertEquals("320|470", ((MainActivity.DisplayInterface) script(launch(null), "display")).GetResolution());
  }

  @Test
  public void sandroidAnswersAndActsForThePage()
  {
    MainActivity activity = launch(null);
    MainActivity.SandroidInterface sandroid = (MainActivity.SandroidInterface) script(activity, "sandroid");
    // IsTV starts false and turns true with either the television feature or the leanback feature.
    // Each feature is checked on its own, since the television feature is switched off again
    // before leanback is tested.
    assertFalse(sandroid.IsTV());
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
    assertTrue(sandroid.IsTV());
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, false);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    assertTrue(sandroid.IsTV() && sandroid.HasFeature(PackageManager.FEATURE_LEANBACK));
    assertFalse(sandroid.HasFeature(PackageManager.FEATURE_CAMERA));
    assertEquals("1.0.6", sandroid.GetVersion());

    // No activity is registered for this VIEW intent yet, so OpenUri starts nothing and doesn't
    // fail.
    sandroid.OpenUri("https://tv.example/help");
    assertNull(shadowOf(activity).getNextStartedActivity());
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/help"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    // Once a browser resolves the intent, the same call starts an activity for that exact URI.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
    sandroid.OpenUri("https://tv.example/help");
    assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

    sandroid.Exit();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void menuKeyOrShowMenuLetsTheUserPickAnotherPlayer()
  {
    // The player is stored as "VLC", so after a full menu key press (down, then up) the dialog
    // marks index 2. The list reads 0 Auto, 1 Native, 2 VLC, 3 VLC MediaCodec, 4 Vitamio.
    MainActivity activity = launch("VLC");
    press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
    press(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Auto Native VLC VLC MediaCodec Vitamio", String.join(" ", shadowOf(dialog).getItems()));
    assertEquals(2, dialog.getListView().getCheckedItemPosition());
    // Picking the player that is already chosen starts nothing.
    shadowOf(dialog).clickOnItem(2);
    assertNull(shadowOf(activity).getNextStartedActivity());

    ((MainActivity.SandroidInterface) script(activity, "sandroid")).ShowMenu();
    // ShowMenu from the page opens the same list. Picking index 4, Vitamio, stores that name and
    // starts MainActivity again, and a fresh launch then carries the new user agent suffix.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
    assertEquals("Vitamio", app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("player", null));
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    assertTrue(web(launch(null)).getSettings().getUserAgentString().endsWith("; Vitamio)"));
  }

  @Test
  public void remoteKeysGoToThePage()
  {
    MainActivity activity = launch(null);
    // The key press must be consumed. Each key becomes one device.OnKey call whose name follows
    // the key code (red, plus, prech) and whose second argument follows the action. pageCalls with
    // 0 ms only runs tasks that are already queued.
    assertTrue(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
    press(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP);
    press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    assertEquals("device.OnKey('red', 'keydown') device.OnKey('plus', 'keyup') device.OnKey('prech', 'keydown')",
                 pageCalls(activity, 0));

    // The centre key sends nothing to the page.
    press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("", pageCalls(activity, 0));
  }

  @Test
  public void deviceEventsGoToThePage()
  {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Drains the calls made during start, so only the broadcasts below are counted.
    pageCalls(activity, 0);
    // Screen off gives OnEvent(4) and screen on gives OnEvent(3), in the order they were sent.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    assertEquals("device.OnEvent(4) device.OnEvent(3)", pageCalls(activity, 0));

    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    String calls = "";
    // Reports run connected, connected, lost, lost, connected. Only the first report and each
    // later change of state send a call: 5, then 6, then 5. replaceAll collapses the gaps left by
    // repeats that sent nothing.
    for (boolean connected : new boolean[] {true, true, false, false, true})
    {
      shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_ETHERNET, 0,
          true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      calls += " " + pageCalls(activity, 0);
    }
    assertEquals("device.OnEvent(5) device.OnEvent(6) device.OnEvent(5)", calls.replaceAll(" +", " ").trim());

    // With the activity stopped, the screen-off broadcast gives no OnEvent(4). Across the stop and
    // the restart, only 2 and then 1 reach the page.
    controller.pause().stop();
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    controller.restart();
    assertEquals("device.OnEvent(2) device.OnEvent(1)", pageCalls(activity, 0));
  }

  @Test
  public void failedPortalLoadAsksToRetryOrCloses()
  {
    MainActivity activity = launch(null);
    WebView web = web(activity);
    // A page that finishes without an error first shows no dialog.
    shadowOf(web).getWebViewClient().onPageFinished(web, "http://tv.example/portal/");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // -2 is WebViewClient.ERROR_HOST_LOOKUP. After the error, the next onPageFinished hides the
    // WebView and shows the networking message.
    shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", "http://tv.example/portal/");
    shadowOf(web).getWebViewClient().onPageFinished(web, "http://tv.example/portal/");
    assertEquals(View.INVISIBLE, web.getVisibility());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.networking), shadowOf(dialog).getMessage());
    // The positive button starts MainActivity again.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    shadowOf(web).getWebViewClient().onPageFinished(web, "http://tv.example/portal/");
    // Cancelling the dialog, rather than pressing retry, finishes the activity.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backKeyGoesBackInThePageElseLeaves()
  {
    MainActivity activity = launch(null);
    WebView web = web(activity);
    // Two history entries let the first back press go back in the page. The second finds nothing
    // to go back to and finishes the activity.
    shadowOf(web).pushEntryToHistory("http://tv.example/portal/");
    shadowOf(web).pushEntryToHistory("http://tv.example/portal/tv");
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    assertEquals("http://tv.example/portal/", web.getUrl());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
