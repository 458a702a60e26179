/*
 * Exposes the node's peer-to-peer networking to a front end as JSON endpoints under /api/p2p,
 * covering relay control, connection status, passwords, TCP port forwarding, file transfer,
 * traffic counters and JVM memory. Most endpoints delegate to P2pNetworkService and act on its
 * default P2pClient. Port forwarding is the stateful part: each local TcpProxyServer is kept in a
 * shared map keyed "localPeerId:localPort", with ports 15900-15999 handed out or reserved through
 * a PortPool. Starting a proxy binds the local port, sends a PROXY_ENABLE_HANDLER notice to the
 * target peer both directly and through the relay, and only then records the server. Saved manual
 * rules are restarted by a startup thread, by a peer-connected callback with up to five retries,
 * and by a 10-second scheduled check. All three paths go through one method that locks the proxy
 * map.
 */
package cool.devtools.p2p.homep2p.controller;

import cool.devtools.p2p.homep2p.client.KcpChannelManager;
import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.client.PortPool;
import cool.devtools.p2p.homep2p.community.CommunityClient;
import cool.devtools.p2p.homep2p.event.ClientRestartingEvent;
import cool.devtools.p2p.homep2p.model.ConnectionMode;
import cool.devtools.p2p.homep2p.model.ConnectionRecord;
import cool.devtools.p2p.homep2p.model.ConnectionStats;
import cool.devtools.p2p.homep2p.model.PortForwardRule;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.proxy.FileTransferService;
import cool.devtools.p2p.homep2p.proxy.ProxyTCPRequestHandler;
import cool.devtools.p2p.homep2p.proxy.TcpProxyServer;
import cool.devtools.p2p.homep2p.relay.PortWhitelist;
import cool.devtools.p2p.homep2p.relay.RelayServer;
import cool.devtools.p2p.homep2p.relay.RelayServerStats;
import cool.devtools.p2p.homep2p.service.ConnectionHistoryService;
import cool.devtools.p2p.homep2p.service.P2pNetworkService;
import cool.devtools.p2p.homep2p.service.PortForwardService;
import cool.devtools.p2p.homep2p.service.TrafficStatsService;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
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
 * A single Spring bean that is shared by request threads, the scheduler thread, the startup
 * restore thread and the per-peer retry threads. That sharing is why its mutable state is held in
 * concurrent maps and sets.
 */
@Slf4j
@RestController
@RequestMapping("/api/p2p")
public class P2pController {
    /**
     * P2pNetworkService supplies the P2pClient instances. Most endpoints use its default client,
     * while the peerId-based endpoints look one up with getClient and answer with an error or 404
     * when it is absent.
     */
    @Autowired
    private P2pNetworkService p2pNetworkService;
    @Autowired
    private RelayServer relayServer;
    @Autowired
    private ConnectionHistoryService connectionHistoryService;
    @Autowired
    private FileTransferService fileTransferService;
    @Autowired
    private TrafficStatsService trafficStatsService;
    @Autowired
    private PortForwardService portForwardService;
    @Autowired
    private PortWhitelist portWhitelist;
    @Autowired
    private CommunityClient communityClient;

    /**
     * Holds the running local proxy servers, keyed "<local peerId>:<localPort>". Lookups by port
     * or by target peer scan the values, because callers often know only one of them.
     * onClientRestarting removes entries by key prefix, and tryStartProxyForRule uses this map
     * object as its lock.
     */
    private final ConcurrentHashMap<String, TcpProxyServer> proxyServers = new ConcurrentHashMap<>();
    /**
     * P2P 代理请求处理器缓存
     * key: peerId:sourcePeerId
     * value: ProxyTCPRequestHandler
     * 用于管理当前节点被哪些节点代理访问
     */
    private final ConcurrentHashMap<String, ProxyTCPRequestHandler> proxyHandlers = new ConcurrentHashMap<>();
    /** 对端离线日志防刷集合，记录本轮曾提示离线的 peerId */
    private final Set<String> portForwardOfflineLogged = ConcurrentHashMap.newKeySet();
    /** 代理端口池：管理15900-15999范围的自动端口分配（含手动规则） */
    private final PortPool proxyPortPool = new PortPool(15900, 15999);

    // ==================== 客户端重启事件监听 ====================

    /**
     * 监听客户端重启事件：清理该客户端的所有代理服务器和处理器引用
     * 避免旧代理服务器持有失效 P2pClient 导致请求无响应
     */
    @EventListener
    public void onClientRestarting(ClientRestartingEvent event) {
        // Keys in both maps start with the local peerId followed by a colon, so the prefix
        // includes the colon. A restart of peer "ab" then matches "ab:15901" but not "abc:15901".
        String restartingPeerId = event.getPeerId();
        log.info("[事件监听] 客户端 {} 正在重启，清理失效代理引用", restartingPeerId);

        // 清理该客户端的所有代理服务器（P2pController 层面）
        proxyServers.entrySet().removeIf(entry -> {
            // removeIf on a ConcurrentHashMap entry set stops each matching server inside the
            // predicate. Other threads can keep using the map while this runs.
            if (entry.getKey().startsWith(restartingPeerId + ":")) {
                TcpProxyServer server = entry.getValue();
                if (server != null) {
                    try {
                        server.stop();
                        // The pooled port is returned only after stop() succeeds, because both
                        // calls share one try. releasePooledPort keeps ports that belong to a
                        // saved manual rule.
                        releasePooledPort(server.getTargetPeerId(), server.getLocalPort());
                    } catch (Exception e) {
                        log.error("停止失效代理 {} 失败: {}", entry.getKey(), e.getMessage());
                    }
                }
                log.info("[事件清理] 已移除失效代理引用: {}", entry.getKey());
                // The entry is dropped even if stopping threw. As a result, no proxy that holds
                // the restarting client's old instance stays in the map.
                return true;
            }
            return false;
        });

        // 清理该客户端的所有代理请求处理器
        proxyHandlers.entrySet().removeIf(entry -> {
            // Handler keys are "peerId:sourcePeerId", so the same colon-terminated prefix selects
            // the handlers that belong to the restarting local peer.
            if (entry.getKey().startsWith(restartingPeerId + ":")) {
                ProxyTCPRequestHandler handler = entry.getValue();
                if (handler != null) {
                    try {
                        handler.shutdown();
                    } catch (Exception e) {
                        log.error("关闭失效处理器 {} 失败: {}", entry.getKey(), e.getMessage());
                    }
                }
                // As with the servers, the handler is removed whether or not shutdown succeeded.
                return true;
            }
            return false;
        });
    }

    // ==================== 端口白名单热更新 ====================

    /**
     * 热更新端口白名单，立即生效无需重启
     *
     * @param request 包含 "ports" 字段（List<Integer>）
     * @return 更新结果
     */
    @PostMapping("/whitelist/update")
    public ResponseEntity<?> updatePortWhitelist(@RequestBody java.util.Map<String, Object> request) {
        try {
            // The body arrives as an untyped map, so "ports" is whatever Jackson produced for the
            // JSON value. A JSON array becomes a List.
            Object portsObj = request.get("ports");
            // A missing field, null, or any non-array value such as a single number or a string is
            // rejected with 400 before the whitelist is touched.
            if (!(portsObj instanceof java.util.List<?> portList)) {
                return ResponseEntity.badRequest().body(java.util.Map.of(
                        "status", "error",
                        "message", "缺少 ports 字段"));
            }

            // A LinkedHashSet keeps first-seen order and drops duplicates. For example, [80, 443,
            // 80, 0, "22"] yields {80, 443}: the second 80 is a duplicate, 0 is out of range and
            // "22" is a string, not a Number.
            java.util.Set<Integer> ports = new java.util.LinkedHashSet<>();
            for (Object p : portList) {
                if (p instanceof Number num) {
                    // intValue truncates fractional JSON numbers, so 22.9 becomes port 22.
                    int port = num.intValue();
                    if (port >= 1 && port <= 65535) {
                        ports.add(port);
                    }
                }
            }

            // The whole port set is replaced with the filtered one. An array holding no valid
            // entries passes an empty set.
            portWhitelist.updatePorts(ports);
            return ResponseEntity.ok(java.util.Map.of(
                    "status", "success",
                    "message", "端口白名单已热更新，共 " + ports.size() + " 个端口",
                    "ports", ports));
        } catch (Exception e) {
            log.error("热更新端口白名单失败", e);
            // Any exception from the whitelist update becomes a 400 carrying the exception
            // message.
            return ResponseEntity.badRequest().body(java.util.Map.of(
                    "status", "error",
                    "message", e.getMessage()));
        }
    }

    // ==================== 中继服务器管理 ====================

    /**
     * 启动中继服务并触发中继重连
     */
    @PostMapping("/relay/start")
    public ResponseEntity<?> startRelayServer() {
        try {
            // The relay server is started first and the reconnect is triggered second. If starting
            // throws, no reconnect is attempted and the caller gets 400.
            p2pNetworkService.startRelayServer();
            p2pNetworkService.reconnectRelay();
            return ResponseEntity.ok(Map.of("status", "success", "message", "Relay reconnection triggered"));
        } catch (Exception e) {
            log.error("Failed to start relay server", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 断开中继连接
     */
    @PostMapping("/relay/stop")
    public ResponseEntity<?> stopRelayServer() {
        try {
            // Only the relay is stopped here. Local proxies and client instances are not touched
            // by this endpoint.
            p2pNetworkService.stopRelayServer();
            return ResponseEntity.ok(Map.of("status", "success", "message", "Relay server stopped successfully"));
        } catch (Exception e) {
            log.error("Failed to stop relay server", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    // ==================== 客户端连接状态 ====================

    /**
     * 获取本服务器的 client_id
     */
    @GetMapping("/client-id")
    public ResponseEntity<java.util.Map<String, String>> getClientId() {
        // Returns the configured client id as a single-field JSON object.
        return ResponseEntity.ok(java.util.Map.of("clientId", p2pNetworkService.getClientId()));
    }

    /** 读取更新配置（未配或失败则 enabled=false） */
    @GetMapping("/update/config")
    public ResponseEntity<java.util.Map<String, Object>> getUpdateConfig() {
        // Per the method comment, cfg is null when no update configuration is set or fetching it
        // failed.
        com.fasterxml.jackson.databind.JsonNode cfg = communityClient.fetchUpdateConfig();
        // path() yields a missing node for an absent field, and asBoolean(false) turns that into
        // false. A config without "enabled" therefore counts as disabled.
        boolean enabled = cfg != null && cfg.path("enabled").asBoolean(false);
        // A HashMap is used because centerPeerId can be null, and Map.of rejects null values.
        java.util.Map<String, Object> resp = new java.util.HashMap<>();
        resp.put("enabled", enabled);
        // The center peer id is reported only when updates are enabled. Otherwise it is sent as
        // null.
        resp.put("centerPeerId", enabled ? cfg.path("center_peer_id").asText(null) : null);
        // The port is read even when updates are disabled. The default of 18888 applies when cfg
        // is null or when "center_port" is absent or not numeric.
        resp.put("centerPort", cfg == null ? 18888 : cfg.path("center_port").asInt(18888));
        resp.put("localPeerId", p2pNetworkService.getClientId());
        return ResponseEntity.ok(resp);
    }

    /** 某对端是否已打通直连 */
    @GetMapping("/link/{peerId}/ready")
    public ResponseEntity<java.util.Map<String, Object>> isDirectLinkReady(@PathVariable String peerId) {
        P2pClient c = p2pNetworkService.getDefaultClient();
        // With no default client the link is reported as not ready instead of failing.
        boolean ready = c != null && c.isDirectLinkReady(peerId);
        return ResponseEntity.ok(java.util.Map.of("ready", ready));
    }

    /**
     * 获取中继服务器统计状态
     * 包含每个客户端的详细信息（在线状态、上传/下载流量等）
     */
    @GetMapping("/relay/stats")
    public ResponseEntity<?> getRelayStats() {
        // Aggregate counters come from the relay's stats object, and per-client rows come from its
        // peer info map. Both are read at request time without locking, so the totals and rows are
        // a loose snapshot.
        RelayServerStats stats = relayServer.getStats();
        List<Map<String, Object>> clients = new ArrayList<>();
        long totalUpload = 0;
        long totalDownload = 0;
        long now = System.currentTimeMillis();
        // Each entry describes one peer known to the relay, including peers marked offline. Their
        // traffic therefore still counts in the totals below.
        var peerClientInfoMap = relayServer.getPeerClientInfoMap();
        for (var entry : peerClientInfoMap.entrySet()) {
            var info = entry.getValue();
            // 判断在线状态：标记在线且最后心跳在90秒内
            boolean effectiveOnline = info.isOnline()
                    && (now - info.getLastHeartbeatTime()) < 90_000;
            // Example of the 90-second rule above: a peer flagged online whose last heartbeat was
            // 100 s ago is reported with online=false.
            Map<String, Object> c = new java.util.HashMap<>();
            c.put("peerId", info.getPeerId());
            c.put("online", effectiveOnline);
            // Missing IP and NAT type are replaced with "" and "unknown", so the row always has a
            // value for every key.
            c.put("remoteIp", info.getRemoteIp() != null ? info.getRemoteIp() : "");
            c.put("natType", info.getNatType() != null ? info.getNatType() : "未知");
            c.put("connectTime", info.getConnectTime());
            c.put("lastHeartbeatTime", info.getLastHeartbeatTime());
            c.put("uploadBytes", info.getUploadBytes());
            c.put("downloadBytes", info.getDownloadBytes());
            // The upload and download totals sum every entry in the map, online or not.
            totalUpload += info.getUploadBytes();
            totalDownload += info.getDownloadBytes();
            clients.add(c);
        }
        // The counters are read with get() when the response is built, so they can differ slightly
        // from the per-client sums gathered in the loop above.
        return ResponseEntity.ok(Map.of(
                "connectedPeers", stats.getConnectedPeers().get(),
                "totalRelayedMessages", stats.getTotalRelayedMessages().get(),
                "totalRelayedBytes", stats.getTotalRelayedBytes().get(),
                "uptimeSeconds", stats.getUptimeSeconds(),
                "onlinePeers", relayServer.getOnlinePeers(),
                "totalUploadBytes", totalUpload,
                "totalDownloadBytes", totalDownload,
                "clients", clients
        ));
    }

    /**
     * 获取当前客户端与中继的连接状态
     * 返回：连接状态 + 中继认证失败原因 + client_id 变更/冲突通知 + 可恢复对端通知
     */
    @GetMapping("/relay/status")
    public ResponseEntity<?> getRelayStatus() {
        // connected is true only when a default client exists and reports its relay link as
        // active.
        P2pClient client = p2pNetworkService.getDefaultClient();
        boolean connected = client != null && client.isRelayActive();
        Map<String, Object> result = new HashMap<>();
        result.put("connected", connected);
        result.put("clientId", p2pNetworkService.getClientId());
        // 附带中继认证失败原因
        if (client != null && client.getAuthFailedReason() != null) {
            // The authentication failure reason is reported once and then cleared on the client,
            // so the next poll will not repeat it.
            result.put("authFailed", client.getAuthFailedReason());
            // 取出后清除
            client.clearAuthFailedReason();
        }
        // 附带 client_id 变更通知
        String idChanged = p2pNetworkService.consumeClientIdChangeNotice();
        if (idChanged != null) {
            result.put("clientIdChanged", idChanged);
        }
        // 附带 peerId 冲突通知
        String idConflict = p2pNetworkService.consumePeerIdConflictNotice();
        if (idConflict != null) {
            result.put("clientIdConflict", idConflict);
        }
        // 附带可恢复的对端通知
        java.util.Map<String, Object> recoverable = p2pNetworkService.consumeRecoverablePeerNotice();
        if (recoverable != null) {
            result.put("recoverablePeer", recoverable);
        }
        // A HashMap is used here so that keys can be added conditionally.
        return ResponseEntity.ok(result);
    }

    // ==================== 连接密码管理 ====================

    /**
     * 获取当前连接密码
     *
     * @param show 传 true 时返回明文密码，默认 false 只返回是否有密码和长度
     */
    @GetMapping("/password")
    public ResponseEntity<?> getPasswordStatus(@RequestParam(defaultValue = "false") boolean show) {
        // Without show=true the plaintext is withheld and only presence and length are reported.
        // For example, "abc123" gives hasPassword=true and length=6.
        String pwd = p2pNetworkService.getAuthPassword();
        boolean exists = pwd != null && !pwd.isEmpty();
        Map<String, Object> result = new HashMap<>();
        result.put("hasPassword", exists);
        // A null or empty password both report hasPassword=false and length 0.
        result.put("length", exists ? pwd.length() : 0);
        if (show && exists) {
            result.put("password", pwd);
        }
        return ResponseEntity.ok(result);
    }

    /**
     * 更新连接密码
     * 密码要求：6-16位任意字符，空格也算
     *
     * 流程：先更新本地密码，再向社区同步凭证；
     * 若社区同步失败，通过 warning 字段提示用户联网后重新执行一次改密码。
     */
    @PostMapping("/password")
    public ResponseEntity<?> updatePassword(@RequestBody Map<String, String> body) {
        String newPassword = body.get("password");
        // The length is counted in UTF-16 chars and spaces count. So "12345" (5) and a
        // 17-character string are rejected, while "      " (six spaces) is accepted.
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 16) {
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", "密码长度必须在 6-16 位之间"));
        }
        // The old MD5 must be read before updateAuthPassword runs. After that call,
        // getAuthPasswordMd5 returns the new hash, and the community sync needs both the old and
        // the new hash.
        try {
            // 先取得旧密码 MD5，用于社区凭证同步
            String oldMd5 = p2pNetworkService.getAuthPasswordMd5();
            // 更新本地密码
            p2pNetworkService.updateAuthPassword(newPassword);
            // 向社区同步，失败降级为 warning 而不抛异常
            boolean synced = communityClient.syncPasswordCredential(
                    oldMd5, p2pNetworkService.getAuthPasswordMd5());
            // A failed community sync does not fail the request. The local change stays in place,
            // and a warning tells the user to repeat the change once online.
            Map<String, Object> resp = new HashMap<>();
            resp.put("status", "success");
            resp.put("message", "密码已更新");
            if (!synced) {
                resp.put("warning", "本地与中继已更新，但社区凭证同步失败（可能离线）。"
                        + "建议联网后重新执行一次修改密码。");
            }
            return ResponseEntity.ok(resp);
        } catch (Exception e) {
            // Exceptions from the local update or from the sync call become a 400 with the
            // exception message.
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", e.getMessage()));
        }
    }

    // ==================== 公开服务模式 ====================

    /**
     * 查询公开服务模式开关
     * 返回字段：status / enabled
     */
    @GetMapping("/public-mode")
    public ResponseEntity<?> getPublicMode() {
        // Reports the service's current flag directly.
        return ResponseEntity.ok(Map.of(
                "status", "success",
                "enabled", p2pNetworkService.isPublicServiceMode()));
    }

    /**
     * 动态开关公开服务模式
     *
     * @param body 包含 "enabled" 字段（Boolean）
     */
    @PostMapping("/public-mode")
    public ResponseEntity<?> setPublicMode(@RequestBody java.util.Map<String, Object> body) {
        try {
            // Boolean.TRUE.equals enables the mode only for a JSON true. A missing field, null,
            // false, or the string "true" all switch it off.
            boolean enabled = java.lang.Boolean.TRUE.equals(body.get("enabled"));
            p2pNetworkService.setPublicServiceMode(enabled);
            // The response reads the flag back from the service, so it reflects what the service
            // actually stored.
            return ResponseEntity.ok(java.util.Map.of(
                    "status", "success",
                    "enabled", p2pNetworkService.isPublicServiceMode()));
        } catch (Exception e) {
            log.error("切换公开服务模式失败", e);
            return ResponseEntity.badRequest().body(java.util.Map.of(
                    "status", "error",
                    "message", "切换失败: " + e.getMessage()));
        }
    }

    // ==================== P2P 客户端管理 ====================

    /**
     * 停止指定 peerId 的客户端
     */
    @PostMapping("/client/stop/{peerId}")
    public ResponseEntity<?> stopClient(@PathVariable String peerId) {
        try {
            // Failures from the service are returned as 400 with their message.
            p2pNetworkService.stopClient(peerId);
            return ResponseEntity.ok(Map.of("status", "success", "message", "Client stopped successfully"));
        } catch (Exception e) {
            log.error("Failed to stop client", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 获取所有 P2P 客户端实例
     */
    @GetMapping("/clients")
    public ResponseEntity<?> getClients() {
        // Builds one summary per registered client with node id and connected-peer count.
        // totalClients is the size of that list.
        Map<String, P2pClient> clients = p2pNetworkService.getAllClients();
        List<Map<String, Object>> clientInfos = new ArrayList<>();
        clients.forEach((peerId, client) -> {
            clientInfos.add(Map.of(
                    "peerId", peerId,
                    "nodeId", client.getNodeId(),
                    "connectedPeers", client.getConnectedPeersCount()
            ));
        });
        return ResponseEntity.ok(Map.of("totalClients", clientInfos.size(), "clients", clientInfos));
    }

    /**
     * 获取指定客户端连接统计
     */
    @GetMapping("/client/{peerId}/stats")
    public ResponseEntity<?> getClientStats(@PathVariable String peerId) {
        // An unknown peerId gives an empty 404 instead of an error body.
        P2pClient client = p2pNetworkService.getClient(peerId);
        if (client == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(Map.of(
                "peerId", peerId,
                "connectedPeers", client.getConnectedPeersCount(),
                "connectionStats", client.getConnectionStats()
        ));
    }

    // ==================== 连接管理 ====================

    /**
     * 从指定 P2P 客户端连接到对端
     */
    @GetMapping("/connect")
    public ResponseEntity<?> connectClients(
            @RequestParam String sourcePeerId,
            @RequestParam String targetPeerId) {
        try {
            // This GET endpoint uses a client looked up by peerId, unlike POST
            // /connect/{targetPeerId}, which uses the default client.
            P2pClient sourceClient = p2pNetworkService.getClient(sourcePeerId);
            if (sourceClient == null) {
                return ResponseEntity.notFound().build();
            }
            // The password saved in connection history for the target is passed along with the
            // connect request.
            String password = connectionHistoryService.getPassword(targetPeerId);
            // connectToPeer only starts the attempt, so success here means the request was sent,
            // not that a link exists.
            sourceClient.connectToPeer(targetPeerId, password);
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "message", "Connection request sent",
                    "sourcePeerId", sourcePeerId,
                    "targetPeerId", targetPeerId
            ));
        } catch (Exception e) {
            log.error("Failed to connect peers", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 测量到目标对端的延迟
     */
    @GetMapping("/client/{peerId}/ping/{targetPeerId}")
    public CompletableFuture<ResponseEntity<?>> measureLatency(
            @PathVariable String peerId,
            @PathVariable String targetPeerId) {
        // An unknown client completes at once with 404. Otherwise Spring writes the response when
        // the latency future finishes.
        P2pClient client = p2pNetworkService.getClient(peerId);
        if (client == null) {
            return CompletableFuture.completedFuture(ResponseEntity.notFound().build());
        }
        // The explicit type argument lets the success branch and the exceptionally branch share
        // the ResponseEntity<?> type. Errors raised inside the future usually arrive wrapped in a
        // CompletionException, which is why the cause's message is preferred.
        return client.measureLatencyAsync(targetPeerId)
                .<ResponseEntity<?>>thenApply(latency -> ResponseEntity.ok(Map.of(
                        "status", "success",
                        "latency", latency,
                        "message", "Latency measured: " + latency + "ms"
                )))
                .exceptionally(e -> ResponseEntity.badRequest().body(Map.of(
                        "status", "error",
                        "message", e.getCause() != null ? e.getCause().getMessage() : e.getMessage()
                )));
    }

    // ==================== TCP 代理 ====================

    /**
     * 启动 TCP 端口转发代理
     * @param waitP2pReadyMs 可选；大于 0 时，后端在启动代理后轮询等待指定时长（ms），
     *                       直到 P2P 直连就绪或超时再返回。
     *                       默认 0 表示立即返回，由调用方自行轮询状态。
     */
    @GetMapping("/proxy/start")
    public ResponseEntity<?> startProxy(
            @RequestParam String peerId,
            @RequestParam int localPort,
            @RequestParam String targetPeerId,
            @RequestParam int targetPort,
            @RequestParam(defaultValue = "0") int waitP2pReadyMs) {
        try {
            // The proxy runs on the client named by peerId, while the readiness wait below polls
            // the default client.
            P2pClient client = p2pNetworkService.getClient(peerId);
            if (client == null) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "P2P client not found: " + peerId));
            }
            // 同一 key 已经运行代理，先停掉旧的
            String proxyKey = peerId + ":" + localPort;
            // Keys are "peerId:localPort". An existing proxy on the same key is removed and
            // stopped first, so that the new server can bind the same local port.
            if (proxyServers.containsKey(proxyKey)) {
                log.warn("⚖️ 端口 {} 代理已运行，先停止旧的再重启", localPort);
                TcpProxyServer oldServer = proxyServers.remove(proxyKey);
                if (oldServer != null) {
                    try {
                        oldServer.stop();
                        log.info("✅ 旧代理已停止: port={}", localPort);
                    } catch (Exception e) {
                        log.error("停止旧代理异常: {}", e.getMessage());
                    }
                }
            }

            // 先绑定localPort启动代理（客户端立即可连接）
            long t1 = System.currentTimeMillis();
            // The local port is bound before the peer is notified, so a local application can
            // connect immediately. Traffic then flows once the peer's handler is up.
            TcpProxyServer proxyServer = new TcpProxyServer(localPort, targetPeerId, targetPort, client);
            proxyServer.start();
            log.info("✅ [计时] 代理服务器启动耗时: {}ms", System.currentTimeMillis() - t1);
            // 再通知对端启用处理器
            long t0 = System.currentTimeMillis();
            // Format is PROXY_ENABLE_HANDLER:<local peerId>:<targetPort>:<localPort>. For example,
            // peer "A" forwarding local 15901 to remote 3389 sends
            // "PROXY_ENABLE_HANDLER:A:3389:15901".
            String enableHandlerMsg = "PROXY_ENABLE_HANDLER:" + peerId + ":" + targetPort + ":" + localPort;
            byte[] enableHandlerBytes = enableHandlerMsg.getBytes(StandardCharsets.UTF_8);
            // KCP 通道与中继各发一次
            client.sendData(targetPeerId, enableHandlerBytes);
            // The same bytes go once over the direct channel and once through the relay only. The
            // notice can then arrive even before a direct link exists, which means the peer may
            // receive it twice.
            client.sendDataViaRelayOnly(targetPeerId, enableHandlerBytes);
            log.info("📤 [计时] 发送PROXY_ENABLE_HANDLER耗时: {}ms (KCP+中继双发)", System.currentTimeMillis() - t0);
            // The server is recorded only after the notice was sent.
            proxyServers.put(proxyKey, proxyServer);

            // This second timing log covers binding plus notification, measured from the same
            // start time t1.
            log.info("✅ [计时] 代理服务器启动耗时: {}ms", System.currentTimeMillis() - t1);

            // 注册代理服务器到 P2pClient
            client.registerProxyServer(localPort, proxyServer);

            log.info("✅ 端口转发代理已启动: {}:{} -> {}:{}", peerId, localPort, targetPeerId, targetPort);

            // 可选：等待 P2P 直连完成后再返回
            boolean p2pReady = false;
            if (waitP2pReadyMs > 0) {
                // With waitP2pReadyMs > 0 the request thread blocks, polling every 200 ms until
                // the deadline. For example, 1000 ms allows about five checks before returning
                // p2pReady=false.
                long deadline = System.currentTimeMillis() + waitP2pReadyMs;
                // Each pass reads the default client again, as the inline comment notes, rather
                // than the client the proxy was started on.
                while (System.currentTimeMillis() < deadline) {
                    // 从 getDefaultClient 取当前活跃 client
                    P2pClient c = p2pNetworkService.getDefaultClient();
                    // The wait ends early as soon as the direct link to the target is reported
                    // ready.
                    if (c != null && c.isDirectLinkReady(targetPeerId)) {
                        p2pReady = true;
                        break;
                    }
                    // An interrupt restores the thread's interrupt flag and ends the wait, leaving
                    // p2pReady at its current value.
                    try { Thread.sleep(200); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                log.info("[端口转发] P2P 直连等待结束: target={}, ready={}, 上限={}ms", targetPeerId, p2pReady, waitP2pReadyMs);
            }

            // The response carries whether the direct link was ready. When no wait was requested,
            // that value is false.
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "message", "Proxy started successfully",
                    "localPort", localPort,
                    "targetPeerId", targetPeerId,
                    "targetPort", targetPort,
                    "p2pReady", p2pReady
            ));
        } catch (Exception e) {
            log.error("Failed to start proxy", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 停止 TCP 代理，P2P 连接保留
     */
    @GetMapping("/proxy/stop")
    public ResponseEntity<?> stopProxy(@RequestParam int localPort) {
        try {
            // 根据端口查找对应的代理
            String foundKey = null;
            TcpProxyServer proxyServer = null;
            for (Map.Entry<String, TcpProxyServer> entry : proxyServers.entrySet()) {
                if (entry.getValue().getLocalPort() == localPort) {
                    foundKey = entry.getKey();
                    proxyServer = entry.getValue();
                    break;
                }
            }
            // No matching server gives 400, and nothing is sent to any peer.
            if (proxyServer == null) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "No proxy running on port: " + localPort));
            }

            // 获取对端peerId并通知对端禁用处理器
            String targetPeerId = proxyServer.getTargetPeerId();
            // The client the server was created with is used both for the notice and for
            // unregistering. That client may differ from the current default client.
            P2pClient client = proxyServer.getP2pClient();

            // 通知对端禁用处理器
            String disableHandlerMsg = "PROXY_DISABLE_HANDLER:" + client.getPeerId() + ":" + localPort;
            // Format is PROXY_DISABLE_HANDLER:<local peerId>:<localPort>. Unlike the enable
            // notice, it is sent through the relay only.
            client.sendDataViaRelayOnly(targetPeerId, disableHandlerMsg.getBytes(StandardCharsets.UTF_8));

            // 从 map 中移除
            proxyServers.remove(foundKey);
            // The entry is removed from the map before stop(), so no other lookup finds a server
            // that is shutting down.
            proxyServer.stop();

            // 注销代理服务器映射
            client.unregisterProxyServer(localPort);

            // Pool ports are returned only for automatically allocated proxies. Ports belonging to
            // a manual rule stay reserved until the rule is deleted.
            releasePooledPort(targetPeerId, localPort);

            log.info("端口转发代理已停止: port={}, targetPeer={}（P2P连接保留，不影响其他代理）", localPort, targetPeerId);
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "message", "Proxy stopped, P2P connection retained",
                    "targetPeerId", targetPeerId
            ));
        } catch (Exception e) {
            log.error("Failed to stop proxy", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 释放端口池端口（手动规则除外：手动规则的端口由规则删除统一管理）
     */
    private void releasePooledPort(String targetPeerId, int localPort) {
        // A proxy counts as manual when PortForwardService has a rule for the same target peer and
        // local port. For example, pool port 15905 with no rule is released, while 15905 with a
        // rule is kept and later released by removePortForwardRule.
        boolean isManualRule = portForwardService.findByPeerAndPort(targetPeerId, localPort) != null;
        // isAllocated guards against ports the pool did not hand out, such as 8080, so the pool
        // only releases its own ports.
        if (!isManualRule && proxyPortPool.isAllocated(localPort)) {
            proxyPortPool.release(localPort);
        }
    }

    /**
     * 启用代理请求处理器
     * 用于监听并转发代理请求数据到本地目标服务
     */
    @GetMapping("/proxy/handler/enable")
    public ResponseEntity<?> enableProxyHandler(
            @RequestParam String peerId,
            @RequestParam String sourcePeerId) {
        try {
            // The handler is created on the client named by peerId, and an unknown client gives
            // 400.
            P2pClient client = p2pNetworkService.getClient(peerId);
            if (client == null) {
                return ResponseEntity.badRequest().body(Map.of(
                        "status", "error",
                        "message", "P2P client not found: " + peerId
                ));
            }
            // At most one handler exists per local peer and source peer pair. A second enable is
            // rejected with 400 instead of replacing the running handler.
            String handlerKey = peerId + ":" + sourcePeerId;
            if (proxyHandlers.containsKey(handlerKey)) {
                return ResponseEntity.badRequest().body(Map.of(
                        "status", "error",
                        "message", "Proxy handler already enabled"
                ));
            }
            // The handler is only stored here. It is shut down by disableProxyHandler or by
            // onClientRestarting.
            ProxyTCPRequestHandler handler = new ProxyTCPRequestHandler(client, sourcePeerId);
            proxyHandlers.put(handlerKey, handler);
            log.info("✅ 代理请求处理器已启用: {} <- {}", peerId, sourcePeerId);
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "message", "Proxy handler enabled successfully"
            ));
        } catch (Exception e) {
            log.error("Failed to enable proxy handler", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 禁用代理请求处理器
     */
    @GetMapping("/proxy/handler/disable")
    public ResponseEntity<?> disableProxyHandler(
            @RequestParam String peerId,
            @RequestParam String sourcePeerId) {
        try {
            String handlerKey = peerId + ":" + sourcePeerId;
            // The handler is removed before it is shut down, so a concurrent second disable finds
            // nothing and gets 400.
            ProxyTCPRequestHandler handler = proxyHandlers.remove(handlerKey);
            if (handler == null) {
                return ResponseEntity.badRequest().body(Map.of(
                        "status", "error",
                        "message", "No proxy handler found"
                ));
            }
            handler.shutdown();
            log.info("代理请求处理器已禁用: {} <- {}", peerId, sourcePeerId);
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "message", "Proxy handler disabled successfully"
            ));
        } catch (Exception e) {
            log.error("Failed to disable proxy handler", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", e.getMessage()));
        }
    }

    /**
     * 获取所有代理状态
     * 包含两类：
     * 1. 当前正在运行的进程内代理服务器（type=manual/rdp, status=running）
     * 2. 手动规则（PortForwardRule）中尚未启动进程内代理的条目（type=manual, status=waiting）
     */
    @GetMapping("/proxy/list")
    public ResponseEntity<?> listProxies() {
        // Proxy entries are built with Map.of, so every value used must be non-null.
        List<Map<String, Object>> proxies = new ArrayList<>();
        // 1. 列出所有进程内运行中的代理服务器
        proxyServers.forEach((key, server) -> {
            // A running proxy is labelled "manual" when a saved rule matches its target peer and
            // local port, and "rdp" otherwise.
            boolean isManual = portForwardService.findByPeerAndPort(server.getTargetPeerId(), server.getLocalPort()) != null;
            proxies.add(Map.of(
                    "peerId", server.getP2pClient().getPeerId(),
                    "localPort", server.getLocalPort(),
                    "targetPeerId", server.getTargetPeerId(),
                    "targetPort", server.getTargetPort(),
                    "type", isManual ? "manual" : "rdp",
                    "status", "running"
            ));
        });

        // 2. 补充手动规则中尚未启动进程内代理的条目（状态为 waiting）
        for (PortForwardRule rule : portForwardService.list()) {
            // A rule whose proxy is running was already listed in the first pass. Only rules
            // without a matching server are added, as "waiting", so no rule appears twice.
            boolean isRunning = proxyServers.values().stream()
                    .anyMatch(s -> rule.getPeerId().equals(s.getTargetPeerId())
                            && s.getLocalPort() == rule.getLocalPort());
            if (!isRunning) {
                proxies.add(Map.of(
                        "localPort", rule.getLocalPort(),
                        "targetPeerId", rule.getPeerId(),
                        "targetPort", rule.getTargetPort(),
                        "type", "manual",
                        "status", "waiting"
                ));
            }
        }

        // totalProxies counts both running servers and waiting rules.
        return ResponseEntity.ok(Map.of("totalProxies", proxies.size(), "proxies", proxies));
    }

    /**
     * 查询手动端口转发规则列表
     * 返回：[{peerId, localPort, targetPort, status}]
     * status: "running" | "waiting" | "disconnected"
     */
    @GetMapping("/port-forwards")
    public ResponseEntity<?> listPortForwards() {
        List<Map<String, Object>> result = new ArrayList<>();
        // The default client is read once and used for every rule's channel check.
        P2pClient client = p2pNetworkService.getDefaultClient();
        for (PortForwardRule rule : portForwardService.list()) {
            // 判定运行状态：(1) 本地是否有监听代理 (2) 对端 KCP 是否可用
            boolean isRunning = proxyServers.values().stream()
                    .anyMatch(s -> rule.getPeerId().equals(s.getTargetPeerId())
                            && s.getLocalPort() == rule.getLocalPort());
            // Example: a rule with a running proxy whose peer's channel is down reports
            // "disconnected". With no default client at all, a running proxy still reports
            // "running", and a rule without a proxy reports "waiting".
            String status;
            if (isRunning) {
                if (client != null) {
                    KcpChannelManager kcm = client.getKcpChannelManagerForPeer(rule.getPeerId());
                    // Peer liveness here means the direct channel manager for that peer reports
                    // its channel active. Relay presence is not considered.
                    boolean peerOnline = kcm != null && kcm.isChannelActive(rule.getPeerId());
                    status = peerOnline ? "running" : "disconnected";
                } else {
                    status = "running";
                }
            } else {
                status = "waiting";
            }
            result.add(Map.of(
                    "peerId", rule.getPeerId(),
                    "localPort", rule.getLocalPort(),
                    "targetPort", rule.getTargetPort(),
                    "status", status
            ));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * 添加手动端口转发规则，保存后自动尝试启动代理
     * 请求体：{peerId, localPort, targetPort}
     */
    @PostMapping("/port-forwards")
    public ResponseEntity<?> addPortForward(@RequestBody Map<String, Object> request) {
        try {
            // The casts and unboxing throw on a non-string peerId or a missing or non-numeric
            // port. The catch below turns those into a 400 "add failed".
            String targetPeerId = (String) request.get("peerId");
            int localPort = ((Number) request.get("localPort")).intValue();
            int targetPort = ((Number) request.get("targetPort")).intValue();
            // The peerId check comes after the port parsing, so a body missing both fields fails
            // on the ports first.
            if (targetPeerId == null || targetPeerId.isEmpty()) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "节点ID不能为空"));
            }
            // Both ports must lie in 1-65535. For example, localPort 0 or targetPort 70000 is
            // rejected.
            if (localPort < 1 || localPort > 65535 || targetPort < 1 || targetPort > 65535) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "端口范围 1-65535"));
            }
            // 检查本地端口是否已被使用
            boolean portInUse = proxyServers.values().stream().anyMatch(s -> s.getLocalPort() == localPort);
            // Only this controller's own running proxies are checked here. Ports held by other
            // programs are detected later in tryStartProxyForRule.
            if (portInUse) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "端口 " + localPort + " 已被占用"));
            }
            // The rule is saved before any start attempt, so it persists even when the peer is
            // offline. The scheduled check retries it every 10 s.
            portForwardService.add(targetPeerId, localPort, targetPort);
            // 若本地端口落在自动端口池范围，预留该端口防被自动分配给其他代理
            if (localPort >= 15900 && localPort <= 15999) {
                // A manual port inside the pool range is reserved, so that startProxySimple cannot
                // hand it out to an automatic proxy.
                proxyPortPool.reserve(localPort);
            }
            // 尝试立即启动代理（包含重试，兼容端口延迟释放）
            boolean started = tryStartProxyForRule(targetPeerId, localPort, targetPort);
            // proxyStarted=false still means success: the rule is stored and waits for the peer to
            // come online.
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "proxyStarted", started,
                    "message", started
                            ? "规则已保存，代理已启动: " + localPort + " -> " + targetPeerId + ":" + targetPort
                            : "规则已保存，等待对端 " + targetPeerId + " 上线后自动启动代理"
            ));
        } catch (Exception e) {
            log.error("添加端口转发规则失败", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "添加失败: " + e.getMessage()));
        }
    }

    /**
     * 删除手动端口转发规则
     * 请求体：{peerId, localPort}
     */
    @DeleteMapping("/port-forwards")
    public ResponseEntity<?> deletePortForward(@RequestBody Map<String, Object> request) {
        try {
            String peerId = (String) request.get("peerId");
            // A missing localPort throws on unboxing, and the catch reports it as a 400 "delete
            // failed".
            int localPort = ((Number) request.get("localPort")).intValue();
            // Shares the teardown used when a connection history entry is deleted.
            removePortForwardRule(peerId, localPort);
            return ResponseEntity.ok(Map.of("status", "success", "message", "规则已删除"));
        } catch (Exception e) {
            log.error("删除端口转发规则失败", e);
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "删除失败: " + e.getMessage()));
        }
    }

    /**
     * 内部统一的规则删除逻辑，被删除接口和删除连接历史联动复用。
     */
    private void removePortForwardRule(String peerId, int localPort) {
        // 若有对应代理在运行则关闭
        for (var entry : proxyServers.entrySet()) {
            // Removing from a ConcurrentHashMap while iterating its entry set is allowed; the
            // iterator is weakly consistent and does not throw ConcurrentModificationException.
            TcpProxyServer server = entry.getValue();
            // A match needs both the target peer and the local port. The same local port pointing
            // at another peer is left running.
            if (peerId.equals(server.getTargetPeerId()) && server.getLocalPort() == localPort) {
                proxyServers.remove(entry.getKey());
                server.stop();
                // 删除手动规则时释放端口池端口
                proxyPortPool.release(localPort);
                // 通知对端禁用处理器
                try {
                    // The disable notice goes through the relay only. A send failure is ignored,
                    // so rule deletion still completes.
                    String disableMsg = "PROXY_DISABLE_HANDLER:" + server.getP2pClient().getPeerId() + ":" + localPort;
                    server.getP2pClient().sendDataViaRelayOnly(peerId, disableMsg.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
                log.info("✅ 已停止手动规则对应的代理: port={}, peer={}", localPort, peerId);
                // Only the first matching server is stopped.
                break;
            }
        }
        // 如果本地端口落在自动端口池范围，取消预留
        if (localPort >= 15900 && localPort <= 15999) {
            // The pool reservation is lifted even when no proxy was running, so the port can be
            // allocated again.
            proxyPortPool.unreserve(localPort);
        }
        // The persisted rule is deleted last, after its proxy and reservation are gone.
        portForwardService.delete(peerId, localPort);
    }

    /**
     * 获取本机局域网 IP，用于前端展示本机地址
     */
    @GetMapping("/local-ip")
    public ResponseEntity<String> getLocalIp() {
        try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client != null) {
                NatInfo natInfo = client.getFirstAvailableNatInfo();
                if (natInfo != null) {
                    String localIp = natInfo.getPrivateIp();
                    if (localIp != null && !localIp.isEmpty()) {
                        return ResponseEntity.ok(localIp);
                    }
                }
            }
            return ResponseEntity.ok("127.0.0.1");
        } catch (Exception e) {
            log.error("Failed to get local IP", e);
            return ResponseEntity.ok("127.0.0.1");
        }
    }

    /**
     * 获取公网IP，用于前端展示本机公网地址
     */
    @GetMapping("/public-ip")
    public ResponseEntity<String> getPublicIp() {
        try {
            // Same lookup as the local IP, returning the public address. The "not detected" text
            // is returned in every fallback case, including errors.
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client != null) {
                NatInfo natInfo = client.getFirstAvailableNatInfo();
                if (natInfo != null) {
                    String publicIp = natInfo.getPublicIp();
                    if (publicIp != null && !publicIp.isEmpty()) {
                        return ResponseEntity.ok(publicIp);
                    }
                }
            }
            return ResponseEntity.ok("未检测");
        } catch (Exception e) {
            log.error("Failed to get public IP", e);
            return ResponseEntity.ok("未检测");
        }
    }

    // ==================== NAT 检测 ====================

    /**
     * 检测 NAT 类型
     * 前端通过 GET 请求此接口获取 NAT 信息
     */
    @GetMapping("/nat/detect")
    public ResponseEntity<?> detectNat() {
        try {
            // Every outcome returns 200 with the same five keys. Only the values distinguish no
            // client, no NAT info yet, a detected result, and an error.
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return ResponseEntity.ok(Map.of(
                        "natType", "UNKNOWN",
                        "publicIp", "未检测",
                        "publicPort", new int[]{0},
                        "supportPunching", false,
                        "peerId", "unknown"
                ));
            }

            // NAT info may not exist yet. The message in that branch says it is probed
            // automatically after connecting to a peer.
            NatInfo natInfo = client.getFirstAvailableNatInfo();
            if (natInfo == null) {
                return ResponseEntity.ok(Map.of(
                        "natType", "UNKNOWN",
                        "publicIp", "未检测（连接对端后自动探测）",
                        "publicPort", new int[]{0},
                        "supportPunching", false,
                        "peerId", client.getPeerId()
                ));
            }

            // Each value is defaulted because Map.of rejects nulls. publicPort falls back to an
            // int array holding 0.
            return ResponseEntity.ok(Map.of(
                    "natType", natInfo.getNatType() != null ? natInfo.getNatType().name() : "UNKNOWN",
                    "publicIp", natInfo.getPublicIp() != null ? natInfo.getPublicIp() : "未知",
                    "publicPort", natInfo.getPublicPort() != null ? natInfo.getPublicPort() : new int[]{0},
                    "supportPunching", natInfo.isSupportPunching(),
                    "peerId", client.getPeerId()
            ));
        } catch (Exception e) {
            // A failure still returns 200, with "ERROR" values, so the front end can render it
            // like any other result.
            log.error("NAT detection failed", e);
            return ResponseEntity.ok(Map.of(
                    "natType", "ERROR",
                    "publicIp", "ERROR",
                    "publicPort", new int[]{0},
                    "supportPunching", false,
                    "peerId", "error"
            ));
        }
    }

    /**
     * 连接到目标对端
     */
    @PostMapping("/connect/{targetPeerId}")
    public ResponseEntity<String> connectToPeer(
            @PathVariable String targetPeerId,
            @RequestBody(required = false) java.util.Map<String, String> body) {
        try {
            // Uses the default client. Without one the request fails with 400 and a plain-text
            // message.
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return ResponseEntity.badRequest().body("默认客户端未启动");
            }
            // The body is optional, so an absent body or an absent field sends a null password.
            String connectPassword = body != null ? body.get("password") : null;
            // 快速检查：若 KCP 已连接，直接返回成功，跳过重复请求
            KcpChannelManager kcm = client.getKcpChannelManagerForPeer(targetPeerId);
            // An already active direct channel short-circuits the request, so repeated clicks do
            // not start new connection attempts.
            if (kcm != null && kcm.isChannelActive(targetPeerId)) {
                log.info("[连接] 对端 {} 已连接，跳过重复请求", targetPeerId);
                return ResponseEntity.ok("已连接到 " + targetPeerId);
            }
            // Connecting is asynchronous, and the text response only says the attempt is under
            // way.
            client.connectToPeer(targetPeerId, connectPassword);
            return ResponseEntity.ok("正在尝试连接到 " + targetPeerId);
        } catch (Exception e) {
            log.error("Failed to connect to peer", e);
            return ResponseEntity.badRequest().body("连接失败: " + e.getMessage());
        }
    }

    /**
     * 查询KCP是否就绪
     */
    @GetMapping("/kcp/{targetPeerId}/ready")
    public ResponseEntity<?> checkKcpReady(@PathVariable String targetPeerId) {
        try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return ResponseEntity.ok(Map.of("ready", false, "message", "客户端未启动"));
            }
            KcpChannelManager kcm = client.getKcpChannelManagerForPeer(targetPeerId);
            // Ready means a channel manager exists for the peer and reports its channel active.
            // Any exception is answered with 200 and ready=false.
            boolean active = kcm != null && kcm.isChannelActive(targetPeerId);
            return ResponseEntity.ok(Map.of("ready", active));
        } catch (Exception e) {
            return ResponseEntity.ok(Map.of("ready", false, "message", e.getMessage()));
        }
    }

    /**
     * 检查连接状态
     */
    @GetMapping("/connection/check")
    public ResponseEntity<?> checkConnection() {
        try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return ResponseEntity.ok(Map.of("isConnected", false, "message", "客户端未启动"));
            }

            // Reports on one connection only. With no default client or an empty statistics map,
            // the response has isConnected=false and a reason.
            ConcurrentMap<String, ConnectionStats> stats = client.getConnectionStats();
            if (stats.isEmpty()) {
                return ResponseEntity.ok(Map.of("isConnected", false, "message", "无活跃连接"));
            }

            // The entry reported is simply the first one the map's iterator yields. With several
            // peers, no rule here decides which one that is.
            Map.Entry<String, ConnectionStats> firstEntry = stats.entrySet().iterator().next();
            ConnectionStats connStat = firstEntry.getValue();

            return ResponseEntity.ok(Map.of(
                    "isConnected", connStat.isActive(),
                    "targetPeerId", firstEntry.getKey(),
                    "mode", connStat.getMode().name()
            ));
        } catch (Exception e) {
            log.error("Failed to check connection", e);
            return ResponseEntity.ok(Map.of("isConnected", false, "message", "ERROR: " + e.getMessage()));
        }
    }

    /**
     * 轻量级在线检测：根据连接统计、连接模式和中继状态判断对端是否可达
     *
     * 响应字段：
     *   alive / active / mode / kcpActive / relayActive / lastActiveTime / latency
     */
    @GetMapping("/connection/alive/{targetPeerId}")
    public ResponseEntity<?> checkAlive(@PathVariable String targetPeerId) {
        try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return ResponseEntity.ok(Map.of("alive", false, "reason", "client_not_started"));
            }
            // A peer without a statistics entry is reported not alive, but the response still
            // includes whether the relay is up.
            ConnectionStats stats = client.getConnectionStats().get(targetPeerId);
            boolean relayActive = client.isRelayActive();
            if (stats == null) {
                return ResponseEntity.ok(Map.of("alive", false, "reason", "no_connection_stats",
                        "relayActive", relayActive));
            }
            // kcpActive is derived from the recorded mode being DIRECT, not from a live channel
            // check.
            boolean kcpActive = stats.getMode() == ConnectionMode.DIRECT;
            // 连接活跃且 P2P 或中继其一存活即判定在线
            boolean alive = stats.isActive() && (kcpActive || relayActive);
            return ResponseEntity.ok(Map.of(
                    "alive", alive,
                    "active", stats.isActive(),
                    "mode", stats.getMode().name(),
                    "kcpActive", kcpActive,
                    "relayActive", relayActive,
                    "lastActiveTime", stats.getLastActiveTime(),
                    "latency", stats.getLatency()
            ));
        } catch (Exception e) {
            log.error("Failed to check alive for {}", targetPeerId, e);
            return ResponseEntity.ok(Map.of("alive", false, "reason", "error: " + e.getMessage()));
        }
    }

    /**
     * 获取连接统计信息（首页展示用）
     */
    @GetMapping("/stats")
    public ResponseEntity<?> getStats() {
        try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                // With no client, or on an error, an empty list is returned so the front end can
                // render zero rows.
                return ResponseEntity.ok(new ArrayList<>());
            }

            ConcurrentMap<String, ConnectionStats> stats = client.getConnectionStats();
            List<Map<String, Object>> result = new ArrayList<>();

            // One row per peer with the statistics object's counters. A HashMap is used for each
            // row.
            stats.forEach((targetId, stat) -> {
                Map<String, Object> item = new HashMap<>();
                item.put("targetId", targetId);
                item.put("mode", stat.getMode().name());
                item.put("active", stat.isActive());
                item.put("bytesTransferred", stat.getBytesTransferred());
                item.put("bytesSent", stat.getBytesSent());
                item.put("bytesReceived", stat.getBytesReceived());
                item.put("messageCount", stat.getMessageCount());
                item.put("messagesSent", stat.getMessagesSent());
                item.put("messagesReceived", stat.getMessagesReceived());
                item.put("latency", stat.getLatency());
                item.put("establishTime", stat.getEstablishTime());
                result.add(item);
            });

            return ResponseEntity.ok(result);
        } catch (Exception e) {
            log.error("Failed to get stats", e);
            return ResponseEntity.ok(new ArrayList<>());
        }
    }

    /**
     * 测量到目标对端的网络延迟
     */
    @PostMapping("/measure-latency/{targetPeerId}")
    public CompletableFuture<ResponseEntity<String>> measureLatencySimple(@PathVariable String targetPeerId) {
        P2pClient client = p2pNetworkService.getDefaultClient();
        if (client == null) {
            return CompletableFuture.completedFuture(ResponseEntity.badRequest().body("客户端未启动"));
        }

        // Same measurement as the peer-specific ping endpoint, but on the default client and with
        // plain-text responses.
        return client.measureLatencyAsync(targetPeerId)
                .thenApply(latency -> ResponseEntity.ok("延迟: " + latency + " ms"))
                .exceptionally(e -> ResponseEntity.badRequest().body("测量失败: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage())));
    }

    /**
     * 启动一个到目标对端的代理
     * 返回从端口池分配的本地端口
     */
    @PostMapping("/proxy/start")
    public ResponseEntity<?> startProxySimple(@RequestBody Map<String, Object> request) {
        try {
            // targetPort is cast to Integer, so a JSON value like 3389.0, which Jackson reads as a
            // Double, throws. The outer catch returns that as a 400.
            int targetPort = (Integer) request.get("targetPort");
            String targetPeerId = (String) request.get("targetPeerId");

            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "客户端未启动"));
            }

            // 检查是否已存在相同的代理（相同peerId和targetPort）
            for (Map.Entry<String, TcpProxyServer> entry : proxyServers.entrySet()) {
                // A running proxy is reused when it has the same target peer and target port, and
                // its key's local port starts with "159". That covers the pool range 15900-15999.
                // For example, "A:15903" is reused, while a manual "A:8080" proxy is not.
                TcpProxyServer server = entry.getValue();
                if (targetPeerId.equals(server.getTargetPeerId()) && server.getTargetPort() == targetPort)
                    if (entry.getKey().startsWith(client.getPeerId() + ":159")) {
                        log.info("♻️ 复用现有代理: {}:{} -> {}:{}",
                                client.getPeerId(), server.getLocalPort(), targetPeerId, targetPort);
                        return ResponseEntity.ok(Map.of(
                                "status", "success",
                                "localPort", server.getLocalPort(),
                                "reused", true,
                                "message", "复用现有代理: " + server.getLocalPort() + " -> " + targetPeerId + ":" + targetPort
                        ));
                    }
            }

            // 从端口池分配本地端口
            int localPort;
            try {
                // The pool throws IllegalStateException when no port is left, which becomes a 400
                // naming the exhausted range.
                localPort = proxyPortPool.allocate();
            } catch (IllegalStateException e) {
                return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "代理端口已耗尽(15900-15999)"));
            }

            String newProxyKey = client.getPeerId() + ":" + localPort;

            // 先绑定localPort启动代理（客户端立即可连接）
            TcpProxyServer proxyServer = new TcpProxyServer(localPort, targetPeerId, targetPort, client);
            // If binding or either notice fails, the server is stopped and the port returned to
            // the pool before rethrowing. The outer catch then produces the 400.
            try {
                proxyServer.start();

                // 再通知对端启用处理器
                // 消息格式：PROXY_ENABLE_HANDLER:<发送者peerId>:<目标端口>:<本地映射端口>
                String enableHandlerMsg = "PROXY_ENABLE_HANDLER:" + client.getPeerId() + ":" + targetPort + ":" + localPort;
                byte[] enableHandlerBytes = enableHandlerMsg.getBytes(StandardCharsets.UTF_8);
                // The enable notice is sent on the direct channel and again through the relay
                // only, as in the other start paths.
                client.sendData(targetPeerId, enableHandlerBytes);
                client.sendDataViaRelayOnly(targetPeerId, enableHandlerBytes);
            } catch (Exception e) {
                // 启动或通知失败：关闭代理并归还端口池端口
                proxyServer.stop();
                // Returning the port here keeps the pool from leaking a port whose proxy never
                // started.
                proxyPortPool.release(localPort);
                throw e;
            }
            log.info("📤 已发送启用处理器通知给对端: {} -> {}, localPort={} (KCP+中继双发)", client.getPeerId(), targetPeerId, localPort);

            // The server is recorded only after it bound and both notices were sent.
            proxyServers.put(newProxyKey, proxyServer);

            log.info("✅ 端口转发代理已启动: {}:{} -> {}:{}",
                    client.getPeerId(), localPort, targetPeerId, targetPort);

            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "localPort", localPort,
                    "message", "代理启动成功: " + localPort + " -> " + targetPeerId + ":" + targetPort
            ));
        } catch (Exception e) {
            log.error("Failed to start proxy", e);
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", "启动代理失败: " + e.getMessage()
            ));
        }
    }

    /**
     * 查询当前活跃的代理数量
     */
    @GetMapping("/proxy/status")
    public ResponseEntity<String> getProxyStatus() {
        // The count includes every server in the map, whether started manually, automatically or
        // from a rule.
        int count = proxyServers.size();
        if (count == 0) {
            return ResponseEntity.ok("当前无运行中的代理");
        }
        return ResponseEntity.ok("当前运行中的代理数量: " + count);
    }

    // ==================== 系统内存监控 ====================

    /**
     * 获取系统内存使用情况
     */
    @GetMapping("/system/memory")
    public ResponseEntity<?> getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Each figure is truncated to whole MB separately, and usedMemory is computed from the
        // truncated values. For example, total 512.9 MB and free 100.7 MB give 512, 100 and 412,
        // and usagePercent is 412/512 = 80.47%.
        long totalMemory = runtime.totalMemory() / (1024 * 1024); // MB
        long freeMemory = runtime.freeMemory() / (1024 * 1024); // MB
        long maxMemory = runtime.maxMemory() / (1024 * 1024); // MB
        long usedMemory = totalMemory - freeMemory;

        // The percentage is relative to the currently committed heap (totalMemory), not to
        // maxMemory.
        double usagePercent = (double) usedMemory / totalMemory * 100;

        return ResponseEntity.ok(Map.of(
                "totalMemory", totalMemory + " MB",
                "usedMemory", usedMemory + " MB",
                "freeMemory", freeMemory + " MB",
                "maxMemory", maxMemory + " MB",
                "usagePercent", String.format("%.2f%%", usagePercent),
                "availableProcessors", runtime.availableProcessors()
        ));
    }

    /**
     * 触发垃圾回收
     */
    @PostMapping("/system/gc")
    public ResponseEntity<String> triggerGC() {
        long beforeMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // System.gc() is only a request to the JVM, and the 100 ms pause gives collection a chance
        // to run before memory is measured again.
        System.gc();
        try {
            Thread.sleep(100); // 等待 GC 完成
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long afterMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // freed is a whole-MB difference and can be zero or negative if other threads allocated
        // meanwhile. For example, 300 MB before and 120 MB after reports 180.
        long freed = (beforeMemory - afterMemory) / (1024 * 1024);

        return ResponseEntity.ok("已触发 GC，释放大约 " + freed + " MB 内存");
    }

    // ==================== 连接历史 ====================

    /**
     * 获取连接历史列表
     */
    @GetMapping("/connections")
    public ResponseEntity<?> getConnections() {
        // Each history record is combined with the relay's current view of which peers are online.
        List<ConnectionRecord> records = connectionHistoryService.list();
        // 附加在线状态：通过当前默认客户端查询 onlinePeers
        P2pClient client = p2pNetworkService.getDefaultClient();
        // Without a default client every record is reported offline.
        java.util.Set<String> onlinePeers = client != null
                ? client.getOnlinePeerIds()
                : java.util.Collections.emptySet();

        // A HashMap is used per row because password and alias can be null, which Map.of would
        // reject.
        List<java.util.HashMap<String, Object>> result = records.stream()
                .map(r -> {
                    java.util.HashMap<String, Object> map = new java.util.HashMap<>();
                    map.put("peerId", r.getPeerId());
                    map.put("password", r.getPassword());
                    map.put("alias", r.getAlias());
                    map.put("lastAccessTime", r.getLastAccessTime());
                    map.put("online", onlinePeers.contains(r.getPeerId()));
                    return map;
                })
                .collect(Collectors.toList());
        return ResponseEntity.ok(result);
    }

    /**
     * 保存连接记录
     */
    @PostMapping("/connections")
    public ResponseEntity<?> saveConnection(@RequestBody Map<String, String> body) {
        String peerId = body.get("peerId");
        String password = body.get("password");
        // A null or empty peerId is rejected, while the password may be null or empty.
        if (peerId == null || peerId.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("status", "error", "message", "peerId 不能为空"));
        }
        // The record is saved first, then the default client's per-peer password cache is updated.
        // Later connection attempts then use the new value without a restart.
        connectionHistoryService.save(peerId, password);
        // 同步更新客户端的对端密码缓存
        P2pClient client = p2pNetworkService.getDefaultClient();
        if (client != null) {
            client.updatePeerPassword(peerId, password);
        }
        return ResponseEntity.ok(Map.of("status", "success"));
    }

    /**
     * 更新连接别名
     */
    @PatchMapping("/connections/{peerId}/alias")
    public ResponseEntity<?> setConnectionAlias(@PathVariable String peerId, @RequestBody Map<String, String> body) {
        String alias = body.get("alias");
        // The alias is passed through as given, including null when the field is absent.
        connectionHistoryService.setAlias(peerId, alias);
        return ResponseEntity.ok(Map.of("status", "success"));
    }

    /**
     * 删除连接历史，同时联动清理该对端配置的端口转发规则，
     * 并清理该对端的 P2P 连接。
     */
    @DeleteMapping("/connections/{peerId}")
    public ResponseEntity<?> deleteConnection(@PathVariable String peerId) {
        // The history entry is deleted before the cleanup, so it stays deleted even when the
        // cleanup below fails.
        connectionHistoryService.delete(peerId);
        int removedRules = 0;
        try {
            // Every rule for this peer is torn down through removePortForwardRule, which stops its
            // proxy, lifts its pool reservation and deletes it.
            for (PortForwardRule rule : portForwardService.list()) {
                if (!peerId.equals(rule.getPeerId())) {
                    continue;
                }
                removePortForwardRule(peerId, rule.getLocalPort());
                removedRules++;
            }
            // 配置删除后清理该对端 P2P 连接
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client != null) {
                // The peer connection is cleaned up only after its port-forward rules are gone.
                client.cleanupPeerConnection(peerId);
            }
        } catch (Exception e) {
            // A cleanup failure is only logged. The response still reports success with the number
            // of rules removed before the failure.
            log.warn("[连接历史] 删除 {} 时清理端口映射/P2P连接异常: {}", peerId, e.getMessage());
        }
        return ResponseEntity.ok(Map.of(
                "status", "success",
                "removedPortForwards", removedRules
        ));
    }

    // ==================== 文件传输 ====================

    /**
     * 获取对端文件列表
     */
    @GetMapping("/file/list")
    public ResponseEntity<?> listRemoteFiles(@RequestParam String peerId, @RequestParam(defaultValue = "/") String path) {
        try {
            // The remote listing arrives as a JSON string. A TimeoutException from this call gets
            // its own error message below.
            String json = fileTransferService.requestFileList(peerId, path);

            // 解析返回的 JSON，提取 resolvedPath 和 writable 字段
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            // A missing "writable" counts as false, and a missing "resolvedPath" falls back to the
            // requested path.
            com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(json);
            boolean writable = root.has("writable") && root.get("writable").asBoolean();
            String resolvedPath = root.has("resolvedPath") ? root.get("resolvedPath").asText() : path;

            // files 字段原样转为通用对象
            Object files = mapper.treeToValue(root.get("files"), Object.class);

            // The remote "files" node is passed through as a generic object without interpreting
            // its entries.
            return ResponseEntity.ok(java.util.Map.of(
                    "success", true,
                    "files", files,
                    "currentPath", resolvedPath,
                    "writable", writable
            ));
        } catch (java.util.concurrent.TimeoutException e) {
            // Errors return 200 with success=false, so the front end reads the outcome from the
            // body rather than the status.
            log.error("File list timeout: peer={}, path={}", peerId, path);
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", "请求超时：对端 " + peerId + " 未在30秒内响应，可能P2P连接已断开"));
        } catch (Exception e) {
            log.error("File list failed: peer={}, path={}", peerId, path, e);
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", e.getMessage() != null ? e.getMessage() : "Unknown error"));
        }
    }

    /**
     * 上传文件到对端
     */
    @PostMapping("/file/upload")
    public ResponseEntity<?> uploadFile(@RequestParam String peerId,
                                         @RequestParam String remotePath,
                                         @RequestParam String fileName,
                                         @RequestBody byte[] fileBytes) {
        try {
            // An empty body is rejected before any temporary file is created.
            if (fileName == null || fileBytes == null || fileBytes.length == 0) {
                return ResponseEntity.ok(java.util.Map.of("success", false, "error", "Missing fileName or data"));
            }
            // A fresh temporary directory is created for each upload, so equal file names from
            // different uploads do not collide.
            java.nio.file.Path tmpDir = java.nio.file.Files.createTempDirectory("upload-");
            // 只取文件名部分，防止写出临时目录之外
            java.nio.file.Path tmpFile = tmpDir.resolve(java.nio.file.Path.of(fileName).getFileName());
            // Only the last path element is kept, so "a/b/report.pdf" or "../../report.pdf" is
            // written as tmpDir/report.pdf. The upload service is then given that local path.
            java.nio.file.Files.write(tmpFile, fileBytes);
            // On success the result's message holds the task id; on failure it holds the error
            // text.
            FileTransferService.UploadResult result = fileTransferService.uploadFile(peerId, tmpFile.toString(), remotePath);
            if (result.success) {
                return ResponseEntity.ok(java.util.Map.of("success", true, "taskId", result.message));
            } else {
                return ResponseEntity.ok(java.util.Map.of("success", false, "error", result.message));
            }
        } catch (Exception e) {
            log.error("Upload failed: peer={}", peerId, e);
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * 请求从对端下载文件
     */
    @GetMapping("/file/download")
    public ResponseEntity<?> downloadRemoteFile(@RequestParam String peerId, @RequestParam String remotePath) {
        try {
            // Only a task id is returned. Progress is polled through /file/progress, and the data
            // is then fetched through /file/result or /file/result/stream.
            String taskId = fileTransferService.requestFileDownload(peerId, remotePath);
            return ResponseEntity.ok(java.util.Map.of("success", true, "taskId", taskId));
        } catch (Exception e) {
            log.error("Download request failed: peer={}, path={}", peerId, remotePath, e);
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * 查询传输进度
     */
    @GetMapping("/file/progress")
    public ResponseEntity<?> getFileProgress(@RequestParam String taskId) {
        // An unknown task id is answered with success=false.
        FileTransferService.TransferProgress prog = fileTransferService.getProgress(taskId);
        if (prog == null) {
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", "Task not found"));
        }
        // Status names are mapped for the front end: "completed" becomes "done", "failed" becomes
        // "error", and any other status passes through unchanged.
        String mappedStatus = "completed".equals(prog.status) ? "done"
                : ("failed".equals(prog.status) ? "error" : prog.status);
        return ResponseEntity.ok(java.util.Map.of(
                "success", true,
                "status", mappedStatus,
                "fileName", prog.fileName != null ? prog.fileName : "",
                "fileSize", prog.fileSize,
                "transferred", prog.bytesTransferred,
                "errorMsg", prog.errorMsg != null ? prog.errorMsg : "",
                "startTime", prog.startTime
        ));
    }

    /**
     * 获取下载完成的文件数据（Base64）
     */
    @GetMapping("/file/result")
    public ResponseEntity<?> getFileResult(@RequestParam String taskId) {
        try {
            // The whole file is loaded into memory and Base64-encoded, which grows it by about a
            // third. For example, a 3 MB file becomes a roughly 4 MB string.
            byte[] fileData = fileTransferService.getDownloadResult(taskId);
            String b64 = java.util.Base64.getEncoder().encodeToString(fileData);
            return ResponseEntity.ok(java.util.Map.of("success", true, "data", b64));
        } catch (Exception e) {
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * 把下载完成的文件作为二进制流返回给浏览器。
     *
     * 通过 Content-Disposition 带上原始文件名并做 RFC 5987 百分号编码。
     * 直接用 FileSystemResource 传输文件，不整体读入内存。
     */
    @GetMapping("/file/result/stream")
    public ResponseEntity<?> getFileResultStream(@RequestParam String taskId) {
        try {
            FileTransferService.DownloadFileInfo info = fileTransferService.getDownloadInfo(taskId);
            // URLEncoder uses form encoding, which turns spaces into '+'. Replacing those with %20
            // gives the percent-encoding that filename* expects, so "my report.pdf" becomes
            // "my%20report.pdf".
            String encodedName = java.net.URLEncoder.encode(info.fileName, StandardCharsets.UTF_8)
                    .replace("+", "%20");
            // The body is a FileSystemResource, so Spring streams the file from disk, with the
            // length taken from the download info.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + encodedName)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(info.size)
                    .body(new FileSystemResource(info.path.toFile()));
        } catch (Exception e) {
            // Failures fall back to a JSON error body with status 200 instead of a binary
            // response.
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", e.getMessage()));
        }
    }

    /**
     * 取消传输
     */
    @PostMapping("/file/cancel")
    public ResponseEntity<?> cancelFileTransfer(@RequestParam String taskId) {
        // The endpoint reports success without checking whether the task existed.
        fileTransferService.cancelTransfer(taskId);
        return ResponseEntity.ok(java.util.Map.of("success", true));
    }

    /**
     * 获取最大上传速度限制（MB/s，0=不限速）
     */
    @GetMapping("/file/maxUploadSpeed")
    public ResponseEntity<?> getMaxUploadSpeed() {
        // Zero or a negative value means unlimited. Otherwise bytes per second are converted with
        // 1 MB = 1048576 bytes, so 5242880 gives 5.0.
        long bytesPerSec = fileTransferService.getMaxUploadSpeedBytesPerSec();
        if (bytesPerSec <= 0) {
            return ResponseEntity.ok(java.util.Map.of("success", true, "speedMBps", 0.0, "unlimited", true));
        }
        double speedMBps = bytesPerSec / 1048576.0;
        return ResponseEntity.ok(java.util.Map.of("success", true, "speedMBps", speedMBps, "unlimited", false));
    }

    /**
     * 设置最大上传速度限制（MB/s，0=不限速）
     * 请求体：{"speedMBps": 5.0}
     */
    @PostMapping("/file/maxUploadSpeed")
    public ResponseEntity<?> setMaxUploadSpeed(@RequestBody java.util.Map<String, Object> body) {
        try {
            Object speedObj = body.get("speedMBps");
            if (speedObj == null) {
                return ResponseEntity.ok(java.util.Map.of("success", false, "error", "Missing speedMBps"));
            }
            // Any JSON number is accepted. A non-number throws ClassCastException, which is
            // returned as an error body.
            double speedMBps = ((Number) speedObj).doubleValue();
            if (speedMBps < 0) {
                return ResponseEntity.ok(java.util.Map.of("success", false, "error", "Speed must be >= 0"));
            }
            // 限速时至少 0.1 MB/s
            if (speedMBps > 0 && speedMBps < 0.1) {
                // For example, 0.05 is raised to 0.1, which stores 104857 bytes/s after
                // truncation.
                speedMBps = 0.1;
            }
            // 0 disables the limit. Otherwise MB/s is converted and truncated, so 5.0 becomes
            // 5242880.
            long bytesPerSec = speedMBps <= 0 ? 0 : (long) (speedMBps * 1048576);
            fileTransferService.setMaxUploadSpeedBytesPerSec(bytesPerSec);
            // The response echoes the value after clamping, so a request for 0.05 returns 0.1.
            return ResponseEntity.ok(java.util.Map.of("success", true, "speedMBps", speedMBps));
        } catch (Exception e) {
            return ResponseEntity.ok(java.util.Map.of("success", false, "error", e.getMessage()));
        }
    }

    // ==================== 流量统计 ====================

    /**
     * 获取全局流量统计
     */
    @GetMapping("/traffic")
    public ResponseEntity<?> getTrafficStats() {
        // Returns the service's statistics object as-is for JSON serialization.
        return ResponseEntity.ok(trafficStatsService.getStats());
    }

    /**
     * 重置流量统计
     */
    @PostMapping("/traffic/reset")
    public ResponseEntity<?> resetTrafficStats() {
        // Clears the global counters held by the traffic service.
        trafficStatsService.reset();
        return ResponseEntity.ok(java.util.Map.of("success", true));
    }

    // ==================== 端口转发规则（手动）====================

    /**
     * 判断本地端口是否已被系统其他程序占用
     * 用 ServerSocket 尝试绑定，成功说明端口空闲
     */
    private boolean isPortOccupied(int port) {
        // Binds a throwaway ServerSocket on the port, and try-with-resources closes it
        // immediately. A free port is therefore only briefly held.
        try (ServerSocket ss = new ServerSocket(port)) {
            ss.setReuseAddress(true);
            return false; // 能绑定成功说明端口空闲
        } catch (IOException e) {
            // Any IOException counts as occupied, not only "address in use", so for example a
            // permission failure on a low port also returns true.
            return true; // 绑定失败说明被占用
        }
    }

    /**
     * 尝试为一条端口转发规则启动本地代理（供定时器重试 + 手动规则保存时立即触发）
     * 前置条件：对端在线、指定的本地端口尚未有代理在运行
     *
     * @return true=代理已启动（或已存在），false=对端不在线或条件不满足
     */
    private boolean tryStartProxyForRule(String targetPeerId, int localPort, int targetPort) {
        // 并发保护：定时器与手动添加规则可能同时触发
        synchronized (proxyServers) {
            // The lock is the proxyServers map object, which serializes the scheduler, the startup
            // restore thread, the retry threads and addPortForward. Only this method takes the
            // lock; elsewhere the concurrent map guards single operations.
            try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                log.info("[端口转发] 客户端未就绪，延迟恢复: {}:{}", targetPeerId, localPort);
                // With no default client the attempt is deferred and counts as not started, so
                // callers retry later.
                return false;
            }
            // 并发去重：实例已存在则直接返回
            boolean alreadyRunning = proxyServers.values().stream()
                    .anyMatch(s -> s.getLocalPort() == localPort);
            // Any proxy on this local port counts as running, even one pointing at another peer.
            // The method then returns true without starting anything.
            if (alreadyRunning) {
                log.info("[端口转发] 端口 {} 已有代理运行，跳过", localPort);
                return true;
            }
            // 已确认离线的对端立即返回，不触发任何连接动作
            if (client.isPeerOffline(targetPeerId)) {
                // A peer the client already marks offline returns false without triggering a
                // connection, so offline peers are not dialled every round.
                log.info("[端口转发] 对端 {} 已确认离线，等待上线", targetPeerId);
                return false;
            }
            // 检查 KCP 是否可用
            KcpChannelManager kcm = client.getKcpChannelManagerForPeer(targetPeerId);
            // Readiness means the peer's direct channel is active. The relay alone is not enough
            // to start a rule's proxy.
            boolean kcpReady = kcm != null && kcm.isChannelActive(targetPeerId);

            // 从连接历史中读取连接密码
            String connectPassword = connectionHistoryService.getPassword(targetPeerId);
            // The password is only logged masked, as "****" or "null".
            log.debug("[端口转发] 获取连接密码: target={}, password={}",
                    targetPeerId, connectPassword != null ? "****" : "null");

            // When the channel is down, the saved password is set on the client and a connection
            // is started. The method returns false so that the scheduler or scheduleProxyRetry
            // starts the proxy on a later pass.
            if (!kcpReady) {
                log.info("[端口转发] KCP 未就绪，触发 P2P 连接: {} (端口 {}:{})", targetPeerId, localPort, targetPort);
                client.setConnectPassword(connectPassword);
                client.connectToPeer(targetPeerId, connectPassword);
                // P2P 连接是异步的，返回 false 让后续重试
                return false;
            }
            // KCP 可用时也同步密码
            if (connectPassword != null && !connectPassword.isEmpty()) {
                // An empty or missing saved password does not overwrite the client's current
                // connect password when the channel is already up.
                client.setConnectPassword(connectPassword);
            }
            // 若本地端口落在自动端口池范围，预留该端口
            if (localPort >= 15900 && localPort <= 15999) {
                // Reserving here covers rules restored at startup, which never pass through
                // addPortForward.
                proxyPortPool.reserve(localPort);
            }
            // 检查目标端口是否被其他程序占用（本地代理占用的不算）
            // 占用告警带 30s 冷却，避免持续刷日志
            boolean portUsedByOurProxy = proxyServers.values().stream().anyMatch(s -> s.getLocalPort() == localPort);
            // The warning has a 30 s cooldown per port. For example, warnings at t=0 and t=31 s
            // are logged, while one at t=10 s is suppressed, and every such attempt returns false.
            if (!portUsedByOurProxy && isPortOccupied(localPort)) {
                long now = System.currentTimeMillis();
                Long lastWarn = portOccupiedWarnTime.get(localPort);
                if (lastWarn == null || now - lastWarn > 30000L) {
                    log.warn("[端口转发] 本地端口 {} 被其他程序占用，跳过", localPort);
                    portOccupiedWarnTime.put(localPort, now);
                }
                return false;
            }
            // 尝试启动代理，端口占用时重试2次（间隔1s/次）
            TcpProxyServer proxyServer = null;
            // Up to three bind attempts are made, retrying only on "Address already in use".
            // Attempt 0 fails and sleeps 1 s, attempt 1 fails and sleeps 1 s, and a failure on
            // attempt 2 is rethrown. About 2 s can be spent waiting while holding the lock.
            int bindAttempts = 0;
            while (bindAttempts < 3) {
                try {
                    proxyServer = new TcpProxyServer(localPort, targetPeerId, targetPort, client);
                    proxyServer.start();
                    break; // 成功启动，跳出重试
                } catch (Exception bindEx) {
                    if (bindEx.getMessage() != null && bindEx.getMessage().contains("Address already in use") && bindAttempts < 2) {
                        log.warn("[端口转发] 端口 {} 被占用，等待释放后重试 ({}/2)...", localPort, bindAttempts + 1);
                        try {
                            Thread.sleep(1000); // 等旧进程释放本地端口
                        } catch (InterruptedException ie) {
                            // An interrupted sleep restores the interrupt flag but does not stop
                            // the retry loop.
                            Thread.currentThread().interrupt();
                        }
                        bindAttempts++;
                    } else {
                        // The rethrown exception reaches the outer catch, which logs it and
                        // returns false.
                        throw bindEx; // 非端口占用异常或已达最大重试次数，抛出
                    }
                }
            }
            if (proxyServer == null) {
                log.warn("[端口转发] 端口 {} 无法绑定，放弃启动", localPort);
                return false;
            }
            // The key uses the default client's peerId, matching the keys built by the other start
            // paths.
            String proxyKey = client.getPeerId() + ":" + localPort;
            // 通知对端启用代理处理器
            String enableHandlerMsg = "PROXY_ENABLE_HANDLER:" + client.getPeerId() + ":" + targetPort + ":" + localPort;
            byte[] enableHandlerBytes = enableHandlerMsg.getBytes(StandardCharsets.UTF_8);
            // Like the manual and automatic start paths, the enable notice is sent both directly
            // and through the relay only.
            client.sendData(targetPeerId, enableHandlerBytes);
            client.sendDataViaRelayOnly(targetPeerId, enableHandlerBytes);
            log.info("[端口转发] 已发送 PROXY_ENABLE_HANDLER 到 {} (KCP+中继双发)", targetPeerId);
            // The server is recorded before it is registered with the client, so the duplicate
            // check above sees it on the next call.
            proxyServers.put(proxyKey, proxyServer);
            // 注册映射和处理器
            client.registerProxyServer(localPort, proxyServer);
            client.autoEnableProxyHandler(targetPeerId);
            log.info("[端口转发] 已启动代理: {}:{} -> {}:{}",
                    client.getPeerId(), localPort, targetPeerId, targetPort);
            return true;
        } catch (Exception e) {
            // 失败后由定时任务重试
            log.warn("[端口转发] 启动代理失败: {}:{} -> {}, {}", localPort, targetPeerId, targetPort, e.getMessage());
            // Any failure is logged at warn and reported as false, leaving the retry to the
            // callers' next pass.
            return false;
        }
        }
    }

    /**
     * 端口被其他程序占用时上次告警的时间，30 秒内不重复告警
     */
    private final ConcurrentHashMap<Integer, Long> portOccupiedWarnTime = new ConcurrentHashMap<>();

    // ==================== 端口转发恢复 + 周期检测 ====================

    /**
     * 启动时恢复所有手动规则对应的本地代理
     * 策略：启动 5s 后查询对端在线状态，在线的规则立即恢复，
     *       不在线的规则交由后续周期检测（10s）接管。
     */
    @org.springframework.core.annotation.Order(2)
    @org.springframework.context.event.EventListener(org.springframework.boot.context.event.ApplicationReadyEvent.class)
    public void restorePortForwardRules() {
        // The listener starts a named background thread and returns at once, so application
        // startup is not held up by the waits below.
        new Thread(() -> {
            try {
                // The fixed 5 s delay gives the default client time to come up before the
                // callbacks are registered.
                Thread.sleep(5000);
                P2pClient client = p2pNetworkService.getDefaultClient();
                if (client == null) {
                    log.warn("[端口转发] 客户端未就绪，跳过恢复");
                    return;
                }
                // 注册对端断开及连通回调：断开时清理对端代理，连通时立即恢复规则
                client.setOnPeerDisconnectedCallback(this::onPeerDisconnected);
                // The disconnect and connect callbacks are registered on the default client seen
                // at this moment, and before the empty-rules check. They are therefore in place
                // even when no rules exist yet.
                client.setOnPeerConnectedCallback(this::onPeerConnected);
                List<PortForwardRule> rules = portForwardService.list();
                // With no saved rules there is nothing to restore, and the scheduled check handles
                // rules added later.
                if (rules.isEmpty()) {
                    return;
                }
                // 启动时先查询一次对端在线状态
                Set<String> peerIdsToCheck = rules.stream()
                        .map(PortForwardRule::getPeerId)
                        .collect(java.util.stream.Collectors.toSet());
                // The rules' peers are collected into a set, so each peer is queried once even
                // when it has several rules.
                log.info("[端口转发] 开始恢复 {} 条手动规则，先查询 {} 个对端在线状态...", rules.size(), peerIdsToCheck.size());
                // A copy of the online set is taken before the query, so a change made after the
                // query can be detected by comparing against it.
                Set<String> beforeQuery = new HashSet<>(client.getOnlinePeerIds());
                client.queryPeerStatus(new ArrayList<>(peerIdsToCheck));
                // 等待直到 onlinePeerIds 发生变化，最多等5秒
                int waitedMs = 0;
                // Polls every 500 ms for at most ten rounds (5 s) and stops at the first change.
                // For example, a reply after 1.2 s is noticed at 1500 ms. If the online set does
                // not change, the full 5 s passes.
                while (waitedMs < 5000) {
                    Thread.sleep(500);
                    waitedMs += 500;
                    Set<String> onlineNow = client.getOnlinePeerIds();
                    if (!onlineNow.equals(beforeQuery)) {
                        log.info("[端口转发] 在线状态已返回，等待 {}ms 后开始恢复", waitedMs);
                        break;
                    }
                }
                Set<String> onlinePeers = client.getOnlinePeerIds();
                int restored = 0;
                java.util.Map<String, Integer> skippedPeers = new java.util.LinkedHashMap<>();
                for (PortForwardRule rule : rules) {
                    // Rules for peers not seen online are counted per peer and left to the 10 s
                    // scheduled check.
                    if (!onlinePeers.contains(rule.getPeerId())) {
                        skippedPeers.merge(rule.getPeerId(), 1, Integer::sum);
                        continue;
                    }
                    // Only rules whose proxy actually started count toward restored. Rules that
                    // merely triggered a connection are not counted.
                    if (tryStartProxyForRule(rule.getPeerId(), rule.getLocalPort(), rule.getTargetPort())) {
                        restored++;
                    }
                }
                if (!skippedPeers.isEmpty()) {
                    log.info("[端口转发] 对端不在线，跳过规则: {}", skippedPeers);
                }
                log.info("[端口转发] 恢复完成: {}/{} 已启动（在线对端 {} 个）", restored, rules.size(), onlinePeers.size());
            } catch (Exception e) {
                // 启动恢复失败不影响主流程，定时任务会兜底
                log.warn("[端口转发] 恢复规则异常: {}", e.getMessage());
            }
        }, "PortForwardRestore").start();
    }

    /**
     * 对端断开回调：仅在对端完全离线时清理代理。
     * 如果中继仍显示对端在线（onlinePeerIds 包含），不清理代理。
     */
    private void onPeerDisconnected(String targetPeerId) {
        P2pClient client = p2pNetworkService.getDefaultClient();
        // 如果中继显示该对端在线，跳过清理
        if (client != null && client.getOnlinePeerIds().contains(targetPeerId)) {
            log.info("[代理清理] 对端 {} KCP 断开回调触发，但中继显示仍在线，跳过激进清理（代理保留，KCP恢复后自动可用）", targetPeerId);
            return;
        }
        log.info("[代理清理] 对端 {} 连接断开，全面清理...", targetPeerId);
        // 遍历所有代理，找到目标对端的代理并停止
        List<String> keysToRemove = new ArrayList<>();
        // Matching keys are collected and removed after forEach, so every server for this target
        // peer is stopped, unregistered and has its pool port returned.
        proxyServers.forEach((key, server) -> {
            if (targetPeerId.equals(server.getTargetPeerId())) {
                keysToRemove.add(key);
                try {
                    server.stop();
                    // 与 /proxy/stop 一致：注销映射，归还端口池端口
                    server.getP2pClient().unregisterProxyServer(server.getLocalPort());
                    // Automatically allocated pool ports are returned here, while a manual rule
                    // keeps its reservation and is brought back by the restore paths.
                    releasePooledPort(targetPeerId, server.getLocalPort());
                    log.info("[代理清理] 已停止代理: port={}, target={}", server.getLocalPort(), targetPeerId);
                } catch (Exception e) {
                    log.warn("[代理清理] 停止代理异常: port={}, err={}", server.getLocalPort(), e.getMessage());
                }
            }
        });
        // Keys are removed even for servers whose stop threw, so none of this peer's proxies
        // remain in the map.
        keysToRemove.forEach(proxyServers::remove);
        // 调用客户端的离线清理
        if (client != null) {
            // The client's own per-peer offline cleanup runs after the proxies are gone.
            client.cleanupPeerOnOffline(targetPeerId);
        }
        log.info("[代理清理] 对端 {} 已全面清理，等待重新上线后自动恢复", targetPeerId);
    }

    /**
     * 对端连通回调：立即检查并恢复对应端口转发规则（带重试）。
     */
    private void onPeerConnected(String targetPeerId) {
        // Attempt 0 runs on the callback's thread, and later attempts run on their own threads.
        log.info("[代理恢复] 对端 {} 上线，立即检查并恢复代理...", targetPeerId);
        // 立即触发第一次尝试
        scheduleProxyRetry(targetPeerId, 0);
    }

    /**
     * 调度重试：检查该 peer 下所有规则是否全启动，未启动的立即再试一次；
     * 若仍失败，在新线程中 2s 后继续尝试（最多 5 次）。
     */
    private void scheduleProxyRetry(String targetPeerId, int attempt) {
        // Attempts 0 through 4 give at most five passes about 2 s apart. After that, the 10 s
        // scheduled check takes over.
        if (attempt >= 5) {
            log.info("[代理恢复] 对端 {} 重试 {} 次后仍未全部就绪，交由定时任务继续", targetPeerId, attempt);
            return;
        }
        P2pClient client = p2pNetworkService.getDefaultClient();
        // A peer the client marks offline ends the retry chain early.
        if (client != null && client.isPeerOffline(targetPeerId)) {
            log.info("[代理恢复] 对端 {} 已离线，停止重试", targetPeerId);
            return;
        }
        List<PortForwardRule> rules = portForwardService.list();
        boolean anyFailed = false;
        for (PortForwardRule rule : rules) {
            if (!targetPeerId.equals(rule.getPeerId())) {
                continue;
            }
            // Rules whose proxy is already running are skipped, so only the missing ones are
            // retried.
            boolean alreadyRunning = proxyServers.values().stream()
                    .anyMatch(s -> rule.getPeerId().equals(s.getTargetPeerId()) && s.getLocalPort() == rule.getLocalPort());
            if (alreadyRunning) {
                continue;
            }
            // A false result, often because the channel is not ready yet, marks this pass as
            // incomplete and schedules another.
            if (!tryStartProxyForRule(rule.getPeerId(), rule.getLocalPort(), rule.getTargetPort())) {
                anyFailed = true;
            }
        }
        if (anyFailed) {
            if (attempt == 0) {
                log.info("[代理恢复] 对端 {} KCP 尚未就绪，2s 后重试...", targetPeerId);
            }
            int nextAttempt = attempt + 1;
            // Each retry gets a new named thread that sleeps 2 s and then runs the next pass. An
            // interrupt only shortens that sleep.
            new Thread(() -> {
                try { Thread.sleep(2000); } catch (InterruptedException ignore) {}
                scheduleProxyRetry(targetPeerId, nextAttempt);
            }, "proxy-retry-" + targetPeerId).start();
        } else {
            log.info("[代理恢复] 对端 {} 全部代理已启动", targetPeerId);
        }
    }

    /**
     * 周期检测：每 10s 刷新连接历史中对端的在线状态，
     * 检测手动规则对应的本地代理是否存活，不存活则尝试重启。
     */
    @Scheduled(fixedRate = 10000)
    public void checkAndRestorePortForwards() {
        // Runs every 10 s on Spring's scheduler thread. Because it sleeps and can block inside
        // tryStartProxyForRule, one run may take noticeably longer than the rule checks
        // themselves.
        try {
            P2pClient client = p2pNetworkService.getDefaultClient();
            if (client == null) {
                return;
            }
            // The peers queried are those in connection history. A rule whose peer is not in
            // history is still checked against the online set.
            List<ConnectionRecord> records = connectionHistoryService.list();
            if (records.isEmpty()) {
                return;
            }

            // 每轮先查询一次对端在线状态，刷新 onlinePeerIds 缓存
            Set<String> peerIdsToCheck = records.stream()
                    .map(ConnectionRecord::getPeerId)
                    .collect(Collectors.toSet());
            // The query only prompts a refresh. The 500 ms sleep that follows gives the reply time
            // to update the cached online set.
            client.queryPeerStatus(new ArrayList<>(peerIdsToCheck));
            // 短暂等待查询结果返回
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}

            Set<String> onlinePeers = client.getOnlinePeerIds();
            List<PortForwardRule> rules = portForwardService.list();
            // 本轮内同一 peerId 只触发一次 P2P 连接，避免多条规则重复请求
            Set<String> triggeredPeers = new HashSet<>();
            // 统计离线对端（合并打印、避免日志刷屏）
            java.util.Map<String, Integer> skippedPeers = new java.util.LinkedHashMap<>();
            // Rules are checked in the order the service lists them, and each round begins with a
            // fresh set of triggered peers.
            for (PortForwardRule rule : rules) {
                // 该规则的代理已运行，跳过
                boolean alreadyRunning = proxyServers.values().stream()
                        .anyMatch(s -> rule.getPeerId().equals(s.getTargetPeerId())
                                && s.getLocalPort() == rule.getLocalPort());
                if (alreadyRunning) {
                    continue;
                }
                // 对端（中继）离线则跳过
                if (!onlinePeers.contains(rule.getPeerId())) {
                    // Offline peers are counted per peer, so the log below prints one line per
                    // peer instead of one per rule.
                    skippedPeers.merge(rule.getPeerId(), 1, Integer::sum);
                    continue;
                }
                // 本轮已触发过该 peer 且仍无任何代理运行（连接尚未就绪），跳过冗余规则
                if (!triggeredPeers.add(rule.getPeerId())
                        && proxyServers.values().stream().noneMatch(s -> rule.getPeerId().equals(s.getTargetPeerId()))) {
                    // Example: peer B has rules 9001 and 9002, both stopped. Rule 9001 records B
                    // and calls tryStartProxyForRule, which starts a connection when the channel
                    // is down. Rule 9002 is then skipped while no proxy for B runs. If 9001's
                    // proxy did start, 9002 proceeds.
                    log.debug("[端口转发] peer {} 已在本轮触发连接，跳过冗余规则 {}:{}",
                            rule.getPeerId(), rule.getLocalPort(), rule.getTargetPort());
                    continue;
                }
                // The result is ignored here, because a rule that did not start is simply checked
                // again in the next 10 s round.
                tryStartProxyForRule(rule.getPeerId(), rule.getLocalPort(), rule.getTargetPort());
            }
            // 对端离线日志防刷：本轮新增离线对端记 info，已记录过的只记 debug
            for (Map.Entry<String, Integer> entry : skippedPeers.entrySet()) {
                // add returns true only for a peer not yet logged, so the first round it is
                // offline logs at info and later rounds log at debug. The retainAll call below
                // drops peers that were not skipped this round, so a peer that comes back online
                // will be logged at info again when it next goes offline.
                if (portForwardOfflineLogged.add(entry.getKey())) {
                    log.info("[端口转发] 对端 {} 不在线，暂跳过 {} 条规则", entry.getKey(), entry.getValue());
                } else {
                    log.debug("[端口转发] 对端 {} 仍不在线，跳过 {} 条规则", entry.getKey(), entry.getValue());
                }
            }
            // 清理已上线/被删除的对端记录，下次离线时可重新提示
            portForwardOfflineLogged.retainAll(skippedPeers.keySet());
        } catch (Exception e) {
            // Errors are logged at info and swallowed, so the scheduled task keeps running every
            // 10 s.
            log.info("[定时检测] 异常: {}", e.getMessage());
        }
    }

}
