// Stand-in for libVLC's HWDecoderUtil: MediaCodec decodes from Android 4.1 (API 16) on.
package org.videolan.libvlc.util;

import android.os.Build;

public class HWDecoderUtil
{
  public enum Decoder
  {
    UNKNOWN, NONE, OMX, MEDIACODEC, ALL
  }

  public static Decoder getDecoderFromDevice()
  {
    // Chosen only by SDK level here; libVLC matches device lists and otherwise returns UNKNOWN.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Decoder.MEDIACODEC : Decoder.NONE;
  }
}
