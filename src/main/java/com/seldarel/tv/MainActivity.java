/*
 * Runs a full-screen WebView portal and lets the page drive video playback and read device details
 * through four JavaScript bridges: player, device, display and sandroid. onCreate picks one of
 * three BasePlayer backends from a stored preference. That backend is shared by the player bridge,
 * the SurfaceView callback and the lifecycle methods. Backends, key presses, screen and network
 * broadcasts and lifecycle steps all report back to the page through callScript, which posts a
 * javascript: URL to the WebView. A background UpdateTask compares the built-in version with a
 * server version file, then downloads a newer package, checks its signature and offers to install
 * it.
 */
package com.seldarel.tv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.VLCEvent;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;

public class MainActivity extends AppCompatActivity
{
  /**
   * Common contract for the playback backends. Every method is a no-op or returns an empty result:
   * an empty name, zero duration, zero tracks, or false on track selection. A backend therefore
   * overrides only what it supports, and callers such as PlayerInterface never check which backend
   * is active.
   */
  private abstract class BasePlayer
  {
    public String getName()
    {
      return "";
    }

    public void init()
    {
    }

    public void release()
    {
    }

    public void setDataSource(String url)
    {
    }

    public void stop()
    {
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public long getDuration()
    {
      return 0;
    }

    public void seekTo(int msec)
    {
    }

    public int getAudioTrackCount()
    {
      return 0;
    }

    public boolean selectAudioTrack(int index)
    {
      return false;
    }

    public void attachSurface(SurfaceHolder holder)
    {
    }

    /**
     * None of the three backends overrides this, so the sizes passed in from surfaceChanged have
     * no effect on playback.
     */
    public void onSurfaceChanged(int width, int height)
    {
    }
  }

  /**
   * Backend on the platform MediaPlayer. Every new source gets a fresh player instance. Playback
   * is prepared asynchronously only once both a player and a surface exist, whichever arrives
   * last, and onPrepared then starts it. The listener callbacks turn player states into
   * player.OnEvent codes for the page.
   */
  @SuppressWarnings("deprecation")
  private class NativePlayer extends BasePlayer
                             implements android.media.MediaPlayer.OnCompletionListener,
                                        android.media.MediaPlayer.OnErrorListener,
                                        android.media.MediaPlayer.OnInfoListener,
                                        android.media.MediaPlayer.OnPreparedListener
  {
    private android.media.MediaPlayer player;
    private Surface                   surface;
    /**
     * Last url the player accepted. retryLastSource reopens it after a failure or server death,
     * and stop clears it so a later error has nothing to reopen.
     */
    private String                    source;

    private NativePlayer()
    {
    }

    /**
     * Releases any previous instance before creating the next, so this backend holds at most one
     * platform player, and its listeners point back to this object.
     */
    private void recreatePlayer()
    {
      releasePlayer();
      player = new android.media.MediaPlayer();
      attachListeners();
    }

    private void attachListeners()
    {
      if (player != null)
      {
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
      }
    }

    /**
     * Called from both setDataSource and attachSurface, and the null checks let only the second of
     * the two actually prepare. Example: if Play arrives before surfaceCreated, only the data
     * source is set, and attachSurface later calls prepareAsync.
     */
    private void startPlayback()
    {
      if (player != null && surface != null)
      {
        player.setSurface(surface);
        player.setScreenOnWhilePlaying(true);
        player.prepareAsync();
      }
    }

    /**
     * Stops, resets and releases the instance, then nulls the field. Every other method checks for
     * null, so they all become no-ops until the next setDataSource.
     */
    private void releasePlayer()
    {
      if (player != null)
      {
        player.stop();
        player.reset();
        player.release();
        player = null;
      }
    }

    /**
     * source is assigned only after the player accepts a url. A new url that throws therefore
     * falls back to the previous good one, and with no previous url nothing happens.
     */
    private void retryLastSource()
    {
      if (source != null)
      {
        setDataSource(source);
      }
    }

    @Override
    public String getName()
    {
      return "Native";
    }

    @Override
    public void release()
    {
      releasePlayer();
    }

    @Override
    public long getDuration()
    {
      return (player != null ? player.getDuration() : 0);
    }

    @Override
    public void seekTo(int msec)
    {
      if (player != null)
      {
        player.seekTo(msec);
      }
    }

    /**
     * Counts only entries of audio type in the full track list. It returns 0 when there is no
     * player or the player reports no track info.
     */
    @Override
    public int getAudioTrackCount()
    {
      int count = 0;

      if (player != null)
      {
        android.media.MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        if (tracks != null)
        {
          for (android.media.MediaPlayer.TrackInfo track : tracks)
          {
            if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            {
              count++;
            }
          }
        }
      }

      return count;
    }

    /**
     * index counts audio tracks only, but selectTrack needs the position in the full list. So i
     * walks every track while j walks audio tracks. Example: for tracks [video, audio, text,
     * audio] and index 1, the second audio track is found at i = 3, and selectTrack(3) is called.
     * It returns false when the index is negative or past the last audio track.
     */
    @Override
    public boolean selectAudioTrack(int index)
    {
      boolean is_found = false;

      if (player != null && index >= 0)
      {
        int i = 0;
        int j = 0;
        android.media.MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        if (tracks != null)
        {
          for (android.media.MediaPlayer.TrackInfo track : tracks)
          {
            if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            {
              if (index == j)
              {
                player.selectTrack(i);
                is_found = true;
                break;
              }
              else
              {
                j++;
              }
            }
            i++;
          }
        }
      }

      return is_found;
    }

    /**
     * An empty url is ignored and current playback continues. Otherwise the old player is
     * discarded even if the new url later fails, and playback begins once a surface is attached.
     */
    @Override
    public void setDataSource(String url)
    {
      if (url.length() > 0)
      {
        recreatePlayer();
        try
        {
          player.setDataSource(url);
          source = url;
          startPlayback();
        }
        catch (Exception e)
        {
          retryLastSource();
        }
      }
    }

    /**
     * Keeps the holder's surface for later sources and starts playback if a source is already
     * waiting.
     */
    @Override
    public void attachSurface(SurfaceHolder holder)
    {
      surface = holder.getSurface();
      startPlayback();
    }

    /**
     * Clearing source means a later server-death error will not restart the stopped stream.
     */
    @Override
    public void stop()
    {
      releasePlayer();
      source = null;
    }

    @Override
    public void pause()
    {
      if (player != null && player.isPlaying())
      {
        player.pause();
      }
    }

    @Override
    public void resume()
    {
      if (player != null && !player.isPlaying())
      {
        player.start();
      }
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mediaPlayer)
    {
      callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_STOP));
    }

    /**
     * Media, I/O, timeout and unsupported errors become EVENT_PLAYER_FAIL, and a server death
     * reopens the last source without telling the page. Returning true marks the error as handled,
     * so the platform does not follow it with onCompletion and no extra STOP event is sent.
     */
    @Override
    public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra)
    {
      switch (what)
      {
        case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        case android.media.MediaPlayer.MEDIA_ERROR_IO:
        case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
        case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_FAIL));
        break;

        case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        retryLastSource();
        break;
      }
      return true;
    }

    /**
     * Buffering start and end are reported as PAUSE and RESUME, and the first rendered video frame
     * as START. Returning false for other codes leaves them to the platform's default handling.
     */
    @Override
    public boolean onInfo(android.media.MediaPlayer mediaPlayer, int what, int extra)
    {
      boolean handled = true;
      switch (what)
      {
        case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_PAUSE));
        break;

        case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_RESUME));
        break;

        case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_START));
        break;

        default:
        handled = false;
      }
      return handled;
    }

    /**
     * PREPARED is sent before start, so the page learns of it before the START that follows on the
     * first rendered frame.
     */
    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer)
    {
      callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_PREPARED));
      mediaPlayer.start();
    }
  }

  /**
   * Backend on LibVLC. A single LibVLC instance and media player, created in init, live until
   * release, and each source only swaps the Media object. Start detection is driven by the event
   * listener, because this player reports elementary-stream and buffering events rather than a
   * first-frame event.
   */
  private class VlcPlayer extends BasePlayer implements org.videolan.libvlc.MediaPlayer.EventListener
  {
    private LibVLC                          libVlc;
    private org.videolan.libvlc.MediaPlayer mediaPlayer;
    private Media                           media;
    private boolean                         hwDecode = false;
    private IVLCVout                        vout;
    /**
     * These three flags form the small state machine in onVlcEvent that decides when
     * EVENT_PLAYER_START is sent. All three are cleared on Opening, Stopped and MediaChanged.
     */
    private boolean                         buffering = false;
    private boolean                         pendingStart = false;
    private boolean                         started = false;

    /**
     * A null argument means auto-detect: hardware decoding is turned on when HWDecoderUtil reports
     * the device supports MediaCodec, either alone or as ALL. A non-null value forces the choice,
     * as with the "VLC" and "VLC MediaCodec" menu entries.
     */
    public VlcPlayer(Boolean use_media_codec)
    {
      if (use_media_codec == null)
      {
        HWDecoderUtil.Decoder decoder = HWDecoderUtil.getDecoderFromDevice();
        if (decoder == HWDecoderUtil.Decoder.ALL || decoder == HWDecoderUtil.Decoder.MEDIACODEC)
        {
          hwDecode = true;
        }
      }
      else
      {
        hwDecode = use_media_codec.booleanValue();
      }
    }

    /**
     * Yields "VLC" or "VLC MediaCodec", the same strings as in playerNames. onCreate puts this
     * value in the WebView user agent.
     */
    @Override
    public String getName()
    {
      return "VLC" + (hwDecode ? " MediaCodec" : "");
    }

    /**
     * Must run before any other call. setDataSource, release and attachSurface all skip their work
     * while mediaPlayer or vout is still null, and onCreate calls init right after choosing the
     * backend.
     */
    @Override
    public void init()
    {
      final ArrayList<String> options = new ArrayList<String>();
      options.add("--http-reconnect");
      options.add("--no-drop-late-frames");
      options.add("--no-skip-frames");
      options.add("--no-hdtv-fix");
      options.add("--video-filter=deinterlace");
      options.add("--swscale-mode=0");

      libVlc = new LibVLC(context, options);
      mediaPlayer = new org.videolan.libvlc.MediaPlayer(libVlc);
      mediaPlayer.setEventListener(this);
      vout = mediaPlayer.getVLCVout();
    }

    /**
     * Tear-down runs in dependency order: stop and free the current Media, detach the video
     * output, release the media player, and finally release LibVLC itself. The null checks make a
     * second call harmless.
     */
    @Override
    public void release()
    {
      if (libVlc != null)
      {
        if (mediaPlayer != null)
        {
          stop();
          if (vout != null)
          {
            vout.detachViews();
            vout = null;
          }
          mediaPlayer.release();
          mediaPlayer = null;
        }
        libVlc.release();
        libVlc = null;
      }
    }

    /**
     * Non-seekable streams report 0, so the page sees the same duration for them as when nothing
     * is loaded.
     */
    @Override
    public long getDuration()
    {
      long duration = 0;

      if (mediaPlayer != null && media != null && mediaPlayer.isSeekable())
      {
        duration = mediaPlayer.getLength();
      }

      return duration;
    }

    @Override
    public void seekTo(int msec)
    {
      if (mediaPlayer != null && media != null && mediaPlayer.isSeekable())
      {
        mediaPlayer.setTime(msec);
      }
    }

    /**
     * LibVLC's count includes a "disabled" entry, so one is subtracted. Example: a count of 3
     * gives 2 real tracks, and a count of 1, 0 or less gives 0.
     */
    @Override
    public int getAudioTrackCount()
    {
      int count = 0;

      if (mediaPlayer != null && media != null)
      {
        count = mediaPlayer.getAudioTracksCount() - 1;
        if (count <= 0)
        {
          count = 0;
        }
      }

      return count;
    }

    /**
     * The result is whatever setAudioTrack reports. It is false when no entry sits at index + 1,
     * when that entry's id is -1, or when no media is loaded.
     */
    @Override
    public boolean selectAudioTrack(int index)
    {
      boolean is_found = false;

      if (mediaPlayer != null && media != null && index >= 0)
      {
        int i = 0;
        org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();
        if (tracks != null)
        {
          // the first entry is the "disabled" track, so real tracks start at 1
          for (org.videolan.libvlc.MediaPlayer.TrackDescription track : tracks)
          {
            if (i > 0 && i == index + 1 && track.id != -1)
            {
              is_found = mediaPlayer.setAudioTrack(track.id);
              break;
            }
            i++;
          }
        }
      }

      return is_found;
    }

    /**
     * The Media is released and nulled here. Until the next setDataSource, this makes getDuration,
     * seekTo, the track methods and resume do nothing.
     */
    @Override
    public void stop()
    {
      if (mediaPlayer != null)
      {
        mediaPlayer.stop();
        if (media != null)
        {
          media.release();
          media = null;
        }
      }
    }

    /**
     * Runs on every surfaceCreated. Views that are still attached are detached first, so the
     * output is moved onto the new surface rather than attached twice.
     */
    @Override
    public void attachSurface(SurfaceHolder holder)
    {
      if (vout != null)
      {
        if (vout.areViewsAttached())
        {
          vout.detachViews();
        }
        vout.setVideoSurface(holder.getSurface(), holder);
        vout.attachViews();
      }
    }

    /**
     * Each source gets a new Media carrying per-item options, and playback starts at once; the
     * video is rendered whenever the output is attached. Example of the codec option: with
     * hwDecode on Lollipop or later it reads ":codec=mediacodec_ndk,all", before Lollipop
     * ":codec=mediacodec_jni,all", and without hwDecode ":codec=all".
     */
    @Override
    public void setDataSource(String url)
    {
      if (url.length() > 0 && mediaPlayer != null)
      {
        stop();
        media = new Media(libVlc, AndroidUtil.LocationToUri(url));
        media.addOption(":network-caching=1500");
        media.addOption(":codec=" + (hwDecode ? (AndroidUtil.isLolliPopOrLater() ? "mediacodec_ndk,":"mediacodec_jni,") : "") + "all");
        media.addOption(":video-paused");
        media.addOption(":clock-jitter=0");
        media.addOption(":clock-synchro=0");
        mediaPlayer.setMedia(media);
        mediaPlayer.play();
      }
    }

    /**
     * Media whose length is known, meaning greater than 0, is paused in place. Media reporting
     * length 0 is stopped instead, and resume later calls play again on the same Media.
     */
    @Override
    public void pause()
    {
      if (mediaPlayer != null && mediaPlayer.isPlaying())
      {
        if (mediaPlayer.getLength() > 0)
        {
          mediaPlayer.pause();
        }
        else
        {
          mediaPlayer.stop();
        }
      }
    }

    /**
     * Requires loaded media, so after stop() this does nothing until the page calls Play again.
     */
    @Override
    public void resume()
    {
      if (mediaPlayer != null && media != null && !mediaPlayer.isPlaying())
      {
        mediaPlayer.play();
      }
    }

    /**
     * Example sequence: Opening sends PAUSE and clears the flags. ESAdded sets pendingStart. The
     * first Buffering event only sets buffering. The next Buffering event, with pendingStart and
     * buffering both set and started unset, sends START once and sets started so later Buffering
     * events stay silent. EncounteredError sends FAIL, and EndReached sends STOP.
     */
    public void onVlcEvent(final org.videolan.libvlc.MediaPlayer.Event event)
    {
      switch (event.type)
      {
        case org.videolan.libvlc.MediaPlayer.Event.MediaChanged:
        case org.videolan.libvlc.MediaPlayer.Event.Stopped:
        started = false;
        pendingStart = false;
        buffering = false;
        break;

        case org.videolan.libvlc.MediaPlayer.Event.Opening:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_PAUSE));
        started = false;
        pendingStart = false;
        buffering = false;
        break;

        case org.videolan.libvlc.MediaPlayer.Event.Buffering:
        if (pendingStart && buffering && !started)
        {
          callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_START));
          started = true;
          break;
        }
        buffering = true;
        break;

        case org.videolan.libvlc.MediaPlayer.Event.EndReached:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_STOP));
        started = false;
        break;

        case org.videolan.libvlc.MediaPlayer.Event.EncounteredError:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_FAIL));
        pendingStart = false;
        started = false;
        break;

        case org.videolan.libvlc.MediaPlayer.Event.ESAdded:
        pendingStart = true;
        buffering = false;
        break;

        case org.videolan.libvlc.MediaPlayer.Event.ESDeleted:
        buffering = false;
        pendingStart = false;
        break;

        default:
        break;
      }
    }

    /**
     * This listener is registered only on the media player in init, so every event it receives is
     * a MediaPlayer.Event and the cast holds.
     */
    @Override
    public void onEvent(VLCEvent event)
    {
      onVlcEvent((org.videolan.libvlc.MediaPlayer.Event)event);
    }
  }

  /**
   * Backend on the Vitamio MediaPlayer, with the same recreate-per-source and
   * prepare-when-surface-ready flow as NativePlayer. Its START event comes from the first video
   * size report instead of a rendering-start info code.
   */
  private class VitamioPlayer extends BasePlayer
                              implements MediaPlayer.OnCompletionListener,
                                         MediaPlayer.OnErrorListener,
                                         MediaPlayer.OnInfoListener,
                                         MediaPlayer.OnPreparedListener,
                                         MediaPlayer.OnVideoSizeChangedListener
  {
    private MediaPlayer             player;
    private String                  source;
    private Surface                 surface;
    /**
     * Becomes true at the first video size report after a stop and marks that START has been sent.
     * Until then, buffering starts are reported as PAUSE. Only stop resets it, so a new
     * setDataSource without a stop reports no second START.
     */
    private boolean                 sizeReported = false;

    private VitamioPlayer()
    {
    }

    private void recreatePlayer()
    {
      releasePlayer();
      player = new MediaPlayer(context, false);
      attachListeners();
    }

    private void attachListeners()
    {
      if (player != null)
      {
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnVideoSizeChangedListener(this);
      }
    }

    private void startPlayback()
    {
      if (player != null && surface != null)
      {
        player.setSurface(surface);
        player.setScreenOnWhilePlaying(true);
        player.prepareAsync();
      }
    }

    private void releasePlayer()
    {
      if (player != null)
      {
        player.stop();
        player.reset();
        player.release();
        player = null;
      }
    }

    private void retryLastSource()
    {
      if (source != null)
      {
        setDataSource(source);
      }
    }

    @Override
    public String getName()
    {
      return "Vitamio";
    }

    /**
     * Runs Vitamio.isInitialized with the activity context and discards the returned value.
     */
    @Override
    public void init()
    {
      Vitamio.isInitialized(context);
    }

    @Override
    public void release()
    {
      releasePlayer();
    }

    @Override
    public long getDuration()
    {
      return (player != null ? player.getDuration() : 0);
    }

    @Override
    public void seekTo(int msec)
    {
      if (player != null)
      {
        player.seekTo(msec);
      }
    }

    @Override
    public int getAudioTrackCount()
    {
      int count = 0;

      if (player != null)
      {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        if (tracks != null)
        {
          for (final MediaPlayer.TrackInfo track : tracks)
          {
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            {
              count++;
            }
          }
        }
      }

      return count;
    }

    @Override
    public boolean selectAudioTrack(int index)
    {
      boolean is_found = false;

      if (player != null && index >= 0)
      {
        int i = 0;
        int j = 0;
        final MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        if (tracks != null)
        {
          for (final MediaPlayer.TrackInfo track : tracks)
          {
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            {
              if (index == j)
              {
                player.selectTrack(i);
                is_found = true;
                break;
              }
              else
              {
                j++;
              }
            }
            i++;
          }
        }
      }

      return is_found;
    }

    /**
     * Deinterlacing, low video quality and buffer size 0 are applied after the url is accepted but
     * before prepare. A url that throws falls back to the last good source, as in NativePlayer.
     */
    @Override
    public void setDataSource(String url)
    {
      if (url.length() > 0)
      {
        recreatePlayer();
        try
        {
          player.setDataSource(url);
          source = url;
          player.setDeinterlace(true);
          player.setVideoQuality(MediaPlayer.VIDEOQUALITY_LOW);
          player.setBufferSize(0);
          startPlayback();
        }
        catch (Exception e)
        {
          retryLastSource();
        }
      }
    }

    @Override
    public void attachSurface(SurfaceHolder holder)
    {
      surface = holder.getSurface();
      startPlayback();
    }

    @Override
    public void stop()
    {
      releasePlayer();
      source = null;
      sizeReported = false;
    }

    @Override
    public void pause()
    {
      if (player != null && player.isPlaying())
      {
        player.pause();
      }
    }

    @Override
    public void resume()
    {
      if (player != null && !player.isPlaying())
      {
        player.start();
      }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
      callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_STOP));
    }

    /**
     * Only the listed media, I/O and timeout codes reach the page as FAIL. Every other code,
     * including a server death, is swallowed, and returning true keeps onCompletion from
     * following.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
      switch (what)
      {
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        case MediaPlayer.MEDIA_ERROR_MALFORMED:
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        case MediaPlayer.MEDIA_ERROR_IO:
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_FAIL));
        break;

        default:
        break;
      }

      return true;
    }

    /**
     * A buffering start before the first video size report is sent as PAUSE. After that report,
     * buffering starts send nothing, while buffering ends always send RESUME.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
    {
      boolean handled = true;
      switch (what)
      {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        if (!sizeReported)
        {
          callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_PAUSE));
        }
        break;

        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_RESUME));
        break;

        default:
        handled = false;
      }
      return handled;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
      callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_PREPARED));
      mediaPlayer.start();
    }

    /**
     * Sends START only for the first size report after a stop, whatever the width and height.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
    {
      if (!sizeReported)
      {
        callScript("player.OnEvent", String.valueOf(EVENT_PLAYER_START));
        sizeReported = true;
      }
    }
  }

  /**
   * Every read and write goes to one private SharedPreferences file named "preferences". Here only
   * the "player" key is used, holding one of the playerNames.
   */
  private class Preferences
  {
    public Preferences()
    {
    }

    public String getString(String name, String defaultValue)
    {
      return getSharedPreferences("preferences", MODE_PRIVATE).getString(name, defaultValue);
    }

    /**
     * A null value removes the key, so the next getString returns its default. commit writes
     * synchronously before returning, so the choice is stored before restartApp runs.
     */
    public void putString(String name, String value)
    {
      SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
      if (value == null)
      {
        editor.remove(name);
      }
      else
      {
        editor.putString(name, value);
      }
      editor.commit();
    }
  }

  /**
   * Runs the version check off the UI thread and shows the install prompt on it. doInBackground
   * calls runCheck, which downloads and verifies the package only when the server version differs.
   * onPostExecute then shows the dialog only when a verified package is ready. The task is started
   * from onCreate or after permissions are granted, and cancelled in onPause.
   */
  private class UpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    private class Updater
    {
      /**
       * Always the same path under getDownloadDir. With reset set, any existing file is deleted
       * first, so a failed or rejected download never leaves an old package behind under the
       * expected name.
       */
      private File getTargetFile(Boolean reset)
      {
        File file = new File(getDownloadDir(), "latest.apk");
        file.setReadable(true, false);
        if (reset && file.exists())
        {
          file.delete();
        }
        return file;
      }

      /**
       * Copies in 1 KB chunks, and try-with-resources closes both streams on every path. Any
       * exception during reading or writing makes the result false, so callers treat a partial
       * file as a failed download.
       */
      private boolean copyStream(InputStream input, FileOutputStream output)
      {
        boolean success = false;
        try (InputStream in = input; FileOutputStream out = output)
        {
          byte[] buffer = new byte[1024];
          int len;

          while ((len = input.read(buffer)) != -1)
          {
            output.write(buffer, 0, len);
          }

          output.flush();
          output.close();
          input.close();
          success = true;
        }
        catch (Exception e)
        {
        }

        return success;
      }

      /**
       * Builds the package's directory under external storage, "/Android/data/<package>/", and
       * creates it when missing. mkdirs's result is not checked, so a failure shows up later as a
       * failing FileOutputStream.
       */
      private File getDownloadDir()
      {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() +
            "/Android/data/" + getPackageName() + "/");

        dir.mkdirs();

        return dir;
      }

      /**
       * Accepts the archive only if it parses, declares this app's package name, and carries a
       * non-empty signature array equal entry by entry, via Arrays.equals, to that of the
       * installed app. Any exception, such as an unreadable file, counts as no match.
       */
      @SuppressWarnings("deprecation")
      private boolean hasMatchingSignature(File file)
      {
        try
        {
          PackageManager pm = getPackageManager();
          PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
          PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
          return archive != null && installed != null &&
                 getPackageName().equals(archive.packageName) &&
                 archive.signatures != null && installed.signatures != null &&
                 archive.signatures.length > 0 &&
                 Arrays.equals(archive.signatures, installed.signatures);
        }
        catch (Exception e)
        {
          return false;
        }
      }

      public void cleanOldApk()
      {
        getTargetFile(true);
      }

      /**
       * Fetches baseUrl + "latest.apk" and writes it only on HTTP 200, deleting any previous copy
       * first. A package that fails the signature check is deleted again. Every exception yields
       * false.
       */
      public boolean downloadLatest()
      {
        boolean success = false;
        HttpURLConnection connection;
        try
        {
          connection = (HttpURLConnection)(new URL(baseUrl + "latest.apk").openConnection());
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
          {
            if (copyStream(connection.getInputStream(), new FileOutputStream(getTargetFile(true))))
            {
              if (hasMatchingSignature(getTargetFile(false)))
              {
                success = true;
              }
              else
              {
                getTargetFile(true);
              }
            }
          }

          connection.disconnect();
        }
        catch (Exception e)
        {
        }

        return success;
      }

      /**
       * The signature is checked again right before installing, so a file changed since the
       * download is not handed to the installer. From Android N on, the file is passed as a
       * FileProvider content uri with a read grant under the authority "<package>.provider".
       * Earlier versions get a file uri typed as an Android package archive.
       */
      public void installApk()
      {
        File file = getTargetFile(false);
        if (file.exists() && hasMatchingSignature(file))
        {
          Intent install_intent;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
          {
            install_intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            Uri apk_uri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            install_intent.setData(apk_uri);
            install_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
          else
          {
            install_intent = new Intent(Intent.ACTION_VIEW);
            install_intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
          }
          install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(install_intent);
        }
      }
    }

    /**
     * The server directory that holds the "version" text file and the "latest.apk" package.
     */
    private final String baseUrl   = serverUrl + "files/android/";

    private Updater      updater   = new Updater();

    /**
     * Starts equal to appVersion, so a failed or non-200 version request counts as up to date.
     * After a successful request it holds the server's value, which the update dialog shows.
     */
    private String       latestVersion = appVersion;

    /**
     * Only the first line of the response is used, and any difference from appVersion, older or
     * newer, counts as outdated. A response with no line sets latestVersion to null, and that also
     * counts as not outdated.
     */
    private Boolean      isOutdated()
    {
      HttpURLConnection connection = null;

      try
      {
        connection = (HttpURLConnection) (new URL(baseUrl + "version")).openConnection();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          latestVersion = in.readLine();
        }
        connection.disconnect();
      }
      catch (Exception e)
      {
        if (connection != null)
        {
          connection.disconnect();
        }
      }

      return latestVersion != null && !latestVersion.equals(appVersion);
    }

    /**
     * When the app is current, any leftover package file is deleted. When it is outdated, the
     * download is skipped if the task was cancelled in the meantime. Only a downloaded and
     * verified package makes the result true.
     */
    protected Boolean runCheck(Void... params)
    {
      Boolean can_install = false;

      if (isOutdated())
      {
        if (!isCancelled())
        {
          can_install = updater.downloadLatest();
        }
      }
      else
      {
        updater.cleanOldApk();
      }

      return can_install;
    }

    /**
     * Shows a non-cancelable yes/no dialog with the new version filled into the update string.
     * "No" only closes it, and "yes" runs installApk, which checks the signature again.
     */
    protected void showUpdateDialog(Boolean canInstall)
    {
      super.onPostExecute(canInstall);
      if (canInstall.booleanValue())
      {
        new AlertDialog.Builder(context)
            .setMessage(String.format(getString(R.string.update), latestVersion))
            .setNegativeButton(R.string.no, null)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                updater.installApk();
              }
            })
            .show();
      }
    }

    /**
     * AsyncTask runs this on a worker thread, so the network and file work in runCheck stays off
     * the UI thread.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
      return runCheck(params);
    }

    @Override
    protected void onPostExecute(Boolean canInstall)
    {
      showUpdateDialog(canInstall);
    }
  }

  /**
   * Last bounds applied by PlayerInterface.Resize. It starts from the video layout's current
   * position and size, so videoLayout must already be found when the owning PlayerInterface is
   * created, as onCreate ensures.
   */
  private class VideoArea
  {
    int left   = videoLayout.getLeft();
    int top    = videoLayout.getTop();
    int width  = videoLayout.getWidth();
    int height = videoLayout.getHeight();

    public int getLeft()
    {
      return left;
    }

    /**
     * Rejects the whole update when any value is negative and keeps the previous bounds. A zero
     * width or height is accepted.
     */
    public boolean setBounds(int left, int top, int width, int height)
    {
      boolean success;
      if (left >= 0 && top >= 0 && width >= 0 && height >= 0)
      {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        success = true;
      }
      else
      {
        success = false;
      }
      return success;
    }

    public int getTop()
    {
      return top;
    }

    public int getWidth()
    {
      return width;
    }

    public int getHeight()
    {
      return height;
    }
  }

  /**
   * Bridge exposed to the page as "sandroid" for general app actions: feature checks, the version,
   * the settings menu, opening external uris and exiting.
   */
  public class SandroidInterface
  {
    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean IsTV()
    {
      // Counts the device as a TV when either the television or the leanback system feature is
      // present.
      return HasFeature(PackageManager.FEATURE_TELEVISION) || HasFeature(PackageManager.FEATURE_LEANBACK);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean HasFeature(String value)
    {
      return getPackageManager().hasSystemFeature(value);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetVersion()
    {
      return appVersion;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void ShowMenu()
    {
      new SettingsMenu();
    }

    /**
     * resolveActivity returning null means no installed app handles the uri. In that case nothing
     * starts, which avoids the exception startActivity would throw.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void OpenUri(String value)
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
      if (intent.resolveActivity(getPackageManager()) != null)
      {
        startActivity(intent);
      }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Exit()
    {
      finishApp();
    }
  }

  /**
   * Bridge exposed as "device", returning Build fields for the page to identify the hardware.
   */
  public class DeviceInterface
  {
    @JavascriptInterface
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("unused")
    public String GetSerial()
    {
      // Falls back to ANDROID_ID when the serial is empty, equals "unknown" in any case, contains
      // "abcdef" in any case, contains "123456789", or ends in "000000". Example: a serial of
      // "0123456789ABCDEF" matches the second pattern and is replaced.
      String serial = Build.SERIAL;
      if (serial.isEmpty() || serial.toLowerCase().equals("unknown") ||
          serial.toLowerCase().contains("abcdef") || serial.contains("123456789") ||
          serial.endsWith("000000"))
      {
        serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      return serial;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetId()
    {
      return Build.ID;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetProduct()
    {
      return Build.PRODUCT;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetModel()
    {
      return Build.MODEL;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetBuild()
    {
      return Build.DISPLAY;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetFingerprint()
    {
      return Build.FINGERPRINT;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetHardware()
    {
      return Build.HARDWARE;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetManufacturer()
    {
      return Build.MANUFACTURER;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetBrand()
    {
      return Build.BRAND;
    }
  }

  /**
   * Bridge exposed as "player". Its calls arrive on a WebView bridge thread. Methods that touch
   * views run their work on the UI thread through a FutureTask and block on get() until it
   * finishes, so the page sees the change once the call returns. Playback calls go straight to the
   * active backend.
   */
  public class PlayerInterface
  {
    private VideoArea area = new VideoArea();

    /**
     * surfaceView is found in onResume, so this relies on the activity having been resumed. The
     * surface format is set to RGBA_8888 before the source is handed to the backend.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Play(String url)
    {
      surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
      player.setDataSource(url);
    }

    /**
     * get() waits for the UI thread to finish. An exception thrown there reaches the page's call
     * as an ExecutionException.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Show() throws InterruptedException, ExecutionException
    {
      FutureTask<Void> runnable = new FutureTask<>(new Callable<Void>()
      {
        public Void showLayout()
        {
          videoLayout.setVisibility(View.VISIBLE);
          return null;
        }

        @Override
        public Void call()
        {
          return showLayout();
        }
      });

      runOnUiThread(runnable);
      runnable.get();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Hide() throws InterruptedException, ExecutionException
    {
      FutureTask<Void> runnable = new FutureTask<>(new Callable<Void>()
      {
        public Void hideLayout()
        {
          videoLayout.setVisibility(View.INVISIBLE);
          return null;
        }

        @Override
        public Void call()
        {
          return hideLayout();
        }
      });

      runOnUiThread(runnable);
      runnable.get();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Pause()
    {
      player.pause();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Continue()
    {
      player.resume();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Seek(int milliseconds)
    {
      player.seekTo(milliseconds);
    }

    /**
     * The backend is stopped first, then the surface format is set back to UNKNOWN, the
     * counterpart of the RGBA_8888 set in Play.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Stop()
    {
      player.stop();
      surfaceView.getHolder().setFormat(PixelFormat.UNKNOWN);
    }

    /**
     * Replaces the SurfaceView's layout params with RelativeLayout params of the rounded-up size.
     * Example: 1279.4 × 719.1 becomes 1280 × 720.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void SetVideoArea(float width, float height) throws InterruptedException, ExecutionException
    {
      FutureTask<Boolean> runnable = new FutureTask<>(new Callable<Boolean>()
      {
        public Boolean applyLayout()
        {
          surfaceView.setLayoutParams(new RelativeLayout.LayoutParams((int)Math.ceil(width), (int)Math.ceil(height)));
          return true;
        }

        @Override
        public Boolean call()
        {
          return applyLayout();
        }
      });

      runOnUiThread(runnable);
      runnable.get();
    }

    /**
     * Each value is rounded up, then validated by VideoArea. Only accepted bounds are applied as
     * margins and size of the video layout. Example: left 10.2, top 0, width 640.5, height 360
     * gives 11, 0, 641, 360. get() waits for this, but its boolean result is not passed back to
     * the page.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Resize(final float left, final float top, final float width, final float height) throws InterruptedException, ExecutionException
    {
      FutureTask<Boolean> runnable = new FutureTask<>(new Callable<Boolean>()
      {
        public Boolean applyBounds()
        {
          boolean success;
          if (area.setBounds((int)Math.ceil(left), (int)Math.ceil(top), (int)Math.ceil(width), (int)Math.ceil(height)))
          {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)Math.ceil(width), (int)Math.ceil(height));
            params.leftMargin = (int)Math.ceil(left);
            params.topMargin = (int)Math.ceil(top);
            videoLayout.setLayoutParams(params);
            success = true;
          }
          else
          {
            success = false;
          }
          return success;
        }

        @Override
        public Boolean call()
        {
          return applyBounds();
        }
      });

      runOnUiThread(runnable);
      runnable.get();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean Visible()
    {
      return videoLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the stored bounds as "left|top|width|height", for example "11|0|641|360". Before the
     * first Resize these are the layout bounds read when the bridge was created.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public String Offset()
    {
      return String.valueOf(area.getLeft()) + "|" + String.valueOf(area.getTop()) + "|" +
             String.valueOf(area.getWidth()) + "|" + String.valueOf(area.getHeight());
    }

    /**
     * These three calls forward to the active backend, so the BasePlayer defaults of 0, 0 and
     * false apply when a backend lacks the feature or nothing is loaded.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public long GetDuration()
    {
      return player.getDuration();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public int GetAudioTracksCount()
    {
      return player.getAudioTrackCount();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean SetAudioTrack(int index)
    {
      return player.selectAudioTrack(index);
    }
  }

  /**
   * Bridge exposed as "display". It returns the real screen size measured in onCreate as
   * "width|height", for example "1920|1080".
   */
  public class DisplayInterface
  {
    @JavascriptInterface
    @SuppressWarnings("unused")
    public String GetResolution()
    {
      return String.valueOf(screenWidth) + '|' + String.valueOf(screenHeight);
    }
  }

  /**
   * The single-choice list preselects the current backend. playerName is always one of playerNames
   * after onCreate, so indexOf finds it. Picking the same entry only closes the dialog. Picking
   * another one stores it and relaunches the app, because the backend is chosen once in onCreate.
   */
  private class PlayerChoiceDialog
  {
    public PlayerChoiceDialog()
    {
      new AlertDialog.Builder(context)
          .setTitle(getString(R.string.player))
          .setCancelable(true)
          .setSingleChoiceItems(playerNames, Arrays.asList(playerNames).indexOf(playerName), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.cancel();
              if (!playerName.equals(playerNames[which]))
              {
                preferences.putString("player", playerNames[which]);
                restartApp();
              }
            }
          })
          .show();
    }
  }

  /**
   * Building a SettingsMenu just opens the player choice dialog. It is reached from the page's
   * ShowMenu call and from onCreateOptionsMenu.
   */
  private class SettingsMenu
  {
    public SettingsMenu()
    {
      new PlayerChoiceDialog();
    }
  }

  private final Context context = this;

  private final Preferences preferences = new Preferences();

  /**
   * Compared with the server's version file by UpdateTask and reported through GetVersion and the
   * user agent.
   */
  private final String appVersion = "1.0.6";
  private final String serverUrl = "http://tv.example/portal/";

  /**
   * Device events sent to device.OnEvent. The player codes below reuse the numbers 1 to 6, but
   * they go to player.OnEvent, so the target function tells them apart.
   */
  private final int EVENT_RESTART              = 1;
  private final int EVENT_STOP                 = 2;

  private final int EVENT_SCREEN_ON            = 3;
  private final int EVENT_SCREEN_OFF           = 4;

  private final int EVENT_NETWORK_UP           = 5;
  private final int EVENT_NETWORK_DOWN         = 6;

  private final int EVENT_PLAYER_PREPARED      = 1;
  private final int EVENT_PLAYER_PAUSE         = 2;
  private final int EVENT_PLAYER_START         = 3;
  private final int EVENT_PLAYER_RESUME        = 4;
  private final int EVENT_PLAYER_STOP          = 5;
  private final int EVENT_PLAYER_FAIL          = 6;

  private BroadcastReceiver       screenReceiver;
  private BroadcastReceiver       networkReceiver;
  private WebView                 webView;
  private SurfaceView             surfaceView;
  private SurfaceHolder.Callback  surfaceCallback;
  private RelativeLayout          videoLayout;
  /**
   * Chosen once in onCreate and never replaced while the activity lives. Changing it means storing
   * a new preference and relaunching.
   */
  private BasePlayer              player;
  private String                  playerName;

  /**
   * Order of the entries in the player choice list. The stored preference holds one of these exact
   * strings, and onCreate's switch matches them.
   */
  private String [] playerNames = {"Auto", "Native", "VLC", "VLC MediaCodec", "Vitamio"};

  private int                     screenWidth;
  private int                     screenHeight;

  /**
   * True between onResume and onPause. The screen receiver forwards screen on and off events only
   * while it is true.
   */
  private boolean                 resumed = false;

  private UpdateTask              updateTask;

  /**
   * Last network state reported to the page. The network receiver uses it to send UP and DOWN only
   * on changes.
   */
  private boolean                 networkUp = false;

  /**
   * Builds "javascript:try{fn(args);}catch(e){}". Arguments that look like integers or decimals
   * are inserted bare, and all others are wrapped in single quotes as given. Example:
   * ("device.OnKey", "red", "keydown") becomes device.OnKey('red', 'keydown'), and
   * ("player.OnEvent", "5") becomes player.OnEvent(5). The try/catch keeps a missing function from
   * raising an error in the page. Posting to the WebView lets player and receiver callbacks on any
   * thread call this.
   */
  private void callScript(final String functionName, final String... params)
  {
    final StringBuilder script = new StringBuilder();
    script.append("javascript:try{");
    script.append(functionName);
    script.append("(");

    if (params != null && params.length > 0)
    {
      int count = params.length;
      for (String param : params)
      {
        boolean is_numeric = param.matches("-?\\d+(\\.\\d+)?");
        if (!is_numeric)
        {
          param = "'" + param + "'";
        }
        script.append(param + (count > 1 ? ", " : ""));
        count--;
      }
    }

    script.append(");}catch(e){}");

    webView.post(new Runnable()
    {
      @Override
      public void run()
      {
        webView.loadUrl(script.toString());
      }
    });
  }

  /**
   * Any earlier task is cancelled first, so at most one check runs at a time.
   */
  private void startUpdateCheck()
  {
    cancelUpdateCheck();

    updateTask = new UpdateTask();
    updateTask.execute();
  }

  /**
   * cancel(true) may interrupt the worker. runCheck also checks isCancelled before downloading, so
   * a cancelled check skips the download it had not yet begun.
   */
  private void cancelUpdateCheck()
  {
    if (updateTask != null)
    {
      updateTask.cancel(true);
      updateTask = null;
    }
  }

  /**
   * Starts the launcher intent with CLEAR_TOP. It is used to apply a new backend choice and to
   * retry after the page failed to load.
   */
  private void restartApp()
  {
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void finishApp()
  {
    finish();
  }

  /**
   * Below Android M this is always true. From M on, only requested permissions with the dangerous
   * protection level are checked, and requested names the system doesn't know are skipped. Missing
   * ones are requested with code 0 and the result is false, so the update check waits for
   * onRequestPermissionsResult. An app requesting no permissions counts as fully granted.
   */
  private boolean hasAllPermissions()
  {
    boolean granted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      String[] permissions;
      try
      {
        permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions == null)
        {
          return granted;
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
        return false;
      }

      List<String> notGranted = new ArrayList<>();
      for (String permission : permissions)
      {
        try
        {
          PermissionInfo permissionInfo = getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
          if (permissionInfo.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS)
          {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
              notGranted.add(permission);
            }
          }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
      }

      if (!notGranted.isEmpty())
      {
        ActivityCompat.requestPermissions(this, notGranted.toArray(new String[notGranted.size()]), 0);
        granted = false;
      }
    }

    return granted;
  }

  private void checkUpdatesOnStart()
  {
    startUpdateCheck();
  }

  /**
   * Hides the status and navigation bars in sticky immersive mode. The layout flags keep the
   * content from moving when the bars briefly appear.
   */
  private void hideSystemUi()
  {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  /**
   * Both key down and key up are forwarded as device.OnKey(name, 'keydown' or 'keyup') and
   * consumed. Example: pressing the red remote button or F1 sends device.OnKey('red', 'keydown').
   * Key repeats and unmapped keys fall through to the default handling, so arrows and back still
   * reach the WebView.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    int action = event.getAction();
    if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)
    {
      final String key;
      switch (event.getKeyCode())
      {
        case KeyEvent.KEYCODE_PAGE_DOWN:
        case KeyEvent.KEYCODE_CHANNEL_DOWN:
          key = "minus";
          break;

        case KeyEvent.KEYCODE_PAGE_UP:
        case KeyEvent.KEYCODE_CHANNEL_UP:
          key = "plus";
          break;

        case KeyEvent.KEYCODE_F3:
        case KeyEvent.KEYCODE_PROG_YELLOW:
          key = "yellow";
          break;

        case KeyEvent.KEYCODE_INFO:
          key = "info";
          break;

        case KeyEvent.KEYCODE_F4:
        case KeyEvent.KEYCODE_PROG_BLUE:
          key = "blue";
          break;

        case KeyEvent.KEYCODE_F1:
        case KeyEvent.KEYCODE_PROG_RED:
          key = "red";
          break;

        case KeyEvent.KEYCODE_F2:
        case KeyEvent.KEYCODE_PROG_GREEN:
          key = "green";
          break;

        case KeyEvent.KEYCODE_MEDIA_STOP:
          key = "stop";
          break;

        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          key = "pause";
          break;

        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          key = "play";
          break;

        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
          key = "rewind";
          break;

        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
          key = "forward";
          break;

        case KeyEvent.KEYCODE_DEL:
        case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
          key = "prech";
          break;

        default:
          key = null;
      }
      if (key != null)
      {
        callScript("device.OnKey", key, "key" + (action == KeyEvent.ACTION_UP ? "up" : "down"));

        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Back moves through the WebView's history first and leaves the activity only when there is no
   * earlier page.
   */
  @Override
  public void onBackPressed()
  {
    if (webView.canGoBack())
    {
      webView.goBack();
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Order matters here. The backend must exist, and the screen size must be measured, before the
   * user agent is built from them. videoLayout must be found before PlayerInterface creates its
   * VideoArea. The page is loaded last, after every bridge is registered.
   */
  @Override
  @SuppressLint("JavascriptInterface")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    if (hasAllPermissions())
    {
      checkUpdatesOnStart();
    }

    videoLayout = findViewById(R.id.video);

    // An unknown stored name is treated as "Auto". Auto uses VLC with detected hardware decoding
    // on Jelly Bean MR2 and later, and the platform player on older versions.
    playerName = preferences.getString("player", "Auto");
    switch (playerName)
    {
      case "Native":
      player = new NativePlayer();
      break;

      case "Vitamio":
      player = new VitamioPlayer();
      break;

      case "VLC":
      player = new VlcPlayer(false);
      break;

      case "VLC MediaCodec":
      player = new VlcPlayer(true);
      break;

      default:
      if (!playerName.equals("Auto"))
      {
        playerName = "Auto";
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
        player = new VlcPlayer(null);
      }
      else
      {
        player = new NativePlayer();
      }
    }
    player.init();

    // getRealMetrics includes the space taken by the system bars, which matches the full-screen
    // layout set by hideSystemUi.
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;

    IntentFilter screenStateFilter = new IntentFilter();
    screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
    // Screen broadcasts reach the page only while the activity is resumed, so a screen change in
    // the background is not reported.
    screenReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        if (resumed)
        {
          if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
          {
            callScript("device.OnEvent", String.valueOf(EVENT_SCREEN_ON));
          }
          else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
          {
            callScript("device.OnEvent", String.valueOf(EVENT_SCREEN_OFF));
          }
        }
      }
    };
    registerReceiver(screenReceiver, screenStateFilter);

    IntentFilter networkStateFilter = new IntentFilter();
    networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Reports UP only on the change from down to connected. It reports DOWN only when UP was last
    // reported and the active network is missing or not merely connecting. Example: a brief
    // CONNECTING state between networks sends nothing. A broadcast delivered when the receiver is
    // registered may send UP before the page defines its handler; callScript's try/catch absorbs
    // that.
    networkReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean is_connected = activeNetwork != null && activeNetwork.isConnected();
        if (is_connected)
        {
          if (!networkUp)
          {
            networkUp = true;
            callScript("device.OnEvent", String.valueOf(EVENT_NETWORK_UP));
          }
        }
        else if ((activeNetwork == null || activeNetwork.getState() != NetworkInfo.State.CONNECTING) && networkUp)
        {
          networkUp = false;
          callScript("device.OnEvent", String.valueOf(EVENT_NETWORK_DOWN));
        }
      }
    };
    registerReceiver(networkReceiver, networkStateFilter);

    // Whenever the system bars come back, meaning the fullscreen flag is cleared, they are hidden
    // again at once.
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
    {
      @Override
      public void onSystemUiVisibilityChange(int visibility)
      {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
        {
          hideSystemUi();
        }
      }
    });

    webView = findViewById(R.id.web);
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient()
    {
      private boolean failed = false;

      // Any load error hides the page and marks the load as failed. The dialog waits for
      // onPageFinished, which still fires for the failed load.
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        webView.setVisibility(View.INVISIBLE);
        failed = true;
      }

      // A failed load shows a retry dialog. Retry relaunches the app, and cancelling closes it. A
      // successful load sets networkUp, so the next connected broadcast sends no UP event.
      @Override
      public void onPageFinished(WebView view, String url)
      {
        if (failed)
        {
          new AlertDialog.Builder(context)
              .setMessage(R.string.networking)
              .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                  restartApp();
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                  dialog.dismiss();
                  finishApp();
                }
              })
              .show();
        }
        else
        {
          networkUp = true;
        }
      }

      // The script interfaces are for the portal's site alone: other sites open outside the app.
      private void loadUrl(WebView view, String url)
      {
        Uri uri = Uri.parse(url);
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) &&
            Uri.parse(serverUrl).getAuthority().equals(uri.getAuthority()))
        {
          view.loadUrl(url);
        }
        else
        {
          new SandroidInterface().OpenUri(url);
        }
      }

      // Both overloads send every navigation through loadUrl and return true, so the WebView never
      // follows a link on its own. Same-host pages are loaded explicitly, and everything else goes
      // to OpenUri.
      @Override
      @TargetApi(21)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
        loadUrl(view, request.getUrl().toString());
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        loadUrl(view, url);
        return true;
      }
    });

    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      webView.getSettings().setDatabasePath(getDatabasePath(getPackageName()).getPath());
    }
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setDisplayZoomControls(false);
    // The user agent carries the platform release, brand, model, build fields, the real screen
    // size and the backend name, so the portal can tell which player the device uses.
    webView.getSettings().setUserAgentString("Android " + Build.VERSION.RELEASE +
        " (" + Build.VERSION.CODENAME + "); SmartUP TV; Sandroid TV " + appVersion + "; " +
        Build.BRAND + " " + Build.MODEL + " (" + Build.ID + "; " + Build.HARDWARE + "; " +
        Build.PRODUCT + "; " + Build.DISPLAY + "; " + screenWidth + "x" + screenHeight +
        "; " + player.getName() + ")");
    webView.getSettings().setJavaScriptEnabled(true);
    // The names given here are the JavaScript globals that callScript targets: player.OnEvent and
    // device.OnKey/OnEvent.
    webView.addJavascriptInterface(new PlayerInterface(), "player");
    webView.addJavascriptInterface(new DeviceInterface(), "device");
    webView.addJavascriptInterface(new DisplayInterface(), "display");
    webView.addJavascriptInterface(new SandroidInterface(), "sandroid");
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);
    webView.setScrollContainer(false);
    webView.setInitialScale(0);
    // Cache and history are cleared before the first load, so the portal is always fetched fresh
    // and Back cannot go before it.
    webView.clearCache(true);
    webView.clearHistory();
    webView.loadUrl(serverUrl);
  }

  /**
   * Returning false keeps the system options menu from being shown. The menu key instead opens the
   * player choice dialog.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    invalidateOptionsMenu();
    new SettingsMenu();
    return false;
  }

  /**
   * Unregisters both receivers, which onCreate registered, then frees the backend's native
   * resources and the WebView.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    unregisterReceiver(screenReceiver);
    unregisterReceiver(networkReceiver);
    player.release();
    webView.destroy();
  }

  /**
   * The surface callback added in onResume is removed here, so each resume adds exactly one. The
   * update check is cancelled and not restarted on resume.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    resumed = false;

    surfaceView.getHolder().removeCallback(surfaceCallback);
    cancelUpdateCheck();
  }

  /**
   * Only request code 0, the one hasAllPermissions uses, is handled. The update check starts only
   * if every requested permission was granted. An empty result, as when the request is
   * interrupted, starts nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode == 0)
    {
      if (grantResults.length > 0)
      {
        boolean granted = true;
        for (int result : grantResults)
        {
          if (result != PackageManager.PERMISSION_GRANTED)
          {
            granted = false;
            break;
          }
        }
        if (granted)
        {
          checkUpdatesOnStart();
        }
      }
    }
  }

  /**
   * Tells the page the activity is coming back from being stopped, the counterpart of EVENT_STOP
   * in onStop.
   */
  @Override
  public void onRestart()
  {
    super.onRestart();

    callScript("device.OnEvent", String.valueOf(EVENT_RESTART));
  }

  /**
   * surfaceView is first assigned here, not in onCreate. A new callback is added on every resume,
   * and surfaceCreated hands the new surface to the backend, which starts any source waiting for
   * it.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    hideSystemUi();

    resumed = true;

    surfaceView = findViewById(R.id.surface);
    surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback()
    {
      @Override
      public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
      {
        player.onSurfaceChanged(width, height);
      }

      @Override
      public void surfaceCreated(SurfaceHolder surfaceHolder)
      {
        surfaceHolder.setKeepScreenOn(true);
        player.attachSurface(surfaceHolder);
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder surfaceHolder)
      {
      }
    });
  }

  /**
   * Tells the page the activity is no longer visible. Playback itself is left to the page to stop
   * or keep.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    callScript("device.OnEvent", String.valueOf(EVENT_STOP));
  }

  /**
   * Focus can return after a dialog or another window that showed the system bars, so they are
   * hidden again.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus)
    {
      hideSystemUi();
    }
  }
}
