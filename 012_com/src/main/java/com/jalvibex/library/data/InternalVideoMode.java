/*
 * Pairs each internal video mode with its public VideoMode value and answers whether a mode has
 * video or captures it with the keyboard; UnityOpenGl has no public counterpart.
 */
package com.jalvibex.library.data;

/**
 * The internal video mode for SDK internal usage only
 */
public enum InternalVideoMode {

    None(VideoMode.None),
    V1(VideoMode.V1),
    V2(VideoMode.V2),
    UnityOpenGl(null),
    V3(VideoMode.V3),
    V4(VideoMode.V4);

  private static final InternalVideoMode sPixelCopyReplacement = InternalVideoMode.V1;
  private final VideoMode mPublicMode;

  InternalVideoMode(VideoMode publicMode) {

    mPublicMode = publicMode;
  }

  public boolean hasVideo() {

    return (this != None);
  }

  public boolean capturesVideoWithKeyboard() {

    return (this == InternalVideoMode.V2);
  }

  /**
   * Scans in declaration order and returns the first match. A null argument matches UnityOpenGl,
   * and a value that matches nothing gives null.
   */
  public static InternalVideoMode getByVideoMode(VideoMode videoMode) {

    for (InternalVideoMode videoModeType : values()) {
      if (videoModeType.mPublicMode == videoMode) {
        return videoModeType;
      }
    }

    return null;
  }
}
