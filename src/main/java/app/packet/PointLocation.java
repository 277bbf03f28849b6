/*
 * Reads latitude at offset 0 and longitude at offset 4 as ints from a body that follows a header
 * copied from a received packet. getSize reports 12 bytes for this packet.
 */
package app.packet;

public class PointLocation extends Packet {
    protected int latitude = 0;
    protected int longitude = 0;

    public PointLocation(Packet header) {
        copyHeader(header);
    }

    @Override
    public void parse(byte[] packetBuff) {
        setLatitude(readInt(packetBuff, 0));
        setLongitude(readInt(packetBuff, 4));
    }

    public int getLatitude() {
        return this.latitude;
    }

    public int getLongitude() {
        return this.longitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    @Override
    public int getSize() {
        return 12;
    }
}
