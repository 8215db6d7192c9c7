/*
 * Checks both paths of NativeUIPng.write: an ARGB_8888 bitmap goes to the JNI encoder
 * NativeUIPng.encode, and an RGB_565 one goes through Bitmap.compress. Each test writes a PNG and
 * decodes it back with BitmapFactory to compare every pixel. The ARGB test also requires write's
 * bytes to equal encode's byte for byte. Native graphics mode lets Bitmap and BitmapFactory hold
 * real pixels under Robolectric.
 */
package io.github.miretia.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// One sandbox configuration for all PNG tests: the JNI library binds to one class loader.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeUIPngTest {
  /**
   * Reads every pixel as a packed ARGB int, row by row, with a stride equal to the width.
   */
  private fun pixels(bitmap: Bitmap) =
    IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

  private fun write(bitmap: Bitmap): ByteArray {
    val output = ByteArrayOutputStream()
    // write returns false on failure, and every test requires success.
    assertTrue(NativeUIPng.write(bitmap, output))
    return output.toByteArray()
  }

  @Test
  fun translucentArgbBitmapTakesTheNativeEncoderAndDecodesToTheSamePixels() {
    val bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888)
    // Each of the 15 pixels gets distinct channels. For example, pixel 2 is alpha 34, red 237,
    // green 26, blue 54, so a swapped channel or a lost alpha would fail the comparison.
    bitmap.setPixels(IntArray(15) { Color.argb(it * 17, 255 - it * 9, it * 13, 40 + it * 7) }, 0, 5, 0, 0, 5, 3)
    val png = write(bitmap)
    // The direct buffer takes the bitmap's raw memory and is rewound to position 0 so encode reads
    // from the start. rowBytes is passed as the stride.
    val buffer = ByteBuffer.allocateDirect(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it) }.rewind() as ByteBuffer
    assertArrayEquals(NativeUIPng.encode(buffer, 5, 3, bitmap.rowBytes), png)
    assertArrayEquals(pixels(bitmap), pixels(BitmapFactory.decodeByteArray(png, 0, png.size)))
  }

  @Test
  fun rgb565BitmapGoesThroughCompress() {
    val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.RGB_565)
    bitmap.eraseColor(Color.RED)
    val png = write(bitmap)
    // Bytes 1 to 3 of every PNG signature are the ASCII letters PNG.
    assertEquals("PNG", String(png, 1, 3))
    assertArrayEquals(pixels(bitmap), pixels(BitmapFactory.decodeByteArray(png, 0, png.size)))
  }
}
