/*
 * Holds the fields of one contact or list entry, filled from id and string pairs through setField
 * and turned into bytes by serialize. setField maps each numeric id to one field and parses
 * numbers out of the string. serialize writes two ids and ten string fields in a fixed order, and
 * anything reading them back has to use the same order. hasHandle reports whether any of the six
 * per-type handles is set.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Profile {

    public String  address;

    public byte    type5Status;
    public int     depth;

    public String  label;
    public String  type8Handle;
    public byte    type6Status;
    public byte    type4Status;
    public String  lyrics;
    public int     kind;
    public String  type4Handle;
    public String    phone;
    public byte      type7Status;
    public String  type7Handle;
    public String  type5Handle;
    public byte    presence;
    public byte    volume;
    public int     count;
    public byte    type8Status;
    public String    url;
    public boolean expanded;
    public byte    type1Status;
    public String  type6Handle;
    public String  statusMessage;
    public String  type1Handle;
    public String extra;


    /**
     * An op of 0 increments depth; any other value decrements it.
     */
    public final void adjustDepth(int op,int i)
    {
            if (op == 0) depth++; else depth--;
    }

    /**
     * Ids not listed here are ignored. Numeric ids go through Integer.parseInt, so a non-numeric
     * value throws NumberFormatException. Byte fields keep only the low 8 bits, so "300" stores
     * 44.
     */
    public final void setField(int id, String val)
    {
            switch (id)
            {
                case 1:
                    phone = val;
                    break;
                case 53:
                    rowId = Integer.parseInt(val);
                    break;
                case 54:
                    parentId = Integer.parseInt(val);
                    break;
                case 55:
                    url = val;
                    break;
                case 57:
                    type1Handle= (val);

                    break;
                case 79:
                    type8Handle = val;
                    break;
                case 77:
                    type5Handle = val;
                    break;
                case 59:
                    type4Handle = val;
                    break;
                case 75:
                    type6Handle = val;
                    break;
                case 81:
                    type7Handle = val;
                    break;
                case 80:
                    type8Status = (byte)(Integer.parseInt(val));
                    break;
                case 69:
                    presence = (byte)Integer.parseInt(val);
                    break;
                case 82:
                    type7Status = (byte)Integer.parseInt(val);
                    break;
                case 58:
                    type1Status = (byte)Integer.parseInt(val);
                    break;
                case 76:
                    type6Status = (byte)Integer.parseInt(val);
                    break;

                case 2:
                    statusMessage = val;
                    break;
                case 91:
                    lyrics = val;
                    break;
                case 60:
                    type4Status = (byte)Integer.parseInt(val);
                    break;
                case 70:
                    volume = (byte)Integer.parseInt(val);
                    break;
                case 78:
                    type5Status = (byte)Integer.parseInt(val);
                    break;
                case 4:
                    label  = val;
                    break;
                case 92:
                    count = Integer.parseInt(val);
                    break;
            }
    }

     /**
      * Writes rowId and parentId as ints, then these strings with writeUTF: label, phone, the
      * handles for types 1, 4, 6, 5 and 8, lyrics, statusMessage and the type 7 handle. A null
      * string is written as "¤", so the number of fields stays fixed. Any exception, including a
      * string whose encoded form exceeds the 65535-byte writeUTF limit, makes the method return
      * null.
      */
     public final static byte[] serialize(Profile p) throws IOException
    {
        ByteArrayOutputStream  baos = null;
        DataOutputStream byteOutput = null;
        try
        {
            baos = new ByteArrayOutputStream();
            byteOutput = new DataOutputStream(baos);
            byteOutput.writeInt(p.rowId);
            byteOutput.writeInt(p.parentId);

            byteOutput.writeUTF(p.label==null?"¤":p.label);
            byteOutput.writeUTF(p.phone==null?"¤":p.phone);
            byteOutput.writeUTF(p.type1Handle==null?"¤":p.type1Handle);
            byteOutput.writeUTF(p.type4Handle==null?"¤":p.type4Handle);
            byteOutput.writeUTF(p.type6Handle==null?"¤":p.type6Handle);
            byteOutput.writeUTF(p.type5Handle==null?"¤":p.type5Handle);
            byteOutput.writeUTF(p.type8Handle==null?"¤":p.type8Handle);
            byteOutput.writeUTF(p.lyrics==null?"¤":p.lyrics);
            byteOutput.writeUTF(p.statusMessage==null?"¤":p.statusMessage);
            byteOutput.writeUTF(p.type7Handle==null?"¤":p.type7Handle);

            byteOutput.flush();
        }
        catch(Exception e)
        {
             return null;
        }
        finally
        {
            if (baos != null)
            baos.close();
            if (byteOutput != null)
            byteOutput.close();
        }

        return baos.toByteArray();
    }


    /**
     * Only null counts as absent, so an empty string counts as a set handle.
     */
    public final boolean hasHandle() {
        if (type1Handle == null && type4Handle == null
                && type6Handle == null && type5Handle == null
                && type8Handle == null && type7Handle == null) {
            return false;
        }
        return true;
    }

    /**
     * -1 marks an id that has not been assigned. setField ids 53 and 54 overwrite rowId and
     * parentId.
     */
    public int rowId = -1;
    public int trackNumber = -1;
    public int parentId = -1;

    public Profile() {
    }

    /**
     * Sets kind to 1 and stores the name as label. presence is cut to a byte.
     */
    public Profile(String name, int presence, int groupId, int mode) {
        kind = 1;
        label = name;
        parentId = groupId;
        this.presence = (byte) presence;

    }

     /**
      * Stores the name in url, not label, and leaves kind at 0.
      */
     public Profile(String name, int groupId, boolean downloadComplete, int kind) {
         this.url = name;
         this.parentId = groupId;
     }

}
