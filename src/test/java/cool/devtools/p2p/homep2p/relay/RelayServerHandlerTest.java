/*
 * Drives RelayServerHandler through Netty EmbeddedChannels, one per peer. All channels share a
 * single RelayServer, so registrations, passwords, statistics and peer state set through one
 * channel are visible through the others. register writes a REGISTER message on a new channel.
 * Later inbound writes are handled on the calling thread, and what the relay sends to each peer is
 * read back, in order, from that channel's outbound queue. The relay's own accessors, such as
 * validatePasswordMd5 and isIpBlocked, are called directly to check its state.
 */
package cool.devtools.p2p.homep2p.relay;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.model.P2pMessage.MessageType;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.nat.NatType;
import cool.devtools.p2p.homep2p.util.GsonUtil;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RelayServerHandlerTest {
    private final RelayServer relay = new RelayServer();

    private EmbeddedChannel register(String peerId, String passwordMd5, boolean ackSupport) {
        EmbeddedChannel ch = new EmbeddedChannel(new RelayServerHandler(relay));
        ch.writeInbound(P2pMessage.builder().type(MessageType.REGISTER).sourceId(peerId)
                .passwordMd5(passwordMd5).supportHeartbeatAck(ackSupport).build());
        return ch;
    }

    private static P2pMessage msg(MessageType type, String source, String target, String payload) {
        // A null payload stays null rather than becoming an empty array.
        return P2pMessage.builder().type(type).sourceId(source).targetId(target)
                .payload(payload == null ? null : payload.getBytes(StandardCharsets.UTF_8)).build();
    }

    @Test
    void heartbeatIsAcknowledgedOnlyForPeersThatAskedForIt() {
        EmbeddedChannel withAck = register("A", null, true);
        EmbeddedChannel withoutAck = register("B", null, false);
        // A's heartbeat also carries an upload counter of 7, which the relay stores in A's client
        // info.
        withAck.writeInbound(P2pMessage.builder().type(MessageType.HEARTBEAT).sourceId("A").uploadBytes(7L).build());
        withoutAck.writeInbound(msg(MessageType.HEARTBEAT, "B", null, null));

        assertThat(((P2pMessage) withAck.readOutbound()).getType()).isEqualTo(MessageType.HEARTBEAT_ACK);
        // The cast to Object selects the plain assertThat overload for the generic readOutbound
        // result.
        assertThat((Object) withoutAck.readOutbound()).isNull();
        assertThat(relay.getPeerClientInfoMap().get("A").getUploadBytes()).isEqualTo(7L);
    }

    @Test
    void natExchangeChecksThePasswordThenTriggersPunchOnBothSides() {
        EmbeddedChannel a = register("A", null, false);
        EmbeddedChannel b = register("B", "md5-of-b", false);
        NatInfo natA = NatInfo.builder().natType(NatType.FULL_CONE).publicIp("127.0.0.1").publicPort(new int[]{1}).build();
        NatInfo natB = NatInfo.builder().natType(NatType.FULL_CONE).publicIp("127.0.0.1").publicPort(new int[]{2}).build();

        // B registered with a password hash, so a NAT request carrying the wrong hash must be
        // refused to A and must never reach B.
        P2pMessage wrong = msg(MessageType.NAT_REQUEST, "A", "B", null);
        wrong.setPasswordMd5("bad");
        a.writeInbound(wrong);
        P2pMessage refused = a.readOutbound();
        assertThat(refused.getType()).isEqualTo(MessageType.AUTH_FAILED);
        assertThat(new String(refused.getPayload(), StandardCharsets.UTF_8)).isNotEmpty();
        assertThat((Object) b.readOutbound()).isNull();

        P2pMessage right = msg(MessageType.NAT_REQUEST, "A", "B", null);
        right.setPasswordMd5("md5-of-b");
        right.setNatInfo(natA);
        a.writeInbound(right);
        // With the right hash, the request is passed on to B and still names A as its source.
        P2pMessage query = b.readOutbound();
        assertThat(query.getType()).isEqualTo(MessageType.NAT_REQUEST);
        assertThat(query.getSourceId()).isEqualTo("A");

        // B answers with its NAT info as JSON in the payload. A then gets the response first and a
        // punch notice next, and each side's notice carries the other side's NAT info.
        b.writeInbound(msg(MessageType.NAT_RESPONSE, "B", "A", GsonUtil.INSTANCE.toJson(natB)));
        assertThat(((P2pMessage) a.readOutbound()).getType()).isEqualTo(MessageType.NAT_RESPONSE);
        P2pMessage punchToA = a.readOutbound();
        P2pMessage punchToB = b.readOutbound();
        assertThat(punchToA.getType()).isEqualTo(MessageType.PUNCH_NOTIFY);
        assertThat(punchToA.getNatInfo()).isEqualTo(natB);
        assertThat(punchToB.getNatInfo()).isEqualTo(natA);
    }

    @Test
    void emptyPasswordUpdateOpensThePeerToEveryone() {
        EmbeddedChannel a = register("A", null, false);
        register("B", "md5-of-b", false);
        // A non-null result means the check failed; null means access is granted.
        assertThat(relay.validatePasswordMd5("B", null, null)).isNotNull();

        // This is sent on A's channel but names B as its source, and it is B's password that gets
        // cleared to the empty hash.
        a.writeInbound(P2pMessage.builder().type(MessageType.UPDATE_PASSWORD).sourceId("B").passwordMd5("").build());
        assertThat(relay.validatePasswordMd5("B", null, null)).isNull();
    }

    @Test
    void relayDataIsForwardedAndCountedAndPeerStatusListsOnlyOnlinePeers() {
        EmbeddedChannel a = register("A", null, false);
        EmbeddedChannel b = register("B", null, false);
        a.writeInbound(msg(MessageType.RELAY_DATA, "A", "B", "hello"));
        assertThat(new String(((P2pMessage) b.readOutbound()).getPayload(), StandardCharsets.UTF_8)).isEqualTo("hello");
        // The five counted bytes are the length of hello.
        assertThat(relay.getStats().getTotalRelayedBytes().get()).isEqualTo(5);

        // Closing B's channel marks B offline but keeps its entry in the info map.
        b.close();
        assertThat(relay.getOnlinePeers()).containsExactly("A");
        assertThat(relay.getPeerClientInfoMap().get("B").isOnline()).isFalse();
        // Asking about A, B and C returns only A, because B is offline and C never registered.
        a.writeInbound(msg(MessageType.PEER_STATUS, "A", null, GsonUtil.INSTANCE.toJson(List.of("A", "B", "C"))));
        P2pMessage status = a.readOutbound();
        assertThat(new String(status.getPayload(), StandardCharsets.UTF_8)).isEqualTo("[\"A\"]");
    }

    @Test
    void anAddressIsBlockedAfterFiveWrongPasswordsInAMinute() {
        register("B", "md5-of-b", false);
        for (int i = 0; i < 5; i++) {
            assertThat(relay.isIpBlocked("127.0.0.2")).isFalse();
            assertThat(relay.validatePasswordMd5("B", "bad", "127.0.0.2")).isNotNull();
        }
        assertThat(relay.isIpBlocked("127.0.0.2")).isTrue();
        assertThat(relay.isIpBlocked("127.0.0.3")).isFalse();
    }
}
