/*
 * Holds three ints read from offsets 0, 4 and 8 as count, total and pending. The no-arg
 * constructor tags a new instance with type DispatchClient.REQ_APP_INFO. The Packet constructor
 * copies an existing header before parse fills the fields.
 */
package app.packet;

import app.dispatch.socket.DispatchClient;

public class OrderSummary extends Packet {
    protected int count = 0;
    protected int total = 0;
    protected int pending = 0;

    @Override
    public void parse(byte[] packetBuff) {
        setCount(readInt(packetBuff, 0));
        setTotal(readInt(packetBuff, 4));
        setPending(readInt(packetBuff, 8));
    }

    public int getCount() {
        return this.count;
    }

    public int getTotal() {
        return this.total;
    }

    public int getPending() {
        return this.pending;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPending(int pending) {
        this.pending = pending;
    }

    public OrderSummary() {
        setType(DispatchClient.REQ_APP_INFO);
    }

    public OrderSummary(Packet packet) {
        copyHeader(packet);
    }
}
