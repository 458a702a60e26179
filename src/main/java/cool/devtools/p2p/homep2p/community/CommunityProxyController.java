/*
 * Exposes the community marketplace under /api/p2p/community and runs the consumer side of paid
 * calls. Most endpoints pass straight through to CommunityClient via exec, which turns its errors
 * into JSON. startCall authorizes a call, takes a local port from a pool that prefers the port
 * last used for the same service, and registers a session whose end callback frees resources. A
 * background thread then waits for a P2P channel, starts a TcpProxyServer and tells the provider
 * to accept traffic. consumerServers and callLocalPorts, keyed by callId, are shared by request
 * threads, start threads and the end callback.
 */
package cool.devtools.p2p.homep2p.community;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cool.devtools.p2p.homep2p.client.KcpChannelManager;
import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.client.PortPool;
import cool.devtools.p2p.homep2p.proxy.TcpProxyServer;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request handlers, start threads and session-end callbacks all touch the port pool and the two
 * callId maps, so the maps are concurrent.
 */
@Slf4j
@RestController
@RequestMapping("/api/p2p/community")
public class CommunityProxyController {

    @Autowired
    private CommunityClient communityClient;

    @Autowired
    private CommunitySessionManager communitySessionManager;

    @Autowired
    private P2pNetworkService p2pNetworkService;

    /**
     * The range checks in this class treat both bounds as inclusive, so the defaults give 100
     * ports, 16000 through 16099.
     */
    @Value("${community.local.port.start:16000}")
    private int communityPortStart;

    @Value("${community.local.port.end:16099}")
    private int communityPortEnd;

    /**
     * Stays null until initCommunityPortPool runs; status and allocateLocalPort both dereference
     * it.
     */
    private PortPool communityPortPool;

    /**
     * The pool is built before the memory file is read, because loading filters ports against the
     * configured range.
     */
    @jakarta.annotation.PostConstruct
    public void initCommunityPortPool() {
        this.communityPortPool = new PortPool(this.communityPortStart, this.communityPortEnd);
        loadServicePortMemory();
    }

    /** 按服务ID分配本地端口，优先复用上次分配的端口 */
    private int allocateLocalPort(String serviceId) {
        // Null when this service has never been given a port, or when its remembered port was
        // dropped at load time for lying outside the range.
        Integer preferred = servicePortMemory.get(serviceId);
        // Short-circuit order matters: allocateSpecific runs only for an in-range port, and a true
        // result means the pool now holds that port for this call.
        if (preferred != null
                && preferred >= communityPortStart && preferred <= communityPortEnd
                && communityPortPool.allocateSpecific(preferred)) {
            // The pool only knows this process's bookings, so a port another program listens on,
            // say 16005, passes allocateSpecific but fails here.
            if (canBind(preferred)) {
                rememberServicePort(serviceId, preferred);
                log.info("[社区] 服务 {} 复用上次端口: {}", serviceId, preferred);
                return preferred;
            }
            // Hands the reserved port back so an unbindable port does not stay counted as
            // allocated.
            communityPortPool.release(preferred);
            log.info("[社区] 服务 {} 记忆端口 {} 当前不可绑定，改用其他端口", serviceId, preferred);
        }
        // Ports remembered for other services are avoided, so each service keeps a stable port.
        // For example, with memory {a:16000, b:16001}, allocating for c skips both 16000 and
        // 16001.
        Set<Integer> skipPorts = new HashSet<>();
        for (Map.Entry<String, Integer> e : servicePortMemory.entrySet()) {
            if (e.getKey().equals(serviceId)) {
                continue;
            }
            int p = e.getValue();
            if (p >= communityPortStart && p <= communityPortEnd) {
                skipPorts.add(p);
            }
        }
        // The service's own remembered port is skipped too, since it just failed either the pool
        // reservation or the bind test.
        if (preferred != null && preferred >= communityPortStart && preferred <= communityPortEnd) {
            skipPorts.add(preferred);
        }
        // Any exception thrown here reaches startCall, which cancels the just-authorized call and
        // answers 503.
        int port = communityPortPool.allocateSkipping(skipPorts);
        // Overwrites the old memory entry, so a service that was moved keeps its new port next
        // time.
        rememberServicePort(serviceId, port);
        log.info("[社区] 服务 {} 分配端口: {}（避开 {} 个保留端口）", serviceId, port, skipPorts.size());
        return port;
    }

    /**
     * Binds the wildcard address on the port and closes it right away through try-with-resources.
     * Any exception, whether the port is in use or invalid, counts as not bindable. The probe can
     * succeed and the port still be taken before the proxy binds it.
     */
    private boolean canBind(int port) {
        try (java.net.ServerSocket ss = new java.net.ServerSocket()) {
            ss.setReuseAddress(true);
            ss.bind(new java.net.InetSocketAddress(port));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolved under the .home-p2p folder in the user's home directory, both on load and on save.
     */
    private static final String PORT_MEMORY_FILE = "community-ports.json";
    /**
     * Maps serviceId to the last local port handed out. It is written on every allocation and
     * mirrored to the file.
     */
    private final ConcurrentHashMap<String, Integer> servicePortMemory = new ConcurrentHashMap<>();
    private final ObjectMapper portMemoryMapper = new ObjectMapper();

    private void loadServicePortMemory() {
        try {
            // A missing file, an empty file or a read error leaves the memory empty, and
            // allocation then falls back to the pool's own choice.
            Path f = Paths.get(System.getProperty("user.home"), ".home-p2p", PORT_MEMORY_FILE);
            if (!Files.exists(f)) return;
            // Strips a UTF-8 byte order mark, which would otherwise break JSON parsing.
            String s = Files.readString(f, StandardCharsets.UTF_8).replace("\ufeff", "").trim();
            if (s.isEmpty()) return;
            JsonNode root = portMemoryMapper.readTree(s);
            // Jackson yields no fields for a non-object root, so an array or scalar file loads
            // zero entries without error.
            root.fields().forEachRemaining(entry -> {
                // Non-numeric values become -1 and fail the range check. An in-range value such as
                // 16010 is kept, while 17000 is dropped under the default range.
                int p = entry.getValue().asInt(-1);
                if (p >= communityPortStart && p <= communityPortEnd) {
                    servicePortMemory.put(entry.getKey(), p);
                }
            });
            log.info("[社区] 端口记忆已加载: {} 条（按服务ID，下次调用优先复用）", servicePortMemory.size());
        } catch (Exception e) {
            log.warn("[社区] 加载端口记忆失败: {}", e.getMessage());
        }
    }

    /**
     * Each allocation rewrites the whole file, not just the changed entry.
     */
    private void rememberServicePort(String serviceId, int port) {
        servicePortMemory.put(serviceId, port);
        saveServicePortMemory();
    }

    /**
     * Synchronized so concurrent allocations cannot interleave writes to the same file. The
     * TreeMap snapshots the concurrent map with keys sorted, which gives stable file contents.
     */
    private synchronized void saveServicePortMemory() {
        try {
            Path dir = Paths.get(System.getProperty("user.home"), ".home-p2p");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(PORT_MEMORY_FILE),
                    portMemoryMapper.writeValueAsString(new TreeMap<>(servicePortMemory)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("[社区] 保存端口记忆失败: {}", e.getMessage());
        }
    }

    /** callId → Consumer 本地代理服务器 */
    private final ConcurrentHashMap<String, TcpProxyServer> consumerServers = new ConcurrentHashMap<>();
    /** callId → 本地分配的端口 */
    private final ConcurrentHashMap<String, Integer> callLocalPorts = new ConcurrentHashMap<>();

    @GetMapping("/status")
    public ResponseEntity<?> status() {
        // Copied into a new map so the added keys do not modify the session manager's state map.
        Map<String, Object> result = new LinkedHashMap<>(communitySessionManager.getLocalState());
        result.put("localPortPool", Map.of(
                "allocated", communityPortPool.getAllocatedCount(),
                "available", communityPortPool.getAvailableCount()
        ));
        result.put("peerId", communityClient.getPeerId());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/market")
    public ResponseEntity<?> market(@RequestParam(required = false) String keyword,
                                    @RequestParam(required = false) String category,
                                    @RequestParam(value = "online_only", required = false, defaultValue = "false") boolean onlineOnly) {
        // online_only defaults to false. A missing keyword or category is passed as null.
        return exec(() -> communityClient.listServices(keyword, category, onlineOnly));
    }

    /** 我的服务列表 */
    @GetMapping("/my-services")
    public ResponseEntity<?> myServices() {
        return exec(() -> communityClient.myServices());
    }

    @PostMapping("/services")
    public ResponseEntity<?> publishService(@RequestBody Map<String, Object> serviceConfig) {
        // The body is forwarded as received, with no field checks in this layer.
        return exec(() -> communityClient.publishService(serviceConfig));
    }

    /** 下架服务 */
    @DeleteMapping("/services/{serviceId}")
    public ResponseEntity<?> unpublishService(@PathVariable String serviceId) {
        return exec(() -> communityClient.unpublishService(serviceId));
    }

    /** 将已下架服务重新上架 */
    @PostMapping("/services/{serviceId}/publish")
    public ResponseEntity<?> republishService(@PathVariable String serviceId) {
        return exec(() -> communityClient.republishService(serviceId));
    }

    /** 修改服务配置 */
    @PatchMapping("/services/{serviceId}")
    public ResponseEntity<?> updateService(@PathVariable String serviceId,
                                           @RequestBody Map<String, Object> serviceConfig) {
        return exec(() -> communityClient.updateService(serviceId, serviceConfig));
    }

    /** 彻底删除服务 */
    @DeleteMapping("/services/{serviceId}/purge")
    public ResponseEntity<?> purgeService(@PathVariable String serviceId) {
        return exec(() -> communityClient.purgeService(serviceId));
    }

    @GetMapping("/account")
    public ResponseEntity<?> account() {
        return exec(() -> communityClient.getAccount());
    }

    @PostMapping("/account/recharge")
    public ResponseEntity<?> recharge(@RequestBody Map<String, Object> body) {
        // A missing or non-numeric amount becomes 0 and is still forwarded.
        double amount = body.get("amount") instanceof Number n ? n.doubleValue() : 0;
        return exec(() -> communityClient.recharge(amount));
    }

    @GetMapping("/account/entries")
    public ResponseEntity<?> entries(@RequestParam(defaultValue = "50") int limit) {
        // limit defaults to 50, and the value is passed through without bounds checks here.
        return exec(() -> communityClient.getEntries(limit));
    }

    @GetMapping("/platform/info")
    public ResponseEntity<?> platformInfo() {
        return exec(() -> communityClient.platformInfo());
    }

    /** 按 peerId 恢复社区数据：{ "peerId": "..." } */
    @PostMapping("/recover")
    public ResponseEntity<?> recover(@RequestBody Map<String, Object> body) {
        // Unlike dismissRecover, a null peerId is forwarded rather than rejected. String.valueOf
        // also turns a numeric peerId into text.
        String peerId = body.get("peerId") == null ? null : String.valueOf(body.get("peerId"));
        return exec(() -> communityClient.recoverPeer(peerId));
    }

    /** 移除一个可恢复的 peer */
    @PostMapping("/recover/dismiss")
    public ResponseEntity<?> dismissRecover(@RequestBody Map<String, Object> body) {
        String peerId = body.get("peerId") == null ? null : String.valueOf(body.get("peerId"));
        // Rejected here because this path calls p2pNetworkService directly and does not go through
        // exec.
        if (peerId == null || peerId.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "peerId 不能为空"));
        }
        p2pNetworkService.dismissRecoverablePeer(peerId);
        return ResponseEntity.ok(Map.of("status", "ok"));
    }

    // ──────────── 调用流水（consumer/provider） ────────────

    @GetMapping("/calls/mine")
    public ResponseEntity<?> myCalls(@RequestParam(defaultValue = "consumer") String role,
                                     @RequestParam(value = "active_only", required = false, defaultValue = "false") boolean activeOnly,
                                     @RequestParam(defaultValue = "50") int limit) {
        // role defaults to "consumer". The other value it may take is decided by CommunityClient.
        return exec(() -> communityClient.myCalls(role, activeOnly, limit));
    }

    // ──────────── 账单 ────────────

    @GetMapping("/orders/mine")
    public ResponseEntity<?> myOrders(@RequestParam(defaultValue = "100") int limit,
                                      @RequestParam(required = false) String role) {
        // role is null when omitted.
        return exec(() -> communityClient.myOrders(limit, role));
    }

    // ──────────── 评分（消费方） ────────────

    @PostMapping("/ratings")
    public ResponseEntity<?> submitRating(@RequestBody Map<String, Object> body) {
        // Accepts order_id or orderId. The snake-case key wins when both are strings, and
        // non-string values count as missing.
        String orderId = body.get("order_id") instanceof String s ? s : body.get("orderId") instanceof String s2 ? s2 : null;
        if (orderId == null || orderId.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "缺少 order_id"));
        }
        // A missing or non-numeric value becomes 0 and is rejected. A fractional value is
        // truncated by intValue, so 4.7 becomes 4 stars.
        int stars = body.get("stars") instanceof Number n ? n.intValue() : 0;
        if (stars < 1 || stars > 5) {
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "评分须为 1-5 星"));
        }
        // Comment is optional and defaults to an empty string.
        String comment = body.get("comment") instanceof String c ? c : "";
        return exec(() -> communityClient.submitRating(orderId, stars, comment));
    }

    @GetMapping("/ratings/pending")
    public ResponseEntity<?> pendingRatings(@RequestParam(defaultValue = "5") int limit) {
        // limit defaults to 5.
        return exec(() -> communityClient.pendingRatings(limit));
    }

    /** 服务视角：某服务收到的评价与评分汇总 */
    @GetMapping("/ratings/service/{serviceId}")
    public ResponseEntity<?> serviceRatings(@PathVariable String serviceId,
                                            @RequestParam(defaultValue = "50") int limit) {
        return exec(() -> communityClient.serviceRatings(serviceId, limit));
    }

    // ──────────── 投诉（消费方） ────────────

    @PostMapping("/complaints")
    public ResponseEntity<?> submitComplaint(@RequestBody Map<String, Object> body) {
        // Same key handling as ratings: service_id is checked before serviceId. A missing reason
        // becomes "other".
        String serviceId = body.get("service_id") instanceof String s ? s : body.get("serviceId") instanceof String s2 ? s2 : null;
        if (serviceId == null || serviceId.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "缺少 service_id"));
        }
        String reason = body.get("reason") instanceof String r ? r : "other";
        String detail = body.get("detail") instanceof String d ? d : "";
        return exec(() -> communityClient.submitComplaint(serviceId, reason, detail));
    }

    // ──────────── 调用生命周期：开始调用 ────────────

    /**
     * 开始调用：授权 → 分配本地端口并注册会话 → 异步建立 P2P 隧道、启动本地代理并通知 Provider 放行流量。
     */
    @PostMapping("/calls/start")
    public ResponseEntity<?> startCall(@RequestBody Map<String, Object> body) {
        // Here the camelCase key is checked first, the reverse of the ratings and complaints
        // handlers.
        String serviceId = body.get("serviceId") instanceof String s ? s : (body.get("service_id") instanceof String s2 ? s2 : null);
        if (serviceId == null || serviceId.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "缺少 serviceId"));
        }

        // 1. 本机 P2P 客户端就绪
        P2pClient client = p2pNetworkService.getDefaultClient();
        // Checked before authorizing, so no platform call is created when there is no client to
        // carry traffic.
        if (client == null) {
            return ResponseEntity.status(503).body(Map.of("status", "error", "message", "本机 P2P 客户端未就绪"));
        }

        // 2. 向平台授权调用
        JsonNode auth;
        try {
            auth = communityClient.authorizeCall(serviceId);
        } catch (CommunityClient.CommunityException e) {
            // A non-positive status from the exception is mapped to 502, the same rule exec
            // applies.
            int status = e.getStatusCode() > 0 ? e.getStatusCode() : 502;
            return ResponseEntity.status(status).body(Map.of("status", "error", "message", e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(502).body(Map.of("status", "error", "message", "授权失败: " + e.getMessage()));
        }
        // Missing fields come back as null or -1 and are caught by the check below. Price and
        // billing fields fall back to 0.0 and "traffic".
        String callId = auth.path("call_id").asText(null);
        String providerPeerId = auth.path("provider_peer_id").asText(null);
        int providerPort = auth.path("provider_port").asInt(-1);
        String serviceName = auth.path("service_name").asText("");
        double pricePerMb = auth.path("price_per_mb").asDouble(0.0);
        String billingMode = auth.path("billing_mode").asText("traffic");
        double pricePerMinute = auth.path("price_per_minute").asDouble(0.0);
        if (callId == null || providerPeerId == null || providerPort <= 0) {
            return ResponseEntity.status(502).body(Map.of("status", "error", "message", "授权响应缺少字段"));
        }

        int localPort;
        try {
            // Called only after authorization succeeds, so a port is never held for an
            // unauthorized call.
            localPort = allocateLocalPort(serviceId);
        } catch (Exception e) {
            // 端口池不足 → 取消刚授权的调用
            try {
                // A failed cancel is ignored so the client still gets the 503.
                communityClient.cancelCall(callId, "no_local_port");
            } catch (Exception ignore) {
            }
            return ResponseEntity.status(503).body(Map.of("status", "error", "message", "本地端口池已耗尽（16000-16099）"));
        }
        // Recorded before the session is registered, so the end callback can free the port even if
        // the session ends before a proxy exists.
        callLocalPorts.put(callId, localPort);

        // 3. 注册会话
        communitySessionManager.registerConsumerSession(callId, serviceId, serviceName,
                providerPeerId, pricePerMb, billingMode, pricePerMinute, localPort,
                () -> onConsumerSessionEnd(callId, "ended"));

        // 4. 异步：建立 P2P 隧道 + 启动本地代理
        new Thread(() -> establishAndStart(callId, client, providerPeerId, providerPort, localPort),
                "community-start-" + callId).start();

        // Returns right after the start thread is launched. Connection progress shows up later as
        // proxyReady in /sessions.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "success");
        result.put("callId", callId);
        result.put("serviceId", serviceId);
        result.put("serviceName", serviceName);
        result.put("providerPeerId", providerPeerId);
        result.put("providerPort", providerPort);
        result.put("pricePerMb", pricePerMb);
        result.put("billingMode", billingMode);
        result.put("pricePerMinute", pricePerMinute);
        result.put("localPort", localPort);
        result.put("phase", "CONNECTING");
        return ResponseEntity.ok(result);
    }

    /** 当前会话列表 */
    @GetMapping("/sessions")
    public ResponseEntity<?> sessions() {
        List<Map<String, Object>> list = communitySessionManager.listSessions();
        // 为每个会话补充连接就绪标志（本地代理是否已启动）
        for (Map<String, Object> item : list) {
            // proxyReady turns true only after establishAndStart has put its server into
            // consumerServers.
            String callId = String.valueOf(item.get("callId"));
            item.put("proxyReady", consumerServers.containsKey(callId));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("items", list);
        result.put("localState", communitySessionManager.getLocalState());
        return ResponseEntity.ok(result);
    }

    /** 主动结束一个会话 */
    @PostMapping("/sessions/{callId}/end")
    public ResponseEntity<?> endSession(@PathVariable String callId,
                                        @RequestBody(required = false) Map<String, Object> body) {
        // The body is optional, and the reason defaults to "user_stop".
        String reason = body != null && body.get("reason") instanceof String r ? r : "user_stop";
        // Answers 404 for unknown or already-ended calls instead of calling endSession.
        if (communitySessionManager.get(callId) == null) {
            return ResponseEntity.status(404).body(Map.of("status", "error", "message", "会话不存在或已结束"));
        }
        communitySessionManager.endSession(callId, reason);
        return ResponseEntity.ok(Map.of("status", "success", "callId", callId, "reason", reason));
    }

    // ──────────── 防御配置 ────────────

    @PostMapping("/defense")
    public ResponseEntity<?> updateDefense(@RequestBody Map<String, Object> body) {
        // Missing or non-numeric fields are sent as 0. What 0 means is up to the session manager.
        long bytesPerSecond = body.get("bytesPerSecond") instanceof Number n ? n.longValue() : 0;
        int requestsPerMinute = body.get("requestsPerMinute") instanceof Number n ? n.intValue() : 0;
        int maxCallsPerCaller = body.get("maxCallsPerCaller") instanceof Number n ? n.intValue() : 0;
        communitySessionManager.updateDefense(bytesPerSecond, requestsPerMinute, maxCallsPerCaller);
        // Echoes the defense entry read back from local state after the update.
        return ResponseEntity.ok(Map.of("status", "success", "defense",
                communitySessionManager.getLocalState().get("defense")));
    }

    // ──────────── 黑名单 ────────────

    @GetMapping("/blacklist")
    public ResponseEntity<?> blacklist() {
        // The list is returned as the session manager provides it.
        return ResponseEntity.ok(Map.of("items", communitySessionManager.getBlacklist()));
    }

    @PostMapping("/blacklist/{peerId}")
    public ResponseEntity<?> addBlacklist(@PathVariable String peerId) {
        // The peerId comes from the path and is passed on without validation.
        communitySessionManager.addBlacklist(peerId);
        return ResponseEntity.ok(Map.of("status", "success", "peerId", peerId));
    }

    @DeleteMapping("/blacklist/{peerId}")
    public ResponseEntity<?> removeBlacklist(@PathVariable String peerId) {
        // Mirrors addBlacklist and reports success without checking that the peer was listed.
        communitySessionManager.removeBlacklist(peerId);
        return ResponseEntity.ok(Map.of("status", "success", "peerId", peerId));
    }

    @PostMapping("/circuit-break")
    public ResponseEntity<?> circuitBreak() {
        // Ends only provider-side sessions and returns how many were ended.
        int count = communitySessionManager.endAllProviderSessions("circuit_break");
        log.warn("[社区] 一键熔断：已结束 {} 个 Provider 会话", count);
        return ResponseEntity.ok(Map.of("status", "success", "endedSessions", count));
    }

    // ──────────── 内部方法 ────────────

    /**
     * 等待 P2P 隧道就绪 → 启动本地代理 → 通知 Provider 放行流量。
     * 任一步骤失败会结束会话。
     */
    private void establishAndStart(String callId, P2pClient client, String providerPeerId,
                                   int providerPort, int localPort) {
        try {
            // The loop polls every 500 ms until the 8 s deadline. connectToPeer fires on the first
            // pass, since lastAttempt is 0, then whenever more than 3 s have passed. Attempts
            // therefore land near 0 s, 3.5 s and 7 s.
            long deadline = System.currentTimeMillis() + 8_000;
            long lastAttempt = 0;
            boolean ready = false;
            while (System.currentTimeMillis() < deadline) {
                // 会话已不在（用户取消等）→ 中止建连
                if (communitySessionManager.get(callId) == null) {
                    log.info("[社区] 会话已结束，中止建连: call={}", callId);
                    return;
                }
                KcpChannelManager kcm = client.getKcpChannelManagerForPeer(providerPeerId);
                // Only an active KCP channel for this exact provider counts as ready. Relay
                // availability is checked after the loop.
                if (kcm != null && kcm.isChannelActive(providerPeerId)) {
                    ready = true;
                    break;
                }
                if (System.currentTimeMillis() - lastAttempt > 3_000) {
                    lastAttempt = System.currentTimeMillis();
                    try {
                        client.connectToPeer(providerPeerId, null);
                    } catch (Exception e) {
                        log.debug("[社区] 触发 P2P 连接异常: call={}, {}", callId, e.getMessage());
                    }
                }
                // An interrupt escapes to the outer catch and ends the session with
                // "start_failed".
                Thread.sleep(500);
            }
            if (!ready) {
                // 兜底：KCP 未就绪时，只要中继可用，代理数据就走中继转发
                if (!client.isRelayActive()) {
                    log.warn("[社区] P2P 连接超时(KCP+中继均不可用)，取消调用: call={}, provider={}", callId, providerPeerId);
                    communitySessionManager.endSession(callId, "connect_timeout");
                    return;
                }
                log.info("[社区] KCP 未就绪，改用中继转发: call={}, provider={}", callId, providerPeerId);
            }

            // 启动本地代理：localPort -> providerPeerId 的 providerPort
            TcpProxyServer server = new TcpProxyServer(localPort, providerPeerId, providerPort, client, callId);
            // If start throws, for example because the port is now taken, the outer catch ends the
            // session.
            server.start();
            // Replaces any earlier proxy for the same callId, and the replaced one is stopped.
            TcpProxyServer old = consumerServers.put(callId, server);
            if (old != null) {
                try {
                    old.stop();
                } catch (Exception ignore) {
                }
            }
            // 启动期间会话已结束（结束回调已执行过）：由这里停止刚启动的代理
            if (communitySessionManager.get(callId) == null) {
                // Safe to call even if the end callback already ran. The earlier run has already
                // removed the port from callLocalPorts, so this run stops the new proxy and frees
                // the port only if it is still listed.
                onConsumerSessionEnd(callId, "ended");
                return;
            }

            // 通知 Provider 放行流量（PROXY_ENABLE_HANDLER:本机peerId:providerPort:localPort:callId），
            // 先经 sendData 发送，再经中继通道发送
            String enable = "PROXY_ENABLE_HANDLER:" + client.getPeerId() + ":" + providerPort
                    + ":" + localPort + ":" + callId;
            byte[] bytes = enable.getBytes(StandardCharsets.UTF_8);
            client.sendData(providerPeerId, bytes);
            client.sendDataViaRelayOnly(providerPeerId, bytes);
            log.info("[社区] 调用已就绪: call={}, 本地端口={} -> {}:{}", callId, localPort, providerPeerId, providerPort);
        } catch (Exception e) {
            // Any failure after registration ends the session, which routes resource cleanup
            // through the end callback.
            log.warn("[社区] 建立调用失败: call={}, {}", callId, e.getMessage());
            communitySessionManager.endSession(callId, "start_failed");
        }
    }

    /** Consumer 会话结束：通知 Provider 停用 handler、停止本地代理、释放端口 */
    private void onConsumerSessionEnd(String callId, String reason) {
        // Removing the entry makes repeat calls harmless: a later call finds no server and does
        // not stop it twice.
        TcpProxyServer server = consumerServers.remove(callId);
        if (server != null) {
            try {
                P2pClient client = server.getP2pClient();
                // The disable message identifies the handler by this peer's id and the local port,
                // not by callId. It is sent only through the relay.
                String disable = "PROXY_DISABLE_HANDLER:" + client.getPeerId() + ":" + server.getLocalPort();
                client.sendDataViaRelayOnly(server.getTargetPeerId(), disable.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                log.debug("[社区] 通知 Provider 停用 handler 失败: call={}, {}", callId, e.getMessage());
            }
            // Runs even if the notification failed, so the local listener is always closed.
            try {
                server.stop();
            } catch (Exception e) {
                log.warn("[社区] 停止本地代理失败: call={}, {}", callId, e.getMessage());
            }
        }
        // Frees the port even when no proxy was ever started, for example when the session ends
        // during the connect loop.
        Integer port = callLocalPorts.remove(callId);
        if (port != null) {
            communityPortPool.release(port);
        }
        log.info("[社区] Consumer 会话资源已释放: call={}, reason={}", callId, reason);
    }

    /** 统一执行：成功返回 JsonNode，失败转换为带 message 的 JSON */
    private ResponseEntity<?> exec(java.util.concurrent.Callable<JsonNode> action) {
        try {
            // A successful call returns its JsonNode as a 200 body.
            return ResponseEntity.ok(action.call());
        } catch (CommunityClient.CommunityException e) {
            int status = e.getStatusCode() > 0 ? e.getStatusCode() : 502;
            return ResponseEntity.status(status).body(Map.of("status", "error", "message", e.getMessage()));
        } catch (Exception e) {
            // String.valueOf keeps a null exception message out of Map.of, which rejects null
            // values.
            return ResponseEntity.status(500).body(Map.of("status", "error", "message", String.valueOf(e.getMessage())));
        }
    }
}
