/*
 * Decodes a record of cost, name, date-time and memo from raw bytes and builds two display strings
 * from it. display holds the date-time after its first 11 characters plus the formatted cost in 원,
 * and summary joins name and memo with a comma.
 */
package app.packet;

import com.cyvazo.tools.FormatUtils;

public class PacketDisplayInfo
{
	// ##############################################################
	// #	1) 변수
	// ##############################################################
	
	protected int			cost				= 0;
	protected String 		name				= "";
	protected String 		dateTime			= "";
	protected String 		memo				= "";
	
	protected String 		summary				= "";
	protected String 		display				= "";
	

	// ##############################################################
	// #	2) 메소드
	// ##############################################################

	//////////////////////////////////////////////////////////
	public void parse(byte[] data)
	{
		// Fields are read one after another in the order cost, name, dateTime, memo, so this order
		// must match the sender's layout.
		ByteReader br = new ByteReader(data);
		
		this.cost = br.readInt();
		this.name = br.readString();
		this.dateTime = br.readString();
		this.memo = br.readString();
		
		// substring(11) throws StringIndexOutOfBoundsException when dateTime is shorter than 11
		// characters. The finished string ends with a trailing ", ".
		display = new StringBuffer()
		.append(dateTime.substring(11))
		.append(", ")
		.append(FormatUtils.formatNumber(cost)).append("원")
		.append(", ")
		.toString();
		
		summary = new StringBuffer()
		.append(name)
		.append(", ")
		.append(memo)
		.toString();
	}
}
