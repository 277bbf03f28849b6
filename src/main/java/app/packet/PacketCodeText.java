/*
 * Response packet carrying an integer code and an optional text. The no-argument constructor
 * builds an outgoing header, while the header-copying constructor wraps a received header whose
 * body parse then decodes.
 */
package app.packet;

import app.dispatch.socket.DispatchClient;

public class PacketCodeText extends Packet {
	protected int code=0;
	protected String text=null;
	//////////////////////////////////////////////////////////
	public PacketCodeText(){
		super();
		// Declares a 4-byte body, which matches the single int code that leads the payload.
		setHeader(DispatchClient.RES_CODE_TEXT,(short)4);
	}

	
	//////////////////////////////////////////////////////////
	@Override
	public void parse(byte[] buffer)
	{
		int nPos = 0;
		setCode(readInt(buffer, nPos)); nPos+=4;
		
		// Text is read only when bytes remain after the 4-byte code, so a body of exactly 4 bytes
		// leaves text null.
		if(buffer.length>nPos)
			 text = readString(buffer, nPos);
	}
	
	//////////////////////////////////////////////////////////

	public String getText()
	{
		return text;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	public PacketCodeText(Packet header){
		super();
		copyHeader(header);
	}

}
