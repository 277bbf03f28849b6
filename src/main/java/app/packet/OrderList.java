/*
 * Decodes one order-list entry from a packet body. parse reads fixed fields at byte offsets 0 to
 * 19 and, when the body is longer, hands the trailing string to parseSmemo, which splits it into
 * memo, cost, rank, coid and extra count. Both constructors set the same defaults and record the
 * creation time twice, as millis and as formatted text; the Packet-taking one also copies that
 * packet's header. Coordinates are kept as integers in millionths of a degree, and getLocation
 * converts them for Android.
 */
package app.packet;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrderList extends Packet {
    protected boolean autoRun;
    private int coid;
    protected int cost;
    protected long createdMillis;
    // 현재 기사 위치에서의 직선거리(m), OrderManager.updateDistances가 채운다.
    protected int distance;
    protected String dmemo;
    protected boolean enabled;
    private int extraCount;
    protected int latitude;
    protected int longitude;
    protected int orderId;
    protected int poid;
    private int rank;
    protected String smemo;
    protected int state;
    protected String timestamp;
    protected int zoneCode;

    public OrderList() {
        this.smemo = "";
        this.dmemo = "";
        this.cost = 0;
        this.enabled = false;
        this.zoneCode = 0;
        this.rank = 0;
        this.coid = 0;
        this.extraCount = 0;
        this.autoRun = false;
        this.createdMillis = System.currentTimeMillis();
        // The text uses the default time zone with a 24-hour clock, for example 2 pm becomes
        // "14:00:00".
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    public String getSmemo() {
        return this.smemo;
    }

    public int getRank() {
        return this.rank;
    }

    public int getState() {
        return this.state;
    }

    public long getCreatedMillis() {
        return this.createdMillis;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setDmemo(String dmemo) {
        this.dmemo = dmemo;
    }

    public void setZoneCode(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    /**
     * Counts 1 and 2 both become 1, and counts 3 to 6 each drop by one (4 becomes 3). Any other
     * value is stored unchanged, including 0, negatives and 7 or more.
     */
    public void setExtraCount(int extraCount) {
        if (extraCount == 1 || extraCount == 2) {
            this.extraCount = 1;
        } else if (extraCount == 3) {
            this.extraCount = 2;
        } else if (extraCount == 4) {
            this.extraCount = 3;
        } else if (extraCount == 5) {
            this.extraCount = 4;
        } else if (extraCount == 6) {
            this.extraCount = 5;
        } else {
            this.extraCount = extraCount;
        }
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    /**
     * Splits on newlines. Java's split drops trailing empty parts, so "a\nb\n\n" yields only two
     * parts. Exactly four parts give smemo, dmemo, cost and coid, with rank 0: "A\nB\n3000\n7"
     * gives cost 3000 and coid 7. Five or more parts add rank at index 3 and shift coid to index
     * 4. A sixth part sets extraCount directly, bypassing setExtraCount's mapping. Fewer parts
     * keep the whole string as smemo.
     */
    public void parseSmemo(String s) {
        try {
            if (s != null) {
                String[] arr = s.split("\\n");
                if (arr.length == 4) {
                    this.smemo = arr[0].toString();
                    this.dmemo = arr[1].toString();
                    // Prefixing "0" makes an empty field parse as 0, and " 12 " trims to "012",
                    // which is 12. A non-numeric field throws, and the catch below resets the memo
                    // fields.
                    this.cost = Integer.parseInt("0" + arr[2].toString().trim());
                    this.rank = 0;
                    this.coid = Integer.parseInt("0" + arr[3].toString().trim());
                    if (arr.length > 4) {
                        this.extraCount = Integer.parseInt("0" + arr[4].toString().trim());
                    }
                } else if (arr.length > 4) {
                    this.smemo = arr[0].toString();
                    this.dmemo = arr[1].toString();
                    this.cost = Integer.parseInt("0" + arr[2].toString().trim());
                    this.rank = Integer.parseInt("0" + arr[3].toString().trim());
                    this.coid = Integer.parseInt("0" + arr[4].toString().trim());
                    if (arr.length > 5) {
                        this.extraCount = Integer.parseInt("0" + arr[5].toString().trim());
                    }
                } else {
                    // The fallback paths reset smemo, dmemo, cost and rank but leave coid and
                    // extraCount as they were.
                    this.smemo = s;
                    this.dmemo = "";
                    this.cost = 0;
                    this.rank = 0;
                }
            } else {
                this.smemo = "";
                this.dmemo = "";
                this.cost = 0;
                this.rank = 0;
            }
        } catch (Exception e) {
            this.smemo = "";
            this.dmemo = "";
            this.cost = 0;
            this.rank = 0;
        }
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setPoid(int poid) {
        this.poid = poid;
    }

    public void setSmemo(String smemo) {
        this.smemo = smemo;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    @Override
    public void parse(byte[] packetBuff) {
        setOrderId(readInt(packetBuff, 0));
        setState(readShort(packetBuff, 4));
        setEnabled(readShort(packetBuff, 6) > 0);
        setPoid(readInt(packetBuff, 8));
        setLatitude(readInt(packetBuff, 12));
        setLongitude(readInt(packetBuff, 16));
        if (packetBuff.length > 20) {
            parseSmemo(readString(packetBuff, 20));
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getCost() {
        return this.cost;
    }

    public String getDmemo() {
        return this.dmemo;
    }

    public int getZoneCode() {
        return this.zoneCode;
    }

    public int getLatitude() {
        return this.latitude;
    }

    public int getExtraCount() {
        return this.extraCount;
    }

    public Location getLocation() {
        // A zero in either coordinate counts as unset and yields null instead of a point at the
        // equator or meridian.
        if (getLatitude() == 0 || getLongitude() == 0) {
            return null;
        }
        Location loc = new Location("");
        // The stored value is in millionths of a degree, so 37566000 becomes 37.566.
        loc.setLatitude(((double) getLatitude()) / 1000000.0d);
        loc.setLongitude(((double) getLongitude()) / 1000000.0d);
        return loc;
    }

    public int getLongitude() {
        return this.longitude;
    }

    public int getOrderId() {
        return this.orderId;
    }

    public int getPoid() {
        return this.poid;
    }

    public int getDistance() {
        return this.distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "PacketOrderList [m_Smemo=" + this.smemo + ", m_Dmemo=" + this.dmemo + ", m_nCost=" + this.cost + ", m_nOrderID=" + this.orderId + ", m_nPOID=" + this.poid + ", m_nState=" + this.state + ", m_coid=" + this.coid + ", m_pAutoRun=" + this.autoRun + "]";
    }

    public OrderList(Packet packet) {
        this.smemo = "";
        this.dmemo = "";
        this.cost = 0;
        this.enabled = false;
        this.zoneCode = 0;
        this.rank = 0;
        this.coid = 0;
        this.extraCount = 0;
        this.autoRun = false;
        this.createdMillis = System.currentTimeMillis();
        // The header is copied after the defaults are set, so the header fields come from the
        // given packet.
        copyHeader(packet);
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    }
}
