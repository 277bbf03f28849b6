/*
 * Defines a 4-byte packet header and the little-endian helpers the subclasses use to read and
 * write packet bodies. The header holds the prefix byte, the type byte and a 2-byte body length.
 * Subclasses override getSize, so super.serialize() allocates the full subclass-sized buffer and
 * fills in the header, and the subclass then writes its body after byte 4. Incoming headers are
 * read with parse, and reply classes copy type and length from them through copyHeader before
 * parsing the body bytes from offset 0.
 */
package app.packet;

import android.util.Log;

import app.dispatch.socket.SocketClient;

public class Packet {

	public char prefix = 'B' ;
	public char type = 0 ; 
	/**
	 * Body length, excluding the 4 header bytes.
	 */
	public short length = 0 ;

	public String debugText ="" ;

	public Packet() {
		prefix = 'B' ;
		type = 0;
		length = 0 ;
	}

	/**
	 * Little-endian. Each byte is masked before shifting so sign extension does not spill into
	 * higher bytes; for example 01 02 00 00 gives 513.
	 */
	public static int readInt(byte[] buffer, int index) {
		int result = (((int)buffer[index+0] & 0xff) << 0)|
				(((int)buffer[index+1] <<  8) & 0x0000ff00)|
				(((int)buffer[index+2] << 16) & 0x00ff0000)|
				(((int)buffer[index+3] << 24) & 0xff000000);
		return result ;
	}

	public static short readShort(byte[] buffer, int index) {
	    // The high byte is masked to 7 bits, so the result lies in 0..32767; for example FF FF
	    // gives 32767.
	    return (short)((buffer[index] & 0xff) | ((buffer[index+1] & 0x7f) << 8) ) ;
	}

	
	/**
	 * Reads euc-kr bytes up to the first zero or the end of the buffer, then trims the result. It
	 * returns "" when the first byte is zero and null if an exception is thrown.
	 */
	public static String readString(byte[] buffer, int index) {
		try {
			int len = 0 ;
			for (int i=0; i<buffer.length - index; i++) {
				if (buffer[index+i] == 0)
					break ;
				len++ ;
			}

			if (len == 0)
    			return new String("") ;
			
			byte[] msg = new byte[len] ;
			System.arraycopy(buffer, index, msg, 0, len) ;

			return new String(msg, "euc-kr").trim() ;
		} catch (Exception e) {
			Log.e("PacketHeader", e.getMessage()) ;
		}

		return null ;
	}

	/**
	 * Returns null for a negative index or size, or a range that runs past the buffer.
	 */
	public static String readString(byte[] buffer, int index, int size) {
		try {
			if (index < 0 || size < 0 || size > buffer.length - index)
				return null ;
			byte[] ba = new byte[size] ;
			System.arraycopy(buffer, index, ba, 0, size) ;
			return new String(ba, "euc-kr").trim() ;
		} catch(Exception e) {

		}

		return null ;
	}

	/**
	 * The top byte is masked to 7 bits, so bit 31 is always written as 0; for example -1 is
	 * written as FF FF FF 7F.
	 */
	public static void writeInt(byte[] buffer, int pos, int data) {
		buffer[pos++] = (byte)((data>>0) & 0x000000ff) ;
		buffer[pos++] = (byte)((data>>8) & 0x000000ff) ;
		buffer[pos++] = (byte)((data>>16)& 0x000000ff) ;
		buffer[pos++] = (byte)((data>>24)& 0x0000007f) ;
	}

	public static void writeShort(byte[] buffer, int pos, short data) {
		buffer[pos++] = (byte)((data>>0) & 0x000000ff) ;
		buffer[pos++] = (byte)((data>>8) & 0x0000007f) ;
	}
	
	/**
	 * Buffers shorter than 4 bytes are logged and leave the header fields unchanged. debugText
	 * shows each header byte as a character and as a number.
	 */
	public void parse(byte[] msg) {
		if (msg == null)
			return ;

        if (msg.length >= 4) {
			prefix = (char)msg[0] ;
			type = (char)msg[1] ;
			length = readShort(msg, 2) ;
			debugText = String.format("\n[0]%c:%d\n[1]%c:%d\n[2]%c:%d\n[3]%c:%d",(char)msg[0],(int)msg[0],(char)msg[1],(int)msg[1],(char)msg[2],(int)msg[2],(char)msg[3],(int)msg[3]);
		} else {
			Log.e("PacketHeader", "Invalid buffer size. size = " + msg.length) ;
		}

	}

	public byte[] serialize() {
		byte[] buffer = new byte[getSize()] ;
		buffer[0] = (byte)prefix ;
		buffer[1] = (byte)type ;
		writeShort(buffer, 2, length) ;
		return buffer ;
	}

	public short getLength() {
		return length ;
	}    

	public char getType() {
		return type ;
	}

	public void send(SocketClient client) {
		if (client == null)
			return ;
		client.send(serialize()) ;
	}
	
    public void setLength(int value) {
        // The cast keeps only the low 16 bits, and writeShort then drops the top bit of those.
        length = (short)value ;
    }

	public void setType(char value) {
		type = value ;
	}

	public void setHeader(char type, int length) {
		this.type = type ;
		this.length = (short)length ;
	}

	/**
	 * Copies only type and length; the prefix keeps this instance's value.
	 */
	public void copyHeader(Packet parent) {
	    setHeader(parent.getType(), parent.getLength()) ;
	}

	public int getSize() {
		return 4 ;
	}

    @Override
    public String toString() {
    	// Printable types (0x20 and up) are shown as a character, all others in hex.
    	if (type 	>= 0x20) {
	        return String.format("HEADER=%c,'%c'(%d),%d", prefix,type,(int)type,length) ; // char
    	} else {
	        return String.format("HEADER=%c,0x%02X(%d),%d", prefix,(int)type,(int)type,length) ; // int
    	}
    }    
}
