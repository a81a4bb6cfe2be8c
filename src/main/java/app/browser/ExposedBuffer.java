/*
 * Exposes the stream's internal array and byte count so callers can read or truncate written bytes
 * without copying.
 */
package app.browser;

import java.io.ByteArrayOutputStream;

final public class ExposedBuffer extends ByteArrayOutputStream {
    final void setCount(int i) {
        count = i;
    }
    ExposedBuffer() { super(); }
    ExposedBuffer(int i) { super(i); }
    final byte[] getBuffer() { return buf; }
}
