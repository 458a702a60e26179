/*
 * End-to-end tests that drive node A through its HTTP API with MockMvc and run extra peers as
 * plain clients of A's relay. They check relayed text in both directions, the connect-password
 * check, a punched KCP link on loopback that bypasses the relay, that a status query keeps a live
 * link, and NAT detection against the local STUN server. State is shared through the one Spring
 * context, and NodeTestSupport stops every started peer after each test.
 */
package cool.devtools.p2p.homep2p;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.nat.NatType;

import io.jpower.kcp.netty.UkcpChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class NodeRelayTest extends NodeTestSupport {

    @Test
    void textMessagesCrossTheRelayBothWays() throws Exception {
        String a = nodeA().getPeerId();
        P2pClient b = startPeer("MSGPEERB", null);
        List<String> received = new CopyOnWriteArrayList<>();
        b.setOnMessageCallback(data -> received.add(new String(data, StandardCharsets.UTF_8)));

        b.sendData(a, "hello".getBytes(StandardCharsets.UTF_8));
        // The relay's forwarded-message counter rising shows B's message left the relay; the short
        // sleep leaves time for A to store it before the API is read.
        await(() -> relayServer.getStats().getTotalRelayedMessages().get() > 0, 5_000);
        Thread.sleep(300);
        mvc.perform(get("/api/p2p/message/receive/" + a))
                .andExpect(jsonPath("$.messageCount").value(1))
                .andExpect(jsonPath("$.messages[0]").value("hello"));

        mvc.perform(post("/api/p2p/message/send")
                .param("sourcePeerId", a).param("targetPeerId", "MSGPEERB").param("message", "hi"));
        // The later sleep before containsExactly gives a duplicate delivery time to arrive, so the
        // check also proves "hi" came exactly once.
        await(() -> !received.isEmpty(), 5_000);
        Thread.sleep(300);
        assertThat(received).containsExactly("hi");

        mvc.perform(get("/api/p2p/message/connection-info").param("sourcePeerId", a).param("targetPeerId", "MSGPEERB"))
                .andExpect(jsonPath("$.status").value("success"));
    }

    @Test
    void relayRefusesAWrongConnectPasswordAndAcceptsTheRightOne() throws Exception {
        P2pClient a = nodeA();
        P2pClient wrong = startPeer("WRONGPWD", null);
        // Any string other than A's password works here; the test only needs the relay to report
        // an authentication failure back to this peer.
        wrong.connectToPeer(a.getPeerId(), "not-the-password");
        await(() -> wrong.getAuthFailedReason() != null, 10_000);
        // Stop it at once, so its NAT retries do not count against this machine's IP.
        wrong.getRelayConnectionManager().getIsRestarting().set(true);
        wrong.stop();
        // No KCP channel manager on A for this peer means the wrong password never led to a link
        // being set up.
        assertThat(a.getKcpChannelManagerForPeer("WRONGPWD")).isNull();

        P2pClient right = startPeer("RIGHTPWD", null);
        // network.getAuthPassword() is A's own connect password, so this attempt must pass.
        right.connectToPeer(a.getPeerId(), network.getAuthPassword());
        await(() -> a.getKcpChannelManagerForPeer("RIGHTPWD") != null, 10_000);
        assertThat(right.getAuthFailedReason()).isNull();
    }

    @Test
    void kcpLinkIsPunchedOnLoopbackAndCarriesTextMessagesOnce() throws Exception {
        P2pClient a = nodeA();
        P2pClient b = startPeer("KCPPEERB", null);
        b.connectToPeer(a.getPeerId(), network.getAuthPassword());
        // Both sides must report the direct link ready, because a link that is up on only one side
        // could still fail a send.
        await(() -> b.isDirectLinkReady(a.getPeerId()) && a.isDirectLinkReady("KCPPEERB"), 20_000);
        // On loopback a round trip must take between 0 and 1000 ms; a negative or huge value would
        // point to a wrong timestamp in the ping exchange.
        assertThat(b.measureLatencyAsync(a.getPeerId()).get()).isBetween(0L, 1_000L);

        // Snapshot of the relay counter; if it is unchanged after the send, the message went over
        // KCP and not through the relay.
        long relayedBefore = relayServer.getStats().getTotalRelayedMessages().get();
        b.sendData(a.getPeerId(), "via-kcp".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(500);
        assertThat(relayServer.getStats().getTotalRelayedMessages().get()).isEqualTo(relayedBefore);
        // A count of exactly 1 shows the message was not delivered over both KCP and the relay.
        mvc.perform(get("/api/p2p/message/receive/" + a.getPeerId()))
                .andExpect(jsonPath("$.messageCount").value(1))
                .andExpect(jsonPath("$.messages[0]").value("via-kcp"));
    }

    @Test
    void peerStatusAnswerLeavesALiveDirectLinkAlone() throws Exception {
        P2pClient a = nodeA();
        P2pClient b = startPeer("STATUSPB", null);
        b.connectToPeer(a.getPeerId(), network.getAuthPassword());
        // Waiting for the channel object as well as readiness ensures link below is not null.
        await(() -> b.isDirectLinkReady(a.getPeerId())
                && b.getKcpChannelManagerForPeer(a.getPeerId()).getChannel(a.getPeerId()) != null, 20_000);
        UkcpChannel link = b.getKcpChannelManagerForPeer(a.getPeerId()).getChannel(a.getPeerId());

        b.queryPeerStatus(List.of(a.getPeerId()));
        await(() -> b.getOnlinePeerIds().contains(a.getPeerId()), 5_000);
        // isSameAs compares object identity, so a status answer that closed and rebuilt the
        // channel fails here even if the new channel works.
        assertThat(b.getKcpChannelManagerForPeer(a.getPeerId()).getChannel(a.getPeerId())).isSameAs(link);
        assertThat(link.isActive()).isTrue();
    }

    @Test
    void natDetectionAsksTheStunServer() {
        int port = freeUdpPort();
        NatInfo nat = natTraversalService.detectNat(port);
        assertThat(nat.getPublicIp()).isEqualTo("127.0.0.1");
        assertThat(nat.getPublicPort()).containsExactly(port);
        assertThat(nat.getNatType()).isEqualTo(NatType.FULL_CONE);
        assertThat(nat.isSupportPunching()).isTrue();
    }
}
