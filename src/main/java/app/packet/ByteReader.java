package app.packet;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ByteReader {

    protected byte[] data = null;
    protected int pos = 0;

    public ByteReader(byte[] byteBuffer) {
        data = byteBuffer;
    }

    /**
     * Reads four bytes little-endian from the current position and advances by 4; throws if fewer
     * than four bytes remain.
     */
    public int readInt() {
        int result = (((int)data[pos+0] & 0xff) << 0)|
                (((int)data[pos+1] <<  8) & 0x0000ff00)|
                (((int)data[pos+2] << 16) & 0x00ff0000)|
                (((int)data[pos+3] << 24) & 0xff000000);
        pos += 4;
        return result;
    }

    public String readString() {
        String s = "";
        int sz = readInt();
        // A size under 2 means no characters (a size of one is the NUL alone, which is skipped); a
        // size past the buffer also yields an empty string.
        if(sz == 1)
            pos += 1;
        if(sz < 2 || sz - 1 > data.length - pos)
            return s;
        // the stored size includes the terminating NUL, which is skipped
        byte[] d = new byte[sz - 1];
        for(int i=0; i<sz - 1; i++)
            d[i] = data[pos+i];
        // Advances by the full stored size, so the position lands after the NUL even though only
        // size minus one bytes were copied.
        pos += sz;
        try {
            s = new String(d, "euc-kr");
        } catch (UnsupportedEncodingException e) {
            Log.e("ByteStreamHelper", e.toString());
        }
        return s;
    }

}
