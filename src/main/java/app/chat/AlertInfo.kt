/*
 * Builds an XML info fragment from an alert's headline, sender, sender name, description, severity
 * and message type, escaping the headline, sender name, description and severity through
 * HtmlUtils.
 */
package app.chat

import app.text.HtmlUtils

class AlertInfo(val headline: String, val senderName: String, val description: String,
                val severity: String, val msgType: String?, val sender: String) {

    fun toXml(): String {
        return "<info><headline>${HtmlUtils.escape(headline)}</headline><sender>${sender}</sender>" +
                "<senderName>${HtmlUtils.escape(senderName)}</senderName><description>${HtmlUtils.escape(description)}</description><severity>${HtmlUtils.escape(severity)}</severity></info><msgType>$msgType</msgType>"
    }
}
