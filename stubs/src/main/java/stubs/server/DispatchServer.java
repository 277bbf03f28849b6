// Stand-in for the dispatch server's two sockets (not served; no real server is copied), plain JDK,
// loopback only. The primary channel (DispatchClient, port 8797) signs riders in and serves the
// order book, takes, confirmations, completion reports, history, rider info, point search and
// pickup requests; the secondary channel (NetworkWorker, port 8798) takes the hello, the assign
// settings (echoed back) and positions (answered with the nearest known place), and pushes coin,
// flags and keep-alives. Every reply is computed from DispatchData and the request. The wire format
// is encoded here on its own, not with the app's packet classes: frames [prefix][type][len u16 LE]
// [body], client prefix 'B' (bytes before a 'B' are skipped), server prefix 0x02; ints 32-bit LE;
// text EUC-KR; type codes as DispatchClient's comment block lists them.
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    /** Refusal codes of a take (PacketStatus code, as MainTabActivity.showPacketError reads them). */
    public static final int REFUSE_TAKEN = 0x02, REFUSE_RIDER = 0x08, REFUSE_COIN = 0x20, REFUSE_INSURANCE = 0x40,
            REFUSE_WAIT = 0x80, REFUSE_BUSY = 0x200;

    // primary channel (requests and replies share a code where DispatchClient gives one)
    static final int LOGIN = 'M', ORDER_LIST = 'L', ORDER_FILTER = 'T', MANUAL_ORDER = 'J', AUTO_ORDER = 'P',
            CONFIRM = 'K', REPROCESS = 'Q', PROGRESS = 'S', CANCEL_ORDER = ' ', REPORT_DONE = 'F', HISTORY = 'N',
            NOTICE_READ = 'n', RIDER_INFO = 'O', RIDER_CONFIRM = '7', ACCOUNT = 'A', POINT_GROUPS = 'G',
            POINT_QUERY = 0x15, POINT_GROUP = '@', PICKUP = 0x17, PICKUP_CANCEL = 0x08, ATTEND = 'V', APP_INFO = 0x1B,
            ALIVE = 'Z', LOGOUT = 'Y';
    static final int ORDER = 'U', ORDER_REMOVED = 'r', ORDER_DETAIL = 'D', ORDER_OFFER = 'I', ORDER_FAIL = 'E',
            ORDER_RESULT = 'R', ORDER_CANCEL = 'c', HISTORY_ROW = 'H', MESSAGE = 'm', NOTICE_INFO = 'i', NOTICE = 'w',
            DELAY = 'e', CODE_TEXT = 0x13;
    // secondary channel
    static final int HELLO = 'C', SETTINGS = '%', POSITION = 0x12, FLAGS = 0x14, PLACE = 0x16, COIN = 'z';

    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final String SEP = "\u0004";

    public final DispatchData data;
    final ServerSocket primary, secondary;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> lastRequest = new ConcurrentHashMap<>();
    final Map<String, Integer> requestCount = new ConcurrentHashMap<>();
    volatile long keepAliveMillis;
    volatile boolean running;

    /** Ports 8797 (primary) and 8798 (secondary) in the app; 0 picks free ones. */
    public DispatchServer(DispatchData data, int primaryPort, int secondaryPort) throws IOException {
        this.data = data;
        InetAddress lo = InetAddress.getLoopbackAddress();
        primary = new ServerSocket(primaryPort, 50, lo);
        secondary = new ServerSocket(secondaryPort, 50, lo);
        keepAliveMillis = Math.max(1, data.option(null, "keepalive")) * 1000L;
    }

    public DispatchServer start() {
        running = true;
        thread("dispatch-accept-primary", () -> accept(primary, true));
        thread("dispatch-accept-secondary", () -> accept(secondary, false));
        thread("dispatch-keepalive", () -> {
            while (running) {
                try {
                    Thread.sleep(keepAliveMillis);
                } catch (InterruptedException e) {
                    return;
                }
                for (Session s : sessions)
                    s.send(ALIVE, new byte[0]);
            }
        });
        return this;
    }

    public void stop() {
        running = false;
        close(primary);
        close(secondary);
        dropConnections();
    }

    public int primaryPort() {
        return primary.getLocalPort();
    }

    public int secondaryPort() {
        return secondary.getLocalPort();
    }

    /** Milliseconds between keep-alive frames ('Z', len 0) on both channels; by default the data's keepalive seconds. */
    public void setKeepAliveMillis(long millis) {
        keepAliveMillis = millis;
    }

    /** Closes every client socket (the app then sees a dropped connection). */
    public void dropConnections() {
        for (Session s : sessions)
            s.close();
    }

    /** The body of the last request of a type on a channel, or null. */
    public byte[] lastRequest(boolean primaryChannel, int type) {
        return lastRequest.get(key(primaryChannel, type));
    }

    public int requestCount(boolean primaryChannel, int type) {
        return requestCount.getOrDefault(key(primaryChannel, type), 0);
    }

    /** Whether a rider has a socket open on the channel (signed in, on the primary one). */
    public boolean isConnected(int riderId, boolean primaryChannel) {
        return !sessionsOf(riderId, primaryChannel).isEmpty();
    }

    static String key(boolean primaryChannel, int type) {
        return (primaryChannel ? "P" : "S") + type;
    }

    // ---- sockets and frames

    final class Session implements Runnable {
        final Socket socket;
        final boolean primary;
        volatile DispatchData.Rider rider;
        volatile int version; // the app version the rider signed in with

        Session(Socket socket, boolean primary) {
            this.socket = socket;
            this.primary = primary;
        }

        public void run() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                while (true) {
                    int b = in.read();
                    if (b < 0)
                        break;
                    if (b != 'B')
                        continue; // resync: skip to the next frame start
                    int type = in.read(), lo = in.read(), hi = in.read();
                    if (hi < 0)
                        break;
                    int len = lo | (hi & 0x7f) << 8;
                    byte[] body = in.readNBytes(len);
                    if (body.length < len)
                        break;
                    String k = key(primary, type);
                    lastRequest.put(k, body);
                    requestCount.merge(k, 1, Integer::sum);
                    try {
                        if (primary)
                            onPrimary(this, type, body);
                        else
                            onSecondary(this, type, body);
                    } catch (RuntimeException e) {
                        System.err.println("dispatch stand-in: " + (char) type + " " + e);
                    }
                }
            } catch (IOException ignored) {
            }
            close();
        }

        void send(int type, byte[] body) {
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write(new byte[] { 2, (byte) type, (byte) body.length, (byte) (body.length >> 8 & 0x7f) });
                    out.write(body);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void accept(ServerSocket server, boolean isPrimary) {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Session session = new Session(s, isPrimary);
                sessions.add(session);
                thread("dispatch-" + (isPrimary ? "primary" : "secondary"), session);
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void close(ServerSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    List<Session> sessionsOf(int riderId, boolean primaryChannel) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions)
            if (s.primary == primaryChannel && s.rider != null && s.rider.id == riderId)
                list.add(s);
        return list;
    }

    void sendTo(int riderId, boolean primaryChannel, int type, byte[] body) {
        for (Session s : sessionsOf(riderId, primaryChannel))
            s.send(type, body);
    }

    /** To every signed-in rider on the primary channel but one. */
    void broadcast(int exceptRiderId, int type, byte[] body) {
        for (Session s : sessions)
            if (s.primary && s.rider != null && s.rider.id != exceptRiderId)
                s.send(type, body);
    }

    /** Little-endian body builder. */
    static final class Body {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Body i32(int v) {
            b.write(v);
            b.write(v >> 8);
            b.write(v >> 16);
            b.write(v >> 24);
            return this;
        }

        Body u16(int v) {
            b.write(v);
            b.write(v >> 8 & 0x7f);
            return this;
        }

        Body u8(int v) {
            b.write(v);
            return this;
        }

        Body bytes(byte[] x) {
            b.write(x, 0, x.length);
            return this;
        }

        Body str(String s) {
            return bytes(s.getBytes(EUC_KR));
        }

        /** Text with its NUL. */
        Body text(String s) {
            return str(s).u8(0);
        }

        byte[] done() {
            return b.toByteArray();
        }
    }

    static int int32(byte[] b, int i) {
        return b[i] & 0xff | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    /** EUC-KR text from an offset up to a NUL or the end. */
    static String text(byte[] b, int from) {
        int end = from;
        while (end < b.length && b[end] != 0)
            end++;
        return from >= end ? "" : new String(b, from, end - from, EUC_KR).trim();
    }

    // ---- secondary channel (NetworkWorker)

    void onSecondary(Session s, int type, byte[] b) {
        DispatchData.Rider r = s.rider;
        switch (type) {
            case HELLO: // phone, NUL-padded
                s.rider = data.riderByPhone(text(b, 0));
                s.send(HELLO, new byte[0]);
                if (s.rider != null)
                    s.send(COIN, new Body().i32(s.rider.coin).done());
                break;
            case SETTINGS: { // auto, assign distance, outside call, minimum cost: stored and echoed
                int[] v = { int32(b, 0), int32(b, 4), int32(b, 8), int32(b, 12) };
                if (r != null)
                    data.storeSettings(r, v);
                s.send(SETTINGS, new Body().i32(v[0]).i32(v[1]).i32(v[2]).i32(v[3]).done());
                break;
            }
            case POSITION: { // source, lat, lon -> the nearest known place within 3 km
                int lat = int32(b, 4), lon = int32(b, 8);
                if (r != null)
                    data.storePosition(r, int32(b, 0), lat, lon);
                DispatchData.Point p = lat > 0 && lon > 0 ? data.nearestPoint(lat, lon, 3000) : null;
                if (p != null) {
                    byte[] place = (p.name + " 부근").getBytes(EUC_KR);
                    s.send(PLACE, new Body().i32(lat).i32(lon).i32(place.length).bytes(place).done());
                }
                break;
            }
            case LOGOUT:
                s.close();
                break;
            default: // 'W' fake-GPS list, 'Z' ack: nothing to answer
                break;
        }
    }

    // ---- primary channel (DispatchClient)

    void onPrimary(Session s, int type, byte[] b) {
        if (type == LOGIN) {
            login(s, b);
            return;
        }
        DispatchData.Rider r = s.rider;
        if (r == null)
            return; // not signed in: only the login is answered
        switch (type) {
            case ORDER_LIST:
                s.send(ORDER_LIST, orderList(r, text(b, 0)));
                break;
            case ORDER_FILTER: // order type 0-5: the rider's list keeps that region's orders only
                r.orderFilter = int32(b, 0);
                for (DispatchData.Order o : data.openOrders())
                    s.send(shows(r, o) ? ORDER : ORDER_REMOVED, shows(r, o) ? orderRow(o) : new Body().i32(o.id).done());
                break;
            case MANUAL_ORDER:
            case AUTO_ORDER:
                take(s, r, int32(b, 0), type == AUTO_ORDER);
                break;
            case CONFIRM:
                confirm(s, r, int32(b, 0));
                break;
            case REPROCESS:
                reprocess(s, r, int32(b, 0));
                break;
            case PROGRESS:
                s.send(PROGRESS, progress());
                break;
            case CANCEL_ORDER:
                cancel(s, r, int32(b, 0));
                break;
            case REPORT_DONE:
                report(s, r, int32(b, 0), text(b, 4));
                break;
            case HISTORY:
                for (DispatchData.Order o : data.historyRows(r.id))
                    s.send(HISTORY_ROW, new Body().i32(o.state).bytes(detail(o)).done());
                break;
            case NOTICE_READ:
                synchronized (data) {
                    r.readNotices.add(int32(b, 0));
                }
                break;
            case RIDER_INFO:
                s.send(RIDER_INFO, tripInfo(r, s.version));
                break;
            case ACCOUNT:
                s.send(ACCOUNT, account(r));
                break;
            case POINT_GROUPS: {
                StringBuilder g = new StringBuilder();
                for (Map.Entry<Integer, String> e : data.groups.entrySet())
                    g.append(g.length() == 0 ? "" : "|").append(e.getKey()).append('/').append(e.getValue());
                s.send(POINT_GROUPS, new Body().text(g.toString()).done());
                break;
            }
            case POINT_GROUP:
                r.pointGroup = int32(b, 0);
                break;
            case POINT_QUERY:
                s.send(POINT_QUERY, pointPage(r, int32(b, 0), text(b, 8)));
                break;
            case PICKUP: {
                DispatchData.Pickup p = data.addPickup(r, int32(b, 0), int32(b, 4), text(b, 12));
                if (p != null)
                    s.send(PICKUP, new byte[0]);
                else
                    s.send(MESSAGE, new Body().i32(0).text("픽업 요청의 출발지와 도착지를 확인하세요.").done());
                break;
            }
            case PICKUP_CANCEL: {
                DispatchData.Pickup last = null;
                for (DispatchData.Pickup p : data.pickups(r.id))
                    if (p.state <= 1)
                        last = p;
                if (last != null) {
                    last.state = 5;
                    s.send(PICKUP_CANCEL, new byte[0]);
                }
                break;
            }
            case ATTEND:
                synchronized (data) {
                    r.options.put("attend", "1");
                }
                s.send(ATTEND, new byte[0]);
                break;
            case APP_INFO:
                s.send(APP_INFO, new Body().i32(data.activeOrders(r.id).size())
                        .i32(data.history(r.id, DispatchData.today(), DispatchData.today()).size())
                        .i32(data.openOrders().size()).done());
                break;
            case LOGOUT:
                s.close();
                break;
            default: // 'Z' ack, '7' rider-info seen: nothing to answer
                break;
        }
    }

    /** 'M': version, "phone␄md5(phone)␄model" -> 'M' result; then the rider's info and delays. */
    void login(Session s, byte[] b) {
        int version = b.length >= 4 ? int32(b, 0) : 0;
        String[] f = b.length > 4 ? new String(b, 4, b.length - 4, EUC_KR).split(SEP, -1) : new String[0];
        DispatchData.Rider r = f.length >= 2 ? data.riderByPhone(f[0].trim()) : null;
        if (r != null && !f[1].trim().equalsIgnoreCase(md5(r.phone)))
            r = null;
        int result = data.signInResult(r);
        int required = data.option(r, "version");
        String message = result == 0 ? "" : result == 4 ? "미가입 기사입니다." : result == 8 ? "사용 제한 상태입니다."
                : "코인이 부족합니다. 잔액 " + r.coin + "원";
        Body reply = new Body().i32(result).i32(required).i32(version < required ? 1 : 0);
        s.send(LOGIN, (message.isEmpty() ? reply : reply.text(message)).done());
        if (result != 0 && result < 1000)
            return;
        s.version = version;
        s.send(RIDER_INFO, tripInfo(r, version)); // the client finishes the sign-in with it
        if (result != 0)
            return;
        s.rider = r;
        s.send(DELAY, new Body().i32(data.option(r, "mindelay")).i32(data.option(r, "maxdelay")).done());
        int active = data.activeOrders(r.id).size();
        if (active > 0)
            s.send(MESSAGE, new Body().i32(0).text("진행건이 " + active + "건 있습니다. 완료보고 후 배차를 받으세요.").done());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(EUC_KR)))
                hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PacketTripInfo body: today's fare, deposits, -coin, count, id, delays, the app's version (echoed: the app
     *  keeps it as its own), the text fields. */
    byte[] tripInfo(DispatchData.Rider r, int version) {
        String today = DispatchData.today();
        List<DispatchData.Order> done = data.history(r.id, today, today);
        int fare = 0;
        for (DispatchData.Order o : done)
            fare += o.cost;
        String[] keys = { "session", "enabled", "hybridsec", "cabaorder", "ordertype", "sex", "fakegps", "remarklimit",
                "hidecaba", "hidecabaalt", "cabarider", "", "attend", "cancelsec" };
        StringBuilder t = new StringBuilder(r.name);
        for (String k : keys)
            t.append(SEP).append(k.isEmpty() ? 0 : data.option(r, k));
        t.append(SEP).append(r.lat).append(SEP).append(r.lon);
        return new Body().i32(fare).i32(data.deposits(r.id, today)).i32(-r.coin).i32(done.size()).i32(r.id)
                .i32(data.option(r, "mindelay")).i32(version).text(t.toString()).done();
    }

    /** 'A' reply: "rider id;name;coin;date of the last ledger entry;its remark". */
    byte[] account(DispatchData.Rider r) {
        List<Object[]> rows = data.ledger(r, "00000000", "99999999");
        DispatchData.LedgerEntry last = rows.isEmpty() ? null : (DispatchData.LedgerEntry) rows.get(rows.size() - 1)[0];
        return new Body().text(r.id + ";" + r.name + ";" + r.coin + ";" + (last == null ? "" : HttpStandIn.dashed(last.date) + " " + last.time)
                + ";" + (last == null ? "" : last.type + " " + last.remark)).done();
    }

    /** Whether an open order is in the rider's list: order type 0 = all, 1-5 = the region (zone) of that number. */
    static boolean shows(DispatchData.Rider r, DispatchData.Order o) {
        return r.orderFilter == 0 || o.zone == r.orderFilter;
    }

    /** 'L' reply: open orders of the rider's order type (those whose pickup or drop holds the filter text). */
    byte[] orderList(DispatchData.Rider r, String filter) {
        List<DispatchData.Order> list = new ArrayList<>();
        for (DispatchData.Order o : data.openOrders())
            if (shows(r, o) && (filter.isEmpty() || o.pickup.contains(filter) || o.drop.contains(filter)))
                list.add(o);
        Body body = new Body().i32(list.size());
        for (DispatchData.Order o : list)
            body.bytes(orderItem(o));
        return body.done();
    }

    /** PacketMultiOrderItem: 20-byte record (its u16 the call group as OrderList.setExtraCount takes it: 1 -> 1,
     *  2..5 -> 3..6), then the memo (at most 127 bytes). */
    static byte[] orderItem(DispatchData.Order o) {
        String tail = SEP + o.cost + SEP + o.fee + SEP + o.companyId + SEP + o.state + SEP + 0 + SEP
                + (o.reservedTime.isEmpty() ? 0 : 1) + SEP + (o.reservedTime.isEmpty() ? o.time : o.reservedTime);
        String pickup = memo(o)[0], drop = memo(o)[1];
        byte[] memo;
        while ((memo = (pickup + SEP + drop + tail).getBytes(EUC_KR)).length > 127)
            if (drop.length() >= pickup.length())
                drop = drop.substring(0, drop.length() - 1);
            else
                pickup = pickup.substring(0, pickup.length() - 1);
        return new Body().u8(memo.length).u8(o.pickupHelp ? 1 : 0).u16(o.zone < 2 ? o.zone : o.zone + 1).i32(o.id).i32(o.id)
                .i32(o.pickupLat).i32(o.pickupLon).bytes(memo).done();
    }

    /** OrderList ('U'): one open order; rank 0 = no rider-sex restriction, the last field its call group (zone). */
    static byte[] orderRow(DispatchData.Order o) {
        return new Body().i32(o.id).u16(o.state).u16(o.pickupHelp ? 1 : 0).i32(o.id).i32(o.pickupLat).i32(o.pickupLon)
                .text(memo(o)[0] + "\n" + memo(o)[1] + "\n" + o.cost + "\n" + 0 + "\n" + o.companyId + "\n" + o.zone).done();
    }

    /** Pickup and drop text of a list row; a pickup-support order (카바) as "pickup-id" and
     *  "픽업:HH:mm:drop␆remark", which the app shows as "pickup/drop" and the remark. */
    static String[] memo(DispatchData.Order o) {
        if (!o.pickupHelp)
            return new String[] { o.pickup, o.drop };
        return new String[] { o.pickup + "-" + o.id,
                "픽업:" + (o.reservedTime.isEmpty() ? o.time : o.reservedTime) + ":" + o.drop + "\u0006" + o.remark };
    }

    /** Sends an open order to the signed-in riders whose order type shows it, but one. */
    void broadcastOrder(int exceptRiderId, DispatchData.Order o) {
        for (Session s : sessions)
            if (s.primary && s.rider != null && s.rider.id != exceptRiderId && shows(s.rider, o))
                s.send(ORDER, orderRow(o));
    }

    /** OrderDetail body. */
    byte[] detail(DispatchData.Order o) {
        String when = o.dispatchTime.isEmpty() ? o.time : o.dispatchTime;
        String memo = o.payType + " " + o.cost + "원" + (o.reservedTime.isEmpty() ? "" : " 예약 " + o.reservedTime);
        String t = String.join(SEP, data.setting("company"), data.setting("centertel"), HttpStandIn.dashed(o.date) + " " + o.time,
                o.customerTel, o.customerMemo, o.pickup, o.drop, o.remark, memo, when, o.address, o.report ? "1" : "0");
        return new Body().i32(o.id).i32(o.state).u16(0).u16(0).i32(o.cost).i32(o.fee).u16(o.callFirst).u16(0)
                .i32(o.pickupLat).i32(o.pickupLon).text(t).done();
    }

    /** 'J' / 'P': the order goes to the rider ('D') unless a rule refuses it ('E' with the reason). */
    void take(Session s, DispatchData.Rider r, int orderId, boolean auto) {
        int[] refusal;
        DispatchData.Order o;
        synchronized (data) {
            o = data.order(orderId);
            refusal = data.refusal(r, o);
            if (refusal[0] == 0 && auto) { // the server's assign settings for this rider
                int[] st = data.assignSettings(r);
                boolean far = r.lat > 0 && st[1] > 0 && DispatchData.metres(r.lat, r.lon, o.pickupLat, o.pickupLon) > st[1];
                if (far || o.cost < st[3])
                    refusal = new int[] { REFUSE_TAKEN, 0 };
            }
            if (refusal[0] == 0)
                data.assign(o, r);
            else
                r.blocks.add(HttpStandIn.dashed(DispatchData.today()) + " " + DispatchData.now() + " 오더 " + orderId + " 코드 0x"
                        + Integer.toHexString(refusal[0]));
        }
        if (refusal[0] != 0) {
            s.send(ORDER_FAIL, new Body().i32(refusal[0]).i32(refusal[1]).i32(orderId).done());
            return;
        }
        s.send(ORDER_DETAIL, detail(o));
        broadcast(0, ORDER_REMOVED, new Body().i32(o.id).done()); // the taker's list too (an auto take leaves it there)
    }

    /** The order offered to the rider (state 6), or null. */
    DispatchData.Order offered(DispatchData.Rider r) {
        synchronized (data) {
            for (DispatchData.Order o : data.orders.values())
                if (o.state == 6 && o.riderId == r.id)
                    return o;
        }
        return null;
    }

    /** 'K' 1 accepts the offered order ('K' back), 'K' 2 confirms it ('D'). */
    void confirm(Session s, DispatchData.Rider r, int step) {
        DispatchData.Order o = offered(r);
        if (o == null || step < 1 || step > 2 || (step == 2 && o.step < 1)) {
            s.send(ORDER_FAIL, new Body().i32(REFUSE_TAKEN).i32(0).i32(o == null ? 0 : o.id).done());
            return;
        }
        if (step == 1) {
            o.step = 1;
            s.send(CONFIRM, new Body().i32(1).done());
            return;
        }
        synchronized (data) {
            data.assign(o, r);
        }
        s.send(ORDER_DETAIL, detail(o));
    }

    /** 'Q': the rider gives back the offered order, else the last one in hand; it is open again. */
    void reprocess(Session s, DispatchData.Rider r, int kind) {
        DispatchData.Order o = offered(r);
        List<DispatchData.Order> active = data.activeOrders(r.id);
        if (o == null && !active.isEmpty())
            o = active.get(active.size() - 1);
        if (o != null) {
            data.release(o);
            broadcastOrder(r.id, o);
        }
        s.send(REPROCESS, new Body().i32(kind).done());
    }

    /** 'S' reply: open orders per zone (point group), as value and name. */
    byte[] progress() {
        Body body = new Body().i32(data.groups.size());
        for (Map.Entry<Integer, String> g : data.groups.entrySet()) {
            int n = 0;
            for (DispatchData.Order o : data.openOrders())
                if (o.zone == g.getKey())
                    n++;
            byte[] name = g.getValue().getBytes(EUC_KR);
            body.i32(n).i32(name.length + 1).bytes(name).u8(0);
        }
        return body.done();
    }

    /** ' ' (code): the rider cancels the order the code names, else the last one in hand ('c'). */
    void cancel(Session s, DispatchData.Rider r, int code) {
        DispatchData.Order o = data.order(code);
        List<DispatchData.Order> active = data.activeOrders(r.id);
        if (o == null || !active.contains(o))
            o = active.isEmpty() ? null : active.get(active.size() - 1);
        if (o == null) {
            s.send(ORDER_CANCEL, result(0, r, "취소할 진행 오더가 없습니다."));
            return;
        }
        data.release(o);
        s.send(ORDER_CANCEL, result(o.id, r, "오더 " + o.id + " (" + o.pickup + ")"));
        broadcastOrder(r.id, o);
    }

    /** 'F' orderId, "total␄after␄dest": completes the rider's order ('R' with the new coin). */
    void report(Session s, DispatchData.Rider r, int orderId, String report) {
        DispatchData.Order o = data.order(orderId);
        if (o == null || !data.activeOrders(r.id).contains(o)) {
            boolean done = o != null && o.state == 4 && o.riderId == r.id; // a repeated report
            s.send(ORDER_RESULT, result(orderId, r, done ? "오더 " + orderId + " 완료 처리되었습니다." : "완료 처리할 수 없는 오더입니다."));
            return;
        }
        data.complete(o, r, report);
        s.send(ORDER_RESULT, result(o.id, r, "오더 " + o.id + " 완료 처리되었습니다." + (o.pickupHelp ? " (카바)" : "")));
        pushCoin(r.id);
        if (data.signInResult(r) == 1000) { // short of coin: server assignment stops
            int[] st = data.assignSettings(r);
            st[0] = 0;
            data.storeSettings(r, st);
            pushFlags(r.id);
        }
    }

    /** PacketOrderResult body: order, coin, more orders in hand (flag), message. */
    byte[] result(int orderId, DispatchData.Rider r, String message) {
        byte[] m = message.getBytes(EUC_KR);
        return new Body().i32(orderId).i32(r.coin).u16(data.activeOrders(r.id).isEmpty() ? 0 : 1).u16(m.length).bytes(m).done();
    }

    /** 0x15 reply: one page of the rider's point group matching the text; a last row 0 when more. */
    byte[] pointPage(DispatchData.Rider r, int page, String text) {
        List<DispatchData.Point> found = text.isEmpty() ? List.of() : data.findPoints(r.pointGroup, text);
        int size = Math.max(1, data.option(r, "pagesize"));
        int from = Math.min(found.size(), Math.max(0, page) * size), to = Math.min(found.size(), from + size);
        boolean more = to < found.size();
        Body body = new Body().i32(to - from + (more ? 1 : 0));
        for (int i = from; i < to; i++) {
            DispatchData.Point p = found.get(i);
            byte[] name = p.name.getBytes(EUC_KR), addr = p.address.getBytes(EUC_KR);
            body.i32(i + 1).i32(p.lat).i32(p.lon).i32(name.length).bytes(name).i32(addr.length).bytes(addr);
        }
        if (more)
            body.i32(0).i32(0).i32(0).i32(0).i32(0);
        return body.done();
    }

    // ---- pushes (tests and the launcher)

    /** 'm': a message (msgId 0) or a notice's id with its title, to a signed-in rider. */
    public void pushMessage(int riderId, int msgId, String text) {
        sendTo(riderId, true, MESSAGE, new Body().i32(msgId).text(text).done());
    }

    /** Adds a notice to the data and tells the rider its id ('m'); the app fetches it with NOTICE. */
    public DispatchData.Notice pushNotice(int riderId, String title, String message) {
        DispatchData.Notice n = data.addNotice(3, "1", title, message);
        pushMessage(riderId, n.id, title);
        return n;
    }

    /** 'w': a status-bar notification "title,text" for the rider's app. */
    public void pushNotification(int riderId, String title, String text) {
        sendTo(riderId, true, NOTICE, new Body().text(title + "," + text).done());
    }

    /** 'i': a notice id and an action number for the rider's app to fetch and confirm. */
    public void pushNoticeInfo(int riderId, int noticeId, int act) {
        sendTo(riderId, true, NOTICE_INFO, new Body().i32(noticeId).i32(act).done());
    }

    /** 'I': offers an open order to the rider (it leaves every list); false if not open. */
    public boolean pushOffer(int riderId, int orderId) {
        DispatchData.Order o;
        synchronized (data) {
            o = data.order(orderId);
            if (o == null || o.state != 1 || data.rider(riderId) == null)
                return false;
            o.state = 6;
            o.riderId = riderId;
            o.step = 0;
        }
        sendTo(riderId, true, ORDER_OFFER, detail(o));
        broadcast(0, ORDER_REMOVED, new Body().i32(o.id).done());
        return true;
    }

    /** Another rider's app takes an open order, as its 'J' would: 'D' to that rider, 'r' to every list; false if refused. */
    public boolean takeFor(int riderId, int orderId) {
        DispatchData.Rider r = data.rider(riderId);
        DispatchData.Order o;
        synchronized (data) {
            o = data.order(orderId);
            if (r == null || data.refusal(r, o)[0] != 0)
                return false;
            data.assign(o, r);
        }
        sendTo(riderId, true, ORDER_DETAIL, detail(o));
        broadcast(0, ORDER_REMOVED, new Body().i32(o.id).done());
        return true;
    }

    /** The center cancels an order: 'c' to the rider holding it, 'r' to everyone else. */
    public boolean pushCancel(int orderId) {
        DispatchData.Order o = data.order(orderId);
        if (o == null || o.state == 4 || o.state == 5)
            return false;
        int holder = o.riderId;
        synchronized (data) {
            o.state = 5;
        }
        DispatchData.Rider r = data.rider(holder);
        if (r != null)
            sendTo(holder, true, ORDER_CANCEL, result(o.id, r, "오더 " + o.id + " (" + o.pickup + ")"));
        broadcast(holder, ORDER_REMOVED, new Body().i32(o.id).done());
        return true;
    }

    /** 'U': an open order to every signed-in rider (after a change made through the data). */
    public void pushOrder(int orderId) {
        DispatchData.Order o = data.order(orderId);
        if (o != null && o.state == 1)
            broadcastOrder(0, o);
    }

    /** 'z' on the secondary channel: the rider's coin. */
    public void pushCoin(int riderId) {
        DispatchData.Rider r = data.rider(riderId);
        if (r != null)
            sendTo(riderId, false, COIN, new Body().i32(r.coin).done());
    }

    /** 0x14 on the secondary channel: assign on/off and distance as the server holds them, and
     *  whether the rider may take orders. */
    public void pushFlags(int riderId) {
        DispatchData.Rider r = data.rider(riderId);
        if (r == null)
            return;
        int[] st = data.assignSettings(r);
        sendTo(riderId, false, FLAGS, new Body().i32(st[0]).i32(st[1]).i32(data.signInResult(r) == 0 ? 1 : 0).done());
    }

    /** 0x13: the rider's refused takes (code = their number, text = one a line). */
    public void pushBlockHistory(int riderId) {
        DispatchData.Rider r = data.rider(riderId);
        if (r == null)
            return;
        List<String> blocks;
        synchronized (data) {
            blocks = new ArrayList<>(r.blocks);
        }
        Body body = new Body().i32(blocks.size());
        if (!blocks.isEmpty())
            body.text(String.join("\n", blocks));
        sendTo(riderId, true, CODE_TEXT, body.done());
    }
}
