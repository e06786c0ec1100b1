/*
 * Applies face retouching and color filters to WebRTC video frames. register adds one shared
 * instance to the effect provider under "zenreren-beauty", and update publishes a fresh immutable
 * Config that process reads once per frame. process scales each frame down to at most 640 pixels
 * wide and converts it to I420. Every 12th frame it hands a small RGB copy to one background
 * thread running a MediaPipe face landmarker, which publishes 11 normalized points into the
 * volatile face field. Later frames warp and retouch pixels inside an ellipse built from those
 * points, and every filter adds fixed plane offsets; any thrown failure returns the input frame
 * unchanged.
 */
package com.zenreren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import livekit.org.webrtc.JavaI420Buffer;
import livekit.org.webrtc.SurfaceTextureHelper;
import livekit.org.webrtc.VideoFrame;

public final class ZenreRenBeautyProcessor implements VideoFrameProcessor {
  /**
   * Mesh indices taken from the first detected face; their order fixes what each row of face means
   * to process: rows 0–1 give the vertical extent, 2–3 the horizontal extent and center, 4 the
   * nose point, 5–6 and 7–8 the two eye pairs, and 9–10 the mouth pair.
   */
  private static final int[] LANDMARK_INDEX = new int[] {10, 152, 234, 454, 1, 33, 133, 362, 263, 61, 291};
  /**
   * The provider factory returns this same object every time, so detection state and the worker
   * thread are shared by every track that uses the effect.
   */
  private static final ZenreRenBeautyProcessor INSTANCE = new ZenreRenBeautyProcessor();
  private static Context appContext;
  /**
   * Starts with every value zero, so active() is false and frames pass through until update is
   * called; a whole new Config is swapped in so a frame never sees a half-changed mix of settings.
   */
  private static volatile Config settings = new Config(0, 0, 0, 0, 0, 0, 0);

  /**
   * A single daemon thread runs detections one after another and does not keep the VM alive.
   */
  private final ExecutorService detectionWorker =
      Executors.newSingleThreadExecutor(
          task -> {
            Thread thread = new Thread(task, "ZenreRenBeautyFace");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * True from the moment a detection is submitted until the worker finishes it or submission
   * fails, so at most one detection is queued or running.
   */
  private final AtomicBoolean detectionBusy = new AtomicBoolean(false);

  private FaceLandmarker landmarker;
  /**
   * Once set, ensureModel never tries again, and process skips all work for frames that have no
   * color filter.
   */
  private volatile boolean modelFailed = false;
  /**
   * frameCount and the old* size and rotation fields are read and written only from process.
   */
  private int frameCount = 0;
  private int oldRotation = -1;
  private int oldWidth = -1;
  private int oldHeight = -1;
  /**
   * Eleven [x, y] pairs in the 0..1 range, in the unrotated buffer's coordinates; written by the
   * worker, read by process, and null when no usable face is known.
   */
  private volatile float[][] face = null;

  /**
   * Stores the application context that ensureModel passes to the landmarker loader.
   */
  public static void register(Context context) {
    appContext = context.getApplicationContext();
    ProcessorProvider.addProcessor("zenreren-beauty", () -> INSTANCE);
  }

  /**
   * Values go through Config, which clamps them, so callers may pass anything.
   */
  public static void update(
      float skin,
      float bright,
      float slim,
      float eyes,
      float nose,
      float mouth,
      int filter) {
    settings = new Config(skin, bright, slim, eyes, nose, mouth, filter);
  }

  /**
   * Builds the landmarker lazily on first use, from either the frame thread or the worker; VIDEO
   * mode makes each detectForVideo call need a later timestamp than the one before.
   */
  private void ensureModel() {
    if (landmarker != null || modelFailed) {
      return;
    }
    try {
      FaceLandmarker.FaceLandmarkerOptions options =
          FaceLandmarker.FaceLandmarkerOptions.builder()
              .setBaseOptions(
                  BaseOptions.builder()
                      .setModelAssetPath("zenreren_face_landmarker.task")
                      .build())
              .setNumFaces(1)
              .setRunningMode(RunningMode.VIDEO)
              .build();
      landmarker = FaceLandmarker.createFromOptions(appContext, options);
    } catch (Throwable failure) {
      modelFailed = true;
      Log.w("ZenreRenBeauty", "Face model unavailable: " + failure.getClass().getSimpleName());
    }
  }

  /**
   * Returns the unsigned luma byte; callers must pass coordinates already clamped with cap.
   */
  private static int yAt(ByteBuffer yData, int stride, int x, int y) {
    return yData.get((y * stride) + x) & 0xFF;
  }

  /**
   * Nearest-neighbour samples the buffer into an ARGB bitmap at most 256 pixels wide and submits
   * it for detection. The result arrives later through face, so the frame that triggers detection
   * still uses whatever landmarks were there before.
   */
  private void findFace(VideoFrame.I420Buffer input, int rotation) {
    ensureModel();
    if (landmarker == null) {
      face = null;
      return;
    }
    int width = input.getWidth();
    int height = input.getHeight();
    int sampledWidth = Math.min(256, width);
    // Keeps the aspect ratio: a 640x360 buffer gives 256 wide and 360 * 0.4 = 144 high.
    int sampledHeight = Math.max(1, Math.round(height * ((float) sampledWidth / width)));
    int[] pixels = new int[sampledWidth * sampledHeight];
    ByteBuffer yData = input.getDataY();
    ByteBuffer uData = input.getDataU();
    ByteBuffer vData = input.getDataV();
    int yStride = input.getStrideY();
    int uStride = input.getStrideU();
    int vStride = input.getStrideV();
    for (int py = 0; py < sampledHeight; py++) {
      int srcY = Math.min(height - 1, py * height / sampledHeight);
      for (int px = 0; px < sampledWidth; px++) {
        int srcX = Math.min(width - 1, px * width / sampledWidth);
        int y = yData.get((srcY * yStride) + srcX) & 0xFF;
        // Chroma planes are half resolution, so each source pixel reads the chroma sample at half
        // its coordinates.
        int u = (uData.get(((srcY / 2) * uStride) + srcX / 2) & 0xFF) - 128;
        int v = (vData.get(((srcY / 2) * vStride) + srcX / 2) & 0xFF) - 128;
        // Full-range BT.601 YUV to RGB, with each channel clamped to 0..255.
        int red = Math.min(255, Math.max(0, (int) (y + 1.402D * v)));
        int green =
            Math.min(
                255,
                Math.max(0, (int) (y - 0.344136D * u - 0.714136D * v)));
        int blue = Math.min(255, Math.max(0, (int) (y + 1.772D * u)));
        pixels[py * sampledWidth + px] =
            0xFF000000 | (red << 16) | (green << 8) | blue;
      }
    }
    Bitmap bitmap =
        Bitmap.createBitmap(pixels, sampledWidth, sampledHeight, Bitmap.Config.ARGB_8888);
    // If a detection is still running, this sample is dropped and the previous landmarks stay in
    // use.
    if (!detectionBusy.compareAndSet(false, true)) {
      bitmap.recycle();
      return;
    }
    try {
      detectionWorker.execute(
          () -> {
            Bitmap detectionBitmap = bitmap;
            try {
              ensureModel();
              if (landmarker == null) {
                face = null;
                return;
              }
              // Rotates the image so the face appears upright for the model; rotation is already
              // normalized to 0..359.
              if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                detectionBitmap =
                    Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        detectionBitmap.getWidth(),
                        detectionBitmap.getHeight(),
                        matrix,
                        true);
              }
              // uptimeMillis only increases, which meets VIDEO mode's need for growing timestamps.
              FaceLandmarkerResult result =
                  landmarker.detectForVideo(
                      new BitmapImageBuilder(detectionBitmap).build(),
                      SystemClock.uptimeMillis());
              List<List<NormalizedLandmark>> faces = result.faceLandmarks();
              if (faces.isEmpty()) {
                face = null;
                return;
              }
              List<NormalizedLandmark> found = faces.get(0);
              float[][] points = new float[LANDMARK_INDEX.length][2];
              for (int i = 0; i < LANDMARK_INDEX.length; i++) {
                // The model must return more points than the largest value in LANDMARK_INDEX.
                NormalizedLandmark landmark = found.get(LANDMARK_INDEX[i]);
                float rawX = landmark.x();
                float rawY = landmark.y();
                // Maps points from the rotated image back to buffer coordinates; for 90 degrees,
                // raw (0.2, 0.7) becomes (0.7, 0.8).
                if (rotation == 90) {
                  points[i][0] = rawY;
                  points[i][1] = 1.0F - rawX;
                } else if (rotation == 180) {
                  points[i][0] = 1.0F - rawX;
                  points[i][1] = 1.0F - rawY;
                } else if (rotation == 270) {
                  points[i][0] = 1.0F - rawY;
                  points[i][1] = rawX;
                } else {
                  points[i][0] = rawX;
                  points[i][1] = rawY;
                }
              }
              // The whole array is published in one write, so a reader never sees a half-filled
              // set.
              face = points;
            } catch (Throwable failure) {
              face = null;
              Log.w("ZenreRenBeauty", "Async face detection fallback: " + failure.getClass().getSimpleName());
            } finally {
              // The rotated copy and the sampled bitmap are both recycled, and the busy flag is
              // cleared, on every path out of the task.
              if (detectionBitmap != bitmap) {
                detectionBitmap.recycle();
              }
              bitmap.recycle();
              detectionBusy.set(false);
            }
          });
    } catch (Throwable rejected) {
      // When the executor refuses the task, the flag is cleared so later frames can submit again.
      bitmap.recycle();
      detectionBusy.set(false);
      face = null;
    }
  }

  /**
   * Returns the scale applied to a point's offset from the center: 1 outside the radius, and 1 +
   * force * (1 - d²/r²)² inside it, so 1 + force at the center. Since output pixels sample at
   * center + offset * factor, a positive force samples farther out and shrinks the area, while a
   * negative force enlarges it. At half the radius, edge is 0.75, giving 1 + 0.5625 * force.
   */
  private static float warpFactor(
      float px, float py, float cx, float cy, float radius, float force) {
    float dx = px - cx;
    float dy = py - cy;
    float distance = (dx * dx + dy * dy) / (radius * radius);
    if (distance >= 1.0F) {
      return 1.0F;
    }
    float edge = 1.0F - distance;
    return 1.0F + force * edge * edge;
  }

  /**
   * Clamps an index into 0..size-1.
   */
  private static int cap(int value, int size) {
    return Math.min(size - 1, Math.max(0, value));
  }

  /**
   * Adds an offset and saturates to the byte range 0..255.
   */
  private static int plus(int value, int offset) {
    return Math.min(255, Math.max(0, value + offset));
  }

  /**
   * Per-filter luma offset; mode 0 or any other value adds nothing, and Config keeps filter within
   * 0..4.
   */
  private static int liftY(int mode) {
    if (mode == 1) {
      return 5;
    }
    if (mode == 2) {
      return 0;
    }
    if (mode == 3) {
      return 3;
    }
    if (mode == 4) {
      return -11;
    }
    return 0;
  }

  private static int liftU(int mode) {
    if (mode == 1) {
      return -7;
    }
    if (mode == 2) {
      return 9;
    }
    if (mode == 3) {
      return -2;
    }
    if (mode == 4) {
      return 5;
    }
    return 0;
  }

  private static int liftV(int mode) {
    if (mode == 1) {
      return 9;
    }
    if (mode == 2) {
      return -7;
    }
    if (mode == 3) {
      return 9;
    }
    if (mode == 4) {
      return 4;
    }
    return 0;
  }

  /**
   * Copies the planes with the filter's fixed offsets and no warping. Chroma planes are (width +
   * 1) / 2 by (height + 1) / 2. The new frame keeps the input's rotation and timestamp but has the
   * working buffer's size, and the caller still releases input.
   */
  private static VideoFrame filterOnly(VideoFrame.I420Buffer input, VideoFrame frame, int mode) {
    int width = input.getWidth();
    int height = input.getHeight();
    JavaI420Buffer output = JavaI420Buffer.allocate(width, height);
    ByteBuffer inY = input.getDataY();
    ByteBuffer inU = input.getDataU();
    ByteBuffer inV = input.getDataV();
    ByteBuffer outY = output.getDataY();
    ByteBuffer outU = output.getDataU();
    ByteBuffer outV = output.getDataV();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int value = inY.get((y * input.getStrideY()) + x) & 0xFF;
        outY.put((y * output.getStrideY()) + x, (byte) plus(value, liftY(mode)));
      }
    }
    for (int y = 0; y < (height + 1) / 2; y++) {
      for (int x = 0; x < (width + 1) / 2; x++) {
        int uv = inU.get((y * input.getStrideU()) + x) & 0xFF;
        outU.put((y * output.getStrideU()) + x, (byte) plus(uv, liftU(mode)));
        uv = inV.get((y * input.getStrideV()) + x) & 0xFF;
        outV.put((y * output.getStrideV()) + x, (byte) plus(uv, liftV(mode)));
      }
    }
    return new VideoFrame(output, frame.getRotation(), frame.getTimestampNs());
  }

  /**
   * Adds a reference so the input can be returned as output holding its own reference, just like
   * the newly allocated frames.
   */
  private static VideoFrame passthrough(VideoFrame frame) {
    frame.retain();
    return frame;
  }

  @Override
  public VideoFrame process(VideoFrame input, SurfaceTextureHelper helper) {
    // Read once so the whole frame uses one consistent set of settings.
    Config current = settings;
    // With the model gone and no filter there is nothing left to apply.
    if (!current.active() || (modelFailed && current.filter == 0)) {
      return passthrough(input);
    }
    VideoFrame.I420Buffer buffer = null;
    try {
      VideoFrame.Buffer source = input.getBuffer();
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      final int WORKING_WIDTH = 640;
      if (sourceWidth > WORKING_WIDTH) {
        // Height is scaled to match and rounded up to an even value for the half-size chroma
        // planes; 1280x721 gives 360.5, rounded to 361, then 362.
        int targetHeight = Math.max(2, Math.round(sourceHeight * (WORKING_WIDTH / (float) sourceWidth)));
        if ((targetHeight & 1) != 0) {
          targetHeight++;
        }
        VideoFrame.Buffer scaled =
            source.cropAndScale(0, 0, sourceWidth, sourceHeight, WORKING_WIDTH, targetHeight);
        try {
          buffer = scaled.toI420();
        } finally {
          // The scaled buffer is only needed until toI420 has made its copy.
          scaled.release();
        }
      } else {
        buffer = source.toI420();
      }
      int width = buffer.getWidth();
      int height = buffer.getHeight();
      // Folds negative or oversized rotations into 0..359, so -90 becomes 270.
      int rotation = ((input.getRotation() % 360) + 360) % 360;
      // Landmarks are normalized to the old size and orientation, so they are dropped and
      // frameCount is reset to 0, which makes this frame run detection at once.
      if (oldRotation != rotation || width != oldWidth || height != oldHeight) {
        oldRotation = rotation;
        oldWidth = width;
        oldHeight = height;
        frameCount = 0;
        face = null;
      }
      // Color-only settings skip detection entirely.
      if (!current.faceBeauty()) return filterOnly(buffer, input, current.filter);
      // Run detection every 12th frame; reuse the last landmarks in between.
      if ((frameCount++ % 12) == 0) findFace(buffer, rotation);
      // Read once: the worker may replace or null the field while this frame is drawn.
      float[][] face = this.face;
      // With no face, fall back to the filter alone, or to the input unchanged.
      if (face == null)
        return current.filter > 0
            ? filterOnly(buffer, input, current.filter)
            : passthrough(input);

      // The ellipse axes are 57% and 58% of the landmark spans; with x values 0.3 and 0.7 at width
      // 640, centerX is 320 and axisX is 0.4 * 640 * 0.57 = 145.92.
      float centerX = ((face[2][0] + face[3][0]) * 0.5F) * width;
      float centerY = ((face[0][1] + face[1][1]) * 0.5F) * height;
      float axisX = Math.abs(face[2][0] - face[3][0]) * width * 0.57F;
      float axisY = Math.abs(face[1][1] - face[0][1]) * height * 0.58F;
      // Faces whose axes are under 25 pixels are treated as too small to retouch.
      if (axisX < 25.0F || axisY < 25.0F)
        return current.filter > 0
            ? filterOnly(buffer, input, current.filter)
            : passthrough(input);
      JavaI420Buffer output = JavaI420Buffer.allocate(width, height);
      ByteBuffer outY = output.getDataY();
      ByteBuffer outU = output.getDataU();
      ByteBuffer outV = output.getDataV();
      ByteBuffer inputY = buffer.getDataY();
      ByteBuffer inputU = buffer.getDataU();
      ByteBuffer inputV = buffer.getDataV();
      float leftEyeX = ((face[5][0] + face[6][0]) * 0.5F) * width;
      float leftEyeY = ((face[5][1] + face[6][1]) * 0.5F) * height;
      float rightEyeX = ((face[7][0] + face[8][0]) * 0.5F) * width;
      float rightEyeY = ((face[7][1] + face[8][1]) * 0.5F) * height;
      // At least 12 pixels, otherwise 34% of the horizontal distance between the eyes.
      float eyeRadius = Math.max(12.0F, Math.abs(leftEyeX - rightEyeX) * 0.34F);
      float noseX = face[4][0] * width;
      float noseY = face[4][1] * height;
      float mouthX = ((face[9][0] + face[10][0]) * 0.5F) * width;
      float mouthY = ((face[9][1] + face[10][1]) * 0.5F) * height;
      float mouthRadius = Math.max(10.0F, Math.abs(face[9][0] - face[10][0]) * width * 0.72F);
      boolean reshape = current.reshape();
      // Inverse mapping: for each output luma pixel, the code works out where in the input to
      // sample. Each warp factor uses the pixel's original position, but is applied to the sample
      // point left by the previous warp, in this order: slim (x only), eyes, nose, mouth.
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
          float originalX = x;
          float originalY = y;
          float dx = originalX - centerX;
          float dy = originalY - centerY;
          boolean inside =
              (dx / axisX) * (dx / axisX) + (dy / axisY) * (dy / axisY) < 1.1F;
          float sampleX = originalX;
          float sampleY = originalY;
          if (reshape && inside) {
            if (current.slim > 0.0F)
              sampleX = centerX + dx * warpFactor(originalX, originalY, centerX, centerY,
                  Math.max(axisX, axisY), current.slim * 0.16F);
            if (current.eyes > 0.0F) {
              float leftEyeFactor = warpFactor(originalX, originalY, leftEyeX, leftEyeY, eyeRadius, -current.eyes * 0.26F);
              float rightEyeFactor = warpFactor(originalX, originalY, rightEyeX, rightEyeY, eyeRadius, -current.eyes * 0.26F);
              sampleX = leftEyeX + (sampleX - leftEyeX) * leftEyeFactor;
              sampleY = leftEyeY + (sampleY - leftEyeY) * leftEyeFactor;
              sampleX = rightEyeX + (sampleX - rightEyeX) * rightEyeFactor;
              sampleY = rightEyeY + (sampleY - rightEyeY) * rightEyeFactor;
            }
            if (current.nose > 0.0F) {
              float noseFactor = warpFactor(originalX, originalY, noseX, noseY, axisX * 0.30F, current.nose * 0.27F);
              sampleX = noseX + (sampleX - noseX) * noseFactor;
              sampleY = noseY + (sampleY - noseY) * noseFactor;
            }
            if (current.mouth > 0.0F) {
              float mouthFactor = warpFactor(originalX, originalY, mouthX, mouthY, mouthRadius, current.mouth * 0.25F);
              sampleX = mouthX + (sampleX - mouthX) * mouthFactor;
              sampleY = mouthY + (sampleY - mouthY) * mouthFactor;
            }
          }
          int finalX = cap(Math.round(sampleX), width);
          int finalY = cap(Math.round(sampleY), height);
          int baseY = inputY.get((finalY * buffer.getStrideY()) + finalX) & 0xFF;
          int value = baseY;
          // Skin smoothing averages a cross of pixels two away with the center counted twice, and
          // only blends where the average is within 22 of the pixel, which keeps strong edges.
          // With center 100, neighbours 110 and skin 1, smooth is 106 and value is 100 * 0.4 + 106
          // * 0.6 = 103.6, rounded to 104.
          if (inside) {
            if (current.skin > 0.0F) {
              int left = yAt(inputY, buffer.getStrideY(), cap(finalX - 2, width), finalY);
              int right = yAt(inputY, buffer.getStrideY(), cap(finalX + 2, width), finalY);
              int top = yAt(inputY, buffer.getStrideY(), finalX, cap(finalY - 2, height));
              int bottom = yAt(inputY, buffer.getStrideY(), finalX, cap(finalY + 2, height));
              int smooth = (left + right + top + bottom + baseY * 2) / 6;
              if (Math.abs(smooth - baseY) < 22)
                value = Math.round(baseY * (1.0F - current.skin * 0.6F)
                  + smooth * current.skin * 0.6F);
            }
            // Brightening adds up to 17 luma levels, and only inside the face ellipse.
            value = Math.min(255, value + Math.round(current.bright * 17.0F));
          }
          // The filter offset applies to every pixel, inside the ellipse or not.
          value = plus(value, liftY(current.filter));
          outY.put((y * output.getStrideY()) + x, (byte) value);
        }
      // Each chroma sample covers luma position (2x, 2y), so the same warps run in luma
      // coordinates and the result is halved back to a chroma index.
      for (int y = 0; y < (height + 1) / 2; y++)
        for (int x = 0; x < (width + 1) / 2; x++) {
          float originalX = x * 2.0F;
          float originalY = y * 2.0F;
          float dx = originalX - centerX;
          float dy = originalY - centerY;
          boolean inside =
              (dx / axisX) * (dx / axisX) + (dy / axisY) * (dy / axisY) < 1.1F;
          if (reshape && inside) {
            float tempX = originalX;
            float tempY = originalY;
            if (current.slim > 0.0F)
              tempX = centerX + dx * warpFactor(originalX, originalY, centerX, centerY,
                  Math.max(axisX, axisY), current.slim * 0.16F);
            if (current.eyes > 0.0F) {
              float leftEyeFactor = warpFactor(originalX, originalY, leftEyeX, leftEyeY, eyeRadius, -current.eyes * 0.26F);
              float rightEyeFactor = warpFactor(originalX, originalY, rightEyeX, rightEyeY, eyeRadius, -current.eyes * 0.26F);
              tempX = leftEyeX + (tempX - leftEyeX) * leftEyeFactor;
              tempY = leftEyeY + (tempY - leftEyeY) * leftEyeFactor;
              tempX = rightEyeX + (tempX - rightEyeX) * rightEyeFactor;
              tempY = rightEyeY + (tempY - rightEyeY) * rightEyeFactor;
            }
            if (current.nose > 0.0F) {
              float noseFactor = warpFactor(originalX, originalY, noseX, noseY, axisX * 0.30F, current.nose * 0.27F);
              tempX = noseX + (tempX - noseX) * noseFactor;
              tempY = noseY + (tempY - noseY) * noseFactor;
            }
            if (current.mouth > 0.0F) {
              float mouthFactor = warpFactor(originalX, originalY, mouthX, mouthY, mouthRadius, current.mouth * 0.25F);
              tempX = mouthX + (tempX - mouthX) * mouthFactor;
              tempY = mouthY + (tempY - mouthY) * mouthFactor;
            }
            originalX = tempX;
            originalY = tempY;
          }
          int finalX =
            cap(Math.round(originalX / 2.0F), (width + 1) / 2);
          int finalY =
            cap(Math.round(originalY / 2.0F), (height + 1) / 2);
          int u = inputU.get((finalY * buffer.getStrideU()) + finalX) & 0xFF;
          outU.put((y * output.getStrideU()) + x, (byte) plus(u, liftU(current.filter)));
          int v = inputV.get((finalY * buffer.getStrideV()) + finalX) & 0xFF;
          outV.put((y * output.getStrideV()) + x, (byte) plus(v, liftV(current.filter)));
        }
      // The output keeps the input's rotation and timestamp, at the working size.
      return new VideoFrame(output, input.getRotation(), input.getTimestampNs());
    } catch (Throwable failure) {
      // Any failure, including a bad landmark index or buffer access, yields the unchanged input.
      Log.w("ZenreRenBeauty", "Safe fallback: " + failure.getClass().getSimpleName());
      return passthrough(input);
    } finally {
      // The I420 copy belongs to this method; the output frames hold their own copied data, so it
      // is always released here.
      if (buffer != null) buffer.release();
    }
  }

  /**
   * Immutable settings snapshot: the six strengths are clamped to 0..1 with non-finite values
   * treated as 0, and filter is clamped to 0..4.
   */
  public static final class Config {
    public final float skin, bright, slim, eyes, nose, mouth;
    public final int filter;

    public Config(
        float skin, float bright, float slim, float eyes, float nose, float mouth, int filter) {
      this.skin = clamp(skin);
      this.bright = clamp(bright);
      this.slim = clamp(slim);
      this.eyes = clamp(eyes);
      this.nose = clamp(nose);
      this.mouth = clamp(mouth);
      this.filter = Math.max(0, Math.min(4, filter));
    }

    private static float clamp(float value) {
      if (!Float.isFinite(value)) return 0.0F;
      return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * True when a color filter is chosen or any face effect is above zero.
     */
    public boolean active() {
      return filter != 0 || faceBeauty();
    }

    public boolean faceBeauty() {
      return skin > 0 || bright > 0 || slim > 0 || eyes > 0 || nose > 0 || mouth > 0;
    }

    /**
     * Skin and brightness change pixel values only, so they are left out here; only these four
     * move the sample position.
     */
    public boolean reshape() {
      return slim > 0 || eyes > 0 || nose > 0 || mouth > 0;
    }
  }
}
