/*
 * Decodes an order notice: the order id is read at offset 0, plo at 4 and pla at 8, then a memo
 * string from offset 12 when the body is longer than 12 bytes. The only constructor copies a
 * received packet's header, defaults the memo to "" and stamps createdAt. getLocation uses pla as
 * latitude and plo as longitude, scaling by one million, and returns null if either is zero.
 */
package app.packet;

import android.location.Location;

public class OrderNotice extends Packet {
    protected long createdAt;
    protected String memo;
    protected int orderId;
    protected int pla;
    protected int plo;
    protected int reserved;

    @Override
    public void parse(byte[] packetBuff) {
        setOrderId(readInt(packetBuff, 0));
        setPlo(readInt(packetBuff, 4));
        setPla(readInt(packetBuff, 8));
        if (packetBuff.length > 12) {
            this.memo = readString(packetBuff, 12);
        }
    }

    public int getPla() {
        return this.pla;
    }

    public Location getLocation() {
        if (getPla() == 0 || getPlo() == 0) {
            return null;
        }
        Location loc = new Location("");
        loc.setLatitude(((double) getPla()) / 1000000.0d);
        loc.setLongitude(((double) getPlo()) / 1000000.0d);
        return loc;
    }

    public int getPlo() {
        return this.plo;
    }

    public String getMemo() {
        return this.memo;
    }

    @Override
    public String toString() {
        return "PacketOrderNotice [m_nOrderID=" + this.orderId + ", m_nPLA=" + this.pla + ", m_nPLO=" + this.plo + ", m_memo=" + this.memo + "]";
    }

    public OrderNotice(Packet packet) {
        this.orderId = 0;
        this.memo = "";
        this.reserved = 0;
        this.createdAt = System.currentTimeMillis();
        copyHeader(packet);
    }

    public void setPla(int pla) {
        this.pla = pla;
    }

    public void setPlo(int plo) {
        this.plo = plo;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
