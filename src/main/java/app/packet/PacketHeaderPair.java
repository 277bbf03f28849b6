/*
 * Decodes two consecutive ints from raw bytes into first and second; only first is exposed through
 * a getter.
 */
package app.packet;

public class PacketHeaderPair
{
	// ##############################################################
	// #	1) 변수
	// ##############################################################
	
	protected int			second				= 0;
	protected int			first				= 0;

	// ##############################################################
	// #	2) 메소드
	// ##############################################################

	//////////////////////////////////////////////////////////
	public void parse(byte[] data)
	{
		ByteReader br = new ByteReader(data);
		
		// The first int read goes to first and the second to second, even though second is
		// declared first.
		this.first = br.readInt();
		this.second = br.readInt();
	}

	public int getFirst()
	{
		return this.first;
	}
	
}
