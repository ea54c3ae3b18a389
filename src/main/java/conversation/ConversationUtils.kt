/*
 * Unrelated helpers: an enum array as a list, a line break only when pretty printing, a one-thread
 * executor, and an XmlBuilder factory applying an optional init block.
 */
package conversation

import com.google.android.gms.common.util.concurrent.NamedThreadFactory
import xml.XmlBuilder
import xml.XmlFormat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ConversationUtils {
    fun createEnumEntries(entries: Array<Enum<*>>): List<Enum<*>> {
        return entries.asList()
    }
    fun lineBreak(options: XmlFormat): String =
        if (options.prettyPrint) System.lineSeparator() else ""

    fun newFirebaseExecutor(): ThreadPoolExecutor {
        // With zero core threads and an unbounded queue, at most one thread runs tasks in order.
        // It exits after 30 idle seconds.
        return ThreadPoolExecutor(0, 1, 30L,
                TimeUnit.SECONDS, LinkedBlockingQueue(),
                NamedThreadFactory("firebase-iid-executor"))
    }
    fun build(s: String, init: (XmlBuilder.() -> Unit)?): XmlBuilder {
        val xmlBuilder = XmlBuilder(s)
        init?.invoke(xmlBuilder)
        return xmlBuilder
    }
}
