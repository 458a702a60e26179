/*
 * Spring Boot test base that starts node A with its relay, STUN server and KCP port range on
 * loopback ports found free at class load, and its state in a temporary home directory. Static
 * setup runs first, then @DynamicPropertySource feeds those ports into the context, then tests use
 * nodeA() to wait for A's own client and startPeer() to add more clients of A's relay. Every peer
 * started is recorded and stopped after each test, and await() is the polling helper all waits go
 * through.
 */
package cool.devtools.p2p.homep2p;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.nat.NatTraversalService;
import cool.devtools.p2p.homep2p.relay.RelayServer;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One node ("A") that runs the relay and STUN server on free ports, as with relay.auto-start,
 * its state in a temporary home folder. Test classes that extend this share the one context.
 * Other nodes are plain P2pClients built the way P2pNetworkService builds its own.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class NodeTestSupport {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    protected static final Path HOME;
    /**
     * Each free-port helper closes its socket before returning, so these ports are only known to
     * have been free at that moment.
     */
    protected static final int RELAY_PORT = freeTcpPort();
    protected static final int STUN_PORT = freeUdpPort();
    protected static final int KCP_START = freeUdpPort();

    static {
        // Static initialisation runs when the class loads, before Spring builds the context, so A
        // reads the changed user.home and keeps its state in this temporary folder.
        try {
            HOME = Files.createTempDirectory("node-a");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("user.home", HOME.toString());
    }

    @DynamicPropertySource
    static void nodeProperties(DynamicPropertyRegistry registry) {
        registry.add("relay.auto-start", () -> "true");
        registry.add("relay.server.port", () -> RELAY_PORT);
        registry.add("relay.stun.port", () -> STUN_PORT);
        // Points A's NAT detection at its own STUN server, so detection never leaves the machine.
        registry.add("stun.servers", () -> "127.0.0.1:" + STUN_PORT);
        registry.add("p2p.client.port.start", () -> KCP_START);
        // A gets ten KCP ports, KCP_START to KCP_START + 9; only the first was checked to be free.
        registry.add("p2p.client.port.end", () -> KCP_START + 9);
        // A loopback port that was free when checked, so the community server URL names no outside
        // host.
        registry.add("community.server.url", () -> "http://127.0.0.1:" + freeTcpPort());
    }

    @Autowired
    protected P2pNetworkService network;
    @Autowired
    protected RelayServer relayServer;
    @Autowired
    protected NatTraversalService natTraversalService;
    @Autowired
    protected MockMvc mvc;

    /**
     * Copy-on-write so it can be read from other threads while tests add peers; stopPeers empties
     * it after each test.
     */
    private final List<P2pClient> peers = new CopyOnWriteArrayList<>();

    /** A's own client, once it is registered with the relay. */
    protected P2pClient nodeA() {
        // The default client existing is not enough: tests also need the relay to list A's id
        // before sending to it.
        await(() -> network.getDefaultClient() != null
                && relayServer.getOnlinePeers().contains(network.getClientId()), 20_000);
        return network.getDefaultClient();
    }

    /** Another node: a client of A's relay with its own KCP ports and connect password. */
    protected P2pClient startPeer(String peerId, String password) throws InterruptedException {
        int kcp = freeUdpPort();
        // The peer gets the ten KCP ports kcp to kcp + 9, and its password supplier gives null
        // when no password was passed, otherwise the MD5 of the password as P2pNetworkService
        // computes it.
        P2pClient peer = new P2pClient(peerId, peerId, "127.0.0.1", RELAY_PORT, kcp, kcp + 9,
                natTraversalService, Executors.newCachedThreadPool(), Executors.newScheduledThreadPool(2),
                id -> { }, () -> password == null ? null : P2pNetworkService.md5(password));
        peers.add(peer);
        peer.start();
        // start() returns before registration is done, so the wait for the relay to list the id
        // keeps tests from sending to an unregistered peer.
        await(() -> relayServer.getOnlinePeers().contains(peerId), 10_000);
        return peer;
    }

    @AfterEach
    void stopPeers() {
        peers.forEach(p -> {
            // The restarting flag is set before stop(), in the same order the wrong-password test
            // uses for the peer it stops early.
            p.getRelayConnectionManager().getIsRestarting().set(true);
            p.stop();
        });
        peers.clear();
    }

    /** Performs a request on node A's API and reads the JSON answer. */
    protected JsonNode call(RequestBuilder request) {
        // Any failure, including unparsable JSON, comes back unchecked as IllegalStateException,
        // so tests need no throws clause.
        try {
            return MAPPER.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 50 ms until the condition holds and fails the test once the deadline passes;
     * with 5_000 ms that is about 100 polls. A condition that is already true returns at once.
     */
    protected static void await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in " + timeoutMs + " ms");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before giving up so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    protected static int freeTcpPort() {
        // Port 0 lets the operating system choose an unused port; the number is read before
        // try-with-resources closes the socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static int freeUdpPort() {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
