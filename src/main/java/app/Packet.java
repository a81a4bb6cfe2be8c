/*
 * Encodes and decodes a binary message made of a type, a flags value and a table of attributes
 * keyed by id. The layout is a version byte of 2, then type and flags as shorts, then an int
 * payload length, then for each entry a short id, an int length and the value bytes. toBytes
 * writes this layout, readFrom reads one packet of it, and parse calls readFrom repeatedly until a
 * buffer is used up.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Packet
{

    public short getType()
    {
        return type;
    }

    public short type;
    public Session session;

    private short flags;

    public short getFlags()
    {
        return flags;
    }
    /**
     * Keyed by the id boxed as a Short, so a second entry with the same id replaces the first.
     * Hashtable enumeration does not follow insertion order, so toBytes may write entries in any
     * order.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Returns null rather than an empty array for empty data. A packet cut short at the end of the
     * buffer makes readFrom throw out of this method.
     */
    public final static Packet[] parse(byte[] data) throws IOException
    {
        
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);

        Vector list = new Vector();

        while (byteInput.available() > 0)
        {
            Packet item = new Packet();
            item.readFrom(byteInput);
            list.addElement(item);
        }
        int count = list.size();

        if (count != 0)
        {
            Packet[] messages = new Packet[count];
            list.copyInto(messages);
            return messages;
        }

        return null;
    }

    public final int getEntryCount()
    {
        return entries.size();
    }

    /**
     * Each typed getter returns null when no entry has the id, and otherwise leaves the conversion
     * to the Attribute.
     */
    public final Byte getByte(short id)
    {
        Attribute entry = getEntry(id);
        if (entry != null)
        {
            return entry.getByte();
        }
        return null;
    }

    public final Short getShort(short id)
    {
        Attribute entry = getEntry(id);
        if (entry != null)
        {
            return entry.getShort();
        }
        return null;
    }

    public final Integer getInteger(short id)
    {
        Attribute entry = getEntry(id);
        if (entry != null)
        {
            return entry.getInteger();
        }
        return null;
    }

    public final String getString(short id)
    {
        Attribute entry = getEntry(id);
        if (entry != null)
        {
            return entry.getString();
        }
        return null;
    }

    public final Long getLong(short id)
    {
        Attribute entry = getEntry(id);
        if (entry != null)
        {
            return entry.getLong();
        }
        return null;
    }

    public final byte[] getBytes(short id)
    {
        Attribute entry = getEntry(id);
        if (entry != null)
        {
            return entry.getBytes();
        }
        return null;
    }

    public final Attribute getEntry(short id)
    {
        return (Attribute) entries.get(new Short(id));
    }

    public final void setFlags(short flags)
    {
        this.flags = flags;
    }

    public final void addEntry(Attribute entry)
    {
        entries.put(new Short((short) entry.getId()), entry);

    }

    public final byte[] toBytes() throws IOException
    {
        // The 9 is the header: one version byte, two shorts and an int. Two entries of lengths 4
        // and 10 give a payload of 6+4+6+10 = 26 and a 35-byte packet.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(9 + payloadLength());
        DataOutputStream out = new DataOutputStream(bytes);

        out.write(2);
        out.writeShort(type);
        out.writeShort(flags);
        out.writeInt(payloadLength());

        Enumeration values = entries.elements();
        while (values.hasMoreElements())
        {
            Attribute entry = (Attribute) values.nextElement();
            out.writeShort(entry.getId());
            out.writeInt(entry.getLength());
            byte[] value = entry.getBytes();
            out.write(value, 0, value.length);
        }

        return bytes.toByteArray();
    }

    /**
     * Adds 6 bytes per entry for its id and length fields, plus its value length. This is the
     * figure written in the header and checked by readFrom.
     */
    private final int payloadLength()
    {
        int size = 0;
        Enumeration values = entries.elements();
        while (values.hasMoreElements())
        {
            size += 6 + ((Attribute) values.nextElement()).getLength();
        }
        return size;
    }

    public final void readFrom(InputStream input) throws IOException
    {
        DataInputStream in = new DataInputStream(input);
        byte version = in.readByte();
        if (version == 2)
        {
            type = in.readShort();
            flags = in.readShort();
            // A fresh table means a reused Packet keeps no entries from an earlier read.
            entries = new Hashtable();
            int remaining = in.readInt();
            while (remaining > 0)
            {
                short id = in.readShort();
                int length = in.readInt();
                // The 6 header bytes count against the remaining payload too. With 20 bytes
                // remaining, a length of 14 fits and 15 is rejected, so remaining never goes below
                // zero.
                if (length < 0 || length > remaining - 6)
                {
                    throw new IOException("Invalid entry length:" + length);
                }
                remaining -= 6 + length;
                byte[] value = readEntryBytes(in, length);
                addEntry(new Attribute(id, value));
            }
        }
        else
        {
            throw new IOException("Invalid packet id:2");
        }
    }

    private static byte[] readEntryBytes(DataInputStream in, int len) throws IOException
    {
        // A value of up to 4096 bytes, zero included, is read with one readFully into an array of
        // exactly that size. A longer value is read in chunks of at most 4096 bytes, so 10000
        // bytes take at least three reads.
        byte[] buf = new byte[Math.min(len, 4096)];
        if (buf.length == len)
        {
            in.readFully(buf);
            return buf;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        while (len > 0)
        {
            int n = in.read(buf, 0, Math.min(buf.length, len));
            // -1 means the stream ended before the value was complete.
            if (n < 0)
            {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            len -= n;
        }
        return out.toByteArray();
    }

    public Packet()
    {
    }

    public Packet(short type)
    {
        this.type = type;
    }



}
