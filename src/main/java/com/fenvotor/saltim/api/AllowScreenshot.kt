package com.fenvotor.saltim.api

/**
 * An entry of the hello response as parsed; the app reads no member of it.
 */
class AllowScreenshot
