/*
 * Received packet holding a message id and a read id as two consecutive ints. toString also prints
 * the inherited header fields.
 */
package app.packet;

/**
 * 메시지 여부 전달용 패킷
 *
 */
public class PacketMessageRead extends Packet {
	protected int msgId;
	protected int readId;
	//////////////////////////////////////////////////////////
	public PacketMessageRead(){
		super();
	}

	@Override
	public void parse(byte[] buffer)
	{
		// The message id sits at offset 0 and the read id at offset 4.
		int nPos = 0;
		setMsgId(readInt(buffer, nPos)); nPos+=4;
		setReadId(readInt(buffer, nPos));
	}
	
	//////////////////////////////////////////////////////////

	public int getMsgId() {
		return msgId;
	}
	
	public int getReadId() {
		return readId;
	}

	public void setMsgId(int nMsgId) {
		this.msgId = nMsgId;
	}

	public void setReadId(int nReadId) {
		this.readId = nReadId;
	}
	
	@Override
	public String toString() {
		// Prints the inherited header fields type, prefix and length under the labels cFlag, cID
		// and nDataLen.
		return "PacketMessage [m_nMsgID=" + msgId + ", m_nMsgReadID="+ readId + ", cFlag=" + type 
				+ ", cID=" + prefix + ", nDataLen=" + (int) length+ "]";
	}	
	
	public PacketMessageRead(Packet header){
		super();
		copyHeader(header);
	}
}
