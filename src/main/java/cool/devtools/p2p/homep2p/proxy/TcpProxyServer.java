/*
 * Accepts TCP connections on a loopback port, relays each one to a peer through the P2P client,
 * and writes the peer's replies back to the matching local socket. Each accepted channel becomes a
 * session keyed by its short channel ID. For each session the handler sends a probe, classifies
 * the first chunk as HTTP or binary, and buffers HTTP requests until the headers and body are
 * complete. Each request then goes out as one PROXY_REQUEST packet, or as a PROXY_REQUEST followed
 * by PROXY_DATA chunks. Replies come back through a message handler registered under a
 * port-specific name and are matched to sessions by the ID in their header. Per-session state
 * lives in concurrent maps shared by Netty worker threads, the P2P callbacks and two daemon
 * sweeper threads, and a closed session stays in them for about two seconds before the sweeper
 * removes it.
 */
package cool.devtools.p2p.homep2p.proxy;

import cool.devtools.p2p.homep2p.client.KcpChannelManager;
import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.common.Stoppable;
import cool.devtools.p2p.homep2p.community.CommunitySessionManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * TCP代理服务器
 * 功能：监听本地端口，将TCP连接通过P2P KCP转发到对端
 * 使用场景：本地telnet 127.0.0.1:6600，通过P2P连接到远程服务
 */
@Slf4j
public class TcpProxyServer implements Stoppable {
    // 配置
    @Getter private final int localPort; // 本地端口
    @Getter private final String targetPeerId; // 目标对端PeerId
    @Getter private final int targetPort; // 目标对端端口
    @Getter private final P2pClient p2pClient; // 通过P2pClient使用P2P连接
    @Getter private final String callId; // callId（社区模式下非null）

    // 消息类型定义  
    public static final String TCP_PROXY_REQUEST = "tcp-proxy-request";  
    public static final String TCP_PROXY_RESPONSE = "tcp-proxy-response";
    // TCP 服务相关
    @Getter private EventLoopGroup bossGroup;
    @Getter private EventLoopGroup workerGroup;
    /**
     * Set only by start(); until then these are null, which is why stop() checks each one before
     * closing it.
     */
    @Getter private Channel serverChannel;

    // 会话管理：每个本地TCP连接对应一个会话
    @Getter private final ConcurrentHashMap<String, ProxySession> sessions = new ConcurrentHashMap<>();

    // 请求ID生成器(每个session一个)
    @Getter private final ConcurrentHashMap<String, AtomicLong> sessionRequestIds = new ConcurrentHashMap<>();

    // 响应序列号缓冲区(每个请求一个)
    @Getter private final ConcurrentHashMap<String, ResponseSequenceBuffer> responseSequenceBuffers = new ConcurrentHashMap<>();

    // 延迟删除机制：记录待关闭的session
    @Getter private final ConcurrentHashMap<String, Long> pendingCloseSessions = new ConcurrentHashMap<>();
    /**
     * Used as a strict lower bound: a session is removed once more than 2000 ms have passed since
     * channelInactive recorded it. Because the sweeper wakes every 500 ms, removal lands roughly
     * 2.0 to 2.5 s after the local socket closed. Until then the session ID still resolves, so
     * late responses for it are logged as belonging to a closing session rather than dropped as
     * foreign.
     */
    private static final long SESSION_CLOSE_DELAY_MS = 2000L; // 延迟2秒后真正删除session

    // 协议类型标记
    enum ProtocolType { HTTP, BINARY }
    /**
     * Filled once per session from its first received chunk and never re-evaluated, so a
     * connection that starts with non-HTTP bytes stays BINARY for its whole life; entries are
     * removed only by the session sweeper.
     */
    @Getter private final ConcurrentHashMap<String, ProtocolType> sessionProtocols = new ConcurrentHashMap<>();

    // HTTP请求缓冲区：用于合并跨多个TCP包的HTTP请求
    @Getter private final ConcurrentHashMap<String, ByteArrayOutputStream> requestBuffers = new ConcurrentHashMap<>();
    /**
     * Holds the time of the last chunk appended to each session's request buffer; the
     * request-buffer cleaner iterates this map, and removing an entry here is what also drops the
     * matching buffer.
     */
    @Getter private final ConcurrentHashMap<String, Long> requestBufferTimestamps = new ConcurrentHashMap<>();
    /**
     * Volatile because stop() writes it while the two sweeper loops and the KCP wait thread read
     * it on their own threads.
     */
    @Getter private volatile boolean stopped = false;
    @Getter private Thread requestBufferCleanerThread;
    @Getter private Thread sessionCloseCleanerThread;
    /**
     * Measured from the last appended chunk, not the first, so a slow upload that keeps sending
     * stays buffered.
     */
    private static final long REQUEST_BUFFER_TIMEOUT_MS = 30000L; // 30秒超时

    /**
     * Non-community mode: callId is null, so no traffic is recorded and probe and request headers
     * carry no callId field.
     */
    public TcpProxyServer(int localPort, String targetPeerId, int targetPort, P2pClient p2pClient) {
        this(localPort, targetPeerId, targetPort, p2pClient, null);
    }

    public TcpProxyServer(int localPort, String targetPeerId, int targetPort, P2pClient p2pClient, String callId) {
        this.localPort = localPort;
        this.targetPeerId = targetPeerId;
        this.targetPort = targetPort;
        this.p2pClient = p2pClient;
        // An empty string is stored as null, so every community-mode branch below only has to test
        // for null.
        this.callId = (callId != null && !callId.isEmpty()) ? callId : null;
    }

    /**
     * 启动TCP代理服务器
     */
    public void start() throws InterruptedException {
        // One thread accepts connections; four threads perform socket I/O and run
        // ProxyServerHandler, including the chunk-sending loop in channelRead0.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(4);
        ServerBootstrap bootstrap = new ServerBootstrap();
        // The write-buffer water marks decide when a client channel reports isWritable() as false:
        // it turns false above 8 MiB of queued outbound bytes and turns true again only after the
        // queue drains below 4 MiB.
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_RCVBUF, 256 * 1024)
                .childOption(ChannelOption.SO_SNDBUF, 256 * 1024)
                .childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 8 * 1024 * 1024)
                .childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 4 * 1024 * 1024)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // A new handler per accepted connection is required because the handler
                        // keeps that connection's sessionId in a field.
                        ch.pipeline().addLast(new ProxyServerHandler());
                    }
                });
        // Binding to the loopback address means only processes on this machine can connect. sync()
        // blocks until the bind finishes and rethrows a bind failure, such as a port already in
        // use, before the P2P handlers and sweeper threads are started.
        ChannelFuture future = bootstrap.bind(InetAddress.getLoopbackAddress(), localPort).sync();
        serverChannel = future.channel();

        log.info("✅ TCP代理服务器已启动: 本地端口={} -> 对端={}:{}", localPort, targetPeerId, targetPort);

        // 检查P2P连接，不可用则立即触发重连
        checkAndEnsureKcpConnection();

        // 启动P2P响应处理
        setupP2pResponseHandler();

        // 启动请求缓冲清理线程（清理超时的HTTP请求缓冲）
        startRequestBufferCleaner();

        // 启动Session延迟删除清理线程
        startSessionCloseCleaner();
    }

    /**
     * 启动请求缓冲清理线程
     * 清理超时的HTTP请求缓冲
     */
    private void startRequestBufferCleaner() {
        // Sweeps stale HTTP request buffers so a client that sends only part of a request cannot
        // hold its buffer forever; it runs until stop() sets stopped or interrupts the thread.
        requestBufferCleanerThread = new Thread(() -> {
            while (!stopped && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(5000); // 每5秒检查一次

                    long now = System.currentTimeMillis();

                    // 清理超时的请求缓冲
                    requestBufferTimestamps.entrySet().removeIf(entry -> {
                        // Strict comparison against the last-append time: a buffer appended 31 000
                        // ms before the check is dropped, while one appended 30 000 ms before
                        // survives. With the 5 s period, the actual drop comes 30 to 35 s after
                        // the last chunk.
                        if (now - entry.getValue() > REQUEST_BUFFER_TIMEOUT_MS) {
                            String sessionId = entry.getKey();
                            // Returning true removes the timestamp entry through the entry-set
                            // view, while the buffer is removed by key here; the session's
                            // protocol and request ID counter are left for the session sweeper.
                            requestBuffers.remove(sessionId);
                            log.warn("⚠️  清理过期session={}", sessionId);
                            return true;
                        }
                        return false;
                    });

                } catch (InterruptedException e) {
                    // stop() interrupts this thread, usually during the sleep; re-setting the flag
                    // and breaking ends the loop at once instead of waiting for stopped to be
                    // re-read.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure is logged and the loop keeps running, so one bad sweep
                    // does not end future cleanup.
                    log.error("请求缓冲清理异常: {}", e.getMessage());
                }
            }
        });

        requestBufferCleanerThread.setName("RequestBufferCleaner-" + localPort);
        // Daemon, so a server that is never stopped does not keep the JVM alive.
        requestBufferCleanerThread.setDaemon(true);
        requestBufferCleanerThread.start();
    }

    /**
     * 启动Session延迟删除清理线程
     * 定期检查待关闭的session，到期后真正删除
     */
    private void startSessionCloseCleaner() {
        // Completes the delayed close started in channelInactive by removing the session from
        // every per-session map once its delay has passed.
        sessionCloseCleanerThread = new Thread(() -> {
            while (!stopped && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(500); // 每500ms检查一次

                    long now = System.currentTimeMillis();

                    // 清理到期的session
                    pendingCloseSessions.entrySet().removeIf(entry -> {
                        if (now - entry.getValue() > SESSION_CLOSE_DELAY_MS) {
                            String sessionId = entry.getKey();
                            // 真正删除session
                            sessions.remove(sessionId);
                            sessionRequestIds.remove(sessionId);
                            requestBuffers.remove(sessionId);
                            requestBufferTimestamps.remove(sessionId);
                            sessionProtocols.remove(sessionId);

                            // 清理该session的响应序列号缓冲
                            responseSequenceBuffers.entrySet().removeIf(e ->
                                e.getKey().startsWith(sessionId + ":"));

                            log.debug("✅ 延迟删除session完成: sessionId={}", sessionId);
                            return true;
                        }
                        return false;
                    });

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("Session关闭清理异常: {}", e.getMessage());
                }
            }
        });

        sessionCloseCleanerThread.setName("SessionCloseCleaner-" + localPort);
        sessionCloseCleanerThread.setDaemon(true);
        sessionCloseCleanerThread.start();
    }

    /**
     * 检查HTTP请求是否接收完整
     * @return 完整返回header结束位置，不完整返回-1
     */
    private int checkHttpRequestComplete(byte[] data) {
        // 查找HTTP头部结束标志: \r\n\r\n
        if (data.length < 4) {
            // Fewer than four bytes cannot hold the CRLFCRLF terminator, so the request is
            // reported incomplete.
            return -1;
        }

        int headerEnd = -1;
        // Linear scan for the first blank line; i stops at length-4 so data[i+3] stays in range.
        // Only the first occurrence counts, so body bytes are never mistaken for a second
        // terminator.
        for (int i = 0; i <= data.length - 4; i++) {
            if (data[i] == '\r' && data[i+1] == '\n' && data[i+2] == '\r' && data[i+3] == '\n') {
                // headerEnd is the index just past the terminator, i.e. the header length
                // including CRLFCRLF; for a 100-byte header block it is 100.
                headerEnd = i + 4;
                break;
            }
        }

        if (headerEnd < 0) {
            return -1; // 未找到完整header
        }

        // 解析Content-Length
        String headers = new String(data, 0, headerEnd, StandardCharsets.UTF_8);
        // Stays -1 when the header is missing or its value does not parse.
        int contentLength = -1;

        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                try {
                    // Header names match case-insensitively and the value is trimmed, so
                    // 'Content-Length:  42' yields 42; a non-numeric value leaves contentLength at
                    // -1.
                    contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
                } catch (NumberFormatException e) {
                    // 忽略格式错误
                }
                // Only the first Content-Length line is considered, even if later lines repeat the
                // header.
                break;
            }
        }

        // A missing, unparsable, zero or negative length all count as no body, so the request is
        // complete as soon as the headers end; Transfer-Encoding is not examined.
        if (contentLength <= 0) {
            return headerEnd; // 无body，header完整即完成
        }

        // 检查body是否完整
        int bodyEnd = headerEnd + contentLength;
        // Worked example: headerEnd 100 and Content-Length 50 give bodyEnd 150, so 149 bytes is
        // incomplete and 150 or more is complete. The returned value is headerEnd, not bodyEnd;
        // callers only test whether it is negative.
        if (data.length >= bodyEnd) {
            return headerEnd; // body完整
        }

        return -1; // body未完整
    }

    /**
     * 判断是否为HTTP请求开始
     * HTTP方法检测：GET、POST、PUT、DELETE、HEAD、OPTIONS
     */
    private boolean isHttpRequestStart(byte[] data) {
        // The shortest method prefix checked, 'GET ', is four bytes, so a 3-byte chunk passes this
        // guard but still fails the comparisons below.
        if (data.length < 3) {
            return false;
        }

        // 检查常见HTTP方法
        String start = new String(data, 0, Math.min(10, data.length), StandardCharsets.UTF_8);

        // Matching is case-sensitive and requires the space after the method, so 'get /' or 'PATCH
        // /' is classified as binary. At most 10 bytes are decoded, enough for the longest prefix,
        // 'OPTIONS ' at 8 bytes.
        return start.startsWith("GET ") ||
               start.startsWith("POST ") ||
               start.startsWith("PUT ") ||
               start.startsWith("DELETE ") ||
               start.startsWith("HEAD ") ||
               start.startsWith("OPTIONS ");
    }

    /**
     * 检查P2P连接，不可用则立即触发重连（异步不阻塞启动）
     */
    private void checkAndEnsureKcpConnection() {
        // The KCP manager is looked up per peer and may be null when no link to that peer exists;
        // both null and an inactive channel count as unavailable.
        KcpChannelManager kcm = p2pClient.getKcpChannelManagerForPeer(targetPeerId);
        boolean isKcpAvailable = kcm != null && kcm.isChannelActive(targetPeerId);

        if (!isKcpAvailable) {
            log.warn("[代理启动] KCP通道不可用: {}, 立即触发P2P重连（异步等待）", targetPeerId);
            if (kcm != null) {
                log.warn("[代理启动] 当前 kcpChannels 大小: {}, keys: {}",
                        kcm.getKcpChannels().size(), kcm.getKcpChannels().keySet());
            }

            try {
                // 直接触发重连
                p2pClient.requestRemoteNatInfo(targetPeerId);
                log.info("[代理启动] 已触发P2P重连: {}", targetPeerId);

                // 异步等待，不阻塞start()
                // 创建子线程等待KCP，超时后仅记录日志
                Thread waitThread = new Thread(() -> {
                    // The wait thread only observes: it polls every 100 ms for up to 5 s and logs
                    // the outcome, and nothing in start() or the request path waits on it.
                    long startTime = System.currentTimeMillis();
                    long timeout = 5000; // 5秒超时

                    // Also exits once stop() sets stopped, so a server stopped during startup does
                    // not keep polling.
                    while (!stopped && (System.currentTimeMillis() - startTime < timeout)) {
                        KcpChannelManager currentKcm = p2pClient.getKcpChannelManagerForPeer(targetPeerId);
                        boolean nowAvailable = currentKcm != null && currentKcm.isChannelActive(targetPeerId);
                        if (nowAvailable) {
                            log.info("[代理启动] KCP通道已成功建立: {}, 耗时: {}ms",
                                    targetPeerId, System.currentTimeMillis() - startTime);
                            return;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    // Reached on timeout and also when stopped became true, in which case the
                    // timeout message is logged as well.
                    log.warn("[代理启动] 等待KCP通道超时: {}", targetPeerId);
                });
                waitThread.setName("KcpConnWaiter-" + localPort);
                waitThread.setDaemon(true);
                waitThread.start();

            } catch (Exception e) {
                log.error("[代理启动] 触发P2P重连失败: {}", e.getMessage());
                // 继续启动
            }
        } else {
            log.info("[代理启动] KCP通道已就绪: {}", targetPeerId);
        }
    }

    /**
     * 停止代理服务器，关闭serverChannel、workerGroup、bossGroup，清理sessions
     */
    @Override
    public void stop() {
        // Set first so the sweeper loops and the KCP wait thread end at their next check, even if
        // the interrupts below land outside a sleep.
        stopped = true;

        // 停止请求缓冲清理线程
        if (requestBufferCleanerThread != null) {
            // The interrupt wakes the thread from its sleep; clearing the field makes a second
            // stop() call skip it.
            requestBufferCleanerThread.interrupt();
            requestBufferCleanerThread = null;
        }

        // 停止Session关闭清理线程
        if (sessionCloseCleanerThread != null) {
            sessionCloseCleanerThread.interrupt();
            sessionCloseCleanerThread = null;
        }

        // The names must match the ones built in setupP2pResponseHandler, since both include the
        // local port.
        p2pClient.unregisterMessageHandler("tcp-proxy-response-" + localPort);
        p2pClient.unregisterMessageHandler("tcp-proxy-connection-close-" + localPort);

        // 关闭每个组件，忽略异常
        if (serverChannel != null) {
            try {
                // Closing the listening channel first stops new connections before the event loops
                // serving existing ones shut down.
                serverChannel.close().sync();
            } catch (Exception e) {
                log.debug("关闭 serverChannel 异常: {}", e.getMessage());
            }
        }

        if (workerGroup != null) {
            try {
                workerGroup.shutdownGracefully().sync();
            } catch (Exception e) {
                log.debug("关闭 workerGroup 异常: {}", e.getMessage());
            }
        }

        if (bossGroup != null) {
            try {
                bossGroup.shutdownGracefully().sync();
            } catch (Exception e) {
                log.debug("关闭 bossGroup 异常: {}", e.getMessage());
            }
        }

        // After this, closeAllSessions and the response handler's session lookups find no
        // sessions.
        sessions.clear();
        log.info("TCP代理服务器已停止: port={}", localPort);
    }

    /**
     * 关闭所有活跃的会话连接
     * 通过 Channel 的 close() 方法主动关闭 TCP 连接
     */
    public void closeAllSessions() {
        int count = 0;
        // Closing a channel fires channelInactive in its handler, so each session closed here also
        // sends PROXY_CLOSE to the peer and enters the delayed-removal map.
        for (ProxySession session : sessions.values()) {
            try {
                // Sessions whose channel is already inactive are skipped and not counted, so count
                // reflects only connections closed by this call.
                if (session.clientChannel.isActive()) {
                    // 通过 Channel.close() 方法主动关闭连接
                    session.clientChannel.close();
                    count++;
                }
            } catch (Exception e) {
                log.debug("关闭会话 {} 异常: {}", session.sessionId, e.getMessage());
            }
        }

        log.info("🔌 [closeAllSessions] 已关闭 {} 个会话: port={}, target={}",
                count, localPort, targetPeerId);
    }

    /**
     * 设置P2P响应处理器，处理来自对端的代理响应
     * 同时处理连接关闭通知
     */
    private void setupP2pResponseHandler() {
        // Both names carry the local port, so servers on different ports register under different
        // names; stop() unregisters the same two names.
        String responseHandlerName = "tcp-proxy-response-" + localPort;
        String closeHandlerName = "tcp-proxy-connection-close-" + localPort;

        // 注册响应处理器
        p2pClient.registerMessageHandler(responseHandlerName, data -> {
            // Any message whose first bytes are not exactly 'PROXY_RESPONSE:' is ignored without
            // logging.
            try {
                String messagePrefix = "PROXY_RESPONSE:";
                if (data.length < messagePrefix.length()) return;

                String actualPrefix = new String(data, 0, messagePrefix.length(), StandardCharsets.UTF_8);
                if (!actualPrefix.equals(messagePrefix)) return;

                // 查找格式："PROXY_RESPONSE:sessionId:requestId:tcpReadSeq:\n"（使用':\n'作为头部结束符）
                int headerEnd = -1;
                // Finds the first ':' followed by '\n'; the header holds no newline, so this is
                // the header end even if the payload contains that pair later.
                for (int i = 0; i < data.length - 1; i++) {
                    if (data[i] == ':' && data[i+1] == '\n') {
                        headerEnd = i + 2;  // 跳过 ':' 和 '\n'
                        break;
                    }
                }
                // headerEnd equal to data.length means a header with no payload bytes, which is
                // rejected just like a missing separator.
                if (headerEnd == -1 || headerEnd >= data.length) {
                    log.warn("⚠️  响应消息格式错误，找不到分隔符");
                    return;
                }

                // headerEnd-2 drops the trailing ':' and '\n', so 'PROXY_RESPONSE:abc:5:2:\n'
                // yields 'PROXY_RESPONSE:abc:5:2'.
                String header = new String(data, 0, headerEnd - 2, StandardCharsets.UTF_8);
                // For that header, split gives [PROXY_RESPONSE, abc, 5, 2]; the limit of 5 keeps
                // any extra fields in the last element. Non-numeric IDs throw
                // NumberFormatException, which the outer catch logs.
                String[] parts = header.split(":", 5);
                if (parts.length < 4) return;

                // The session ID is the short channel ID generated in channelActive, so it only
                // matches sessions created by this server instance.
                String sessionId = parts[1];
                long requestId = Long.parseLong(parts[2]);
                int tcpReadSeq = Integer.parseInt(parts[3]);  // TCP读取块序号（统一序列号）

                // 会话不存在且不在等待关闭列表 → 可能是其他代理的响应，忽略
                // 会话存在 或 会话在等待关闭列表 → 继续处理
                if (!sessions.containsKey(sessionId) && !pendingCloseSessions.containsKey(sessionId)) {
                    log.info("[port={}] 忽略其他代理的响应: session={}, dataLen={}", localPort, sessionId, data.length);
                    return;
                }

                // 社区模式：记录消费者下行流量
                if (callId != null) {
                    // Counts only payload bytes, without the header, as downstream traffic; it
                    // runs before the validity check, so it also counts responses for a closing
                    // session that are never written.
                    CommunitySessionManager.recordDown(callId, data.length - headerEnd);
                }

                // 提取响应数据
                byte[] responseBytes = new byte[data.length - headerEnd];
                // A copy is needed because the payload starts at headerEnd, while the writer takes
                // a whole array.
                System.arraycopy(data, headerEnd, responseBytes, 0, responseBytes.length);

                log.debug("[port={}] 收到PROXY_RESPONSE: session={}, request={}, tcpSeq={}, dataLen={}",
                        localPort, sessionId, requestId, tcpReadSeq, responseBytes.length);
                // 再次获取session（确保最新状态）
                ProxySession session = sessions.get(sessionId);
                boolean isSessionValid = (session != null && session.clientChannel.isActive()) ||
                                          pendingCloseSessions.containsKey(sessionId);

                // A closing session still sits in sessions, but its channel is inactive, so its
                // responses fall to the next branch and are only logged, not stored.
                if (isSessionValid && session != null && session.clientChannel.isActive()) {
                    // 使用TCP读取块序号作为双向统一序列号
                    String bufferKey = sessionId + ":" + requestId;
                    // One buffer per request, keyed sessionId:requestId and created on its first
                    // packet; later packets for the same request reuse it. These entries are
                    // removed only by the session sweeper.
                    ResponseSequenceBuffer seqBuffer = responseSequenceBuffers.computeIfAbsent(
                            bufferKey, k -> new ResponseSequenceBuffer(session.clientChannel, sessionId, sessionProtocols));
                    // This runs on the P2P callback thread; the write itself is handed to the
                    // client channel's event loop by Netty.
                    seqBuffer.addPacket(tcpReadSeq, responseBytes);
                } else if (pendingCloseSessions.containsKey(sessionId)) {
                    // 会话延迟关闭中，仅记录日志
                    log.debug("⏳ 会话延迟关闭中，缓存响应等待处理: sessionId={}, request={}, tcpSeq={}",
                            sessionId, requestId, tcpReadSeq);
                } else {
                    log.debug("会话已完全关闭，忽略响应: sessionId={}, request={}, tcpSeq={}",
                            sessionId, requestId, tcpReadSeq);
                }
            } catch (Exception e) {
                log.error("处理P2P响应失败: {}", e.getMessage(), e);
            }
        });

        // 注册连接关闭处理器
        p2pClient.registerMessageHandler(closeHandlerName, data -> {
            try {
                String message = new String(data, StandardCharsets.UTF_8);

                // Expected body: 'PROXY_CONNECTION_CLOSE:' followed by the session ID; anything
                // else is ignored.
                if (!message.startsWith("PROXY_CONNECTION_CLOSE:"))return;

                // Limit 2 keeps everything after the first colon as the ID, so
                // 'PROXY_CONNECTION_CLOSE:abc' yields 'abc'.
                String[] parts = message.split(":", 2);
                if (parts.length < 2) return;

                String sessionId = parts[1];
                log.debug("🔔 [断线诊断-通知] 收到响应端关闭通知: session={}, 原因：目标服务主动关闭连接", sessionId);

                // 立即主动关闭本地对应的session
                ProxySession session = sessions.get(sessionId);
                // Closing the channel runs channelInactive, which sends PROXY_CLOSE back to the
                // peer and schedules delayed removal; an unknown or already inactive session is
                // ignored.
                if (session != null && session.clientChannel.isActive()) {
                    session.clientChannel.close();
                    log.debug("✅ [断线诊断-主动] 已主动关闭客户端连接: session={}, 原因：收到响应端关闭通知", sessionId);
                }

            } catch (Exception e) {
                log.error("处理关闭通知失败: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 代理会话处理器
     */
    private class ProxyServerHandler extends SimpleChannelInboundHandler<ByteBuf> {
        /**
         * Set in channelActive and read by the other callbacks; it stays null if the channel never
         * became active, and channelInactive then does nothing.
         */
        private String sessionId;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            // The short text of the Netty channel ID serves as the session ID, as the key in every
            // per-session map, and in every wire header.
            sessionId = ctx.channel().id().asShortText();
            ProxySession session = new ProxySession(sessionId, ctx.channel());
            // Registered before the probe is sent so a response to the probe can find the session.
            sessions.put(sessionId, session);

            log.info("[代理] 新连接: sessionId={}, 本地端口={} → 目标对端={}:{}, 当前链路={}, 入站客户端={}",
                    sessionId, localPort, targetPeerId, targetPort,
                    p2pClient.describePeerLink(targetPeerId),
                    ctx.channel().remoteAddress());

            // 发送连接探测到对端，验证目标服务是否可达
            AtomicLong requestIdGen = sessionRequestIds.computeIfAbsent(sessionId, k -> new AtomicLong(0));
            // getAndIncrement gives the probe ID 0; data requests use incrementAndGet on the same
            // counter, so the first request gets 1, then 2, and none reuses 0.
            long probeId = requestIdGen.getAndIncrement();
            // 格式: PROXY_REQUEST:sessionId:requestId:targetPort::callId:（有callId）或 PROXY_REQUEST:sessionId:requestId:targetPort:（无callId）
            String probeMsg = callId != null
                ? "PROXY_REQUEST:" + sessionId + ":" + probeId + ":" + targetPort + "::" + callId + ":\n"
                : "PROXY_REQUEST:" + sessionId + ":" + probeId + ":" + targetPort + ":\n";
            // The probe header has no length field, and in community mode the callId follows an
            // empty field, e.g. 'PROXY_REQUEST:abc:0:6600::call1:'.
            p2pClient.sendData(targetPeerId, probeMsg.getBytes(StandardCharsets.UTF_8));
            log.info("🔌 已发送连接探测: session={}, targetPort={}{}", sessionId, targetPort,
                callId != null ? ", callId=" + callId : "");
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            try {
                // Copies the readable bytes out of the ByteBuf; SimpleChannelInboundHandler
                // releases msg after this method returns, so the array is what gets buffered and
                // sent.
                int dataLength = msg.readableBytes();
                byte[] data = new byte[dataLength];
                msg.readBytes(data);

                log.debug("👉 代理端收到TCP数据: session={}, size={} bytes", sessionId, dataLength);

                // 检测协议类型（仅在第一次收到数据时）
                ProtocolType protocol = sessionProtocols.get(sessionId);
                // The protocol is decided from the first chunk only; later chunks reuse the stored
                // decision even if they look different.
                if (protocol == null) {
                    if (isHttpRequestStart(data)) {
                        protocol = ProtocolType.HTTP;
                        sessionProtocols.put(sessionId, protocol);
                        log.info("✅ 检测到HTTP协议: session={}", sessionId);
                    } else {
                        protocol = ProtocolType.BINARY;
                        sessionProtocols.put(sessionId, protocol);
                        log.info("✅ 检测到二进制协议(如RDP): session={}", sessionId);
                    }
                }

                byte[] completeRequest = null;

                // 根据协议类型处理数据
                if (protocol == ProtocolType.HTTP) {
                    // HTTP协议：需要检查完整性并合并多个包
                    ByteArrayOutputStream buffer = requestBuffers.get(sessionId);

                    // No buffer means either the first chunk of a request or a chunk arriving
                    // after a buffered request was already sent.
                    if (buffer == null) {
                        // 首次收到数据，先检查是否完整
                        int complete = checkHttpRequestComplete(data);
                        // An incomplete chunk that starts a request starts a buffer and sends
                        // nothing; the timestamp lets the cleaner drop it after 30 seconds without
                        // more data. Any other chunk (a chunked body, data after an upgrade) is
                        // forwarded as it is.
                        if (complete < 0 && isHttpRequestStart(data)) {
                            // 不完整，开始缓冲
                            buffer = new ByteArrayOutputStream();
                            buffer.write(data);
                            // Keyed by session, so a session has at most one request being
                            // assembled at a time.
                            requestBuffers.put(sessionId, buffer);
                            requestBufferTimestamps.put(sessionId, System.currentTimeMillis());
                            log.info("🔍 [HTTP缓冲] 开始缓冲: session={}, firstChunk={} bytes", sessionId, dataLength);
                            return;
                        }
                        // 完整请求或后续数据，直接转发
                        completeRequest = data;
                        log.debug("✅ 收到完整HTTP请求(单包): session={}, size={} bytes", sessionId, dataLength);
                    } else {
                        // 已有缓冲数据，继续缓冲
                        buffer.write(data);
                        // Each appended chunk refreshes the timestamp, so the 30 s timeout counts
                        // from the latest chunk.
                        requestBufferTimestamps.put(sessionId, System.currentTimeMillis());

                        // The whole buffer is copied and re-scanned after every chunk, so
                        // completeness is always judged on everything received so far.
                        byte[] bufferedData = buffer.toByteArray();
                        int complete = checkHttpRequestComplete(bufferedData);

                        if (complete < 0) {
                            // 仍不完整
                            // 检测大块数据：超过8KB视为上传数据块
                            if (dataLength > 8192) {
                                log.info("🔍 [HTTP缓冲] 继续缓冲大块: session={}, current={} bytes, total={} bytes",
                                        sessionId, dataLength, bufferedData.length);
                            } else {
                                // 小数据块，记录debug日志（高频场景）
                                log.debug("📦 继续缓冲HTTP请求: session={}, current={} bytes, total={} bytes",
                                        sessionId, dataLength, bufferedData.length);
                            }
                            return;
                        }

                        // 现在完整了
                        completeRequest = bufferedData;

                        // 清理缓冲
                        requestBuffers.remove(sessionId);
                        // Both entries are removed together so the next chunk on this session
                        // starts in the no-buffer branch again.
                        requestBufferTimestamps.remove(sessionId);

                        log.info("🔍 [HTTP缓冲] 缓冲完成: session={}, total={} bytes, chunks={}",
                                sessionId, bufferedData.length, sessionId.hashCode());
                    }
                } else {
                    // BINARY协议：立即转发，无需缓冲
                    completeRequest = data;
                    log.trace("✅ 收到二进制数据，立即转发: session={}, size={} bytes", sessionId, dataLength);
                }

                // 生成请求ID
                AtomicLong requestIdGen = sessionRequestIds.computeIfAbsent(sessionId, k -> new AtomicLong(0));
                // Every forwarded payload, whether a buffered HTTP request or a raw binary chunk,
                // gets a new ID; responses are grouped by this ID on the way back.
                long requestId = requestIdGen.incrementAndGet();

                // 构建协议消息（有callId时包含callId）
                // 分片策略：超过分片大小的数据拆分发送
                String prefix = callId != null
                    ? "PROXY_REQUEST:" + sessionId + ":" + requestId + ":" + targetPort + ":" + completeRequest.length + ":" + callId + ":\n"
                    : "PROXY_REQUEST:" + sessionId + ":" + requestId + ":" + targetPort + ":" + completeRequest.length + ":\n";
                // The prefix carries completeRequest.length, the full size, even when only the
                // first 61 440 bytes follow it.
                byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
                final int PROXY_CHUNK_SIZE = 61440; // 60KB
                final int PROXY_CHUNK_DELAY_MS = 1; // 分片间隔1ms

                // A payload of exactly 61 440 bytes still goes out as one packet; only larger ones
                // are split.
                if (completeRequest.length > PROXY_CHUNK_SIZE) {
                    // 大数据：本地分片发送
                    int totalChunks = (completeRequest.length + PROXY_CHUNK_SIZE - 1) / PROXY_CHUNK_SIZE;
                    // Ceiling division: 150 000 bytes gives (150 000 + 61 439) / 61 440 = 3
                    // chunks, sent as 61 440 bytes after the PROXY_REQUEST header, then PROXY_DATA
                    // seq 1 with 61 440 and seq 2 with 27 120.
                    log.info("🔍 [代理发送] 分片发送: target={}, total={} bytes, chunks={}, session={}",
                            targetPeerId, completeRequest.length, totalChunks, sessionId);

                    // 第一个分片: PROXY_REQUEST
                    int firstLen = Math.min(PROXY_CHUNK_SIZE, completeRequest.length);
                    byte[] firstPacket = new byte[prefixBytes.length + firstLen];
                    System.arraycopy(prefixBytes, 0, firstPacket, 0, prefixBytes.length);
                    System.arraycopy(completeRequest, 0, firstPacket, prefixBytes.length, firstLen);
                    p2pClient.sendData(targetPeerId, firstPacket);

                    // 后续分片: PROXY_DATA:sessionId:seq:data（带间隔）
                    int offset = firstLen;
                    // PROXY_DATA numbering starts at 1 because the first chunk went out in the
                    // PROXY_REQUEST packet; these packets carry the session ID but no request ID.
                    int seq = 1;
                    while (offset < completeRequest.length) {
                        try {
                            // The sleep runs on the worker event-loop thread, so further reads on
                            // this channel, and on channels sharing that thread, wait until all
                            // chunks are sent. An interrupt ends the loop with the remaining
                            // chunks unsent.
                            Thread.sleep(PROXY_CHUNK_DELAY_MS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        int chunkLen = Math.min(PROXY_CHUNK_SIZE, completeRequest.length - offset);
                        String dataPrefix = "PROXY_DATA:" + sessionId + ":" + seq + ":\n";
                        byte[] dataPrefixBytes = dataPrefix.getBytes(StandardCharsets.UTF_8);
                        byte[] chunkPacket = new byte[dataPrefixBytes.length + chunkLen];
                        System.arraycopy(dataPrefixBytes, 0, chunkPacket, 0, dataPrefixBytes.length);
                        System.arraycopy(completeRequest, offset, chunkPacket, dataPrefixBytes.length, chunkLen);
                        p2pClient.sendData(targetPeerId, chunkPacket);
                        offset += chunkLen;
                        seq++;
                    }
                    log.info("🔍 [代理发送] 分片完成: target={}, total={} bytes, chunks={}, session={}",
                            targetPeerId, completeRequest.length, totalChunks, sessionId);
                    // 社区模式：记录消费者上行流量（在分片循环外，只记录一次）
                    if (callId != null) {
                        // Recorded once per request with the payload length, regardless of chunk
                        // count; header bytes are not counted.
                        CommunitySessionManager.recordUp(callId, completeRequest.length);
                        CommunitySessionManager.recordConsumerRequest(callId);
                    }
                } else {
                    // 小数据：单包发送
                    byte[] packetData = new byte[prefixBytes.length + completeRequest.length];
                    System.arraycopy(prefixBytes, 0, packetData, 0, prefixBytes.length);
                    System.arraycopy(completeRequest, 0, packetData, prefixBytes.length, completeRequest.length);
                    // Times the send call alone, to flag sends that block for more than 200 ms.
                    long sendBefore = System.currentTimeMillis();
                    p2pClient.sendData(targetPeerId, packetData);
                    long sendElapsed = System.currentTimeMillis() - sendBefore;

                    // 社区模式：记录消费者上行流量
                    if (callId != null) {
                        CommunitySessionManager.recordUp(callId, completeRequest.length);
                        CommunitySessionManager.recordConsumerRequest(callId);
                    }
                    if (sendElapsed > 200) {
                        log.warn("🔍 [代理发送] sendData耗时{}ms: target={}, size={}",
                                sendElapsed, targetPeerId, packetData.length);
                    }
                    log.info("🔍 [代理发送] PROXY_REQUEST: target={}, size={} bytes, session={}",
                            targetPeerId, packetData.length, sessionId);
                }

                // 发送后记录日志（在分片处理之后统一记录）
                if (protocol == ProtocolType.HTTP) {
                    // Only the request line is logged, e.g. 'GET /index.html HTTP/1.1', but the
                    // whole payload is decoded to get it.
                    String firstLine = new String(completeRequest, StandardCharsets.UTF_8).lines().findFirst().orElse("[无法解析]");
                    log.info("[port={}] ➤ PROXY_REQUEST: session={}, request={}, {}",
                            localPort, sessionId, requestId, firstLine);
                } else {
                    log.info("[port={}] ➤ PROXY_REQUEST: session={}, request={}, BINARY {} bytes",
                            localPort, sessionId, requestId, completeRequest.length);
                }
            } catch (Exception e) {
                log.error("转发请求失败: {}", e.getMessage(), e);
                // Any failure while forwarding closes the client connection, which in turn runs
                // channelInactive and the delayed cleanup.
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (sessionId != null) {
                // 先通知对端关闭对应的session socket
                try {
                    // The peer is told first; the session is then parked in pendingCloseSessions
                    // rather than removed, so responses still in flight are recognized until the
                    // sweeper drops it about 2 s later.
                    String closeMsg = "PROXY_CLOSE:" + sessionId;
                    p2pClient.sendData(targetPeerId, closeMsg.getBytes(StandardCharsets.UTF_8));
                    log.debug("已通知B端关闭session socket: sessionId={}", sessionId);
                } catch (Exception e) {
                    log.error("发送PROXY_CLOSE通知失败: session={}, error={}", sessionId, e.getMessage());
                }

                // 延迟删除session（而不是立即删除）
                pendingCloseSessions.put(sessionId, System.currentTimeMillis());
                log.info("连接关闭，延迟{}ms删除session: sessionId={}", SESSION_CLOSE_DELAY_MS, sessionId);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            String errorMsg = cause.getMessage();
            // Reset, broken-pipe and closed-connection messages are logged at debug; a null
            // message falls through to the error branch.
            if (errorMsg != null && (errorMsg.contains("Connection reset") ||
                                    errorMsg.contains("Broken pipe") ||
                                    errorMsg.contains("Connection closed"))) {
                // 连接重置或断开是正常现象，使用debug级别
                log.debug("客户端连接关闭: session={}, reason={}", sessionId, errorMsg);
            } else {
                // 其他异常使用error级别
                log.error("代理处理异常: session={}, error={}", sessionId, errorMsg);
            }
            // Closing after any exception leads through channelInactive to PROXY_CLOSE and delayed
            // removal, so a failed connection is cleaned up like a normal one.
            ctx.close();
        }
    }

    /**
     * 代理会话
     */
    private static class ProxySession {
        /**
         * Ties a session ID to the accepted client socket; responses are written to this channel,
         * and close notices close it.
         */
        final String sessionId;
        final Channel clientChannel;
        ProxySession(String sessionId, Channel clientChannel) {
            this.sessionId = sessionId;
            this.clientChannel = clientChannel;
        }
    }

    /**
     * 响应序列号缓冲区
     * 收到的响应数据直接写入客户端通道
     */
    private static class ResponseSequenceBuffer {
        private final Channel clientChannel;

        ResponseSequenceBuffer(Channel clientChannel, String sessionId, ConcurrentHashMap<String, ProtocolType> sessionProtocols) {
            this.clientChannel = clientChannel;
        }

        /**
         * 添加数据包（直接写出，不按序号重排）
         * @param tcpSeq TCP读取块序号
         * @param data 响应数据
         */
        void addPacket(int tcpSeq, byte[] data) {
            writeToChannel(data);
        }

        /**
         * 将数据写入Channel，检查Channel是否可写（背压控制）
         */
        private void writeToChannel(byte[] data) {
            // Data for a channel that is no longer active is discarded without logging.
            if (clientChannel.isActive()) {
                // Over the high water mark the data is still queued, never dropped: losing bytes
                // would corrupt the stream for a slow local client.
                if (!clientChannel.isWritable()) {
                    log.debug("[客户端通道] 出站队列超过高水位，继续排队写出: size={}", data.length);
                }
                // A buffer from the channel's allocator is filled and passed to writeAndFlush,
                // which releases it once written; when called off the event loop, Netty queues the
                // write onto the channel's own thread.
                clientChannel.writeAndFlush(clientChannel.alloc().buffer().writeBytes(data));
            }
        }
    }
}
