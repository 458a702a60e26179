/*
 * Tests two behaviours of PeerConnection. First, a KCP server that cannot bind makes the future
 * from ensureNatAndKcpReady fail, and the next call runs NAT detection and setup again instead of
 * keeping that failure. Second, the nested KcpFrameDecoder passes later data through whole once
 * the peer has sent data without a length frame. The first test holds the one port of a one-port
 * PortPool with a real UDP socket and mocks NatTraversalService. The second loads the decoder by
 * reflection and drives it in an EmbeddedChannel.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.nat.NatTraversalService;
import cool.devtools.p2p.homep2p.nat.NatType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;

import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class PeerConnectionTest {

    @Test
    void aKcpServerThatCannotBindFailsTheFutureAndIsSetUpAgainLater() throws Exception {
        NatTraversalService nat = mock(NatTraversalService.class);
        // The mock reports a full-cone NAT on loopback for any port, so only the bind on the local
        // port decides whether setup succeeds.
        when(nat.detectNat(anyInt())).thenReturn(NatInfo.builder().natType(NatType.FULL_CONE)
                .publicIp("127.0.0.1").publicPort(new int[]{1}).supportPunching(true).build());
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        // While this socket is open it holds the port, and PortPool(port, port) offers nothing
        // else, so the KCP server's bind must fail.
        DatagramSocket taken = new DatagramSocket(0);
        int port = taken.getLocalPort();
        PeerConnection peer = new PeerConnection("A", "B", port, nat, group, group, new ConcurrentHashMap<>(),
                new MessageRouter(), null, new PortPool(port, port), Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadScheduledExecutor(), null, null);
        try {
            // The failure must come out of the future: get wraps an exceptional completion in
            // ExecutionException, and the 5 s limit stops a hung setup from blocking the test.
            assertThatThrownBy(() -> peer.ensureNatAndKcpReady().get(5, TimeUnit.SECONDS))
                    .isInstanceOf(ExecutionException.class);
            // Freeing the port lets the second call bind, which only works if the failed attempt
            // was not cached.
            taken.close();
            assertThat(peer.ensureNatAndKcpReady().get(5, TimeUnit.SECONDS).getNatType()).isEqualTo(NatType.FULL_CONE);
            // Exactly two detections show the second call repeated NAT detection on the same port
            // rather than reusing the first call's result.
            verify(nat, times(2)).detectNat(port);
        } finally {
            // Closing again here also covers an early assertion failure, because closing an
            // already closed DatagramSocket has no effect.
            taken.close();
            peer.shutdown();
            group.shutdownGracefully();
        }
    }

    @Test
    void onceThePeerSendsUnframedDataLaterDataIsPassedOnWhole() throws Exception {
        // The decoder is a private nested class, so it is looked up by its binary name and its
        // no-argument constructor is made accessible.
        Constructor<?> decoder = Class.forName(PeerConnection.class.getName() + "$KcpFrameDecoder")
                .getDeclaredConstructor();
        decoder.setAccessible(true);
        EmbeddedChannel channel = new EmbeddedChannel((ChannelHandler) decoder.newInstance());

        channel.writeInbound(Unpooled.copiedBuffer("HELLO", StandardCharsets.UTF_8));
        // The first buffer carries no usable length prefix and must come back unchanged as one
        // message, which tells the decoder the peer sends raw data.
        assertThat(((ByteBuf) channel.readInbound()).toString(StandardCharsets.UTF_8)).isEqualTo("HELLO");

        // Its first four bytes read as a small length, but the peer is known to send raw data
        byte[] raw = {0, 0, 0, 2, 'h', 'i', '!', '!'};
        // Read as a length prefix, the first four bytes would give 2, so a framing decoder would
        // emit "hi" and hold back "!!". The test requires all eight bytes to arrive as they were
        // sent.
        channel.writeInbound(Unpooled.wrappedBuffer(raw));
        assertThat(ByteBufUtil.getBytes(channel.readInbound())).isEqualTo(raw);
    }
}
