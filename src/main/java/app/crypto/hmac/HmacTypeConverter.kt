/*
 * Maps the protobuf HashType and OutputPrefixType enums of an HMAC key onto the HashType and
 * Variant of HmacParameters, one case at a time. Any value without a matching case, such as an
 * unknown or unrecognised constant, throws GeneralSecurityException instead of falling back to a
 * default.
 */
package app.crypto.hmac

import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.proto.HashType
import com.google.crypto.tink.proto.OutputPrefixType
import java.security.GeneralSecurityException

/** Turns the HMAC key proto's enums into the values of Tink's HmacParameters. */
object HmacTypeConverter {

    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun toHashType(hashType: HashType): HmacParameters.HashType = when (hashType) {
        HashType.SHA1 -> HmacParameters.HashType.SHA1
        HashType.SHA224 -> HmacParameters.HashType.SHA224
        HashType.SHA256 -> HmacParameters.HashType.SHA256
        HashType.SHA384 -> HmacParameters.HashType.SHA384
        HashType.SHA512 -> HmacParameters.HashType.SHA512
        else -> throw GeneralSecurityException("Unsupported hash type: $hashType")
    }

    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun toVariant(outputPrefixType: OutputPrefixType): HmacParameters.Variant = when (outputPrefixType) {
        OutputPrefixType.TINK -> HmacParameters.Variant.TINK
        OutputPrefixType.CRUNCHY -> HmacParameters.Variant.CRUNCHY
        OutputPrefixType.LEGACY -> HmacParameters.Variant.LEGACY
        // RAW keys carry no output prefix, so they map to NO_PREFIX. This is the only mapping
        // where the two names differ.
        OutputPrefixType.RAW -> HmacParameters.Variant.NO_PREFIX
        else -> throw GeneralSecurityException("Unsupported output prefix type: $outputPrefixType")
    }
}
