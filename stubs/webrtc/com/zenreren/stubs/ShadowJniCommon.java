// Stand-in for WebRTC's native byte buffers (its .so files are built for Android and do not load on
// this JVM), as a Robolectric shadow of livekit.org.webrtc.JniCommon.
package com.zenreren.stubs;

import java.nio.ByteBuffer;

import livekit.org.webrtc.JniCommon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniCommon.class)
public class ShadowJniCommon {
  @Implementation
  protected static ByteBuffer nativeAllocateByteBuffer(int size) {
    return ByteBuffer.allocateDirect(size);
  }

  @Implementation
  protected static void nativeFreeByteBuffer(ByteBuffer buffer) {
    // The JVM frees a direct buffer once nothing refers to it.
  }
}
