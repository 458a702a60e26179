/*
 * Tests both ends of a forwarded TCP port against a mocked P2pClient. ProxyTCPRequestHandler turns
 * PROXY_REQUEST messages into connections to a whitelisted port. TcpProxyServer accepts local
 * connections and turns them into PROXY_REQUEST messages for a peer. Every sendData call on the
 * mock is recorded as text in sent, and the tests poll that list. Handler tests first allow their
 * target port through a new PortWhitelist, and the original whitelist instance is put back after
 * each test.
 */
package cool.devtools.p2p.homep2p.proxy;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.relay.PortWhitelist;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * Both ends of a forwarded TCP port over a stubbed P2P link: the requester's TcpProxyServer and the
 * service side's ProxyTCPRequestHandler. What each end sends to its peer is recorded as text.
 */
class TcpProxyTest {
    /**
     * Kept so that restoreRunningWhitelist can put it back once a test has replaced it.
     */
    private final PortWhitelist running = PortWhitelist.getInstance();
    private final P2pClient client = mock(P2pClient.class);
    private final List<String> sent = new CopyOnWriteArrayList<>();

    @BeforeEach
    void recordWhatIsSent() {
        // ISO-8859-1 maps each byte to one char, so binary payloads survive byte for byte and
        // prefix or suffix checks on headers still work.
        doAnswer(call -> sent.add(new String((byte[]) call.getArgument(1), StandardCharsets.ISO_8859_1)))
                .when(client).sendData(anyString(), any());
    }

    @AfterEach
    void restoreRunningWhitelist() {
        ReflectionTestUtils.setField(PortWhitelist.class, "instance", running);
    }

    private static void allow(int port) {
        PortWhitelist whitelist = new PortWhitelist();
        // Sets the raw port text to this one port, then init() parses it.
        ReflectionTestUtils.setField(whitelist, "rawPorts", "" + port);
        whitelist.init();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with a message once 10 seconds have passed.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    private boolean sentContaining(String text) {
        return sent.stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void manySessionsAtOnceAreEachAnswered() throws Exception {
        // A backlog of 100 lets all 40 connections queue while the acceptor starts a thread for
        // each one.
        try (ServerSocket service = new ServerSocket(0, 100, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                while (!service.isClosed()) {
                    try {
                        Socket s = service.accept();
                        new Thread(() -> {
                            try (s) {
                                // Each session echoes its first line prefixed with re, then blocks
                                // on read until the other side closes, which keeps the connection
                                // open meanwhile.
                                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                                s.getOutputStream().write(("re " + line + "\n").getBytes(StandardCharsets.UTF_8));
                                s.getInputStream().read();
                            } catch (Exception ignored) {
                            }
                        }).start();
                    } catch (Exception e) {
                        // accept throws once the server socket closes at the end of the try block,
                        // which ends the acceptor thread.
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            allow(service.getLocalPort());
            ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(client, "A");
            try {
                for (int i = 0; i < 40; i++) {
                    // Each request carries a distinct session id, s0 to s39, and after the newline
                    // a line that the echo service answers.
                    handler.handleProxyRequest(("PROXY_REQUEST:s" + i + ":1:" + service.getLocalPort()
                            + ":\nsession " + i + "\n").getBytes(StandardCharsets.UTF_8));
                }
                for (int i = 0; i < 40; i++) {
                    String answer = "re session " + i + "\n";
                    // Every session must get its own answer back through sendData; the sessions
                    // may answer in any order.
                    await(() -> sentContaining(answer));
                }
            } finally {
                handler.shutdown();
            }
        }
    }

    @Test
    void aRequestToAPortWhereNothingListensClosesTheSession() throws Exception {
        // A port freed right after binding, so nothing listens on it.
        int port = freePort();
        allow(port);
        ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(client, "A");
        try {
            handler.handleProxyRequest(("PROXY_REQUEST:s1:0:" + port + ":\n").getBytes(StandardCharsets.UTF_8));
            // A failed connect must tell the peer that the session is closed and remove the
            // session's owner registration on the client.
            await(() -> sent.contains("PROXY_CONNECTION_CLOSE:s1"));
            verify(client).unregisterSessionOwner("s1");
        } finally {
            handler.shutdown();
        }
    }

    /** A proxy on a free local port to port 80 of peer B; answers the handler it registered for responses. */
    @SuppressWarnings("unchecked")
    private Consumer<byte[]> startProxy(TcpProxyServer proxy) throws Exception {
        proxy.start();
        ArgumentCaptor<Consumer<byte[]>> responses = ArgumentCaptor.forClass(Consumer.class);
        // The proxy registers its response handler under a name built from its local port. The
        // captor pulls that handler out so tests can feed responses to it directly.
        verify(client).registerMessageHandler(eq("tcp-proxy-response-" + proxy.getLocalPort()), responses.capture());
        return responses.getValue();
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void dataAfterACompleteHttpRequestIsForwardedAtOnce() throws Exception {
        TcpProxyServer proxy = new TcpProxyServer(freePort(), "B", 80, client);
        startProxy(proxy);
        try (Socket local = new Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort())) {
            // A complete HTTP header block ending in a blank line, followed later by data that is
            // not HTTP.
            local.getOutputStream().write("GET /ws HTTP/1.1\r\nUpgrade: websocket\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            await(() -> sentContaining("GET /ws"));
            local.getOutputStream().write("frame-1".getBytes(StandardCharsets.UTF_8));
            // The frame must go out at once as its own PROXY_REQUEST, with the payload after the
            // header's newline.
            await(() -> sent.stream().anyMatch(m -> m.startsWith("PROXY_REQUEST:") && m.endsWith(":\nframe-1")));
        } finally {
            proxy.stop();
        }
    }

    @Test
    void aLocalClientThatReadsLateStillGetsTheWholeAnswer() throws Exception {
        TcpProxyServer proxy = new TcpProxyServer(freePort(), "B", 80, client);
        Consumer<byte[]> responses = startProxy(proxy);
        try (Socket local = new Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort())) {
            // Connecting alone makes the proxy send an opening request for port 80. The session id
            // is the second colon-separated field of that first message.
            await(() -> sentContaining(":0:80:\n"));
            String session = sent.get(0).split(":")[1];
            // 12 MiB in 64 KiB chunks makes 192 responses, all delivered before the local client
            // reads a byte, so none may be lost while the client is not reading.
            byte[] answer = new byte[12 * 1024 * 1024];
            new Random(7).nextBytes(answer);
            int chunk = 64 * 1024;
            // The size is an exact multiple of the chunk, so each copy of chunk bytes stays inside
            // the array.
            for (int i = 0; i * chunk < answer.length; i++) {
                // Each response names the session and a running index i from 0 to 191.
                byte[] head = ("PROXY_RESPONSE:" + session + ":0:" + i + ":\n").getBytes(StandardCharsets.UTF_8);
                byte[] packet = new byte[head.length + chunk];
                System.arraycopy(head, 0, packet, 0, head.length);
                System.arraycopy(answer, i * chunk, packet, head.length, chunk);
                responses.accept(packet);
            }
            // The read timeout turns missing bytes into a failure instead of a hang.
            local.setSoTimeout(10_000);
            InputStream in = local.getInputStream();
            byte[] got = in.readNBytes(answer.length);
            assertThat(got).isEqualTo(answer);
        } finally {
            proxy.stop();
        }
    }
}
