/*
 * The native PNG encoder behind io.github.miretia.engine.NativeUIPng.encode. It reads Android's
 * ARGB_8888 pixels (premultiplied; rows stride bytes apart) from a direct buffer and returns a
 * whole 8-bit RGBA PNG with the colours un-premultiplied, or null where it cannot (allocation or
 * zlib failure).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

/* Android's Skia keeps ARGB_8888 as R, G, B, A bytes; a desktop Skia, such as the one in
 * Robolectric's native runtime that hosts the tests, as B, G, R, A: its build defines
 * NATIVE_UI_PNG_BGRA. */
#ifdef NATIVE_UI_PNG_BGRA
static const int channel[3] = {2, 1, 0};
#else
static const int channel[3] = {0, 1, 2};
#endif

static void put32(unsigned char *out, uint32_t value) {
  out[0] = value >> 24;
  out[1] = value >> 16;
  out[2] = value >> 8;
  out[3] = value;
}

/* Frames the chunk whose data already stands at out + 8; returns where the next one starts. */
static unsigned char *chunk(unsigned char *out, const char *type, uint32_t length) {
  put32(out, length);
  memcpy(out + 4, type, 4);
  put32(out + 8 + length, crc32(0, out + 4, length + 4));
  return out + 12 + length;
}

JNIEXPORT jbyteArray JNICALL Java_io_github_miretia_engine_NativeUIPng_encode(
    JNIEnv *env, jobject self, jobject pixels, jint width, jint height, jint stride) {
  const unsigned char *source = (*env)->GetDirectBufferAddress(env, pixels);
  size_t row = (size_t) width * 4 + 1, size = row * height;
  uLongf packed = compressBound(size);
  unsigned char *raw = malloc(size), *png = malloc(8 + 25 + 12 + packed + 12);
  jbyteArray result = NULL;
  if (source && raw && png) {
    for (jint y = 0; y < height; y++) {
      const unsigned char *in = source + (size_t) y * stride;
      unsigned char *out = raw + y * row;
      *out++ = 0; /* filter type: none */
      for (jint x = 0; x < width; x++, in += 4, out += 4) {
        unsigned alpha = in[3];
        for (int c = 0; c < 3; c++) {
          unsigned value = alpha ? (in[channel[c]] * 255 + alpha / 2) / alpha : 0;
          out[c] = value > 255 ? 255 : value;
        }
        out[3] = alpha;
      }
    }
    unsigned char *end = png;
    memcpy(end, "\x89PNG\r\n\x1a\n", 8);
    end += 8;
    put32(end + 8, width);
    put32(end + 12, height);
    memcpy(end + 16, "\x08\x06\0\0\0", 5); /* 8 bits, RGBA, deflate, no filter set, no interlace */
    end = chunk(end, "IHDR", 13);
    if (compress2(end + 8, &packed, raw, size, Z_DEFAULT_COMPRESSION) == Z_OK) {
      end = chunk(end, "IDAT", packed);
      end = chunk(end, "IEND", 0);
      result = (*env)->NewByteArray(env, end - png);
      if (result) (*env)->SetByteArrayRegion(env, result, 0, end - png, (const jbyte *) png);
    }
  }
  free(raw);
  free(png);
  return result;
}
