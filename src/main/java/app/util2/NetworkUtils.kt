/*
 * A singleton of helpers: a shared-flow factory that checks its arguments, builders that wrap a
 * suspending lambda into a start continuation, coroutine exception reporting, a media-uri test and
 * host canonicalization. Host text flows through canonicalizeHost. Text with a colon goes to
 * parseIpv6 and, for 16-byte results, then to getIpv6CompressedString; other text goes through IDN
 * conversion and containsInvalidHostnameAsciiCodes. Exception reporting runs each handler before
 * the current thread's uncaught-exception handler. As an ObjectFactory, create returns a new
 * TreeMap.
 */
package app.util2

import android.net.Uri
import buffering.BufferOverflow
import bytes.Buffer
import coroutinebase.BaseContinuation
import coroutinebase.InterceptableContinuation
import coroutinestart.ContextContinuation
import coroutinestart.ContextReceiverContinuation
import coroutinestart.EmptyContextContinuation
import coroutinestart.EmptyContextReceiverContinuation
import coroutinesupport.ExceptionHandlers
import coroutinesupport.Symbol
import flow.BufferedSharedFlow
import java.net.IDN
import java.net.InetAddress
import java.util.Arrays
import java.util.Locale
import java.util.TreeMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.internal.DiagnosticCoroutineContextException
import kotlinx.coroutines.internal.ExceptionSuccessfullyProcessed
import registry.HandlerRegistry

object NetworkUtils : ObjectFactory {
    @JvmField
    var handlerRegistry: HandlerRegistry? = null

    /**
     * Marker for an absent value.
     */
    @JvmField
    val NO_VALUE = Symbol("NO_VALUE")

    @JvmStatic
    fun <T : Any> createSharedFlow(
        replay: Int = 0,
        extraBufferCapacity: Int = 0,
        onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
    ): BufferedSharedFlow<T> {
        require(replay >= 0) { "replay cannot be negative, but was $replay" }
        require(extraBufferCapacity >= 0) { "extraBufferCapacity cannot be negative, but was $extraBufferCapacity" }
        // Rejects a buffer of size zero paired with any strategy other than SUSPEND.
        require(replay > 0 || extraBufferCapacity > 0 || onBufferOverflow == BufferOverflow.SUSPEND) {
            "replay or extraBufferCapacity must be positive with non-default onBufferOverflow strategy $onBufferOverflow"
        }
        // Example: replay Int.MAX_VALUE plus extraBufferCapacity 1 wraps to Int.MIN_VALUE, which
        // the next line turns into Int.MAX_VALUE; both inputs are already non-negative, so a
        // negative sum comes only from overflow.
        val bufferCapacity0 = replay + extraBufferCapacity
        val bufferCapacity = if (bufferCapacity0 < 0) Int.MAX_VALUE else bufferCapacity0 // coerce to MAX_VALUE on overflow
        val bufferOverflow = onBufferOverflow
        return BufferedSharedFlow(replay, bufferCapacity, bufferOverflow)
    }

    @JvmStatic
    fun <T> ((Continuation<T>) -> Any?).createCoroutine(
        completion: Continuation<T>
    ): Continuation<Unit> {

        // A lambda that is itself a BaseContinuation builds its own continuation through create;
        // any other function type is wrapped, and the wrapper kind depends on the completion's
        // context.
        return if (this is BaseContinuation)
            create(completion)
        else {
            // Compared by identity with the EmptyCoroutineContext object, so only that exact
            // instance takes the empty-context wrapper.
            val context = completion.context
            // Only a non-empty context is handed to the wrapper
            if (context === EmptyCoroutineContext)
                EmptyContextContinuation(this, completion)
            else
                ContextContinuation(completion, context, this)
        }
    }

    @JvmStatic
    fun <R, T> ((R, Continuation<T>) -> Any?).createCoroutine(
        receiver: R,
        completion: Continuation<T>
    ): Continuation<Unit> {

        // Same choice as the single-argument builder, with the receiver handed to create or to the
        // wrapper.
        return if (this is BaseContinuation)
            create(receiver, completion)
        else {
            val context = completion.context
            // Only a non-empty context is handed to the wrapper
            if (context === EmptyCoroutineContext)
                EmptyContextReceiverContinuation(this, receiver, completion)
            else
                ContextReceiverContinuation(completion, context, this, receiver)
        }
    }

    /**
     * Parses an IPv6 address, optionally ending in an IPv4 suffix, from inet[pos until limit].
     * Returns null if the text is not a valid address.
     */
    @JvmStatic
    fun parseIpv6(
        pos: Int,
        limit: Int,
        inet: String,
    ): InetAddress? {
        // b is the next byte to fill, pu the byte index just past the zero group reserved by '::'
        // (-1 if none), and pd the start of the current group's text.
        val address = ByteArray(16)
        var pu = -1
        var pd = -1
        var p = pos
        var b: Int = 0

        while (p < limit) {
            // Eight groups are already filled but text remains, so the address is too long.
            if (b == address.size) {
                return null
            }
            // '::' may appear once. It counts as at least one zero group, so b advances two bytes
            // before pu is recorded; the remaining zeros are inserted after the loop.
            if (p + 2 <= limit && inet.startsWith("::", p)) {
                if (pu != -1) {
                    return null
                }
                b += 2
                pu = b
                if (p + 2 == limit) {
                    break
                }
                pd = p + 2
            } else {
                // The first group needs no leading ':'; every later group must follow one, unless
                // a '.' shows the last group was really the start of a dotted IPv4 tail.
                if (b != 0) {
                    if (!inet.startsWith(":", p)) {
                        if (inet.startsWith(".", p)) {
                            // Decode an IPv4 suffix over the last group that was read
                            val pe = b - 2
                            var pc = pe
                            var ip = pd
                            var valid = false
                            suffix@ while (true) {
                                if (ip < limit) {
                                    if (pc == address.size) {
                                        break@suffix
                                    }
                                    if (pc != pe) {
                                        if (inet[ip] != '.') {
                                            break@suffix
                                        }
                                        ip++
                                    }
                                    var value = 0
                                    val p2 = ip
                                    while (ip < limit) {
                                        val c = inet[ip]
                                        if (c < '0' || c > '9') {
                                            break
                                        }
                                        // A digit after a leading 0 rejects the octet, e.g. "01";
                                        // a lone "0" is allowed.
                                        if (value == 0 && p2 != ip) {
                                            break@suffix
                                        }
                                        value = value * 10 + (c - '0')
                                        if (value > 0xFF) {
                                            break@suffix
                                        }
                                        ++ip
                                    }
                                    if (ip - p2 == 0) {
                                        break@suffix
                                    }
                                    address[pc++] = value.toByte()
                                } else {
                                    // Valid only when exactly four octets end the input; "1.2.3"
                                    // stops with pc = pe + 3 and fails.
                                    valid = pc == pe + 4
                                    break@suffix
                                }
                            }
                            if (!valid) {
                                return null
                            }
                            // Four bytes replaced the two-byte group at pe, so b moves two
                            // further; the IPv4 tail must end the text, hence the break.
                            b += 2
                            break
                        }
                        return null
                    }
                    ++p
                }
                pd = p
            }
            p = pd
            var groupValue = 0

            while (p < limit) {
                val hexDigit = Character.digit(inet[p], 16)
                if (hexDigit == -1) {
                    break
                }
                groupValue = (groupValue shl 4) + hexDigit
                ++p
            }

            val groupLength = p - pd
            // Empty groups, such as text ending in a single ':', and groups of five or more digits
            // are rejected; this also keeps groupValue within 16 bits.
            if (groupLength == 0 || groupLength > 4) {
                return null
            }

            address[b++] = (groupValue.ushr(8) and 0xff).toByte()
            address[b++] = (groupValue and 0xff).toByte()
        }
        // Fewer than eight groups is legal only with '::'. Example "1::2": bytes 0-1 hold 1, pu =
        // 4, bytes 4-5 hold 2 and b = 6; the copy moves bytes 4-5 to 14-15 and the fill zeros
        // indices 4 up to 14, giving 1:0:0:0:0:0:0:2.
        if (b != address.size) {
            if (pu == -1) {
                return null
            }
            System.arraycopy(address, pu, address, address.size - (b - pu), b - pu)
            Arrays.fill(address, pu, address.size - b + pu, 0.toByte())
        }

        return InetAddress.getByAddress(address)
    }

    @JvmStatic
    fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
        // Handlers run in order; a failure inside one is reported and the loop goes on to the
        // next.
        for (handler in ExceptionHandlers.handlers) {
            try {
                handler.handleException(context, exception)
            } catch (processed: ExceptionSuccessfullyProcessed) {
                return
            } catch (t: Throwable) {
                // A handler that rethrows the same exception passes it on unchanged; any other
                // failure is wrapped with the original kept as suppressed, so neither is lost.
                val handlerException = if (exception === t) {
                    exception
                } else {
                    RuntimeException("Exception while trying to handle coroutine exception", t).apply {
                        addSuppressed(exception)
                    }
                }
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler.uncaughtException(thread, handlerException)
            }
        }
        // After all handlers, the context is attached as a suppressed diagnostic and the original
        // goes to the current thread's uncaught-exception handler, which falls back to the
        // thread's group when none is set.
        try {
            exception.addSuppressed(DiagnosticCoroutineContextException(context))
        } catch (e: Throwable) {
            // Attaching the context is best effort
        }
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
    }

    /**
     * Returns the intercepted form of this continuation when it offers one.
     */
    @JvmStatic
    fun Continuation<Any?>.interceptContinuation(): Continuation<Any?> =
        (this as? InterceptableContinuation)?.intercepted() ?: this

    /*
     * Whether the uri is a content uri of the "media" authority.
     */
    @JvmStatic
    fun Uri?.isMediaStoreUri(): Boolean {
        return this != null && this.scheme == "content" &&
                this.authority == "media"
    }

    /**
     * Returns the canonical form of [host]: a compressed IPv6 literal, an IPv4 address or a
     * lower-case ASCII host name. Returns null if the host is invalid.
     */
    @JvmStatic
    fun canonicalizeHost(host: String): String? {
        // A host containing a colon is parsed as an IP address literal.
        if (host.contains(":")) {
            // Brackets are stripped only when both are present; "[::1]" is parsed over indices 1
            // until length - 1.
            val inetAddress = if (host.startsWith("[") && host.endsWith("]")) {
                // Handle an IPv6 expression
                parseIpv6(1, host.length - 1, host)
            } else {
                parseIpv6(0, host.length, host)
            } ?: return null

            val address = inetAddress.address

            return if (address.size == 16) {
                getIpv6CompressedString(address)
            } else if (address.size == 4) {
                inetAddress.hostAddress // An IPv4 address
            } else {
                throw AssertionError("Invalid IPv6 address: '$host'")
            }
        }

        try {
            // IDN.toASCII turns non-ASCII labels into their xn-- ASCII form and throws
            // IllegalArgumentException on labels it cannot convert; Locale.US keeps lower-casing
            // independent of the device locale.
            val result = IDN.toASCII(host).lowercase(Locale.US)
            if (result.isEmpty()) return null

            // Confirm that the IDN ToASCII result doesn't contain any illegal characters.
            return if (containsInvalidHostnameAsciiCodes(result)) {
                null
            } else result
        } catch (uee: IllegalArgumentException) {
            return null
        }
    }

    /**
     * Scans left to right and stops at the first forbidden character; an empty string passes.
     */
    private fun containsInvalidHostnameAsciiCodes(hostnameAscii: String): Boolean {
        for (i in 0 until hostnameAscii.length) {
            val c = hostnameAscii[i]
            // Control characters and DEL are not allowed.
            if (c.code <= '\u001f'.code || c.code >= '\u007f'.code) {
                return true
            }
            // Neither are space, "#", "%", "/", ":", "?", "@", "[", "\" and "]".
            if (" #%/:?@[\\]".indexOf(c) != -1) {
                return true
            }
        }
        return false
    }

    /** Encodes a 16-byte IPv6 address, writing the longest run of zero groups as '::'. */
    private fun getIpv6CompressedString(address: ByteArray): String {
        // Go through the address looking for the longest run of 0s. Each group is 2-bytes.
        // A run must be longer than one group.
        // If there are multiple equal runs, the first one is used.
        var longestRunOffset = -1
        // A length of zero means no run was found; longestRunOffset then stays -1, the writer
        // below never matches it, and all eight groups are printed.
        var longestRunLength = 0
        run {
            var i = 0
            while (i < address.size) {
                var currentRunOffset = i
                // Bytes are read in pairs from even offsets, so address[i + 1] stays within the 16
                // bytes.
                while (i < 16 && (address[i].toInt() == 0 && address[i + 1].toInt() == 0)) {
                    i += 2
                }
                val currentRunLength = i - currentRunOffset
                // Example 1:0:0:2:0:0:0:3 has a four-byte run at offset 2 and a six-byte run at
                // offset 8; the longer one wins, so longestRunOffset is 8 and longestRunLength is
                // 6.
                if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                    longestRunOffset = currentRunOffset
                    longestRunLength = currentRunLength
                }
                // Steps past the non-zero group that ended the run; after a run reaching the end,
                // i becomes 18 and the scan stops.
                i += 2
            }
        }

        // Emit each 2-byte group in hex, separated by ':'. The longest run of zeroes is '::'.
        val result = Buffer()
        var i = 0
        while (i < address.size) {
            // The first ':' of '::' is written here and the second comes from the next group's
            // separator, so ::1 becomes ':' then ':' plus the group.
            if (i == longestRunOffset) {
                result.writeByte(':'.code)
                i += longestRunLength
                // A run reaching the end has no next group to supply the second ':', so
                // 1:0:0:0:0:0:0:0 ends as 1 followed by '::' only through this write.
                if (i == 16) {
                    result.writeByte(':'.code)
                }
            } else {
                if (i > 0) {
                    result.writeByte(':'.code)
                }
                // Rebuilds the 16-bit group from two bytes, masking each with 0xff so negative
                // bytes do not sign-extend.
                val groupInt = (address[i].toInt() and 0xff) shl 8 or (address[i + 1].toInt() and 0xff)
                result.writeHex(groupInt.toLong())
                i += 2
            }
        }
        return result.readUtf8()
    }

    /**
     * Each call builds a new empty TreeMap with natural key ordering, so its keys must be mutually
     * comparable.
     */
    override fun create(): Any = TreeMap<Any, Any>()
}
