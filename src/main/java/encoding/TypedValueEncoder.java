/*
 * A ValueEncoder specialised to write into a ValueEncoderContext.
 */
package encoding;

public interface TypedValueEncoder<T> extends ValueEncoder<T, ValueEncoderContext> {
}
