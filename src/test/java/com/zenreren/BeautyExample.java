/*
 * Runs recorded camera footage through the beauty processor outside a device so its output can be
 * inspected. It reads I420 frames from the file in the `frames` property. It sets the shared
 * processor's seven settings from the `beauty` property. It hands each frame to
 * react-native-webrtc's camera-side wrapper, whose sink writes the result's planes, without row
 * padding, to the file in `out`. The processor must be registered and updated, and the sink set,
 * before the first frame is fed in.
 */
package com.zenreren;

import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import livekit.org.webrtc.JavaI420Buffer;
import livekit.org.webrtc.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part: registers the processor as the app does, then feeds raw I420 frames
 * through react-native-webrtc's VideoEffectProcessor as the camera would, and writes what comes
 * out. Run as the README says:
 * mvn test -Dtest=BeautyExample -Dframes=IN.yuv -Dsize=WxH -Drotation=DEG
 * -Dbeauty=SKIN,BRIGHT,SLIM,EYES,NOSE,MOUTH,FILTER -Dout=OUT.yuv
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyExample {
  @Test
  public void run() throws Exception {
    // The size must be given as, for example, "640x480"; without the property, `split` is called
    // on null and the run fails.
    String[] size = System.getProperty("size").split("x");
    int width = Integer.parseInt(size[0]);
    int height = Integer.parseInt(size[1]);
    int rotation = Integer.parseInt(System.getProperty("rotation", "0"));
    // Six float amounts are followed by a filter number, so fewer than seven entries fail when
    // indexed below.
    String[] beauty = System.getProperty("beauty", "0,0,0,0,0,0,0").split(",");

    ZenreRenBeautyProcessor.register(RuntimeEnvironment.getApplication());
    // The lookup comes after `register`, which puts the processor under this name.
    VideoFrameProcessor processor = ProcessorProvider.getProcessor("zenreren-beauty");
    ZenreRenBeautyProcessor.update(
        Float.parseFloat(beauty[0]),
        Float.parseFloat(beauty[1]),
        Float.parseFloat(beauty[2]),
        Float.parseFloat(beauty[3]),
        Float.parseFloat(beauty[4]),
        Float.parseFloat(beauty[5]),
        Integer.parseInt(beauty[6]));
    VideoEffectProcessor camera =
        new VideoEffectProcessor(Collections.singletonList(processor), null);

    // Chroma planes are half size, rounded up: 641x481 gives 321x241, so one 640x480 frame is
    // 307200 + 2 × 76800 = 460800 bytes.
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    byte[] raw = new byte[width * height + 2 * chromaWidth * chromaHeight];
    try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("frames")));
        OutputStream out =
            new BufferedOutputStream(new FileOutputStream(System.getProperty("out")))) {
      // A one-element array lets the sink lambda count frames, since it may only capture
      // effectively final locals.
      int[] index = {0};
      camera.setSink(
          frame -> {
            // `toI420` yields a buffer of its own, released in the finally block even when a write
            // fails.
            VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
            try {
              int w = buffer.getWidth();
              int h = buffer.getHeight();
              // Planes are written at the output's own size, which can differ from the input's, so
              // the printed line gives the size to read the file with.
              write(out, buffer.getDataY(), buffer.getStrideY(), w, h);
              write(out, buffer.getDataU(), buffer.getStrideU(), (w + 1) / 2, (h + 1) / 2);
              write(out, buffer.getDataV(), buffer.getStrideV(), (w + 1) / 2, (h + 1) / 2);
              System.out.println(index[0]++ + " " + w + "x" + h + " " + frame.getRotation());
            } catch (IOException failure) {
              // The sink cannot throw checked exceptions, so the IOException is rethrown
              // unchecked.
              throw new RuntimeException(failure);
            } finally {
              buffer.release();
            }
          });
      long timestampNs = 0;
      while (in.available() > 0) {
        // A trailing partial frame makes `readFully` throw EOFException.
        in.readFully(raw);
        // The file holds Y, then U, then V back to back; `raw` is reused, but each frame gets its
        // own buffer.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        buffer.getDataY().put(raw, 0, width * height);
        buffer.getDataU().put(raw, width * height, chromaWidth * chromaHeight);
        buffer.getDataV().put(raw, width * height + chromaWidth * chromaHeight, chromaWidth * chromaHeight);
        VideoFrame frame = new VideoFrame(buffer, rotation, timestampNs);
        camera.onFrameCaptured(frame);
        frame.release();
        // A camera sends about 30 frames a second.
        Thread.sleep(33);
        // 33333333 ns is a thirtieth of a second, so timestamps advance at 30 frames a second.
        timestampNs += 33_333_333L;
      }
    }
  }

  /**
   * Copies `width` bytes from the start of each row, skipping any stride padding; it moves the
   * plane's position as it goes.
   */
  private static void write(OutputStream out, ByteBuffer plane, int stride, int width, int height)
      throws IOException {
    byte[] row = new byte[width];
    for (int y = 0; y < height; y++) {
      plane.position(y * stride);
      plane.get(row);
      out.write(row);
    }
  }
}
