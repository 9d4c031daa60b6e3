// Stand-in for libVLC's MediaPlayer, which plays through native libraries that can't load here. It reads the media
// as MP4 (standin.Mp4Playback), keeps a playback clock and sends libVLC's events through the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.Mp4Playback;

public class MediaPlayer
{
  public static class Event extends VLCEvent
  {
    public static final int MediaChanged     = 0x100;
    public static final int Opening          = 0x102;
    public static final int Buffering        = 0x103;
    public static final int Stopped          = 0x106;
    public static final int EndReached       = 0x109;
    public static final int EncounteredError = 0x10a;
    public static final int ESAdded          = 0x114;
    public static final int ESDeleted        = 0x115;

    Event(int type)
    {
      super(type);
    }
  }

  public interface EventListener
  {
    void onEvent(VLCEvent event);
  }

  public static class TrackDescription
  {
    public final int id;

    TrackDescription(int id)
    {
      this.id = id;
    }
  }

  private final IVLCVout vout = new IVLCVout()
  {
    private Surface surface;
    private boolean attached;

    @Override
    public void setVideoSurface(Surface surface, SurfaceHolder holder)
    {
      this.surface = surface;
    }

    @Override
    public void attachViews()
    {
      attached = surface != null;
    }

    @Override
    public void detachViews()
    {
      attached = false;
    }

    @Override
    public boolean areViewsAttached()
    {
      return attached;
    }
  };

  private final Handler handler = new Handler(Looper.getMainLooper());

  private EventListener listener;
  private Media         media;
  private Mp4Playback   playback;

  /**
   * libVLC is ignored, and no native player is created.
   */
  public MediaPlayer(LibVLC libVLC)
  {
  }

  private void send(final int type)
  {
    if (listener != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onEvent(new Event(type));
        }
      });
    }
  }

  public void setEventListener(EventListener listener)
  {
    this.listener = listener;
  }

  public IVLCVout getVLCVout()
  {
    return vout;
  }

  public void setMedia(Media media)
  {
    stop();
    this.media = media;
    send(Event.MediaChanged);
  }

  /**
   * The media is opened and read synchronously inside play, and only the events are posted. libVLC
   * opens media on its own threads.
   */
  public void play()
  {
    if (media == null)
    {
      return;
    }
    if (playback == null)
    {
      send(Event.Opening);
      try
      {
        playback = Mp4Playback.open(media.uri.toString(), new Runnable()
        {
          @Override
          public void run()
          {
            send(Event.EndReached);
          }
        });
      }
      catch (IOException e)
      {
        playback = null;
      }
      if (playback == null)
      {
        send(Event.EncounteredError);
        return;
      }
      for (int i = 0; i < playback.trackTypes.size(); i++)
      {
        send(Event.ESAdded);
      }
      send(Event.Buffering);
      send(Event.Buffering);
    }
    playback.play();
  }

  public void pause()
  {
    if (playback != null)
    {
      playback.pause();
    }
  }

  public void stop()
  {
    if (playback != null)
    {
      playback.pause();
      playback = null;
      send(Event.Stopped);
    }
  }

  public void release()
  {
    stop();
    listener = null;
  }

  public boolean isPlaying()
  {
    return playback != null && playback.isPlaying();
  }

  public boolean isSeekable()
  {
    return getLength() > 0;
  }

  public long getLength()
  {
    return playback != null ? playback.length : 0;
  }

  public void setTime(long time)
  {
    if (playback != null)
    {
      playback.seek(time);
    }
  }

  /** libVLC's "Disable" entry (id -1) first, then each audio track, with its index among all tracks as id. */
  public TrackDescription[] getAudioTracks()
  {
    if (playback == null)
    {
      return null;
    }
    List<TrackDescription> tracks = new ArrayList<>();
    tracks.add(new TrackDescription(-1));
    for (int i = 0; i < playback.trackTypes.size(); i++)
    {
      if (playback.trackTypes.get(i).equals("soun"))
      {
        tracks.add(new TrackDescription(i));
      }
    }
    return tracks.toArray(new TrackDescription[0]);
  }

  public int getAudioTracksCount()
  {
    TrackDescription[] tracks = getAudioTracks();
    return tracks != null ? tracks.length : 0;
  }

  /**
   * Only reports whether id is listed, and no track changes. libVLC switches audio output to that
   * track.
   */
  public boolean setAudioTrack(int id)
  {
    TrackDescription[] tracks = getAudioTracks();
    for (int i = 0; tracks != null && i < tracks.length; i++)
    {
      if (tracks[i].id == id)
      {
        return true;
      }
    }
    return false;
  }
}
