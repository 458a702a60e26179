/*
 * Runs a Netty TCP relay that peers connect to so they can swap NAT details and be told to punch
 * holes toward each other. start binds the port with a pipeline of idle detection, message codec
 * and a per-connection handler that calls back into this object; stop tears everything down and
 * clears the references so start can run again. Concurrent maps keyed by peer id hold each peer's
 * live channel, cached NAT info, password MD5 and client status, and a per-IP list of failure
 * times drives brute-force blocking. Punching runs as queryPeerNatInfo sending NAT_REQUEST, then
 * tryInitiatePunch sending PUNCH_NOTIFY to both sides once cacheNatInfo has stored info for both.
 */
package cool.devtools.p2p.homep2p.relay;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.transport.MessageCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 中继服务器
 * 协助 P2P 节点交换 NAT 信息并协调打洞
 */
@Slf4j
@Service
public class RelayServer {
    /**
     * Falls back to 9999 when the relay.server.port property is absent.
     */
    @Value("${relay.server.port:9999}")
    private int relayPort;

    /**
     * Optional bean; start and stop check it for null, so the relay still runs without NAT
     * detection.
     */
    @Autowired(required = false)
    private StunServer stunServer;

    /**
     * A non-null bossGroup is what start treats as "already running"; stop resets it to null.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    // 存储所有连接的 peer (peerId -> Channel)
    private final ConcurrentMap<String, Channel> peerChannels = new ConcurrentHashMap<>();

    // 存储 peer 的 NAT 信息 (peerId -> NatInfo)
    private final ConcurrentMap<String, NatInfo> peerNatInfoCache = new ConcurrentHashMap<>();

    // 记录已发起打洞的会话 (sessionKey -> Boolean)
    // sessionKey格式：peerA:peerB（按字典序排序）
    private final ConcurrentMap<String, Boolean> natExchangeStatus = new ConcurrentHashMap<>();

    // 服务器统计信息
    @Getter
    private final RelayServerStats stats = new RelayServerStats();

    // ---【存储密码MD5快照】---
    // peerId -> 客户端计算好的 MD5
    private final ConcurrentMap<String, String> peerPasswordCache = new ConcurrentHashMap<>();

    // ---【防爆破拦截机制】---
    private final ConcurrentMap<String, List<Long>> failAuthMap = new ConcurrentHashMap<>();
    /**
     * Together with the window below, an IP is blocked once it has five or more failures recorded
     * within the last 60 seconds.
     */
    private static final int MAX_AUTH_FAILURES = 5;
    private static final long AUTH_BLOCK_WINDOW_MS = 60_000; // 1分钟

    /**
     * Entries are created by updateClientInfo and only flagged offline by markClientOffline; this
     * class does not remove them.
     */
    @Getter
    private final ConcurrentMap<String, PeerClientInfo> peerClientInfoMap = new ConcurrentHashMap<>();

    /**
     * 启动中继服务器
     */
    public void start() {
        // Guards against a second bind on the same port while the groups from an earlier start are
        // still alive.
        if (bossGroup != null) {
            log.warn("Relay server is already running");
            return;
        }

        // Any failure falls through to stop(), which nulls the groups and channel so a later start
        // call is not rejected by the guard above.
        try {
            // 启动 STUN 服务器，用于 NAT 检测
            if (stunServer != null) {
                stunServer.start();
            } else {
                log.warn("StunServer is not available, NAT detection may not work");
            }

            // 创建 EventLoopGroup
            bossGroup = new NioEventLoopGroup(1);
            // One boss thread accepts connections; sixteen worker threads serve all peer channels.
            workerGroup = new NioEventLoopGroup(16);

            // 配置服务器
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // The idle handler sits first so it watches raw reads; the relay
                            // handler sits last so it receives decoded messages and the idle event
                            // raised after 90 seconds without any read.
                            ch.pipeline()
                                    .addLast(new IdleStateHandler(90, 0, 0, TimeUnit.SECONDS)) // 90 秒无读取即触发空闲事件
                                    .addLast(new MessageCodec.Decoder())
                                    .addLast(new MessageCodec.Encoder())
                                    .addLast(new RelayServerHandler(RelayServer.this));
                        }
                    });

            // 绑定端口（使用relayPort，而不是stunPort）
            ChannelFuture future = bootstrap.bind(relayPort).sync();
            // Kept so stop can close the listening socket.
            serverChannel = future.channel();

            // 初始化统计信息
            stats.setStartTime(System.currentTimeMillis());

            log.info("Relay server started successfully on port {}", relayPort);

        } catch (InterruptedException e) {
            // Restores the interrupt flag that sync() cleared, so callers still see the
            // interruption.
            Thread.currentThread().interrupt();
            log.error("Failed to start relay server", e);
            stop();
        } catch (Exception e) {
            log.error("Failed to start relay server", e);
            stop();
        }
    }

    /**
     * 停止中继服务器
     */
    public void stop() {
        // 停止 STUN 服务器
        if (stunServer != null) {
            // The STUN server is stopped even when the relay itself never bound.
            stunServer.stop();
        }

        try {
            // 关闭服务器通道
            if (serverChannel != null) {
                // Blocks until the listening socket is closed before the event loops are shut
                // down.
                serverChannel.close().sync();
                log.info("Relay server channel closed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Error closing server channel", e);
        } finally {
            // 关闭 EventLoopGroup
            if (workerGroup != null) {
                // shutdownGracefully is not awaited, so stop may return while worker threads are
                // still finishing.
                workerGroup.shutdownGracefully();
                log.info("Worker group shut down");
            }
            if (bossGroup != null) {
                bossGroup.shutdownGracefully();
                log.info("Boss group shut down");
            }
            // 清空引用，使 start() 可再次绑定端口
            bossGroup = null;
            workerGroup = null;
            serverChannel = null;

            // 更新统计信息
            stats.setStopTime(System.currentTimeMillis());
            log.info("Relay server stopped");
        }
    }

    /**
     * 注册 Peer 连接（支持覆盖旧的 channel）
     */
    public void registerPeer(String peerId, Channel channel) {
        // put returns the previous channel, so the peer count rises only for a new id; a reconnect
        // of peer "a" replaces its channel and leaves the count unchanged.
        Channel old = peerChannels.put(peerId, channel);
        if (old == null) {
            stats.incrementPeers();
        }
        // 如果有旧连接，直接覆盖即可
        log.info("Peer registered: {} (Total peers: {})", peerId, peerChannels.size());
    }

    /**
     * 注销 Peer 连接
     * 仅当注册的 channel 与传入的 channel 一致时才移除（防止误删最新连接）
     */
    public void unregisterPeer(String peerId, Channel channel) {
        Channel current = peerChannels.get(peerId);
        // A late close event from an old connection must not remove the newer channel registered
        // under the same id.
        if (current != null && current != channel) {
            // 当前注册的是另一个新连接，本次是旧连接的 inactive，跳过
            log.debug("Skip unregister for {}: channel mismatch (closing old connection, new one is active)", peerId);
            return;
        }

        // The two-argument remove succeeds only if the id still maps to this exact channel, so a
        // registration racing in between is left alone.
        if (peerChannels.remove(peerId, channel)) {
            stats.decrementPeers();
            peerNatInfoCache.remove(peerId);
            // Session keys are split on ':' and any pair containing this peer is dropped; for
            // example, "a:b" goes when "a" disconnects, so a later exchange starts fresh.
            natExchangeStatus.keySet().removeIf(key -> List.of(key.split(":")).contains(peerId));
            log.info("Peer disconnected (connection closed): {} (Total peers: {})", peerId, peerChannels.size());
        }
    }

    /**
     * 获取 Peer 的连接通道
     * 加入 isActive() 校验，防止拿到僵尸连接
     */
    public Channel getPeerChannel(String peerId) {
        Channel ch = peerChannels.get(peerId);
        // A registered but inactive channel is treated as gone and cleaned up the same way
        // unregisterPeer does.
        if (ch != null && !ch.isActive()) {
            log.warn("⚠️ [RelayServer] Detected zombie channel for {}, cleaning up", peerId);
            // Only this zombie channel is removed; a channel registered meanwhile stays
            if (peerChannels.remove(peerId, ch)) {
                peerNatInfoCache.remove(peerId);
                natExchangeStatus.keySet().removeIf(key -> List.of(key.split(":")).contains(peerId));
                stats.decrementPeers();
            }
            // Returns null for an inactive channel even when another thread already removed it.
            return null;
        }
        return ch;
    }

    /**
     * 存储客户端上报的密码快照 MD5 (初始注册用)
     */
    public void storePasswordMd5(String peerId, String passwordMd5) {
        // A null or empty MD5 means the peer switched to open mode, so any stored password is
        // dropped.
        if (passwordMd5 == null || passwordMd5.isEmpty()) {
            // Peer 希望移除密码（切换为公开服务模式），清理规则
            clearPasswordMd5(peerId);
        } else {
            peerPasswordCache.put(peerId, passwordMd5);
            log.info("[密码] 已存储 {} 的密码MD5", peerId);
        }
    }

    /**
     * ---【用于运行中动态更新密码】---
     * 密码为空时不做处理
     */
    public void updatePasswordMd5(String peerId, String passwordMd5) {
        // Unlike storePasswordMd5, an empty value here leaves the existing password in place.
        if (passwordMd5 != null && !passwordMd5.isEmpty()) {
            peerPasswordCache.put(peerId, passwordMd5);
            log.info("[密码] 已更新 {} 的密码MD5", peerId);
        }
    }

    /**
     * 清除 Peer 公开服务密码
     */
    public void clearPasswordMd5(String peerId) {
        // Logs only when a password was actually stored.
        if (peerPasswordCache.remove(peerId) != null) {
            log.info("[密码] 已解除 {} 的连接密码（公开服务模式）", peerId);
        }
    }

    /**
     * 验证 MD5 密码，通过时返回 null，否则返回错误信息
     */
    public String validatePasswordMd5(String peerId, String passwordMd5, String remoteIp) {
        // 没有注册过密码（即公开服务模式），直接放行
        if (!peerPasswordCache.containsKey(peerId)) {
            return null;
        }

        // Covers the entry being removed between containsKey and get, since the concurrent map
        // holds no null values.
        String storedMd5 = peerPasswordCache.get(peerId);
        if (storedMd5 == null) {
            return null;
        }

        // A null or different MD5 counts as a failure; blocking only applies where callers check
        // isIpBlocked.
        if (!storedMd5.equals(passwordMd5)) {
            recordAuthFailure(remoteIp);
            return "密码验证失败";
        }
        return null;
    }

    /**
     * 检查是否因爆破密码被拦截
     */
    public boolean isIpBlocked(String remoteIp) {
        if (remoteIp == null) return false;
        List<Long> failures = failAuthMap.get(remoteIp);
        if (failures == null || failures.isEmpty()) return false;

        // 清理过期的失败记录
        long now = System.currentTimeMillis();
        // Prunes failures older than 60 seconds; with five failures starting at time t, at t+65s
        // the first is dropped, four remain and the IP is unblocked.
        failures.removeIf(t -> now - t > AUTH_BLOCK_WINDOW_MS);

        if (failures.isEmpty()) {
            failAuthMap.remove(remoteIp);
            return false;
        }
        // Reaching five recent failures blocks the IP.
        return failures.size() >= MAX_AUTH_FAILURES;
    }

    private void recordAuthFailure(String remoteIp) {
        if (remoteIp == null) return;
        // A synchronized list serializes adds and removeIf calls coming from different event-loop
        // threads for the same IP.
        List<Long> failures = failAuthMap.computeIfAbsent(remoteIp, k -> Collections.synchronizedList(new ArrayList<>()));
        failures.add(System.currentTimeMillis());
        log.warn("[爆破防护] IP {} 鉴权失败次数: {}", remoteIp, failures.size());
    }

    /**
     * 查询目标节点的 NAT 信息并转发 NAT 请求
     */
    public void queryPeerNatInfo(String sourcePeerId, String targetPeerId, Channel sourceChannel) {
        // Reads the map directly, so an inactive channel found here is only logged, not cleaned up
        // as getPeerChannel would.
        Channel targetChannel = peerChannels.get(targetPeerId);
        if (targetChannel != null && targetChannel.isActive()) {
            log.info("✅ [RelayServer] NAT exchange between {} and {}", sourcePeerId, targetPeerId);

            // 向目标节点发送 NAT 信息查询请求
            P2pMessage queryMsg = P2pMessage.builder()
                    .type(P2pMessage.MessageType.NAT_REQUEST)
                    .sourceId(sourcePeerId) // 请求发起者
                    .targetId(targetPeerId) // 目标节点
                    .timestamp(System.currentTimeMillis())
                    .build();

            // The write is asynchronous; the result is only logged and nothing is retried.
            targetChannel.writeAndFlush(queryMsg).addListener(f -> {
                if (f.isSuccess()) {
                    log.info("✅ [RelayServer] NAT info query sent from {} to {}", sourcePeerId, targetPeerId);
                } else {
                    log.error("Failed to send NAT query from {} to {}", sourcePeerId, targetPeerId, f.cause());
                }
            });

        } else {
            log.warn("Target peer {} not found or not active", targetPeerId);
        }
    }

    /**
     * 获取所有在线的 Peer ID
     */
    public Set<String> getOnlinePeers() {
        // Returns the live key view of the channel map, so it reflects later registrations and
        // removals.
        return peerChannels.keySet();
    }

    /**
     * 缓存 Peer 的 NAT 信息
     */
    public void cacheNatInfo(String peerId, NatInfo natInfo) {
        // 缓存 NAT 信息
        peerNatInfoCache.put(peerId, natInfo);
        // A newer NAT_RESPONSE simply overwrites the earlier entry.
        log.info("✅ [RelayServer] Cached NAT info for {}: {}", peerId, natInfo.getNatType());
    }

    /**
     * 使某个 Peer 的旧 NAT 缓存失效，等待新的 NAT_RESPONSE 覆盖
     */
    public void invalidateNatInfo(String peerId) {
        // Removing the entry makes tryInitiatePunch wait for fresh info instead of pairing with a
        // stale address.
        NatInfo removed = peerNatInfoCache.remove(peerId);
        if (removed != null) {
            log.info("🔄 [RelayServer] 已清除 {} 的旧缓存NAT信息，等待新NAT_RESPONSE", peerId);
        }
    }

    /**
     * 当 A 和 B 都已缓存 NAT 信息后，交换 NAT 信息并发送 PUNCH_NOTIFY
     */
    public void tryInitiatePunch(String peerA, String peerB) {
        NatInfo natInfoA = peerNatInfoCache.get(peerA);
        NatInfo natInfoB = peerNatInfoCache.get(peerB);

        // Punching needs both peers' NAT info; otherwise nothing is sent and a later call must
        // retry.
        if (natInfoA != null && natInfoB != null) {
            // 使用 a:b 字典序作为 sessionKey
            String sessionKey = createSessionKey(peerA, peerB);
            Boolean alreadyInitiated = natExchangeStatus.get(sessionKey);
            if (alreadyInitiated != null) {
                // 已发起过打洞时不 return，继续执行，重新发送 PUNCH_NOTIFY
                log.debug("✅ [RelayServer] Punch already initiated for {}, allowing retry", sessionKey);
            }

            log.info("✅ [RelayServer] Both peers ready, initiating punch: {} <-> {}", peerA, peerB);
            // The stored flag is only ever checked for presence, so repeated calls resend
            // PUNCH_NOTIFY to both sides.
            natExchangeStatus.put(sessionKey, true);

            // 向 A 发送 B 的 NAT 信息（需要 targetId=A）
            sendPunchNotify(peerA, peerB, natInfoB);
            // 向 B 发送 A 的 NAT 信息（需要 targetId=B）
            sendPunchNotify(peerB, peerA, natInfoA);
        } else {
            log.debug("⚠️ [RelayServer] NAT info not ready: {}={}, {}={}",
                    peerA, natInfoA != null, peerB, natInfoB != null);
        }
    }

    /**
     * 发送PUNCH_NOTIFY消息给目标peer
     *
     * @param targetPeerId 目标peer ID（接收消息的一方）
     * @param remotePeerId 目标peer要连接的远程peer ID
     * @param remoteNatInfo 远程peer的NAT信息
     */
    private void sendPunchNotify(String targetPeerId, String remotePeerId, NatInfo remoteNatInfo) {
        // Each peer receives the other's NAT info, with sourceId set to the remote peer so the
        // receiver knows whom to punch toward.
        Channel targetChannel = peerChannels.get(targetPeerId);
        if (targetChannel != null && targetChannel.isActive()) {
            P2pMessage punchMsg = P2pMessage.builder()
                    .type(P2pMessage.MessageType.PUNCH_NOTIFY)
                    .sourceId(remotePeerId)  // 对端peer的ID
                    .targetId(targetPeerId)  // 接收消息的peer
                    .natInfo(remoteNatInfo)
                    .timestamp(System.currentTimeMillis())
                    .build();

            // Failure is only logged, so one side may get its notification while the other does
            // not.
            targetChannel.writeAndFlush(punchMsg).addListener(f -> {
                if (f.isSuccess()) {
                    log.info("✅ [RelayServer] PUNCH_NOTIFY sent to {} (remote: {})", targetPeerId, remotePeerId);
                } else {
                    log.error("❌ [RelayServer] Failed to send PUNCH_NOTIFY to {}: {}",
                            targetPeerId, f.cause() != null ? f.cause().getMessage() : "unknown");
                }
            });
        } else {
            log.warn("⚠️ [RelayServer] Cannot send PUNCH_NOTIFY to {}: channel not active", targetPeerId);
        }
    }

    /**
     * 创建会话 key（按字典序排序）
     * 例如：(A,B) 和 (B,A) 都会生成相同的 key
     */
    private String createSessionKey(String peerA, String peerB) {
        // Orders the ids so both directions share one key, for example ("bob", "alice") gives
        // "alice:bob".
        return peerA.compareTo(peerB) < 0
                ? peerA + ":" + peerB
                : peerB + ":" + peerA;
    }

    /**
     * 更新在线客户端信息
     */
    public void updateClientInfo(String peerId, String remoteIp, NatInfo natInfo) {
        // The entry is reused across reconnects, so connectTime keeps the first connection's time
        // unless it was still zero.
        PeerClientInfo info = peerClientInfoMap.computeIfAbsent(peerId, k -> new PeerClientInfo());
        info.setPeerId(peerId);
        info.setOnline(true);
        info.setRemoteIp(remoteIp);
        if (info.getConnectTime() == 0) {
            info.setConnectTime(System.currentTimeMillis());
        }
        info.setLastHeartbeatTime(System.currentTimeMillis());

        if (natInfo != null) {
            // Stores the readable description of the NAT type, not the enum itself.
            info.setNatType(natInfo.getNatType().getDescription());
        }
    }

    /**
     * 更新客户端网络流量
     */
    public void updateClientTraffic(String peerId, Long uploadBytes, Long downloadBytes) {
        // Traffic for a peer with no client entry yet is ignored; given values overwrite the
        // stored totals instead of being added.
        PeerClientInfo info = peerClientInfoMap.get(peerId);
        if (info != null) {
            if (uploadBytes != null) {
                info.setUploadBytes(uploadBytes);
            }
            if (downloadBytes != null) {
                info.setDownloadBytes(downloadBytes);
            }
            info.setLastHeartbeatTime(System.currentTimeMillis());
        }
    }

    /**
     * 将客户端标记为离线（仅当传入的 channel 是当前活跃的 channel 才生效）
     */
    public void markClientOffline(String peerId, Channel channel) {
        Channel current = peerChannels.get(peerId);
        // Same stale-channel guard as unregisterPeer, so an old connection's close cannot flag an
        // active peer offline.
        if (current != null && current != channel) {
            log.debug("Skip markOffline for {}: channel mismatch (new connection is active)", peerId);
            return;
        }
        PeerClientInfo info = peerClientInfoMap.get(peerId);
        if (info != null) {
            info.setOnline(false);
        }
    }

    /**
     * 客户端信息实体类
     */
    @Data
    public static class PeerClientInfo {
        /**
         * Snapshot of one peer, with times as epoch milliseconds and byte counts as last reported
         * totals.
         */
        private String peerId;
        private boolean online;
        private String remoteIp;
        private String natType;
        private long connectTime;
        private long lastHeartbeatTime;
        private long uploadBytes;
        private long downloadBytes;
    }
}
