/*
 * Turns a serialized Tink HMAC key record into an HmacKey. It checks the type URL, decodes the
 * protobuf value, accepts only version 0, rebuilds the parameters from the proto fields and the
 * output prefix type, then attaches the key bytes and ID requirement. Problems inside the try
 * surface as GeneralSecurityException. The class also implements the maps SDK initialization
 * callback.
 */
package app.crypto.hmac

import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import java.security.GeneralSecurityException
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key as CryptoKey
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.mac.HmacKey as HmacSecretKey
import com.google.crypto.tink.mac.HmacParameters as HmacParams
import com.google.crypto.tink.proto.HmacKey as HmacKeyProto
import com.google.crypto.tink.util.SecretBytes

/**
 * Parses serialized HMAC keys; also acts as a maps SDK initialization callback that does nothing.
 */
class HmacKeyParser : KeyParser.KeyParsingFunction<ProtoKeySerialization>, OnMapsSdkInitializedCallback {

    @Throws(GeneralSecurityException::class)
    override fun parseKey(serialization: ProtoKeySerialization, access: SecretKeyAccess?): CryptoKey {
        val serializedKey: ProtoKeySerialization = serialization as ProtoKeySerialization

        // This check runs before the try, so a wrong URL leaves as IllegalArgumentException rather
        // than GeneralSecurityException.
        if (serializedKey.typeUrl != "type.googleapis.com/google.crypto.tink.HmacKey") {
            throw IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey")
        }

        return try {
            val protoKey = try {
                // The empty extension registry decodes the value without any protobuf extensions.
                HmacKeyProto.parseFrom(serializedKey.value, ExtensionRegistryLite.getEmptyRegistry())
            } catch (e: InvalidProtocolBufferException) {
                throw GeneralSecurityException("Parsing HmacKey failed")
            }

            if (protoKey.version != 0) throw GeneralSecurityException("Only version 0 keys are accepted")

            val paramsBuilder = HmacParams.builder()
            // Key size is taken from the stored bytes, so 32 bytes of key material give a key size
            // of 32.
            paramsBuilder.setKeySizeBytes(protoKey.keyValue.size())
            paramsBuilder.setTagSizeBytes(protoKey.params.tagSize)
            paramsBuilder.setHashType(HmacTypeConverter.toHashType(protoKey.params.hash))
            // The variant comes from the serialization's output prefix type, not from the proto
            // key.
            paramsBuilder.setVariant(HmacTypeConverter.toVariant(serializedKey.outputPrefixType))
            val params = paramsBuilder.build()

            val keyBuilder = HmacSecretKey.builder()
            keyBuilder.setParameters(params)
            keyBuilder.setKeyBytes(SecretBytes.copyFrom(protoKey.keyValue.toByteArray(), InsecureSecretKeyAccess.get()))
            // The ID requirement is passed through as given, and it may be null.
            keyBuilder.setIdRequirement(serializedKey.idRequirementOrNull)
            val key = keyBuilder.build()

            key
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException raised inside the try is rethrown with the same message
            // as a protobuf decoding failure.
            throw GeneralSecurityException("Parsing HmacKey failed")
        }
    }

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        // Nothing to do once the maps SDK is initialized.
    }
}
