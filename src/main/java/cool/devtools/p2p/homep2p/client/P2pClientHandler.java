/*
 * Netty inbound handler for the client's connection to the relay server. It turns each decoded
 * P2pMessage into a call on the shared P2pClient, chosen by message type. A NAT request makes the
 * client prepare its local NAT and KCP listener, then answers with a JSON NAT_RESPONSE on the same
 * channel. Incoming NAT responses are decoded and passed back to the client, punch notices start
 * hole punching, and relay data, auth failures, peer status and heartbeat acks are forwarded.
 * Channel loss is reported to the client, and decode or IO errors close the channel.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatInfo;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@ChannelHandler.Sharable
public class P2pClientHandler extends SimpleChannelInboundHandler<P2pMessage> {
    /**
     * The only state; since the handler is sharable, every channel it is added to reports to this
     * one client.
     */
    private final P2pClient p2pClient;

    public P2pClientHandler(P2pClient p2pClient) {
        this.p2pClient = p2pClient;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        log.info("Connected to relay server: {}", ctx.channel().remoteAddress());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The client learns of the disconnection before the event moves on down the pipeline.
        log.warn("Disconnected from relay server: {}", ctx.channel().remoteAddress());
        
        // 通知 P2pClient 中继连接断开
        p2pClient.onRelayDisconnected();
        
        super.channelInactive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, P2pMessage msg) {
        if (msg == null) {
            return;
        }
        // Exceptions from the per-type methods are logged here, so one bad message neither closes
        // the channel nor reaches exceptionCaught.
        try {
            log.debug("✅ [channelRead0] Received message type: {}, source: {}, target: {}",
                    msg.getType(), msg.getSourceId(), msg.getTargetId());

            byte[] payload = msg.getPayload();
            // The decoded text is used only by the debug log in the default branch.
            String message = "";
            if (payload != null) {
                message = new String(payload, java.nio.charset.StandardCharsets.UTF_8);
            }
            // Types not listed are logged and otherwise ignored.
            switch (msg.getType()) {
                case NAT_REQUEST:
                    handleNatRequest(ctx, msg);
                    break;
                case NAT_RESPONSE:
                    // 打印关键信息：正在处理NAT响应，并转发给 P2pClient
                    log.info("✅ [channelRead0] Dispatching to handleNatResponse");
                    handleNatResponse(ctx, msg);
                    break;
                case PUNCH_NOTIFY:
                    handlePunchNotify(ctx, msg);
                    break;
                case RELAY_DATA:
                    handleRelayData(ctx, msg);
                    break;
                case AUTH_FAILED:
                    handleAuthFailed(ctx, msg);
                    break;
                case PEER_STATUS:
                    handlePeerStatus(ctx, msg);
                    break;
                // Only the client is notified; nothing is sent back.
                case HEARTBEAT_ACK:
                    // 通知 P2pClient 收到心跳应答
                    p2pClient.onRelayHeartbeatAck();
                    break;
                default:
                    log.debug("Received message type: {}, msg = {}", msg.getType(), message);
            }
        } catch (Exception e) {
            log.error("处理中继消息异常 (type={}, source={}): {}", msg.getType(), msg.getSourceId(), e.getMessage(), e);
        }
    }

    private void handleNatResponse(ChannelHandlerContext ctx, P2pMessage msg) {
        String sourcePeerId = msg.getSourceId();
        String localPeerId = p2pClient.getPeerId();

        log.info("✅ [P2pClientHandler] NAT response received from {}", sourcePeerId);

        // An empty payload is dropped with a warning, and the channel stays open.
        if (msg.getPayload() == null || msg.getPayload().length == 0) {
            log.warn("⚠️ Empty NAT response payload from {}", sourcePeerId);
            return;
        }

        log.debug("Payload length: {} bytes", msg.getPayload().length);
        log.debug("Payload content: {}", new String(msg.getPayload(), java.nio.charset.StandardCharsets.UTF_8));

        NatInfo remoteNatInfo = p2pClient.deserializeNatInfo(msg.getPayload());
        if (remoteNatInfo == null) {
            log.error("无效的NAT 信息，反序列化失败，关闭连接");
            // A payload that cannot be decoded closes the whole relay channel, not just the
            // exchange with this peer.
            ctx.close();
            return;
        }

        log.info("✅ 将调用 onNatResponseReceived: {} -> {}", sourcePeerId, localPeerId);
        // Argument order is remote peer id, remote NAT info, then local peer id.
        p2pClient.onNatResponseReceived(sourcePeerId, remoteNatInfo, localPeerId);
    }

    private void handleNatRequest(ChannelHandlerContext ctx, P2pMessage msg) {
        String sourcePeerId = msg.getSourceId();
        log.info("NAT request received from {}, ensuring NAT and KCP are ready on dedicated port...", sourcePeerId);
        
        // 确保 NAT 已初始化并启动 KCP 监听器（在固定端口上）
        p2pClient.ensureNatAndKcpReadyForPeer(sourcePeerId)
            .thenAccept(localNat -> {
                // This callback runs when the future completes, possibly off the event loop; with
                // null NAT info no response is sent, so the requester gets no reply.
                if (localNat == null) {
                    log.warn("Local NAT info not available for peer {}, cannot send NAT response", sourcePeerId);
                    return;
                }

                // 返回本地的 NAT 信息给请求方
                byte[] natInfoPayload = serializeNatInfo(localNat);
                
                // If serialization fails, the payload is empty, and the requester's
                // handleNatResponse drops it with a warning.
                P2pMessage response = P2pMessage.builder()
                        .type(P2pMessage.MessageType.NAT_RESPONSE)
                        .sourceId(p2pClient.getPeerId())
                        .targetId(sourcePeerId)
                        .payload(natInfoPayload)
                        .timestamp(System.currentTimeMillis())
                        .build();

                // Netty queues writes from other threads onto the channel's event loop; the write
                // result is not checked.
                ctx.channel().writeAndFlush(response);
                log.info("NAT response sent to {} via relay (port: {})", sourcePeerId, localNat.getLocalListenPort());
            })
            .exceptionally(e -> {
                log.error("Failed to prepare NAT/KCP for response to {}: {}", sourcePeerId, e.getMessage());
                return null;
            });
    }

    private void handlePunchNotify(ChannelHandlerContext ctx, P2pMessage msg) {
        String sourcePeerId = msg.getSourceId();
        String localPeerId = p2pClient.getPeerId();
        
        log.info("Punch notification received from {}, msg {} ", sourcePeerId, msg);
        
        // 使用服务器中继过来的 NAT 信息
        NatInfo remoteNatInfo = msg.getNatInfo();
        // The NAT info comes from the message's own field, not a JSON payload as in NAT_RESPONSE,
        // and is passed on as received.
        p2pClient.performNatHolePunching(sourcePeerId, remoteNatInfo, localPeerId);
    }

    private byte[] serializeNatInfo(NatInfo natInfo) {
        try {
            if (natInfo == null) {
                log.warn("NatInfo is null, cannot serialize");
                return new byte[0];
            }

            // This JSON is the payload that the peer's handleNatResponse passes to
            // deserializeNatInfo.
            String json = cool.devtools.p2p.homep2p.util.GsonUtil.INSTANCE.toJson(natInfo);
            log.debug("Serialized NatInfo: {}", json);
            return json.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Failed to serialize NatInfo: {}", e.getMessage(), e);
            return new byte[0];
        }
    }

    private void handleRelayData(ChannelHandlerContext ctx, P2pMessage msg) {
        try {
            String sourceId = msg.getSourceId();
            // The payload is handed to the client unchanged; the log runs after delivery.
            p2pClient.onMessageReceived(sourceId, msg.getPayload());
            log.debug("Relayed data received from {}: {} bytes", sourceId, msg.getPayload().length);
        } catch (Exception e) {
            log.error("处理中继数据异常 (source={}): {}", msg.getSourceId(), e.getMessage(), e);
        }
    }

    private void handleAuthFailed(ChannelHandlerContext ctx, P2pMessage msg) {
        // Used as the reason when the server sends no payload.
        String reason = "密码错误";
        if (msg.getPayload() != null && msg.getPayload().length > 0) {
            reason = new String(msg.getPayload(), StandardCharsets.UTF_8);
        }
        log.error("[鉴权失败] 中继服务器拒绝请求: {}", reason);
        // The reason is only stored on the client; the channel is not closed here.
        p2pClient.authFailedReason = reason;
    }

    private void handlePeerStatus(ChannelHandlerContext ctx, P2pMessage msg) {
        if (msg.getPayload() == null || msg.getPayload().length == 0) {
            log.warn("收到空的 PEER_STATUS 响应");
            return;
        }
        String json = new String(msg.getPayload(), StandardCharsets.UTF_8);
        log.debug("收到 PEER_STATUS 响应: {}", json);
        // The client receives the raw JSON text and does its own parsing.
        p2pClient.onPeerStatusResponse(json);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // 解码异常和IO异常视为致命错误，关闭连接
        if (cause instanceof io.netty.handler.codec.DecoderException || cause instanceof java.io.IOException) {
            log.error("中继通道致命错误，关闭连接: {}", cause.getMessage());
            ctx.close();
        } else {
            // 其他异常记录后继续
            log.error("中继通道非致命异常: {}", cause.getMessage(), cause);
        }
    }
}
