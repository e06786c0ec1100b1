// Stand-in for MediaPipe's FaceLandmarker (not served by the registries here; its model and native
// runtime would not run on this JVM). In place of the model it takes the bounding box of the
// image's skin-coloured pixels as the face and places the landmarks in it as on an upright face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FaceLandmarker {
  private static final int LANDMARKS = 478;
  /** Landmark index, then its place in the face box as fractions of the box's width and height. */
  private static final float[][] PLACES = {
    {10, 0.5F, 0.0F}, {152, 0.5F, 1.0F}, {234, 0.0F, 0.5F}, {454, 1.0F, 0.5F},
    {1, 0.5F, 0.55F}, {33, 0.2F, 0.4F}, {133, 0.4F, 0.4F}, {362, 0.6F, 0.4F},
    {263, 0.8F, 0.4F}, {61, 0.3F, 0.75F}, {291, 0.7F, 0.75F}
  };

  private final int numFaces;

  private FaceLandmarker(int numFaces) {
    this.numFaces = numFaces;
  }

  public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
    return new FaceLandmarker(options.numFaces);
  }

  public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
    Bitmap bitmap = image.getBitmap();
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    int left = width;
    int top = height;
    int right = -1;
    int bottom = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int pixel = pixels[y * width + x];
        int red = (pixel >> 16) & 0xFF;
        int green = (pixel >> 8) & 0xFF;
        int blue = pixel & 0xFF;
        if (red > 95 && green > 40 && blue > 20 && red - green > 15 && red > blue) {
          left = Math.min(left, x);
          top = Math.min(top, y);
          right = Math.max(right, x);
          bottom = Math.max(bottom, y);
        }
      }
    }
    List<List<NormalizedLandmark>> faces = new ArrayList<>();
    if (right >= 0 && numFaces > 0) {
      faces.add(
          landmarks(
              left / (float) width,
              top / (float) height,
              (right + 1 - left) / (float) width,
              (bottom + 1 - top) / (float) height));
    }
    return new FaceLandmarkerResult(faces);
  }

  private static List<NormalizedLandmark> landmarks(float left, float top, float width, float height) {
    List<NormalizedLandmark> points =
        new ArrayList<>(
            Collections.nCopies(
                LANDMARKS, NormalizedLandmark.create(left + width / 2, top + height / 2)));
    for (float[] place : PLACES) {
      points.set(
          (int) place[0],
          NormalizedLandmark.create(left + width * place[1], top + height * place[2]));
    }
    return points;
  }

  public static final class FaceLandmarkerOptions {
    private final int numFaces;

    private FaceLandmarkerOptions(int numFaces) {
      this.numFaces = numFaces;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private int numFaces = 1;

      /** No model is loaded, so the base options are not kept. */
      public Builder setBaseOptions(BaseOptions baseOptions) {
        return this;
      }

      public Builder setNumFaces(int numFaces) {
        this.numFaces = numFaces;
        return this;
      }

      /** Every image is handled alike, so the mode is not kept. */
      public Builder setRunningMode(RunningMode runningMode) {
        return this;
      }

      public FaceLandmarkerOptions build() {
        return new FaceLandmarkerOptions(numFaces);
      }
    }
  }
}
