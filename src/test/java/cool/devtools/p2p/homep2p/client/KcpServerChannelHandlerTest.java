/*
 * Unit tests for how KCP server-side channels affect an established peer link, using mocked
 * channels and a real KcpChannelManager. One test checks that a stray server channel for a peer
 * sends no heartbeat, and that its error and close do not count as a lost link while a client
 * channel exists. It also checks that with no live client channel, a closing server channel does
 * report the loss. The other checks that a heartbeat naming a peer takes over that peer's link
 * only when the sending channel belongs to that peer.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionStats;

import io.jpower.kcp.netty.KcpException;
import io.jpower.kcp.netty.UkcpChannel;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.util.Attribute;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class KcpServerChannelHandlerTest {

    @SuppressWarnings("unchecked")
    private static UkcpChannel channelTo(String peerId, int port) {
        UkcpChannel ch = mock(UkcpChannel.class);
        Attribute<String> peer = mock(Attribute.class);
        when(peer.get()).thenReturn(peerId);
        when(ch.attr(KcpChannelManager.PEER_ID_KEY)).thenReturn(peer);
        when(ch.remoteAddress()).thenReturn(new InetSocketAddress("127.0.0.1", port));
        when(ch.isActive()).thenReturn(true);
        return ch;
    }

    @Test
    void strayServerChannelNeitherCarriesTheHeartbeatNorTearsDownTheLink() throws Exception {
        DefaultEventLoopGroup loop = new DefaultEventLoopGroup(1);
        try {
            ConcurrentHashMap<String, ConnectionStats> stats = new ConcurrentHashMap<>();
            KcpChannelManager manager = new KcpChannelManager("B", loop,
                    Executors.newSingleThreadScheduledExecutor(), stats);
            List<String> lost = new CopyOnWriteArrayList<>();
            // lost::add records each peer id the handler reports as lost, so assertions can check
            // both whether and how often a loss is reported.
            KcpServerChannelHandler handler = new KcpServerChannelHandler(manager, null, stats, lost::add);

            // A's punch probe reaches B's server port before B's client channel has connected
            UkcpChannel stray = channelTo("A", 10000);
            ChannelHandlerContext ctx = mock(ChannelHandlerContext.class);
            when(ctx.channel()).thenReturn(stray);
            handler.channelActive(ctx);
            // No write at all means the stray channel was not used to start a heartbeat.
            verify(stray, never()).writeAndFlush(any());

            UkcpChannel client = channelTo("A", 10000);
            // A client channel for A at the same address is registered before the stray one errors
            // and closes.
            manager.putChannel("A", client);
            // The KCP error and the close that follows must leave A's link alone, because A still
            // has a client channel.
            handler.exceptionCaught(ctx, new KcpException("State=-1 after update()"));
            when(stray.isActive()).thenReturn(false);
            handler.channelInactive(ctx);
            // Empty means the close of the stray server channel was not taken as the end of the
            // link.
            assertThat(lost).isEmpty();

            // Without the client channel, a server channel that closes is the end of the link
            UkcpChannel other = channelTo("A", 10001);
            when(ctx.channel()).thenReturn(other);
            handler.channelActive(ctx);
            when(client.isActive()).thenReturn(false);
            // Both the client and the new server channel are inactive now, so nothing still
            // carries the link.
            when(other.isActive()).thenReturn(false);
            handler.channelInactive(ctx);
            // containsExactly also proves A was reported once, not once per closed channel.
            assertThat(lost).containsExactly("A");
        } finally {
            loop.shutdownGracefully();
        }
    }

    @Test
    void aHeartbeatNamingAnotherPeerNeitherClosesNorTakesOverItsLink() {
        DefaultEventLoopGroup loop = new DefaultEventLoopGroup(1);
        try {
            ConcurrentHashMap<String, ConnectionStats> stats = new ConcurrentHashMap<>();
            KcpChannelManager manager = new KcpChannelManager("B", loop,
                    Executors.newSingleThreadScheduledExecutor(), stats);
            // Processor for node B sharing the manager and stats map, so a takeover shows up
            // through manager.getChannel.
            KcpMessageProcessor processor = new KcpMessageProcessor("B", manager, stats, null, null);
            UkcpChannel link = channelTo("A", 10000);
            manager.putChannel("A", link);

            // A sender at an address that no peer was registered under claims to be A
            UkcpChannel stranger = channelTo(null, 20000);
            ChannelHandlerContext ctx = mock(ChannelHandlerContext.class);
            when(ctx.channel()).thenReturn(stranger);
            // The heartbeat text is "KCP_HEARTBEAT:<peerId>:<n>", so this one claims to come from
            // A.
            processor.processMessage(ctx, Unpooled.copiedBuffer("KCP_HEARTBEAT:A:1", StandardCharsets.UTF_8), true, null);
            verify(link, never()).close();
            // Identity check: the registered channel for A must be the same object as before.
            assertThat(manager.getChannel("A")).isSameAs(link);

            // A's own server channel still takes the link over
            UkcpChannel own = channelTo("A", 10001);
            when(ctx.channel()).thenReturn(own);
            processor.processMessage(ctx, Unpooled.copiedBuffer("KCP_HEARTBEAT:A:2", StandardCharsets.UTF_8), true, null);
            // The channel whose peer id is A replaces the old link in the manager.
            assertThat(manager.getChannel("A")).isSameAs(own);
        } finally {
            loop.shutdownGracefully();
        }
    }
}
