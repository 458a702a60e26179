/*
 * Classifies each inbound KCP payload and acts on it; both the client and server handlers use it
 * and choose behaviour with the isServerSide flag. Payloads under 128 bytes are decoded as UTF-8
 * text and checked for heartbeat, ping and pong prefixes. Anything else, including every payload
 * of 128 bytes or more, is copied into a byte array, counted in the connection stats and passed to
 * the message router; the fallback callback runs when the router does not handle it. On the server
 * side, a heartbeat whose claimed peer id matches the channel's peer attribute sets the
 * conversation id from the manager, sends an acknowledgement, marks the peer active, and makes
 * this channel the peer's main index entry with a heartbeat task.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionStats;

import io.jpower.kcp.netty.UkcpChannel;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * KCP消息处理器
 * <p>
 * 负责KCP消息的分类处理：心跳消息、PING/PONG消息和数据消息。
 * 供KcpClientChannelHandler和KcpServerChannelHandler共用。
 * <p>
 * 该类作为纯逻辑处理层，通过构造参数获取所需的组件和回调，
 * 不直接依赖netty的ChannelInboundHandlerAdapter。
 */
@Slf4j
public class KcpMessageProcessor {

    /** 消息大小阈值：小消息可能是心跳/PING/PONG，大消息是业务数据 */
    private static final int SMALL_MESSAGE_THRESHOLD = 128;

    /**
     * The local id placed in outgoing PONG replies.
     */
    private final String peerId;
    private final KcpChannelManager kcpChannelManager;
    private final ConcurrentMap<String, ConnectionStats> connectionStats;
    private final MessageRouter messageRouter;
    private final Consumer<byte[]> onMessageCallback;

    public KcpMessageProcessor(String peerId,
                                KcpChannelManager kcpChannelManager,
                                ConcurrentMap<String, ConnectionStats> connectionStats,
                                MessageRouter messageRouter,
                                Consumer<byte[]> onMessageCallback) {
        this.peerId = peerId;
        this.kcpChannelManager = kcpChannelManager;
        this.connectionStats = connectionStats;
        this.messageRouter = messageRouter;
        this.onMessageCallback = onMessageCallback;
    }

    /**
     * 处理收到的KCP消息：判断是否为特殊控制消息（心跳、PING、PONG），对普通数据消息进行路由分发。
     *
     * @param ctx            Channel上下文
     * @param buf            消息数据
     * @param isServerSide   是否为服务端处理
     * @param knownPeerId    已知的对端peerId（仅客户端传入，服务端为null）
     * @return 是否已处理（心跳/PING/PONG会返回true，数据消息返回false）
     */
    public boolean processMessage(ChannelHandlerContext ctx, ByteBuf buf, boolean isServerSide, String knownPeerId) {
        int bytes = buf.readableBytes();

        if (bytes < SMALL_MESSAGE_THRESHOLD) {
            byte[] data = new byte[bytes];
            // getBytes leaves readerIndex unchanged, so when no prefix matches, the data path
            // still reads the payload from the start.
            buf.getBytes(buf.readerIndex(), data);
            String message = new String(data, StandardCharsets.UTF_8);

            // 心跳消息
            if (message.startsWith("KCP_HEARTBEAT")) {
                // Checked first; KCP_HEARTBEAT_ACK also starts with this prefix, so
                // acknowledgements are routed here too.
                return handleHeartbeat(ctx, message, isServerSide);
            }

            // PING消息
            if (message.startsWith("KCP_PING")) {
                return handlePing(ctx, message);
            }

            // PONG消息
            if (message.startsWith("KCP_PONG")) {
                return handlePong(message);
            }
        }

        // 数据消息
        handleDataMessage(ctx, buf, bytes, knownPeerId, isServerSide);
        // Both channel handlers discard this return value.
        return false;
    }

    /**
     * 处理 KCP 心跳消息。
     *
     * @return 是否已处理（心跳始终返回true）
     */
    private boolean handleHeartbeat(ChannelHandlerContext ctx, String message, boolean isServerSide) {
        // A bare KCP_HEARTBEAT_ACK has no ':' and is only logged.
        if (!message.contains(":")) {
            log.debug("收到KCP心跳(无peerId): {}", message);
            return true;
        }

        // For example, KCP_HEARTBEAT:peerA:12345 splits into three parts, and parts[1] is peerA.
        String[] parts = message.split(":");
        // Input such as KCP_HEARTBEAT: yields one part, because split drops trailing empty
        // strings, so it is accepted with no action.
        if (parts.length < 2) {
            return true;
        }

        String remotePeerId = parts[1];
        log.debug("收到KCP心跳: {} from {}", message, remotePeerId);

        // The client side only refreshes stats; it never changes the conv or upgrades the channel.
        if (isServerSide) {
            handleServerHeartbeat(ctx, remotePeerId);
        } else {
            updateStatsActive(remotePeerId);
        }

        return true;
    }

    /**
     * 服务端心跳处理：动态协商CONV ID并更新通道索引。
     */
    private void handleServerHeartbeat(ChannelHandlerContext ctx, String remotePeerId) {
        // 心跳声明的 peerId 须与通道按来源地址登记的对端一致，否则不协商、不升级
        String channelPeerId = ctx.channel().attr(KcpChannelManager.PEER_ID_KEY).get();
        // A null attribute, meaning the channel is not yet tied to a peer, also fails this check,
        // so there is no ack, no stats update and no upgrade.
        if (!remotePeerId.equals(channelPeerId)) {
            log.warn("[服务端] 忽略与通道对端不符的心跳: 声明={}, 通道对端={}", remotePeerId, channelPeerId);
            return;
        }
        int expectedConvId = kcpChannelManager.calculateConvId(remotePeerId);
        UkcpChannel kcpCh = (UkcpChannel) ctx.channel();
        if (kcpCh.conv() != expectedConvId) {
            log.info("[服务端] 动态协商 CONV ID: {} -> {}", kcpCh.conv(), expectedConvId);
            // Rewrites the conv in place, so both ends use the id the manager derives from the
            // peer id.
            kcpCh.conv(expectedConvId);
        }

        // Written after the conv change, so the ack goes out under the negotiated id.
        ByteBuf reply = Unpooled.copiedBuffer("KCP_HEARTBEAT_ACK", StandardCharsets.UTF_8);
        ctx.writeAndFlush(reply);

        updateStatsActive(remotePeerId);
        upgradeServerChannel(ctx, remotePeerId);
    }

    /**
     * 服务端通道升级：将服务端通道升级为对端的主KCP通道。
     */
    private void upgradeServerChannel(ChannelHandlerContext ctx, String remotePeerId) {
        UkcpChannel existing = kcpChannelManager.getKcpChannels().get(remotePeerId);
        UkcpChannel current = (UkcpChannel) ctx.channel();
        // Upgrades when there is no entry, the entry is inactive, or it is a different channel;
        // repeated heartbeats on an already active main channel do nothing, so the heartbeat task
        // is not restarted.
        if (existing == null || !existing.isActive() || existing != current) {
            log.info("将服务端通道升级为对端 {} 的主KCP通道", remotePeerId);
            if (existing != null && existing != current) {
                // Close failures are swallowed so the new channel is still registered.
                try { existing.close(); } catch (Exception ignored) { }
            }
            kcpChannelManager.putChannel(remotePeerId, current);
            // For server channels, this is the only place in these files where the heartbeat task
            // is started.
            kcpChannelManager.startKcpHeartbeatTask(remotePeerId);
        }
    }

    /**
     * 处理 KCP PING 消息：回复PONG。
     */
    private boolean handlePing(ChannelHandlerContext ctx, String message) {
        log.debug("[PING/PONG] 收到KCP_PING: {}", message);
        String[] parts = message.split(":");
        // For example, KCP_PING:peerB:555 is answered with KCP_PONG:<peerId>:555; with fewer than
        // three parts there is no reply, yet the message still counts as handled.
        if (parts.length >= 3) {
            String timestamp = parts[2];
            String pong = "KCP_PONG:" + peerId + ":" + timestamp;
            ctx.writeAndFlush(Unpooled.copiedBuffer(pong, StandardCharsets.UTF_8));
            log.debug("[PING/PONG] 回复KCP_PONG: isWritable={}", ctx.channel().isWritable());
        }
        return true;
    }

    /**
     * 处理 KCP PONG 消息：委托给 KcpChannelManager 处理。
     */
    private boolean handlePong(String message) {
        log.debug("[PING/PONG] 收到KCP_PONG: {}", message);
        // The whole text is passed on; parsing the pong is left to the manager.
        kcpChannelManager.handleKcpPong(message);
        return true;
    }

    /**
     * 处理KCP数据消息。 提取消息字节、更新统计、路由分发和回调通知。
     */
    private void handleDataMessage(ChannelHandlerContext ctx,
                                   ByteBuf buf,
                                   int bytes,
                                   String knownPeerId,
                                   boolean isServerSide) {
        byte[] data = new byte[bytes];
        // Copies the payload out and advances readerIndex, so the caller can release the buffer
        // afterwards.
        buf.readBytes(data);

        // 确定stats键名（客户端使用已知peerId，服务端使用channel attribute）
        String statsPeerId = knownPeerId;
        if (isServerSide) {
            // The server side ignores knownPeerId; the attribute may be null, and then stats are
            // skipped and the router sees a null source.
            statsPeerId = ctx.channel().attr(KcpChannelManager.PEER_ID_KEY).get();
        }

        if (statsPeerId != null) {
            kcpChannelManager.updateConnectionStats(statsPeerId, data.length, false);
        }

        // 设置消息来源上下文（供MessageRouter使用），在finally中清除
        P2pClient.setMessageSourcePeerId(statsPeerId);
        boolean handled;
        try {
            handled = messageRouter.routeMessage(data);
        } finally {
            // Cleared even when routing throws.
            P2pClient.clearMessageSourcePeerId();
        }
        // The fallback receives the data only when the router returns false.
        if (!handled && onMessageCallback != null) {
            onMessageCallback.accept(data);
        }

        // A payload of exactly 128 bytes is treated as data but not logged here; the type is the
        // first 20 bytes cut at ':' or a newline, so ABC:xyz gives ABC.
        if (bytes > SMALL_MESSAGE_THRESHOLD) {
            String msgType = new String(data, 0, Math.min(20, data.length), StandardCharsets.UTF_8)
                    .split("[:\\n]", 2)[0];
            log.debug("[KCP] {}收到: {} bytes, type={}", isServerSide ? "服务端" : "客户端", data.length, msgType);
        }
    }

    /**
     * 更新连接统计的活跃状态。
     */
    private void updateStatsActive(String targetPeerId) {
        // An unknown peer has no stats entry and is left untouched.
        ConnectionStats stats = connectionStats.get(targetPeerId);
        if (stats != null) {
            stats.setLastActiveTime(System.currentTimeMillis());
            stats.setActive(true);
        }
    }
}
