// Stand-in for libVLC's IVLCVout: the surface that video would be drawn on.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout
{
  void setVideoSurface(Surface surface, SurfaceHolder holder);

  void attachViews();

  void detachViews();

  boolean areViewsAttached();
}
