/*
 * Handles events on the client side of one KCP conversation with a single target peer. When the
 * channel becomes active, it tags the channel with the target peer id and sends a heartbeat. Every
 * inbound buffer goes to the shared message processor together with that known peer id, and the
 * buffer is released afterwards. On close, it removes the peer's entry from the channel manager
 * and asks the manager to retry a pending ping over the server-side channel, without signalling a
 * lost connection. Exceptions are either ignored, for conversation-id mismatches, or cause this
 * channel to be removed from the index and closed; the loss callback fires only for a corrupted
 * KCP state.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionStats;

import io.jpower.kcp.netty.KcpException;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * KCP客户端通道处理器
 * <p>
 * 处理UDP KCP通道的连接激活、数据读取、异常和断开事件
 */
@Slf4j
public class KcpClientChannelHandler extends ChannelInboundHandlerAdapter {

    /**
     * 连接对端peerId的AttributeKey
     */
    private static final AttributeKey<String> PEER_ID_KEY = AttributeKey.valueOf("peerId");

    private final String localPeerId;
    private final String targetPeerId;
    private final String remoteIp;
    private final int remotePort;
    /**
     * Used only in log output by this handler.
     */
    private final int convId;
    private final KcpChannelManager kcpChannelManager;
    private final KcpMessageProcessor kcpMessageProcessor;
    /**
     * Shared per-peer statistics; this handler only ever sets entries to inactive, and only on a
     * KcpException.
     */
    private final ConcurrentMap<String, ConnectionStats> connectionStats;

    /**
     * 连接断开回调函数，用于通知上层触发重连。
     * 参数为对端peerId。
     */
    private final Consumer<String> onConnectionLostCallback;

    public KcpClientChannelHandler(String localPeerId,
                                    String targetPeerId,
                                    String remoteIp,
                                    int remotePort,
                                    int convId,
                                    KcpChannelManager kcpChannelManager,
                                    KcpMessageProcessor kcpMessageProcessor,
                                    ConcurrentMap<String, ConnectionStats> connectionStats,
                                    Consumer<String> onConnectionLostCallback) {
        this.localPeerId = localPeerId;
        this.targetPeerId = targetPeerId;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.convId = convId;
        this.kcpChannelManager = kcpChannelManager;
        this.kcpMessageProcessor = kcpMessageProcessor;
        this.connectionStats = connectionStats;
        this.onConnectionLostCallback = onConnectionLostCallback;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        int currentSize = kcpChannelManager.getKcpChannels().size();
        boolean alreadyInMap = kcpChannelManager.getKcpChannels().containsValue(ctx.channel());
        // The channel may not be registered in the manager's map yet, so the log counts it as one
        // extra when it is not already a value there; for example, 2 entries and not present gives
        // 3.
        int effectiveCount = alreadyInMap ? currentSize : currentSize + 1;
        log.info("[KCP通道] 客户端通道激活: {} -> {}:{}, CONV ID: {}, 通道总数(客户端): {}",
                localPeerId, remoteIp, remotePort, convId, effectiveCount);
        // Lets later code read from the channel itself which peer it belongs to.
        ctx.channel().attr(PEER_ID_KEY).set(targetPeerId);
        // 发送心跳消息
        String heartbeat = "KCP_HEARTBEAT:" + localPeerId + ":" + System.currentTimeMillis();
        // Payload is KCP_HEARTBEAT:<localPeerId>:<millis>; the receiving processor takes the text
        // between the first and second ':' as the sender's id.
        ByteBuf buf = Unpooled.copiedBuffer(heartbeat, StandardCharsets.UTF_8);
        ctx.writeAndFlush(buf);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        try {
            // Passing false selects client-side handling: heartbeats only refresh stats, and data
            // messages are counted under targetPeerId.
            kcpMessageProcessor.processMessage(ctx, buf, false, targetPeerId);
        } finally {
            // Released in finally, even if processing throws; the processor copies any bytes it
            // keeps into its own arrays.
            buf.release();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        int beforeSize = kcpChannelManager.getKcpChannels().size();
        // Removal happens before the retry, and no loss callback is fired; the log treats a closed
        // client channel as a handover to the server-side channel.
        kcpChannelManager.removeChannel(targetPeerId);
        int afterSize = kcpChannelManager.getKcpChannels().size();
        log.info("[KCP通道] 客户端通道断开（通道升级为服务端通道）: {} (对端={}), 通道数: {}->{}",
                localPeerId, targetPeerId, beforeSize, afterSize);

        // 在服务端通道上重试待处理的 KCP PING
        kcpChannelManager.retryPendingPingOnServerChannel(targetPeerId);
        // 不通知上层触发重连：客户端KCP断开视为通道升级为服务端通道
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // 忽略非KCP协议的UDP包
        if (cause instanceof IOException && cause.getMessage() != null &&
            cause.getMessage().contains("Conv inconsistency")) {
            // Returns without closing, so a stray non-KCP datagram does not tear down the
            // conversation.
            log.debug("忽略非KCP协议的UDP包: {}", cause.getMessage());
            return;
        }

        if (cause instanceof KcpException) {
            log.error("捕获到致命 KCP 客户端异常: {}", cause.getMessage());
            // 彻底扫清字典中的"僵尸"
            kcpChannelManager.getKcpChannels().entrySet().removeIf(entry -> {
                // Matches by channel identity, so every peer key pointing at this channel is
                // removed and its stats are marked inactive, not only targetPeerId.
                if (entry.getValue() == ctx.channel()) {
                    String tid = entry.getKey();
                    ConnectionStats stats = connectionStats.get(tid);
                    if (stats != null) {
                        stats.setActive(false);
                    }
                    log.info("已通过客户端异常将对端 {} 标记为不活跃", tid);
                    return true;
                }
                return false;
            });
            // 状态机损坏(State=-1)时通知上层触发重连
            if (cause.getMessage() != null && cause.getMessage().contains("State=-1")) {
                // Only a message containing State=-1 reaches the callback; other KcpExceptions
                // just clean up and close.
                log.warn("检测到 KCP 状态机损坏(State=-1)，已清理故障通道，通知上层触发重连");
                notifyConnectionLost(targetPeerId, "KCP客户端状态机损坏(State=-1)");
            }
        } else {
            // For other exceptions, entries are removed by identity without touching stats.
            log.error("KCP客户端异常: ", cause);
            // 从KCP通道索引中移除当前通道
            kcpChannelManager.getKcpChannels().values().removeIf(ch -> ch == ctx.channel());
        }
        // Closing fires channelInactive, which also runs removeChannel and the pending-ping retry.
        ctx.close();
    }

    /**
     * 通知上层连接断开（触发重连流程）。
     *
     * @param peerId 对端标识
     * @param reason 断开原因
     */
    private void notifyConnectionLost(String peerId, String reason) {
        // The callback is optional, and its failures are caught so exceptionCaught still reaches
        // ctx.close.
        if (onConnectionLostCallback != null) {
            try {
                log.info("[KCP通道] 通知上层连接断开: peerId={}, reason={}", peerId, reason);
                onConnectionLostCallback.accept(peerId);
            } catch (Exception e) {
                log.warn("[KCP通道] 连接断开回调异常: {}", e.getMessage());
            }
        }
    }
}
