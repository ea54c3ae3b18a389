// Stand-in for the camera library's Flash (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
