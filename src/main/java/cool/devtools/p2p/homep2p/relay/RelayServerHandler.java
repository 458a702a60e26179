/*
 * Serves one client connection on the relay, dispatching each decoded P2pMessage to RelayServer
 * for registration, heartbeats, password storage, forwarding and online checks. The peerId
 * captured at REGISTER is what goOffline uses when the channel closes or goes idle. A connection
 * attempt spans two peers: A's NAT_REQUEST checks B's password, caches A's NAT info and queries B,
 * then B's NAT_RESPONSE is forwarded to A, cached, and triggers a punch attempt.
 */
package cool.devtools.p2p.homep2p.relay;

import com.google.gson.reflect.TypeToken;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.util.GsonUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * 中继服务器消息处理器（每个客户端连接一个实例）
 * 处理注册、心跳、NAT 信息交换、数据转发、在线状态查询与口令更新
 */
@Slf4j
public class RelayServerHandler extends SimpleChannelInboundHandler<P2pMessage> {
    /**
     * Shared by every handler; holds the peer registry, password hashes, NAT cache and stats.
     */
    private final RelayServer relayServer;

    /** 本连接注册的 peerId */
    private volatile String peerId;

    /** 对端是否支持心跳 ACK */
    private volatile boolean supportHeartbeatAck;

    public RelayServerHandler(RelayServer relayServer) {
        this.relayServer = relayServer;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, P2pMessage msg) {
        // Messages with no type are dropped silently.
        if (msg == null || msg.getType() == null) {
            return;
        }
        switch (msg.getType()) {
            case REGISTER -> handleRegister(ctx, msg);
            case HEARTBEAT -> handleHeartbeat(ctx, msg);
            case NAT_REQUEST -> handleNatRequest(ctx, msg);
            case NAT_RESPONSE -> handleNatResponse(msg);
            case RELAY_DATA -> handleRelayData(msg);
            case PEER_STATUS -> handlePeerStatus(ctx, msg);
            // The hash is stored under the message's sourceId; a public-mode client sends an empty
            // string here.
            case UPDATE_PASSWORD -> relayServer.storePasswordMd5(msg.getSourceId(), msg.getPasswordMd5());
            default -> log.debug("Unhandled message type {} from {}", msg.getType(), msg.getSourceId());
        }
    }

    private void handleRegister(ChannelHandlerContext ctx, P2pMessage msg) {
        // A repeated REGISTER on the same connection overwrites the id that goOffline will remove.
        peerId = msg.getSourceId();
        supportHeartbeatAck = msg.isSupportHeartbeatAck();
        relayServer.registerPeer(peerId, ctx.channel());
        relayServer.storePasswordMd5(peerId, msg.getPasswordMd5());
        // remoteIp gives null when the remote address is not an InetSocketAddress.
        relayServer.updateClientInfo(peerId, remoteIp(ctx), msg.getNatInfo());
    }

    private void handleHeartbeat(ChannelHandlerContext ctx, P2pMessage msg) {
        relayServer.updateClientInfo(msg.getSourceId(), remoteIp(ctx), msg.getNatInfo());
        relayServer.updateClientTraffic(msg.getSourceId(), msg.getUploadBytes(), msg.getDownloadBytes());
        // The flag is set at REGISTER, so heartbeats before registration get no ACK.
        if (supportHeartbeatAck) {
            ctx.writeAndFlush(P2pMessage.builder()
                    .type(P2pMessage.MessageType.HEARTBEAT_ACK)
                    .targetId(msg.getSourceId())
                    .timestamp(System.currentTimeMillis())
                    .build());
        }
    }

    /**
     * A 请求与 B 建连：校验 B 的口令后缓存 A 的 NAT 信息，并向 B 查询其 NAT 信息
     */
    private void handleNatRequest(ChannelHandlerContext ctx, P2pMessage msg) {
        String source = msg.getSourceId();
        String target = msg.getTargetId();
        String ip = remoteIp(ctx);
        // A blocked IP gets a fixed message without any password check; otherwise
        // validatePasswordMd5 returns null on success or the error text.
        String error = relayServer.isIpBlocked(ip)
                ? "鉴权失败次数过多，请稍后再试"
                : relayServer.validatePasswordMd5(target, msg.getPasswordMd5(), ip);
        if (error != null) {
            log.warn("[鉴权] 拒绝 {} -> {} 的连接请求: {}", source, target, error);
            ctx.writeAndFlush(P2pMessage.builder()
                    .type(P2pMessage.MessageType.AUTH_FAILED)
                    .sourceId(target)
                    .targetId(source)
                    .payload(error.getBytes(StandardCharsets.UTF_8))
                    .timestamp(System.currentTimeMillis())
                    .build());
            return;
        }
        if (msg.getNatInfo() != null) {
            relayServer.cacheNatInfo(source, msg.getNatInfo());
        }
        // B's cached NAT info is dropped before the query, so the punch attempt waits for B's
        // fresh reply.
        relayServer.invalidateNatInfo(target);
        relayServer.queryPeerNatInfo(source, target, ctx.channel());
    }

    /**
     * B 回复 A 的 NAT 查询：转发给 A，缓存 B 的 NAT 信息后尝试发起打洞
     */
    private void handleNatResponse(P2pMessage msg) {
        String requester = msg.getTargetId();
        String responder = msg.getSourceId();
        Channel requesterChannel = relayServer.getPeerChannel(requester);
        if (requesterChannel != null) {
            // Forwarded unchanged; if the requester is offline, the cache and punch steps still
            // run.
            requesterChannel.writeAndFlush(msg);
        }
        // The payload is B's NatInfo as JSON; an empty payload leaves the cache untouched.
        if (msg.getPayload() != null && msg.getPayload().length > 0) {
            NatInfo natInfo = GsonUtil.INSTANCE.fromJson(
                    new String(msg.getPayload(), StandardCharsets.UTF_8), NatInfo.class);
            if (natInfo != null) {
                relayServer.cacheNatInfo(responder, natInfo);
            }
        }
        relayServer.tryInitiatePunch(requester, responder);
    }

    private void handleRelayData(P2pMessage msg) {
        Channel target = relayServer.getPeerChannel(msg.getTargetId());
        // Stats are updated only when a target channel exists.
        if (target == null) {
            log.debug("Relay target {} not online, dropping data from {}", msg.getTargetId(), msg.getSourceId());
            return;
        }
        target.writeAndFlush(msg);
        relayServer.getStats().getTotalRelayedMessages().incrementAndGet();
        if (msg.getPayload() != null) {
            relayServer.getStats().getTotalRelayedBytes().addAndGet(msg.getPayload().length);
        }
    }

    private void handlePeerStatus(ChannelHandlerContext ctx, P2pMessage msg) {
        if (msg.getPayload() == null) {
            return;
        }
        // The payload is a JSON array of ids; the reply keeps, in request order, those with a
        // registered channel, so ["A","B","C"] with only B online gives ["B"].
        List<String> asked = GsonUtil.INSTANCE.fromJson(new String(msg.getPayload(), StandardCharsets.UTF_8),
                new TypeToken<List<String>>() {}.getType());
        List<String> online = asked.stream()
                .filter(id -> relayServer.getPeerChannel(id) != null)
                .collect(Collectors.toList());
        ctx.writeAndFlush(P2pMessage.builder()
                .type(P2pMessage.MessageType.PEER_STATUS)
                .targetId(msg.getSourceId())
                .payload(GsonUtil.INSTANCE.toJson(online).getBytes(StandardCharsets.UTF_8))
                .timestamp(System.currentTimeMillis())
                .build());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Removes this connection's registration when the socket closes.
        goOffline(ctx);
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Idle events come from an idle-state handler earlier in the pipeline; close then fires
        // channelInactive, so goOffline runs a second time for the same channel.
        if (evt instanceof IdleStateEvent) {
            log.info("Peer {} idle, closing relay connection", peerId);
            goOffline(ctx);
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("Relay channel error (peer {}): {}", peerId, cause.getMessage());
        // Closing leads to channelInactive, which performs the offline cleanup.
        ctx.close();
    }

    private void goOffline(ChannelHandlerContext ctx) {
        // A connection that never registered has nothing to remove; the channel is passed with the
        // id.
        if (peerId != null) {
            relayServer.markClientOffline(peerId, ctx.channel());
            relayServer.unregisterPeer(peerId, ctx.channel());
        }
    }

    private static String remoteIp(ChannelHandlerContext ctx) {
        // Pattern-matching instanceof binds addr only for socket addresses.
        return ctx.channel().remoteAddress() instanceof InetSocketAddress addr
                ? addr.getAddress().getHostAddress() : null;
    }
}
