/*
 * Owns this node's identity and its default P2pClient. init loads or generates client_id and
 * password, persists them, then starts the client on a background thread. Methods that change the
 * id restart the client, and those that change the password or public mode push the new hash to
 * the relay. getDefaultClient resolves defaultClientId through the clients map, and
 * FileTransferService sends through it. The notice fields are one-shot: consume returns and clears
 * them.
 */
package cool.devtools.p2p.homep2p.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.event.ClientRestartingEvent;
import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatTraversalService;
import cool.devtools.p2p.homep2p.proxy.FileTransferService;
import cool.devtools.p2p.homep2p.relay.RelayServer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * P2P 网络服务：管理本节点身份（client_id、连接密码、公开服务模式）、P2P 客户端与中继服务器。
 *
 * 身份配置持久化到 ~/.home-p2p/client-config.json
 */
@Slf4j
@Service
public class P2pNetworkService {

    /**
     * Stored under ~/.home-p2p, resolved in init.
     */
    private static final String CONFIG_FILE = "client-config.json";
    private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * 56 characters: lower and upper case without l and o, plus 2-9.
     */
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Relay address and port handed to every client created here.
     */
    @Value("${relay.server.ip:127.0.0.1}")
    private String relayServerIp;
    @Value("${relay.server.port:9999}")
    private int relayServerPort;
    /**
     * Local port range handed to P2pClient.
     */
    @Value("${p2p.client.port.start:10000}")
    private int clientPortStart;
    @Value("${p2p.client.port.end:10099}")
    private int clientPortEnd;

    @Autowired
    private RelayServer relayServer;
    @Autowired
    private NatTraversalService natTraversalService;
    @Autowired
    private ConnectionHistoryService connectionHistoryService;
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    /** P2pMessageService 依赖本服务查找客户端，延迟注入以避免循环依赖 */
    @Lazy
    @Autowired
    private P2pMessageService p2pMessageService;
    /** FileTransferService 依赖本服务发送数据，延迟注入以避免循环依赖 */
    @Lazy
    @Autowired
    private FileTransferService fileTransferService;

    /**
     * Indented output keeps the saved config readable.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private Path configPath;
    /**
     * Set once in init; later changes go through setters in synchronized methods and are then
     * saved.
     */
    private volatile NodeConfig config;
    /** 本次运行中生成的 client_id（非从配置加载） */
    private volatile boolean freshClientId;

    /**
     * Keyed by peer id.
     */
    private final ConcurrentMap<String, P2pClient> clients = new ConcurrentHashMap<>();
    private volatile String defaultClientId;

    /**
     * One-shot notices set by other services and cleared when consumed.
     */
    private volatile String clientIdChangeNotice;
    private volatile String peerIdConflictNotice;
    private volatile Map<String, Object> recoverablePeerNotice;

    /**
     * Both executors are shared by every client created here; destroy stops them after the
     * clients.
     */
    private final ExecutorService natRefreshExecutor = Executors.newCachedThreadPool(daemon("nat-refresh"));
    private final ScheduledExecutorService kcpHealthChecker =
            Executors.newScheduledThreadPool(2, daemon("kcp-health"));

    /**
     * 节点身份配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NodeConfig {
        private String clientId;
        private String password;
        private boolean publicServiceMode;
        /**
         * Starts empty so contains works when an older file lacks the key; unknown JSON keys are
         * ignored.
         */
        private List<String> dismissedRecoverablePeers = new ArrayList<>();
    }

    @PostConstruct
    public void init() {
        Path configDir = Paths.get(System.getProperty("user.home"), ".home-p2p");
        configPath = configDir.resolve(CONFIG_FILE);
        try {
            // Failure is only logged; saveConfig will then fail and log too, and the node runs
            // with in-memory values.
            Files.createDirectories(configDir);
        } catch (IOException e) {
            log.warn("[节点配置] 无法创建配置目录: {}", e.getMessage());
        }
        config = loadConfig();
        // A missing or empty id is generated and flagged fresh.
        if (config.getClientId() == null || config.getClientId().isEmpty()) {
            config.setClientId(generateClientId());
            freshClientId = true;
        }
        if (config.getPassword() == null || config.getPassword().isEmpty()) {
            config.setPassword(generateRandomPassword());
        }
        // Saved even when nothing changed, so generated values persist before the client starts.
        saveConfig();
        log.info("[节点配置] client_id={}, 公开服务模式={}", config.getClientId(), config.isPublicServiceMode());
        startDefaultClient();
    }

    @PreDestroy
    public void destroy() {
        // Keys are copied first because stopClient removes entries from the map.
        new ArrayList<>(clients.keySet()).forEach(this::stopClient);
        natRefreshExecutor.shutdownNow();
        kcpHealthChecker.shutdownNow();
    }

    // ==================== 工具方法 ====================

    /**
     * 小写十六进制 MD5
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Gives 32 lowercase hex characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required JDK algorithm, so this wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 生成 8 位随机连接密码（满足 6-16 位规则）
     */
    public static String generateRandomPassword() {
        return randomString(PASSWORD_CHARS, 8);
    }

    private static String generateClientId() {
        return randomString(ID_CHARS, 8);
    }

    private static String randomString(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from the alphabet.
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ==================== 节点身份 ====================

    public String getClientId() {
        return config.getClientId();
    }

    public boolean isFreshClientId() {
        return freshClientId;
    }

    /**
     * 更换为新生成的 client_id（如社区 ID 冲突），并以新 ID 重启默认客户端
     */
    public synchronized void applyNewClientId(String reason) {
        String oldId = config.getClientId();
        config.setClientId(generateClientId());
        freshClientId = true;
        // The new id is saved before restarting, so a crash mid-restart keeps it.
        saveConfig();
        clientIdChangeNotice = "节点 ID 已从 " + oldId + " 更换为 " + config.getClientId() + "：" + reason;
        log.warn("[节点配置] {}", clientIdChangeNotice);
        // Stops the client under the old id if present, then starts one under the new id.
        restartDefaultClient(oldId);
    }

    /**
     * 切换为恢复的历史 client_id 与新密码，并以该 ID 重启默认客户端
     */
    public synchronized void applyRecoveredClientId(String peerId, String password) {
        String oldId = config.getClientId();
        config.setClientId(peerId);
        config.setPassword(password);
        // A recovered id came from history, not this run's generator.
        freshClientId = false;
        saveConfig();
        clientIdChangeNotice = "节点 ID 已从 " + oldId + " 恢复为 " + peerId;
        log.warn("[节点配置] {}", clientIdChangeNotice);
        restartDefaultClient(oldId);
    }

    public String consumeClientIdChangeNotice() {
        String notice = clientIdChangeNotice;
        clientIdChangeNotice = null;
        return notice;
    }

    public void markPeerIdConflict(String message) {
        peerIdConflictNotice = message;
    }

    public String consumePeerIdConflictNotice() {
        String notice = peerIdConflictNotice;
        peerIdConflictNotice = null;
        return notice;
    }

    public void clearPeerIdConflict() {
        peerIdConflictNotice = null;
    }

    /**
     * 登记可恢复的历史节点（已被用户忽略的不再提示）
     */
    public void setRecoverablePeer(Map<String, Object> info) {
        // Compares by String.valueOf, so a missing peerId becomes "null".
        if (config.getDismissedRecoverablePeers().contains(String.valueOf(info.get("peerId")))) {
            return;
        }
        recoverablePeerNotice = info;
    }

    public Map<String, Object> consumeRecoverablePeerNotice() {
        Map<String, Object> notice = recoverablePeerNotice;
        recoverablePeerNotice = null;
        return notice;
    }

    public void clearRecoverablePeer() {
        recoverablePeerNotice = null;
    }

    public synchronized void dismissRecoverablePeer(String peerId) {
        // Saved only when the list actually changed; repeats are not stored twice.
        if (!config.getDismissedRecoverablePeers().contains(peerId)) {
            config.getDismissedRecoverablePeers().add(peerId);
            saveConfig();
        }
        Map<String, Object> notice = recoverablePeerNotice;
        // A pending notice is cleared only when it is about the same peer.
        if (notice != null && peerId.equals(notice.get("peerId"))) {
            recoverablePeerNotice = null;
        }
    }

    /**
     * 设备指纹：由主机名、网卡 MAC 与用户目录计算，同一台机器上的同一安装保持不变
     */
    public String getDeviceFingerprint() {
        // Joins user home, host name and sorted MAC hex strings with '|' and hashes the result; a
        // part that cannot be read is left out, so the value changes once it becomes readable.
        StringBuilder sb = new StringBuilder(System.getProperty("user.home"));
        try {
            sb.append('|').append(InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            log.debug("无法获取主机名: {}", e.getMessage());
        }
        try {
            // Sorting makes the result independent of interface enumeration order.
            Set<String> macs = new java.util.TreeSet<>();
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    macs.add(HexFormat.of().formatHex(mac));
                }
            }
            sb.append('|').append(String.join(",", macs));
        } catch (IOException e) {
            log.debug("无法获取网卡信息: {}", e.getMessage());
        }
        return md5(sb.toString());
    }

    // ==================== 连接密码 / 公开服务模式 ====================

    public String getAuthPassword() {
        return config.getPassword();
    }

    public String getAuthPasswordMd5() {
        return md5(config.getPassword());
    }

    public synchronized void updateAuthPassword(String newPassword) {
        config.setPassword(newPassword);
        saveConfig();
        // Saved first, then the relay is told, so the file and relay agree once this returns.
        notifyRelayPassword();
    }

    public boolean isPublicServiceMode() {
        return config.isPublicServiceMode();
    }

    public synchronized void setPublicServiceMode(boolean enabled) {
        config.setPublicServiceMode(enabled);
        saveConfig();
        notifyRelayPassword();
    }

    /** 中继注册与更新时上报的密码 MD5，公开服务模式下为空 */
    private String relayPasswordMd5() {
        // Null in public mode; notifyRelayPassword sends it as an empty string.
        return config.isPublicServiceMode() ? null : getAuthPasswordMd5();
    }

    private void notifyRelayPassword() {
        P2pClient client = getDefaultClient();
        if (client == null) {
            return;
        }
        String md5 = relayPasswordMd5();
        // The relay stores this hash under sourceId.
        client.sendToRelay(P2pMessage.builder()
                .type(P2pMessage.MessageType.UPDATE_PASSWORD)
                .sourceId(client.getPeerId())
                .passwordMd5(md5 != null ? md5 : "")
                .timestamp(System.currentTimeMillis())
                .build());
    }

    // ==================== 中继服务器 ====================

    public void startRelayServer() {
        relayServer.start();
    }

    public void stopRelayServer() {
        relayServer.stop();
    }

    public void reconnectRelay() {
        P2pClient client = getDefaultClient();
        if (client != null) {
            client.forceRelayReconnect();
        }
    }

    // ==================== P2P 客户端 ====================

    public P2pClient getClient(String peerId) {
        return peerId == null ? null : clients.get(peerId);
    }

    public P2pClient getDefaultClient() {
        String id = defaultClientId;
        // The volatile field is read once so a concurrent restart cannot mix two ids.
        return id == null ? null : clients.get(id);
    }

    public Map<String, P2pClient> getAllClients() {
        // Read-only but live view; later adds and removals show through.
        return Collections.unmodifiableMap(clients);
    }

    /**
     * 停止并移除客户端；停止后不再自动重连中继
     */
    public void stopClient(String peerId) {
        // Removed before stopping so lookups stop returning it; an unknown id throws.
        P2pClient client = clients.remove(peerId);
        if (client == null) {
            throw new IllegalArgumentException("Client not found: " + peerId);
        }
        // Set before stop so the relay manager does not reconnect.
        client.getRelayConnectionManager().getIsRestarting().set(true);
        client.stop();
    }

    private void restartDefaultClient(String oldId) {
        if (clients.containsKey(oldId)) {
            // Listeners are told before the client stops.
            eventPublisher.publishEvent(new ClientRestartingEvent(oldId));
            stopClient(oldId);
        }
        startDefaultClient();
    }

    /**
     * 以当前 client_id 创建并在后台线程启动默认客户端（连接中继时会阻塞重试）
     */
    private void startDefaultClient() {
        String peerId = config.getClientId();
        // The supplier passes relayPasswordMd5, so registration reads the current mode and
        // password at the time it runs.
        P2pClient client = new P2pClient(peerId, peerId, relayServerIp, relayServerPort,
                clientPortStart, clientPortEnd, natTraversalService, natRefreshExecutor, kcpHealthChecker,
                id -> eventPublisher.publishEvent(new ClientRestartingEvent(id)),
                this::relayPasswordMd5);
        client.setPasswordResolver(connectionHistoryService::getPassword);
        // The file handler is registered before start so FILE_ messages are routed from the first
        // connection.
        client.registerMessageHandler(FileTransferService.HANDLER_NAME, fileTransferService::handleMessage);
        // Stored and made default before starting, so getDefaultClient returns it even while it is
        // still connecting.
        clients.put(peerId, client);
        defaultClientId = peerId;
        // start blocks on relay retries, so it runs off the caller's thread.
        Thread starter = new Thread(() -> {
            try {
                client.start();
                // 在任何对端连接建立前设置消息回调，使其只接收未被路由处理的文本消息
                p2pMessageService.initializeMessageCallback(peerId);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("P2P 客户端 {} 启动失败: {}", peerId, e.getMessage(), e);
            }
        }, "p2p-client-start-" + peerId);
        starter.setDaemon(true);
        starter.start();
    }

    // ==================== 配置持久化 ====================

    private NodeConfig loadConfig() {
        File file = configPath.toFile();
        // An empty file is treated as missing. A parse failure yields a blank config, so init
        // generates new values and overwrites the file.
        if (file.exists() && file.length() > 0) {
            try {
                return objectMapper.readValue(file, NodeConfig.class);
            } catch (IOException e) {
                log.warn("[节点配置] 加载失败，将重新生成: {}", e.getMessage());
            }
        }
        return new NodeConfig();
    }

    private void saveConfig() {
        try {
            // Writes the whole config each time, replacing the file.
            objectMapper.writeValue(configPath.toFile(), config);
        } catch (IOException e) {
            log.warn("[节点配置] 保存失败: {}", e.getMessage());
        }
    }
}
