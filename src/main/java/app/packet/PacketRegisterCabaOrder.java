/*
 * Pickup order request: header, order id, caba id, text length, then the euc-kr text followed by a
 * zero byte. The constructor sets only the type; serialize fills in the header length from the
 * current text. setText must come before serialize so that the size and text agree.
 */
package app.packet;

import android.util.Log;

import app.dispatch.socket.DispatchClient;

import java.io.UnsupportedEncodingException;

// 0x17 카바콜
public class PacketRegisterCabaOrder extends Packet {
    protected int orderId = 0 ;
    protected int cabaId = 0 ;
    protected int reserved = 0 ;
    protected int textLength = 0 ;
    protected String text = "" ;

    public PacketRegisterCabaOrder() {
        this.setType(DispatchClient.REQ_PICKUP);
    }

    @Override
    public byte[] serialize() {
        // For example text 'abc' gives textLength 4, a body of 16 bytes and a 20-byte buffer.
        setLength(getSize()-4) ;
        int size = getSize() ;
        byte[] buffer = new byte[size] ;

        for (int i=0; i<size; i++)
            buffer[i] = 0 ;

        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;

        int pos = super.getSize() ;
        // The three ints follow the header at offsets 4, 8 and 12, and the text starts at 16.
        writeInt(buffer, pos, getOrderId()) ; pos += 4 ;
        writeInt(buffer, pos, getCabaId()) ; pos += 4 ;
        writeInt(buffer, pos, textLength) ; pos += 4 ;

        try {
            byte[] text_b = text.getBytes("euc-kr") ;
            // If getBytes throws, the text area stays zero-filled and the buffer is still
            // returned.
            System.arraycopy(text_b, 0, buffer, pos, text_b.length) ;
        } catch (Exception e) {
            e.printStackTrace() ;
        }
        return buffer ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 + 4 + 4 + textLength ;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getCabaId() {
        return cabaId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setText(String text){
        // 텍스트를 LENGTH 로 변환한다. NULL 문자를 포함한당....
        this.text = text;
        try {
            byte[] message = text.getBytes("euc-kr");
            // The +1 counts the trailing NUL. If encoding fails, the previous textLength remains.
            textLength = message.length + 1;
        } catch (UnsupportedEncodingException e) {
            Log.e("PacketRegisterCabaOrder", e.toString());
        }
    }

    public void setCabaId(int cabaId) {
        this.cabaId = cabaId;
    }
}
