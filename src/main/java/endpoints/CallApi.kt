package endpoints

/** The portal's call endpoints, as ApiModule provides them; no caller sends a request through it. */
interface CallApi
