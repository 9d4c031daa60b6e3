// Stand-in for Vitamio's MediaPlayer, which plays through native libraries that can't be had here. It reads the
// media as MP4 (standin.Mp4Playback), keeps a playback clock and calls the listeners through the main looper.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

import standin.Mp4Playback;

public class MediaPlayer
{
  public static final int MEDIA_INFO_BUFFERING_START = 701;
  public static final int MEDIA_INFO_BUFFERING_END   = 702;

  public static final int MEDIA_ERROR_IO             = -5;
  public static final int MEDIA_ERROR_MALFORMED      = -1007;
  public static final int MEDIA_ERROR_UNSUPPORTED    = -1010;
  public static final int MEDIA_ERROR_TIMED_OUT      = -110;
  public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

  public static final int VIDEOQUALITY_LOW = -16;

  public interface OnCompletionListener
  {
    void onCompletion(MediaPlayer mp);
  }

  public interface OnErrorListener
  {
    boolean onError(MediaPlayer mp, int what, int extra);
  }

  public interface OnInfoListener
  {
    boolean onInfo(MediaPlayer mp, int what, int extra);
  }

  public interface OnPreparedListener
  {
    void onPrepared(MediaPlayer mp);
  }

  public interface OnVideoSizeChangedListener
  {
    void onVideoSizeChanged(MediaPlayer mp, int width, int height);
  }

  public static class TrackInfo
  {
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

    private final int type;

    TrackInfo(int type)
    {
      this.type = type;
    }

    /** 1 video, 2 audio, 0 any other. */
    public int getTrackType()
    {
      return type;
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());

  private OnCompletionListener       onCompletion;
  private OnErrorListener            onError;
  private OnInfoListener             onInfo;
  private OnPreparedListener         onPrepared;
  private OnVideoSizeChangedListener onVideoSizeChanged;

  private String      path;
  private Mp4Playback playback;

  /**
   * context and preferHWDecoder are ignored. Vitamio's constructor uses the flag to choose its
   * decoder.
   */
  public MediaPlayer(Context context, boolean preferHWDecoder)
  {
  }

  public void setOnCompletionListener(OnCompletionListener listener)
  {
    onCompletion = listener;
  }

  public void setOnErrorListener(OnErrorListener listener)
  {
    onError = listener;
  }

  public void setOnInfoListener(OnInfoListener listener)
  {
    onInfo = listener;
  }

  public void setOnPreparedListener(OnPreparedListener listener)
  {
    onPrepared = listener;
  }

  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
  {
    onVideoSizeChanged = listener;
  }

  public void setDataSource(String path)
  {
    this.path = path;
  }

  public void setDeinterlace(boolean deinterlace)
  {
  }

  public void setVideoQuality(int quality)
  {
  }

  public void setBufferSize(long bufferSize)
  {
  }

  /**
   * The surface is dropped, so nothing is drawn, whereas Vitamio renders video onto it.
   */
  public void setSurface(Surface surface)
  {
  }

  public void setScreenOnWhilePlaying(boolean screenOn)
  {
  }

  /**
   * The file is opened and read on the calling thread, and only the callback is posted. Vitamio
   * prepares in the background.
   */
  public void prepareAsync()
  {
    int error;
    try
    {
      playback = Mp4Playback.open(path, new Runnable()
      {
        @Override
        public void run()
        {
          if (onCompletion != null)
          {
            onCompletion.onCompletion(MediaPlayer.this);
          }
        }
      });
      error = playback == null ? MEDIA_ERROR_MALFORMED : 0;
    }
    catch (IOException e)
    {
      error = MEDIA_ERROR_IO;
    }
    final int what = error;
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (what != 0 && onError != null)
        {
          onError.onError(MediaPlayer.this, what, 0);
        }
        else if (what == 0 && onPrepared != null)
        {
          onPrepared.onPrepared(MediaPlayer.this);
        }
      }
    });
  }

  public void start()
  {
    if (playback == null || playback.isPlaying())
    {
      return;
    }
    playback.play();
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (onInfo != null)
        {
          onInfo.onInfo(MediaPlayer.this, MEDIA_INFO_BUFFERING_START, 0);
        }
        if (onVideoSizeChanged != null)
        {
          onVideoSizeChanged.onVideoSizeChanged(MediaPlayer.this, playback.width, playback.height);
        }
        if (onInfo != null)
        {
          onInfo.onInfo(MediaPlayer.this, MEDIA_INFO_BUFFERING_END, 0);
        }
      }
    });
  }

  public void pause()
  {
    if (playback != null)
    {
      playback.pause();
    }
  }

  public boolean isPlaying()
  {
    return playback != null && playback.isPlaying();
  }

  public void stop()
  {
    pause();
  }

  public void reset()
  {
    stop();
    playback = null;
    path = null;
  }

  public void release()
  {
    reset();
  }

  public long getDuration()
  {
    return playback != null ? playback.length : 0;
  }

  public void seekTo(long msec)
  {
    if (playback != null)
    {
      playback.seek(msec);
    }
  }

  public TrackInfo[] getTrackInfo()
  {
    if (playback == null)
    {
      return null;
    }
    TrackInfo[] tracks = new TrackInfo[playback.trackTypes.size()];
    for (int i = 0; i < tracks.length; i++)
    {
      String type = playback.trackTypes.get(i);
      tracks[i] = new TrackInfo(type.equals("vide") ? 1 : type.equals("soun") ? TrackInfo.MEDIA_TRACK_TYPE_AUDIO : 0);
    }
    return tracks;
  }

  /**
   * Does nothing, whereas Vitamio switches playback to the track at this index.
   */
  public void selectTrack(int index)
  {
  }
}
