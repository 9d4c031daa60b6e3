/*
 * Runs the app once against a portal served from stubs/www, started the way a TV box's leanback
 * launcher would start it, and prints the loaded URL, the user agent and any dialog instead of
 * asserting. It borrows UpdateTest's helpers to route HTTP to the local portal and to let the
 * launch-time update check finish before the dialog is read.
 */
package com.seldarel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PortalServer;

/** The README's start command (not a test): launches the app as a TV box does, with the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    PortalServer portal = UpdateTest.startPortal(new File("stubs/www"));
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Waits for the update check, so that any dialog it raises is the one printed.
    UpdateTest.finishUpdateCheck();
    WebView web = LaunchTest.web(activity);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("URL loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("User agent: " + web.getSettings().getUserAgentString());
    System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
    portal.stop();
  }
}
