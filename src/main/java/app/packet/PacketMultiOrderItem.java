/*
 * Holds one order entry of a multi-item packet. parseItem decodes a fixed 20-byte record starting
 * at a caller-given offset and returns the offset after it, so calls can be chained over
 * consecutive records. parseMemo separately splits a memo string into two texts, a cost and
 * several state codes. The two parsers fill separate fields, so m_nState from parseItem and
 * m_State from parseMemo are different values.
 */
package app.packet;

import app.log.DebugLog;

public class PacketMultiOrderItem extends Packet {
	protected int			m_nTextLength		= 0;
	protected boolean		m_bCaba				= false;
	
	protected int			m_nState			= 0;
	protected int			m_nOrderID			= 0;
	
	protected int			m_nPOID				= 0;
	protected int			m_nPLA				= 0;
	protected int			m_nPLO				= 0;
	
	protected String		m_Smemo				= "";
	protected String		m_Dmemo				= "";
	
	protected int			m_nCost				= 0;
	private int				m_MemoValue			= 0;
	
	private int 			m_coid				= 0;
	private int				m_State 			= 0;
	private int				m_AutoState 		= 0;
	
	private int m_AutoOrderState = 0;
	private String m_AutoOrderMemo = "";

	//////////////////////////////////////////////////////////

	public PacketMultiOrderItem(){
		super();
	}

	//////////////////////////////////////////////////////////
	public int getPoid(){
		return m_nPOID;
	}
	
	public int getAutoState() {
		return m_AutoState;
	}

	public String getSmemoText()
	{
		return m_Smemo;
	}
	

	public int getStateCode(){
		return m_nState;
	}

	public int getTextLength(){
		return m_nTextLength;
	}
	
	public void setCaba(boolean caba){
		m_bCaba = caba;
	}
	
	public void setPla(int pla){
		m_nPLA = pla;
	}
	
	public void setState(int state){
		this.m_State = state;
	}
	
	public void setPlo(int plo){
		m_nPLO = plo;
	}
	
	// memo fields are separated by the control character 0x04
	public void parseMemo(String szMemo)
	{
		// A null memo resets both texts, the cost and the memo value, but leaves the other
		// memo-derived fields as they were.
		if(szMemo != null) 
		{
			// String.split drops trailing empty fields, so empty fields at the end reduce the
			// count checked below.
			String[] szLine = szMemo.split(String.valueOf((char)4));
			
			DebugLog.logError("Memo:" + szMemo.replace("\n", "|"));
			DebugLog.logError("Memo Length:" + szLine.length);
			
			// More than 5 fields selects the structured path. Indexes 6 to 8 need at least 9
			// fields; with 6 to 8 fields an ArrayIndexOutOfBoundsException is caught after the
			// earlier fields are already set.
			if(szLine.length > 5) 
			{
				try{
					m_Smemo = szLine[0].toString();
					m_Dmemo = szLine[1].toString();
					// The leading "0" makes an empty field parse as 0 and " 15" as 15. A negative
					// such as "-5" becomes "0-5" and throws, which the catch only logs.
					m_nCost = Integer.parseInt("0" + szLine[2].toString().trim());
					m_MemoValue = Integer.parseInt("0" + szLine[3].toString().trim());
					// These fields have no "0" prefix, so an empty value throws
					// NumberFormatException and every later field keeps its previous value.
					m_coid = Integer.parseInt(szLine[4].toString().trim());
					setState(Integer.parseInt(szLine[5].toString().trim()));
					m_AutoState = Integer.parseInt(szLine[6].toString().trim());
					m_AutoOrderState = Integer.parseInt(szLine[7].toString().trim());
					DebugLog.logErrorCode(m_AutoOrderState);
					m_AutoOrderMemo = szLine[8].trim();
				}catch(Exception e) {
					DebugLog.logError(e.toString());
				}
			}
			else
			{
				// With 5 fields or fewer, the whole raw string, separators included, is kept as
				// the first memo.
				m_Smemo = szMemo;
				m_Dmemo = "";
				m_nCost = 0;
				m_MemoValue = 0;
			}				
		}
		else
		{
			m_Smemo = "";
			m_Dmemo = "";
			m_nCost = 0;
			m_MemoValue = 0;
		}
	}
	
	public void setOrderId(int orderId){
		m_nOrderID = orderId;
	}
	
	public void setPoid(int poid){
		m_nPOID = poid;
	}
	
	public void setStateCode(int stateCode){
		m_nState = stateCode;
	}
	
	public void setTextLength(int textLength){
		m_nTextLength = textLength;
	}

	/**
	 * Returns the offset just past the record. The record is 1 + 1 + 2 + 4 × 4 = 20 bytes, which
	 * matches getSize.
	 */
	public int parseItem(byte[] buffer, int _pos)
	{
		// The byte is signed, so values above 127 become negative lengths.
		setTextLength( (int)buffer[_pos] ); _pos++;
		// Only a positive byte sets the flag; 0 and negative bytes clear it.
		setCaba( (int)buffer[_pos] > 0 ); _pos++;
		setStateCode( readShort(buffer, _pos) ); _pos+=2;
		setOrderId( readInt(buffer, _pos) ); _pos+=4;
		setPoid( readInt(buffer, _pos) ); _pos+=4;
		setPla( readInt(buffer, _pos) ); _pos+=4;
		setPlo( readInt(buffer, _pos) ); _pos+=4;
		
		return _pos;
	}
	public int getAutoOrderState() {
		return m_AutoOrderState;
	}
	public boolean isCaba(){
		return m_bCaba;
	}
	
	public int getCost()
	{
		return m_nCost;		
	}
	public int getPla(){
		return m_nPLA;
	}
	
	public String getMemoD()
	{
		return m_Dmemo;		
	}
	
	public int getState() {
		return m_State;
	}
	
	public int getPlo(){
		return m_nPLO;
	}
	
	public String getAutoOrderMemo()
	{
		return m_AutoOrderMemo;
	}

	public int getOrderId(){
		return m_nOrderID;
	}
	
	@Override
	public String toString() 
	{
		return "PacketMultiOrderItem [m_nTextLength=" + m_nTextLength
				+ ", m_bCaba=" + m_bCaba
				+ ", m_nState=" + m_nState + ", m_nOrderID="
				+ m_nOrderID + ", m_nPOID=" + m_nPOID
				+ ", m_nPLA=" + m_nPLA + ", m_nPLO=" + m_nPLO
				+ ", m_Smemo=" + m_Smemo + ", m_Dmemo="
				+ m_Dmemo + ", m_nCost=" + m_nCost
				+ ", m_coid=" + m_coid + " + ,m_AutoOrderState" + m_AutoOrderState + "]";
	}
	
	/**
	 * Matches the 20 bytes that parseItem consumes for one record.
	 */
	public int getSize(){
		return 20;
	}
	
}
