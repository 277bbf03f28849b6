// Stand-in for the dispatch company's data behind the dispatch and HTTP servers (not served; no
// real server is copied): riders, the order book, ledger entries, notices, pickup requests, point
// groups and points, app packages and the terms pages, read from a small text file
// (stubs/data/dispatch-data.txt) and kept in memory. The servers change it as requests come in:
// taking an order removes it from every list, completing it moves it into the rider's history and
// charges the coin, a pickup request adds a row. All methods lock the store.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchData {

    public static final String DEFAULT_PATH = "stubs/data/dispatch-data.txt";
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    public static class Rider {
        public String phone, name;
        public int id, status, coin;
        public final Map<String, String> options = new HashMap<>();
        // what the rider's app told the servers
        public int lat, lon, positionSource;
        public int[] settings; // auto, assign distance, outside call, minimum cost (from '%')
        public long lockedUntil; // no take before this time (after giving an order back)
        public int pointGroup, orderFilter;
        public final List<String> blocks = new ArrayList<>(); // refused takes: "date time reason"
        public final List<Integer> readNotices = new ArrayList<>();
    }

    public static class Order {
        public int id, state, riderId, cost, fee, pickupLat, pickupLon, dropLat, dropLon, callFirst, zone, companyId;
        public boolean pickupHelp, report;
        public String date, time, pickup, drop, reservedTime, payType, customerTel, customerMemo, remark, address;
        public String dispatchTime = "", reportText = "";
        public int step; // server-assigned orders: 0 pushed, 1 accepted, 2 detail sent
    }

    public static class LedgerEntry {
        public int riderId, amount;
        public String date, time, type, remark;
    }

    public static class Notice {
        public int id, board;
        public String date, type, title, message;
    }

    public static class Pickup {
        public int id, riderId, state, cost, helperId, lat, lon;
        public String date, time, start, end, move, memo;
        public boolean reserved;
    }

    public static class Point {
        public int group, lat, lon;
        public String name, address;
    }

    public final Map<String, String> settings = new HashMap<>();
    public final List<Rider> riders = new ArrayList<>();
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    public final List<LedgerEntry> ledger = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Pickup> pickups = new ArrayList<>();
    public final Map<Integer, String> groups = new LinkedHashMap<>();
    public final List<Point> points = new ArrayList<>();
    public final Map<Integer, String> packages = new LinkedHashMap<>();
    public final Map<String, String[]> pages = new LinkedHashMap<>();

    public static DispatchData load() throws IOException {
        return load(Paths.get(DEFAULT_PATH));
    }

    public static DispatchData load(Path path) throws IOException {
        DispatchData d = new DispatchData();
        String section = "";
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            if (line.startsWith("[")) {
                section = line.substring(1, line.indexOf(']'));
                continue;
            }
            d.addRecord(section, line.split("\\|", -1));
        }
        return d;
    }

    void addRecord(String section, String[] f) {
        switch (section) {
            case "settings":
                settings.put(f[0], f[1]);
                break;
            case "riders": {
                Rider r = new Rider();
                r.phone = f[0]; r.id = num(f[1]); r.name = f[2]; r.status = num(f[3]); r.coin = num(f[4]);
                for (String kv : f[5].split(","))
                    if (kv.contains("="))
                        r.options.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                riders.add(r);
                break;
            }
            case "orders": {
                Order o = new Order();
                o.id = num(f[0]); o.state = num(f[1]); o.riderId = num(f[2]); o.date = date(f[3]); o.time = f[4];
                o.pickup = f[5]; o.drop = f[6]; o.cost = num(f[7]); o.fee = num(f[8]);
                o.pickupLat = num(f[9]); o.pickupLon = num(f[10]); o.dropLat = num(f[11]); o.dropLon = num(f[12]);
                o.pickupHelp = num(f[13]) != 0; o.reservedTime = f[14]; o.payType = f[15]; o.customerTel = f[16];
                o.customerMemo = f[17]; o.remark = f[18]; o.address = f[19]; o.callFirst = num(f[20]);
                o.report = num(f[21]) != 0; o.zone = num(f[22]); o.companyId = num(f[23]);
                orders.put(o.id, o);
                break;
            }
            case "ledger": {
                LedgerEntry e = new LedgerEntry();
                e.riderId = num(f[0]); e.date = date(f[1]); e.time = f[2]; e.type = f[3]; e.amount = num(f[4]); e.remark = f[5];
                ledger.add(e);
                break;
            }
            case "notices": {
                Notice n = new Notice();
                n.id = num(f[0]); n.board = num(f[1]); n.date = date(f[2]); n.type = f[3]; n.title = f[4]; n.message = f[5];
                notices.add(n);
                break;
            }
            case "pickups": {
                Pickup p = new Pickup();
                p.id = num(f[0]); p.riderId = num(f[1]); p.date = date(f[2]); p.time = f[3]; p.state = num(f[4]);
                p.start = f[5]; p.end = f[6]; p.move = f[7]; p.cost = num(f[8]); p.helperId = num(f[9]); p.memo = f[10];
                pickups.add(p);
                break;
            }
            case "groups":
                groups.put(num(f[0]), f[1]);
                break;
            case "points": {
                Point p = new Point();
                p.group = num(f[0]); p.name = f[1]; p.address = f[2]; p.lat = num(f[3]); p.lon = num(f[4]);
                points.add(p);
                break;
            }
            case "packages":
                packages.put(num(f[0]), f[1]);
                break;
            case "pages":
                pages.put(f[0], new String[] { f[1], f[2] });
                break;
            default:
                throw new IllegalArgumentException("unknown section [" + section + "]");
        }
    }

    static int num(String s) {
        return s.isBlank() ? 0 : Integer.parseInt(s.trim());
    }

    /** "today" / "today-N" -> yyyyMMdd of that day; a yyyyMMdd date stays. */
    static String date(String s) {
        if (!s.startsWith("today"))
            return s;
        int back = s.length() > 5 ? Integer.parseInt(s.substring(6)) : 0;
        return LocalDate.now().minusDays(back).format(YMD);
    }

    static String today() {
        return LocalDate.now().format(YMD);
    }

    static String now() {
        return LocalTime.now().format(HM);
    }

    // ---- riders

    public synchronized Rider riderByPhone(String phone) {
        for (Rider r : riders)
            if (r.phone.equals(phone))
                return r;
        return null;
    }

    public synchronized Rider rider(int id) {
        for (Rider r : riders)
            if (r.id == id)
                return r;
        return null;
    }

    /** A rider's option, else the company setting, else 0. */
    public synchronized int option(Rider r, String key) {
        String v = r != null && r.options.containsKey(key) ? r.options.get(key) : settings.get(key);
        return v == null ? 0 : num(v);
    }

    public synchronized String setting(String key) {
        return settings.getOrDefault(key, "");
    }

    /** Sign-in result: 4 for an unknown phone, the rider's status, or 1000 when short of coin. */
    public synchronized int signInResult(Rider r) {
        if (r == null)
            return 4;
        if (r.status != 0)
            return r.status;
        return r.coin < option(r, "mincoin") ? 1000 : 0;
    }

    public synchronized void storePosition(Rider r, int source, int lat, int lon) {
        r.positionSource = source;
        r.lat = lat;
        r.lon = lon;
    }

    public synchronized void storeSettings(Rider r, int[] values) {
        r.settings = values.clone();
    }

    /** The rider's assign settings as the server holds them: stored '%' values, else the defaults. */
    public synchronized int[] assignSettings(Rider r) {
        if (r.settings != null)
            return r.settings.clone();
        return new int[] { option(r, "auto"), option(r, "distance"), option(r, "outcall"), option(r, "mincost") };
    }

    // ---- orders

    /** Open orders (state 1), in the order the data lists them. */
    public synchronized List<Order> openOrders() {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values())
            if (o.state == 1)
                list.add(o);
        return list;
    }

    /** Orders in a rider's hands (assigned or under way). */
    public synchronized List<Order> activeOrders(int riderId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values())
            if (o.riderId == riderId && (o.state == 2 || o.state == 3))
                list.add(o);
        return list;
    }

    public synchronized Order order(int id) {
        return orders.get(id);
    }

    /**
     * Why the rider can't take the order: {code, seconds to wait}, code 0 when it can. One code,
     * the first that applies: restricted rider, uninsured, coin short of the fee, too many orders
     * in hand, waiting after giving an order back, order gone.
     */
    public synchronized int[] refusal(Rider r, Order o) {
        if (r == null || r.status != 0)
            return new int[] { DispatchServer.REFUSE_RIDER, 0 };
        if (option(r, "insured") == 0)
            return new int[] { DispatchServer.REFUSE_INSURANCE, 0 };
        if (o != null && r.coin < o.fee)
            return new int[] { DispatchServer.REFUSE_COIN, 0 };
        if (activeOrders(r.id).size() >= option(r, "maxorders"))
            return new int[] { DispatchServer.REFUSE_BUSY, 0 };
        long wait = (r.lockedUntil - System.currentTimeMillis() + 999) / 1000;
        if (wait > 0)
            return new int[] { DispatchServer.REFUSE_WAIT, (int) wait };
        if (o == null || o.state != 1)
            return new int[] { DispatchServer.REFUSE_TAKEN, 0 };
        return new int[] { 0, 0 };
    }

    public synchronized void assign(Order o, Rider r) {
        o.state = 2;
        o.riderId = r.id;
        o.dispatchTime = now();
    }

    /** Completion: the order goes into the rider's history, the fee comes off the coin. */
    public synchronized void complete(Order o, Rider r, String report) {
        o.state = 4;
        o.date = today();
        o.time = now();
        o.reportText = report;
        r.coin -= o.fee;
        LedgerEntry e = new LedgerEntry();
        e.riderId = r.id; e.date = o.date; e.time = o.time; e.type = "수수료"; e.amount = -o.fee; e.remark = "오더 " + o.id;
        ledger.add(e);
    }

    /** The rider gives the order back: it is open again for everybody. */
    public synchronized void release(Order o) {
        Rider r = rider(o.riderId);
        if (r != null)
            r.lockedUntil = System.currentTimeMillis() + option(r, "relocksec") * 1000L;
        o.state = 1;
        o.riderId = 0;
        o.step = 0;
    }

    /** Completed orders of a rider between two dates (yyyyMMdd, inclusive). */
    public synchronized List<Order> history(int riderId, String from, String to) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values())
            if (o.riderId == riderId && o.state == 4 && o.date.compareTo(from) >= 0 && o.date.compareTo(to) <= 0)
                list.add(o);
        list.sort((a, b) -> (a.date + a.time).compareTo(b.date + b.time));
        return list;
    }

    /** Orders of a rider that its history list holds: completed today, plus those in hand. */
    public synchronized List<Order> historyRows(int riderId) {
        List<Order> list = history(riderId, today(), today());
        list.addAll(activeOrders(riderId));
        return list;
    }

    public synchronized int tax(int fee) {
        return fee * num(setting("taxrate")) / 100;
    }

    /** What the rider collects from the customer: cash orders are paid to the rider. */
    public static int receipts(Order o) {
        return "현금".equals(o.payType) ? o.cost : 0;
    }

    // ---- ledger

    /** The rider's entries between two dates, each with the coin balance after it. */
    public synchronized List<Object[]> ledger(Rider r, String from, String to) {
        List<LedgerEntry> all = new ArrayList<>();
        for (LedgerEntry e : ledger)
            if (e.riderId == r.id)
                all.add(e);
        all.sort((a, b) -> (a.date + a.time).compareTo(b.date + b.time));
        int balance = r.coin;
        for (LedgerEntry e : all)
            balance -= e.amount; // balance before the first entry
        List<Object[]> rows = new ArrayList<>();
        for (LedgerEntry e : all) {
            balance += e.amount;
            if (e.date.compareTo(from) >= 0 && e.date.compareTo(to) <= 0)
                rows.add(new Object[] { e, balance });
        }
        return rows;
    }

    /** Sum of a rider's deposits (positive entries) on one day. */
    public synchronized int deposits(int riderId, String date) {
        int sum = 0;
        for (LedgerEntry e : ledger)
            if (e.riderId == riderId && e.date.equals(date) && e.amount > 0)
                sum += e.amount;
        return sum;
    }

    // ---- notices, pickups, points, packages

    public synchronized Notice notice(int id) {
        for (Notice n : notices)
            if (n.id == id)
                return n;
        return null;
    }

    public synchronized List<Notice> board(int board) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices)
            if (n.board == board)
                list.add(n);
        list.sort((a, b) -> b.date.compareTo(a.date));
        return list;
    }

    public synchronized Notice addNotice(int board, String type, String title, String message) {
        Notice n = new Notice();
        for (Notice o : notices)
            n.id = Math.max(n.id, o.id);
        n.id++;
        n.board = board; n.date = today(); n.type = type; n.title = title; n.message = message;
        notices.add(n);
        return n;
    }

    public synchronized List<Pickup> pickups(int riderId) {
        List<Pickup> list = new ArrayList<>();
        for (Pickup p : pickups)
            if (p.riderId == riderId)
                list.add(p);
        return list;
    }

    /** A pickup request "*|$ ␄ start ␄ end ␆ move ␄ cost ␄ times" at the rider's position. */
    public synchronized Pickup addPickup(Rider r, int lat, int lon, String text) {
        String[] f = text.split("[\u0004\u0006]", -1);
        if (f.length < 5 || !(f[0].equals("*") || f[0].equals("$")) || f[1].isBlank() || f[2].isBlank())
            return null;
        Pickup p = new Pickup();
        for (Pickup o : pickups)
            p.id = Math.max(p.id, o.id);
        p.id++;
        p.riderId = r.id; p.date = today(); p.time = now(); p.reserved = f[0].equals("$");
        p.state = p.reserved ? 0 : 1;
        p.start = f[1]; p.end = f[2]; p.move = f[3]; p.cost = num(f[4].replaceAll("[^0-9]", ""));
        p.memo = f.length > 5 ? f[5] : ""; p.lat = lat; p.lon = lon;
        pickups.add(p);
        return p;
    }

    /** Points of a group whose name or address holds the text. */
    public synchronized List<Point> findPoints(int group, String text) {
        List<Point> list = new ArrayList<>();
        for (Point p : points)
            if ((group == 0 || p.group == group) && (p.name.contains(text) || p.address.contains(text)))
                list.add(p);
        return list;
    }

    /** The known point nearest to a position, or null with none within the range (metres). */
    public synchronized Point nearestPoint(int lat, int lon, double range) {
        Point best = null;
        double bestDist = range;
        for (Point p : points) {
            double d = metres(lat, lon, p.lat, p.lon);
            if (d <= bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    static double metres(int lat1, int lon1, int lat2, int lon2) {
        double k = Math.PI / 180e6;
        double x = (lon2 - lon1) * k * Math.cos((lat1 + lat2) / 2.0 * k);
        double y = (lat2 - lat1) * k;
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    /** The newest package: {version, file name}, or null. */
    public synchronized Object[] newestPackage() {
        int best = -1;
        for (int v : packages.keySet())
            best = Math.max(best, v);
        return best < 0 ? null : new Object[] { best, packages.get(best) };
    }
}
