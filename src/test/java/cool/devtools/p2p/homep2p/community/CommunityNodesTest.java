/*
 * Runs the community jobs across two live nodes. This Spring context is node B, and a child JVM
 * running the same application is node A; both point at one StandIn server, and A hosts the relay
 * and STUN. The static nodes() method does all setup before B's beans exist: a fresh home for B,
 * an earlier peer registered for B's device, a loopback site that A may expose, port ranges, A's
 * launch and B's properties. The tests run in @Order order and share state: test 2 publishes the
 * service that test 3 reuses, and test 4 depends on the peer registered during setup. Before each
 * test, bothNodesUp waits until A answers and B's relay link is active.
 */
package cool.devtools.p2p.homep2p.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import cool.devtools.p2p.homep2p.HomeP2pApplication;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The /api/p2p/community jobs between two nodes and the stand-in: node B is this test's Spring context
 * (the consumer), node A (provider, runs relay and STUN) is the same program started in a child JVM.
 */
@SpringBootTest(classes = HomeP2pApplication.class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityNodesTest {

    private static StandIn standIn;
    private static Process nodeA;
    private static HttpServer site;
    private static int portA;
    private static String oldPeer;

    @Autowired
    private CommunityProxyController controller;
    @Autowired
    private CommunityClient communityClient;
    @Autowired
    private P2pNetworkService net;

    @DynamicPropertySource
    static void nodes(DynamicPropertyRegistry r) throws Exception {
        // This runs while the context is being prepared, so B's beans are created with the
        // temporary home already in place.
        System.setProperty("user.home", Files.createTempDirectory("community-node-b").toString());
        standIn = new StandIn();
        // A peer this device registered earlier: B is offered it back for recovery.
        oldPeer = "OLD" + (System.nanoTime() % 100000);
        // The device id comes from a new P2pNetworkService, so the test relies on it matching the
        // fingerprint of B's own bean. Test 4 then expects this id to be offered back to B.
        standIn.send("POST", "/api/peers/register", Map.of("peer_id", oldPeer, "password_md5", "x",
                "device_id", new P2pNetworkService().getDeviceFingerprint()), null);
        // Port 0 on loopback gives a free port, and the site answers every path with the same
        // text, which test 2 reads back through a call's local proxy.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", ex -> {
            byte[] b = "hello from A".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        site.start();
        // The relay needs two consecutive ports because STUN uses the next one: if relay is 40000,
        // STUN is 40001. The KCP ranges take ten ports and the local proxy ranges take five,
        // matching the start and end properties below.
        int relay = StandIn.freePorts(2), kcpB = StandIn.freePorts(10), localB = StandIn.freePorts(5);
        int kcpA = StandIn.freePorts(10), localA = StandIn.freePorts(5);
        portA = StandIn.freePorts(1);
        File logA = File.createTempFile("community-node-a", ".log");
        // A runs on the same java executable and classpath as this JVM, with its own home
        // directory. Only the site's port is in its allowed ports, and its output goes to a
        // temporary log.
        nodeA = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Duser.home=" + Files.createTempDirectory("community-node-a"),
                "-cp", System.getProperty("java.class.path"), HomeP2pApplication.class.getName(),
                "--server.port=" + portA, "--relay.auto-start=true", "--relay.server.port=" + relay,
                "--relay.stun.port=" + (relay + 1), "--stun.servers=127.0.0.1:" + (relay + 1),
                "--p2p.client.port.start=" + kcpA, "--p2p.client.port.end=" + (kcpA + 9),
                "--community.server.url=" + standIn.url(), "--community.local.port.start=" + localA,
                "--community.local.port.end=" + (localA + 4), "--p2p.allowed-ports=" + site.getAddress().getPort())
                .redirectErrorStream(true).redirectOutput(logA).start();
        // The hook kills A if the JVM exits without reaching @AfterAll.
        Runtime.getRuntime().addShutdownHook(new Thread(nodeA::destroy));
        int portB = StandIn.freePorts(1);
        r.add("server.port", () -> portB);
        // B runs no relay of its own and joins A's relay on the same port numbers.
        r.add("relay.auto-start", () -> "false");
        r.add("relay.server.port", () -> relay);
        r.add("relay.stun.port", () -> relay + 1);
        r.add("stun.servers", () -> "127.0.0.1:" + (relay + 1));
        r.add("p2p.client.port.start", () -> kcpB);
        r.add("p2p.client.port.end", () -> kcpB + 9);
        r.add("community.server.url", standIn::url);
        r.add("community.local.port.start", () -> localB);
        r.add("community.local.port.end", () -> localB + 4);
    }

    @AfterAll
    static void stop() throws Exception {
        nodeA.destroy();
        // Waiting for A to exit before closing StandIn keeps A from calling a server that is
        // already gone.
        nodeA.waitFor();
        standIn.close();
        site.stop(0);
    }

    @BeforeEach
    void bothNodesUp() throws Exception {
        // A is a full application starting in another JVM, hence the 90 s limit. Until A listens,
        // a() throws, and waitFor keeps retrying until the deadline.
        StandIn.waitFor(() -> a("GET", "/status").has("peerId"), 90_000);
        StandIn.waitFor(() -> net.getDefaultClient().isRelayActive(), 90_000);
    }

    /** A request to node A's /api/p2p/community. */
    private static JsonNode a(String method, String path) throws Exception {
        // getInputStream throws IOException on an error status, so a caller of a() fails on any
        // refused request.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + portA + "/api/p2p/community" + path)
                .openConnection();
        c.setRequestMethod(method);
        return StandIn.JSON.readTree(c.getInputStream());
    }

    private static JsonNode publishOnA(Map<String, Object> service) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + portA
                + "/api/p2p/community/services").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The map is written as the JSON body before the response is read, which sends the
        // request.
        c.getOutputStream().write(StandIn.JSON.writeValueAsBytes(service));
        return StandIn.JSON.readTree(c.getInputStream());
    }

    private static JsonNode body(ResponseEntity<?> response) {
        // valueToTree turns whatever body type the controller returns into a JsonNode, so
        // controller answers are read the same way as A's HTTP answers.
        return StandIn.JSON.valueToTree(response.getBody());
    }

    private static String fetch(int port) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // The three-second timeouts make a refused proxy fail fast with IOException, which test 3
        // expects.
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Starts a call on B and waits until its local proxy is up; answers the start response. */
    private JsonNode startReadyCall(String serviceId) throws Exception {
        // The call is started through B's controller bean directly, not over HTTP.
        JsonNode start = body(controller.startCall(Map.of("serviceId", serviceId)));
        String callId = start.path("callId").asText();
        // The poll answers false while the call is not yet in the session list, and true only once
        // its entry reports proxyReady.
        StandIn.waitFor(() -> {
            for (JsonNode s : body(controller.sessions()).path("items")) {
                if (s.path("callId").asText().equals(callId)) return s.path("proxyReady").asBoolean();
            }
            return false;
        }, 30_000);
        return start;
    }

    @Test
    @Order(1)
    void statusShowsTheServerReachableAndThePeerId() {
        assertTrue(communityClient.ensureAuthenticated());
        JsonNode status = body(controller.status());
        assertTrue(status.path("serverReachable").asBoolean());
        assertEquals(net.getClientId(), status.path("peerId").asText());
    }

    @Test
    @Order(2)
    void aCallReachesTheProvidersServiceAndEndsWithAnOrder() throws Exception {
        String sid = publishOnA(Map.of("name", "Site of A", "port", site.getAddress().getPort()))
                .path("service_id").asText();
        // The lower-case query "site of" must find "Site of A".
        assertEquals(sid, body(controller.market("site of", null, true)).path("items").get(0).path("service_id").asText());
        assertEquals(sid, a("GET", "/my-services").path("items").get(0).path("service_id").asText());
        // B is not the owner of A's service, so B's unpublish must be refused with 403.
        assertEquals(403, controller.unpublishService(sid).getStatusCode().value());

        JsonNode start = startReadyCall(sid);
        String callId = start.path("callId").asText();
        assertEquals("hello from A", fetch(start.path("localPort").asInt()));
        // Breaking the circuit on A ends exactly the one session this call opened.
        assertEquals(1, a("POST", "/circuit-break").path("endedSessions").asInt());
        controller.endSession(callId, null);
        // The order for the ended call appears later, so B's orders are polled for up to 15 s
        // until they contain the call id.
        StandIn.waitFor(() -> body(controller.myOrders(10, null)).toString().contains(callId), 15_000);
        assertTrue(body(controller.myCalls("consumer", false, 10)).toString().contains(callId));

        // The first pending rating is taken as this call's order, because no earlier test in the
        // class has made a call.
        String orderId = body(controller.pendingRatings(5)).path("items").get(0).path("order_id").asText();
        assertEquals(200, controller.submitRating(Map.of("order_id", orderId, "stars", 5)).getStatusCode().value());
        assertEquals(5.0, body(controller.serviceRatings(sid, 10)).path("average").asDouble());
        assertEquals("RECEIVED", body(controller.submitComplaint(Map.of("service_id", sid, "reason", "slow")))
                .path("status").asText());
    }

    @Test
    @Order(3)
    void aBlacklistedConsumersCallIsRefusedByTheProvider() throws Exception {
        String me = net.getClientId();
        // This reuses the service test 2 published, so the test depends on running after it.
        String sid = a("GET", "/my-services").path("items").get(0).path("service_id").asText();
        assertEquals(me, a("POST", "/blacklist/" + me).path("peerId").asText());
        assertEquals(me, a("GET", "/blacklist").path("items").get(0).asText());
        JsonNode start = startReadyCall(sid);
        // The call is set up and its proxy is ready, but A refuses the blacklisted consumer, so a
        // fetch through the local port ends in IOException.
        assertThrows(IOException.class, () -> fetch(start.path("localPort").asInt()));
        assertEquals(0, a("GET", "/sessions").path("items").size());
        controller.endSession(start.path("callId").asText(), null);
        // Removing B from the blacklist again keeps the shared state clean for later tests.
        a("DELETE", "/blacklist/" + me);
        assertEquals(0, a("GET", "/blacklist").path("items").size());
        // The answer echoes the stored defense settings, so the new limit of 2 is read back from
        // it.
        assertEquals(2, body(controller.updateDefense(Map.of("maxCallsPerCaller", 2))).path("defense")
                .path("maxCallsPerCaller").asInt());
    }

    @Test
    @Order(4)
    void theDeviceIsOfferedItsEarlierPeerOnceAndRecoversIt() {
        assertTrue(communityClient.ensureAuthenticated());
        // The notice is handed out once: the first read carries the old id, and a second read
        // returns null.
        assertEquals(oldPeer, net.consumeRecoverablePeerNotice().get("peerId"));
        assertNull(net.consumeRecoverablePeerNotice());
        assertEquals(200, controller.dismissRecover(Map.of("peerId", oldPeer)).getStatusCode().value());
        assertEquals(200, controller.recover(Map.of("peerId", oldPeer)).getStatusCode().value());
        // After recovery, B's client id becomes the earlier peer's id, so this test runs last.
        assertEquals(oldPeer, net.getClientId());
    }
}
