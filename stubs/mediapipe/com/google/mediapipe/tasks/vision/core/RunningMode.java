// Stand-in for MediaPipe's RunningMode (not served by the registries here).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
  VIDEO
}
