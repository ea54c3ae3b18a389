// Stand-in for the camera library's Gesture (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH, TAP
}
