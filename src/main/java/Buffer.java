import java.io.DataInputStream;
import java.io.IOException;

public final class Buffer {

    // Reads exactly n bytes and leaves the stream open: group packs go on reading after it.
    public static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        // readFully throws EOFException if the stream ends before n bytes are read.
        in.readFully(data);
        return data;
    }
}
