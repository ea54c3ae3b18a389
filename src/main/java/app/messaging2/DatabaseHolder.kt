/*
 * Wraps one MessageRepository, exposed read-only as the database.
 */
package app.messaging2

import app.messages.MessageRepository

class DatabaseHolder(val database: MessageRepository)
