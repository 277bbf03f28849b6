/*
 * Holds one position as integer microdegrees (degrees times 1,000,000), along with a type and an
 * optional memo. setCoordinates converts from degrees and setMicroCoords takes microdegrees
 * directly; both stamp updateTime. toLocation converts the stored values back to degrees in an
 * android Location.
 */
package com.cyvazo.gumione;

import android.location.Location;

public class PointInfo
{
  protected int type = 1;
  protected int latitude = 0;
  protected int longitude = 0;
  protected long updateTime = 0;
  protected String memo = "";

  public PointInfo( int aType )
  {
    type = aType;
  }

  public String getTypeMessage()
  {
    String s = "";

    // Types 1 to 3 each have a message; any other type returns the empty string.
    switch ( type )
    {
    case 1:
      s = "GPS위치를 찾고 있습니다.";
      break;

    case 2:
      s = "직접위치보고하세요.";
      break;

    case 3:
      s = "GPS위치를 찾고 있습니다..";
      break;
    }

    return s;
  }

  public int getLatitude()
  {
    return latitude;
  }

  public Location toLocation()
  {
    Location loc = new Location( "" );

    // Divides back to degrees, so 12500000 becomes 12.5.
    loc.setLatitude( (double) latitude / 1000000.0 );
    loc.setLongitude( (double) longitude / 1000000.0 );

    return loc;
  }

  public int getLongitude()
  {
    return longitude;
  }

  public String getDisplayText()
  {
    String s;

    // A non-empty memo takes priority over the type message.
    if ( memo.length() == 0 )
      s = getTypeMessage();
    else
      s = memo;

    return s;
  }

  public int getType()
  {
    return type;
  }

  public void setLatitude( int latitude )
  {
    this.latitude = latitude;
  }

  public void setCoordinates( double latd, double longd )
  {
    updateTime = System.currentTimeMillis();
    // The cast truncates toward zero, so 12.5 gives 12500000 and any fraction below one
    // microdegree is dropped.
    latitude = (int) ( latd * 1000000.0 );
    longitude = (int) ( longd * 1000000.0 );
  }

  public void setMicroCoords( int latm, int longm )
  {
    updateTime = System.currentTimeMillis();
    latitude = latm;
    longitude = longm;
  }

  public void setLongitude( int longitude )
  {
    this.longitude = longitude;
  }

  public void setMemo( String memo )
  {
    this.memo = memo;
  }
}
