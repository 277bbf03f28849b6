/*
 * Received login result holding a result code, a required version, a flag and an optional message.
 * parse reads three fixed ints and then reads the message only when the header length says bytes
 * follow them.
 */
package app.packet;

/**
 * 로그인 결과 수신 패킷
 *
 */
public class PacketLoginResult extends Packet {
	protected int		m_nResult		=	0;
	protected int		m_nRSFlag		=	0;
	protected String	m_message		=	"";
	protected int		m_nRequiredVersion	=	0;

	//////////////////////////////////////////////////////////
	public PacketLoginResult(Packet header){
		super();
		copyHeader(header);
	}
	
	public void parse(byte[] buffer){
		int nPos = 0;
		
		// The wire order is result, required version, flag, which differs from the order the
		// fields are declared in.
		setResult(readInt(buffer, nPos)); nPos+=4;
		setRequiredVersion(readInt(buffer,nPos)); nPos+=4;
		setRsFlag(readInt(buffer, nPos)); nPos+=4;
		
		
		// Header length minus the 12 bytes of the three ints. A length of 12 gives 0, so no
		// message is read and m_message stays "".
		int nMSGLen = getLength() - 12;
		if( nMSGLen > 0)
			setMessage(readString(buffer, nPos));
	}
	
	//////////////////////////////////////////////////////////
	public int getResult(){
		return m_nResult;
	}
	
	public int getRsFlag(){
		return m_nRSFlag;
	}
	
	public int getRequiredVersion(){
		return m_nRequiredVersion;
	}
	
	public void setResult(int nResult){
		this.m_nResult = nResult;
	}
	
	public void setRequiredVersion(int nVer){
		this.m_nRequiredVersion = nVer;
	}
	
	public void setMessage(String message){
		this.m_message = message;
	}
	
	public void setRsFlag(int iFlag){
		this.m_nRSFlag = iFlag;
	}

	@Override
	public String toString() {
		// There is no getter for the message, so it can only be seen through this string.
		return "PacketLoginResult [m_message=" + m_message + ", m_nRSFlag="
				+ m_nRSFlag + ", m_nRequiredVersion=" + m_nRequiredVersion
				+ ", m_nResult=" + m_nResult + "]";
	}
}
