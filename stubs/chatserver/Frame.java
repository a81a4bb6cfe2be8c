/*
 * Part of the chat server stand-in: one app.Packet frame, byte for byte.
 * 0x02, short type, short flags, int payload length, then per field: short id, int length, value.
 * Values: int 4 bytes, long 8, short 2 (big-endian), String as UTF-8 without prefix, byte[] raw.
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Frame {
    final int type;
    final short flags;
    final Map<Integer, byte[]> fields = new LinkedHashMap<>();

    Frame(int type, short flags) {
        this.type = type;
        this.flags = flags;
    }

    Frame put(int id, Object value) {
        if (value instanceof Integer) {
            fields.put(id, ByteBuffer.allocate(4).putInt((Integer) value).array());
        } else if (value instanceof Long) {
            fields.put(id, ByteBuffer.allocate(8).putLong((Long) value).array());
        } else if (value instanceof String) {
            fields.put(id, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value != null) {
            fields.put(id, (byte[]) value);
        }
        return this;
    }

    String str(int id) {
        byte[] value = fields.get(id);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Any fixed-width number (byte, short, int, long); -1 when absent. */
    int num(int id) {
        byte[] value = fields.get(id);
        return value == null || value.length == 0 ? -1 : new BigInteger(value).intValue();
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        int length = 0;
        for (byte[] value : fields.values()) {
            length += 6 + value.length;
        }
        out.write(2);
        out.writeShort(type);
        out.writeShort(flags);
        out.writeInt(length);
        for (Map.Entry<Integer, byte[]> field : fields.entrySet()) {
            out.writeShort(field.getKey());
            out.writeInt(field.getValue().length);
            out.write(field.getValue());
        }
        return buffer.toByteArray();
    }

    /** The next frame, or null at the end of the stream. */
    static Frame read(DataInputStream in) throws IOException {
        int marker = in.read();
        if (marker < 0) {
            return null;
        }
        if (marker != 2) {
            throw new IOException("Invalid packet id:" + marker);
        }
        Frame frame = new Frame(in.readShort(), in.readShort());
        for (int left = in.readInt(); left > 0; ) {
            int id = in.readShort();
            int length = in.readInt();
            if (length < 0 || length > left - 6) {
                throw new EOFException("Invalid entry length:" + length);
            }
            byte[] value = new byte[length];
            in.readFully(value);
            frame.fields.put(id, value);
            left -= 6 + length;
        }
        return frame;
    }
}
