package app.annotations

/** Marks a member that other parts of the app call from outside its own package. */
@Retention(AnnotationRetention.SOURCE)
annotation class PublicApi
