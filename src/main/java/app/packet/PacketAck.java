/*
 * Acknowledgement packet of type 0x5a that serializes to the bare 4-byte header, with its length
 * left at 0.
 */
package app.packet;

public class PacketAck extends Packet {

    public PacketAck() {
        this.setType((char)0x5a) ;
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()] ;
        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        return buffer ;
    }

    @Override
    public int getSize() {
        return 4 ;
    }

}
