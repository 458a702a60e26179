/*
 * Bridges a remote peer's proxy traffic to TCP services on this machine, with one socket per
 * session id. handleProxyRequest parses a PROXY_REQUEST header and applies either the port
 * whitelist or the verified community port. It then buffers the first fragment of a split request,
 * or hands the payload to a single-thread executor for that session. handleProxyData appends
 * PROXY_DATA continuations and dispatches the request once the declared total is reached.
 * processRequest opens or reuses the pooled socket, starts one reader per socket and writes the
 * bytes. The reader returns each chunk to sourcePeerId as a numbered PROXY_RESPONSE and, when the
 * socket ends, clears the session and sends PROXY_CONNECTION_CLOSE.
 */
package cool.devtools.p2p.homep2p.proxy;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.community.CommunitySessionManager;
import cool.devtools.p2p.homep2p.relay.PortWhitelist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * 代理TCP请求处理器（运行在peer-b）
 *
 * 接收对端发来的 PROXY_REQUEST / PROXY_DATA 消息，重组分片请求，
 * 按会话转发到本地TCP端口，并把本地服务的响应以 PROXY_RESPONSE 回传给请求来源。
 */
@Slf4j
public class ProxyTCPRequestHandler {
    
    /**
     * Passed to setSoTimeout, where 0 means reads block until data arrives or the socket closes,
     * so an idle session keeps its reader thread indefinitely.
     */
    private static final int SOCKET_READ_TIMEOUT_MS = 0; // 0=无超时（持久连接）
    /**
     * Bounds only the connect call to the local port; a timeout there closes the session and
     * notifies the source peer.
     */
    private static final int SOCKET_CONNECT_TIMEOUT_MS = 5000; // 5秒连接超时
    
    private final P2pClient p2pClient;
    private final String sourcePeerId; // 数据源peer_id（请求来源peer-a）
    private final Integer verifiedTargetPort; // 社区路连入时 admin 核验过的唯一端口（null=非社区连接）
    /**
     * Filled with putIfAbsent, so the first call-id seen for a session wins until closeSocket,
     * closeSession or shutdown removes it; its presence turns on rate checks in processRequest and
     * byte metering in the reader.
     */
    private final ConcurrentHashMap<String, String> sessionCallIds = new ConcurrentHashMap<>(); // session → community callId（仅社区会话注册）
    private final ExecutorService executor;
    /**
     * Each entry is a one-thread pool with a 64-slot queue, so while the queue has room, writes
     * for one session reach its socket in submission order and sessions do not block each other.
     */
    private final ConcurrentHashMap<String, ExecutorService> sessionExecutors = new ConcurrentHashMap<>(); // 每会话独立执行器（防止阻塞）
    /**
     * Holds the live socket per session id; the reader checks membership on every loop and
     * compares identity in its finally block to decide whether it still owns the session.
     */
    private final ConcurrentHashMap<String, Socket> socketPool = new ConcurrentHashMap<>();
    /**
     * Prevents a second reader for the same key; cleared by closeSession and by the reader's own
     * cleanup so that a reconnect gets a fresh reader.
     */
    private final ConcurrentHashMap<String, Boolean> responseReaderStarted = new ConcurrentHashMap<>();
    /**
     * Per-session counter for the seq field of PROXY_RESPONSE packets, starting at 0 and removed
     * in the reader's cleanup when it still owns the session.
     */
    private final ConcurrentHashMap<String, AtomicInteger> sessionTcpReadSeqCounters = new ConcurrentHashMap<>();
    /**
     * Set once from the first non-empty payload; in this class it only selects log text and does
     * not change how bytes are forwarded.
     */
    private final ConcurrentHashMap<String, ProtocolType> sessionProtocols = new ConcurrentHashMap<>(); // 会话协议类型（HTTP/BINARY）
    /**
     * volatile so that a shutdown() call on one thread is seen by handler and reader threads
     * without locking.
     */
    private volatile boolean shutdown = false; // 关闭标志（防止连接关闭后继续发送）
    
    // 分片重组缓冲区（首包携带 total，续包累积，凑齐后派发）
    private final ConcurrentHashMap<String, ByteArrayOutputStream> pendingRequestBuffers = new ConcurrentHashMap<>();
    /**
     * These three maps hold the first fragment's total, port and request id under the same session
     * key as pendingRequestBuffers; they are written together and removed together when reassembly
     * completes or the session closes.
     */
    private final ConcurrentHashMap<String, Integer> pendingRequestTotalSize = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> pendingRequestTargetPort = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> pendingRequestRequestId = new ConcurrentHashMap<>();
    
    /**
     * 协议类型枚举
     */
    private enum ProtocolType {
        HTTP,    // HTTP协议
        BINARY   // 二进制协议
    }
    
    /**
     * Plain direct connection: there is no verified port, so the whitelist applies and ports from
     * the wire are used.
     */
    public ProxyTCPRequestHandler(P2pClient p2pClient, String sourcePeerId) {
        this(p2pClient, sourcePeerId, null);
    }

    /**
     * @param verifiedTargetPort 社区路入站时核验/选定的目标端口；
     *                           非 null 表示本连接为社区计费流量，后续所有 chunk 按该端口
     *                           （忽略收包头里携带的端口）路由且跳过本地白名单，并登记
     *                           sessionId→callId 供字节计量；null 表示普通直连。
     */
    public ProxyTCPRequestHandler(P2pClient p2pClient, String sourcePeerId, Integer verifiedTargetPort) {
        this.p2pClient = p2pClient;
        this.sourcePeerId = sourcePeerId;
        this.verifiedTargetPort = verifiedTargetPort;

        // 响应读取线程池：每个会话占用一个读取线程（不设上限，读取循环不能落到调用线程上）
        this.executor = new ThreadPoolExecutor(
            4,  // core pool size
            Integer.MAX_VALUE, // maximum pool size
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), // 优先建新线程而非进队列（降低排队延迟）
            new ThreadPoolExecutor.CallerRunsPolicy() // 拒绝策略：线程数不设上限，只在关闭后拒绝（此时丢弃）
        );
        
        log.info("✅ 代理请求处理器已初始化: 接收来自 {} 的请求{}", sourcePeerId,
                verifiedTargetPort != null ? "（社区计费, 服务端口=" + verifiedTargetPort + "）" : "");
    }
    
    /**
     * 处理代理关闭消息（对端通知关闭连接）
     */
    public void handleProxyClose(byte[] data) {
        // 如果handler已关闭，忽略新消息
        if (shutdown) {
            return;
        }
        
        try {
            String message = new String(data, StandardCharsets.UTF_8);
            // Any other message is ignored without logging.
            if (!message.startsWith("PROXY_CLOSE:")) {
                return;
            }
            
            // PROXY_CLOSE:s1 yields session s1, and the limit 2 keeps any further colons inside
            // the id; the session is closed locally without sending PROXY_CONNECTION_CLOSE back.
            String[] parts = message.split(":", 2);
            if (parts.length >= 2) {
                String sessionId = parts[1];
                log.info("🔔 收到关闭通知: session={}", sessionId);
                closeSession(sessionId);
            }
        } catch (Exception e) {
            log.error("处理关闭消息失败: {}", e.getMessage(), e);
        }
    }
    
    /**
     * 处理代理请求（运行在peer-b）
     * 格式: PROXY_REQUEST:<session-id>:<request-id>:<target-port>:<total-size>:[call-id]:\n<request-data>
     * 分片: 续包为 PROXY_DATA，由 handleProxyData 处理
     * call-id: 社区资源调用时注入，用于字节计量（可为空）
     */
    public void handleProxyRequest(byte[] data) {
        // 如果handler已关闭，忽略新消息
        if (shutdown) {
            return;
        }
        
        try {
            String messagePrefix = "PROXY_REQUEST:";
            // Data shorter than the prefix cannot be a request; this check also keeps the prefix
            // decode below within bounds.
            if (data.length < messagePrefix.length()) return;

            String actualPrefix = new String(data, 0, messagePrefix.length(), StandardCharsets.UTF_8);
            if (!actualPrefix.equals(messagePrefix)) return;

            // headerEnd points just past the first ':' followed by '\n'; the payload may contain
            // that pair because scanning stops at the first match, but the header must not.
            int headerEnd = -1;
            for (int i = 0; i < data.length - 1; i++) {
                if (data[i] == ':' && data[i + 1] == '\n') {
                    headerEnd = i + 2;
                    break;
                }
            }
            if (headerEnd == -1) {
                log.warn("⚠️  请求消息格式错误，找不到分隔符");
                return;
            }

            // The header excludes the final ':', so PROXY_REQUEST:s1:7:3389:120000:c9:\n gives
            // PROXY_REQUEST:s1:7:3389:120000:c9, which splits into six parts. The limit 6 keeps
            // trailing empty fields, so ...:3389:::\n yields empty parts[4] and parts[5], and any
            // colon after the fifth stays inside the call-id.
            String header = new String(data, 0, headerEnd - 2, StandardCharsets.UTF_8);
            String[] parts = header.split(":", 6);
            // Only prefix, session, request id and port are required; the total and call-id fields
            // are optional.
            if (parts.length < 4) {
                log.warn("⚠️  请求格式错误: parts.length={}", parts.length);
                return;
            }
            String sessionId = parts[1];
            // 将此会话登记到当前 handler，使 handleProxyData（客户端续包）也能找到正确处理器
            p2pClient.registerSessionOwner(sessionId, this);
            // A non-numeric request id or port throws here, and the catch at the end logs and
            // drops the message.
            long requestId = Long.parseLong(parts[2]);
            int targetPort = Integer.parseInt(parts[3]);
            // total 仅分片首包携带（单包为空串 → -1）
            int totalSize = parts.length >= 5 && !parts[4].isEmpty()
                ? Integer.parseInt(parts[4]) : -1;
            // call-id: 社区资源调用注入（普通代理请求为空串 → null）
            String callId = parts.length >= 6 && !parts[5].isEmpty() ? parts[5] : null;
            if (callId != null) {
                sessionCallIds.putIfAbsent(sessionId, callId);
            }
            // 社区路目标端口由 admin 在入站握手时逐端口核验/选定（verifiedTargetPort），
            // 这里只认它、忽略 wire 端口以防伪造；普通直连才在此做本地白名单。
            if (verifiedTargetPort == null) {
                // When no whitelist instance is available, every port passes.
                PortWhitelist whitelist = PortWhitelist.getInstance();
                if (whitelist != null && !whitelist.isAllowed(targetPort)) {
                    log.warn("⛔ [端口白名单] 拒绝访问未开放端口: port={}, session={}, source={}（如需放行请在「设置 → 中心节点开放端口白名单」中添加）",
                            targetPort, sessionId, sourcePeerId);
                    // A rejected port tears down any existing state for the session and sends
                    // PROXY_CONNECTION_CLOSE to the source.
                    closeSession(sessionId);
                    sendConnectionCloseNotification(sessionId);
                    return;
                }
            }

            // The payload is everything after ':\n' and may be empty.
            byte[] requestData = new byte[data.length - headerEnd];
            System.arraycopy(data, headerEnd, requestData, 0, requestData.length);

            // 检查分片（totalSize > 0 且未收全说明有续包）
            if (totalSize > 0 && requestData.length < totalSize) {
                // Example: a total of 150000 with a 61440-byte first packet stores 61440 bytes
                // here and waits. A first packet that already holds the total or more, or carries
                // no total, skips this block and is dispatched at once. A second first fragment
                // for the same session replaces the buffer.
                ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(requestData.length, 32));
                buf.write(requestData);
                pendingRequestBuffers.put(sessionId, buf);
                pendingRequestTotalSize.put(sessionId, totalSize);
                pendingRequestTargetPort.put(sessionId, targetPort);
                pendingRequestRequestId.put(sessionId, requestId);
                int remaining = totalSize - requestData.length;
                // Ceiling division by 60 KB, used for the log only: remaining 88560 gives (88560 +
                // 61439) / 61440 = 2.
                int expectedChunks = (remaining + 60 * 1024 - 1) / (60 * 1024);
                log.info("🔍 [代理接收] PROXY_REQUEST 分片首包: session={}, received={}/{}, waiting ~{} chunks",
                    sessionId, requestData.length, totalSize, expectedChunks);
                return;
            }

            // Detection runs only on the first non-empty payload of a session; an empty payload
            // leaves the type null and is still forwarded.
            ProtocolType protocol = sessionProtocols.get(sessionId);
            if (protocol == null && requestData.length > 0) {
                protocol = detectProtocol(requestData);
                sessionProtocols.put(sessionId, protocol);
                log.info("✅ 检测到协议类型: session={}, protocol={}", sessionId, protocol);
            }

            if (protocol == ProtocolType.HTTP) {
                log.debug("✅ HTTP协议会话: session={}, 直接转发模式（与BINARY一致）", sessionId);
            } else if (protocol == ProtocolType.BINARY) {
                log.debug("✅ 二进制协议会话(RDP): session={}, 直接转发模式", sessionId);
            }

            log.info("🔍 [代理接收] PROXY_REQUEST: session={}, request={}, port={}, size={} bytes",
                sessionId, requestId, targetPort, requestData.length);

            // 派发到会话专用执行器（不存在时创建）
            // 拒绝策略：队列满时在handleProxyRequest线程直接执行（背压机制）
            ExecutorService sessionExecutor = sessionExecutors.computeIfAbsent(sessionId, k ->
                new ThreadPoolExecutor(1, 1,  // 单线程，每个会话独立
                    60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(64),
                    (r, executor) -> {  // 拒绝策略：队列满时记录报警并降级为同步执行
                        // Runs when 64 tasks are already queued; the task then executes on the
                        // thread that called handleProxyRequest and blocks it for the duration of
                        // that write.
                        log.error("⚠️ [性能诊断] sessionExecutor队列满，CallerRuns触发: session={}, 队列大小={}",
                            sessionId, executor.getQueue().size());
                        r.run();
                    }
                )
            );

            // 提交任务到会话执行器（监控排队延迟）
            long submitTime = System.currentTimeMillis();
            // The single thread writes each session's payloads in the order they were queued;
            // waitTime measures time in the queue, not the socket write.
            sessionExecutor.execute(() -> {
                long waitTime = System.currentTimeMillis() - submitTime;
                if (waitTime > 100) {  // 排队超过100ms报警
                    log.error("⚠️ [性能诊断] 请求排队等待过长: session={}, wait={}ms", sessionId, waitTime);
                }
                processRequest(sessionId, requestId, targetPort, requestData);
            });

        } catch (Exception e) {
            log.error("处理代理请求失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 处理 PROXY_DATA chunk（分片请求的续包）
     * 格式: PROXY_DATA:<session>:<seq>:\n<data>
     */
    public void handleProxyData(byte[] data) {
        // A closed handler drops continuations just as it drops new requests.
        if (shutdown) return;
        try {
            int headerEnd = -1;
            for (int i = 0; i < data.length - 1; i++) {
                if (data[i] == ':' && data[i + 1] == '\n') { headerEnd = i + 2; break; }
            }
            if (headerEnd == -1) { log.warn("⚠️  PROXY_DATA 格式错误，找不到分隔符"); return; }

            String header = new String(data, 0, headerEnd - 2, StandardCharsets.UTF_8);
            // Split without a limit, so PROXY_DATA:s1:3 gives three parts, and trailing empty
            // fields are dropped.
            String[] parts = header.split(":");
            if (parts.length < 3) { log.warn("⚠️  PROXY_DATA 格式错误: parts.length={}", parts.length); return; }

            String sessionId = parts[1];
            // 确保此会话已登记到当前 handler（可能先收到 PROXY_DATA 续包）
            p2pClient.registerSessionOwner(sessionId, this);
            // seq is parsed only for logging; chunks are appended in arrival order, not sorted by
            // it.
            int seq = Integer.parseInt(parts[2]);
            byte[] chunkData = new byte[data.length - headerEnd];
            System.arraycopy(data, headerEnd, chunkData, 0, chunkData.length);

            ByteArrayOutputStream buf = pendingRequestBuffers.get(sessionId);
            Integer totalSize = pendingRequestTotalSize.get(sessionId);

            // Both entries exist only between a first fragment and completion; a chunk for a
            // session with no open buffer, or one already completed, is logged and dropped.
            if (buf != null && totalSize != null) {
                // 请求续包
                buf.write(chunkData);
                int currentSize = buf.size();
                log.info("🔍 [代理接收] PROXY_DATA 续包: session={}, seq={}, chunk={}, total={}/{}",
                        sessionId, seq, chunkData.length, currentSize, totalSize);
                // Uses >= so an overshoot still completes. With a total of 150000, a 61440-byte
                // first packet plus a 61440-byte chunk reach 122880; a following 27120-byte chunk
                // reaches exactly 150000.
                if (currentSize >= totalSize) {
                    // The entries are removed before dispatch, so a later chunk for the session
                    // finds no buffer instead of appending to a finished request.
                    pendingRequestBuffers.remove(sessionId);
                    pendingRequestTotalSize.remove(sessionId);
                    Integer targetPort = pendingRequestTargetPort.remove(sessionId);
                    Long requestId = pendingRequestRequestId.remove(sessionId);
                    byte[] completeData = buf.toByteArray();
                    log.info("🔍 [代理接收] 分片重组完成: session={}, total={} bytes, port={}",
                            sessionId, completeData.length, targetPort);
                    if (targetPort != null && requestId != null) {
                        // Reuses or creates the session's single-thread executor, so the
                        // reassembled request is queued behind earlier writes for the same
                        // session.
                        ExecutorService sessionExecutor = sessionExecutors.computeIfAbsent(sessionId, k ->
                            new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<>(64),
                                (r, executor) -> {
                                    log.error("⚠️ [性能诊断] sessionExecutor队列满: session={}", sessionId);
                                    r.run();
                                }
                            )
                        );
                        sessionExecutor.execute(() -> processRequest(sessionId, requestId, targetPort, completeData));
                    }
                }
                return;
            }

            log.warn("⚠️  PROXY_DATA 找不到对应缓冲: session={}, seq={}（首包可能已丢失或已超时）", sessionId, seq);
        } catch (Exception e) {
            log.error("处理 PROXY_DATA 续包失败: {}", e.getMessage(), e);
        }
    }
    
    /**
     * 检测协议类型
     * 通过请求数据开头判断：HTTP协议通常以GET/POST等方法开头
     */
    private ProtocolType detectProtocol(byte[] requestData) {
        try {
            // 检查是否为HTTP请求（以常见HTTP方法开头）
            String dataStr = new String(requestData, java.nio.charset.StandardCharsets.UTF_8);
            // The whole payload is decoded as UTF-8 and matched case-sensitively, including the
            // trailing space. So "GET /" is HTTP, while "get /" or a payload of exactly "GET" is
            // BINARY.
            if (dataStr.startsWith("GET ") || dataStr.startsWith("POST ") || 
                dataStr.startsWith("PUT ") || dataStr.startsWith("DELETE ") || 
                dataStr.startsWith("HEAD ") || dataStr.startsWith("OPTIONS ") ||
                dataStr.startsWith("PATCH ") || dataStr.startsWith("TRACE ") ||
                dataStr.startsWith("CONNECT ")) {
                return ProtocolType.HTTP;
            }
        } catch (Exception e) {
            // 转换失败则视为二进制协议
        }
        // 默认为二进制协议
        return ProtocolType.BINARY;
    }
    
    /**
     * 处理请求（每个会话独立执行器，线程安全）
     */
    private void processRequest(String sessionId, long requestId, int targetPort, byte[] requestData) {
        // The socket, reader flag and seq counter all use the session id as key, so one session
        // has at most one pooled connection.
        String socketKey = sessionId;  // Socket池键直接使用sessionId
        // 社区路：端口由 admin 核验/选定，忽略 wire 端口，防止伪造跳转非授权端口
        if (verifiedTargetPort != null) {
            // Overrides the parameter for both the connect call and the logs below.
            targetPort = verifiedTargetPort;
        }

        // 社区资源接入控制 + 计费：入站 request 字节记录与限速（仅带 call-id 的社区会话）
        String callId = sessionCallIds.get(sessionId);
        if (callId != null && requestData.length > 0) {
            CommunitySessionManager mgr = CommunitySessionManager.getInstance();
            if (mgr != null) {
                // A false result ends the call: the session is closed locally and the manager is
                // told the reason; no close notice is sent to the peer on this path.
                if (!mgr.recordProviderRequest(callId, requestData.length)) {
                    log.warn("⛔ [社区防线] call={} 请求速率超限，终止调用: session={}", callId, sessionId);
                    closeSession(sessionId);
                    mgr.endSession(callId, "rate_limited");
                    return;
                }
                // The sleep runs on the thread executing this task, normally the session's
                // executor thread, so it delays later writes of the same session; on interrupt the
                // payload is dropped.
                long delay = mgr.providerThrottleDelayMs(callId, requestData.length);
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);  // 限速：变慢而非断开
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        try {
            // 1. 从池中获取或创建TCP Socket连接
            Socket socket = socketPool.get(socketKey);
            
            // A missing, closed or unconnected pooled socket is replaced with a new connection to
            // localhost on targetPort.
            if (socket == null || socket.isClosed() || !socket.isConnected()) {
                socket = new Socket();
                
                socket.setKeepAlive(true);  // TCP保活机制
                socket.setTcpNoDelay(true);  // 禁用Nagle算法，降低延迟
                socket.setReceiveBufferSize(256 * 1024);  // 接收缓冲区256KB
                socket.setSendBufferSize(256 * 1024);  // 发送缓冲区256KB
                socket.setSoTimeout(SOCKET_READ_TIMEOUT_MS);  // 读取超时（禁用，持久连接）
                
                // 连接到本地服务；连不上时释放会话执行器并通知请求方关闭
                try {
                    socket.connect(new java.net.InetSocketAddress("localhost", targetPort), SOCKET_CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    // closeSocket drops the executor from the map and shuts it down, so a later
                    // request for this session creates a fresh executor. The exception is rethrown
                    // and logged by the SocketException or general handler below.
                    closeSocket(socketKey);
                    sendConnectionCloseNotification(sessionId);
                    throw e;
                }
                
                // Stored only after a successful connect, so a failed attempt leaves no socket in
                // the pool.
                socketPool.put(socketKey, socket);
                log.debug("✅ 建立TCP连接到本地端口: session={}, port={}", sessionId, targetPort);
                
                // 启动响应读取线程（只启动一次）
                if (responseReaderStarted.putIfAbsent(socketKey, true) == null) {
                    startResponseReader(sessionId, socket);
                    log.debug("✅ 响应读取线程已启动: session={}", sessionId);
                }
            }
            
            // 2. 检查Socket状态
            if (socket.isClosed() || !socket.isConnected()) {
                log.debug("⚠️  Socket已被关闭，放弃发送: session={}, request={}", sessionId, requestId);
                return;
            }
            
            // 3. 发送数据到本地TCP服务
            OutputStream out = socket.getOutputStream();
            // A blocking write: if the local service stops reading, this session's thread stalls
            // here and later payloads queue behind it.
            out.write(requestData);
            out.flush();
            
            log.debug("➡️  发送数据到本地TCP端口: session={}, request={}, port={}, size={} bytes", 
                     sessionId, requestId, targetPort, requestData.length);
            
        } catch (SocketException e) {
            // Socket异常常见原因：连接被对方重置、管道断开
            // 这是正常网络现象，不打印完整堆栈
            if (e.getMessage() != null && (
                e.getMessage().contains("连接被对方重置") ||
                e.getMessage().contains("断开的管道") ||
                e.getMessage().contains("Connection reset") ||
                e.getMessage().contains("Broken pipe"))) {
                // Resets and broken pipes are recognised by message text in both Chinese and
                // English, and other socket errors are logged at error level; this catch does not
                // close the session itself.
                log.debug("🔌 Socket已断开: session={}, request={}, error={}", sessionId, requestId, e.getMessage());
            } else {
                log.error("❌ TCP连接异常: session={}, request={}, error={}", sessionId, requestId, e.getMessage());
            }
        } catch (Exception e) {
            log.error("❌ TCP连接异常: session={}, request={}, error={}", 
                     sessionId, requestId, e.getMessage());
        }
    }
    
    /**
     * 独立线程持续读取TCP响应并转发给请求来源（持久连接）
     */
    private void startResponseReader(String sessionId, Socket socket) {
        String socketKey = sessionId;  // 使用sessionId作为Socket池键
        // Runs on the shared reader pool, where each session's read loop holds one thread until
        // its socket ends.
        executor.execute(() -> {
            try {
                InputStream in = socket.getInputStream();
                // Each read of up to 16 KB becomes one PROXY_RESPONSE packet, so packet boundaries
                // follow TCP read sizes rather than messages of the local service.
                byte[] buffer = new byte[16 * 1024];
                long totalBytesSent = 0;
                
                log.debug("📡 开始监听TCP响应: session={}", sessionId);
                
                // 获取已检测的协议类型（用于日志）
                ProtocolType protocol = sessionProtocols.get(sessionId);
                if (protocol == null) {
                    protocol = ProtocolType.BINARY;  // 默认二进制
                }
                
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    // 检查Socket是否还在池中（防止已移除后继续发送）
                    if (!socketPool.containsKey(socketKey)) {
                        log.warn("⚠️  Socket已关闭，停止读取: session={}", sessionId);
                        break;
                    }
                    
                    Long requestId = 0L;  // 固定为0，保留字段以兼容格式
                    
                    // 为每次读取生成序列号
                    AtomicInteger seqCounter = sessionTcpReadSeqCounters.computeIfAbsent(
                        sessionId, k -> new AtomicInteger(0));
                    // Example: the sixth read of session s1 gets seq 5 and the prefix
                    // PROXY_RESPONSE:s1:0:5:\n.
                    int tcpReadSeq = seqCounter.getAndIncrement();
                    
                    // 直接转发
                    {
                        log.debug("✅ 直接转发: session={}, protocol={}, tcpReadSeq={}", 
                            sessionId, protocol, tcpReadSeq);
                    }
                    
                    // 转发TCP响应（带序列号）
                    // 格式: PROXY_RESPONSE:session:requestId:seq:\n<data>
                    String prefix = "PROXY_RESPONSE:" + sessionId + ":" + requestId + ":" + tcpReadSeq + ":\n";
                    byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
                    
                    byte[] packetData = new byte[prefixBytes.length + bytesRead];
                    System.arraycopy(prefixBytes, 0, packetData, 0, prefixBytes.length);
                    System.arraycopy(buffer, 0, packetData, prefixBytes.length, bytesRead);
                    
                    long sendStart = System.currentTimeMillis();
                    // 同步发送数据
                    p2pClient.sendData(sourcePeerId, packetData);
                    long sendTime = System.currentTimeMillis() - sendStart;
                    
                    totalBytesSent += bytesRead;

                    // 社区路：从目标服务读到的字节即要计费，按 callId 计量
                    String cid = sessionCallIds.get(sessionId);
                    if (cid != null) {
                        // Meters payload bytes only, without the prefix, and only for sessions
                        // that still have a call-id.
                        CommunitySessionManager.recordUp(cid, bytesRead);
                    }

                    // 单包>8KB诊断
                    if (bytesRead > 8 * 1024) {
                        log.info("🔍 [代理响应] PROXY_RESPONSE: session={}, size={}bytes, sendTime={}ms, totalSent={}KB",
                            sessionId, bytesRead, sendTime, totalBytesSent / 1024);
                    }

                    // sendTime>50ms诊断（背压监控）
                    if (sendTime > 50) {
                        log.warn("⚠️ [性能诊断] sendData耗时过长(背压): session={}, size={}bytes, time={}ms",
                            sessionId, packetData.length, sendTime);
                    }
                    
                    // 发送很快时让出CPU
                    if (sendTime < 1) {
                        Thread.yield();
                    }
                    
                    log.debug("⬅️  转发TCP响应: session={}, requestId={}, tcpSeq={}, size={} bytes, total={}KB", 
                             sessionId, requestId, tcpReadSeq, bytesRead, totalBytesSent / 1024);
                }
                
                // TCP连接正常关闭（远程服务主动关闭）
                log.debug("🔌 [断线诊断-正常] TCP连接正常关闭: session={}, 原因：目标服务主动关闭连接（RDP会话结束）", sessionId);
                
            } catch (SocketTimeoutException e) {
                // TCP读取超时
                log.error("⏰ [断线诊断-超时] TCP连接读取超时: session={}, timeout={}ms, 可能原因：目标服务无响应", 
                         sessionId, SOCKET_READ_TIMEOUT_MS);
            } catch (SocketException e) {
                // 连接重置（Connection reset）是正常现象，不打印完整堆栈
                if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                    // TCP连接被重置（可能由客户端主动关闭或网络中断）
                    log.warn("🔌 [断线诊断-重置] TCP连接被重置: session={}, 原因：客户端主动关闭或网络中断", sessionId);
                } else {
                    // 其他Socket异常（通常是正常关闭）
                    log.debug("🔌 [断线诊断-正常关闭] TCP连接正常关闭: session={}, error={}", sessionId, e.getMessage());
                }
            } catch (IOException e) {
                log.debug("🔌 [断线诊断-IO] TCP读取异常: session={}, error={}", sessionId, e.getMessage());
            } finally {
                // getOrDefault returns this thread's own socket when the key is gone, so cleanup
                // runs if this socket is still pooled or the key is empty. Only when a newer
                // socket has taken the key does the else branch leave that connection alone. After
                // shutdown() clears the pool, this path runs and the shutdown flag suppresses the
                // close notice.
                if (socketPool.getOrDefault(socketKey, socket) == socket) {
                    // TCP连接关闭后，通知P2P层清理对应的流状态
                    closeSocket(socketKey);
                    // Also sent when the loop ended because closeSession had already removed the
                    // socket, since the key is then absent.
                    sendConnectionCloseNotification(sessionId);
                    // 清理响应线程标志和序列号计数器
                    responseReaderStarted.remove(socketKey);
                    sessionTcpReadSeqCounters.remove(sessionId);
                    sessionProtocols.remove(sessionId);  // 清理协议类型
                } else {
                    // 会话关闭后已换用新 Socket：只关闭本线程读取的旧 Socket，不动新连接
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // 忽略
                    }
                }
            }
        });
    }
    
    /**
     * 发送连接关闭通知到peer-a
     */
    private void sendConnectionCloseNotification(String sessionId) {
        // 检查handler是否已关闭，避免向已关闭的通道发送消息
        if (shutdown) {
            log.debug("🛑 处理器已关闭，跳过发送连接关闭通知: session={}", sessionId);
            return;
        }
        
        try {
            // Carries only the session id; a failure in sendData is logged and not retried.
            String message = "PROXY_CONNECTION_CLOSE:" + sessionId;
            p2pClient.sendData(sourcePeerId, message.getBytes(StandardCharsets.UTF_8));
            log.info("📤 已发送连接关闭通知: session={}", sessionId);
        } catch (Exception e) {
            log.error("发送连接关闭通知失败: session={}, error={}", sessionId, e.getMessage());
        }
    }
    
    
    /**
     * 关闭Socket连接
     */
    private void closeSocket(String socketKey) {
        // 立即关闭并移除专属执行器，停止排队中的processRequest任务
        ExecutorService sessionExecutor = sessionExecutors.remove(socketKey);
        if (sessionExecutor != null) {
            sessionExecutor.shutdown();
        }
        // 清理会话登记（防止积累死会话）
        sessionCallIds.remove(socketKey);
        // Unlike closeSession, this leaves pending fragment buffers and the reader flag in place;
        // the reader's finally block removes the flag itself.
        p2pClient.unregisterSessionOwner(socketKey);

        Socket socket = socketPool.remove(socketKey);  // 原子移除，避免竞态条件

        if (socket != null) {
            try {
                socket.close();
                log.info("🔌 关闭TCP连接: key={}", socketKey);
            } catch (IOException e) {
                // 忽略
            }
        } else {
            log.debug("⚠️  Socket已被其他线程关闭: key={}", socketKey);
        }
    }

    /**
     * 关闭会话（收到PROXY_CLOSE消息时）
     */
    private void closeSession(String sessionId) {
        // 关闭会话专属执行器；读取线程标志一并清除，同一会话的新请求会启动新的读取线程
        ExecutorService sessionExecutor = sessionExecutors.remove(sessionId);
        if (sessionExecutor != null) {
            sessionExecutor.shutdown();
        }
        // Removing the flag lets the next request for this session start a new reader on its new
        // socket; the old reader then finds its socket gone or closed and exits.
        responseReaderStarted.remove(sessionId);
        // 清理分片重组缓冲区
        pendingRequestBuffers.remove(sessionId);
        pendingRequestTotalSize.remove(sessionId);
        pendingRequestTargetPort.remove(sessionId);
        pendingRequestRequestId.remove(sessionId);
        // 清理会话登记（防止积累死会话）
        sessionCallIds.remove(sessionId);
        p2pClient.unregisterSessionOwner(sessionId);

        // Closing the socket makes a blocked read in the reader throw, which ends that loop and
        // runs its cleanup.
        Socket socket = socketPool.remove(sessionId);  // 原子移除，避免竞态条件
        if (socket != null) {
            try {
                socket.close();
                log.info("🔌 关闭会话Socket: session={}", sessionId);
            } catch (IOException e) {
                // 忽略
            }
        }
    }
    
    /**
     * 检查是否已关闭
     */
    public boolean isShutdown() {
        return shutdown;
    }
    
    public void shutdown() {
        // 设置关闭标志，防止后续发送消息
        shutdown = true;

        // 清理分片缓冲区
        pendingRequestBuffers.clear();
        pendingRequestTotalSize.clear();
        pendingRequestTargetPort.clear();
        pendingRequestRequestId.clear();
        // 清理会话登记（防止积累死会话）
        sessionCallIds.clear();
        // Owners are unregistered from the pool's keys before the pool is cleared below.
        socketPool.keySet().forEach(p2pClient::unregisterSessionOwner);

        // 清理所有socket（不发送关闭通知，因为可能通道已断开）
        socketPool.forEach((socketKey, socket) -> {
            // Closing each socket ends its reader's blocked read; those readers then run their
            // cleanup, where the shutdown flag suppresses the close notice.
            try {
                socket.close();
                log.info("关闭连接: key={}", socketKey);
            } catch (IOException e) {
                // 忽略关闭异常
            }
        });
        socketPool.clear();

        // 关闭所有会话执行器
        sessionExecutors.values().forEach(ExecutorService::shutdown);
        sessionExecutors.clear();

        // shutdown() lets reader tasks already running finish; the reader pool rejects new work
        // afterwards.
        executor.shutdown();
        log.info("代理请求处理器已关闭");
    }
}
