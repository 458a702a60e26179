/*
 * Checks that forceRelayReconnect, called while a first connect loop is still retrying against a
 * relay that is not listening, leaves exactly one relay connection. Once that loop has started, a
 * plain ServerSocket is opened on the relay port and records every socket it accepts. The count
 * and isRelayActive are then checked.
 */
package cool.devtools.p2p.homep2p.client;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RelayConnectionManagerTest {

    @Test
    void manualReconnectLeavesTheClientWithOneRelayConnection() throws Exception {
        int port;
        // The port comes from binding port 0 and closing the socket right away, so nothing listens
        // on it when the client first tries to connect.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        P2pClient client = new P2pClient("LOOPPEER", "LOOPPEER", "127.0.0.1", port, 40000, 40009, null,
                Executors.newCachedThreadPool(), Executors.newScheduledThreadPool(1), id -> { }, () -> null);
        // The relay is down, so the first connect loop waits between its tries
        Thread firstLoop = new Thread(() -> {
            try {
                client.start();
            } catch (InterruptedException ignored) {
            }
        });
        firstLoop.start();
        // Gives start() time to fail its first attempt and begin waiting between tries before the
        // relay port opens.
        Thread.sleep(200);
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        try (ServerSocket relay = new ServerSocket(port)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // The loop ends only when accept throws, which happens once the
                        // try-with-resources closes the server socket.
                        accepted.add(relay.accept());
                    }
                } catch (IOException ignored) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            // What /relay/start does once the relay is back
            client.forceRelayReconnect();
            // The join is bounded at 10 s so a start() that never returns cannot hang the test.
            firstLoop.join(10_000);
            // This extra wait lets a second connection, such as one from a still-running first
            // loop, arrive before the sockets are counted.
            Thread.sleep(1_500);
            assertThat(accepted).hasSize(1);
            assertThat(client.isRelayActive()).isTrue();
        } finally {
            client.getRelayConnectionManager().getIsRestarting().set(true);
            client.stop();
        }
    }
}
