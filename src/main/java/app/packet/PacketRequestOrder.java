/*
 * Manual order request: an 8-byte packet with type REQ_MANUAL_ORDER, length 4 and then the order
 * code as a little-endian int. send logs a null client or a socket exception rather than throwing.
 */
package app.packet;

import android.util.Log;

import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.SocketClient;

public class PacketRequestOrder extends Packet {

    int orderCode = 0 ;

    public PacketRequestOrder() {
        setHeader(DispatchClient.REQ_MANUAL_ORDER, 4) ;
    }

    @Override
    public byte[] serialize() {
        int size = getSize() ;
        byte[] buffer = new byte[size] ;

        for (int i=0; i<size; i++)
        	buffer[i] = 0 ;

        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        // The order code sits at offset 4, right after the header.
        writeInt(buffer, super.getSize(), getOrderCode()) ;

        return buffer ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 ;
    }

    @Override
    public void send(SocketClient client) {
        if (client == null) {
            Log.e("PacketRequestOrder", "null socket assigned.") ;
            return ;
        }

        try {
            client.send(serialize()) ;
        } catch (Exception e) {
            Log.e("PacketRequestOrder", e.getMessage()) ;
        }
    }

    public int getOrderCode() {
        return orderCode ;
    }

    public void setOrderCode(int code) {
        this.orderCode = code ;
    }
}
