/*
 * Drives node A's /api/p2p endpoints through MockMvc, with other peers started on A's relay, using
 * the inherited helpers mvc, call, await, nodeA, startPeer, network and relayServer. Before each
 * test, a loopback HTTP service starts that answers every path with 3 MiB of seeded random bytes,
 * so forwarding tests can compare the whole body. After each test, the service stops and the port
 * whitelist is emptied, so no test inherits another test's allowed ports. The tests cover relay
 * notices and restarts, password and public mode, stopped clients and new ids, punched links and
 * latency, whitelisted TCP forwarding with pooled ports, saved port-forward rules and traffic and
 * system figures.
 */
package cool.devtools.p2p.homep2p.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import cool.devtools.p2p.homep2p.NodeTestSupport;
import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.client.PortPool;
import cool.devtools.p2p.homep2p.relay.PortWhitelist;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;
import cool.devtools.p2p.homep2p.service.PortForwardService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The /api/p2p jobs of node A against other nodes on its relay.
 */
class P2pControllerTest extends NodeTestSupport {
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, so a forwarded answer compares equal only if every byte
     * arrives in order.
     */
    private static final byte[] BIG = new byte[3 * 1024 * 1024];

    static {
        // Seed 1 gives the same content on every run, so a mismatch points at the forwarding
        // rather than at the data.
        new Random(1).nextBytes(BIG);
    }

    @Autowired
    private PortWhitelist portWhitelist;
    @Autowired
    private P2pController controller;
    private HttpServer service;

    @BeforeEach
    void startService() throws IOException {
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            // The exact length is sent as Content-Length before the body.
            exchange.sendResponseHeaders(200, BIG.length);
            exchange.getResponseBody().write(BIG);
            exchange.close();
        });
        service.start();
    }

    @AfterEach
    void stopService() {
        service.stop(0);
        portWhitelist.updatePorts(Set.of());
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /** What a plain HTTP client gets through a local port; empty when the link is refused. */
    private static byte[] fetch(int port) {
        // A raw HTTP/1.0 request makes the server close the connection after answering, so
        // readAllBytes returns once the whole reply is in.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            InputStream in = socket.getInputStream();
            byte[] all = in.readAllBytes();
            int body = 0;
            // Scans for the blank line that ends the headers. For the reply "HTTP/1.0 200
            // OK\r\n\r\nXY", the scan stops at 15 and the body starts at 19, giving "XY". With no
            // blank line, the scan stops at length minus 3, so body + 4 passes the end and the
            // result is empty.
            while (body + 3 < all.length && !(all[body] == '\r' && all[body + 1] == '\n' && all[body + 2] == '\r' && all[body + 3] == '\n')) {
                body++;
            }
            return body + 4 <= all.length ? Arrays.copyOfRange(all, body + 4, all.length) : new byte[0];
        } catch (IOException e) {
            // A refused or timed-out connection gives an empty array, so tests check blocked
            // forwarding with isEmpty.
            return new byte[0];
        }
    }

    @Test
    void relayStatusCarriesEachNoticeOnce() throws Exception {
        P2pClient a = nodeA();
        startPeer("NOTICEPEER", "peer-pass");
        assertThat(call(get("/api/p2p/client-id")).get("clientId").asText()).isEqualTo(a.getPeerId());

        // A wrong password makes authentication fail, and the wait lasts until the client records
        // a reason.
        a.connectToPeer("NOTICEPEER", "wrong-pass");
        await(() -> a.getAuthFailedReason() != null, 10_000);
        a.cleanupPeerConnection("NOTICEPEER");
        network.markPeerIdConflict("id taken");
        network.setRecoverablePeer(Map.of("peerId", "OLDPEER1"));

        // The first status read carries all three notices. The second carries none of them, so
        // each notice is reported only once.
        JsonNode first = call(get("/api/p2p/relay/status"));
        assertThat(first.get("connected").asBoolean()).isTrue();
        assertThat(first.get("authFailed").asText()).isNotEmpty();
        assertThat(first.get("clientIdConflict").asText()).isEqualTo("id taken");
        assertThat(first.get("recoverablePeer").get("peerId").asText()).isEqualTo("OLDPEER1");
        JsonNode second = call(get("/api/p2p/relay/status"));
        assertThat(second.has("authFailed") || second.has("clientIdConflict") || second.has("recoverablePeer")).isFalse();

        // Once OLDPEER1 has been dismissed, setting it again as recoverable is not reported.
        network.dismissRecoverablePeer("OLDPEER1");
        network.setRecoverablePeer(Map.of("peerId", "OLDPEER1"));
        assertThat(call(get("/api/p2p/relay/status")).has("recoverablePeer")).isFalse();
    }

    @Test
    void relayStopsAndStartsAgainWithTheNodesBackOnIt() throws Exception {
        String a = nodeA().getPeerId();
        mvc.perform(post("/api/p2p/relay/stop"));
        // Stop and start are separate requests, and the relay must be seen as inactive before it
        // is started again.
        await(() -> !network.getDefaultClient().isRelayActive(), 5_000);
        mvc.perform(post("/api/p2p/relay/start"));
        nodeA();
        startPeer("RESTARTPEER", null);

        JsonNode stats = call(get("/api/p2p/relay/stats"));
        // Both A and the newly started peer must be listed online after the restart.
        assertThat(stats.get("onlinePeers").toString()).contains(a, "RESTARTPEER");
        assertThat(stats.get("clients").toString()).contains("\"online\":true");
    }

    @Test
    void passwordAndPublicModeDecideWhatTheRelayAsks() throws Exception {
        String a = nodeA().getPeerId();
        // This password is refused with status error, and the following valid one is then stored
        // and shown back with show=true.
        assertThat(call(json(post("/api/p2p/password"), "{\"password\":\"12345\"}")).get("status").asText()).isEqualTo("error");
        call(json(post("/api/p2p/password"), "{\"password\":\"new-pass-1\"}"));
        assertThat(call(get("/api/p2p/password").param("show", "true")).get("password").asText()).isEqualTo("new-pass-1");
        // The relay accepts the new MD5 once the change reaches it, which is why this is polled
        // rather than checked at once.
        await(() -> relayServer.validatePasswordMd5(a, P2pNetworkService.md5("new-pass-1"), null) == null, 5_000);

        call(json(post("/api/p2p/public-mode"), "{\"enabled\":true}"));
        // In public mode the relay accepts a null password. After public mode is turned off, the
        // same check must fail again.
        await(() -> relayServer.validatePasswordMd5(a, null, null) == null, 5_000);
        call(json(post("/api/p2p/public-mode"), "{\"enabled\":false}"));
        await(() -> relayServer.validatePasswordMd5(a, null, null) != null, 5_000);
        assertThat(call(get("/api/p2p/public-mode")).get("enabled").asBoolean()).isFalse();
    }

    @Test
    void aStoppedClientStaysStoppedAndANewIdStartsAnother() throws Exception {
        String old = nodeA().getPeerId();
        assertThat(call(get("/api/p2p/clients")).get("totalClients").asInt()).isEqualTo(1);
        assertThat(call(get("/api/p2p/client/" + old + "/stats")).get("peerId").asText()).isEqualTo(old);

        mvc.perform(post("/api/p2p/client/stop/" + old));
        // The wait gives the stop time to reach the relay before the online list is checked.
        Thread.sleep(2_500);
        assertThat(relayServer.getOnlinePeers()).doesNotContain(old);
        assertThat(call(get("/api/p2p/clients")).get("totalClients").asInt()).isZero();

        network.applyNewClientId("test");
        assertThat(nodeA().getPeerId()).isNotEqualTo(old);
        // The first status after the id change names the old id, and the next status no longer has
        // the field.
        assertThat(call(get("/api/p2p/relay/status")).get("clientIdChanged").asText()).contains(old);
        assertThat(call(get("/api/p2p/relay/status")).has("clientIdChanged")).isFalse();
    }

    @Test
    void linksArePunchedOnLoopbackAndMeasured() throws Exception {
        String a = nodeA().getPeerId();
        startPeer("LINKPEER1", "link-pass");
        mvc.perform(json(post("/api/p2p/connect/LINKPEER1"), "{\"password\":\"link-pass\"}"));
        // Up to 20 s is allowed for hole punching and KCP setup on loopback.
        await(() -> call(get("/api/p2p/kcp/LINKPEER1/ready")).get("ready").asBoolean(), 20_000);
        assertThat(call(get("/api/p2p/link/LINKPEER1/ready")).get("ready").asBoolean()).isTrue();
        // The link counts as alive once the peer's first heartbeat has come back over it
        await(() -> call(get("/api/p2p/connection/alive/LINKPEER1")).get("alive").asBoolean(), 5_000);
        // The ping answers asynchronously, so the MvcResult goes through asyncDispatch to get the
        // final body. On loopback, latency must be between 0 and 1000 ms.
        assertThat(call(asyncDispatch(mvc.perform(get("/api/p2p/client/" + a + "/ping/LINKPEER1")).andReturn()))
                .get("latency").asLong()).isBetween(0L, 1_000L);
        assertThat(mvc.perform(asyncDispatch(mvc.perform(post("/api/p2p/measure-latency/LINKPEER1")).andReturn()))
                .andReturn().getResponse().getStatus()).isEqualTo(200);
        assertThat(call(get("/api/p2p/stats")).toString()).contains("LINKPEER1", "DIRECT");
        // On loopback the test expects a full-cone NAT and a public IP of 127.0.0.1.
        assertThat(call(get("/api/p2p/nat/detect")).get("natType").asText()).isEqualTo("FULL_CONE");
        assertThat(mvc.perform(get("/api/p2p/public-ip")).andReturn().getResponse().getContentAsString()).isEqualTo("127.0.0.1");

        // A password prepared with setConnectPassword is used as it is by a later connect without one.
        startPeer("LINKPEER2", "other-pass");
        P2pClient client = network.getDefaultClient();
        client.setConnectPassword("other-pass");
        // A null password here means the one set just before is used, and authentication must not
        // fail.
        client.connectToPeer("LINKPEER2", null);
        await(() -> client.isDirectLinkReady("LINKPEER2"), 20_000);
        assertThat(client.getAuthFailedReason()).isNull();
    }

    @Test
    void tcpForwardingReachesOnlyWhitelistedPortsAndCarriesLargeAnswers() throws Exception {
        String a = nodeA().getPeerId();
        startPeer("FWDPEER", null);
        int target = service.getAddress().getPort();
        int local = freeTcpPort();
        // Forwards the chosen local port to the service through FWDPEER. The target port is not
        // whitelisted yet, so the fetch must come back empty.
        call(get("/api/p2p/proxy/start").param("peerId", a).param("localPort", "" + local)
                .param("targetPeerId", "FWDPEER").param("targetPort", "" + target));
        assertThat(fetch(local)).isEmpty();

        call(json(post("/api/p2p/whitelist/update"), "{\"ports\":[" + target + "]}"));
        // After whitelisting, the full 3 MiB body must arrive through the forward.
        assertThat(fetch(local)).isEqualTo(BIG);
        // Without a localPort, the port is taken from the proxy pool, which the test expects to
        // lie within 15900 to 15999.
        int pooled = call(json(post("/api/p2p/proxy/start"), "{\"targetPeerId\":\"FWDPEER\",\"targetPort\":" + target + "}"))
                .get("localPort").asInt();
        assertThat(pooled).isBetween(15900, 15999);
        assertThat(fetch(pooled)).isEqualTo(BIG);
        assertThat(call(get("/api/p2p/proxy/list")).get("proxies").toString()).contains("" + local, "" + pooled);

        call(get("/api/p2p/proxy/stop").param("localPort", "" + local));
        call(get("/api/p2p/proxy/stop").param("localPort", "" + pooled));
        // Once stopped, the local port no longer forwards, so the fetch is refused and comes back
        // empty.
        assertThat(fetch(local)).isEmpty();
        // This endpoint's answer is read as raw text, not through call, and must not contain this
        // string.
        assertThat(mvc.perform(get("/api/p2p/proxy/status")).andReturn().getResponse().getContentAsString())
                .doesNotContain("数量");
    }

    @Test
    void aPeerGoneOfflineGivesItsPooledProxyPortsBack() throws Exception {
        nodeA();
        startPeer("GONEPEER", null);
        // Target port 1 is enough here, because only the pooled local port matters, not whether
        // forwarding works.
        int pooled = call(json(post("/api/p2p/proxy/start"), "{\"targetPeerId\":\"GONEPEER\",\"targetPort\":1}"))
                .get("localPort").asInt();
        // The private pool field is read directly so the test can check the port's allocation
        // state.
        PortPool pool = (PortPool) ReflectionTestUtils.getField(controller, "proxyPortPool");
        assertThat(pool.isAllocated(pooled)).isTrue();

        // What the client's peer-disconnected callback runs once the peer is off the relay too
        ReflectionTestUtils.invokeMethod(controller, "onPeerDisconnected", "GONEPEER");
        assertThat(call(get("/api/p2p/proxy/list")).get("proxies").toString()).doesNotContain("" + pooled);
        assertThat(pool.isAllocated(pooled)).isFalse();
    }

    @Test
    void aPortForwardRuleIsKeptAndStartsWithTheSavedPassword() throws Exception {
        nodeA();
        startPeer("RULEPEER", "rule-pass");
        int target = service.getAddress().getPort();
        portWhitelist.updatePorts(Set.of(target));
        int local = freeTcpPort();
        // A rule with an empty peerId, or with local port 0, must be refused with status error.
        assertThat(call(json(post("/api/p2p/port-forwards"), "{\"peerId\":\"\",\"localPort\":" + local + ",\"targetPort\":1}"))
                .get("status").asText()).isEqualTo("error");
        assertThat(call(json(post("/api/p2p/port-forwards"), "{\"peerId\":\"RULEPEER\",\"localPort\":0,\"targetPort\":1}"))
                .get("status").asText()).isEqualTo("error");

        // Saves the peer with its password, so the rule added later can start without supplying
        // one.
        call(json(post("/api/p2p/connections"), "{\"peerId\":\"RULEPEER\",\"password\":\"rule-pass\"}"));
        call(json(patch("/api/p2p/connections/RULEPEER/alias"), "{\"alias\":\"rule node\"}"));
        assertThat(call(get("/api/p2p/connections")).toString()).contains("rule node");
        // The periodic check asks the relay which saved peers are online.
        await(() -> call(get("/api/p2p/connections")).get(0).get("online").asBoolean(), 15_000);
        call(json(post("/api/p2p/port-forwards"), "{\"peerId\":\"RULEPEER\",\"localPort\":" + local + ",\"targetPort\":" + target + "}"));
        // The rule starts in the background, so the list is polled until it reports "running".
        await(() -> call(get("/api/p2p/port-forwards")).toString().contains("running"), 30_000);
        assertThat(fetch(local)).isEqualTo(BIG);

        // A new PortForwardService loads rules through init(), so finding this rule shows it was
        // saved, not just held in the controller.
        PortForwardService reloaded = new PortForwardService();
        reloaded.init();
        assertThat(reloaded.findByPeerAndPort("RULEPEER", local).getTargetPort()).isEqualTo(target);

        // Deleting the connection removes its one rule and stops its listener, so the later fetch
        // on the local port is refused.
        assertThat(call(delete("/api/p2p/connections/RULEPEER")).get("removedPortForwards").asInt()).isEqualTo(1);
        assertThat(call(get("/api/p2p/port-forwards")).size()).isZero();
        assertThat(fetch(local)).isEmpty();
    }

    @Test
    void figuresAnswer() throws Exception {
        nodeA();
        call(post("/api/p2p/traffic/reset"));
        // After the reset, the total byte count must read zero.
        assertThat(call(get("/api/p2p/traffic")).get("totalBytes").asLong()).isZero();
        assertThat(call(get("/api/p2p/system/memory")).has("usedMemory")).isTrue();
        assertThat(mvc.perform(post("/api/p2p/system/gc")).andReturn().getResponse().getStatus()).isEqualTo(200);
        assertThat(call(get("/api/p2p/update/config")).get("enabled").asBoolean()).isFalse();
    }
}
