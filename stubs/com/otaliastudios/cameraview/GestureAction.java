// Stand-in for the camera library's GestureAction (1.x API; no camera device is available here).
package com.otaliastudios.cameraview;

public enum GestureAction {
    ZOOM, FOCUS_WITH_MARKER
}
