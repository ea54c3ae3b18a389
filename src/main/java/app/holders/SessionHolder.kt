/*
 * Wraps one MPopRepository, exposed read-only as the session.
 */
package app.holders

import app.mpop2.MPopRepository

class SessionHolder(val session: MPopRepository)
