// Stand-in for the camera library's VideoCodec (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum VideoCodec {
    H_264
}
