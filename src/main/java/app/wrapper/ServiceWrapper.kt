package app.wrapper

import app.lastactive.LastActiveService

/**
 * Exposes the given LastActiveService unchanged through its public service property.
 */
class ServiceWrapper (val service: LastActiveService)
