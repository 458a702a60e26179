/*
 * Manages one peer link over a single local UDP port: it detects NAT for that port, binds a
 * long-lived KCP server on it, and opens KCP client channels from the same port when hole punching
 * succeeds. NatPunchingService drives the punching and is handed three hooks from here: the
 * NAT-readiness future, the punch action kcpPunchHole, and a step that pre-registers the expected
 * remote address. That registration fills pendingConvs and addressToPeerId, which the server's
 * child initializer reads to pick a conv and peer id for each incoming session. Client and server
 * pipelines share a 4-byte length framing that falls back to raw pass-through. shutdown releases
 * channels, maps and the port.
 */
package cool.devtools.p2p.homep2p.client;

import cool.devtools.p2p.homep2p.model.ConnectionStats;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.nat.NatPunchingService;
import cool.devtools.p2p.homep2p.nat.NatTraversalService;

import io.jpower.kcp.netty.ChannelOptionHelper;
import io.jpower.kcp.netty.UkcpChannel;
import io.jpower.kcp.netty.UkcpChannelOption;
import io.jpower.kcp.netty.UkcpClientChannel;
import io.jpower.kcp.netty.UkcpServerChannel;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.UkcpServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 节点连接，负责NAT探测 + KCP连接建立+ 心跳机制
 * 每个端口对应一个独立的服务端
 */
@Slf4j
public class PeerConnection {

    /**
     * KCP tuning applied identically to server child channels and to punched client channels;
     * KCP_INTERVAL and KCP_RESEND go to nodelay, the rest become per-channel options.
     */
    private static final int KCP_MTU = 1300;
    private static final int KCP_SND_WND = 1024;
    private static final int KCP_RCV_WND = 1024;
    private static final int KCP_INTERVAL = 3;
    private static final int KCP_RESEND = 1;
    private static final int KCP_DEAD_LINK = 50;
    /**
     * Set on server child channels whose remote address is found in addressToPeerId, so handlers
     * on that channel can read the peer id from the channel itself.
     */
    private static final AttributeKey<String> PEER_ID_KEY = AttributeKey.valueOf("peerId");

    /** 打洞去重时间窗口（毫秒） */
    private static final long PUNCH_DEDUP_WINDOW_MS = 3000;

    // ========== 基础字段 ==========
    @Getter
    private final String localPeerId;
    @Getter
    private final String targetPeerId;
    @Getter
    private final int localPort;
    private final NatTraversalService natTraversalService;
    private final EventLoopGroup eventLoopGroup;
    private final EventLoopGroup serverEventLoopGroup;
    /**
     * Shared stats map keyed by peer id, also handed to the channel manager, message processor,
     * punching service and pipeline handlers; kcpPunchHole only updates an existing entry and
     * never creates one.
     */
    private final ConcurrentMap<String, ConnectionStats> connectionStats;
    private final MessageRouter messageRouter;
    private final Consumer<byte[]> onMessageCallback;
    /**
     * The pool that handed out localPort; shutdown returns the port here only after the server
     * channel is closed.
     */
    private final PortPool portPool;
    /**
     * Runs the blocking NAT detection and server bind in ensureNatAndKcpReady, and is also passed
     * to the channel manager.
     */
    private final ExecutorService natRefreshExecutor;
    private final ScheduledExecutorService kcpHealthChecker;
    private final Consumer<String> autoEnableProxyHandlerCallback;
    private final Consumer<String> onConnectionLostCallback;

    /**
     * Volatile so the detection task and startKcpServer, running on executor threads, see a
     * shutdown requested from another thread between their steps.
     */
    @Getter
    private volatile boolean shutdown;

    // ========== NAT & KCP 核心字段 ==========
    @Getter
    private NatInfo localNatInfo;
    /** 长期复用的KCP服务端通道 */
    private volatile Channel kcpServerChannel;
    /**
     * Owns the client channels keyed by peer id, their heartbeats and the health check; sendData,
     * shutdown and the punch path all go through it.
     */
    @Getter
    private final KcpChannelManager kcpChannelManager;
    private final NatPunchingService natPunchingService;

    /** KCP 消息处理器（统一处理客户端/服务端帧分发） */
    private final KcpMessageProcessor kcpMessageProcessor;

    /** 预期 KCP conv 注册表（服务端侧使用） */
    private final ConcurrentMap<InetSocketAddress, Integer> pendingConvs = new ConcurrentHashMap<>();

    /** 地址 → peerId 映射 */
    private final ConcurrentMap<InetSocketAddress, String> addressToPeerId = new ConcurrentHashMap<>();

    /** 上次打洞时间戳（用于去重判断） */
    private volatile long lastPunchTimeMillis = 0;

    /**
     * Wall-clock time this object was built, exposed only through the getter.
     */
    @Getter
    private final long creationTimeMillis = System.currentTimeMillis();

    /**
     * The channel manager is built first because both the message processor and the punching
     * service take it as an argument.
     */
    public PeerConnection(String localPeerId, String targetPeerId, int localPort,
                          NatTraversalService natTraversalService, EventLoopGroup eventLoopGroup,
                          EventLoopGroup serverEventLoopGroup,
                          ConcurrentMap<String, ConnectionStats> connectionStats, MessageRouter messageRouter,
                          Consumer<byte[]> onMessageCallback, PortPool portPool,
                          ExecutorService natRefreshExecutor, ScheduledExecutorService kcpHealthChecker,
                          Consumer<String> autoEnableProxyHandlerCallback,
                          Consumer<String> onConnectionLostCallback) {
        this.localPeerId = localPeerId;
        this.targetPeerId = targetPeerId;
        this.localPort = localPort;
        this.natTraversalService = natTraversalService;
        this.eventLoopGroup = eventLoopGroup;
        this.serverEventLoopGroup = serverEventLoopGroup;
        this.connectionStats = connectionStats;
        this.messageRouter = messageRouter;
        this.onMessageCallback = onMessageCallback;
        this.portPool = portPool;
        this.natRefreshExecutor = natRefreshExecutor;
        this.kcpHealthChecker = kcpHealthChecker;
        this.autoEnableProxyHandlerCallback = autoEnableProxyHandlerCallback;
        this.onConnectionLostCallback = onConnectionLostCallback;

        this.kcpChannelManager = new KcpChannelManager(
                localPeerId,
                eventLoopGroup,
                kcpHealthChecker,
                natRefreshExecutor,
                connectionStats
        );
        // Lost-connection events from the manager go to the same callback that each pipeline
        // handler receives.
        this.kcpChannelManager.setOnConnectionLostCallback(onConnectionLostCallback);

        // 初始化 KCP 消息处理器
        this.kcpMessageProcessor = new KcpMessageProcessor(
                localPeerId,
                kcpChannelManager,
                connectionStats,
                messageRouter,
                onMessageCallback
        );

        // The four hooks let the punching service ask for NAT readiness, run a punch, enable a
        // proxy handler, and register an expected remote address before punching.
        this.natPunchingService = new NatPunchingService(
                localPeerId, localPort, kcpChannelManager, connectionStats,
                this::ensureNatAndKcpReady,
                (tid, remoteAddr) -> {
                    // kcpPunchHole rethrows its failures; they are caught and logged here so they
                    // do not propagate into the punching service.
                    try {
                        kcpPunchHole(tid, remoteAddr);
                    } catch (Exception e) {
                        log.error("[{}] KCP打洞失败: {}", targetPeerId, e.getMessage(), e);
                    }
                },
                autoEnableProxyHandlerCallback,
                // 在打洞之前预注册地址映射关系
                (tid, remoteAddr) -> {
                    // Pre-registers the conv and peer id under the remote address, so if that
                    // address reaches the server before the client channel exists, initChannel can
                    // still assign the matching conv.
                    int convId = kcpChannelManager.calculateConvId(tid);
                    pendingConvs.put(remoteAddr, convId);
                    addressToPeerId.put(remoteAddr, tid);
                    log.debug("[{}] 已注册预期KCP连接: conv={}, addr={}", targetPeerId, convId, remoteAddr);
                }
        );

        log.info("[PeerConnection] 创建: {} -> {}，端口: {}",
                localPeerId, targetPeerId, localPort);
    }

    // ========== 核心公开方法 ==========

    /** 异步探测本地NAT信息并启动KCP服务端 */
    public CompletableFuture<NatInfo> ensureNatAndKcpReady() {
        // A fresh future per call; it is completed either on the fast path below or inside the
        // executor task.
        CompletableFuture<NatInfo> future = new CompletableFuture<>();

        // Fast path outside the lock: once detection has stored a result, later calls complete at
        // once without re-detecting or rebinding.
        if (localNatInfo != null) {
            future.complete(localNatInfo);
            return future;
        }

        natRefreshExecutor.execute(() -> {
            // Locking on this serialises concurrent detection tasks: a second task waits, then
            // finds localNatInfo set and completes with it, so detect-and-bind runs once until the
            // cached info is cleared.
            synchronized (this) {
                if (shutdown) {
                    log.info("[{}] PeerConnection 已关闭，跳过 NAT 探测", targetPeerId);
                    return;
                }
                if (localNatInfo != null) {
                    future.complete(localNatInfo);
                    return;
                }

                try {
                    log.info("[{}] 正在探测 NAT 信息（端口 {}）...", targetPeerId, localPort);
                    // localNatInfo is assigned before the KCP server starts. If startKcpServer
                    // fails to bind, the catch below clears it so the next call detects again.
                    localNatInfo = natTraversalService.detectNat(localPort);

                    // Second shutdown check, because detectNat can take long enough for shutdown
                    // to be called meanwhile; skipping startKcpServer avoids binding a port that
                    // is being released.
                    if (shutdown) {
                        log.info("[{}] PeerConnection 在 NAT 探测期间被关闭，跳过 KCP 启动", targetPeerId);
                        return;
                    }

                    // Logs only the first public port, or N/A when the NAT result carries no port
                    // array.
                    log.info("[{}] NAT 探测完成: {}，公网: {}:{}",
                            targetPeerId, localNatInfo.getNatType(), localNatInfo.getPublicIp(),
                            localNatInfo.getPublicPort() != null ? localNatInfo.getPublicPort()[0] : "N/A");

                    log.info("[{}] 正在启动 KCP 服务端（端口 {}）...",
                            targetPeerId, localPort);
                    // Throws IllegalStateException if the bind fails, which the catch below turns
                    // into an exceptional future.
                    startKcpServer();
                    future.complete(localNatInfo);
                } catch (Exception e) {
                    log.error("[{}] NAT/KCP 初始化失败: {}", targetPeerId, e.getMessage());
                    localNatInfo = null;
                    future.completeExceptionally(e);
                }
            }
        });
        return future;
    }

    /** 发起连接：仅处理 NAT/KCP 相关逻辑 */
    public void connect() {
        // 发起打洞连接
        natPunchingService.connectToPeer(targetPeerId);

        // 异步初始化 NAT 探测 + KCP 服务端
        ensureNatAndKcpReady().thenAccept(nat -> {
            if (nat != null && nat.isSupportPunching()) {
            }
        });
    }

    /** 关闭：彻底释放 KCP 通道 + 服务端 */
    public void shutdown() {
        // The flag is set first so any in-flight detection or bind task stops or closes its own
        // server channel.
        shutdown = true;
        log.info("[{}] 正在关闭 PeerConnection（端口 {}）...", targetPeerId, localPort);

        // Heartbeats are cancelled before the channels are closed, and the health check is stopped
        // last.
        kcpChannelManager.cancelAllHeartbeats();
        kcpChannelManager.closeAll();
        kcpChannelManager.stopHealthCheck();

        natPunchingService.shutdown();

        // Clearing the maps means any later server session gets no preset conv or peer id.
        pendingConvs.clear();
        addressToPeerId.clear();

        if (kcpServerChannel != null) {
            try {
                // Waiting for the close makes sure the UDP port is unbound before it goes back to
                // the pool below.
                kcpServerChannel.close().sync(); // 强制同步关闭
                log.debug("[{}] KCP 服务端已同步关闭，端口 {} 已释放", targetPeerId, localPort);
            } catch (Exception e) {
                log.debug("[{}] 关闭 KCP 服务端异常: {}", targetPeerId, e.getMessage());
            }
            kcpServerChannel = null;
        }

        // The port becomes available to other connections only after both client and server
        // channels have been closed.
        portPool.release(localPort);
        log.info("[{}] PeerConnection 已关闭，端口 {} 已释放", targetPeerId, localPort);
    }

    /**
     * 重连前重置 NAT/KCP 状态（P2P 专用）
     */
    public void resetForReconnect() {
        // Unlike shutdown, the flag stays false, the port is kept and the punching service stays
        // usable; only cached state and the server are dropped.
        log.info("[{}] 重连准备: 清除NAT缓存和打洞状态，关闭旧KCP服务端", targetPeerId);

        // Null forces the next ensureNatAndKcpReady to detect again and bind a new server; a zero
        // timestamp makes the first dedup check in kcpPunchHole pass.
        localNatInfo = null;
        lastPunchTimeMillis = 0;

        // Pending punch timeouts and in-progress markers are cleared so a new punch for the same
        // peer is not refused by addPunchingPeer.
        natPunchingService.cancelAllPendingTimeouts();
        natPunchingService.getPunchingPeers().clear();

        pendingConvs.clear();
        addressToPeerId.clear();

        // 关闭旧KCP服务端，重连后会重新创建
        if (kcpServerChannel != null) {
            try {
                // Synchronous close frees localPort so the rebuilt server can bind it again.
                kcpServerChannel.close().sync();
            } catch (Exception e) {
                log.debug("[{}] 关闭旧KCP服务端异常: {}", targetPeerId, e.getMessage());
            }
            kcpServerChannel = null;
        }

        // Removes the old client channel and its per-peer state for the target from the manager.
        kcpChannelManager.cleanupPeer(targetPeerId);
    }

    /**
     * Sends through the target's client channel in the manager and returns the manager's result.
     */
    public boolean sendData(byte[] data) { return kcpChannelManager.sendDataViaKcp(targetPeerId, data); }

    /** 外部回调：收到 NAT 响应后交给打洞服务处理 */
    public void onNatResponseReceived(NatInfo remoteNatInfo, String localPeerId) {
        // Passes the target id along with the caller's local id; the stored localPeerId field is
        // not used here.
        natPunchingService.handleNatResponse(targetPeerId, remoteNatInfo, localPeerId);
    }

    /** 外部回调：触发 KCP 打洞（由消息路由调用） */
    public void performNatHolePunching(NatInfo remoteNatInfo, String localPeerId) {
        natPunchingService.handlePunchNotify(targetPeerId, remoteNatInfo, localPeerId);
    }

    public NatPunchingService getNatPunchingService() { return natPunchingService; }

    // ========== 私有核心逻辑 ==========

    /** 长期复用的KCP服务端启动方法 */
    private void startKcpServer() {
        try{
            // Both this server and the client Bootstrap in kcpPunchHole bind localPort with
            // SO_REUSEADDR set, so the two can share the port whose NAT mapping was detected.
            UkcpServerBootstrap b = new UkcpServerBootstrap();
            b.group(serverEventLoopGroup).channel(UkcpServerChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new ChannelInitializer<UkcpChannel>() {
                        @Override
                        public void initChannel(UkcpChannel ch) {
                            // 1. 根据远端地址设置预期CONV和peerId
                            InetSocketAddress remote = ch.remoteAddress();
                            // Each new remote address creates a child channel; the conv is
                            // overridden only when that address, or one with the same IP, was
                            // registered beforehand.
                            if (remote != null) {
                                Integer conv = findConvByAddress(remote);
                                if (conv != null) {
                                    log.info("[{}] 服务端检测到预设连接: {}，CONV: {}", targetPeerId, remote, conv);
                                    ch.conv(conv);  // 设置动态CONV
                                }
                                String pId = findPeerIdByAddress(remote);
                                if (pId != null) {
                                    // The peer id is attached only when the address lookup
                                    // succeeds; unregistered senders get no attribute.
                                    ch.attr(PEER_ID_KEY).set(pId);
                                }
                            }

                            // 2. 初始化Pipeline
                            ch.pipeline()
                                    .addLast(new KcpFrameDecoder())
                                    .addLast(new KcpFrameEncoder())
                                    .addLast(new KcpServerChannelHandler(kcpChannelManager, kcpMessageProcessor, connectionStats, onConnectionLostCallback));
                        }
                    });
            // 配置参数
            ChannelOptionHelper.nodelay(b, true, KCP_INTERVAL, KCP_RESEND, true)
                    .childOption(UkcpChannelOption.UKCP_MTU, KCP_MTU)
                    .childOption(UkcpChannelOption.UKCP_SND_WND, KCP_SND_WND)
                    .childOption(UkcpChannelOption.UKCP_RCV_WND, KCP_RCV_WND)
                    .childOption(UkcpChannelOption.UKCP_DEAD_LINK, KCP_DEAD_LINK)
                    .childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 2 * 1024 * 1024)
                    .childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024);

            // The bind blocks the calling thread, which is the natRefreshExecutor task. A failure
            // is rethrown, so the caller's future fails and kcpServerChannel stays null.
            ChannelFuture f = b.bind(localPort).sync();
            this.kcpServerChannel = f.channel();
            // shutdown() during the bind found no channel to close, so the new one is closed here
            if (shutdown) {
                f.channel().close().sync();
                kcpServerChannel = null;
                return;
            }
            log.info("[{}] KCP 服务端已启动，端口: {}", targetPeerId, localPort);
        } catch (Exception e) {
            log.error("[{}] 启动 KCP 服务端失败（端口 {}）: ", targetPeerId, localPort, e);
            // Bind failures and failures while closing after a late shutdown both surface as this
            // IllegalStateException.
            throw new IllegalStateException("启动 KCP 服务端失败（端口 " + localPort + "）", e);
        }
    }

    /** KCP P2P打洞，直连后绕过信令服务器（增强去重逻辑） */
    private void kcpPunchHole(String tid, InetSocketAddress remoteAddr) throws Exception {
        // Worked example of the first dedup: with an active channel and the last successful punch
        // 1200 ms ago, 1200 < 3000 and the call returns; at 3500 ms it continues and replaces the
        // active channel. The timestamp is kept per PeerConnection, not per tid.
        UkcpChannel existingChannel = kcpChannelManager.getChannel(tid);
        long elapsed = System.currentTimeMillis() - lastPunchTimeMillis;

        // 去重1：存在活跃通道且重试窗口内，跳过
        if (existingChannel != null && existingChannel.isActive() && elapsed < PUNCH_DEDUP_WINDOW_MS) {
            log.info("[{}] KCP通道已活跃（{}ms前打洞），跳过重复打洞: {}", targetPeerId, elapsed, tid);
            return;
        }

        // 去重2：调用去重方法，false则跳过
        boolean added = natPunchingService.addPunchingPeer(tid);
        // The marker blocks parallel punches for the same tid; it is removed in the finally block,
        // so a failed punch does not leave it set.
        if (!added) {
            log.debug("[{}] 节点正在打洞中，跳过重复请求", targetPeerId);
            return;
        }

        try {
            int dynamicConvId = kcpChannelManager.calculateConvId(tid);
            String remoteIp = remoteAddr.getAddress().getHostAddress();
            int remotePort = remoteAddr.getPort();

            // Registered again here so the server side finds the conv even when the
            // pre-registration hook did not run for this address.
            pendingConvs.put(remoteAddr, dynamicConvId);
            addressToPeerId.put(remoteAddr, tid);

            log.info("[{}] 开始 KCP P2P 打洞: {}:{}, conv: {}, 本地端口: {}",
                    targetPeerId, remoteIp, remotePort, dynamicConvId, localPort);

            // 关闭旧通道
            if (existingChannel != null) {
                try {
                    // Closing the old channel first releases its binding on localPort before a new
                    // client channel binds the same port; close errors are ignored.
                    existingChannel.close();
                } catch (Exception ignored) {
                }
                kcpChannelManager.removeChannel(tid);
                log.info("[{}] 已关闭旧 KCP 通道", targetPeerId);
            }

            // The client binds localPort, so outgoing packets leave from the port whose public
            // mapping detectNat measured.
            Bootstrap b = new Bootstrap();
            b.group(eventLoopGroup)
                    .channel(UkcpClientChannel.class)
                    .localAddress(localPort)
                    .handler(new ChannelInitializer<UkcpChannel>() {
                        @Override
                        protected void initChannel(UkcpChannel ch) {
                            // 使用按目标节点计算的动态CONV
                            ch.conv(dynamicConvId);
                            ch.pipeline()
                                    .addLast(new KcpFrameDecoder())
                                    .addLast(new KcpFrameEncoder())
                                    .addLast(new KcpClientChannelHandler(localPeerId, tid, remoteIp, remotePort,
                                            dynamicConvId, kcpChannelManager, kcpMessageProcessor, connectionStats, onConnectionLostCallback));
                        }
                    });
            ChannelOptionHelper.nodelay(b, true, KCP_INTERVAL, KCP_RESEND, true)
                    .option(UkcpChannelOption.UKCP_MTU, KCP_MTU)
                    .option(UkcpChannelOption.UKCP_SND_WND, KCP_SND_WND)
                    .option(UkcpChannelOption.UKCP_RCV_WND, KCP_RCV_WND)
                    .option(UkcpChannelOption.UKCP_DEAD_LINK, KCP_DEAD_LINK)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 2 * 1024 * 1024)
                    .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 1 * 1024 * 1024);

            // On a thread outside the channel's event loop the call waits for the connect to
            // finish; on the event loop it does not wait, so the channel may still be connecting
            // when it is stored below.
            ChannelFuture f = b.connect(remoteIp, remotePort);
            // 避免在EventLoop中执行sync()自阻塞
            if (!f.channel().eventLoop().inEventLoop()) {
                f.sync();
            }
            UkcpChannel kcpChannel = (UkcpChannel) f.channel();

            // Stored under tid so sendData and heartbeats find it; this replaces the entry removed
            // above.
            kcpChannelManager.putChannel(tid, kcpChannel);

            ConnectionStats stats = connectionStats.get(tid);
            if (stats != null) {
                stats.setActive(true);
                stats.setLastActiveTime(System.currentTimeMillis());
            }

            log.info("[{}] KCP P2P 打洞成功！本地端口: {} → 对端地址: {}:{}（后续数据直连）",
                    targetPeerId, localPort, remoteIp, remotePort);

            // Only a successful punch updates the timestamp, so failures never start the dedup
            // window.
            lastPunchTimeMillis = System.currentTimeMillis();
            // The heartbeat starts only after the channel is stored, because it looks the channel
            // up by tid.
            kcpChannelManager.startKcpHeartbeatTask(tid);
        } catch (Exception e) {
            log.error("[{}] KCP P2P 打洞失败: ", targetPeerId, e);
            // Rethrown after logging; the lambda passed to the punching service catches and logs
            // it again.
            throw e;
        } finally {
            // 在finally中移除打洞标记，确保无论成功失败都清理
            natPunchingService.removePunchingPeer(tid);
        }
    }

    /** 从地址反向查找 peerId */
    private String findPeerIdByAddress(InetSocketAddress remote) {
        // Exact address first, then the first entry with the same IP in map iteration order.
        // Example: registered host A port 5000, packet from host A port 5001 after the NAT
        // remapped it; the exact lookup misses and the IP scan returns A's peer id.
        if (remote == null) return null;
        String remoteIp = remote.getAddress().getHostAddress();
        // 优先精确匹配
        String pid = addressToPeerId.get(remote);
        if (pid != null) return pid;
        // 降级：遍历匹配IP
        for (Map.Entry<InetSocketAddress, String> entry : addressToPeerId.entrySet()) {
            if (entry.getKey().getAddress().getHostAddress().equals(remoteIp)) {
                return entry.getValue();
            }
        }
        return null;
    }

    // ========== 内部工具 ==========

    /** 服务端侧：根据地址查找预期conv */
    private Integer findConvByAddress(InetSocketAddress remote) {
        // Same two-step lookup as findPeerIdByAddress, over pendingConvs. With two registrations
        // sharing one IP, the fallback returns whichever the iteration reaches first.
        if (remote == null) return null;
        String remoteIp = remote.getAddress().getHostAddress();

        // 优先精确匹配地址+端口
        Integer conv = pendingConvs.get(remote);
        if (conv != null) return conv;

        // 降级：仅匹配IP（可能有多个端口）
        for (Map.Entry<InetSocketAddress, Integer> entry : pendingConvs.entrySet()) {
            if (entry.getKey().getAddress().getHostAddress().equals(remoteIp)) {
                return entry.getValue();
            }
        }
        return null;
    }

    // ========== 内部帧编解码器 ==========

    /**
     * 入站帧编解码器：4字节大端长度（不含自身）+ 数据。
     * 读到合法帧时调用 fireChannelRead，数据不足时等待；长度非法时透传全部累积数据。
     * 兼容处理：当对端不使用帧头格式时，自动切换为透传模式。
     */
    private static class KcpFrameDecoder extends ChannelInboundHandlerAdapter {
        /**
         * Each pipeline gets its own decoder instance, so this buffer holds partial frames for
         * exactly one channel.
         */
        private ByteBuf accumulator = Unpooled.buffer();
        /** 对端是否使用帧头协议：初始false=尝试帧解析，首次检测到协议不匹配后切换为直接透传 */
        private volatile boolean peerUsesRawProtocol = false;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Messages that are not ByteBuf pass through untouched.
            if (!(msg instanceof ByteBuf buf)) {
                ctx.fireChannelRead(msg);
                return;
            }
            // 已切换为透传模式：后续数据不再按帧头解析
            if (peerUsesRawProtocol) {
                // In raw mode the incoming buffer is forwarded as is, so ownership moves
                // downstream without a copy.
                ctx.fireChannelRead(buf);
                return;
            }
            // Bytes are copied into the accumulator, so the incoming buffer can be released
            // immediately.
            accumulator.writeBytes(buf);
            buf.release();

            // Four bytes are needed before a length header can be read; fewer stay buffered until
            // the next read.
            while (accumulator.readableBytes() >= 4) {
                // Marking lets the header be unread when the frame is incomplete or turns out not
                // to be a header.
                accumulator.markReaderIndex();
                int len = accumulator.readInt();
                // 长度异常 → 对端不使用帧头协议，直接透传全部累积数据（带日志便于诊断）
                if (len <= 0 || len > 1024 * 1024) {
                    accumulator.resetReaderIndex();
                    byte[] rawData = new byte[accumulator.readableBytes()];
                    accumulator.readBytes(rawData);
                    // Clearing drops the forwarded bytes so they are not decoded again.
                    accumulator.clear();
                    if (!peerUsesRawProtocol) {
                        peerUsesRawProtocol = true;
                        log.info("[帧解码] 检测到对端使用未封帧协议，自动切换兼容模式");
                    }
                    ctx.fireChannelRead(Unpooled.wrappedBuffer(rawData));
                    break;
                }
                // 数据不足，等待更多数据（不释放内部累积数据）
                if (accumulator.readableBytes() < len) {
                    accumulator.resetReaderIndex();
                    break;
                }
                // 完整帧，读取并 fire（readRetainedSlice 引用计数 +1）
                ByteBuf frame = accumulator.readRetainedSlice(len);
                ctx.fireChannelRead(frame);
            }

            // When every byte was consumed, clearing resets both indices so the buffer's capacity
            // is reused instead of growing.
            if (accumulator.refCnt() > 0 && accumulator.readableBytes() == 0) {
                accumulator.clear();
            }
        }

        /** 返回对端是否使用未封帧协议（供编码器判断） */
        boolean isPeerRawProtocol() { return peerUsesRawProtocol; }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Releases partial-frame bytes when the channel goes inactive; the null assignment
            // stops a second release.
            if (accumulator != null && accumulator.refCnt() > 0) {
                accumulator.release();
                accumulator = null;
            }
            super.channelInactive(ctx);
        }
    }

    /**
     * 出站帧编码器：4字节大端长度（不含自身）+ 数据。
     * 读取 ByteBuf 内容后立即释放原始 ByteBuf 并创建新 ByteBuf。
     * 自动检测对端是否使用未封帧协议（通过 KcpFrameDecoder.isPeerRawProtocol），
     * 若对端不使用帧头则发送原始数据。
     */
    @ChannelHandler.Sharable
    private static class KcpFrameEncoder extends ChannelOutboundHandlerAdapter {
        /**
         * Stateless, hence Sharable; raw mode is decided per write by asking this pipeline's
         * decoder.
         */
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof ByteBuf buf) {
                int len = buf.readableBytes();
                if (len > 0) {
                    KcpFrameDecoder decoder = ctx.pipeline().get(KcpFrameDecoder.class);
                    if (decoder != null && decoder.isPeerRawProtocol()) {
                        // 降级模式：对端不使用帧头，直接转发
                        ctx.write(buf, promise);
                        return;
                    }
                    byte[] framed = new byte[4 + len];
                    // Big-endian length without the header itself. Example: len 300 gives bytes
                    // 0x00, 0x00, 0x01, 0x2C followed by 300 payload bytes.
                    framed[0] = (byte) (len >>> 24);
                    framed[1] = (byte) (len >>> 16);
                    framed[2] = (byte) (len >>> 8);
                    framed[3] = (byte) (len);
                    buf.readBytes(framed, 4, len);
                    // The payload has been copied into framed, so the original buffer is released
                    // here instead of by a later handler.
                    buf.release();
                    ctx.write(Unpooled.wrappedBuffer(framed), promise);
                } else {
                    // Empty writes are released and sent as an empty buffer with no header, since
                    // a zero-length header would make the peer's decoder switch to raw mode.
                    buf.release();
                    ctx.write(Unpooled.EMPTY_BUFFER, promise);
                }
            } else {
                // Non-ByteBuf messages go out unframed.
                ctx.write(msg, promise);
            }
        }
    }

}
