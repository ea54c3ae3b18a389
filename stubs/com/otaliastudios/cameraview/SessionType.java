// Stand-in for the camera library's SessionType (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
