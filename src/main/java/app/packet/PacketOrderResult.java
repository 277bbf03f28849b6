/*
 * Received result of an order request. It holds an order id, a coin amount, a flag and a
 * length-prefixed message, all at fixed offsets in the body.
 */
package app.packet;

public class PacketOrderResult extends Packet{
	protected int		 orderId	=	0;
	protected int 		 coin			= 0;
	protected String   	 message	= "";
	protected boolean	 cabaFlag	= false;
	
	public PacketOrderResult(Packet header){
		super();
		copyHeader(header);
	}
	
	@Override
	public void parse(byte[] buffer){
		int nPos = 0;
		setOrderId(readInt(buffer, nPos)); nPos+=4;
		setCoin( readInt(buffer, nPos)); nPos+=4;
		// The flag is the short at offset 8; any nonzero value is true.
		setCabaFlag( readShort(buffer, nPos) != 0);
		
		// message length is a short at offset 10, text follows at 12
		int messageLen = Math.max(0, Math.min(readShort(buffer, 10), buffer.length - 12));
		// The message length is clamped to the bytes after offset 12. For example, a declared 40
		// with a 30-byte body gives 18.
		message =  readString(buffer, 12, messageLen);
	}
	
	public int getSize(){
		// Size is taken from the header's length field rather than being fixed.
		return getLength();
	}
	
	public boolean isCabaFlag(){
		return cabaFlag;
	}
	
	public int getCoin(){
		return coin;
	}
	
	public String getMessage(){
		return message;
	}
	
	public int getOrderId(){
		return orderId;
	}
	
	//////////////////////////////
	public void setCabaFlag(boolean isCaba){
		this.cabaFlag = isCaba;
	}
	
	public void setCoin(int nCoin){
		this.coin = nCoin;
	}
	
	public void setOrderId(int nOrderID){
		this.orderId = nOrderID;
	}
	
	@Override
	public String toString() {
		return "취소결과 : m_nOrderID=" + orderId + "\nm_Coin=" + coin
				+ "\nm_CabaFlag=" + cabaFlag + "\nm_Message=" + message;
	}
}
