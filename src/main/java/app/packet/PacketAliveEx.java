/*
 * Carries one int after the header. It is built from a parsed header, parse reads the value from
 * the start of the body, and serialize writes the header plus the little-endian value, 8 bytes in
 * all.
 */
package app.packet;

import android.util.Log;

public class PacketAliveEx extends Packet {

    protected int value = 0 ;

    public PacketAliveEx(Packet parent) {
        copyHeader(parent) ;
    }

    @Override
    public void parse(byte[] buffer) {
        // Bodies shorter than 4 bytes are logged and leave value unchanged.
        if (buffer.length >= 4) {
            setValue(readInt(buffer, 0)) ;
        } else {
            Log.e("PacketAliveEx", "Invalid buffer size. size = " + buffer.length) ;
        }
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()] ;
        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        writeInt(buffer, 4, getValue()) ;
        return buffer ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 ;
    }

    public int getValue() {
        return value ;
    }

    public void setValue(int value) {
        this.value = value ;
    }

}
