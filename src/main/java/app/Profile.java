package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Profile {

    public String  notes;

    public byte    quality;
    public int     depth;

    public String  label;
    public String  comment;
    public byte    format;
    public byte    priority;
    public String  lyrics;
    public int     state;
    public String  artist;
    public String    title;
    public byte      channels;
    public String  copyright;
    public String  genre;
    public byte    sampleRate;
    public byte    volume;
    public int     count;
    public byte    bitrate;
    public String    url;
    public boolean enabled;
    public byte    mode;
    public String  album;
    public String  description;
    public String  author;
    public String extra;


    public final void adjustDepth(int op,int i)
    {
            if (op == 0) depth++; else depth--;
    }

    public final void setField(int id, String val)
    {
            switch (id)
            {
                case 1:
                    title = val;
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
                    author= (val);

                    break;
                case 79:
                    comment = val;
                    break;
                case 77:
                    genre = val;
                    break;
                case 59:
                    artist = val;
                    break;
                case 75:
                    album = val;
                    break;
                case 81:
                    copyright = val;
                    break;
                case 80:
                    bitrate = (byte)(Integer.parseInt(val));
                    break;
                case 69:
                    sampleRate = (byte)Integer.parseInt(val);
                    break;
                case 82:
                    channels = (byte)Integer.parseInt(val);
                    break;
                case 58:
                    mode = (byte)Integer.parseInt(val);
                    break;
                case 76:
                    format = (byte)Integer.parseInt(val);
                    break;

                case 2:
                    description = val;
                    break;
                case 91:
                    lyrics = val;
                    break;
                case 60:
                    priority = (byte)Integer.parseInt(val);
                    break;
                case 70:
                    volume = (byte)Integer.parseInt(val);
                    break;
                case 78:
                    quality = (byte)Integer.parseInt(val);
                    break;
                case 4:
                    label  = val;
                    break;
                case 92:
                    count = Integer.parseInt(val);
                    break;
            }
    }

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
            byteOutput.writeUTF(p.title==null?"¤":p.title);
            byteOutput.writeUTF(p.author==null?"¤":p.author);
            byteOutput.writeUTF(p.artist==null?"¤":p.artist);
            byteOutput.writeUTF(p.album==null?"¤":p.album);
            byteOutput.writeUTF(p.genre==null?"¤":p.genre);
            byteOutput.writeUTF(p.comment==null?"¤":p.comment);
            byteOutput.writeUTF(p.lyrics==null?"¤":p.lyrics);
            byteOutput.writeUTF(p.description==null?"¤":p.description);
            byteOutput.writeUTF(p.copyright==null?"¤":p.copyright);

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


    public final boolean hasContent() {
        if (author == null && artist == null
                && album == null && genre == null
                && comment == null && copyright == null) {
            return false;
        }
        return true;
    }

    public int rowId = -1;
    public int trackNumber = -1;
    public int parentId = -1;

    public Profile() {
    }

    public Profile(String storeName, int sampleRate, int channels, int mode) {
        state = 1;
        label = storeName;
        parentId = channels;
        this.sampleRate = (byte) sampleRate;

    }

     public Profile(String label, int channels, boolean downloadComplete, int state) {
         this.url = label;
         this.parentId = channels;
     }

}
