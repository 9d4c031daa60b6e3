/*
 * Exercises the page's player script object with each player choice. Native runs on Robolectric's
 * ShadowMediaPlayer, while VLC and Vitamio run on the MP4-reading MediaPlayer classes under stubs.
 * Each case launches the app, hands a Surface to the surface view's registered callbacks, then
 * reads the player.OnEvent codes sent to the page while the clock runs. Besides play, pause, seek
 * and stop, it covers audio tracks, the video window's position and size, and media that can't be
 * read.
 */
package com.seldarel.tv;

import static com.seldarel.tv.LaunchTest.launch;
import static com.seldarel.tv.LaunchTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
  /**
   * The path resolves against the working directory, so these tests expect to run from the project
   * root.
   */
  private static final String CLIP = new File("src/test/resources/clip.mp4").getAbsolutePath();

  private MainActivity activity;
  private MainActivity.PlayerInterface page;

  /** Launches the app with player, takes the page's `player` and creates the video surface as Android would. */
  private void start(String player)
  {
    activity = launch(player);
    page = (MainActivity.PlayerInterface) shadowOf(web(activity)).getJavascriptInterface("player");
    createSurface();
  }

  private void createSurface()
  {
    SurfaceView view = activity.findViewById(R.id.surface);
    // Every call on the holder returns this one Surface, built on a SurfaceTexture, so all
    // callbacks and players see the same object.
    ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
    {
      private final Surface surface = new Surface(new SurfaceTexture(0));

      @Override
      public Surface getSurface()
      {
        return surface;
      }
    };
    // Calls each callback that the activity registered on the view, as Android does when the
    // surface comes up.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
    {
      callback.surfaceCreated(holder);
    }
  }

  /** The player.OnEvent codes that the page got while the clock ran for ms milliseconds. */
  private String events(long ms)
  {
    // Strips the calls down to their codes, so "player.OnEvent(1) player.OnEvent(3)" becomes "1
    // 3".
    return LaunchTest.pageCalls(activity, ms).replace("player.OnEvent(", "").replace(")", "");
  }

  private static void registerNativeClip()
  {
    // Registers a clip of 1000 ms with no preparation delay and a rendering-start info at 10 ms.
    // ShadowMediaPlayer uses this info when Native plays CLIP.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
    info.scheduleInfoAtOffset(10, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), info);
  }

  @Test
  public void pageControlsPlaybackWithEachPlayer()
  {
    registerNativeClip();
    // Each pair holds a player name and the codes its events must start with. Vitamio also sends 2
    // and 4 around its start.
    String[][] players = {{"Native", "1 3"}, {"VLC", "2 3"}, {"VLC MediaCodec", "2 3"}, {"Vitamio", "1 2 3 4"}};
    for (String[] player : players)
    {
      start(player[0]);
      page.Play(CLIP);
      String events = events(100); // Robolectric's MediaPlayer reports each info event twice
      // 6 is the code sent when media fails (see unreadableMediaSendsFail), so it must never
      // appear here.
      assertTrue(player[0] + ": " + events, events.startsWith(player[1]) && !events.contains("6"));
      assertEquals(player[0], 1000, page.GetDuration());
      if (!player[0].equals("Native"))
      {
        // Native is left out of the track checks. The other players must report two audio entries,
        // accept track 1 and refuse track 2.
        assertEquals(player[0], 2, page.GetAudioTracksCount());
        assertTrue(player[0], page.SetAudioTrack(1));
        assertFalse(player[0], page.SetAudioTrack(2));
      }

      // While paused for 1500 ms, longer than the 1000 ms clip, no 5 arrives. After Continue, the
      // next 1500 ms must end with 5.
      page.Pause();
      assertFalse(player[0], events(1500).contains("5"));
      page.Continue();
      assertTrue(player[0], events(1500).endsWith("5"));

      page.Play(CLIP);
      events(100);
      // Seeking to 900 of 1000 ms leaves about 100 ms to play, so the 5 must come within 150 ms.
      page.Seek(900);
      assertTrue(player[0], events(150).endsWith("5"));

      page.Play(CLIP);
      events(100);
      // After Stop, nothing at all reaches the page, not even the 5 when the clip would have
      // ended.
      page.Stop();
      assertEquals(player[0], "", events(1500));
    }
  }

  @Test
  public void surfaceGoesToThePlayerOnceAfterPauseAndResume()
  {
    registerNativeClip();
    RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        .edit().putString("player", "Native").commit();
    // The surface is created only after a pause, a resume and Play. The events must still start "1
    // 3", just as when the surface comes first.
    activity = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
    page = (MainActivity.PlayerInterface) shadowOf(web(activity)).getJavascriptInterface("player");
    page.Play(CLIP);
    createSurface();
    String events = events(100);
    assertTrue(events, events.startsWith("1 3"));
  }

  @Test
  public void pageMovesAndSizesTheVideoWindow() throws Exception
  {
    start(null);
    page.Hide();
    assertFalse(page.Visible());
    page.Show();
    assertTrue(page.Visible());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.video).getVisibility());

    // The y value of 20.5 rounds to 21, in both Offset and the view's top margin.
    page.Resize(10, 20.5f, 300, 200);
    assertEquals("10|21|300|200", page.Offset());
    assertEquals(21, ((android.widget.FrameLayout.LayoutParams) activity.findViewById(R.id.video).getLayoutParams()).topMargin);
    // A call with x of -1 leaves the offset as it was.
    page.Resize(-1, 0, 100, 100);
    assertEquals("10|21|300|200", page.Offset());

    // A width of 160.2 becomes 161, which is rounded up, not to the nearest.
    page.SetVideoArea(160.2f, 90);
    assertEquals(161, activity.findViewById(R.id.surface).getLayoutParams().width);
  }

  @Test
  public void vlcStartsOnlyAfterTracksAndBufferingOncePerMedia()
  {
    start("VLC");
    page.Play(CLIP);
    // "2 3" comes once per media. Pause and Continue send nothing more. After Stop, playing the
    // same path counts as new media and sends "2 3" again.
    assertEquals("2 3", events(100));
    page.Pause();
    page.Continue();
    assertEquals("", events(100));
    page.Stop();
    page.Play(CLIP);
    assertEquals("2 3", events(100));
  }

  @Test
  public void unreadableMediaSendsFail() throws Exception
  {
    File notMp4 = new File("pom.xml");
    start("VLC");
    // A missing file gives 2 then 6 for VLC, but only 6 for Vitamio. A file that isn't MP4 also
    // gives 6 for Vitamio.
    page.Play("/nonexistent.mp4");
    assertEquals("2 6", events(100));

    start("Vitamio");
    page.Play("/nonexistent.mp4");
    assertEquals("6", events(100));
    page.Play(notMp4.getAbsolutePath());
    assertEquals("6", events(100));

    start("Native");
    // For Native, a missing file sends nothing within 100 ms. An IO error scheduled at 10 ms into
    // the registered clip gives 1, then 6.
    page.Play("/nonexistent.mp4");
    assertEquals("", events(100));
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
    info.scheduleErrorAtOffset(10, android.media.MediaPlayer.MEDIA_ERROR_IO, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), info);
    page.Play(CLIP);
    assertEquals("1 6", events(100));
  }
}
