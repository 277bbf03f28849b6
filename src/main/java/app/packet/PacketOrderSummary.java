/*
 * Decodes four ints and two date-time strings from raw bytes, then builds a one-line summary of
 * count, cost, fee and time. The second string is kept twice, as rawDateTime and as dateTimeCopy.
 */
package app.packet;

import com.cyvazo.tools.FormatUtils;

public class PacketOrderSummary {
	// ##############################################################
	// #	1) 변수
	// ##############################################################
	
	protected int			orderCount		= 0;
	protected int			sequence		= 0;
	protected int			cost		= 0;
	protected int			fee			= 0;
	
	protected String		dateTime		= "";
	protected String		rawDateTime		= "";

	protected String		summary			= "";
	protected String		dateTimeCopy	= "";

	// ##############################################################
	// #	2) 메소드
	// ##############################################################

	//////////////////////////////////////////////////////////
	public void parse(byte[] data)
	{
		ByteReader br = new ByteReader(data);
		
		// Fields are read in the order count, sequence, cost, fee, so this order must match the
		// sender's layout.
		orderCount = br.readInt();
		sequence = br.readInt();
		cost = br.readInt();
		fee = br.readInt();
		
		this.dateTime = br.readString();
		// The same second string goes into both fields; only the first string feeds the summary.
		this.dateTimeCopy = this.rawDateTime = br.readString();
		
		// dateTime.substring(11) throws when the first date-time is shorter than 11 characters.
		summary = new StringBuffer()
		.append(orderCount)
		.append(", ")
		.append(FormatUtils.formatNumber(cost)).append("원").append(", ")
		.append(FormatUtils.formatNumber(fee)).append("원").append(", ")
		.append(dateTime.substring(11))
		.toString();
	}
	
}
