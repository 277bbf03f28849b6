/*
 * Point query request: header, count, text length, then the euc-kr text followed by a zero byte.
 * setText must run before serialize, because textLength drives both getSize and the header length.
 */
package app.packet;

import android.util.Log;

import app.dispatch.socket.DispatchClient;

// 0x15 포인트 조회
public class PacketQueryPoint extends Packet {

    protected int count = 0 ;
    protected int textLength = 0 ;
    protected String text = "" ;

    public PacketQueryPoint() {
        setHeader(DispatchClient.REQ_POINT_QUERY, 8) ;
    }

    @Override
    public byte[] serialize() {
        // Header length is recomputed as the body size; for example text 'ab' gives textLength 3,
        // a body of 11 bytes and a 15-byte buffer.
        setLength(getSize()-4) ;
        int size = getSize() ;
        byte[] buffer = new byte[size] ;

        for (int i=0; i<size; i++)
            buffer[i] = 0 ;

        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;

        int pos = super.getSize() ;
        writeInt(buffer, pos, count) ; pos += 4 ;
        writeInt(buffer, pos, textLength) ; pos += 4 ;

        try {
            byte[] text_b = text.getBytes("euc-kr") ;
            // The zero byte left after the copied text is the NUL that textLength counts.
            System.arraycopy(text_b, 0, buffer, pos, text_b.length) ;
        } catch (Exception e) {
            e.printStackTrace() ;
        }


        return buffer ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 + 4 + textLength ;
    }

	
	public void incrementCount(){
		count++;
	}
		
	public void setText(String text){
	 // 텍스트를 LENGTH 로 변환한다. NULL 문자를 포함한당....	
		this.text = text;
		try {
			byte[] message = text.getBytes("euc-kr");
			// The +1 counts the NUL. If encoding fails, textLength keeps its old value.
			textLength = message.length + 1;
		} catch (Exception e) {
			Log.e("PacketQueryPoint", e.toString());
		}		
	}
	
	public void setCount(int count){
		this.count = count;
	}
	
}
