/*
 * Checks that NAT detection reports a symmetric NAT, with no hole punching, when one local port is
 * seen on two different public ports. Two loopback UDP sockets act as STUN servers, and each one
 * answers every datagram with a fixed CLIENT_ADDRESS reply. The service is pointed at both through
 * its server list, and detectNat then queries them from one local port.
 */
package cool.devtools.p2p.homep2p.nat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

class NatTraversalServiceTest {

    /** A STUN server that sees the querying socket mapped to the given public port. */
    private static DatagramSocket stunSeeing(int mappedPort) throws Exception {
        // Binds an ephemeral loopback port, whose number goes into the service's server list.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The answering thread ends when receive or send throws, which happens once the test's
        // try-with-resources closes the socket.
        Thread answer = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buf, buf.length);
                    socket.receive(query);
                    byte[] reply = ("CLIENT_ADDRESS:127.0.0.1:" + mappedPort).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        });
        answer.setDaemon(true);
        answer.start();
        return socket;
    }

    @Test
    void oneLocalPortSeenOnDifferentPortsByTwoServersIsSymmetric() throws Exception {
        try (DatagramSocket first = stunSeeing(40001); DatagramSocket second = stunSeeing(40002)) {
            NatTraversalService service = new NatTraversalService();
            // Both servers are listed as host:port pairs joined by a comma. Their mapped ports,
            // 40001 and 40002, differ, which is the symmetric case.
            ReflectionTestUtils.setField(service, "stunServersConfig",
                    "127.0.0.1:" + first.getLocalPort() + ",127.0.0.1:" + second.getLocalPort());
            int localPort;
            // Opens and closes a socket only to learn a port number the OS has just released, then
            // hands that port to detectNat.
            try (DatagramSocket free = new DatagramSocket(0)) {
                localPort = free.getLocalPort();
            }
            NatInfo info = service.detectNat(localPort);
            assertThat(info.getNatType()).isEqualTo(NatType.SYMMETRIC);
            assertThat(info.isSupportPunching()).isFalse();
        }
    }
}
