// Stand-in helper shared by the libVLC and Vitamio stand-ins in stubs/ (part of neither library): reads an MP4's
// length, tracks and video size with the isoparser library and keeps the playback clock on the main looper.
package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

public class Mp4Playback
{
  public final List<String> trackTypes = new ArrayList<>();
  public long length;
  public int width;
  public int height;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable onEnd;
  private long time;
  private long startedAt = -1;

  private final Runnable end = new Runnable()
  {
    @Override
    public void run()
    {
      time = length;
      startedAt = -1;
      onEnd.run();
    }
  };

  private Mp4Playback(Runnable onEnd)
  {
    this.onEnd = onEnd;
  }

  /**
   * Reads the MP4 at location: a path, a file: URI or an http(s) URL. Throws IOException when the location can't be
   * read and returns null when it isn't an MP4. onEnd runs on the main looper once the clock reaches the length.
   */
  public static Mp4Playback open(String location, Runnable onEnd) throws IOException
  {
    Mp4Playback playback = new Mp4Playback(onEnd);
    try (InputStream in = location.contains("://") ? new URL(location).openStream() : new FileInputStream(location))
    {
      MovieBox movie = new IsoFile(Channels.newChannel(in)).getMovieBox();
      MovieHeaderBox header = movie.getMovieHeaderBox();
      playback.length = header.getDuration() * 1000 / header.getTimescale();
      for (TrackBox track : movie.getBoxes(TrackBox.class))
      {
        String type = track.getMediaBox().getHandlerBox().getHandlerType();
        playback.trackTypes.add(type);
        if (type.equals("vide"))
        {
          playback.width = (int) track.getTrackHeaderBox().getWidth();
          playback.height = (int) track.getTrackHeaderBox().getHeight();
        }
      }
    }
    catch (RuntimeException e)
    {
      return null;
    }
    return playback.trackTypes.isEmpty() ? null : playback;
  }

  public boolean isPlaying()
  {
    return startedAt >= 0;
  }

  public long getTime()
  {
    return isPlaying() ? time + SystemClock.uptimeMillis() - startedAt : time;
  }

  public void play()
  {
    if (!isPlaying())
    {
      startedAt = SystemClock.uptimeMillis();
      handler.postDelayed(end, Math.max(0, length - time));
    }
  }

  public void pause()
  {
    time = getTime();
    startedAt = -1;
    handler.removeCallbacks(end);
  }

  public void seek(long msec)
  {
    boolean playing = isPlaying();
    pause();
    time = Math.max(0, Math.min(msec, length));
    if (playing)
    {
      play();
    }
  }
}
