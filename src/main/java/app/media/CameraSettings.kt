package app.media

/**
 * Camera and capture settings handed to the file service by the object graph. It keeps no state.
 */
class CameraSettings
