/*
 * Request packet. parse reads the request code and param at body offsets 0 and 4 and an optional
 * enabled flag at 8. serialize writes the header and the request code only, 8 bytes in all. send
 * logs a null client or a socket exception instead of propagating it.
 */
package app.packet;

import android.util.Log;

import app.dispatch.socket.SocketClient;

public class PacketRequest extends Packet {

    protected int requestCode = 0 ;
    protected int requestParam = 0 ;
    protected boolean enabled = false ;

    /**
     * Type and length stay 0 unless set afterwards.
     */
    public PacketRequest() {
    }

    @Override
    public void parse(byte[] buffer) {
        setRequestCode(readInt(buffer, 0)) ;
        setRequestParam(readInt(buffer, 4)) ;
        // enabled is set only when the body is longer than 8 bytes; a value of 1 means true.
        if(buffer.length > 8) {
            setEnabled(readInt(buffer, 8) == 1);
        }
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()] ;
        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        // The request code goes right after the header; requestParam is not written.
        writeInt(buffer, 4, getRequestCode()) ;
        return buffer ;
    }

    @Override
    public void send(SocketClient client) {
        if (client == null) {
            Log.e("PacketRequest", "null socket assigned.") ;
            return ;
        }

        try {
            client.send(serialize()) ;
        } catch (Exception e) {
            Log.e("PacketRequest", e.getMessage()) ;
        }
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 ;
    }

    public int getRequestParam() {
        return requestParam ;
    }

    public int getRequestCode() {
        return requestCode ;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled ;
    }

    public void setRequestParam(int value) {
        requestParam = value ;
    }

    public void setRequestCode(int value) {
        requestCode = value ;
    }

    public PacketRequest(Packet parent) {
        copyHeader(parent) ;
    }
}
