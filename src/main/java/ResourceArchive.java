import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One archive file of the jar (/ma.pak, /co.pak). The archive is a run of entries, each a
 * DataOutput UTF name, an int length and that many bytes, up to the end of the file. Names are
 * looked up exactly as the game passes them, with their leading '/'. Images are PNG bytes and
 * texts UTF-8.
 */
public final class ResourceArchive {
    private final Hashtable entries = new Hashtable();

    public ResourceArchive(String archive) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(archive));
        try {
            while (true) {
                String name;
                try {
                    name = in.readUTF();
                } catch (EOFException end) {
                    break;
                }
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(name, data);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(archive + ": " + e);
        }
    }

    /** Below 0 when the archive lacks the name, null included. */
    public int indexOf(String name) {
        return name != null && entries.containsKey(name) ? 0 : -1;
    }

    public byte[] loadBytes(String name) {
        return (byte[]) entries.get(name);
    }

    /** Null when the archive lacks the name. */
    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** Null when the archive lacks the name. */
    public String loadString(String name) {
        byte[] data = loadBytes(name);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream openStream(String name) throws IOException {
        byte[] data = loadBytes(name);
        if (data == null) {
            throw new IOException(name);
        }
        return new ByteArrayInputStream(data);
    }
}
