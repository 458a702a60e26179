/*
 * Runs the Python script stubs/community_server.py as a child process on a port free for both TCP
 * and UDP. The constructor waits until the script accepts TCP connections. Tests get the server's
 * URL, a raw JSON request helper and close(), which destroys the process. The static helpers
 * freePorts and waitFor are also used by other test classes.
 */
package cool.devtools.p2p.homep2p.community;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/community_server.py on a free port for one test class. */
class StandIn implements AutoCloseable {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Field initialisers run before the constructor body, so the port is already chosen when the
     * command line is built.
     */
    final int port = freePorts(1);
    private final Process process;

    StandIn(String... extraArgs) throws Exception {
        // Extra arguments follow the port, so new StandIn("CENTRE01", "18888") passes the port,
        // "CENTRE01" and "18888" to the script.
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/community_server.py", String.valueOf(port)));
        cmd.addAll(List.of(extraArgs));
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("stand-in", ".log")).start();
        waitFor(() -> {
            // The Socket constructor throws until the script listens, and waitFor retries that for
            // up to 10 s.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            }
        }, 10_000);
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    /** A request straight to the stand-in, as another peer would make it. */
    JsonNode send(String method, String path, Object body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url() + path)).method(method,
                HttpRequest.BodyPublishers.ofString(body == null ? "" : JSON.writeValueAsString(body)));
        if (token != null) b.header("Authorization", "Bearer " + token);
        // The reply is parsed as JSON whatever its status, so a body that is not JSON makes this
        // throw.
        return JSON.readTree(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** First of {@code count} consecutive ports free for TCP and UDP. */
    static int freePorts(int count) throws Exception {
        outer:
        while (true) {
            int start;
            // Binding port 0 lets the OS pick a candidate start, and the socket is closed again
            // before the range is probed.
            try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
                start = s.getLocalPort();
            }
            // A candidate whose range would pass 65535 is dropped, and a new one is drawn.
            if (start + count > 65535) continue;
            for (int p = start; p < start + count; p++) {
                // Every port in the range must bind both TCP and UDP on loopback. Any failure
                // restarts the search with a new candidate. All probes are released before
                // returning, so the ports are free only at that moment.
                try (ServerSocket t = new ServerSocket(p, 1, LOOPBACK); DatagramSocket u = new DatagramSocket(p, LOOPBACK)) {
                    t.getLocalPort();
                    u.getLocalPort();
                } catch (Exception e) {
                    continue outer;
                }
            }
            return start;
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 200 ms until check.ok() is true. An exception from the check is ignored until
     * the deadline and then rethrown; a false result past the deadline raises AssertionError.
     */
    static void waitFor(Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(200);
        }
    }
}
