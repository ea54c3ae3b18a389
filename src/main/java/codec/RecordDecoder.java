/*
 * Decodes a buffer into a one-item batch. Its DataRecord is built from two strings, two longs and
 * the remaining bytes, read in exactly that order.
 */
package codec;

import parsing.ByteReader;

import decoding.DecodeContext;
import decoding.Decoder;
import decoding.ItemBatch;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

@Deprecated
public final class RecordDecoder  extends Decoder {

    @Override
    public final ItemBatch decode(DecodeContext decodeContext, ByteBuffer byteBuffer) {
        ItemBatch.Item[] items = new ItemBatch.Item[1];
        // array() needs an array-backed buffer, and bytes are read only up to the buffer's limit.
        ByteReader reader = new ByteReader(byteBuffer.array(), byteBuffer.limit());
        // requireNonNull throws if either string reads as null, which fails the whole decode.
        items[0] = new DataRecord(
                Objects.requireNonNull(reader.readString()),
                Objects.requireNonNull(reader.readString()),
                reader.readLong(),
                reader.readLong(),
                // The rest of the buffer is the record's payload.
                Arrays.copyOfRange(reader.data, reader.position, reader.limit)
        );
        return new ItemBatch(items);
    }
}
