/*
 * Carries two boolean flags and a count, each as a 4-byte int. parse decodes a received body, and
 * serialize writes the header followed by the same three ints, so both methods must keep the field
 * order enabled, count, active.
 */
package app.packet;

public class PacketFlags extends Packet {
	protected boolean					enabled					=	false;
	/**
	 * Keeps 500 unless parse or setCount replaces it.
	 */
	protected int						count				= 500;
	protected boolean					active					= false;
	

	//////////////////////////////////////////////////////////
	public PacketFlags(Packet header){
		super();
		copyHeader(header);
	}
	
	public void parse(byte[] buffer){
		int nPos = 0;
		
		// Any nonzero int counts as true; only 0 is false.
		setEnabled( readInt(buffer,nPos) != 0 ); nPos+=4;
		setCount( readInt(buffer,nPos) ); nPos+=4;
		setActive( readInt(buffer,nPos) != 0 );
	}
	
	public byte[] serialize(){
    	// The buffer is sized by getSize, so the header plus the 12 body bytes must fit within the
    	// 16 bytes it returns.
    	byte[] data = new byte[getSize()];
    	byte[] header = super.serialize();
    	int pos = 0;
    	
    	System.arraycopy(header, pos, data, pos, super.getSize()); pos += super.getSize();
    	// Booleans are written as 1 or 0, which parse reads back as the same value.
    	writeInt(data, pos, isEnabled() ? 1 : 0); pos += 4;
    	writeInt(data, pos, getCount()); pos += 4;
    	writeInt(data, pos, isActive() ? 1 : 0 );
    	
    	return data;
	}
	
	//////////////////////////////////////////////////////////
	public boolean isEnabled()
	{
		return this.enabled;
	}	
	
	public int getCount(){
		return this.count;
	}
	
	public boolean isActive(){
		return this.active;
	}

	//////////////////////////////////////////////////////////
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}	

	public void setCount(int count){
		this.count = count;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	/**
	 * A fixed total of 16 bytes, independent of the header's length field.
	 */
	public int getSize(){
		return 16;
	}
	
}
