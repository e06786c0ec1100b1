// Stand-in for MediaPipe's BaseOptions (not served by the registries here). The model path is
// taken but never loaded: the stand-in FaceLandmarker needs no model.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
  private BaseOptions() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setModelAssetPath(String modelAssetPath) {
      return this;
    }

    public BaseOptions build() {
      return new BaseOptions();
    }
  }
}
