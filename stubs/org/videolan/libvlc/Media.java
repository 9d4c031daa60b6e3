// Stand-in for libVLC's Media: the location that the stand-in MediaPlayer opens; options have no engine to tune.
package org.videolan.libvlc;

import android.net.Uri;

public class Media
{
  final Uri uri;

  public Media(LibVLC libVLC, Uri uri)
  {
    this.uri = uri;
  }

  public void addOption(String option)
  {
  }

  /**
   * Does nothing, whereas libVLC drops a native reference.
   */
  public void release()
  {
  }
}
