/*
 * String reply of type 0x57. parse takes the whole body from offset 0 as trimmed NUL-terminated
 * euc-kr text. Outgoing it serializes as the bare 4-byte header.
 */
package app.packet;

public class PacketStringReply extends Packet {

    public String text ;

    public PacketStringReply() {
        this.setType((char)0x57) ;
    }

    @Override
    public void parse(byte[] msg) {
        readShort(msg, 0) ;
        // text is null if decoding throws.
        text = readString(msg, 0) ;
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()] ;
        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        return buffer ;
    }

    public String getText() {
        return text ;
    }

    public PacketStringReply(Packet parent) {
        copyHeader(parent) ;
    }

    @Override
    public int getSize() {
        return super.getSize() ;
    }
}
