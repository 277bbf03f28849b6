// Stand-in for the dispatch company's HTTP server (not served; no real server is copied), plain
// JDK, loopback only. Port 4300: POST /api/action.asp (UPGRADE, NOTICE, ORDER, TONGJANG1,
// RiderCallR, MonthReport), POST /service/action.asp (CABALIST), GET /cbboard/.../list.aspx (the
// notices of one board as an HTML page) and GET /download/<file> (the package UPGRADE hands out);
// port 8585: GET /Agree/<page>.html. Each reply is computed from DispatchData and the request's
// form parameters: JSON {"result":1,"results":[{"<key>":[{...}]}]}, or {"result":0} for an
// unknown rider, notice or action, or parameters that don't parse.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HttpStandIn {

    final DispatchData data;
    final HttpServer api, agree;
    /** The last parameters received per action (CABALIST included; pages under their path). */
    public final Map<String, Map<String, String>> lastRequest = new ConcurrentHashMap<>();

    /** Ports 4300 and 8585 in the app; 0 picks free ones. */
    public HttpStandIn(DispatchData data, int apiPort, int agreePort) throws IOException {
        this.data = data;
        InetAddress lo = InetAddress.getLoopbackAddress();
        api = HttpServer.create(new InetSocketAddress(lo, apiPort), 0);
        agree = HttpServer.create(new InetSocketAddress(lo, agreePort), 0);
        api.createContext("/api/action.asp", ex -> handle(ex, this::action));
        api.createContext("/service/action.asp", ex -> handle(ex, this::action));
        api.createContext("/cbboard/", ex -> handle(ex, this::board));
        api.createContext("/download/", ex -> handle(ex, this::download));
        agree.createContext("/Agree/", ex -> handle(ex, this::agreePage));
    }

    public HttpStandIn start() {
        api.start();
        agree.start();
        return this;
    }

    public void stop() {
        api.stop(0);
        agree.stop(0);
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int agreePort() {
        return agree.getAddress().getPort();
    }

    /** A reply: status, content type, body. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(String s) {
            return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
        static Reply html(int status, String title, String body) {
            String page = "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Reply reply(HttpExchange ex, Map<String, String> params) throws IOException;
    }

    void handle(HttpExchange ex, Handler h) throws IOException {
        Reply r;
        try {
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            r = h.reply(ex, params);
        } catch (RuntimeException e) {
            r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- POST /api/action.asp, /service/action.asp

    Reply action(HttpExchange ex, Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        lastRequest.put(action, p);
        if (!ex.getRequestMethod().equals("POST"))
            return Reply.json(fail());
        boolean service = ex.getRequestURI().getPath().startsWith("/service/");
        if (service != action.equals("CABALIST"))
            return Reply.json(fail());
        if (action.equals("NOTICE")) {
            DispatchData.Notice n = data.notice(toInt(p.get("msgid")));
            return Reply.json(n == null ? fail() : ok("notice", List.of(row("title", n.title, "msg", n.message, "mtype", n.type))));
        }
        DispatchData.Rider r = data.rider(toInt(p.get("riderid")));
        if (r == null)
            return Reply.json(fail());
        List<Map<String, Object>> rows = new ArrayList<>();
        switch (action) {
            case "UPGRADE": {
                Object[] pkg = data.newestPackage();
                if (pkg != null)
                    rows.add(row("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + pkg[1], "uid", String.valueOf(pkg[0])));
                return Reply.json(ok("upgrade", rows));
            }
            case "ORDER": {
                String ymd = p.getOrDefault("ymd", "");
                if (!isDate(ymd))
                    return Reply.json(fail());
                for (DispatchData.Order o : data.history(r.id, ymd, ymd))
                    rows.add(row("state", "종료", "time", o.time, "cost", o.cost, "receipts", DispatchData.receipts(o),
                            "paytype", o.payType, "smemo", o.pickup, "dmemo", o.drop, "taxpay", String.valueOf(data.tax(o.fee))));
                return Reply.json(ok("riderorder", rows));
            }
            case "TONGJANG1": {
                String from = p.getOrDefault("ymd", ""), to = p.getOrDefault("ymd1", "");
                if (!isDate(from) || !isDate(to))
                    return Reply.json(fail());
                for (Object[] e : data.ledger(r, from, to)) {
                    DispatchData.LedgerEntry le = (DispatchData.LedgerEntry) e[0];
                    rows.add(row("type", le.type, "time", dashed(le.date) + " " + le.time, "price", le.amount,
                            "sumcoin", e[1], "remark", le.remark));
                }
                return Reply.json(ok("ridertongjang", rows));
            }
            case "RiderCallR": {
                String from = p.getOrDefault("ymd", ""), to = p.getOrDefault("ymd1", "");
                if (!isDate(from) || !isDate(to))
                    return Reply.json(fail());
                for (Map.Entry<String, int[]> d : perDay(data.history(r.id, from, to)).entrySet())
                    rows.add(row("date", dashed(d.getKey()), "cnt", d.getValue()[0], "cost", d.getValue()[1],
                            "receipts", d.getValue()[2], "taxpay", d.getValue()[4]));
                return Reply.json(ok("ridertongjang", rows));
            }
            case "MonthReport": {
                String month = p.getOrDefault("ymd1", "");
                if (!month.matches("\\d{4}-\\d{2}"))
                    return Reply.json(fail());
                String m = month.replace("-", "");
                for (Map.Entry<String, int[]> d : perDay(data.history(r.id, m + "01", m + "31")).entrySet())
                    rows.add(row("nday", String.valueOf(Integer.parseInt(d.getKey().substring(6))), "cnt", d.getValue()[0], "cost", d.getValue()[1],
                            "fee", d.getValue()[3], "taxpay", d.getValue()[4]));
                return Reply.json(ok("ridermonthreport", rows));
            }
            case "CABALIST": {
                for (DispatchData.Pickup k : data.pickups(r.id)) {
                    DispatchData.Rider helper = data.rider(k.helperId);
                    rows.add(row("orderid", String.valueOf(k.id), "smemo", k.start + " → " + k.end + (k.move.isEmpty() ? "" : " (" + k.move + ")"),
                            "state", k.state, "time", dashed(k.date) + " " + k.time,
                            "rnum", helper == null ? "" : String.valueOf(helper.id), "rname", helper == null ? "" : helper.name,
                            "rpda", helper == null ? "" : helper.phone, "memo", (k.cost + "원 " + k.memo).trim()));
                }
                return Reply.json(ok("cabalist", rows));
            }
            default:
                return Reply.json(fail());
        }
    }

    /** Completed orders per day: count, cost, receipts, fee, tax. */
    Map<String, int[]> perDay(List<DispatchData.Order> orders) {
        Map<String, int[]> days = new TreeMap<>();
        for (DispatchData.Order o : orders) {
            int[] d = days.computeIfAbsent(o.date, k -> new int[5]);
            d[0]++;
            d[1] += o.cost;
            d[2] += DispatchData.receipts(o);
            d[3] += o.fee;
            d[4] += data.tax(o.fee);
        }
        return days;
    }

    // ---- GET /cbboard/<board>/list.aspx?board_no=N&riderid=N

    Reply board(HttpExchange ex, Map<String, String> p) {
        lastRequest.put(ex.getRequestURI().getPath(), p);
        DispatchData.Rider r = data.rider(toInt(p.get("riderid")));
        int boardNo = toInt(p.get("board_no"));
        if (!ex.getRequestURI().getPath().endsWith("/list.aspx") || boardNo <= 0)
            return Reply.html(404, "404 Not Found", "<p>없는 게시판입니다.</p>");
        if (r == null)
            return Reply.html(403, "권한 없음", "<p>등록된 기사만 볼 수 있습니다.</p>");
        StringBuilder b = new StringBuilder("<h3>" + esc(data.setting("company")) + " 게시판 " + boardNo + "</h3><table>");
        b.append("<tr><th>번호</th><th>날짜</th><th>제목</th><th>내용</th></tr>");
        for (DispatchData.Notice n : data.board(boardNo))
            b.append("<tr><td>").append(n.id).append("</td><td>").append(dashed(n.date)).append("</td><td>")
                    .append(esc(n.title)).append("</td><td>").append(esc(n.message)).append("</td></tr>");
        b.append("</table><p>").append(esc(r.name)).append(" 기사님</p>");
        return Reply.html(200, "게시판 " + boardNo, b.toString());
    }

    // ---- GET /download/<file>: the package as a zip holding its version

    Reply download(HttpExchange ex, Map<String, String> p) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/download/".length());
        for (Map.Entry<Integer, String> e : data.packages.entrySet()) {
            if (!e.getValue().equals(file))
                continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(("versionCode=" + e.getKey() + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
        }
        return Reply.html(404, "404 Not Found", "<p>" + esc(file) + "</p>");
    }

    // ---- :8585 GET /Agree/<page>.html

    Reply agreePage(HttpExchange ex, Map<String, String> p) {
        String path = ex.getRequestURI().getPath();
        String name = path.substring("/Agree/".length()).replace(".html", "");
        lastRequest.put(path, p);
        String[] page = data.pages.get(name);
        if (page == null)
            return Reply.html(404, "404 Not Found", "<p>" + esc(path) + "</p>");
        return Reply.html(200, page[0], "<h3>" + esc(page[0]) + "</h3><p>" + esc(page[1]) + "</p><p>"
                + esc(data.setting("company")) + " (" + esc(data.setting("centertel")) + ")</p>");
    }

    // ---- JSON

    static String ok(String key, List<Map<String, Object>> rows) {
        StringBuilder b = new StringBuilder("{\"result\":1,\"results\":[{\"").append(key).append("\":[");
        for (int i = 0; i < rows.size(); i++) {
            b.append(i == 0 ? "{" : ",{");
            int j = 0;
            for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                b.append(j++ == 0 ? "" : ",").append('"').append(e.getKey()).append("\":");
                Object v = e.getValue();
                b.append(v instanceof Integer ? v.toString() : "\"" + jsonEsc(String.valueOf(v)) + "\"");
            }
            b.append('}');
        }
        return b.append("]}]}").toString();
    }

    static String fail() {
        return "{\"result\":0}";
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String jsonEsc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean isDate(String s) {
        return s.matches("\\d{8}");
    }

    static String dashed(String ymd) {
        return ymd.substring(0, 4) + "-" + ymd.substring(4, 6) + "-" + ymd.substring(6);
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
