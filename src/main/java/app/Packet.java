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
    private Hashtable entries = new Hashtable();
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

    public final Integer getInteger(short paramInt)
    {
        Attribute localPacketEntry = getEntry(paramInt);
        if (localPacketEntry != null)
        {
            return localPacketEntry.getInteger();
        }
        return null;
    }

    public final String getString(short paramInt)
    {
        Attribute localPacketEntry = getEntry(paramInt);
        if (localPacketEntry != null)
        {
            return localPacketEntry.getString();
        }
        return null;
    }

    public final Long getLong(short paramInt)
    {
        Attribute localPacketEntry = getEntry(paramInt);
        if (localPacketEntry != null)
        {
            return localPacketEntry.getLong();
        }
        return null;
    }

    public final byte[] getBytes(short paramInt)
    {
        Attribute localPacketEntry = getEntry(paramInt);
        if (localPacketEntry != null)
        {
            return localPacketEntry.getBytes();
        }
        return null;
    }

    public final Attribute getEntry(short paramInt)
    {
        return (Attribute) entries.get(new Short(paramInt));
    }

    public final void setFlags(short paramShort)
    {
        flags = paramShort;
    }

    public final void addEntry(Attribute entry)
    {
        entries.put(new Short((short) entry.getId()), entry);

    }

    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(9 + payloadLength());
        DataOutputStream mystream = new DataOutputStream(localByteArrayOutputStream);

        mystream.write(2);
        mystream.writeShort(type);
        mystream.writeShort(flags);
        mystream.writeInt(payloadLength());

        Enumeration locale = entries.elements();
        while (locale.hasMoreElements())
        {
            Attribute entry = (Attribute) locale.nextElement();
            mystream.writeShort(entry.getId());
            mystream.writeInt(entry.getLength());
            byte[] value = entry.getBytes();
            mystream.write(value, 0, value.length);
        }

        return localByteArrayOutputStream.toByteArray();
    }

    private final int payloadLength()
    {
        int bytesize = 0;
        Enumeration item = entries.elements();
        while (item.hasMoreElements())
        {
            bytesize += 6 + ((Attribute) item.nextElement()).getLength();
        }
        return bytesize;
    }

    public final void readFrom(InputStream paramInputStream) throws IOException
    {
        DataInputStream localDataInputStream = new DataInputStream(paramInputStream);
        byte b = localDataInputStream.readByte();
        if (b == 2)
        {
            type = localDataInputStream.readShort();
            flags = localDataInputStream.readShort();
            entries = new Hashtable();
            int i = localDataInputStream.readInt();
            while (i > 0)
            {
                short s = localDataInputStream.readShort();
                int j = localDataInputStream.readInt();
                if (j < 0 || j > i - 6)
                {
                    throw new IOException("Invalid entry length:" + j);
                }
                i -= 6 + j;
                byte[] arrayOfByte = readEntryBytes(localDataInputStream, j);
                addEntry(new Attribute(s, arrayOfByte));
            }
        }
        else
        {
            throw new IOException("Invalid packet id:2");
        }
    }

    private static byte[] readEntryBytes(DataInputStream in, int len) throws IOException
    {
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

    public Packet(short paramShort)
    {
        type = paramShort;
    }



}
