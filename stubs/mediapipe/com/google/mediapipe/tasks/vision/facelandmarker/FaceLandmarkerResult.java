// Stand-in for MediaPipe's FaceLandmarkerResult (not served by the registries here).
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public final class FaceLandmarkerResult {
  private final List<List<NormalizedLandmark>> faceLandmarks;

  FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
    this.faceLandmarks = faceLandmarks;
  }

  /** One list of landmarks for each face found. */
  public List<List<NormalizedLandmark>> faceLandmarks() {
    return faceLandmarks;
  }
}
