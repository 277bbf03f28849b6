/*
 * Received notice made of a message id followed by its text. parse reads both, and toString adds
 * the inherited header fields.
 */
package app.packet;

/**
 * 메시지 전달용 패킷
 *
 */
public class PacketNoticeMessage extends Packet {
	protected int msgId;
	protected String text;
	//////////////////////////////////////////////////////////
	public PacketNoticeMessage(){
		super();
	}

	@Override
	public void parse(byte[] buffer)
	{
		int nPos = 0;
		setMsgId(readInt(buffer, nPos)); nPos+=4;
		// Text starts right after the 4-byte id. Unlike PacketCodeText, it is read without
		// checking whether any bytes remain.
		setText(readString(buffer, nPos));
	}
	
	//////////////////////////////////////////////////////////

	public String getText()
	{
		return text;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setText(String strMessage) {
		this.text = strMessage;
	}

	public void setMsgId(int nMsgId) {
		this.msgId = nMsgId;
	}

	@Override
	public String toString() {
		// Labels the inherited header fields type, prefix and length as cFlag, cID and nDataLen.
		return "PacketMessage [m_nMsgID=" + msgId + ", m_strMessage="
				+ text + ", cFlag=" + type
				+ ", cID=" + prefix + ", nDataLen=" + (int) length + "]";
	}
	
	public PacketNoticeMessage(Packet header){
		super();
		copyHeader(header);
	}
}
