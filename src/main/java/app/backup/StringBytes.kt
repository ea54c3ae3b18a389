/*
 * Gives subclasses a shared helper that encodes strings as UTF-8 bytes.
 */
package app.backup

abstract class StringBytes {

    companion object {
        fun toUtf8Bytes(value: String) = value.toByteArray(charset = Charsets.UTF_8)
    }
}
