/*
 * Holds one point record read from a 12-byte packet: three 4-byte ints for row number, latitude
 * and longitude, in that order from the given offset. Name and address are not in the bytes and
 * stay empty until their setters are called.
 */
package com.cyvazo.gumione;

import app.packet.Packet;

public class PointItem extends Packet 
{
	protected String pointName = "";
	protected String pointAddr = "";
	
	protected int latitude = 0;
	protected int longitude = 0;
	protected int rownum = 0;
	
	public void setRownum(int rownum){
		this.rownum = rownum;
	}
	
	public PointItem() {
		
	}
	
	@Override
	public int getSize() {
		// Three 4-byte ints, which matches what readFromBytes reads.
		return 12;
	}

	/**
	 * The caller must supply at least 12 bytes from offset. The offset is advanced only inside
	 * this method, so the caller's value doesn't move.
	 */
	public void readFromBytes(byte[] data, int offset) {
		setRownum(readInt(data, offset));
		offset += 4;
		setLatitude(readInt(data, offset));
		offset += 4;
		setLongitude(readInt(data, offset));
	}
	
	public int getLatitude() {
		return latitude;
	}
	public int getLongitude() {
		return longitude;
	}
	public String getPointAddr() {
		return pointAddr;
	}
	@Override
	public String toString() {
		return "PointItem [latitude=" + latitude + "\nlongitude=" + longitude
				+ "\npointAddr=" + pointAddr + "\npointName=" + pointName
				+ "\nrownum=" + rownum + "]";
	}
	public String getPointName() {
		return pointName;
	}
	public int getRownum() {
		return rownum;
	}
	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
	public void setPointAddr(String pointAddr) {
		this.pointAddr = pointAddr;
	}
	public void setPointName(String pointName) {
		this.pointName = pointName;
	}
}
