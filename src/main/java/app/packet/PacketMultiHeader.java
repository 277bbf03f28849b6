/*
 * Common header for multi-item packets that carries only the number of data entries. getLength and
 * getSize are fixed rather than derived from the copied header.
 */
package app.packet;

/**
 * 멀티 패킷 공통 헤더
 *
 */
public class PacketMultiHeader extends Packet {
	protected	int	dataCount	=	0;			// 데이터 개수
	
	//////////////////////////////////////////////////////////
	public PacketMultiHeader(Packet header){
		super();
		copyHeader(header);
	}

	
	//////////////////////////////////////////////////////////
	public void parse(byte[] buffer)
	{
		int nPos = 0;
		// Only the count at offset 0 is read; anything after it is left for other parsers.
		setDataCount(readInt(buffer, nPos));
	}
	
	//////////////////////////////////////////////////////////
	public int getDataCount()
	{
		return dataCount;
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
	}

	@Override
	public String toString() {
		return "PacketMultiHeader [m_nDataCount=" + dataCount
				+ ", cFlag=" + type
				+ ", cID=" + prefix + ", nDataLen="
				+ (int) length + "]" + "\r\n";
	}

	/**
	 * Always 4, ignoring the length copied from the received header.
	 */
	public short getLength(){
		return 4;
	}
	
	public int getSize(){
		// Fixed at 8 regardless of the header.
		return 8;
	}

}
