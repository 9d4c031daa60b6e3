// Stand-in for libVLC's LibVLC, which plays through native libraries that can't load here: holds no engine.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC
{
  /**
   * Options are ignored, whereas libVLC hands them to its native instance.
   */
  public LibVLC(Context context, ArrayList<String> options)
  {
  }

  public void release()
  {
  }
}
