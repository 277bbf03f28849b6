/*
 * Position report of type 0x12 with a 12-byte body. Source, latitude and longitude are written as
 * little-endian ints at offsets 4, 8 and 12, for 16 bytes in all.
 */
package app.packet;

public class PacketPosition extends Packet {

    /**
     * Source defaults to 1 unless setSource changes it.
     */
    protected int source = 1 ;
    protected int latitude = 0 ;
    protected int longitude = 0 ;

    public PacketPosition() {
        setHeader((char)0x12, 12) ;
    }

    @Override
    public byte[] serialize() {
        byte[] buffer = new byte[getSize()] ;
        byte[] extended_header = super.serialize() ;
        System.arraycopy(extended_header, 0, buffer, 0, super.getSize()) ;
        int pos = super.getSize() ;
        // Each value goes through writeInt, so a negative value is written with bit 31 cleared.
        writeInt(buffer, pos, source) ; pos += 4 ;
        writeInt(buffer, pos, latitude) ; pos += 4 ;
        writeInt(buffer, pos, longitude) ; pos += 4 ;
        return buffer ;
    }

    public void setLatitude(int value){
        latitude = value;
    }

    public void setPosition(int latitude, int longitude) {
        setLatitude(latitude) ;
        setLongitude(longitude) ;
    }

    public void setLongitude(int value){
        longitude = value;
    }

    public void setSource(int source) {
        this.source = source ;
    }

    @Override
    public String toString() {
        return "위치보고 : m_nLatitude=" + latitude + "," + longitude+ " m_nPositionSource=" + source ;
    }

    @Override
    public int getSize() {
        return super.getSize() + 4 + 4 + 4 ;
    }

}
