/*
 * Handles server-side KCP channels, one per remote address, and feeds every inbound buffer into
 * the shared processor with isServerSide true and no known peer id. Activation only indexes the
 * channel by its remote address string. The channel becomes a peer's main channel later, when the
 * processor accepts a heartbeat from that peer. On close or on a KcpException, the address entry
 * is removed. The loss callback then fires only if the channel carries a peer id and the manager
 * no longer reports that peer as active; on close, the manager must also not be shutting down.
 * Three known IOException texts caused by non-KCP probe packets are ignored without closing.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionStats;

import io.jpower.kcp.netty.KcpException;
import io.jpower.kcp.netty.UkcpChannel;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * KCP 服务端通道处理器 处理 UDP
 * KCP服务端通道的连接激活、数据读取、异常和断开事件
 * 记录KCP服务端通道数作为统计信息。
 */
@Slf4j
public class KcpServerChannelHandler extends ChannelInboundHandlerAdapter {

    private final KcpChannelManager kcpChannelManager;
    private final KcpMessageProcessor kcpMessageProcessor;
    private final ConcurrentMap<String, ConnectionStats> connectionStats;

    /**
     * 连接断开回调函数，用于通知上层触发重连。
     * 参数为对端peerId。
     */
    private final Consumer<String> onConnectionLostCallback;

    public KcpServerChannelHandler(KcpChannelManager kcpChannelManager,
                                   KcpMessageProcessor kcpMessageProcessor,
                                   ConcurrentMap<String, ConnectionStats> connectionStats,
                                   Consumer<String> onConnectionLostCallback) {
        this.kcpChannelManager = kcpChannelManager;
        this.kcpMessageProcessor = kcpMessageProcessor;
        this.connectionStats = connectionStats;
        this.onConnectionLostCallback = onConnectionLostCallback;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The same toString form of the remote address is the key for putServerChannel here and
        // for removeServerChannel on close and on KcpException.
        String remoteAddr = ctx.channel().remoteAddress().toString();
        // 根据远端地址，保存通道到对应的 map
        int convId = ((UkcpChannel) ctx.channel()).conv();
        // 按远端地址索引，支持多对端并发
        kcpChannelManager.putServerChannel(remoteAddr, (UkcpChannel) ctx.channel());
        // 心跳不在激活时启动：打洞探测包也会激活通道，心跳在收到对端心跳、通道升级为主通道时启动

        log.info("[KCP通道] 服务端通道激活: 对端={}, CONV ID: {}, 服务端通道总数: {}",
                remoteAddr, convId, kcpChannelManager.getKcpServerChannels().size());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        try {
            // 委托给 KcpMessageProcessor 统一处理
            kcpMessageProcessor.processMessage(ctx, buf, true, null);
        } finally {
            // Released in finally; the processor keeps only its own copies of the bytes.
            buf.release();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // 通道断开时从Map中移除
        String remoteAddr = ctx.channel().remoteAddress().toString();
        // Sizes are read before and after removal for logging; they are equal when no entry
        // existed for this address.
        int beforeSize = kcpChannelManager.getKcpServerChannels().size();
        kcpChannelManager.removeServerChannel(remoteAddr);
        int afterSize = kcpChannelManager.getKcpServerChannels().size();
        log.info("[KCP通道] 服务端通道断开: 对端={}, 通道数: {}->{}", remoteAddr, beforeSize, afterSize);

        // 通知上层连接断开（触发重连流程），正在关闭时跳过通知
        String peerId = ctx.channel().attr(KcpChannelManager.PEER_ID_KEY).get();
        // 对端仍有其他活跃通道时，断开的只是多余的服务端通道，不通知
        if (peerId != null && !kcpChannelManager.isShuttingDown() && !kcpChannelManager.isChannelActive(peerId)) {
            // Skipped when another channel for the peer is still active, because only a redundant
            // server channel went away.
            notifyConnectionLost(peerId, "KCP服务端通道断开");
        } else if (peerId != null) {
            log.info("[KCP通道] 服务端通道断开(主动关闭中或对端仍有活跃通道，跳过连接丢失通知): peerId={}", peerId);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only IOExceptions with a message are inspected; the matching ones return early and leave
        // the channel open.
        if (cause instanceof IOException && cause.getMessage() != null) {
            String msg = cause.getMessage();
            // 识别非KCP协议UDP探测包的各种不同形态
            if (msg.contains("Conv inconsistency") || 
                msg.contains("No enough bytes of head") || 
                msg.contains("Mismatch cmd")) {
                log.error("忽略非KCP协议的UDP探测包: {}", msg);
                return;
            }
        }
        if (cause instanceof KcpException) {
            log.error("捕获到致命 KCP 服务端异常: {}", cause.getMessage());
            // 彻底扫清字典中的"僵尸"
            kcpChannelManager.getKcpChannels().entrySet().removeIf(entry -> {
                // Matches by channel identity, so every peer key mapped to this channel is dropped
                // and its stats are marked inactive.
                if (entry.getValue() == ctx.channel()) {
                    String tid = entry.getKey();
                    ConnectionStats stats = connectionStats.get(tid);
                    if (stats != null) {
                        stats.setActive(false);
                    }
                    log.info("已通过服务端异常将对端 {} 标记为不活跃", tid);
                    return true;
                }
                return false;
            });
            // 关键：根据远端地址移除映射
            String remoteAddr = ctx.channel().remoteAddress().toString();
            // The address entry is removed here as well as in channelInactive.
            kcpChannelManager.removeServerChannel(remoteAddr);
            // 强状态机损坏(State=-1)时，清理故障通道，通知上层触发重连
            if (cause.getMessage() != null && cause.getMessage().contains("State=-1")) {
                log.warn("检测到 KCP 状态机损坏(State=-1)，已清理故障通道，等待客户端重新发起连接");
                String peerId = ctx.channel().attr(KcpChannelManager.PEER_ID_KEY).get();
                // Unlike channelInactive, this path does not check whether the manager is shutting
                // down.
                if (peerId != null && !kcpChannelManager.isChannelActive(peerId)) {
                    notifyConnectionLost(peerId, "KCP状态机损坏(State=-1)");
                }
            }
        }
        // 记录异常日志
        log.error("KCP服务端异常: ", cause);
        // Reached by every exception that is not ignored; closing fires channelInactive, which
        // runs the address removal and loss check again.
        ctx.close();
    }

    /**
     * 通知上层连接断开（触发重连流程）。
     *
     * @param peerId 对端标识
     * @param reason 断开原因
     */
    private void notifyConnectionLost(String peerId, String reason) {
        // The callback is optional, and its failures are caught so they do not escape the event
        // method.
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
