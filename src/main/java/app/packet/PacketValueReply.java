/*
 * Reply built from a parsed header whose body holds a single little-endian int at offset 0.
 */
package app.packet;

public class PacketValueReply extends Packet {

	protected int value = 0 ;

	public PacketValueReply(Packet parent) {
		copyHeader(parent) ;
	}

	@Override
	public void parse(byte[] buffer) {
		setValue(readInt(buffer, 0)) ;
	}

	public int getValue() {
		return value ;
	}

	public void setValue(int n) {
		value = n ;
	}

}
