// Stand-in for libVLC's AndroidUtil: turns a location into a Uri and tells the SDK level.
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

public class AndroidUtil
{
  public static Uri LocationToUri(String location)
  {
    Uri uri = Uri.parse(location);
    // A location with no scheme becomes a file Uri in this stub, whereas libVLC throws
    // IllegalArgumentException.
    return uri.getScheme() == null ? Uri.fromFile(new File(location)) : uri;
  }

  public static boolean isLolliPopOrLater()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }
}
