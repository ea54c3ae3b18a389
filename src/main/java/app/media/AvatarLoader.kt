package app.media

/**
 * Built by the object graph over the image store and a cache of it, and handed to the
 * conversation list.
 */
class AvatarLoader(val imageStore: ImageStore, val imageCache: ImageCache)
