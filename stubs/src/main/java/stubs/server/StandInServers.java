// Stand-in for the dispatch company's servers as one unit (not served; no real server is copied):
// loads DispatchData and starts the HTTP server (4300, 8585) and the dispatch server (8797, 8798)
// on the loopback address, sharing that data. Tests and the app launcher start it in-process
// (ports 0 pick free ones); alone it runs with
//   java -cp target/classes stubs.server.StandInServers [apiPort agreePort primaryPort secondaryPort [data file]]
package stubs.server;

import java.io.IOException;
import java.nio.file.Paths;

public class StandInServers {

    public final DispatchData data;
    public final HttpStandIn http;
    public final DispatchServer dispatch;

    public StandInServers(DispatchData data, int apiPort, int agreePort, int primaryPort, int secondaryPort) throws IOException {
        this.data = data;
        http = new HttpStandIn(data, apiPort, agreePort);
        dispatch = new DispatchServer(data, primaryPort, secondaryPort);
    }

    /** All four on free ports with the default data file. */
    public static StandInServers startAll() throws IOException {
        return new StandInServers(DispatchData.load(), 0, 0, 0, 0).start();
    }

    public StandInServers start() {
        http.start();
        dispatch.start();
        return this;
    }

    public void stop() {
        dispatch.stop();
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = { 4300, 8585, 8797, 8798 };
        for (int i = 0; i < Math.min(4, args.length); i++)
            ports[i] = Integer.parseInt(args[i]);
        DispatchData data = args.length > 4 ? DispatchData.load(Paths.get(args[4])) : DispatchData.load();
        StandInServers s = new StandInServers(data, ports[0], ports[1], ports[2], ports[3]).start();
        System.out.println("stand-in servers on 127.0.0.1: http " + s.http.apiPort() + ", agree " + s.http.agreePort()
                + ", dispatch primary " + s.dispatch.primaryPort() + ", secondary " + s.dispatch.secondaryPort());
        Thread.currentThread().join();
    }
}
