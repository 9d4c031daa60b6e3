// Stand-in for Vitamio's Vitamio, whose native libraries can't be had here: nothing to unpack, so always ready.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio
{
  public static boolean isInitialized(Context context)
  {
    return true;
  }
}
