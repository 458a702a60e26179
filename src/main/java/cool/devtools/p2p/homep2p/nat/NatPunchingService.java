package cool.devtools.p2p.homep2p.nat;

import cool.devtools.p2p.homep2p.client.KcpChannelManager;
import cool.devtools.p2p.homep2p.model.ConnectionMode;
import cool.devtools.p2p.homep2p.model.ConnectionStats;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * NAT Punching Service for Client.
 * Handles P2P NAT traversal and connection establishment using UDP hole punching.
 */
@Slf4j
public class NatPunchingService {

    private final String peerId;
    private final int localListenPort;
    // Dependencies
    private final KcpChannelManager kcpChannelManager;
    // Track peers currently being punched
    private final Set<String> punchingPeers = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<String, ConnectionStats> connectionStats;
    private final Supplier<CompletableFuture<NatInfo>> ensureNatAndKcpReady;

    private final BiConsumer<String, InetSocketAddress> kcpPunchHoleCallback;
    private final Consumer<String> autoEnableProxyHandlerCallback;
    private final BiConsumer<String, InetSocketAddress> registerExpectedKcpConnectionCallback;
    // 定时器管理：用于打洞超时
    private final ConcurrentMap<String, ScheduledFuture<?>> pendingTimeouts = new ConcurrentHashMap<>();
    // 单线程调度器
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nat-punch-timeout");
        t.setDaemon(true);
        return t;
    });

    /**
     * Constructor for NAT Punching Service.
     *
     * @param peerId                        Local peer identifier
     * @param localListenPort               Local port used for sending UDP probes
     * @param kcpChannelManager       KCP manager instance
     * @param connectionStats               Connection statistics map
     * @param ensureNatAndKcpReady          Function to ensure NAT info and KCP are ready
     * @param kcpPunchHoleCallback          Callback for initiating KCP hole punching
     * @param autoEnableProxyHandlerCallback Callback for enabling the proxy handler
     * @param registerExpectedKcpConnectionCallback Callback for registering the expected KCP connection
     */
    public NatPunchingService(String peerId, int localListenPort, KcpChannelManager kcpChannelManager, ConcurrentMap<String, ConnectionStats> connectionStats, Supplier<CompletableFuture<NatInfo>> ensureNatAndKcpReady, BiConsumer<String, InetSocketAddress> kcpPunchHoleCallback, Consumer<String> autoEnableProxyHandlerCallback, BiConsumer<String, InetSocketAddress> registerExpectedKcpConnectionCallback) {
        this.peerId = peerId;
        this.localListenPort = localListenPort;
        this.kcpChannelManager = kcpChannelManager;
        this.connectionStats = connectionStats;
        this.ensureNatAndKcpReady = ensureNatAndKcpReady;
        this.kcpPunchHoleCallback = kcpPunchHoleCallback;
        this.autoEnableProxyHandlerCallback = autoEnableProxyHandlerCallback;
        this.registerExpectedKcpConnectionCallback = registerExpectedKcpConnectionCallback;
    }

    /**
     * Cancel the pending timeout task for a target peer.
     */
    public void resetRetryCount(String targetPeerId) {
        // 取消现有超时任务
        cancelPendingTimeout(targetPeerId);
    }

    /**
     * Cancel a pending timeout task for a target peer.
     */
    private void cancelPendingTimeout(String targetPeerId) {
        ScheduledFuture<?> old = pendingTimeouts.remove(targetPeerId);
        if (old != null && !old.isDone()) {
            // Passing false lets a timeout that has already started finish instead of interrupting
            // it.
            old.cancel(false);
            log.debug("[打洞] 取消对端 {} 的旧超时任务", targetPeerId);
        }
    }

    /**
     * Cancel all pending timeout tasks.
     */
    public void cancelAllPendingTimeouts() {
        pendingTimeouts.forEach((targetPeerId, future) -> {
            if (future != null && !future.isDone()) {
                future.cancel(false);
            }
        });
        // Clearing after the loop means a timeout scheduled during the loop is dropped from the
        // map without being cancelled.
        pendingTimeouts.clear();
        log.debug("[打洞] 已取消所有待执行的超时任务");
    }

    /**
     * Shutdown the scheduler.
     */
    public void shutdown() {
        cancelAllPendingTimeouts();
        // Existing timeouts are cancelled first; shutdown alone would still let delayed tasks
        // already queued run.
        scheduler.shutdown();
        log.debug("[打洞] 调度器已关闭");
    }

    /**
     * Initiate P2P connection to a peer.
     *
     * @param targetPeerId Target peer identifier
     */
    public void connectToPeer(String targetPeerId) {
        log.info("Starting P2P connection to peer: {}", targetPeerId);

        // Ensure local NAT info and KCP are ready
        ensureNatAndKcpReady.get().thenAccept(nat -> {
            // The thrown exception only reaches the exceptionally handler below, so the caller
            // never sees it and connectToPeer always returns normally.
            if (nat == null || !nat.isSupportPunching()) {
                log.warn("Local NAT does not support P2P punching, using relay");
                throw new RuntimeException("NAT不支持P2P连接");
            }
        }).exceptionally(e -> {
            log.error("Failed to connect to peer {}: {}", targetPeerId, e.getMessage());
            return null;
        });
    }

    /**
     * Handle NAT response from server.
     *
     * @param targetPeerId Remote peer identifier
     * @param remoteNatInfo Remote peer's NAT info
     * @param localPeerId Local peer identifier
     */
    public void handleNatResponse(String targetPeerId, NatInfo remoteNatInfo, String localPeerId) {
        log.info("收到NAT响应: {} -> {}", targetPeerId, localPeerId);
        log.debug("对端NAT信息: natType={}, publicIp={}, publicPort={}, supportPunching={}", remoteNatInfo.getNatType(), remoteNatInfo.getPublicIp(), remoteNatInfo.getPublicPort(), remoteNatInfo.isSupportPunching());
        // Check if remote peer supports NAT punching
        if (!remoteNatInfo.isSupportPunching()) {
            log.warn("对端 {} 不支持P2P打洞，将使用中继模式，等待 PUNCH_NOTIFY 发令枪...", targetPeerId);
            // Both branches return without punching; the actual attempt starts only from
            // handlePunchNotify.
            return;
        }

        // 打洞由 handlePunchNotify 在收到 PUNCH_NOTIFY 后处理
        log.info("等待中继服务器发送 PUNCH_NOTIFY 发令枪...");
    }

    /**
     * Handle PUNCH_NOTIFY command from server.
     * This is the "starting gun" for the hole punching with the remote peer.
     *
     * @param targetPeerId Remote peer identifier (who to connect to)
     * @param remoteNatInfo Remote peer's NAT info
     * @param localPeerId Local peer identifier
     */
    public void handlePunchNotify(String targetPeerId, NatInfo remoteNatInfo, String localPeerId) {
        // 尝试添加到 punchingPeers，如果已在打洞中则跳过
        if (!punchingPeers.add(targetPeerId)) {
            log.debug("[打洞] 对端 {} 正在打洞中，跳过重复的打洞通知", targetPeerId);
            return;
        }
        try {
            performNatHolePunching(targetPeerId, remoteNatInfo, localPeerId);
        } catch (Exception e) {
            // 打洞失败时移除 targetPeerId，允许后续重试
            removePunchingPeer(targetPeerId);
            // Only synchronous failures reach here; performNatHolePunching does its work
            // asynchronously and cleans up the set itself on async failure.
            throw e;
        }
    }

    /**
     * 客户端执行 NAT 打洞的具体实现。
     */
    public void performNatHolePunching(String targetPeerId, NatInfo remoteNatInfo, String localPeerId) {
        // Wait for local NAT and KCP to be ready
        ensureNatAndKcpReady.get().thenAccept(localNat -> {
            try {
                String targetAddr = remoteNatInfo.getPublicIp();
                int[] targetPort = remoteNatInfo.getPublicPort();

                if (targetAddr == null || targetAddr.isEmpty()) {
                    log.error("Remote peer {} has no public IP, cannot perform hole punching", targetPeerId);
                    removePunchingPeer(targetPeerId);
                    return;
                }

                // A null or empty publicPort throws here, which the catch below turns into cleanup
                // and an inactive stats entry.
                log.info("[打洞] 尝试对端 {} 的打洞: {}:{}", targetPeerId, targetAddr, targetPort[0]);
                log.info("remoteNatInfo: {}", remoteNatInfo.toString());
                // 提前获取预期 convId
                int expectedConvId = kcpChannelManager.calculateConvId(targetPeerId);
                InetSocketAddress remoteAddr = new InetSocketAddress(targetAddr, targetPort[0]);
                log.info("[打洞] 准备对端 {} 的连接, CONV ID: {}", remoteAddr, expectedConvId);
                if (registerExpectedKcpConnectionCallback != null) {
                    // The expected connection is registered before either side sends anything, so
                    // the first inbound KCP packet from remoteAddr can be matched.
                    registerExpectedKcpConnectionCallback.accept(targetPeerId, remoteAddr);
                }
                // 比较 peerId 和 targetPeerId 的字典序大小
                // peerId 较小的一方作为主动方打洞，较大的一方被动接收
                if (peerId.compareTo(targetPeerId) < 0) {
                    // 我的ID较小，我是主动方 (Initiator)，我发起连接
                    removePunchingPeer(targetPeerId);
                    log.info("[主动方] 发起 KCP P2P 打洞: {} -> {}", peerId, targetPeerId);
                    kcpPunchHoleCallback.accept(targetPeerId, remoteAddr);
                } else {
                    log.info("[被动方] 等待对端发起连接，发送探测包: {} <- {}", peerId, targetPeerId);
                    // 向对端发送探测包，在本地 NAT 上打开映射
                    sendUdpProbes(targetPeerId, targetAddr, targetPort[0]);
                    // 被动方：取消超时任务并移出打洞列表
                    cancelPendingTimeout(targetPeerId);
                    removePunchingPeer(targetPeerId);
                }
                // 添加或更新 connectionStats 中该对端的 ConnectionStats
                long currentTime = System.currentTimeMillis();
                boolean channelAlreadyActive = kcpChannelManager.isChannelActive(targetPeerId);
                // compute keeps the create-or-update atomic per peer. The mode is set to DIRECT
                // before the channel is known to work, and active only reflects whether the
                // channel was already up when this ran.
                connectionStats.compute(targetPeerId, (k, existing) -> {
                    if (existing == null) {
                        // 新建连接统计：直连模式，活跃状态取决于 KCP 通道是否已建立
                        return ConnectionStats.builder()
                            .sourceId(peerId)
                            .targetId(targetPeerId)
                            .mode(ConnectionMode.DIRECT)
                            .establishTime(currentTime)
                            .lastActiveTime(currentTime)
                            .active(channelAlreadyActive)
                            .bytesTransferred(0L)
                            .messageCount(0L)
                            .build();
                    } else {
                        // 已存在连接统计：更新为直连模式，活跃状态取决于 KCP 通道是否已建立
                        existing.setMode(ConnectionMode.DIRECT);
                        existing.setActive(channelAlreadyActive);
                        existing.setLastActiveTime(currentTime);
                        return existing;
                    }
                });
            } catch (Exception e) {
                // 打洞异常时移除 targetPeerId，允许后续重试
                removePunchingPeer(targetPeerId);
                log.error("Error during hole punching for {}: {}", targetPeerId, e.getMessage());
                handlePunchHoleError(targetPeerId);
            }
        }).exceptionally(e -> {
            // 异步处理异常时移除 targetPeerId
            removePunchingPeer(targetPeerId);
            log.error("Failed to prepare NAT/KCP for hole punching: {}", e.getMessage());
            return null;
        });
    }

    /**
     * This only marks an existing stats entry as inactive; if there is no entry, nothing is
     * recorded.
     */
    private void handlePunchHoleError(String targetPeerId) {
        log.error("P2P打洞失败: {}", targetPeerId);

        // 更新连接状态为无法打通
        ConnectionStats stats = connectionStats.get(targetPeerId);
        if (stats != null) {
            stats.setActive(false);
        }
    }

    /**
     * 向对端发送 UDP 探测包（前 4 字节为 convId）。
     * 目的是让本地 NAT 记住"我给这个 IP+端口发过包"，从而放行对方打过来的首个包。
     */
    private void sendUdpProbes(String targetPeerId, String remoteIp, int remotePort) {
        // 使用本地监听端口发送探测包
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(localListenPort));

            int convId = kcpChannelManager.calculateConvId(targetPeerId);

            // 组装探测包：前 4 字节为小端序 convId
            byte[] probe = new byte[24];
            // Little-endian order: a convId of 0x01020304 is sent as bytes 04 03 02 01.
            probe[0] = (byte) (convId & 0xFF);
            probe[1] = (byte) ((convId >> 8) & 0xFF);
            probe[2] = (byte) ((convId >> 16) & 0xFF);
            probe[3] = (byte) ((convId >> 24) & 0xFF);

            // 第 5 字节为 0x53 ('S')，其后为 "PUNCH" 标记
            probe[4] = 0x53;
            // This uses the platform default charset; for these ASCII letters it gives 5 bytes,
            // filling offsets 5 to 9. Bytes 10 to 23 stay zero.
            byte[] labelBytes = "PUNCH".getBytes();
            System.arraycopy(labelBytes, 0, probe, 5, labelBytes.length);

            java.net.InetAddress address = java.net.InetAddress.getByName(remoteIp);
            java.net.DatagramPacket packet = new java.net.DatagramPacket(probe, probe.length, address, remotePort);

            // The probe is sent three times so that one lost datagram does not leave the mapping
            // unopened.
            for (int i = 0; i < 3; i++) {
                socket.send(packet);
                // 每次发送间隔 100ms
                Thread.sleep(100);
            }
            log.debug("已从本地端口 {} 发送带有 CONV {} 的 UDP 探测包到 {}:{}（协助 NAT 打洞）", localListenPort, convId, remoteIp, remotePort);
        } catch (Exception e) {
            // Failures, including an interrupt during the sleep, are only logged; the interrupt
            // flag is not restored, and the caller continues as if the probes were sent.
            log.error("发送 UDP 探测包失败 (端口 {}): {}", localListenPort, e.getMessage());
        }
    }

    /**
     * Add a peer to the punching list.
     *
     * @param targetPeerId Peer identifier
     * @return true if added (not already punching)
     */
    public boolean addPunchingPeer(String targetPeerId) {
        return punchingPeers.add(targetPeerId);
    }

    /**
     * Remove a peer from the punching list.
     *
     * @param targetPeerId Peer identifier
     */
    public void removePunchingPeer(String targetPeerId) {
        punchingPeers.remove(targetPeerId);
    }

    /**
     * Get the punching peers set.
     *
     * @return Set of peers currently being punched
     */
    public Set<String> getPunchingPeers() {
        // This returns the live concurrent set, so callers can change punching state directly.
        return punchingPeers;
    }
}
