/*
 * Launches MainActivity under Robolectric and checks what its WebView holds after start: the
 * portal URL, a user agent that names the chosen player, the four script interfaces, and which
 * links stay inside the view. Other test classes reuse its static helpers. launch builds the
 * activity, web finds the view, and pageCalls reads back the script calls that MainActivity sends
 * into the page by loading javascript: URLs.
 */
package com.seldarel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
  /** Launches MainActivity as the host does, with the "player" preference set first unless player is null. */
  static MainActivity launch(String player)
  {
    // The preference is committed before buildActivity, so MainActivity already sees it when it
    // starts. A null player writes nothing, so a value stored earlier in the same test stays in
    // effect.
    if (player != null)
    {
      RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
          .edit().putString("player", player).commit();
    }
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static WebView web(Activity activity)
  {
    return activity.findViewById(R.id.web);
  }

  /**
   * Runs the main looper for ms milliseconds of the clock, task by task, and gives the script calls that the page got,
   * space-separated: "player.OnEvent(2) player.OnEvent(3)".
   */
  static String pageCalls(Activity activity, long ms)
  {
    WebView web = web(activity);
    StringBuilder calls = new StringBuilder();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // t steps through 0, 10, 20… up to ms. With ms of 0, only the tasks already queued run and the
    // clock never moves. With ms of 25, the clock advances twice, to 20 ms, because t of 30 is
    // past the limit.
    for (long t = 0; t <= ms; t += 10)
    {
      if (t > 0)
      {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
      }
      while (!looper.isIdle())
      {
        // Loading about:blank before each task resets the last loaded URL. A task that loads no
        // javascript: URL then leaves nothing to read, and one call can't be counted twice.
        web.loadUrl("about:blank");
        looper.runOneTask();
        String url = shadowOf(web).getLastLoadedUrl();
        if (url.startsWith("javascript:try{"))
        {
          // Skips the 15 characters of "javascript:try{" and stops before ";}catch". For example,
          // "javascript:try{device.OnKey('red', 'keydown');}catch…" gives device.OnKey('red',
          // 'keydown').
          calls.append(' ').append(url, 15, url.indexOf(";}catch"));
        }
      }
    }
    return calls.toString().trim();
  }

  private static String userAgent(String player)
  {
    return web(launch(player)).getSettings().getUserAgentString();
  }

  @Test
  public void launchLoadsPortalWithPlayerFromPreference()
  {
    WebView web = web(launch(null));
    assertEquals("http://tv.example/portal/", shadowOf(web).getLastLoadedUrl());
    String agent = web.getSettings().getUserAgentString();
    assertTrue(agent, agent.contains("Sandroid TV 1.0.6;") && agent.endsWith("; VLC MediaCodec)"));
    for (String name : new String[] {"player", "device", "display", "sandroid"})
    {
      assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
    }

    // The client is called directly here. A URL under the portal ends up loaded in the view, while
    // a URL on another host leaves the last loaded URL as it was.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://tv.example/portal/tv");
    assertEquals("http://tv.example/portal/tv", shadowOf(web).getLastLoadedUrl());
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/");
    assertEquals("http://tv.example/portal/tv", shadowOf(web).getLastLoadedUrl());

    // Only a name on the player list changes the user agent's suffix. Any other stored name gives
    // the same "VLC MediaCodec" suffix as having no preference at all.
    assertTrue(userAgent("Native").endsWith("; Native)"));
    assertTrue(userAgent("Something else").endsWith("; VLC MediaCodec)"));
  }
}
