package com.seldarel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
  /** Launches MainActivity as the host does, with the "player" preference set first unless player is null. */
  static MainActivity launch(String player)
  {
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

    assertTrue(userAgent("Native").endsWith("; Native)"));
    assertTrue(userAgent("Something else").endsWith("; VLC MediaCodec)"));
  }
}
