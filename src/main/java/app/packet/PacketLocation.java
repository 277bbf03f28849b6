/*
 * Received packet holding a position as two integers plus a place name. parse decodes a
 * length-prefixed name, and getLocation converts the integers into an Android Location.
 */
package app.packet;

import android.location.Location;

public class PacketLocation extends Packet {
	protected int	latitude = 0;
	protected int	longitude = 0;
	protected String	place = "-";			// 장소명
	//////////////////////////////////////////////////////////
	public PacketLocation(Packet header){
		super();
		copyHeader(header);
	}
	
	public void parse(byte[] buffer){
		// An empty body keeps the defaults 0, 0 and "-".
		if(buffer.length==0)
			return;
		
		int nPos = 0;
		
		setLatitude( readInt(buffer, nPos)); nPos+=4;
		setLongitude(readInt(buffer, nPos)); nPos+=4;
		int placeLen = readInt(buffer, nPos); nPos+=4;
		// Clamps the declared name length to the bytes actually left. For example, 50 with 20
		// bytes left gives 20, and -3 gives 0.
		placeLen = Math.max(0, Math.min(placeLen, buffer.length - nPos));
		setPlace(readString(buffer, nPos, placeLen));
	}
	
	public Location getLocation()
	{
		Location result = null;
		
		// Only strictly positive values yield a Location; zero or negative coordinates return
		// null.
		if(latitude>0 && longitude>0)
		{
			result = new Location("rough");
			// Values are stored in millionths of a degree, so 37500000 becomes 37.5.
			result.setLatitude(latitude/1000000D);
			result.setLongitude(longitude/1000000D);
		}
		
		return result;
	}
	
	public String getPlace(){
		return place;
	}

	//////////////////////////////////////////////////////////
	public void setLatitude(int latitude)
	{
		this.latitude = latitude;
	}
	
	public void setLongitude(int longitude)
	{
		this.longitude = longitude;
	}
	public void setPlace(String place)
	{
		this.place = place;
	}
}
