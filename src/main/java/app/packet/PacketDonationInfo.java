/*
 * Requests and decodes donation details. The outgoing form is the header plus a 4-byte count. The
 * incoming body is one NUL-terminated string split on ';' into up to five static fields shared by
 * every instance, so each parse overwrites the values all readers see.
 */
package app.packet;

import android.util.Log;

import app.dispatch.socket.DispatchClient;

public class PacketDonationInfo extends Packet {

    protected String rawInfo = null ;
    public static int donationCount ;
    protected int extraCode = 0 ;

    public static String donationCode ;
    public static String donationTitle ;
    public static String donationAmount ;
    public static String donationDate ;
    public static String donationNote ;

    public PacketDonationInfo() {
        this.setHeader(DispatchClient.REQ_ACCOUNT, 4) ;
    }

    @Override
    public void parse(byte[] buffer) {
        // When the header length is 0 the body is skipped, and the static fields keep the values
        // from the last parse.
        if(getLength() > 0)
            parseRawInfo(readString(buffer, 0)) ;
    }

    @Override
    public byte[] serialize() {
        int size = getSize() ;
        byte[] buffer = new byte[size] ;

        for (int i=0; i<size; i++)
        	buffer[i] = 0 ;

        byte[] parent_header = super.serialize() ;
        System.arraycopy(parent_header, 0, buffer, 0, super.getSize()) ;
        writeInt(buffer, super.getSize(), getDonationCount()) ;
        return buffer ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 ;
    }

    public String getRawInfo() {
        return rawInfo ;
    }

    public int getDonationCount() {
        return donationCount ;
    }

    /**
     * Fields beyond the parts present keep their earlier values; for example 'A1;Title' gives 2
     * parts and sets only code and title. A null source throws inside the try and is logged.
     */
    public void parseRawInfo(String source) {
        rawInfo = source ;
        try {
            String[] parts = source.split(";");
            int count = parts.length ;

            if (count > 0) donationCode = parts[0] ;
            if (count > 1) donationTitle = parts[1] ;
            if (count > 2) donationAmount = parts[2] ;
            if (count > 3) donationDate = parts[3] ;
            if (count > 4) donationNote = parts[4] ;
        } catch (Exception e) {
            Log.e("PacketDonationInfo", e.toString()) ;
        }
    }

    public PacketDonationInfo(Packet parent) {
        copyHeader(parent) ;
    }

};
