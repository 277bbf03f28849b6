/*
 * Status reply built from a parsed header. It holds three ints at body offsets 0, 4 and 8,
 * followed by a NUL-terminated message when the body is longer than 12 bytes.
 */
package app.packet;

public class PacketStatus extends Packet{
	protected int firstValue = 0 ;
	protected int secondValue = 0 ;
	protected int thirdValue = 0 ;
    protected String message = "" ;

    public PacketStatus(Packet parent) {
		copyHeader(parent) ;
	}

	@Override
	public void parse(byte[] buffer) {
		setFirstValue(readInt(buffer, 0)) ;
		setSecondValue(readInt(buffer, 4)) ;
		setThirdValue(readInt(buffer, 8)) ;
		// message stays "" when the body holds only the ints, and becomes null if decoding throws.
		if (buffer.length > 12)
		    message = readString(buffer, 12) ;
	}

	public int getFirstValue() {
		return firstValue;
	}

	public int getThirdValue() {
		return thirdValue;
	}

	public int getSecondValue() {
		return secondValue;
	}
	
	public void setFirstValue(int value){
		firstValue = value ;
	}
	
	public void setThirdValue(int value){
		thirdValue = value ;
	}
	
	public void setSecondValue(int value){
		secondValue = value ;
	}
}
