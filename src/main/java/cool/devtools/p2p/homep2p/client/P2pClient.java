package cool.devtools.p2p.homep2p.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cool.devtools.p2p.homep2p.common.Stoppable;
import cool.devtools.p2p.homep2p.community.CommunitySessionManager;
import cool.devtools.p2p.homep2p.model.ConnectionMode;
import cool.devtools.p2p.homep2p.model.ConnectionStats;
import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.nat.NatTraversalService;
import cool.devtools.p2p.homep2p.proxy.ProxyTCPRequestHandler;
import cool.devtools.p2p.homep2p.proxy.TcpProxyServer;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;
import cool.devtools.p2p.homep2p.service.TrafficStatsService;
import cool.devtools.p2p.homep2p.util.GsonUtil;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * P2P客户端 - NAT穿透和点对点连接管理
 */
@Slf4j
public class P2pClient {

    /**
     * Local identity: used as sourceId on relay messages, passed to the relay manager and to each
     * PeerConnection, and compared in log output.
     */
    @Getter private final String peerId;
    @Getter private final String nodeId;
    /**
     * Receives every relayed payload via onMessageReceived; start() registers the five built-in
     * handlers on it, and callers can add more through registerMessageHandler.
     */
    @Getter private final MessageRouter messageRouter;
    @Getter private final RelayConnectionManager relayConnectionManager;
    /**
     * Hands out one port per PeerConnection inside getOrCreatePeerConnection; the same pool
     * instance is also passed to each PeerConnection.
     */
    private final PortPool portPool;

    // 每个对端独立的 PeerConnection（KcpChannelManager 逐对端存储）
    private final ConcurrentMap<String, PeerConnection> peerConnections = new ConcurrentHashMap<>();

    /**
     * Keyed by remote peer id and shared by reference with every PeerConnection; the send paths,
     * onMessageReceived and the background pass flip each entry's mode between DIRECT and RELAY,
     * and both cleanup paths remove the entry.
     */
    @Getter private final ConcurrentMap<String, ConnectionStats> connectionStats = new ConcurrentHashMap<>();

    // 未被路由处理的消息回调
    @Setter
    private Consumer<byte[]> onMessageCallback;

    // 代理处理器（key = sourcePeerId 或 sourcePeerId:target）
    private final ConcurrentMap<String, ProxyTCPRequestHandler> proxyHandlers = new ConcurrentHashMap<>();

    // 本地 TcpProxyServer 注册表（key = localPort）
    private final ConcurrentMap<Integer, Stoppable> localProxyServers = new ConcurrentHashMap<>();

    // sessionId -> 所属 handler 索引。
    // 由 ProxyTCPRequestHandler 登记/注销，用于把分包精确路由回所属 handler。
    private final ConcurrentMap<String, ProxyTCPRequestHandler> sessionOwners = new ConcurrentHashMap<>();

    // 社区服务处理器 key -> callId 索引（仅 Provider 角色使用）。
    // 社区请求按 callId 精确路由，普通代理 handler 不会收到社区消息。
    private final ConcurrentMap<String, String> communityCallIds = new ConcurrentHashMap<>();

    // 社区建连异步校验：校验在专用线程池执行，避免阻塞消息线程；
    // communityVerifyPending 防止同一 handlerKey 并发重复校验
    private final Set<String> communityVerifyPending = ConcurrentHashMap.newKeySet();
    // 在 start() 中创建，stop() 时关闭
    private volatile ExecutorService communityVerifyExecutor;

    // 已被手动断开的 peerId（cleanupPeerConnection 后记录）
    // 防止 NAT 响应晚到时创建幽灵 PeerConnection
    private final Set<String> manuallyDisconnected = ConcurrentHashMap.newKeySet();
    // 已确认离线的对端。离线期禁止 NAT 请求与重试重建，对端重新上线时移除，恢复探测。
    private final Set<String> offlinePeers = ConcurrentHashMap.newKeySet();
    // 认证失败原因（非null时跳过自动重连）
    @Getter
    volatile String authFailedReason;
    /**
     * While authFailedReason is non-null, handleRelayDisconnected refuses to reconnect; this class
     * only ever clears the field, here and through forceRelayReconnect.
     */
    public void clearAuthFailedReason() { authFailedReason = null; }

    // ==================== 密码缓存 ====================
    // peerId → 密码MD5（重连时恢复密码用）
    private final ConcurrentMap<String, String> peerPasswordMd5Map = new ConcurrentHashMap<>();
    // 待应用的连接密码MD5（setConnectPassword 设置，connectToPeer 消费）
    private volatile String pendingPasswordMd5;

    // 正在等待NAT_RESPONSE的请求（防重复发送 + 超时重试）
    private final Set<String> pendingNatRequests = ConcurrentHashMap.newKeySet();
    /**
     * scheduleNatRetry resends on attempts 1 to 3 and gives up when attempt 4 fires, so a silent
     * peer gets the initial request plus three resends.
     */
    private static final int NAT_REQUEST_MAX_RETRIES = 3;
    /**
     * Base of the doubling delay: attempt n waits 3000 × 2^(n-1) ms, i.e. 3 s, 6 s, 12 s, then a
     * final 24 s wait before the give-up check.
     */
    private static final long NAT_REQUEST_RETRY_DELAY_MS = 3_000; // 指数退避基数: 3s, 6s, 12s
    // 当前在线对端ID集合（由PEER_STATUS响应更新）
    @Getter
    private volatile Set<String> onlinePeerIds = Collections.emptySet();

    // ==================== 回调 ====================
    /** 对端连接失效时的回调（用于清理代理服务器） */
    @Setter
    private Consumer<String> onPeerDisconnectedCallback;
    /** 根据对端ID解析连接密码（NAT请求时密码缓存为空则用它恢复） */
    @Setter
    private Function<String, String> passwordResolver;
    /** 对端上线时的回调 */
    @Setter
    private Consumer<String> onPeerConnectedCallback;

    /**
     * Doubles as the running flag: start() returns early while it is non-null, and stop() resets
     * it to null.
     */
    private EventLoopGroup eventLoopGroup;

    // 独立的 ServerBootstrap EventLoopGroup（传给 PeerConnection）
    private EventLoopGroup serverEventLoopGroup;

    /** NAT穿透服务 */
    private final NatTraversalService natTraversalService;

    /** 异步任务执行器（中继重连等） */
    private final ExecutorService natRefreshExecutor;

    /** KCP健康检查调度器 */
    private final ScheduledExecutorService kcpHealthChecker;

    // ==================== 后台清理 ====================

    /** 后台清理任务 Future */
    private volatile ScheduledFuture<?> staleCleanupFuture;
    /** 上次 staleCleanup 运行时间戳 */
    private volatile long lastCleanupTime = System.currentTimeMillis();

    /** 后台清理间隔（秒） */
    private static final long STALE_CLEANUP_INTERVAL_SEC = 60;
    /** ping/measureLatency 验证超时（毫秒） */
    private static final long PING_VERIFY_TIMEOUT_MS = 5_000;
    /** lastActiveTime 超过此值（30秒）时不走 KCP 直发，改走中继 */
    private static final long REUSE_MAX_IDLE_MS = 30_000;
    /** 后台清理时检测系统休眠/唤醒的时间跳变阈值（130秒） */
    private static final long SLEEP_DETECT_MS = 130_000;

    // ==================== 客户端自重启回调 ====================

    /** 中继断开、客户端即将重连时的通知回调 */
    @Setter
    private Consumer<String> onClientRestartingCallback;

    // ==================== 消息来源追踪 ====================

    /** 当前消息的来源(sourcePeerId)，由onMessageReceived在路由前设置，路由后清理 */
    private static final ThreadLocal<String> messageSourcePeerId = new ThreadLocal<>();

    // ==================== 中继在线状态检测 ====================

    /**
     * 通过中继查询一组对端的在线状态（结果由 onPeerStatusResponse 处理）
     */
    public void queryPeerStatus(List<String> peerIds) {
        // Without an active relay the query is dropped, not queued; onlinePeerIds keeps its
        // previous value until a later query gets an answer.
        if (relayConnectionManager == null || !relayConnectionManager.isActive()) {
            log.debug("中继未连接，跳过 PEER_STATUS 查询");
            return;
        }
        try {
            // The payload is the id list serialised as a JSON array; the answer comes back
            // asynchronously through onPeerStatusResponse.
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(peerIds);
            P2pMessage msg = P2pMessage.builder()
                    .type(P2pMessage.MessageType.PEER_STATUS)
                    .sourceId(peerId)
                    .payload(json.getBytes(StandardCharsets.UTF_8))
                    .timestamp(System.currentTimeMillis())
                    .build();
            relayConnectionManager.sendMessage(msg);
        } catch (Exception e) {
            log.error("发送 PEER_STATUS 查询失败: {}", e.getMessage());
        }
    }

    /**
     * 处理 PEER_STATUS 响应：新上线的对端清除离线标记并触发回调，离线的对端清理连接
     */
    public void onPeerStatusResponse(String json) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            List<String> onlineList = mapper.readValue(json, new TypeReference<List<String>>() {});
            // The new set replaces the volatile field in one assignment, so concurrent readers see
            // either the old snapshot or the new one; the old snapshot is kept to compute the
            // difference. Example: old {A, B} and new {B, C} give C as newly online and A as gone
            // offline, while B is left alone.
            Set<String> oldOnline = onlinePeerIds;
            Set<String> newOnline = new HashSet<>(onlineList);
            // If JSON parsing throws, this assignment never runs, so onlinePeerIds and the offline
            // flags stay as they were.
            onlinePeerIds = newOnline;
            log.debug("在线节点状态已更新: {}", newOnline);

            // For each newly online peer: lift the offline block so NAT requests may run again,
            // reset a stale PeerConnection, make sure a proxy handler exists, then notify.
            for (String pid : newOnline) {
                if (!oldOnline.contains(pid)) {
                    offlinePeers.remove(pid);
                    PeerConnection peer = peerConnections.get(pid);
                    // 直连仍活跃的对端保留现有链路
                    if (peer != null && !peer.getKcpChannelManager().isChannelActive(pid)) {
                        log.info("[在线检测] 对端 {} 重新上线，清除旧 NAT 缓存以重新探测", pid);
                        peer.resetForReconnect();
                    }
                    // Has no effect when a handler keyed by this peer id already exists.
                    autoEnableProxyHandler(pid);
                    log.info("[在线检测] 对端 {} 新上线，触发回调", pid);
                    // A failing callback is caught per peer, so one error does not stop the loop
                    // for the remaining peers.
                    try {
                        if (onPeerConnectedCallback != null) {
                            onPeerConnectedCallback.accept(pid);
                        }
                    } catch (Exception e) {
                        log.error("[在线检测] 上线回调异常: {}", e.getMessage());
                    }
                }
            }

            // A peer that was in the old snapshot but not in the new one gets
            // cleanupPeerOnOffline, which marks it offline and stops its NAT retries.
            for (String pid : oldOnline) {
                if (!newOnline.contains(pid)) {
                    log.info("[在线检测] 对端 {} 已离线，清理P2P连接和NAT重试", pid);
                    cleanupPeerOnOffline(pid);
                }
            }
        } catch (Exception e) {
            log.error("解析 PEER_STATUS 响应失败: {}", e.getMessage());
        }
    }

    /**
     * Only builds collaborators: the relay manager gets a null event loop group that start()
     * replaces, and handleRelayDisconnected is wired in as its disconnect hook.
     */
    public P2pClient(String peerId, String nodeId, String relayServerIp, int relayServerPort,
                     int portRangeStart, int portRangeEnd,
                     NatTraversalService natTraversalService,
                     ExecutorService natRefreshExecutor,
                     ScheduledExecutorService kcpHealthChecker,
                     Consumer<String> onClientRestartingCallback,
                     Supplier<String> passwordMd5Supplier) {
        this.peerId = peerId;
        this.nodeId = nodeId;
        this.natTraversalService = natTraversalService;
        this.natRefreshExecutor = natRefreshExecutor;
        this.kcpHealthChecker = kcpHealthChecker;
        // Stored in the same field that the Lombok setter writes, so a later setter call replaces
        // this value.
        this.onClientRestartingCallback = onClientRestartingCallback;

        // 初始化消息路由器
        this.messageRouter = new MessageRouter();

        // 初始化端口池
        this.portPool = new PortPool(portRangeStart, portRangeEnd);

        // 初始化中继连接管理器
        this.relayConnectionManager = new RelayConnectionManager(
                peerId, relayServerIp, relayServerPort,
                null,  // eventLoopGroup 在 start() 时绑定
                () -> null,
                this::handleRelayDisconnected,
                passwordMd5Supplier
        );

        // 设置流量统计供应商
        relayConnectionManager.setTrafficStatsSupplier(() ->
                new long[]{TrafficStatsService.getTotalUploadBytes(), TrafficStatsService.getTotalDownloadBytes()}
        );
    }

    /**
     * A second start() on a running client only logs; stop() must run first.
     */
    public void start() throws InterruptedException {
        if (eventLoopGroup != null) {
            log.warn("P2P client is already running");
            return;
        }

        // Two separate four-thread groups: this one goes to the relay manager and to
        // PeerConnections, the second one to each PeerConnection for its server side.
        eventLoopGroup = new NioEventLoopGroup(4);
        // 独立的 ServerBootstrap EventLoopGroup
        serverEventLoopGroup = new NioEventLoopGroup(4);
        // Two daemon threads run the community call checks, so slow checks never block the message
        // thread and never keep the JVM alive; stop() calls shutdownNow on this pool.
        communityVerifyExecutor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "community-verify");
            t.setDaemon(true);
            return t;
        });

        // 将 EventLoopGroup 注入 RelayConnectionManager
        relayConnectionManager.updateEventLoopGroup(eventLoopGroup);

        // 设置MessageRouter的消息回调
        messageRouter.setOnMessageCallback(onMessageCallback);

        // 连接中继，并注册代理处理器控制消息
        P2pClientHandler messageHandler = new P2pClientHandler(this);
        // The relay connection comes up before the proxy handlers below are registered on the
        // router.
        relayConnectionManager.connectToRelay(messageHandler);
        // Enable and disable control messages create or remove ProxyTCPRequestHandler entries in
        // proxyHandlers.
        messageRouter.registerMessageHandler("proxy-enable-handler", this::handleEnableProxyHandler);
        messageRouter.registerMessageHandler("proxy-disable-handler", this::handleDisableProxyHandler);

        // 注册代理分包消息路由（把"请求/续包/关闭"按归属 handler 精确分发）
        messageRouter.registerMessageHandler("tcp-proxy-request", this::dispatchProxyRequest);
        // Request, data and close fragments are each routed to their owning handler: by callId
        // first, then by sessionOwners, then by sender prefix.
        messageRouter.registerMessageHandler("tcp-proxy-data", this::dispatchProxyData);
        messageRouter.registerMessageHandler("tcp-proxy-close", this::dispatchProxyClose);

        // 启动后台过期连接清理
        startStaleCleanup();

        log.info("P2P client {} started successfully, port range: {}-{}", peerId,
            portPool.getAvailableCount() > 0 ? "available" : "exhausted", portPool.getAvailableCount());
    }

    /**
     * 停止 P2P 客户端，关闭所有连接
     */
    public void stop() {
        // 停止后台清理任务
        stopStaleCleanup();

        // 关闭所有 PeerConnection
        peerConnections.forEach((tid, peer) -> {
            // Each peer is shut down in its own try block, so one failure does not leave the
            // remaining peers open.
            try {
                peer.shutdown();
            } catch (Exception e) {
                log.debug("[停止] 关闭 PeerConnection {} 异常: {}", tid, e.getMessage());
            }
        });
        peerConnections.clear();

        // 停止所有本地代理服务器
        localProxyServers.forEach((port, server) -> {
            try {
                server.stop();
            } catch (Exception e) {
                log.debug("停止代理 {} 失败", port);
            }
        });
        localProxyServers.clear();

        // 关闭所有代理处理器
        proxyHandlers.forEach((handlerKey, handler) -> {
            try {
                handler.shutdown();
            } catch (Exception e) {
                log.debug("关闭处理器 {} 失败", handlerKey);
            }
        });
        proxyHandlers.clear();

        // 停止心跳并关闭中继连接
        relayConnectionManager.stopHeartbeat();
        relayConnectionManager.closeChannel();

        // 关闭独立的 ServerBootstrap EventLoopGroup
        if (serverEventLoopGroup != null) {
            try {
                // Quiet period 0 and timeout 5 s; sync() blocks this thread until the group
                // terminates. On interrupt the flag is restored and shutdown continues with the
                // next group.
                serverEventLoopGroup.shutdownGracefully(0, 5, java.util.concurrent.TimeUnit.SECONDS).sync();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // 关闭事件循环组
        if (eventLoopGroup != null) {
            try {
                eventLoopGroup.shutdownGracefully(0, 5, java.util.concurrent.TimeUnit.SECONDS).sync();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (communityVerifyExecutor != null) {
            // shutdownNow interrupts running verification tasks; start() creates a fresh pool, so
            // the field is not nulled here.
            communityVerifyExecutor.shutdownNow();
        }
        // 清空引用，使 start() 可再次启动
        eventLoopGroup = null;
        serverEventLoopGroup = null;

        log.info("P2P client {} stopped", peerId);
    }

    /**
     * 获取或创建目标节点的独立PeerConnection
     * 每个对端独立的 KcpChannelManager（逐对端存储）
     */
    public PeerConnection getOrCreatePeerConnection(String targetPeerId) {
        // computeIfAbsent runs the factory only when no entry exists and is atomic per key, so
        // concurrent callers for one peer share a single PeerConnection and only one port is
        // allocated. If allocate() throws, no entry is stored and the exception reaches the
        // caller. The event loop groups are read at call time, so a connection created before
        // start() receives null groups.
        return peerConnections.computeIfAbsent(targetPeerId, tid -> {
            int port = portPool.allocate();
            log.info("[连接] 为对端 {} 分配端口: {}", tid, port);

            // Two callbacks are handed over: autoEnableProxyHandler creates the proxy handler for
            // this peer, and onPeerConnectionLost runs session cleanup and the delayed reconnect.
            return new PeerConnection(
                    peerId,
                    tid,
                    port,
                    natTraversalService,
                    eventLoopGroup,
                    serverEventLoopGroup,
                    connectionStats,
                    messageRouter,
                    onMessageCallback,
                    portPool,
                    natRefreshExecutor,
                    kcpHealthChecker,
                    this::autoEnableProxyHandler,  // 代理处理器按目标节点创建
                    this::onPeerConnectionLost  // 连接失效时清理代理会话 + 触发重连
            );
        });
    }

    /** 移除 PeerConnection 并关闭它 */
    private void removePeerConnection(String targetPeerId) {
        // Removal happens before shutdown, so a concurrent getOrCreatePeerConnection builds a new
        // instance instead of receiving the closing one.
        PeerConnection peer = peerConnections.remove(targetPeerId);
        if (peer != null) {
            peer.shutdown();
        }
    }

    /**
     * 设置待应用的连接密码（connectToPeer 前调用，MD5 在 connectToPeer 内被消费）
     */
    public void setConnectPassword(String connectPassword) {
        // Only the MD5 is kept. The next connectToPeer consumes it whatever the target, and an
        // empty or null password clears it.
        if (connectPassword != null && !connectPassword.isEmpty()) {
            this.pendingPasswordMd5 = P2pNetworkService.md5(connectPassword);
        } else {
            this.pendingPasswordMd5 = null;
        }
    }

    /**
     * 为指定对端更新密码缓存，传 null 或空串清除缓存
     */
    public void updatePeerPassword(String targetPeerId, String password) {
        // This cache is what requestRemoteNatInfo and its retries send, so a change takes effect
        // on the next NAT request.
        if (password != null && !password.isEmpty()) {
            String md5 = P2pNetworkService.md5(password);
            peerPasswordMd5Map.put(targetPeerId, md5);
            log.info("[密码更新] 已更新对端 {} 的密码MD5", targetPeerId);
        } else {
            peerPasswordMd5Map.remove(targetPeerId);
            log.info("[密码更新] 已清除对端 {} 的密码缓存", targetPeerId);
        }
    }

    /**
     * 连接到另一个对等节点（NAT穿透）— 用户主动发起
     */
    public void connectToPeer(String targetPeerId, String connectPassword) {
        // 用户主动发起连接，清除该对端的断开/离线标记（重新允许 NAT 请求与重试）
        manuallyDisconnected.remove(targetPeerId);
        // A user-initiated connect lifts both blocks; without this, requestRemoteNatInfo would
        // refuse to send for this peer.
        offlinePeers.remove(targetPeerId);

        // 解析密码MD5：显式传入 > pendingPasswordMd5（已是 MD5） > 空
        String effectiveMd5 = connectPassword != null && !connectPassword.isEmpty()
                ? P2pNetworkService.md5(connectPassword) : pendingPasswordMd5;

        // 密码MD5缓存，供后续 NAT 请求使用
        if (effectiveMd5 != null) {
            peerPasswordMd5Map.put(targetPeerId, effectiveMd5);
        }
        // The pending value is cleared even when an explicit password took precedence. Example:
        // setConnectPassword("x") followed by connectToPeer(id, "y") caches md5("y") and discards
        // md5("x").
        pendingPasswordMd5 = null; // 消费后清空

        // An existing connection is handled in one of three ways: reuse it if its KCP channel is
        // active, leave it alone if it is younger than 30 s, or rebuild it otherwise.
        PeerConnection existing = peerConnections.get(targetPeerId);

        if (existing != null) {
            // 如果已有活跃的 KCP 连接，直接复用（不重建）
            KcpChannelManager kcm = existing.getKcpChannelManager();
            // Reuse still re-sends the NAT request once local NAT is ready and supports punching;
            // pendingNatRequests suppresses the resend if a request is already outstanding.
            if (kcm != null && kcm.isChannelActive(targetPeerId)) {
                log.info("[连接] 对端 {} 的 PeerConnection 已存在且活跃，复用现有连接", targetPeerId);
                // 确保 NAT 信息就绪后请求远程 NAT 信息
                existing.ensureNatAndKcpReady().thenAccept(nat -> {
                    if (nat != null && nat.isSupportPunching()) {
                        requestRemoteNatInfo(targetPeerId);
                    }
                });
                return;
            }

            // KCP 未连接：创建时间不足 30 秒且未 shutdown，视为正在连接中，跳过
            if (!existing.isShutdown() && System.currentTimeMillis() - existing.getCreationTimeMillis() < 30_000) {
                log.info("[连接] 对端 {} 的 PeerConnection 正在建立中（创建{}ms），跳过重复连接请求",
                        targetPeerId, System.currentTimeMillis() - existing.getCreationTimeMillis());
                return;
            }

            log.info("[连接] 对端 {} 的 PeerConnection 已存在但不活跃（shutdown={}, age={}ms），重建",
                    targetPeerId, existing.isShutdown(), System.currentTimeMillis() - existing.getCreationTimeMillis());
            // Removing before shutdown ensures that getOrCreatePeerConnection below creates a
            // fresh instance with its own port.
            peerConnections.remove(targetPeerId);
            // 清理旧 NAT 请求标记，否则重建后的 NAT 请求会被当作重复请求跳过
            if (pendingNatRequests.remove(targetPeerId)) {
                log.info("[连接] 已清理对端 {} 的旧 NAT 请求标记（重建后重新发起）", targetPeerId);
            }
            // 异步关闭旧连接
            existing.getKcpChannelManager().stopHealthCheck();
            // Shutdown runs on a named throwaway thread so this caller is not blocked while the
            // old connection closes.
            Thread shutdownThread = new Thread(existing::shutdown, "peer-shutdown-" + targetPeerId);
            shutdownThread.start();
        }

        // connect() starts the connection; NAT detection follows asynchronously, and the remote
        // NAT request goes out only if the local NAT supports punching.
        PeerConnection peer = getOrCreatePeerConnection(targetPeerId);
        peer.connect();

        // NAT 探测
        peer.ensureNatAndKcpReady().thenAccept(nat -> {
            log.info("[连接] NAT就绪回调触发: target={}, nat={}, punching={}",
                    targetPeerId, nat != null ? nat.getNatType() : "null",
                    nat != null && nat.isSupportPunching());

            // 如果本地支持打洞，请求远程 NAT 信息
            if (nat != null && nat.isSupportPunching()) {
                requestRemoteNatInfo(targetPeerId);
            }
        }).exceptionally(e -> {
            log.error("[连接] NAT探测失败: target={}, error={}, 清理僵尸连接", targetPeerId, e.getMessage());
            PeerConnection deadPeer = peerConnections.remove(targetPeerId);
            if (deadPeer != null) {
                deadPeer.shutdown();
            }
            return null;
        });
    }

    /**
     * 清理对端连接（手动断开时调用）
     */
    public void cleanupPeerConnection(String targetPeerId) {
        // 标记为已断开，阻止后续 NAT 响应创建幽灵连接
        manuallyDisconnected.add(targetPeerId);
        // 移除 PeerConnection
        removePeerConnection(targetPeerId);
        // 移除统计信息
        connectionStats.remove(targetPeerId);
        // 清除密码MD5缓存
        peerPasswordMd5Map.remove(targetPeerId);
        // 清理 NAT 请求状态
        pendingNatRequests.remove(targetPeerId);
        log.info("[断开清理] 已清理对端 {} 的连接，端口已释放", targetPeerId);
    }

    /**
     * 判断到 targetPeerId 的 KCP 直连通道是否已活跃。
     */
    public boolean isDirectLinkReady(String targetPeerId) {
        // Returns false when no PeerConnection exists or when its KCP channel for this peer is
        // inactive; this check never creates a connection.
        PeerConnection peer = peerConnections.get(targetPeerId);
        return peer != null && peer.getKcpChannelManager().isChannelActive(targetPeerId);
    }

    /**
     * 描述到对端的链路形态，用于日志诊断（KCP 直连 vs 中继）。
     * 只读取已缓存状态，不触发任何连接。
     *
     * @return 如 "KCP直连(对端=ip:port)" / "RELAY(经中继服务器转发)" / "未建立(mode=...)"
     */
    public String describePeerLink(String targetPeerId) {
        // A known KCP remote address takes precedence over the recorded mode, so a stale RELAY
        // mode still reports a direct link; any exception becomes an "unknown" string, so
        // diagnostic logging never throws.
        try {
            ConnectionStats stats = connectionStats.get(targetPeerId);
            ConnectionMode mode = stats == null ? null : stats.getMode();
            PeerConnection peer = peerConnections.get(targetPeerId);
            if (peer != null) {
                KcpChannelManager kcm = peer.getKcpChannelManager();
                SocketAddress addr = kcm.getRemoteAddress(targetPeerId);
                if (addr != null) {
                    return "KCP直连(对端=" + addr + ")";
                }
            }
            if (mode == ConnectionMode.RELAY) {
                return "RELAY(经中继服务器转发)";
            }
            return "未建立(mode=" + mode + ")";
        } catch (Exception e) {
            return "未知(" + e.getMessage() + ")";
        }
    }

    /**
     * 清理离线对端的状态（检测到对端离线后调用）
     * <p>
     * 与 cleanupPeerConnection 的区别：
     * - 不标记 manuallyDisconnected（对端可能重新上线，需要允许后续NAT请求）
     * - 不清除 passwordMd5Map（保留密码缓存，对端重新上线后可恢复连接）
     *
     * @param targetPeerId 离线对端ID
     */
    public void cleanupPeerOnOffline(String targetPeerId) {
        // 清理 NAT 请求状态
        pendingNatRequests.remove(targetPeerId);
        // 标记该对端为离线，阻止后续 NAT 请求与重试
        offlinePeers.add(targetPeerId);
        // 从在线集合中移除
        onlinePeerIds.remove(targetPeerId);
        // 移除 PeerConnection
        removePeerConnection(targetPeerId);
        // 移除连接统计
        connectionStats.remove(targetPeerId);
        log.info("[离线清理] 对端 {} 离线，已清理连接（密码保留，等待重新上线后恢复）", targetPeerId);
    }

    /**
     * @return true 表示该对端已确认离线，等待重新上线后恢复
     */
    public boolean isPeerOffline(String peerId) {
        // The parameter shadows the peerId field; the lookup uses the argument.
        return offlinePeers.contains(peerId);
    }

    /**
     * 启动后台过期连接清理定时任务（由 start() 调用）
     */
    private void startStaleCleanup() {
        // Makes the call idempotent; stopStaleCleanup nulls the future so a later start() can
        // schedule again.
        if (staleCleanupFuture != null) return;
        // Fixed delay, not fixed rate: the next pass starts 60 s after the previous one ends, with
        // the first pass 60 s after start().
        staleCleanupFuture = kcpHealthChecker.scheduleWithFixedDelay(
                this::cleanupStaleConnections,
                STALE_CLEANUP_INTERVAL_SEC, STALE_CLEANUP_INTERVAL_SEC, TimeUnit.SECONDS);
        log.info("[后台清理] 启动成功，间隔 {}s", STALE_CLEANUP_INTERVAL_SEC);
    }

    /** 停止后台清理任务 */
    private void stopStaleCleanup() {
        if (staleCleanupFuture != null) {
            // cancel(false) lets a pass that is already running finish instead of interrupting it.
            staleCleanupFuture.cancel(false);
            staleCleanupFuture = null;
        }
    }

    /**
     * 后台清理：
     * - 两次运行间隔过长（系统休眠/唤醒）→ 退出进程重启
     * - KCP 不活跃：中继可用则降级 RELAY，否则清理该 PeerConnection
     * - KCP 活跃：ping 验证，成功标记 DIRECT；失败时中继可用则降级 RELAY，否则清理
     */
    private void cleanupStaleConnections() {
        long now = System.currentTimeMillis();

        // 检测系统休眠后唤醒（KCP 状态已不可信）
        long gap = now - lastCleanupTime;
        lastCleanupTime = now;
        if (gap > SLEEP_DETECT_MS) {
            log.warn("[休眠恢复] 检测到系统休眠/唤醒（间隔 {}s），KCP 状态不可信，即将重启...", gap / 1000);
            // Ends the JVM with status 0 one second later and skips the rest of this pass.
            kcpHealthChecker.schedule(() -> System.exit(0), 1, TimeUnit.SECONDS);
            return;
        }

        // 逐个对端验证，只清理不通的单个对端
        List<String> peerIds = new ArrayList<>(peerConnections.keySet());
        if (peerIds.isEmpty()) {
            return;
        }
        // Relay state is read once for the inactive-KCP branch; the ping branch reads it again,
        // because its result can arrive up to 5 s later.
        boolean relayActive = relayConnectionManager.isActive();

        peerIds.forEach(targetPeerId -> {
            PeerConnection peer = peerConnections.get(targetPeerId);
            if (peer == null) return;

            boolean kcpActive = peer.getKcpChannelManager().isChannelActive(targetPeerId);

            // 情况1：KCP 通道已失效
            if (!kcpActive) {
                if (relayActive) {
                    // KCP 不通但中继可用 → 走中继降级（不清理）
                    ConnectionStats stats = connectionStats.get(targetPeerId);
                    if (stats != null) {
                        stats.setMode(ConnectionMode.RELAY);
                    }
                    log.debug("[后台清理] {} KCP不活跃但中继可用，保持RELAY模式", targetPeerId);
                } else {
                    // KCP 和中继都不可用 → 清理
                    if (peerConnections.get(targetPeerId) == peer) {
                        log.info("[后台清理] KCP和中继均不可用，清理: {}", targetPeerId);
                        removePeerConnection(targetPeerId);
                        connectionStats.remove(targetPeerId);
                    }
                }
                return;
            }

            // 情况2：KCP 通道仍活跃 → ping 验证（带超时）
            peer.getKcpChannelManager().measureLatencyAsync(targetPeerId)
                    .orTimeout(PING_VERIFY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .thenAccept(latency -> {
                        ConnectionStats stats = connectionStats.get(targetPeerId);
                        if (stats != null) {
                            stats.setMode(ConnectionMode.DIRECT);
                        }
                    })
                    .exceptionally(e -> {
                        boolean relayOk = relayConnectionManager.isActive();
                        if (relayOk) {
                            // KCP ping 失败但中继可用 → 降级 RELAY
                            ConnectionStats stats = connectionStats.get(targetPeerId);
                            if (stats != null) {
                                stats.setMode(ConnectionMode.RELAY);
                            }
                            log.warn("[后台清理] {} KCP PING失败(type={}, msg={})，降级为RELAY模式",
                                    targetPeerId, e.getClass().getSimpleName(), e.getMessage());
                        } else {
                            // KCP ping失败 且 中继也不可用 → 清理
                            PeerConnection currentPeer = peerConnections.get(targetPeerId);
                            // The same identity guard applies here, because the ping callback runs
                            // later on another thread.
                            if (currentPeer == peer) {
                                log.info("[后台清理] KCP PING不通且中继不可用，清理: {}", targetPeerId);
                                removePeerConnection(targetPeerId);
                                connectionStats.remove(targetPeerId);
                            }
                        }
                        return null;
                    });
        });
    }

    /**
     * 发送数据到指定的目标节点
     * <p>
     * 最近 30 秒内有活动的对端优先走 KCP 直发，否则或直发失败时走中继。
     *
     * @param targetPeerId 目标节点ID
     * @param data 要发送的字节数据
     */
    public void sendData(String targetPeerId, byte[] data) {
        // Null and zero-length payloads are rejected with a warning before either path is tried.
        if (data == null || data.length == 0) {
            log.warn("Cannot send empty data");
            return;
        }
        PeerConnection peer = peerConnections.get(targetPeerId);
        ConnectionStats stats = connectionStats.get(targetPeerId);

        // lastActiveTime 超过 30s 视为可能已僵死，直接走中继
        boolean kcpRecent = peer != null && stats != null
                && System.currentTimeMillis() - stats.getLastActiveTime() < REUSE_MAX_IDLE_MS;
        // Short-circuit: a false return from peer.sendData falls through to the relay, and the
        // mode becomes DIRECT only when a KCP send succeeded.
        if (kcpRecent && peer.sendData(data)) {
            stats.setMode(ConnectionMode.DIRECT);
            if (data.length > 8192) {
                log.debug("🔍 [sendData] KCP直发: target={}, size={} bytes", targetPeerId, data.length);
            }
            return;
        }
        // KCP 不可用 → 走中继
        if (relayConnectionManager.sendDataViaRelay(targetPeerId, data)) {
            if (data.length > 128) {
                log.debug("🔍 [sendData] 降级中继转发: target={}, size={} bytes, kcpRecent={}", targetPeerId, data.length, kcpRecent);
            } else {
                log.debug("[发送] 数据通过中继转发: {} -> {}", peerId, targetPeerId);
            }
            return;
        }
        // When both paths fail, the loss is only logged; the caller gets no error.
        log.error("🔍 [sendData] 发送失败(KCP+中继均不可用): target={}, size={} bytes, kcpRecent={}, relayFallback=true", targetPeerId, data.length, kcpRecent);
    }

    /**
     * 仅通过 KCP 直连发送数据（不降级中继）
     *
     * @param targetPeerId 目标节点ID
     * @param data 要发送的字节数据
     * @return 是否成功发送（KCP 不可用时返回 false，不尝试中继）
     */
    public boolean sendDataViaKcpOnly(String targetPeerId, byte[] data) {
        // Unlike sendData, this method ignores lastActiveTime and tries the KCP channel regardless
        // of how long it has been idle.
        if (data == null || data.length == 0) {
            return false;
        }
        PeerConnection peer = peerConnections.get(targetPeerId);
        if (peer == null) {
            log.error("[KCP直发] 无对端连接: {}", targetPeerId);
            return false;
        }
        if (peer.sendData(data)) {
            ConnectionStats stats = connectionStats.get(targetPeerId);
            if (stats != null) {
                stats.setMode(ConnectionMode.DIRECT);
            }
            return true;
        }
        log.error("[KCP直发] KCP通道发送失败: {}", targetPeerId);
        return false;
    }

    /**
     * 仅通过中继发送数据（不尝试KCP直连），用于控制消息
     *
     * @param targetPeerId 目标节点ID
     * @param data 要发送的字节数据
     */
    public void sendDataViaRelayOnly(String targetPeerId, byte[] data) {
        // Relay failure is only logged; the caller cannot tell whether the message went out.
        if (data == null || data.length == 0) {
            return;
        }
        if (relayConnectionManager.sendDataViaRelay(targetPeerId, data)) {
            log.info("[发送] 控制消息通过中继发送: {} -> {}", peerId, targetPeerId);
        } else {
            log.error("[发送] 中继发送失败: {} -> {}", peerId, targetPeerId);
        }
    }

    /**
     * 请求远程节点的NAT信息（NAT穿透流程）
     */
    public void requestRemoteNatInfo(String targetPeerId) {

        // 检查目标peer是否已被手动断开（防止断开后NAT响应晚到，创建幽灵连接）
        if (manuallyDisconnected.contains(targetPeerId)) {
            // Three gates run in order: manual disconnect, confirmed offline, and an already
            // pending request; only the last one touches shared state.
            log.info("[NAT请求] 对端 {} 已被手动断开标记，跳过NAT请求", targetPeerId);
            return;
        }

        // 对端已确认离线：不再发起 NAT 请求
        if (offlinePeers.contains(targetPeerId)) {
            log.info("[NAT请求] 对端 {} 已确认离线，跳过NAT请求", targetPeerId);
            return;
        }

        // 防止重复发送 NAT 请求
        if (!pendingNatRequests.add(targetPeerId)) {
            log.info("[NAT请求] 对端 {} 已有待响应的NAT请求，跳过重复发送", targetPeerId);
            return;
        }

        // The request is sent even when no PeerConnection or local NatInfo exists yet; natInfo is
        // then null.
        PeerConnection peer = peerConnections.get(targetPeerId);
        NatInfo natInfo = peer != null ? peer.getLocalNatInfo() : null;

        // 优先从密码MD5缓存读取；缓存为空时通过 passwordResolver 从连接历史恢复
        String passwordMd5 = peerPasswordMd5Map.get(targetPeerId);
        // On a cache miss, the resolver's plain password is hashed and cached, so the retries and
        // later requests reuse the same MD5.
        if (passwordMd5 == null && passwordResolver != null) {
            String resolvedPassword = passwordResolver.apply(targetPeerId);
            if (resolvedPassword != null && !resolvedPassword.isEmpty()) {
                passwordMd5 = P2pNetworkService.md5(resolvedPassword);
                peerPasswordMd5Map.put(targetPeerId, passwordMd5);
                log.info("[NAT请求] 缓存为空，从连接历史恢复密码: target={}", targetPeerId);
            }
        }

        log.info("[NAT请求] 发送给中继: {} -> {}, natInfo={}, passwordMd5={}",
                peerId, targetPeerId, natInfo != null ? natInfo.getNatType() : "null",
                passwordMd5 != null ? "***" : "null");

        // Retry attempt 1 is scheduled right after this initial send and carries the same natInfo
        // and passwordMd5 values.
        relayConnectionManager.requestRemoteNatInfo(targetPeerId, natInfo, passwordMd5);

        // 设置超时重试：对端无响应时重发
        scheduleNatRetry(targetPeerId, natInfo, passwordMd5, 1);
    }

    /**
     * NAT请求超时重试（指数退避：3s, 6s, 12s，共3次重试后停止）
     * 收到 NAT_RESPONSE 后 pendingNatRequests 中的标记被移除，重试随之结束。
     */
    private void scheduleNatRetry(String targetPeerId, NatInfo natInfo, String passwordMd5, int attempt) {
        // Example: attempt 1 waits 3000 ms, 2 waits 6000, 3 waits 12000, and 4 waits 24000; after
        // an initial send at t=0, the resends go out at 3 s, 9 s and 21 s, and the flag is dropped
        // at 45 s.
        long delayMs = NAT_REQUEST_RETRY_DELAY_MS * (1L << (attempt - 1)); // 指数退避: 3s, 6s, 12s
        kcpHealthChecker.schedule(() -> {
            // A missing flag means a response arrived or a cleanup ran, and ends the chain
            // silently.
            if (!pendingNatRequests.contains(targetPeerId)) return; // 已收到NAT_RESPONSE或请求已被清理
            if (manuallyDisconnected.contains(targetPeerId)) {
                pendingNatRequests.remove(targetPeerId);
                return;
            }
            // When the relay is down, the chain ends and the flag is cleared, so a later request
            // can start a fresh chain once the relay returns.
            if (!relayConnectionManager.isActive()) {
                pendingNatRequests.remove(targetPeerId);
                return;
            }
            // 对端已确认离线则放弃重试
            if (offlinePeers.contains(targetPeerId)) {
                log.info("[NAT重试] 对端 {} 已确认离线，放弃重试", targetPeerId);
                pendingNatRequests.remove(targetPeerId);
                return;
            }
            // This check comes after the others, so attempt 4 only clears the flag and never
            // sends.
            if (attempt > NAT_REQUEST_MAX_RETRIES) {
                // 超过最大重试次数
                pendingNatRequests.remove(targetPeerId);
                log.warn("[NAT重试] 对端 {} 连续 {} 次无响应，停止重试（可能离线）", targetPeerId, NAT_REQUEST_MAX_RETRIES);
                return;
            }
            log.warn("[NAT重试] 第{}次重试请求: target={}, passwordMd5={}",
                    attempt, targetPeerId, passwordMd5 != null ? "***" : "null");
            // Resends reuse the values captured at the first send, so password or NAT changes made
            // later are not picked up by this chain.
            relayConnectionManager.requestRemoteNatInfo(targetPeerId, natInfo, passwordMd5);
            scheduleNatRetry(targetPeerId, natInfo, passwordMd5, attempt + 1);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * 远程被动方：确保 NAT 探测完成 + KCP 就绪，返回本地 NatInfo
     * <p>
     * 已有健康的 KCP 连接则复用，否则销毁旧 PeerConnection 并重建。
     *
     * @return 本地 NatInfo 的 CompletableFuture
     */
    public CompletableFuture<NatInfo> ensureNatAndKcpReadyForPeer(String targetPeerId) {
        // 对端正在连接，清除断开/离线标记
        manuallyDisconnected.remove(targetPeerId);
        // The passive side clears the blocks because the remote is actively connecting.
        offlinePeers.remove(targetPeerId);
        log.info("[远端被动方] 清除断开/离线标记: {}, offlinePeers剩余: {}", targetPeerId, offlinePeers.size());

        // 检查是否已有活跃 KCP 连接可复用
        PeerConnection existing = peerConnections.get(targetPeerId);
        // Reuse needs both an active channel and a healthy link within 30 s of idleness; failing
        // either check leads to a rebuild.
        if (existing != null
                && existing.getKcpChannelManager().isChannelActive(targetPeerId)
                && existing.getKcpChannelManager().isP2pConnectionHealthy(targetPeerId, REUSE_MAX_IDLE_MS)) {
            log.info("[远端被动方] 已存在真活 KCP 连接，复用现有 PeerConnection，跳过销毁重建: {}", targetPeerId);
            return existing.ensureNatAndKcpReady();
        }

        // 关闭旧连接再创建（仅在无真活连接时）
        PeerConnection old = peerConnections.remove(targetPeerId);
        if (old != null) {
            log.info("[远端被动方] 销毁旧 PeerConnection 并重建: {}", targetPeerId);
            old.getKcpChannelManager().stopHealthCheck();
            Thread shutdownThread = new Thread(old::shutdown, "peer-shutdown-" + targetPeerId);
            shutdownThread.start();
        }

        PeerConnection peer = getOrCreatePeerConnection(targetPeerId);
        return peer.ensureNatAndKcpReady();
    }

    /**
     * 处理 NAT_RESPONSE 消息（NAT穿透流程），交给对应 PeerConnection 处理
     */
    public void onNatResponseReceived(String targetPeerId, NatInfo remoteNatInfo, String localPeerId) {
        // 对端已响应，移除待处理标记，允许后续重新请求
        pendingNatRequests.remove(targetPeerId);

        // 检查是否已被手动断开（防止断开后NAT响应晚到，创建幽灵连接）
        if (manuallyDisconnected.contains(targetPeerId)) {
            log.debug("[NAT响应] 对端 {} 已被手动断开，忽略NAT响应", targetPeerId);
            return;
        }
        // The pending flag was cleared before the disconnect check, so even an ignored response
        // ends the retry chain. getOrCreatePeerConnection creates a connection if none exists,
        // which is why a manually disconnected peer is rejected first.
        PeerConnection peer = getOrCreatePeerConnection(targetPeerId);
        peer.onNatResponseReceived(remoteNatInfo, localPeerId);
    }

    /**
     * 被动方执行 NAT 打洞，交给对应 PeerConnection 处理
     *
     * @param remoteNatInfo 对端的 NAT 信息
     * @param localPeerId   本地 peerId
     */
    public void performNatHolePunching(String targetPeerId, NatInfo remoteNatInfo, String localPeerId) {
        // 检查是否已被手动断开（防止断开后打洞通知晚到，创建幽灵连接）
        if (manuallyDisconnected.contains(targetPeerId)) {
            log.info("[打洞通知] 对端 {} 已被手动断开，忽略打洞通知", targetPeerId);
            return;
        }
        // Like the NAT response path, this creates the PeerConnection on demand, so the disconnect
        // check above must run first.
        PeerConnection peer = getOrCreatePeerConnection(targetPeerId);
        peer.performNatHolePunching(remoteNatInfo, localPeerId);
    }

    /**
     * 通知 RelayConnectionManager 中继已断开
     */
    public void onRelayDisconnected() {
        relayConnectionManager.triggerRelayDisconnected();
    }

    /**
     * 收到中继心跳应答
     */
    public void onRelayHeartbeatAck() {
        relayConnectionManager.onHeartbeatAck();
    }

    /**
     * 手动强制重连中继：清除鉴权失败状态与重启标记后触发断开处理
     */
    public void forceRelayReconnect() {
        // handleRelayDisconnected returns early while the restarting flag is true or an auth
        // failure is recorded, so both are reset before the disconnect is triggered.
        clearAuthFailedReason();
        relayConnectionManager.getIsRestarting().set(false);
        log.info("[手动重连] 强制重置中继状态，准备重连...");
        onRelayDisconnected();
    }

    // ==================== 公共回调方法（供P2pClientHandler调用） ====================

    /**
     * 注册消息处理器（供外部调用）
     */
    public void registerMessageHandler(String handlerName, java.util.function.Consumer<byte[]> handler) {
        messageRouter.registerMessageHandler(handlerName, handler);
    }

    /**
     * 取消注册消息处理器
     */
    public void unregisterMessageHandler(String handlerName) {
        messageRouter.unregisterMessageHandler(handlerName);
    }

    /**
     * 注册本地代理服务器
     */
    public void registerProxyServer(int port, Stoppable proxyServer) {
        // Keyed by local port; stop() stops every registered server, and onPeerConnectionLost
        // closes sessions on those that are TcpProxyServer instances.
        localProxyServers.put(port, proxyServer);
    }

    /**
     * 取消本地代理服务器注册
     */
    public void unregisterProxyServer(int port) {
        localProxyServers.remove(port);
    }

    /**
     * 异步测量到对端的 RTT（经对端的 KcpChannelManager）
     */
    public CompletableFuture<Long> measureLatencyAsync(String targetPeerId) {
        // Returns an already failed future instead of throwing, so callers handle a missing peer
        // the same way as a failed ping.
        PeerConnection peer = peerConnections.get(targetPeerId);
        if (peer == null) {
            return CompletableFuture.failedFuture(new RuntimeException("无对端连接: " + targetPeerId));
        }
        return peer.getKcpChannelManager().measureLatencyAsync(targetPeerId);
    }

    // ==================== 连接池管理 ====================

    /**
     * 获取当前活跃连接数
     */
    public int getConnectedPeersCount() {
        // Counts stats entries that report active, not PeerConnection instances, so the two counts
        // can differ.
        return (int) connectionStats.values().stream()
                .filter(ConnectionStats::isActive)
                .count();
    }

    /**
     * 检查中继连接是否活跃（封装relayConnectionManager访问）
     */
    public boolean isRelayActive() {
        return relayConnectionManager.isActive();
    }

    /**
     * 发送消息到中继服务器（封装relayConnectionManager.sendMessage访问）
     */
    public void sendToRelay(P2pMessage msg) {
        relayConnectionManager.sendMessage(msg);
    }

    /**
     * 从 JSON 字节数组反序列化 NatInfo
     */
    public NatInfo deserializeNatInfo(byte[] data) {
        // Null or empty input yields null; malformed JSON is logged and also yields null.
        try {
            if (data == null || data.length == 0) return null;
            String json = new String(data, StandardCharsets.UTF_8);
            return GsonUtil.INSTANCE.fromJson(json, NatInfo.class);
        } catch (Exception e) {
            log.error("Failed to deserialize NatInfo: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取指定对端的 KcpChannelManager（无连接时返回 null）
     */
    public KcpChannelManager getKcpChannelManagerForPeer(String targetPeerId) {
        PeerConnection peer = peerConnections.get(targetPeerId);
        return peer != null ? peer.getKcpChannelManager() : null;
    }

    /**
     * 获取本地 NAT 信息（首个有 localNatInfo 的 PeerConnection）
     */
    public NatInfo getFirstAvailableNatInfo() {
        // ConcurrentHashMap iteration order is not defined, so this returns the local NatInfo of
        // any peer that has one, or null.
        return peerConnections.values().stream()
                .map(PeerConnection::getLocalNatInfo)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * 中继连接断开回调（由 RelayConnectionManager 触发）：异步关闭旧通道并重连中继
     */
    private void handleRelayDisconnected(RelayConnectionManager mgr) {
        // 正在重启时跳过
        if (relayConnectionManager.getIsRestarting().get()) {
            // A reconnect already in progress absorbs further disconnect events.
            return;
        }
        // 鉴权失败：不自动重连
        if (authFailedReason != null) {
            log.error("[中继断开] 鉴权失败，跳过自动重连: {}", authFailedReason);
            return;
        }
        log.warn("[中继断开] 正在清理并尝试重连中继服务器...");

        // 通知客户端即将重启
        if (onClientRestartingCallback != null) {
            // The restart callback fires synchronously before the reconnect task is queued.
            onClientRestartingCallback.accept(peerId);
        }

        // compareAndSet lets only one queued task perform the reconnect; the finally block clears
        // the flag even when reconnecting throws, so later disconnects can retry.
        natRefreshExecutor.execute(() -> {
            if (!relayConnectionManager.getIsRestarting().compareAndSet(false, true)) {
                return;
            }
            try {
                relayConnectionManager.stopHeartbeat();
                relayConnectionManager.closeChannel();
                // One second separates closing the old channel and opening the new one; each
                // reconnect gets a fresh P2pClientHandler.
                Thread.sleep(1000);
                P2pClientHandler messageHandler = new P2pClientHandler(this);
                relayConnectionManager.connectToRelay(messageHandler);
                log.info("[中继重连] 中继服务器连接已恢复");
            } catch (Exception e) {
                log.error("[中继重连失败] 无法恢复中继连接: {}", e.getMessage());
            } finally {
                relayConnectionManager.getIsRestarting().set(false);
            }
        });
    }

    /**
     * 接收中继服务器转发的消息
     */
    public void onMessageReceived(String sourcePeerId, byte[] data) {
        try {
            // Payloads under 128 bytes are logged as UTF-8 text, larger ones only by size.
            if (data.length < 128) {
                log.debug("Received small message from peer {} : {}", sourcePeerId, new String(data, StandardCharsets.UTF_8));
            } else {
                log.debug("Received large message from peer {} : {} bytes", sourcePeerId, data.length);
            }

            // 【流量统计】记录下载流量
            PeerConnection peer = peerConnections.get(sourcePeerId);
            // Everything arriving here came through the relay, so it counts as download traffic
            // for the sender and sets the sender's mode to RELAY.
            if (peer != null) peer.getKcpChannelManager().updateConnectionStats(sourcePeerId, data.length, false);
            ConnectionStats stats = connectionStats.get(sourcePeerId);
            if (stats != null) stats.setMode(ConnectionMode.RELAY);

            // 标记当前消息的来源，供 handler 路由使用
            setMessageSourcePeerId(sourcePeerId);
            boolean handled;
            try {
                handled = messageRouter.routeMessage(data);
            } finally {
                clearMessageSourcePeerId();
            }

            // Bytes no handler claimed go to onMessageCallback when one is set.
            if (!handled && onMessageCallback != null) {
                onMessageCallback.accept(data);
            }
        } catch (Exception e) {
            log.error("消息处理异常 (source={}, size={}): {}", sourcePeerId, data != null ? data.length : 0, e.getMessage(), e);
        }
    }

    /**
     * 收到 PROXY_ENABLE_HANDLER 后为来源对端创建代理处理器。
     * <p>
     * 格式：PROXY_ENABLE_HANDLER:sourcePeerId[:...:target[:callId]]，带 callId 时按社区服务处理。
     */
    private void handleEnableProxyHandler(byte[] data) {
        try {
            String message = new String(data, StandardCharsets.UTF_8);
            if (!message.startsWith("PROXY_ENABLE_HANDLER:")) return;

            // Limit 5 keeps any colons after the fourth field inside parts[4]. Examples:
            // "PROXY_ENABLE_HANDLER:A" gives key "A"; "PROXY_ENABLE_HANDLER:A:x" also gives key
            // "A" because parts[2] is never read; "PROXY_ENABLE_HANDLER:A:x:svc" gives key
            // "A:svc"; adding ":call9" makes it a community request with callId "call9".
            String[] parts = message.split(":", 5);
            if (parts.length < 2) return;

            String sourcePeerId = parts[1];
            // The claimed sender must match the relay-reported sender; when no sender is recorded
            // on this thread, any claim is accepted.
            if (!matchesMessageSource(sourcePeerId)) {
                log.warn("[代理处理器] PROXY_ENABLE_HANDLER 来源不一致，忽略: claimed={}, actual={}",
                        sourcePeerId, messageSourcePeerId.get());
                return;
            }

            // parts[3] = target，parts[4] = callId(社区服务,可选)
            String handlerKey = sourcePeerId;
            if (parts.length >= 4) {
                handlerKey = sourcePeerId + ":" + parts[3];
            }
            String callId = (parts.length >= 5 && !parts[4].isEmpty()) ? parts[4] : null;

            // 社区服务请求（带 callId）走单独的校验建连流程
            if (callId != null) {
                handleCommunityEnableProxyHandler(sourcePeerId, handlerKey, callId);
                return;
            }

            // The lock makes check-then-put atomic against autoEnableProxyHandler, the community
            // path and both removal paths, which use the same monitor.
            synchronized (proxyHandlers) {
                log.info("[代理处理器] 收到PROXY_ENABLE_HANDLER: source={}, key={}, 当前处理器数={}",
                    sourcePeerId, handlerKey, proxyHandlers.size());

                // key 带 target：已存在则不重复创建
                if (!handlerKey.equals(sourcePeerId)) {
                    if (proxyHandlers.containsKey(handlerKey)) {
                        log.info("[代理处理器] handler已存在，跳过重复创建: key={}", handlerKey);
                        return;
                    }
                    ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(this, sourcePeerId);
                    proxyHandlers.put(handlerKey, handler);
                } else {
                    // key 为 peerId：关闭旧的再创建
                    ProxyTCPRequestHandler oldHandler = proxyHandlers.remove(sourcePeerId);
                    if (oldHandler != null) {
                        try { oldHandler.shutdown(); } catch (Exception e) { log.warn("关闭旧处理器异常", e); }
                    }

                    ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(this, sourcePeerId);
                    proxyHandlers.put(sourcePeerId, handler);
                }
            }
        } catch (Exception e) {
            log.error("[代理处理器] 处理失败: {}", e.getMessage(), e);
        }
    }

    // ==================== 社区服务（Community） ====================

    /** Provider：同步做黑名单/并发/重复检查，再在专用线程池中按 callId 校验；
     *   校验通过才创建处理器并注册到 CommunitySessionManager，会话结束时关闭处理器。 */
    private void handleCommunityEnableProxyHandler(String sourcePeerId, String handlerKey, String callId) {
        // Each early return here leaves no state behind: no pending mark, no handler and no callId
        // entry.
        CommunitySessionManager mgr = CommunitySessionManager.getInstance();
        if (mgr == null) {
            log.warn("[社区] 会话管理器未就绪，忽略社区建连请求: key={}, call={}", handlerKey, callId);
            return;
        }
        // 黑名单快速拒绝
        if (mgr.isBlacklisted(sourcePeerId)) {
            log.warn("[社区] 拒绝黑名单调用方: peer={}, call={}", sourcePeerId, callId);
            return;
        }
        // 调用方并发上限
        if (!mgr.providerCanAccept(sourcePeerId)) {
            log.warn("[社区] 调用方并发已达上限，拒绝: peer={}, call={}", sourcePeerId, callId);
            return;
        }

        // A quick duplicate check under the lock; the verification task checks again before
        // inserting, because another path may add the key meanwhile.
        synchronized (proxyHandlers) {
            if (proxyHandlers.containsKey(handlerKey)) {
                log.info("[社区] handler 已存在，跳过重复创建: key={}", handlerKey);
                return;
            }
        }
        // 同一 handlerKey 的校验已在进行中则跳过
        if (!communityVerifyPending.add(handlerKey)) {
            log.info("[社区] 校验已在进行中，跳过重复请求: key={}", handlerKey);
            return;
        }

        communityVerifyExecutor.execute(() -> {
            try {
                // A null verification result means rejection; no handler is created for this
                // request.
                Map<String, Object> info = mgr.verifyProviderCall(callId);
                if (info == null) {
                    log.warn("[社区] 校验失败，不建立处理器: key={}, call={}", handlerKey, callId);
                    return;
                }
                // A missing or non-numeric providerPort becomes -1 and is rejected along with zero
                // and negative values.
                int providerPort = info.get("providerPort") instanceof Number n ? n.intValue() : -1;
                if (providerPort <= 0) {
                    log.warn("[社区] 服务端未返回有效端口，不建立处理器: key={}, call={}", handlerKey, callId);
                    return;
                }
                // 校验期间可能被拉黑，再查一次
                if (mgr.isBlacklisted(sourcePeerId)) {
                    log.warn("[社区] 校验期间调用方被拉黑，拒绝: peer={}, call={}", sourcePeerId, callId);
                    return;
                }
                // The handler is built outside the lock; if another path inserted the key first,
                // the new handler is shut down instead of overwriting the existing one.
                ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(this, sourcePeerId, providerPort);
                synchronized (proxyHandlers) {
                    if (proxyHandlers.containsKey(handlerKey)) {
                        handler.shutdown();
                        return;
                    }
                    proxyHandlers.put(handlerKey, handler);
                }
                // This entry marks the handler as a community handler: dispatch routes community
                // requests to it by callId and excludes it from the sender-prefix fallback.
                communityCallIds.put(handlerKey, callId);

                // 注册到会话管理器，会话结束时关闭处理器
                String serviceId = (String) info.get("serviceId");
                String serviceName = (String) info.get("serviceName");
                // Missing or wrongly typed pricing fields fall back to 0.0 and to the "traffic"
                // billing mode.
                double pricePerMb = info.get("pricePerMb") instanceof Number p ? p.doubleValue() : 0.0;
                String billingMode = info.get("billingMode") instanceof String bm ? bm : "traffic";
                double pricePerMinute = info.get("pricePerMinute") instanceof Number pm ? pm.doubleValue() : 0.0;
                // The session manager gets a close action, so ending the session removes and shuts
                // down this handler through shutdownProxyHandler.
                mgr.registerProviderSession(callId, sourcePeerId,
                        serviceId, serviceName,
                        pricePerMb,
                        billingMode,
                        pricePerMinute,
                        providerPort, handlerKey,
                        () -> shutdownProxyHandler(handlerKey));
                log.info("[社区] Provider 处理器已启用: key={}, call={}, 服务端口={}", handlerKey, callId, providerPort);
            } catch (Exception e) {
                log.warn("[社区] 异步校验异常: key={}, call={}, {}", handlerKey, callId, e.getMessage());
            } finally {
                communityVerifyPending.remove(handlerKey);
            }
        });
    }

    /** Provider：关闭指定 handler（会话结束/失活时调用） */
    public void shutdownProxyHandler(String handlerKey) {
        // The handler is removed under the lock but shut down outside it, so a slow shutdown does
        // not block other handler changes.
        ProxyTCPRequestHandler handler;
        synchronized (proxyHandlers) {
            handler = proxyHandlers.remove(handlerKey);
        }
        // Dropping the callId stops community requests from reaching this key, even when no
        // handler was registered under it.
        communityCallIds.remove(handlerKey);
        if (handler != null) {
            try {
                handler.shutdown();
                log.info("[代理处理器] 已关闭: key={}", handlerKey);
            } catch (Exception e) {
                log.warn("[代理处理器] 关闭异常: key={}, {}", handlerKey, e.getMessage());
            }
        }
    }

    /**
     * 收到 PROXY_DISABLE_HANDLER 后移除对应代理处理器。
     * <p>
     * 格式：PROXY_DISABLE_HANDLER:sourcePeerId[:target]；社区会话同时结束会话。
     */
    private void handleDisableProxyHandler(byte[] data) {
        try {
            String message = new String(data, StandardCharsets.UTF_8);
            if (!message.startsWith("PROXY_DISABLE_HANDLER:")) return;

            // Limit 3 keeps everything after the second colon as the target. Example:
            // "PROXY_DISABLE_HANDLER:A:svc" gives key "A:svc", while "PROXY_DISABLE_HANDLER:A"
            // gives key "A".
            String[] parts = message.split(":", 3);
            if (parts.length < 2) return;

            String sourcePeerId = parts[1];
            if (!matchesMessageSource(sourcePeerId)) {
                log.warn("[代理处理器] PROXY_DISABLE_HANDLER 来源不一致，忽略: claimed={}, actual={}",
                        sourcePeerId, messageSourcePeerId.get());
                return;
            }

            // parts[2] = target
            String handlerKey = sourcePeerId;
            if (parts.length >= 3) {
                handlerKey = sourcePeerId + ":" + parts[2];
            }

            // Unlike shutdownProxyHandler, shutdown runs while the lock is held.
            synchronized (proxyHandlers) {
                ProxyTCPRequestHandler handler = proxyHandlers.remove(handlerKey);
                if (handler != null) {
                    handler.shutdown();
                    log.info("[代理处理器] 已停用: key={}, 剩余处理器={}", handlerKey, proxyHandlers.size());
                }
            }
            // 社区会话：移除 callId 登记并结束会话
            String disCallId = communityCallIds.remove(handlerKey);
            if (disCallId != null) {
                CommunitySessionManager mgr = CommunitySessionManager.getInstance();
                if (mgr != null) mgr.endSession(disCallId, "consumer_disabled");
            }
        } catch (Exception e) {
            log.error("[代理处理器] 停用失败: {}", e.getMessage(), e);
        }
    }

    // ==================== 消息来源（sourcePeerId）追踪 ====================

    /** 设置当前消息来源，路由前调用 */
    public static void setMessageSourcePeerId(String sourcePeerId) {
        // Only onMessageReceived in this class sets this, always paired with
        // clearMessageSourcePeerId in a finally block.
        messageSourcePeerId.set(sourcePeerId);
    }

    /** 路由完毕后清理，避免线程池复用脏数据 */
    public static void clearMessageSourcePeerId() {
        messageSourcePeerId.remove();
    }

    /** 获取当前消息的来源peerId（仅在消息路由期间有值） */
    public static String getMessageSourcePeerId() {
        // Returns null outside a routing call on the current thread.
        return messageSourcePeerId.get();
    }

    /** 消息中声明的来源须与实际来源一致（实际来源已知时） */
    private static boolean matchesMessageSource(String claimedPeerId) {
        // Null counts as a match, so checks pass when the method runs without a recorded sender.
        String actual = messageSourcePeerId.get();
        return actual == null || actual.equals(claimedPeerId);
    }

    // ==================== sessionId → 归属 Handler 精确路由 ====================

    /** 登记 sessionId → handler，使分包能路由到该 handler */
    public void registerSessionOwner(String sessionId, ProxyTCPRequestHandler handler) {
        // Entries here take precedence over the sender-prefix fallback for request, data and close
        // fragments with this sessionId.
        sessionOwners.put(sessionId, handler);
    }

    /** 移除已结束会话的登记 */
    public void unregisterSessionOwner(String sessionId) {
        sessionOwners.remove(sessionId);
    }

    // ==================== 代理分包消息分发（按归属 handler 精确路由）====================
    //
    // 派发顺序：
    //   ① 社区请求（PROXY_REQUEST 带 callId）：只投递给登记了该 callId 的 handler
    //   ② sessionId 在 sessionOwners 中有登记：投递给所属 handler
    //   ③ 兜底：key 为 sourcePeerId 或以 "sourcePeerId:" 开头的第一个非社区、未关闭 handler

    /** PROXY_REQUEST 分包派发 */
    void dispatchProxyRequest(byte[] data) {
        // Reads the sender recorded by onMessageReceived; outside that call it is null, and then
        // only callId or sessionId routing can succeed.
        String sourcePeerId = messageSourcePeerId.get();
        // 社区请求按 callId 精确路由：仅投递给带匹配 callId 的会话 handler
        String callId = tryParseCallId(data);
        if (callId != null) {
            for (java.util.Map.Entry<String, String> e : communityCallIds.entrySet()) {
                if (callId.equals(e.getValue())) {
                    ProxyTCPRequestHandler h = proxyHandlers.get(e.getKey());
                    if (h != null && !h.isShutdown()) { h.handleProxyRequest(data); return; }
                }
            }
            // A community request with no live matching handler is dropped; it never falls through
            // to ordinary handlers.
            log.warn("[代理派发] 社区请求未找到匹配 handler: callId={}", callId);
            return;
        }
        String sessionId = tryParseSessionId(data);
        // A registered owner that has shut down is skipped, and the fallback below is tried
        // instead.
        ProxyTCPRequestHandler owner = sessionId != null ? sessionOwners.get(sessionId) : null;
        if (owner != null && !owner.isShutdown()) {
            owner.handleProxyRequest(data);
            return;
        }
        // 兜底：同 sourcePeerId 的第一个 handler
        // 社区服务 handler（靠 callId 路由）不参与兜底，避免普通请求误入计费会话
        for (java.util.Map.Entry<String, ProxyTCPRequestHandler> e : proxyHandlers.entrySet()) {
            String key = e.getKey();
            if (communityCallIds.containsKey(key)) continue;
            if (e.getValue().isShutdown()) continue;
            if (key.equals(sourcePeerId) || (sourcePeerId != null && key.startsWith(sourcePeerId + ":"))) {
                e.getValue().handleProxyRequest(data);
                return;
            }
        }
        log.warn("[代理派发] 未找到匹配的普通 handler: source={}, 活跃handler数={}", sourcePeerId, proxyHandlers.size());
    }

    /** DATA 分包派发：按 sessionId 查 owners 表 */
    void dispatchProxyData(byte[] data) {
        String sourcePeerId = messageSourcePeerId.get();
        // Same order as requests minus the callId step: the session owner first, then the first
        // non-community, non-shutdown handler whose key equals the sender or starts with the
        // sender plus ":".
        String sessionId = tryParseSessionId(data);
        ProxyTCPRequestHandler owner = sessionId != null ? sessionOwners.get(sessionId) : null;
        if (owner != null && !owner.isShutdown()) {
            owner.handleProxyData(data);
            return;
        }
        // 兜底：按 sourcePeerId 找同 peer 的任一活跃 handler
        for (java.util.Map.Entry<String, ProxyTCPRequestHandler> e : proxyHandlers.entrySet()) {
            String key = e.getKey();
            if (communityCallIds.containsKey(key)) continue; // 社区 handler 不参与兜底
            if (e.getValue().isShutdown()) continue;
            if (key.equals(sourcePeerId) || (sourcePeerId != null && key.startsWith(sourcePeerId + ":"))) {
                e.getValue().handleProxyData(data);
                return;
            }
        }
        log.warn("[代理派发] 没有匹配的 handler 处理续包: session={}, source={}", sessionId, sourcePeerId);
    }

    /** CLOSE 分包派发：按 sessionId 查 owners 表 */
    void dispatchProxyClose(byte[] data) {
        String sourcePeerId = messageSourcePeerId.get();
        // Close fragments use their own parser; a sessionId that is missing or unknown falls back
        // to the sender-prefix search.
        String sessionId = parseCloseSessionId(data);
        ProxyTCPRequestHandler owner = sessionId != null ? sessionOwners.get(sessionId) : null;
        if (owner != null && !owner.isShutdown()) {
            owner.handleProxyClose(data);
            return;
        }
        // 兜底：按 sourcePeerId 找同 peer 的任一活跃 handler
        for (java.util.Map.Entry<String, ProxyTCPRequestHandler> e : proxyHandlers.entrySet()) {
            String key = e.getKey();
            if (communityCallIds.containsKey(key)) continue; // 社区 handler 不参与兜底
            if (e.getValue().isShutdown()) continue;
            if (key.equals(sourcePeerId) || (sourcePeerId != null && key.startsWith(sourcePeerId + ":"))) {
                e.getValue().handleProxyClose(data);
                return;
            }
        }
        log.warn("[代理派发] 没有匹配的 handler 处理关闭消息: session={}, source={}", sessionId, sourcePeerId);
    }

    // ==================== 字节工具函数 ====================

    /** 解析 data 前缀的消息头（到第一个 ":\n" 为止） */
    private String parseHeader(byte[] data) {
        // Scans bytes for ':' directly followed by '\n' and returns the text before that colon.
        // Example: "PROXY_DATA:s1:\npayload" gives "PROXY_DATA:s1". A pair at position 0 or no
        // pair at all gives null.
        int headerEnd = -1;
        for (int i = 0; i < data.length - 1; i++) {
            if (data[i] == ':' && data[i + 1] == '\n') {
                headerEnd = i;
                break;
            }
        }
        if (headerEnd <= 0) return null;
        return new String(data, 0, headerEnd, StandardCharsets.UTF_8);
    }

    /** 从 PROXY_REQUEST 消息头提取 callId（第6段；非社区请求返回 null） */
    private String tryParseCallId(byte[] data) {
        try {
            String header = parseHeader(data);
            if (header == null || !header.startsWith("PROXY_REQUEST:")) return null;
            // Limit 6 puts everything after the fifth colon into parts[5]; headers with fewer
            // fields, or with an empty sixth field, yield null.
            String[] parts = header.split(":", 6);
            return (parts.length >= 6 && !parts[5].isEmpty()) ? parts[5] : null;
        } catch (Exception e) { return null; }
    }

    /** 从消息头提取 sessionId（第2段） */
    private String tryParseSessionId(byte[] data) {
        try {
            String header = parseHeader(data);
            if (header == null) return null;
            // Works for any header prefix; parts[1] is the sessionId. Example:
            // "PROXY_DATA:s1:extra" gives "s1".
            String[] parts = header.split(":");
            return (parts.length >= 2 && !parts[1].isEmpty()) ? parts[1] : null;
        } catch (Exception e) { return null; }
    }

    /** 从关闭消息提取 sessionId（只看前 64 字节中第一个冒号之后的部分） */
    private String parseCloseSessionId(byte[] data) {
        try {
            // Only the first 64 bytes are decoded; splitting at the first colon and trimming gives
            // the rest. Example: "PROXY_CLOSE:s1\n" gives "s1", but "PROXY_CLOSE:s1:x" gives
            // "s1:x", which then goes to the fallback search.
            int max = Math.min(data.length, 64);
            String head = new String(data, 0, max, StandardCharsets.UTF_8);
            String[] parts = head.split(":", 2);
            if (parts.length < 2) return null;
            String sid = parts[1].trim();
            return sid.isEmpty() ? null : sid;
        } catch (Exception e) { return null; }
    }

    /**
     * 为对端自动启用代理处理器（key = targetPeerId）
     * <p>
     * 已存在 handler 时不覆盖。
     *
     * @param targetPeerId 远端对等节点ID
     */
    public void autoEnableProxyHandler(String targetPeerId) {
        try {
            // Keyed by the bare peer id; an existing entry is kept, so this never replaces a
            // handler created from PROXY_ENABLE_HANDLER.
            synchronized (proxyHandlers) {
                // 已存在 handler 则不覆盖
                if (proxyHandlers.containsKey(targetPeerId)) {
                    return;
                }
                ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(this, targetPeerId);
                proxyHandlers.put(targetPeerId, handler);
            }
            log.info("代理处理器已自动启用: {} <- {}", peerId, targetPeerId);
        } catch (Exception e) {
            log.error("自动启用代理处理器失败: {}", e.getMessage(), e);
        }
    }

    /**
     * P2P 连接失效时的回调（由 PeerConnection 触发）
     * <p>
     * 1. 关闭本地 TcpProxyServer 上属于该对端的会话
     * 2. 5 秒后重建该对端的 P2P 连接
     * 3. 通知外部断开回调
     */
    private void onPeerConnectionLost(String targetPeerId) {
        // 已确认离线的对端：跳过重连，等待重新上线通知
        if (offlinePeers.contains(targetPeerId)) {
            log.info("[连接失效] 对端 {} 已标记为离线，跳过重复处理", targetPeerId);
            return;
        }

        log.warn("⚠️ [连接失效] 对端 {} 的 P2P 连接已断开，正在关闭代理会话并尝试重连...", targetPeerId);

        // 关闭所有本地代理服务器上属于该对端的会话
        localProxyServers.forEach((port, server) -> {
            try {
                if (server instanceof TcpProxyServer tcpProxy
                        && targetPeerId.equals(tcpProxy.getTargetPeerId())) {
                    log.info("\uD83D\uDD0C [连接失效] 关闭代理会话: port={}, target={}", port, targetPeerId);
                    tcpProxy.closeAllSessions();
                }
            } catch (Exception e) {
                log.warn("关闭代理服务器 {} 异常: {}", port, e.getMessage());
            }
        });

        // 延迟 5 秒后在调度线程中重新连接
        kcpHealthChecker.schedule(() -> {
            try {
                if (offlinePeers.contains(targetPeerId)) {
                    log.info("[自动重连] 对端 {} 已确认离线，等待 relay 检测到上线后再恢复", targetPeerId);
                    return;
                }
                // 清理旧连接并重新建立
                removePeerConnection(targetPeerId);
                log.info("[自动重连] 对端 {} 连接已失效，尝试重新建立 P2P 连接...", targetPeerId);
                PeerConnection peer = getOrCreatePeerConnection(targetPeerId);
                peer.connect();
                // 确保 NAT 探测完成，然后请求远程 NAT 信息
                peer.ensureNatAndKcpReady().thenAccept(nat -> {
                    if (nat != null && nat.isSupportPunching()) {
                        requestRemoteNatInfo(targetPeerId);
                    }
                });
                log.info("[自动重连] 已触发对端 {} 的重连流程", targetPeerId);
            } catch (Exception e) {
                log.error("[自动重连] 对端 {} 重连失败: {}", targetPeerId, e.getMessage(), e);
            }
        }, 5, TimeUnit.SECONDS);

        // 通知外部清理该对端的代理映射
        if (onPeerDisconnectedCallback != null) {
            try {
                onPeerDisconnectedCallback.accept(targetPeerId);
            } catch (Exception e) {
                log.error("[连接失效] 通知 P2pController 清理代理异常: {}", e.getMessage());
            }
        }
    }
}
