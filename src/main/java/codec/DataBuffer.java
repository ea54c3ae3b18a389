/*
 * Pairs a ByteArrayOutputStream, initially sized for 512 bytes, with a DataOutputStream that
 * writes into it.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

@Deprecated
public final class DataBuffer {

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
    public final DataOutputStream out = new DataOutputStream(buffer);
}
