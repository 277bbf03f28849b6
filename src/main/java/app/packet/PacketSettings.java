/*
 * Settings packet with two booleans and two ints, usable both ways. The header-copying constructor
 * and parse handle a received body, while the no-argument constructor and serialize build an
 * outgoing one. parse and serialize must keep the same order: enabled, retryCount, vibrate,
 * timeoutMs.
 */
package app.packet;

public class PacketSettings extends Packet {
	protected boolean					enabled					=	false;
	/**
	 * Defaults of 500 retries and 15000 ms apply until parse or the setters replace them.
	 */
	protected int						retryCount				= 500;
	protected boolean					vibrate					= false;
	protected int						timeoutMs				= 15000;
	

	//////////////////////////////////////////////////////////
	public PacketSettings(){
		super();
		// Declares a 16-byte body, which is four 4-byte ints.
		setHeader('%',(short)16);
	}
	
	public PacketSettings(Packet header){
		super();
		copyHeader(header);
	}
	
	public void parse(byte[] buffer){
		int nPos = 0;
		
		// Any nonzero int counts as true; only 0 is false.
		setEnabled( readInt(buffer,nPos) != 0 ); nPos+=4;
		setRetryCount( readInt(buffer,nPos) ); nPos+=4;
		setVibrate( readInt(buffer,nPos) != 0 ); nPos+=4;
		setTimeoutMs( readInt(buffer,nPos) );
	}
	
	public byte[] serialize(){
    	// The buffer is sized by getSize, so the header plus the 16-byte body must fit within its
    	// 20 bytes.
    	byte[] data = new byte[getSize()];
    	byte[] header = super.serialize();
    	int pos = 0;
    	
    	System.arraycopy(header, pos, data, pos, super.getSize()); pos += super.getSize();
    	// Booleans are written as 1 or 0, which parse reads back as the same values.
    	writeInt(data, pos, isEnabled() ? 1 : 0); pos += 4;
    	writeInt(data, pos, getRetryCount()); pos += 4;
    	writeInt(data, pos, isVibrate() ? 1 : 0 ); pos += 4;
    	writeInt(data, pos, getTimeoutMs());
    	
    	return data;
	}
	
	//////////////////////////////////////////////////////////
	public boolean isEnabled()
	{
		return this.enabled;
	}	
	
	public int getRetryCount(){
		return retryCount;
	}
	
	public int getTimeoutMs(){
		return this.timeoutMs;
	}
	
	public boolean isVibrate(){
		return vibrate;
	}

	//////////////////////////////////////////////////////////
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}	

	public void setRetryCount(int retryCount){
		this.retryCount = retryCount;
	}
	
	public void setTimeoutMs(int timeoutMs){
		this.timeoutMs = timeoutMs;
	}
	
	public void setVibrate(boolean vibrate){
		this.vibrate = vibrate;
	}
	
	public int getSize(){
		// A fixed total of 20 bytes, independent of the header's length field.
		return 20;
	}
	
}
