package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionMode;
import cool.devtools.p2p.homep2p.model.ConnectionStats;
import cool.devtools.p2p.homep2p.service.TrafficStatsService;

import io.jpower.kcp.netty.UkcpChannel;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.EventLoopGroup;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * KCP Channel Manager
 * <p>
 * Handles KCP channel lifecycle management, health checks,
 * heartbeat, latency measurement, and related operations.
 * <p>
 * {@code onConnectionLostCallback} is invoked when the health check detects a failed
 * direct or relay connection.
 */
@Slf4j
public class KcpChannelManager {
    static final AttributeKey<String> PEER_ID_KEY = AttributeKey.valueOf("peerId");

    // ==================== Configuration Constants ====================

    private static final long KCP_HEARTBEAT_INTERVAL = 15000L;   // 15 seconds

    // Connection timeout: 3x heartbeat
    private static final long CONNECTION_TIMEOUT = 3 * KCP_HEARTBEAT_INTERVAL;  // 45 seconds

    // ==================== Own Identity ====================

    @Getter
    private final String peerId;

    // ==================== Event Loop ====================

    private EventLoopGroup eventLoopGroup;

    // ==================== KCP Channel Maps ====================

    /**
     * P2P KCP 连接池
     * Key: peerId, Value: KCP 通道
     */
    @Getter
    private final ConcurrentMap<String, UkcpChannel> kcpChannels = new ConcurrentHashMap<>();

    /**
     * List of KCP channels accepted from peers (server role)
     * Key: peer remote address, Value: UkcpChannel
     */
    private final ConcurrentMap<String, UkcpChannel> kcpServerChannels = new ConcurrentHashMap<>();

    /**
     * KCP heartbeat task table
     * Key: target peerId, Value: ScheduledFuture
     */
    private final ConcurrentMap<String, ScheduledFuture<?>> heartbeatTasks = new ConcurrentHashMap<>();

    /**
     * Latency measurement requests in progress: targetPeerId -> CompletableFuture (shared across all pings to same target)
     * Registered when sending PING.
     * Removed and completed when PONG is received (handleKcpPong).
     */
    private final ConcurrentMap<String, CompletableFuture<Long>> pendingLatencyRequests = new ConcurrentHashMap<>();

    // ==================== KCP Health Check Resources ====================

    /**
     * Executor for NAT refresh tasks, injected via constructor (may be null).
     */
    private final ExecutorService natRefreshExecutor;

    /**
     * KCP health check scheduled task executor (shared resource, injected via constructor)
     * Handles: channel liveness detection + connection timeout detection
     */
    private final ScheduledExecutorService kcpHealthChecker;

    /**
     * Connection stats table: targetPeerId -> ConnectionStats
     * Injected via constructor.
     */
    @Getter
    private final ConcurrentMap<String, ConnectionStats> connectionStats;

    /**
     * Rate limiter for KCP warning logs: targetPeerId -> last warn timestamp
     */
    private final ConcurrentMap<String, Long> lastKcpWarnTime = new ConcurrentHashMap<>();

    /**
     * Health check scheduled task Future (for cancellation on stop)
     */
    private ScheduledFuture<?> healthCheckFuture;

    /**
     * Generation counter: incremented on each stopHealthCheck.
     * The scheduled task captures currentGen at execution start; if it changes during execution, the task exits early.
     */
    private final AtomicLong generation = new AtomicLong(0);

    // ==================== Callback ====================

    /**
     * Connection lost callback: called when health check detects a p2p connection failure.
     */
    @Setter
    private Consumer<String> onConnectionLostCallback;

    /**
     * Shutting down flag: set to true by closeAll().
     */
    private volatile boolean shuttingDown = false;

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    // ==================== Constructor ====================

    public KcpChannelManager(String peerId, EventLoopGroup eventLoopGroup,
                              ScheduledExecutorService kcpHealthChecker,
                              ExecutorService natRefreshExecutor,
                              ConcurrentMap<String, ConnectionStats> connectionStats) {
        this.peerId = peerId;
        this.eventLoopGroup = eventLoopGroup;
        this.kcpHealthChecker = kcpHealthChecker;
        this.natRefreshExecutor = natRefreshExecutor;
        this.connectionStats = connectionStats;
    }

    /**
     * Convenience constructor without a natRefreshExecutor.
     */
    public KcpChannelManager(String peerId, EventLoopGroup eventLoopGroup,
                              ScheduledExecutorService kcpHealthChecker,
                              ConcurrentMap<String, ConnectionStats> connectionStats) {
        this(peerId, eventLoopGroup, kcpHealthChecker, null, connectionStats);
    }

    /**
     * Update eventLoopGroup reference.
     */
    public void updateEventLoopGroup(EventLoopGroup eventLoopGroup) {
        this.eventLoopGroup = eventLoopGroup;
    }

    // ==================== Channel Lifecycle Management ====================

    public UkcpChannel getChannel(String targetPeerId) {
        return kcpChannels.get(targetPeerId);
    }

    public void putChannel(String targetPeerId, UkcpChannel channel) {
        kcpChannels.put(targetPeerId, channel);
        // Tag channel with the peer identity
        channel.attr(PEER_ID_KEY).set(targetPeerId);
    }

    public UkcpChannel removeChannel(String targetPeerId) {
        return kcpChannels.remove(targetPeerId);
    }

    public boolean isChannelActive(String targetPeerId) {
        return findBestChannel(targetPeerId) != null;
    }

    public SocketAddress getRemoteAddress(String targetPeerId) {
        UkcpChannel ch = findBestChannel(targetPeerId);
        return ch != null ? ch.remoteAddress() : null;
    }

    public void putServerChannel(String remoteAddr, UkcpChannel channel) {
        kcpServerChannels.put(remoteAddr, channel);
    }

    public void removeServerChannel(String remoteAddr) {
        kcpServerChannels.remove(remoteAddr);
    }

    public Map<String, UkcpChannel> getKcpServerChannels() {
        return kcpServerChannels;
    }

    public int getChannelCount() {
        return kcpChannels.size();
    }

    // ==================== Heartbeat Management ====================

    /**
     * Start KCP heartbeat scheduled task (for target node)
     * Skips if a task for the target is already running.
     * Uses scheduleAtFixedRate on the event loop group.
     */
    public void startKcpHeartbeatTask(String targetPeerId) {
        // Locking the task map makes the check and the put atomic with cancelHeartbeat and
        // cancelAllHeartbeats. Without the lock, a concurrent start could leave an untracked task
        // that is never cancelled.
        synchronized (heartbeatTasks) {
            ScheduledFuture<?> existing = heartbeatTasks.get(targetPeerId);
            if (existing != null && !existing.isCancelled()) {
                log.debug("节点 {} 的心跳任务已在运行中，跳过重复启动", targetPeerId);
                return;
            }

            // Send one heartbeat immediately on start
            try {
                // One heartbeat is sent right away, because the fixed-rate schedule waits a full
                // 15 s before its first run. If this send throws, the periodic task is still
                // scheduled.
                sendKcpHeartbeat(targetPeerId);
            } catch (Exception e) {
                log.error("发送KCP心跳失败: {}", e.getMessage());
            }

            // The target is resolved again on every run through findBestChannel, so the task
            // survives a change from the client to a server channel. The task does nothing while
            // no channel is active.
            ScheduledFuture<?> task = eventLoopGroup.scheduleAtFixedRate(() -> {
                try {
                    sendKcpHeartbeat(targetPeerId);
                } catch (Exception e) {
                    log.error("发送KCP心跳失败: {}", e.getMessage());
                }
            }, KCP_HEARTBEAT_INTERVAL, KCP_HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
            heartbeatTasks.put(targetPeerId, task);
            log.info("KCP心跳任务已启动，间隔: {}ms, target: {}", KCP_HEARTBEAT_INTERVAL, targetPeerId);
        }
    }

    /**
     * Cancel all KCP heartbeat tasks
     */
    public void cancelAllHeartbeats() {
        synchronized (heartbeatTasks) {
            heartbeatTasks.forEach((pid, task) -> {
                // A task that fails to cancel does not stop the others, and the map is cleared
                // regardless.
                try {
                    if (task != null && !task.isCancelled()) {
                        task.cancel(false);
                        log.debug("已停止 KCP 心跳任务: {}", pid);
                    }
                } catch (Exception e) {
                    log.debug("停止 KCP 心跳任务时出错: {}", e.getMessage());
                }
            });
            heartbeatTasks.clear();
        }
    }

    /**
     * Cancel heartbeat task for the specified peer
     */
    private void cancelHeartbeat(String targetPeerId) {
        synchronized (heartbeatTasks) {
            ScheduledFuture<?> task = heartbeatTasks.remove(targetPeerId);
            if (task != null && !task.isCancelled()) {
                task.cancel(false);
                log.debug("已取消 KCP 心跳任务: {}", targetPeerId);
            }
        }
    }

    /**
     * Clean up P2P client state for the specified peer
     */
    public void cleanupPeer(String targetPeerId) {
        // 0. First flush pending writes on client channel
        UkcpChannel clientChannel = kcpChannels.get(targetPeerId);
        if (clientChannel != null && clientChannel.isActive()) {
            try {
                clientChannel.flush();
            } catch (Exception ignored) {}
        }

        // 1. Close and remove client channel
        UkcpChannel oldChannel = kcpChannels.remove(targetPeerId);
        if (oldChannel != null) {
            try {
                if (oldChannel.isActive()) {
                    oldChannel.flush();
                    oldChannel.close();
                }
            } catch (Exception ignored) {}
            log.debug("[清理] 已关闭旧 KCP 客户端通道: {}", targetPeerId);
        }

        // 2. Close and remove server channels matching targetPeerId (tracked via PEER_ID_KEY)
        Iterator<Map.Entry<String, UkcpChannel>> it = kcpServerChannels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, UkcpChannel> entry = it.next();
            UkcpChannel serverCh = entry.getValue();
            // Server channels are matched only by the PEER_ID_KEY tag. A server channel that was
            // never tagged is not closed here.
            String channelPeerId = serverCh.attr(PEER_ID_KEY).get();
            if (targetPeerId.equals(channelPeerId)) {
                it.remove();
                try {
                    if (serverCh.isActive()) {
                        serverCh.flush();
                        serverCh.close();
                    }
                } catch (Exception ignored) {}
                log.debug("[清理] 已关闭旧 KCP 服务端通道: {} ({})", targetPeerId, entry.getKey());
            }
        }

        // 3. Cancel heartbeat task
        cancelHeartbeat(targetPeerId);

        // 4. Fail any waiting latency measurement future
        CompletableFuture<Long> pendingPing = pendingLatencyRequests.remove(targetPeerId);
        if (pendingPing != null && !pendingPing.isDone()) {
            // Callers waiting on a measurement fail immediately instead of waiting for the 5 s
            // timeout.
            pendingPing.completeExceptionally(new RuntimeException("连接已清理，取消PING"));
        }

        // 5. Clean up warn rate-limiter tracking for this peer
        lastKcpWarnTime.remove(targetPeerId);

        // 6. Remove connection stats
        connectionStats.remove(targetPeerId);

        log.info("[清理] 已清理对端 {} 的全部连接状态(客户端+服务端通道)", targetPeerId);
    }

    /**
     * Send KCP heartbeat (keep connection alive)
     */
    private void sendKcpHeartbeat(String targetPeerId) {
        UkcpChannel kcpChannel = findBestChannel(targetPeerId);

        if (kcpChannel != null && kcpChannel.isActive()) {
            try {
                String heartbeat = "KCP_HEARTBEAT:" + peerId + ":" + System.currentTimeMillis();
                ByteBuf buf = Unpooled.copiedBuffer(heartbeat, StandardCharsets.UTF_8);

                kcpChannel.writeAndFlush(buf);
                log.debug("发送KCP心跳: {}", targetPeerId);
            } catch (Exception e) {
                log.error("发送KCP心跳失败: {}", e.getMessage());
            }
        } else {
            log.debug("KCP通道不可用，跳过心跳: {}", targetPeerId);
        }
    }

    /**
     * Multi-channel fallback lookup: the active client channel for the target,
     * otherwise the first active server channel tagged with the target peer.
     */
    UkcpChannel findBestChannel(String targetPeerId) {
        // Check client channel first
        UkcpChannel ch = kcpChannels.get(targetPeerId);
        // The client channel takes precedence. Server channels are used only when the client
        // channel is missing or inactive.
        if (ch != null && ch.isActive()) {
            return ch;
        }
        // Client channel not active, check server channels belonging to the target peer
        for (UkcpChannel serverCh : kcpServerChannels.values()) {
            if (serverCh.isActive() && targetPeerId.equals(serverCh.attr(PEER_ID_KEY).get())) {
                return serverCh;
            }
        }
        // No active channel found
        return null;
    }

    // ==================== Health Check ====================

    /**
     * Start periodic health check: unified active + timeout detection via KCP channel status
     * Connection failures are reported via onConnectionLostCallback.
     */
    public void startHealthCheck() {
        // Prevent duplicate start
        if (healthCheckFuture != null && !healthCheckFuture.isCancelled()) {
            log.debug("KCP健康检查已在运行");
            return;
        }

        // 任务执行时记录当前generation，若执行期间被stopHealthCheck递增则提前退出
        healthCheckFuture = kcpHealthChecker.scheduleWithFixedDelay(() -> {
            // The generation is captured at the start of each run. stopHealthCheck increments it,
            // so a run already in progress stops at the next check, even though cancel(false) does
            // not interrupt it.
            long currentGen = generation.get();
            try {
                kcpChannels.forEach((targetPeerId, channel) -> {
                    // Zombie check: if generation changed during traversal, abort
                    if (generation.get() != currentGen) return;
                    if (channel == null || !channel.isActive()) {
                        log.warn("[健康检查] 发现失效KCP通道: {}, 移除", targetPeerId);
                        kcpChannels.remove(targetPeerId, channel);
                    }
                });

                // Zombie check before second phase
                if (generation.get() != currentGen) return;

                // Phase two decides removal and notification. Phase one only drops dead client
                // channels, so a peer left with no active channel fails here and is reported.
                checkAllP2pConnectionsHealth();

            } catch (Exception e) {
                log.warn("健康检查异常: {}", e.getMessage());
            }
        }, 30, 30, TimeUnit.SECONDS);

        log.info("KCP健康检查已启动（统一管理：通道活跃 + 连接超时）");
    }

    /**
     * Stop health check: cancel the current scheduled task.
     */
    public void stopHealthCheck() {
        // 递增generation，使正在执行的任务在下一次检查时退出
        generation.incrementAndGet();
        if (healthCheckFuture != null && !healthCheckFuture.isCancelled()) {
            // cancel(false) lets a run in progress finish. The generation increment above is what
            // makes that run stop early.
            healthCheckFuture.cancel(false);
            healthCheckFuture = null;
        }
        log.info("KCP健康检查已停止");
    }

    // ==================== P2P Connection Health Verification ====================

    /**
     * Verify whether a P2P connection is active and healthy
     * Based on the connection's lastActiveTime.
     *
     * @param targetPeerId  Node ID to verify
     * @param timeoutMillis Timeout threshold (milliseconds)
     * @return true = connection healthy; false = connection invalid or timed out
     */
    public boolean isP2pConnectionHealthy(String targetPeerId, long timeoutMillis) {
        ConnectionStats stats = connectionStats.get(targetPeerId);
        if (stats == null || !stats.isActive()) {
            return false;
        }
        // lastActiveTime is set only on received data in updateConnectionStats. Outgoing
        // heartbeats and PONGs do not refresh it. With a 45 000 ms timeout, a peer last heard from
        // 45 000 ms ago counts as unhealthy.
        long inactiveTime = System.currentTimeMillis() - stats.getLastActiveTime();
        return inactiveTime < timeoutMillis;
    }

    /**
     * Check health of all P2P connections.
     * Common timeout handling for both Direct P2P and Relay: no activity for > 3x heartbeat interval -> mark failed -> notify application.
     * onConnectionLostCallback is invoked when a failure is detected.
     */
    public void checkAllP2pConnectionsHealth() {
        connectionStats.forEach((targetPeerId, stats) -> {
            boolean isDirect = stats.getMode() == ConnectionMode.DIRECT;
            boolean isActive = stats.isActive();

            if (!isActive) {
                return;  // Already disconnected, skip
            }

            // Both Direct P2P and Relay verify via unified timeout: lastActiveTime > CONNECTION_TIMEOUT -> failed
            if (isDirect) {
                // Timed out or KCP channel inactive -> clean up
                UkcpChannel kcpChannel = findBestChannel(targetPeerId);
                boolean channelActive = kcpChannel != null && kcpChannel.isActive();

                // A direct connection fails on either of two conditions: no inbound activity for
                // 45 s, or no active client or server channel. On failure it is torn down and
                // reported.
                if (!isP2pConnectionHealthy(targetPeerId, CONNECTION_TIMEOUT) || !channelActive) {
                    long inactiveTime = System.currentTimeMillis() - stats.getLastActiveTime();
                    log.warn("🔍 [健康检查] P2P连接失效: target={}, channelActive={}, lastActiveTime={}ms前, timeout={}ms, mode=DIRECT",
                            targetPeerId, channelActive, inactiveTime, CONNECTION_TIMEOUT);

                    // Close KCP channel
                    stats.setActive(false);

                    UkcpChannel removedChannel = kcpChannels.remove(targetPeerId);
                    if (removedChannel != null) {
                        removedChannel.close();
                        log.info("已关闭失效的KCP客户端通道: {}", targetPeerId);
                    }

                    // Only the server entry that is the same object as the channel found above is
                    // closed. Other server channels tagged with this peer stay open.
                    kcpServerChannels.entrySet().removeIf(entry -> {
                        if (entry.getValue() == kcpChannel && kcpChannel != null) {
                            entry.getValue().close();
                            log.info("已关闭失效的KCP服务端通道: {} ({})", targetPeerId, entry.getKey());
                            return true;
                        }
                        return false;
                    });

                    // Stop heartbeat task
                    cancelHeartbeat(targetPeerId);

                    // Clean up connection stats record
                    connectionStats.remove(targetPeerId);

                    // Notify external: Direct P2P entire connection failed
                    if (onConnectionLostCallback != null) {
                        try {
                            onConnectionLostCallback.accept(targetPeerId);
                        } catch (Exception e) {
                            log.error("连接失效回调异常: {}", e.getMessage());
                        }
                    }
                } else {
                    log.debug("P2P连接健康: {}, Direct P2P 模式", targetPeerId);
                }
            } else {
                // Relay connection: timeout detection
                if (!isP2pConnectionHealthy(targetPeerId, CONNECTION_TIMEOUT)) {
                    long inactiveTime = System.currentTimeMillis() - stats.getLastActiveTime();
                    log.warn("🔍 [健康检查] 中继连接超时: target={}, lastActiveTime={}ms前, timeout={}ms, mode=RELAY",
                            targetPeerId, inactiveTime, CONNECTION_TIMEOUT);
                    stats.setActive(false);
                    // Clean up connection stats record
                    connectionStats.remove(targetPeerId);
                    if (onConnectionLostCallback != null) {
                        try {
                            onConnectionLostCallback.accept(targetPeerId);
                        } catch (Exception e) {
                            log.error("连接失效回调异常: {}", e.getMessage());
                        }
                    }
                } else {
                    log.debug("中继连接健康: {}, Relay 模式", targetPeerId);
                }
            }
        });
    }

    // ==================== KCP Data Transfer and Latency Measurement ====================

    /**
     * Send data via KCP channel.
     * If the channel is not writable, waits up to 15s for backpressure to clear before dropping the data.
     *
     * @return true = written to the channel; false = send failed
     */
    public boolean sendDataViaKcp(String targetPeerId, byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }

        UkcpChannel kcpChannel = findBestChannel(targetPeerId);

        if (kcpChannel != null && kcpChannel.isActive()) {
            // Helper: max wait (ms) for backpressure release
            int waitMs = 0;
            final int MAX_WAIT_MS = 15000;

            // This busy-waits on the calling thread in 5 ms steps, for at most 3000 steps (15 000
            // ms). It must not be called on the channel's event loop, because that loop cannot
            // flush while it is blocked here. An interrupt aborts the send and restores the
            // interrupt flag.
            while (kcpChannel.isActive() && !kcpChannel.isWritable() && waitMs < MAX_WAIT_MS) {
                try {
                    Thread.sleep(5);
                    waitMs += 5;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            // The channel can close while this method waits for backpressure, so activity is
            // checked again before writing.
            if (!kcpChannel.isActive()) {
                log.error("[KCP通道] 背压等待期间通道已关闭: target={}", targetPeerId);
                return false;
            }

            if (!kcpChannel.isWritable()) {
                log.error("[KCP通道] 背压超时({}ms)，丢弃数据: target={}, size={}",
                        waitMs, targetPeerId, data.length);
                return false;
            }

            if (data.length > 32768) {
                log.debug("[KCP通道] 🔍 发送大payload: target={}, size={} bytes, writable={}, waitMs={}, thread={}",
                        targetPeerId, data.length, kcpChannel.isWritable(), waitMs, Thread.currentThread().getName());
            }

            try {
                // wrappedBuffer shares the caller's array without copying. The caller must not
                // modify data after this call.
                ByteBuf buf = Unpooled.wrappedBuffer(data);
                kcpChannel.writeAndFlush(buf);
                // Sent bytes are counted once writeAndFlush returns, not when the write completes.
                // A write that fails later is still counted.
                updateConnectionStats(targetPeerId, data.length, true);
                if (waitMs > 0) {
                    log.info("[KCP通道] 背压等待{}ms后恢复发送: target={}, size={}",
                            waitMs, targetPeerId, data.length);
                } else {
                    log.debug("[KCP通道] 发送成功: target={}, size={} bytes", targetPeerId, data.length);
                }
                return true;
            } catch (Exception e) {
                log.error("[KCP通道] 发送异常: target={}, error={}", targetPeerId, e.getMessage());
                return false;
            }
        } else {
            long now = System.currentTimeMillis();
            Long lastWarn = lastKcpWarnTime.get(targetPeerId);
            // The warning is rate-limited to one per peer per 5000 ms. The map is shared with
            // measureLatencyAsync, so a warning from either method suppresses the other for that
            // window.
            if (lastWarn == null || now - lastWarn > 5000) {
                log.info("[KCP通道] 发送失败 - 通道不存在或不活跃: target={}, kcpChannel={}, active={}, 客户端通道数: {}",
                        targetPeerId,
                        kcpChannel != null ? "exists" : "null",
                        kcpChannel != null ? kcpChannel.isActive() : "N/A",
                        kcpChannels.size());
                lastKcpWarnTime.put(targetPeerId, now);
            }
            return false;
        }
    }

    /**
     * Async latency measurement: send PING and return a CompletableFuture.
     * <p>
     * Returns the existing future if a request is already pending for the same target.
     * Timeout auto-cleans pendingLatencyRequests.
     * <p>
     * PONG timeout does NOT reset lastActiveTime.
     *
     * @param targetPeerId Target node ID
     * @return CompletableFuture<Long>: completes with latency (ms), or exceptionally on timeout
     */
    public CompletableFuture<Long> measureLatencyAsync(String targetPeerId) {
        CompletableFuture<Long> future = new CompletableFuture<>();
        UkcpChannel kcpChannel = findBestChannel(targetPeerId);
        if (kcpChannel != null && kcpChannel.isActive()) {
            try {
                // PING diagnosis: which channel type is in use
                boolean isClientChannel = kcpChannels.containsKey(targetPeerId);
                log.debug("[PING诊断] 发送KCP_PING: target={}, channelType={}, conv={}, writable={}, remoteAddr={}",
                        targetPeerId, isClientChannel ? "client" : "server",
                        kcpChannel.conv(), kcpChannel.isWritable(), kcpChannel.remoteAddress());
                long sendTime = System.nanoTime();
                String pingMessage = "KCP_PING:" + peerId + ":" + sendTime;

                ByteBuf buf = Unpooled.copiedBuffer(pingMessage, StandardCharsets.UTF_8);

                kcpChannel.writeAndFlush(buf);
                log.debug("已发送KCP PING到 {}", targetPeerId);

                // The PING is written before the future is registered. If a request is already
                // pending, this PING still goes out, and the caller gets the earlier future. A
                // PONG that arrives before putIfAbsent finds no future to complete.
                CompletableFuture<Long> prev = pendingLatencyRequests.putIfAbsent(targetPeerId, future);
                if (prev != null) {
                    log.debug("[延迟测量] 已有进行中的延迟测量请求: {}，本次测量复用已有请求", targetPeerId);
                    return prev;
                }

                // Timeout handler: 5s
                eventLoopGroup.schedule(() -> {
                    // If an active server channel exists, retry immediately with it
                    if (retryPendingPingOnServerChannel(targetPeerId)) {
                        return;
                    }

                    // Removing the future first means a PONG that arrives later finds nothing and
                    // only updates stats. A future that was already completed or replaced is left
                    // alone.
                    CompletableFuture<Long> pending = pendingLatencyRequests.remove(targetPeerId);
                    if (pending == null || pending.isDone()) {
                        return;
                    }
                    // Channel likely dead: close it
                    log.error("[延迟测量] 超时，KCP 通道疑似假活，关闭僵尸通道: {}", targetPeerId);
                    UkcpChannel deadChannel = kcpChannels.remove(targetPeerId);
                    if (deadChannel != null) {
                        try { deadChannel.close(); } catch (Exception ignored) {}
                    }
                    // Also remove inactive server channels
                    kcpServerChannels.values().removeIf(ch -> {
                        if (!ch.isActive()) {
                            try { ch.close(); } catch (Exception ignored) {}
                            return true;
                        }
                        return false;
                    });
                    // Mark connection stats as inactive
                    ConnectionStats stats = connectionStats.get(targetPeerId);
                    if (stats != null) {
                        stats.setActive(false);
                    }
                    // Complete exceptionally without touching lastActiveTime
                    pending.completeExceptionally(new RuntimeException("延迟测量超时"));
                }, 5, java.util.concurrent.TimeUnit.SECONDS);

                return future;
            } catch (Exception e) {
                log.error("发送PING失败: {}", e.getMessage());
                future.completeExceptionally(e);
                return future;
            }
        } else {
            // Rate-limit the warning: only log once per 5 seconds per peer
            long now = System.currentTimeMillis();
            Long lastWarn = lastKcpWarnTime.get(targetPeerId);
            if (lastWarn == null || now - lastWarn > 5000) {
                log.warn("[PING诊断] 无法测量延迟 - 通道不可用: target={}, kcpChannel={}, kcpChannels.size={}, kcpServerChannels.size={}",
                        targetPeerId, kcpChannel != null ? "exists(active=" + kcpChannel.isActive() + ")" : "null",
                        kcpChannels.size(), kcpServerChannels.size());
                lastKcpWarnTime.put(targetPeerId, now);
            }
            future.completeExceptionally(new RuntimeException("KCP连接不可用"));
            return future;
        }
    }

    /**
     * If a pending ping exists and a server channel for the target is active, resend PING on the server channel
     * with a 2s timeout. Returns true if a retry was attempted,
     * false if there is no pending ping or no active server channel for the target.
     */
    public boolean retryPendingPingOnServerChannel(String targetPeerId) {
        CompletableFuture<Long> pending = pendingLatencyRequests.get(targetPeerId);
        if (pending == null || pending.isDone()) {
            return false;
        }

        UkcpChannel serverChannel = kcpServerChannels.values().stream()
                .filter(ch -> ch.isActive() && targetPeerId.equals(ch.attr(PEER_ID_KEY).get()))
                .findFirst()
                .orElse(null);

        if (serverChannel == null) {
            return false;
        }

        // Removal and re-insertion bracket the write. While the entry is absent, a concurrent
        // measureLatencyAsync can register a new future, which the put below then overwrites.
        pendingLatencyRequests.remove(targetPeerId);
        log.info("[延迟测量] 通道升级，立即在服务端通道重试PING: target={}, conv={}, writable={}, remoteAddr={}",
                targetPeerId, serverChannel.conv(), serverChannel.isWritable(), serverChannel.remoteAddress());

        long retryTime = System.nanoTime();
        try {
            // Like the first PING, the retry carries nanoTime, which handleKcpPong subtracts from.
            String retryPing = "KCP_PING:" + peerId + ":" + retryTime;
            ByteBuf retryBuf = Unpooled.copiedBuffer(retryPing, StandardCharsets.UTF_8);
            serverChannel.writeAndFlush(retryBuf);

            // The same future object is re-registered, so callers already holding it are completed
            // by the retry's PONG or by its timeout.
            pendingLatencyRequests.put(targetPeerId, pending);

            eventLoopGroup.schedule(() -> {
                CompletableFuture<Long> p2 = pendingLatencyRequests.remove(targetPeerId);
                if (p2 != null && !p2.isDone()) {
                    log.error("[延迟测量] 重试也超时，KCP 通道疑似假活: target={}, kcpChannels={}, kcpServerChannels={}",
                            targetPeerId, kcpChannels.size(), kcpServerChannels.size());
                    ConnectionStats stats = connectionStats.get(targetPeerId);
                    if (stats != null) {
                        stats.setActive(false);
                    }
                    p2.completeExceptionally(new RuntimeException("延迟测量超时"));
                }
            }, 2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("[延迟测量] 重试PING发送失败: {}", e.getMessage());
            // The entry was removed above and not re-added, so a failed write leaves no stale
            // pending request. True is still returned, so the caller treats the retry as handled.
            pending.completeExceptionally(new RuntimeException("延迟测量超时（重试失败）"));
        }
        return true;
    }

    /**
     * Non-blocking check: sends PING and returns true only if the latency measurement
     * has already completed successfully.
     *
     * @param targetPeerId Target node ID
     * @return true if latency measurement is done without error, false otherwise
     */
    public boolean measureLatency(String targetPeerId) {
        // Calls measureLatencyAsync twice. The second call finds the first call's future still
        // registered and returns it. So both checks read one future, and the result is true only
        // if a PONG arrived before the second call.
        return measureLatencyAsync(targetPeerId).isDone() && !measureLatencyAsync(targetPeerId).isCompletedExceptionally();
    }

    /**
     * Get latency measurement result
     */
    public long getLatency(String targetPeerId) {
        ConnectionStats stats = connectionStats.get(targetPeerId);
        if (stats == null) {
            // -1 means no stats entry exists for the peer. The value is otherwise whatever was
            // last stored, as rounded milliseconds from handleKcpPong.
            return -1;
        }
        return stats.getLatency();
    }

    /**
     * Handle KCP PONG response.
     * Updates latency stats and completes the pending latency CompletableFuture.
     * Does NOT reset lastActiveTime.
     */
    public void handleKcpPong(String message) {
        try {
            String[] parts = message.split(":");
            // A message needs at least three colon-separated fields, prefix:peerId:sendTime. A
            // peer id containing ':' shifts the fields, and parsing then fails or misreads.
            if (parts.length >= 3) {
                String remotePeerId = parts[1];
                long sendTime = Long.parseLong(parts[2]);

                // sendTime is a nanoTime value; convert elapsed nanoseconds to milliseconds
                long latency = Math.round((System.nanoTime() - sendTime) / 1e6);

                ConnectionStats stats = connectionStats.get(remotePeerId);
                if (stats != null) {
                    stats.setLatency(latency);
                    log.debug("更新对端 {} 的延迟: {}ms", remotePeerId, latency);
                }

                CompletableFuture<Long> future = pendingLatencyRequests.remove(remotePeerId);
                if (future != null && !future.isDone()) {
                    future.complete(latency);
                    log.debug("异步延迟测量完成: {} -> {}ms", remotePeerId, latency);
                }
            }
        } catch (Exception e) {
            log.warn("解析KCP PONG失败: {}", e.getMessage());
        }
    }

    // ==================== Connection Monitoring ====================

    /**
     * Update connection stats (called on message send/receive)
     */
    public void updateConnectionStats(String targetPeerId, int bytes, boolean isSent) {
        ConnectionStats stats = connectionStats.get(targetPeerId);
        if (stats != null) {
            // Read-then-set updates are not atomic. Concurrent calls for the same peer can lose
            // counts, unless ConnectionStats synchronizes internally.
            stats.setMessageCount(stats.getMessageCount() + 1);
            stats.setBytesTransferred(stats.getBytesTransferred() + bytes);
            if (isSent) {
                stats.setMessagesSent(stats.getMessagesSent() + 1);
                stats.setBytesSent(stats.getBytesSent() + bytes);
            } else {
                stats.setMessagesReceived(stats.getMessagesReceived() + 1);
                stats.setBytesReceived(stats.getBytesReceived() + bytes);
                stats.setLastActiveTime(System.currentTimeMillis());
            }
        }

        // Delegate to TrafficStatsService for unified traffic statistics
        if (isSent) {
            TrafficStatsService.recordSent(targetPeerId, bytes);
        } else {
            TrafficStatsService.recordReceived(targetPeerId, bytes);
        }
    }

    /**
     * Get connected node count (active connections)
     */
    public int getConnectedPeersCount() {
        return (int) connectionStats.values().stream()
                .filter(ConnectionStats::isActive)
                .count();
    }

    // ==================== KCP conv Calculation ====================

    /**
     * Calculate KCP conversation ID (calculated by both ends independently, must match)
     * The two ends compute the same value solely via String.compareTo without communication.
     */
    public int calculateConvId(String targetPeerId) {
        String combinedId;
        // Both sides order the two ids the same way, so each computes the same string. For
        // example, ids a and b both give "a-b". Equal ids produce a single-order string.
        if (peerId.compareTo(targetPeerId) < 0) {
            combinedId = peerId + "-" + targetPeerId;
        } else {
            combinedId = targetPeerId + "-" + peerId;
        }
        int hash = combinedId.hashCode();
        // A hash of 0 is mapped to 1, so the conversation id is never zero. 0 and 1 share an id.
        return hash == 0 ? 1 : hash;
    }

    // ==================== Shutdown ====================

    /**
     * Close all KCP channels.
     * Also sets shuttingDown=true.
     */
    public void closeAll() {
        // The flag is set before the closes, so code that checks isShuttingDown during teardown
        // already sees true.
        shuttingDown = true;
        kcpChannels.forEach((pid, channel) -> {
            if (channel != null && channel.isActive()) {
                try {
                    channel.flush();
                } catch (Exception ignored) {}
                try { channel.close(); } catch (Exception ignored) {}
            }
        });
        // The channels are closed before the maps are cleared. Heartbeat tasks, pending futures
        // and the health check are not cancelled here.
        kcpChannels.clear();

        kcpServerChannels.values().forEach(ch -> {
            if (ch != null && ch.isActive()) {
                try {
                    ch.flush();
                } catch (Exception ignored) {}
                try { ch.close(); } catch (Exception ignored) {}
            }
        });
        kcpServerChannels.clear();
        lastKcpWarnTime.clear();
    }
}
