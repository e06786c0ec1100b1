// Stand-in for MediaPipe's MPImage (not served by the registries here): holds the bitmap that the
// stand-in FaceLandmarker reads.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class MPImage {
  private final Bitmap bitmap;

  MPImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /** The pixels the stand-in landmarker reads. */
  public Bitmap getBitmap() {
    return bitmap;
  }
}
