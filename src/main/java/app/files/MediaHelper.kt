package app.files

/**
 * Media helper handed to the text utilities and the camera and forward view models. It keeps no
 * state, so each user may get its own instance.
 */
class MediaHelper
