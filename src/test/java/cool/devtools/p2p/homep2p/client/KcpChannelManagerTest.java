/*
 * Unit tests for KcpChannelManager that use mocked KCP channels instead of a network. One checks
 * that a ping retried over a server channel still resolves the latency future with a sane value.
 * The other runs the health-check task by hand and checks that a peer whose client channel is
 * inactive is reported lost and removed from both the stats map and the channel registry.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionMode;
import cool.devtools.p2p.homep2p.model.ConnectionStats;

import io.jpower.kcp.netty.UkcpChannel;
import io.netty.buffer.ByteBuf;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.util.Attribute;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class KcpChannelManagerTest {

    @Test
    @SuppressWarnings("unchecked")
    void pongToARetriedPingGivesTheRealLatency() throws Exception {
        // One real event-loop thread for the manager's channel work, shut down in finally so no
        // thread outlives the test.
        DefaultEventLoopGroup loop = new DefaultEventLoopGroup(1);
        try {
            KcpChannelManager manager = new KcpChannelManager("A", loop,
                    Executors.newSingleThreadScheduledExecutor(), new ConcurrentHashMap<>());
            UkcpChannel serverChannel = mock(UkcpChannel.class);
            Attribute<String> peer = mock(Attribute.class);
            when(peer.get()).thenReturn("B");
            // The mocked server channel answers the peer-id attribute with "B" and reports itself
            // active, so the manager can match it to peer B.
            when(serverChannel.attr(KcpChannelManager.PEER_ID_KEY)).thenReturn(peer);
            when(serverChannel.isActive()).thenReturn(true);
            manager.putServerChannel("127.0.0.1:1", serverChannel);

            // Starts a ping to B whose future completes only when a matching pong is handled.
            CompletableFuture<Long> latency = manager.measureLatencyAsync("B");
            // True means a ping was pending for B and was re-sent on B's server channel.
            assertThat(manager.retryPendingPingOnServerChannel("B")).isTrue();

            ArgumentCaptor<Object> sent = ArgumentCaptor.forClass(Object.class);
            verify(serverChannel, atLeastOnce()).writeAndFlush(sent.capture());
            // getValue() returns the last captured write, which is the retried ping; its text
            // after the last ':' is the send time the pong must echo.
            String retryPing = ((ByteBuf) sent.getValue()).toString(StandardCharsets.UTF_8);
            // B answers with its own id and the time it was sent
            manager.handleKcpPong("KCP_PONG:B:" + retryPing.substring(retryPing.lastIndexOf(':') + 1));

            // A value in range shows the pong to the retried ping completed the future with the
            // real elapsed time.
            assertThat(latency.get(1, TimeUnit.SECONDS)).isBetween(0L, 1_000L);
        } finally {
            loop.shutdownGracefully();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theHealthCheckDropsAndReportsAPeerWhoseClientChannelDied() {
        // A mock scheduler records the health-check task instead of running it on a timer, so the
        // test runs it once by hand.
        ScheduledExecutorService checker = mock(ScheduledExecutorService.class);
        ConcurrentHashMap<String, ConnectionStats> stats = new ConcurrentHashMap<>();
        // No event loop is passed; the health-check path run here does not use one.
        KcpChannelManager manager = new KcpChannelManager("A", null, checker, stats);
        List<String> lost = new CopyOnWriteArrayList<>();
        manager.setOnConnectionLostCallback(lost::add);
        // A Mockito mock returns false from isActive() by default, so this channel counts as dead.
        UkcpChannel dead = mock(UkcpChannel.class);
        when(dead.attr(KcpChannelManager.PEER_ID_KEY)).thenReturn(mock(Attribute.class));
        manager.putChannel("B", dead);
        // Stats show B as a direct, active link seen just now, so the dead channel is what the
        // check acts on.
        stats.put("B", ConnectionStats.builder().mode(ConnectionMode.DIRECT).active(true)
                .lastActiveTime(System.currentTimeMillis()).build());

        manager.startHealthCheck();
        ArgumentCaptor<Runnable> check = ArgumentCaptor.forClass(Runnable.class);
        verify(checker).scheduleWithFixedDelay(check.capture(), anyLong(), anyLong(), any());
        // One run of the captured task performs a single health-check pass.
        check.getValue().run();

        assertThat(lost).containsExactly("B");
        assertThat(stats).doesNotContainKey("B");
        assertThat(manager.getChannel("B")).isNull();
    }
}
