// Stand-in for the camera library's Facing (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
