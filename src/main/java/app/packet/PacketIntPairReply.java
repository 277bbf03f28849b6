/*
 * Received reply whose body is two consecutive ints, stored in order as pairA and pairB.
 */
package app.packet;

public class PacketIntPairReply extends Packet {
	protected int	pairA	=	0;	
	protected int	pairB	=	0;

	//////////////////////////////////////////////////////////
	public PacketIntPairReply(Packet header){
		super();
		copyHeader(header);
	}
	
	public void parse(byte[] buffer){
		int nPos = 0;
		
		// pairA comes from offset 0 and pairB from offset 4.
		setPairA(readInt(buffer, nPos)); nPos+=4;
		setPairB(readInt(buffer,nPos));
	}
	
	//////////////////////////////////////////////////////////
	public int getPairA(){
		return pairA;
	}
	
	public int getPairB(){
		return pairB;
	}

	public void setPairA(int pairA){
		this.pairA = pairA;
	}
	
	public void setPairB(int pairB){
		this.pairB = pairB;
	}

	/**
	 * Reports a fixed size of 12, whatever the header's length field says.
	 */
	public int getSize(){
		return 12;
	}
	
}
