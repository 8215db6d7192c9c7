/*
 * Writes a bitmap as PNG: sRGB ARGB_8888 bitmaps of at most 8,000,000 pixels go to the native
 * encoder, and anything else, or a null result from it, goes to Bitmap.compress.
 */
package io.github.miretia.engine

import android.graphics.Bitmap
import android.os.Build

import java.io.OutputStream
import java.nio.ByteBuffer

object NativeUIPng {
  /**
   * False when loading the library throws a LinkageError, which turns the native path off for
   * good.
   */
  internal val available =
    try {
      System.loadLibrary("native_ui_png")
      true
    } catch (_: LinkageError) {
      false
    }

  fun write(bitmap: Bitmap, output: OutputStream): Boolean {
    if (
      available &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        bitmap.config == Bitmap.Config.ARGB_8888 &&
        bitmap.colorSpace?.isSrgb == true &&
        bitmap.width.toLong() * bitmap.height <= 8_000_000L
    ) {
      val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
      bitmap.copyPixelsToBuffer(pixels)
      // copyPixelsToBuffer leaves the position at the end, and encode needs it back at zero.
      pixels.rewind()
      val encoded = encode(pixels, bitmap.width, bitmap.height, bitmap.rowBytes)
      if (encoded != null) {
        output.write(encoded)
        return true
      }
    }
    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
  }

  external fun encode(pixels: ByteBuffer, width: Int, height: Int, stride: Int): ByteArray?
}
