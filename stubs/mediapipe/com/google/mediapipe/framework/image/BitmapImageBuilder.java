// Stand-in for MediaPipe's BitmapImageBuilder (not served by the registries here).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapImageBuilder {
  private final Bitmap bitmap;

  public BitmapImageBuilder(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public MPImage build() {
    return new MPImage(bitmap);
  }
}
