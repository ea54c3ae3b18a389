package app.media

/**
 * Built by the object graph over the image store, and handed to the conversation list.
 */
class ImageCache(val imageStore: ImageStore)
