/*
 * A string function that returns its argument unchanged, usable wherever a (String) -> String
 * mapper is expected.
 */
package chat.ext

object StringIdentityMapper : (String) -> String {
    override fun invoke(value: String): String = value
}
