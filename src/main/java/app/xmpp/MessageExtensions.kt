/*
 * Kotlin extensions on Smack messages that attach, find and test the app's XMPP extension
 * elements. Each getter or test matches an extension by element name and namespace. Getters return
 * null when the element is absent, and tests report presence without reading its content.
 * MessageExtensions forwards to the same functions as static methods for callers that pass the
 * message as an argument.
 */
package app.xmpp

import app.olm.OlmMessageUtils
import app.util3.JidUtils
import chat.ext.BurnExtension
import chat.ext.GroupChatExtension
import chat.ext.MessageSession
import chat.ext.MetaElement
import chat.ext.MpopExtension
import chat.ext.RequestExtension
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation

/**
 * Builds a burn element carrying the burn time and adds it to the message's extensions.
 */
fun Message.addBurnExtension(burnTime: Int) {
    val burnExtension = BurnExtension.MessageBuilder()
        .apply { burn = burnTime }
        .build()
    addExtension(burnExtension)
}

/**
 * Unlike its neighbours, this is a plain function taking the message as its last argument, not an
 * extension.
 */
fun addEditedTimeExtension(editedTime: String, message: Message) {
    val messageEditExtension = MessageSession().apply {
        this.editedTime = editedTime
    }
    message.addExtension(messageEditExtension)
}

fun Message.addMetaExtension(correlationId: String, handle: String, critical: Boolean) {
    val metaElement = MetaElement().apply {
        this.correlationId = correlationId
        this.handle = handle
        this.critical = critical
    }
    addExtension(metaElement)
}

/**
 * Each address is turned into a string with toString, and the whole list is attached in one mpop
 * element tagged "sent".
 */
fun Message.addAddressesExtension(addresses: List<*>) {
    addExtension(MpopExtension(addresses.map { it.toString() }, "sent"))
}

/**
 * Bodies are removed in three passes: first the "en" language, then each language listed in
 * bodyLanguages, then each body object still in bodies.
 */
fun Message.removeAllBodies() {
    // remove the "en" body
    removeBody("en")

    // remove non default body
    bodyLanguages.forEach {
        removeBody(it)
    }

    // remove other not added bodies
    bodies.forEach {
        removeBody(it)
    }
}

fun Message.getBurnExtension(): BurnExtension? {
    // The element type is inferred from the declared return type. A matching element of another
    // class would fail at the cast.
    return getExtension("burn", "urn:xmpp:saltim:burn")
}

fun Message.getDelayInformation(): DelayInformation? {
    return getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE)
}

fun Message.getGroupChatExtension(): GroupChatExtension? {
    return getExtension("groupchat", "urn:xmpp:saltspace")
}

fun Message.getGActionExtension(): RequestExtension? {
    return getExtension("gaction", "urn:xmpp:saltspace")
}

/**
 * Unlike the saltspace elements, the edit element is looked up under the "jabber:client"
 * namespace.
 */
fun Message.getMessageEditExtension(): MessageSession? {
    return getExtension("messageEdit", "jabber:client")
}

fun Message.getMetaExtension(): MetaElement? {
    // groupchat, gaction, mpop and meta all share the "urn:xmpp:saltspace" namespace, so only the
    // element name tells them apart.
    return getExtension("meta", "urn:xmpp:saltspace")
}

fun Message.getSenderJid(): String {
    // The from address, or null when it is absent, is passed as a string to
    // JidUtils.stripResource.
    return JidUtils.stripResource(from?.toString())
}

fun Message.hasBurnExtension(): Boolean {
    return hasExtension("burn", "urn:xmpp:saltim:burn")
}

fun Message.hasReceivedReceipt(): Boolean {
    // Presence of the receipts "received" element only; no id inside it is read.
    return hasExtension("received", "urn:xmpp:receipts")
}

fun Message.hasChatEventExtension(): Boolean {
    return hasExtension("chat-event", "urn:xmpp:saltim:chat-event")
}

fun Message.hasGActionExtension(): Boolean {
    return hasExtension("gaction", "urn:xmpp:saltspace")
}

fun Message.hasAddressesExtension(): Boolean {
    return hasExtension("addresses", "http://jabber.org/protocol/address")
}

fun Message.hasMpopExtension(): Boolean {
    return hasExtension("mpop", "urn:xmpp:saltspace")
}

fun Message.hasMetaExtension(): Boolean {
    return hasExtension("meta", "urn:xmpp:saltspace")
}

fun Message.hasReadExtension(): Boolean {
    return hasExtension("read", "urn:xmpp:saltim:read")
}

fun Message.isEmptyBody(): Boolean {
    // Returns whatever OlmMessageUtils.isErrorMessage reports for the body text.
    return OlmMessageUtils.isErrorMessage(body)
}

/**
 * The functions above for callers that name them through MessageExtensions, with the message as
 * first argument.
 */
object MessageExtensions {
    /**
     * With JvmStatic, Java code calls these as static methods on MessageExtensions, not through
     * INSTANCE.
     */
    @JvmStatic fun addBurnExtension(message: Message, burnTime: Int) = message.addBurnExtension(burnTime)
    /**
     * Keeps the top-level function's argument order, edited time first, unlike the other
     * forwarders.
     */
    @JvmStatic fun addEditedTimeExtension(editedTime: String, message: Message) =
        app.xmpp.addEditedTimeExtension(editedTime, message)
    @JvmStatic fun addMetaExtension(message: Message, correlationId: String, handle: String, critical: Boolean) =
        message.addMetaExtension(correlationId, handle, critical)
    @JvmStatic fun addAddressesExtension(message: Message, addresses: List<*>) = message.addAddressesExtension(addresses)
    @JvmStatic fun removeAllBodies(message: Message) = message.removeAllBodies()
    @JvmStatic fun getBurnExtension(message: Message) = message.getBurnExtension()
    @JvmStatic fun getDelayInformation(message: Message) = message.getDelayInformation()
    @JvmStatic fun getGroupChatExtension(message: Message) = message.getGroupChatExtension()
    @JvmStatic fun getGActionExtension(message: Message) = message.getGActionExtension()
    @JvmStatic fun getMessageEditExtension(message: Message) = message.getMessageEditExtension()
    @JvmStatic fun getMetaExtension(message: Message) = message.getMetaExtension()
    @JvmStatic fun getSenderJid(message: Message) = message.getSenderJid()
    @JvmStatic fun hasBurnExtension(message: Message) = message.hasBurnExtension()
    @JvmStatic fun hasReceivedReceipt(message: Message) = message.hasReceivedReceipt()
    @JvmStatic fun hasChatEventExtension(message: Message) = message.hasChatEventExtension()
    @JvmStatic fun hasGActionExtension(message: Message) = message.hasGActionExtension()
    @JvmStatic fun hasAddressesExtension(message: Message) = message.hasAddressesExtension()
    @JvmStatic fun hasMpopExtension(message: Message) = message.hasMpopExtension()
    @JvmStatic fun hasMetaExtension(message: Message) = message.hasMetaExtension()
    @JvmStatic fun hasReadExtension(message: Message) = message.hasReadExtension()
    @JvmStatic fun isEmptyBody(message: Message) = message.isEmptyBody()
}
