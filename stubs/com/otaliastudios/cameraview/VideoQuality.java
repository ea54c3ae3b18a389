// Stand-in for the camera library's VideoQuality (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum VideoQuality {
    MAX_QVGA, MAX_480P, MAX_720P, MAX_1080P, MAX_2160P, HIGHEST
}
