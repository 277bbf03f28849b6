/*
 * Outgoing packet whose serialized form is the header followed by the name in a 32-byte field.
 * memo, count and the two char arrays are kept on the object but never written by serialize.
 */
package app.packet;

public class PacketStringInfo extends Packet {
	public char[] smallBuffer = new char[12];
	public char[] largeBuffer = new char[500];
	
	public String name = "";
	public String memo = "";
	public int count = 0;

	//////////////////////////////////////////////////////////
	public PacketStringInfo(){
		super();
		// Declares a 32-byte body, the width of the name field.
		setHeader('C',(short)32);
	}
	
	public byte[] serialize(){
    	byte[] buffer = new byte[getSize()];
    	
    	for(int i=0;i<buffer.length;i++)
    		buffer[i] = 0;
    	
    	byte[] data = super.serialize();
    	// Bytes not covered by the header or the name stay zero, which pads the name field.
    	System.arraycopy(data, 0, buffer, 0, super.getSize());
    	
    	// name is written at a fixed offset of 4, at most 32 bytes
    	data = getName().getBytes();
    	// The name uses the platform default charset and is cut at 32 bytes, which can split a
    	// multi-byte character. Offset 4 plus 32 bytes reaches exactly the 36 bytes of getSize.
    	System.arraycopy(data, 0, buffer, 4, Math.min(data.length, 32));
    	
    	return buffer;
	}

	public String getName() {
		return name;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getSize(){
		return 36;
	}
	
}
