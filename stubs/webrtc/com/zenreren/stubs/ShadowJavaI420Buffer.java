// Stand-in for WebRTC's native I420 crop and scale (its .so files are built for Android and do not
// load on this JVM), as a Robolectric shadow of livekit.org.webrtc.JavaI420Buffer. Nearest
// sampling; the chroma planes are at half size, rounded up.
package com.zenreren.stubs;

import java.nio.ByteBuffer;

import livekit.org.webrtc.JavaI420Buffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JavaI420Buffer.class)
public class ShadowJavaI420Buffer {
  @Implementation
  protected static void nativeCropAndScaleI420(
      ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
      int srcStrideV, int cropX, int cropY, int cropWidth, int cropHeight, ByteBuffer dstY,
      int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
      int scaleWidth, int scaleHeight) {
    scale(srcY, srcStrideY, cropX, cropY, cropWidth, cropHeight,
        dstY, dstStrideY, scaleWidth, scaleHeight);
    int chromaX = cropX / 2;
    int chromaY = cropY / 2;
    int chromaWidth = (cropWidth + 1) / 2;
    int chromaHeight = (cropHeight + 1) / 2;
    int scaledWidth = (scaleWidth + 1) / 2;
    int scaledHeight = (scaleHeight + 1) / 2;
    scale(srcU, srcStrideU, chromaX, chromaY, chromaWidth, chromaHeight,
        dstU, dstStrideU, scaledWidth, scaledHeight);
    scale(srcV, srcStrideV, chromaX, chromaY, chromaWidth, chromaHeight,
        dstV, dstStrideV, scaledWidth, scaledHeight);
  }

  private static void scale(
      ByteBuffer src, int srcStride, int left, int top, int width, int height,
      ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
    for (int y = 0; y < dstHeight; y++) {
      int row = (top + y * height / dstHeight) * srcStride;
      for (int x = 0; x < dstWidth; x++) {
        dst.put(y * dstStride + x, src.get(row + left + x * width / dstWidth));
      }
    }
  }
}
