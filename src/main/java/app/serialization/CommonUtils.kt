package app.serialization

import appender.BaseAppender
import appender.PlainAppender
import encoder.DefaultEncoder
import files.FilePath
import java.io.FileNotFoundException
import java.io.IOException
import layout.DefaultLayout
import platform.Platform
import registry.NestedComponentRegistry
import report.Reporter
import ssl.KeyManagerFactorySpec
import ssl.KeyStoreSpec
import ssl.SecureRandomSpec
import ssl.SslComponent
import ssl.SslConfiguration
import ssl.SslParameters
import ssl.TrustManagerFactorySpec
import storage.FileStore

/**
 * Stateless helpers, so every member is reachable as a static from Java.
 */
object CommonUtils {

    /**
     * Registers the default class of each nested component, keyed by the host class and
     * the property name.
     */
    @JvmStatic
    fun registerAdapters(registry: NestedComponentRegistry) {
        registry.add(BaseAppender::class.java, "layout", DefaultLayout::class.java)
        registry.add(PlainAppender::class.java, "layout", DefaultLayout::class.java)
        registry.add(BaseAppender::class.java, "encoder", DefaultEncoder::class.java)
        registry.add(PlainAppender::class.java, "encoder", DefaultEncoder::class.java)
        // keyStore and trustStore both default to KeyStoreSpec, and each appender class is
        // registered separately.
        registry.add(SslComponent::class.java, "ssl", SslConfiguration::class.java)
        registry.add(SslConfiguration::class.java, "parameters", SslParameters::class.java)
        registry.add(SslConfiguration::class.java, "keyStore", KeyStoreSpec::class.java)
        registry.add(SslConfiguration::class.java, "trustStore", KeyStoreSpec::class.java)
        registry.add(SslConfiguration::class.java, "keyManagerFactory", KeyManagerFactorySpec::class.java)
        registry.add(SslConfiguration::class.java, "trustManagerFactory", TrustManagerFactorySpec::class.java)
        registry.add(SslConfiguration::class.java, "secureRandom", SecureRandomSpec::class.java)
    }

    /**
     * Adds [exception] to the suppressed exceptions of [primary], unless both are the
     * same throwable.
     *
     * @param primary the throwable to receive the suppressed one
     */
    @JvmStatic
    fun addSuppressedException(primary: Throwable, exception: Throwable) {
        // A throwable cannot suppress itself, and Throwable.addSuppressed rejects that with
        // IllegalArgumentException.
        if (primary === exception) return
        Platform.current.addSuppressed(primary, exception)
    }

    /**
     * Creates the string representation of the o parameter and appends it to
     * the builder parameter. Arrays are written element by element.
     *
     * @param builder the stringbuilder
     * @param o the object to be appended to the StringBuilder
     * @param map HashMap to detect recursive references inside arrays
     */
    @JvmStatic
    fun appendValue(builder: StringBuilder, o: Any?, map: HashMap<Any, Any?>) {
        if (o == null) {
            builder.append("null")
        } else {
            // A throwing toString() is reported and replaced by a marker, so one bad argument
            // never aborts the whole message.
            if (!o.javaClass.isArray) {
                try {
                    builder.append(o.toString())
                } catch (e: Throwable) {
                    Reporter.report("SLF4J: Failed toString() invocation on an object of type [${o.javaClass.name}]", e)
                    builder.append("[FAILED toString()]")
                }

            } else if (o is BooleanArray) {
                builder.append('[')

                // Each primitive array prints as "[1, 2, 3]", and an empty one prints as "[]".
                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is ByteArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is CharArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is ShortArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is IntArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is LongArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is FloatArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else if (o is DoubleArray) {
                builder.append('[')

                for (i in 0 until o.size) {
                    builder.append(o[i])
                    if (i != o.size - 1)
                        builder.append(", ")
                }

                builder.append(']')
            } else {
                // Every primitive array type is handled above, so only object arrays reach this
                // cast.
                val oArray = o as Array<Any?>
                builder.append('[')
                // The map holds the arrays currently being printed, and array equality is
                // identity. An array that contains itself prints as "[...]" at the point of
                // recursion.
                if (!map.containsKey(oArray)) {
                    map[oArray] = null
                    for (i in 0 until oArray.size) {
                        appendValue(builder, oArray[i], map)
                        if (i != oArray.size - 1)
                            builder.append(", ")
                    }
                    // The entry is removed on the way out, so the same array appearing twice side
                    // by side still prints in full both times.
                    map.remove(oArray)
                } else {
                    builder.append("...")
                }

                builder.append(']')
            }
        }
    }

    /**
     * Delete all files inside a directory. A failure on one entry doesn't stop the others;
     * the first failure is rethrown at the end.
     * @param dir directory to clear
     * @throws IOException if an entry could not be deleted
     */
    @JvmStatic
    @Throws(IOException::class)
    fun deleteRecursively(cache: FileStore, dir: FilePath) {
        // A missing directory counts as already empty rather than as an error.
        val children = try {
            cache.list(dir)
        } catch (e: FileNotFoundException) {
            // The directory does not exist, so there is nothing to delete.
            return
        }
        var firstError: IOException? = null

        children
            .forEach {
                try {
                    // Children are emptied before their own delete, because a directory usually
                    // cannot be deleted while it has entries.
                    if (cache.metadata(it).isDirectory) {
                        deleteRecursively(cache, it)
                    }
                    cache.delete(it)
                } catch (e: IOException) {
                    // Only the first failure is kept, and later ones are dropped after the
                    // remaining entries have been tried.
                    if (firstError == null) {
                        firstError = e
                    }
                }
            }

        firstError?.let {
            throw it
        }
    }
}
