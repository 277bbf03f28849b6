/*
 * Attendance result. parse reads one int from the body. Outgoing it is 8 bytes with type
 * REQ_ATTEND and length 4; value is not written, so the body bytes stay zero.
 */
package app.packet;

import app.dispatch.socket.DispatchClient;

public class PacketResult extends Packet {

    protected int value = 0 ;

    public PacketResult() {
        setHeader(DispatchClient.REQ_ATTEND, 4) ;
    }

    @Override
    public void parse(byte[] buffer) {
        // Bodies shorter than 4 bytes leave value unchanged.
        if(buffer.length < 4)
            return ;

        value = readInt(buffer, 0) ;
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()] ;
        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        return buffer ;
    }

    public int getValue() {
        return value ;
    }

    public PacketResult(Packet parent) {
        copyHeader(parent) ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 ;
    }

};
