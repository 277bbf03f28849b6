/*
 * Holds two ints read little-endian from offsets 0 and 4 of a buffer of at least 8 bytes; it does
 * not extend Packet.
 */
package app.packet;

public class PacketIntPair {

    protected int first = 0 ;
    protected int second = 0 ;

    public void parse(byte[] buffer) {
        setFirst(Packet.readInt(buffer, 0)) ;
        setSecond(Packet.readInt(buffer, 4)) ;
    }

    public int getSecond() {
        return second ;
    }

    public void setFirst(int value) {
        first = value ;
    }

    public void setSecond(int value) {
        second = value ;
    }
}
