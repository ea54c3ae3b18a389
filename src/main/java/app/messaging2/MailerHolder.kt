/*
 * Wraps one MessageSender, exposed read-only as mailerService.
 */
package app.messaging2

import app.messaging.MessageSender

class MailerHolder(val mailerService: MessageSender)
