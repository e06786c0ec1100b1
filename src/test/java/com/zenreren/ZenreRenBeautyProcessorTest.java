/*
 * Tests drive the one registered beauty processor with synthetic I420 frames and check the planes
 * it returns pixel by pixel. The frame builders draw a striped dark background with a
 * skin-coloured box. The face detector takes that box as the face, and the processor turns it into
 * the ellipse given by the constants. Face effects depend on a detection that runs apart from
 * `process`. `settle` therefore starts one, waits on the processor's private busy flag, and only
 * then takes the frame whose result is checked. The processor and its settings are shared across
 * tests, so each test first calls `update`.
 */
package com.zenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import livekit.org.webrtc.JavaI420Buffer;
import livekit.org.webrtc.VideoFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the processor as the app and react-native-webrtc do. It is one shared instance, so each
 * test sets its own settings and uses frame sizes of its own, which start detection afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenreRenBeautyProcessorTest {
  /** The skin-coloured face box that {@link #frame} draws, and the ellipse the processor makes. */
  private static final int LEFT = 40, TOP = 40, FACE_WIDTH = 120, FACE_HEIGHT = 140;
  /**
   * The ellipse is centred on the box, at 40 + 120/2 = 100 and 40 + 140/2 = 110. Its half-axes are
   * 120 × 0.57 = 68.4 and 140 × 0.58 = 81.2.
   */
  private static final float CENTER_X = 100, CENTER_Y = 110;
  private static final float AXIS_X = FACE_WIDTH * 0.57F, AXIS_Y = FACE_HEIGHT * 0.58F;

  private VideoFrameProcessor processor;

  @Before
  public void register() {
    ZenreRenBeautyProcessor.register(RuntimeEnvironment.getApplication());
    processor = ProcessorProvider.getProcessor("zenreren-beauty");
  }

  /** A dark frame with a skin-coloured box, both striped in luma so that smoothing shows. */
  private static VideoFrame frame(int width, int height, int rotation, int boxWidth, int boxHeight) {
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // The stripe alternates in 2x2 blocks, so luma is 157 or 165 inside the box and 12 or 20
        // outside.
        int stripe = ((x / 2 + y / 2) & 1) == 0 ? 4 : -4;
        int base = inBox(x, y, boxWidth, boxHeight) ? 161 : 16;
        buffer.getDataY().put(y * buffer.getStrideY() + x, (byte) (base + stripe));
      }
    }
    for (int y = 0; y < (height + 1) / 2; y++) {
      for (int x = 0; x < (width + 1) / 2; x++) {
        // Each chroma sample takes the box test at its top-left luma pixel, so U 105 and V 155
        // mark skin and 128 is neutral.
        boolean skin = inBox(x * 2, y * 2, boxWidth, boxHeight);
        buffer.getDataU().put(y * buffer.getStrideU() + x, (byte) (skin ? 105 : 128));
        buffer.getDataV().put(y * buffer.getStrideV() + x, (byte) (skin ? 155 : 128));
      }
    }
    return new VideoFrame(buffer, rotation, 1000L);
  }

  private static boolean inBox(int x, int y, int boxWidth, int boxHeight) {
    return x >= LEFT && x < LEFT + boxWidth && y >= TOP && y < TOP + boxHeight;
  }

  private static VideoFrame face(int width, int height, int rotation) {
    return frame(width, height, rotation, FACE_WIDTH, FACE_HEIGHT);
  }

  /**
   * Copies each plane into a packed array of unsigned values and releases the I420 buffer `toI420`
   * made.
   */
  private static int[][] planes(VideoFrame frame) {
    VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
    int width = buffer.getWidth();
    int height = buffer.getHeight();
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    int[][] planes = {
      read(buffer.getDataY(), buffer.getStrideY(), width, height),
      read(buffer.getDataU(), buffer.getStrideU(), chromaWidth, chromaHeight),
      read(buffer.getDataV(), buffer.getStrideV(), chromaWidth, chromaHeight)
    };
    buffer.release();
    return planes;
  }

  private static int[] read(ByteBuffer data, int stride, int width, int height) {
    int[] plane = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Masking with 0xFF turns the signed byte into 0 to 255.
        plane[y * width + x] = data.get(y * stride + x) & 0xFF;
      }
    }
    return plane;
  }

  /**
   * Polls the processor's private `detectionBusy` flag by reflection, every 10 ms for up to about
   * 10 seconds, and fails if detection is still running.
   */
  private void awaitDetection() throws Exception {
    Field field = ZenreRenBeautyProcessor.class.getDeclaredField("detectionBusy");
    field.setAccessible(true);
    AtomicBoolean busy = (AtomicBoolean) field.get(processor);
    for (int i = 0; i < 1000 && busy.get(); i++) {
      Thread.sleep(10);
    }
    assertFalse("detection did not finish", busy.get());
  }

  /** Runs a detection on the frame, then returns what the processor makes of it with its result. */
  private VideoFrame settle(VideoFrame input) throws Exception {
    // Waiting first keeps the next `process` from skipping detection while an earlier one runs.
    // The first output is released unchecked, and the second `process` sees the landmarks of this
    // frame.
    awaitDetection();
    processor.process(input, null).release();
    awaitDetection();
    return processor.process(input, null);
  }

  /**
   * The result is below 1 inside the face ellipse, 1 on its edge and above 1 outside it.
   */
  private static float ellipse(int x, int y) {
    float dx = (x - CENTER_X) / AXIS_X;
    float dy = (y - CENTER_Y) / AXIS_Y;
    return dx * dx + dy * dy;
  }

  @Test
  public void registerSharesOneInstanceUnderItsName() {
    assertTrue(processor instanceof ZenreRenBeautyProcessor);
    assertSame(processor, ProcessorProvider.getProcessor("zenreren-beauty"));
  }

  @Test
  public void settingsAreClampedAndClassified() {
    ZenreRenBeautyProcessor.Config config =
        new ZenreRenBeautyProcessor.Config(
            2F, -1F, Float.NaN, Float.POSITIVE_INFINITY, 0.5F, Float.NEGATIVE_INFINITY, 9);
    // Values above 1 clamp to 1, while negatives, NaN and both infinities become 0. The filter is
    // held to 0 to 4, so 9 gives 4 and -3 gives 0.
    assertEquals(1F, config.skin, 0F);
    assertEquals(0F, config.bright, 0F);
    assertEquals(0F, config.slim, 0F);
    assertEquals(0F, config.eyes, 0F);
    assertEquals(0.5F, config.nose, 0F);
    assertEquals(0F, config.mouth, 0F);
    assertEquals(4, config.filter);
    assertEquals(0, new ZenreRenBeautyProcessor.Config(0, 0, 0, 0, 0, 0, -3).filter);

    // All zeros is inactive. A filter alone is active but is no face beauty, brightening is face
    // beauty without reshaping, and mouth alone counts as reshaping.
    assertFalse(new ZenreRenBeautyProcessor.Config(0, 0, 0, 0, 0, 0, 0).active());
    ZenreRenBeautyProcessor.Config filter = new ZenreRenBeautyProcessor.Config(0, 0, 0, 0, 0, 0, 2);
    assertTrue(filter.active());
    assertFalse(filter.faceBeauty());
    ZenreRenBeautyProcessor.Config bright = new ZenreRenBeautyProcessor.Config(0, 1, 0, 0, 0, 0, 0);
    assertTrue(bright.active());
    assertTrue(bright.faceBeauty());
    assertFalse(bright.reshape());
    assertTrue(new ZenreRenBeautyProcessor.Config(0, 0, 0, 0, 0, 0.1F, 0).reshape());
  }

  @Test
  public void inactiveSettingsPassTheFrameThroughRetained() {
    ZenreRenBeautyProcessor.update(0, 0, 0, 0, 0, 0, 0);
    AtomicBoolean freed = new AtomicBoolean(false);
    // The release callback records when the last reference to the wrapped buffer goes.
    JavaI420Buffer buffer =
        JavaI420Buffer.wrap(16, 16, ByteBuffer.allocateDirect(256), 16,
            ByteBuffer.allocateDirect(64), 8, ByteBuffer.allocateDirect(64), 8,
            () -> freed.set(true));
    VideoFrame input = new VideoFrame(buffer, 0, 5L);
    VideoFrame output = processor.process(input, null);
    assertSame(input, output);
    // Releasing the input does not free the buffer, so the same frame came back with a reference
    // added for the caller.
    input.release();
    assertFalse(freed.get());
    output.release();
    assertTrue(freed.get());
  }

  @Test
  public void colourFiltersOffsetEachPlaneClamped() {
    int[][] offsets = {{5, -7, 9}, {0, 9, -7}, {3, -2, 9}, {-11, 5, 4}};
    JavaI420Buffer buffer = JavaI420Buffer.allocate(64, 48);
    ByteBuffer[] data = {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()};
    for (ByteBuffer plane : data) {
      for (int i = 0; i < plane.capacity(); i++) {
        // The byte cast wraps `i * 7`, so the planes hold values near 0 and 255. For example, i =
        // 37 gives 259, stored as 3.
        plane.put(i, (byte) (i * 7));
      }
    }
    VideoFrame input = new VideoFrame(buffer, 90, 77L);
    int[][] before = planes(input);
    for (int mode = 1; mode <= 4; mode++) {
      ZenreRenBeautyProcessor.update(0, 0, 0, 0, 0, 0, mode);
      VideoFrame output = processor.process(input, null);
      assertEquals(64, output.getBuffer().getWidth());
      assertEquals(48, output.getBuffer().getHeight());
      assertEquals(90, output.getRotation());
      assertEquals(77L, output.getTimestampNs());
      int[][] after = planes(output);
      for (int plane = 0; plane < 3; plane++) {
        for (int i = 0; i < before[plane].length; i++) {
          // Each value is offset by its mode and plane, then held to 0 to 255. Mode 1 turns 253 in
          // Y into 255, not 258.
          int expected = Math.max(0, Math.min(255, before[plane][i] + offsets[mode - 1][plane]));
          assertEquals("mode " + mode + " plane " + plane, expected, after[plane][i]);
        }
      }
      output.release();
    }
  }

  @Test
  public void faceIsFoundWhereItIsAndDroppedOnChange() throws Exception {
    ZenreRenBeautyProcessor.update(0, 1, 0, 0, 0, 0, 0);
    // Brightening marks where the processor puts the face; (220, 130) mirrors its centre.
    int center = 110 * 320 + 100;
    // The point (220, 130) is (100, 110) reflected through the frame's centre (160, 120), where a
    // face misplaced under rotation 180 would land.
    int mirror = 130 * 320 + 220;
    for (int rotation : new int[] {0, 180}) {
      VideoFrame input = face(320, 240, rotation);
      int[] before = planes(input)[0];
      int[] after = planes(settle(input))[0];
      assertEquals("rotation " + rotation, before[center] + 17, after[center]);
      assertEquals("rotation " + rotation, before[mirror], after[mirror]);
    }
    // A new rotation, then a new size: the old landmarks go, and a frame with no face is left as is.
    VideoFrame rotated = frame(320, 240, 0, 0, 0);
    assertSame(rotated, processor.process(rotated, null));
    settle(face(320, 240, 0));
    VideoFrame resized = frame(320, 180, 0, 0, 0);
    assertSame(resized, processor.process(resized, null));
  }

  @Test
  public void smoothingAndBrighteningStayInsideTheFaceEllipse() throws Exception {
    ZenreRenBeautyProcessor.update(1, 1, 0, 0, 0, 0, 0);
    VideoFrame input = face(256, 240, 0);
    int[] before = planes(input)[0];
    int[] after = planes(settle(input))[0];
    // At the centre 157 with neighbours of 165 smooths to 160, then brightens by 17.
    assertEquals(177, after[110 * 256 + 100]);
    for (int y = 0; y < 240; y++) {
      for (int x = 0; x < 256; x++) {
        int i = y * 256 + x;
        // Pixels with values between 1.0 and 1.2 lie near the edge and are left unchecked.
        if (ellipse(x, y) < 1.0F) {
          assertNotEquals("inside at " + x + "," + y, before[i], after[i]);
        } else if (ellipse(x, y) > 1.2F) {
          assertEquals("outside at " + x + "," + y, before[i], after[i]);
        }
      }
    }
  }

  @Test
  public void reshapingMovesOnlyPixelsInsideTheFace() throws Exception {
    // Each row turns on one of slim, eyes, nose and mouth alone.
    float[][] settings = {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {0, 0, 0, 1}};
    // The new width of 248 restarts detection; slim is set so that the settled frame already
    // carries landmarks.
    VideoFrame input = face(248, 240, 0);
    int[] before = planes(input)[0];
    ZenreRenBeautyProcessor.update(0, 0, 1, 0, 0, 0, 0);
    settle(input).release();
    for (float[] amount : settings) {
      ZenreRenBeautyProcessor.update(0, 0, amount[0], amount[1], amount[2], amount[3], 0);
      int[] after = planes(processor.process(input, null))[0];
      int moved = 0;
      for (int y = 0; y < 240; y++) {
        for (int x = 0; x < 248; x++) {
          int i = y * 248 + x;
          if (ellipse(x, y) > 1.2F) {
            assertEquals("outside at " + x + "," + y, before[i], after[i]);
          } else if (before[i] != after[i]) {
            moved++;
          }
        }
      }
      assertTrue("nothing moved with " + Arrays.toString(amount), moved > 0);
    }
  }

  @Test
  public void wideFramesAreScaledTo640WithAnEvenHeight() {
    ZenreRenBeautyProcessor.update(0, 0, 0, 0, 0, 0, 1);
    // A filter of 1 adds 5 to luma, so every pixel of the downscaled output should read 105.
    JavaI420Buffer buffer = JavaI420Buffer.allocate(1280, 721);
    for (int i = 0; i < 1280 * 721; i++) {
      buffer.getDataY().put(i, (byte) 100);
    }
    VideoFrame output = processor.process(new VideoFrame(buffer, 0, 1L), null);
    assertEquals(640, output.getBuffer().getWidth());
    assertEquals(362, output.getBuffer().getHeight());
    for (int value : planes(output)[0]) {
      assertEquals(105, value);
    }
  }

  @Test
  public void noFaceOrATinyFaceGetsTheFilterAloneOrNothing() throws Exception {
    // A dark frame has no face; a 30 px face gives axes of 17 px, under 25.
    VideoFrame[] inputs = {frame(240, 224, 0, 0, 0), frame(232, 224, 0, 30, 30)};
    for (VideoFrame input : inputs) {
      int[] before = planes(input)[0];
      // Brightening is asked for, but with no usable face only the filter's +5 reaches luma.
      ZenreRenBeautyProcessor.update(0, 1, 0, 0, 0, 0, 1);
      int[] after = planes(settle(input))[0];
      for (int i = 0; i < before.length; i++) {
        assertEquals(before[i] + 5, after[i]);
      }
      ZenreRenBeautyProcessor.update(0, 1, 0, 0, 0, 0, 0);
      // Without a filter or a face, the settings have nothing to apply, so the input comes back as
      // the same frame.
      assertSame(input, processor.process(input, null));
    }
  }
}
