/*
 * Talks to the community server over HTTP for the local node: it registers the node, keeps a
 * bearer token, and wraps the account, service, call, order, rating and complaint endpoints. Each
 * business call goes through authRequest, which runs ensureAuthenticated and then rawRequest, and
 * retries once after re-registering on a 401. The token and peerId live in volatile fields shared
 * by all calls. init loads them from the user's config directory at startup, and they are
 * rewritten after each registration or recovery. A separate path serves the update-distribution
 * config from a memory cache, the server or a local file.
 */
package cool.devtools.p2p.homep2p.community;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import cool.devtools.p2p.homep2p.service.P2pNetworkService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 本地客户端 → 社区服务端的 HTTP 客户端（节点 / 账户 / 服务 / 调用 / 订单 / 评价），Bearer token 认证。
 *
 * - token 持久化到本地配置目录 ~/.home-p2p/community-token.json，重启后加载。
 * - ensureAuthenticated() 只在「本会话尚未注册成功」或 token / peerId 不匹配时发起注册。
 * - 运行中检测到 token 失效（401）时，清空 token、重新注册后重试一次。
 *
 * 技术要点：
 * - 禁用系统代理，直连社区服务端；
 * - 使用 HTTP/1.1。
 */
@Slf4j
@Service
public class CommunityClient {

    /**
     * Name of the token file under {user.home}/.home-p2p; init resolves it into tokenFilePath,
     * which loadToken and saveToken both rely on.
     */
    private static final String TOKEN_FILE = "community-token.json";
    /** 服务端下发的更新分发配置的本地缓存文件（离线兜底）。 */
    private static final String UPDATE_CONFIG_FILE = "update-config.json";
    /** 分发配置缓存有效期：5 分钟内直接命中缓存。 */
    private static final long UPDATE_CONFIG_CACHE_MS = 5 * 60 * 1000L;
    /** 拉取到的分发配置内存缓存。 */
    private volatile JsonNode updateConfigCache;
    /** updateConfigCache 的获取时间（System.currentTimeMillis）；0 表示尚未取过。 */
    private volatile long updateConfigCacheAt;

    /** 节点 ID 冲突时自动换 ID 的最大重试次数（防止死循环）。 */
    private static final int MAX_ID_CONFLICT_REGENERATE = 13;

    /** 社区服务端地址（协议 + 主机 + 端口）。 */
    @Value("${community.server.url:http://community-server.example:19998}")
    private String serverUrl;

    /**
     * Supplies the local client ID, password MD5 and device fingerprint sent at registration, and
     * receives the ID-conflict and recoverable-peer state set here.
     */
    @Autowired
    private P2pNetworkService p2pNetworkService;

    /** 禁用系统代理，直连服务端；使用 HTTP/1.1。 */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .proxy(ProxySelector.of(null))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /** 持久化存储 / JSON 缩进。 */
    private final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /** 令牌持久化路径（{user.home}/.home-p2p/community-token.json）。 */
    private Path tokenFilePath;

    /** 服务端确认注册的 peerId。 */
    @Getter
    private volatile String peerId;
    /** 从服务端获得的令牌。 */
    private volatile String token;
    /** 最后由注册 / 账户 / 充值 / 用量上报接口得知的余额；未知时为 -1。 */
    @Getter
    private volatile double lastKnownBalance = -1;
    /** 最后一次 HTTP 操作是否证明服务端可达。 */
    @Getter
    private volatile boolean serverReachable = false;
    /**
     * 本会话是否已完成一次节点注册（与 token 是否存在无关）。
     * 由 ensureAuthenticated() 置位，恢复历史节点后清除；进程重启后为 false。
     */
    private volatile boolean registeredThisSession = false;

    /**
     * rawRequest appends every path to this value directly, and each path used here begins with a
     * slash.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * 密码修改后把连接密码凭证同步到服务端。只有持有 token 时才发起同步；
     * 服务端不可达不抛异常，只记录警告。
     *
     * @param oldPasswordMd5 修改前密码的 MD5
     * @param newPasswordMd5 新密码的 MD5
     * @return 同步成功或无 token（无需同步）时返回 true；服务端不可达或请求失败返回 false
     */
    public boolean syncPasswordCredential(String oldPasswordMd5, String newPasswordMd5) {
        // A missing or empty token returns true without any request, so the change is only pushed
        // for a node that already holds a token.
        if (token == null || token.isEmpty()) {
            return true; // 无 token：无需同步
        }
        try {
            Map<String, String> body = new HashMap<>();
            body.put("old_password_md5", oldPasswordMd5);
            body.put("new_password_md5", newPasswordMd5);
            // Uses the held token directly rather than authRequest, so there is no re-registration
            // or 401 retry; any failure, including a non-2xx CommunityException, lands in the
            // catch and yields false.
            rawRequest("POST", "/api/peers/change-password", body, token);
            log.info("[社区] 连接密码凭证已同步更新");
            return true;
        } catch (Exception e) {
            log.warn("[社区] 连接密码凭证同步失败（离线或服务不可达）: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 拉取社区服务端下发的更新分发配置。
     *
     * 缓存规则：
     * - 缓存未过期（5 分钟内）→ 直接返回缓存，不走网络；
     * - 缓存过期 → 走网络重新拉取并覆盖缓存与本地持久化；失败时回退到内存缓存，再无则读本地
     *   update-config.json；都没有则返回默认 {"enabled": false}。
     * 不抛异常。
     */
    public JsonNode fetchUpdateConfig() {
        // One timestamp is used for the freshness check and for every cache write below, so all
        // branches agree on the same instant.
        long now = System.currentTimeMillis();
        // Fresh hit example: cached at 1,000,000 ms with now at 1,200,000 ms gives an age of
        // 200,000, which is below 300,000, so no network call is made.
        if (updateConfigCache != null && (now - updateConfigCacheAt) < UPDATE_CONFIG_CACHE_MS) {
            return updateConfigCache;
        }
        try {
            // Fetched without a bearer token, so this works before the node has registered.
            JsonNode node = rawRequest("GET", "/api/update/config", null, null);
            // A reply lacking an enabled field is not cached and is handled like a failure,
            // falling through to the fallbacks below.
            if (node != null && node.has("enabled")) {
                updateConfigCache = node;
                updateConfigCacheAt = now;
                persistUpdateConfig(node);
                return node;
            }
        } catch (Exception e) {
            log.warn("[社区] 拉取更新分发配置失败（回退缓存）: {}", e.getMessage());
        }
        // Fallback order after a failed fetch is the stale memory cache, then the persisted file,
        // then a disabled default. The stale entry keeps its old timestamp, so the next call tries
        // the server again.
        if (updateConfigCache != null) {
            return updateConfigCache;
        }
        JsonNode fileConfig = loadUpdateConfigFromFile();
        if (fileConfig != null) {
            updateConfigCache = fileConfig;
            // Backdates the timestamp so the file copy expires after one minute. With now =
            // 1,000,000 it becomes 760,000; at 1,060,000 the age is 300,000, no longer below the
            // limit, so the server is tried again.
            updateConfigCacheAt = now - UPDATE_CONFIG_CACHE_MS + 60_000L; // 从文件取得仅缓存 1 分钟
            return fileConfig;
        }
        // With nothing available, the disabled default is cached for a full five minutes, which
        // limits server attempts to one per window.
        updateConfigCache = objectMapper.createObjectNode().put("enabled", false);
        updateConfigCacheAt = now;
        return updateConfigCache;
    }

    /** 将分发配置持久化到 ~/.home-p2p/update-config.json（失败只记录警告）。 */
    private void persistUpdateConfig(JsonNode node) {
        try {
            // Builds the path and creates the parent directory here, so this write does not depend
            // on init having run.
            Path p = Paths.get(System.getProperty("user.home"), ".home-p2p", UPDATE_CONFIG_FILE);
            Files.createDirectories(p.getParent());
            Files.writeString(p, node.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("[社区] 更新分发配置持久化失败: {}", e.getMessage());
        }
    }

    /** 从本地持久化文件读取分发配置；不存在或不合法返回 null。 */
    private JsonNode loadUpdateConfigFromFile() {
        try {
            Path p = Paths.get(System.getProperty("user.home"), ".home-p2p", UPDATE_CONFIG_FILE);
            if (!Files.exists(p)) {
                return null;
            }
            JsonNode node = objectMapper.readTree(Files.readString(p, StandardCharsets.UTF_8));
            // Applies the same enabled check as the network path, so a file with other content is
            // not served.
            return (node != null && node.has("enabled")) ? node : null;
        } catch (Exception e) {
            // Any read or parse error is treated the same as a missing file.
            return null;
        }
    }

    /**
     * Runs after injection. tokenFilePath must be set here before loadToken or saveToken use it.
     */
    @PostConstruct
    public void init() {
        String home = System.getProperty("user.home");
        Path configDir = Paths.get(home, ".home-p2p");
        tokenFilePath = configDir.resolve(TOKEN_FILE);

        try {
            // The failure is only logged; loadToken then finds no file, and a later saveToken
            // write into the missing directory fails and logs as well.
            Files.createDirectories(configDir);
        } catch (Exception e) {
            log.warn("[社区] 无法创建配置目录: {}", e.getMessage());
        }

        // Loading a token does not set registeredThisSession, so the first ensureAuthenticated
        // after a restart still calls register.
        loadToken();
    }

    /**
     * 从本地配置文件加载 token 和 peerId；文件不存在、为空或解析失败时保持原状态。
     */
    private synchronized void loadToken() {
        File file = tokenFilePath.toFile();
        // Checked before parsing, so the normal first-run case with no file logs no warning.
        if (!file.exists() || file.length() == 0) {
            // 无本地令牌
            return;
        }
        try {
            JsonNode root = objectMapper.readTree(file);
            // Missing keys yield null. The stored peerId is later compared against the uppercase
            // local ID in ensureAuthenticated.
            peerId = root.path("peerId").asText(null);
            token = root.path("token").asText(null);
            if (token != null && !token.isEmpty()) {
                log.info("[社区] 已加载本地令牌: peerId={}", peerId);
            }
        } catch (Exception e) {
            log.warn("[社区] 令牌文件解析失败: {}", e.getMessage());
        }
    }

    /**
     * Overwrites the whole file with the current pair, including the nulls written after
     * recoverPeer clears them. Errors are only logged and the in-memory values stay in use.
     */
    private void saveToken() {
        try {
            Map<String, String> data = new HashMap<>();
            data.put("peerId", peerId);
            data.put("token", token);
            objectMapper.writeValue(tokenFilePath.toFile(), data);
        } catch (Exception e) {
            log.warn("[社区] 令牌保存失败: {}", e.getMessage());
        }
    }

    /**
     * 确保已在社区服务端注册/登录。
     *
     * 流程：
     * 1. 本会话已完成注册、token 非空且 peerId 与本机一致 → 直接返回 true（无网络调用）。
     * 2. 其余情况 → 用 peerId + 密码 MD5 + 设备指纹调用 register，成功即返回。
     *
     * 服务端返回 409（ID 已被占用）时：本机 ID 为新生成的则自动换 ID 重试；
     * 否则标记冲突，等待用户处理。
     *
     * @return true 已在社区注册；false 注册失败（如 ID 冲突）或服务端不可达
     */
    public synchronized boolean ensureAuthenticated() {
        // 节点 ID = 客户端编号，由 p2pNetworkService 管理
        String localPeerId = p2pNetworkService.getClientId();
        if (localPeerId == null || localPeerId.isEmpty()) {
            log.warn("[社区] 本机 peerId 未初始化，无法注册");
            return false;
        }
        // Upper-casing matches the form sent at registration, whose echo is what peerId holds.
        String normalizedPeerId = localPeerId.toUpperCase();
        // 本会话已注册、token 有效且本地 peerId 未变化，直接复用
        if (registeredThisSession && token != null && !token.isEmpty()
                && normalizedPeerId.equals(peerId)) {
            // All three conditions must hold. A token loaded from disk alone, or a changed client
            // ID, sends control into the registration loop.
            return true;
        }
        // 本机 ID 为新生成时，409 表示 ID 被占用，自动换 ID 再重试；
        // 本机 ID 为已保存配置时，409 则标记冲突
        int attempt = 0;
        // The condition allows attempt up to 13, but attempt only rises on a regenerate, which
        // needs attempt < 13. The loop therefore ends by return or break, after at most 13 new IDs
        // and 14 register calls.
        while (attempt <= MAX_ID_CONFLICT_REGENERATE) {
            // Re-reads the client ID on every pass because applyNewClientId may have replaced it
            // after a 409.
            normalizedPeerId = p2pNetworkService.getClientId().toUpperCase();
            try {
                Map<String, String> body = new HashMap<>();
                body.put("peer_id", normalizedPeerId);
                body.put("password_md5", p2pNetworkService.getAuthPasswordMd5());
                body.put("device_id", p2pNetworkService.getDeviceFingerprint());
                // Sent without a bearer token; the token in the reply replaces whatever was held
                // before.
                JsonNode resp = rawRequest("POST", "/api/peers/register", body, null);
                token = resp.path("token").asText(null);
                // If the reply omits peer_id, the uppercase ID just sent is kept, so the fast-path
                // comparison can match on the next call.
                peerId = resp.path("peer_id").asText(normalizedPeerId);
                // A missing balance resets the known balance to -1 (unknown) instead of keeping
                // the old value.
                lastKnownBalance = resp.path("balance").asDouble(-1);
                serverReachable = true;
                registeredThisSession = true;
                // 注册成功，清除 ID 冲突标记
                p2pNetworkService.clearPeerIdConflict();
                // Persisted here so a later restart reloads this peerId and token pair.
                saveToken();
                // 本设备曾用过的历史节点 → 登记恢复入口
                handleRecoverable(resp.path("recoverable"));
                log.info("[社区] 注册/登录成功: peerId={}, isNew={}, 余额={}",
                        peerId, resp.path("is_new").asBoolean(false), lastKnownBalance);
                // A 2xx reply without a token still sets registeredThisSession but returns false;
                // the null token then defeats the fast path, so the next call registers again.
                return token != null && !token.isEmpty();
            } catch (CommunityException e) {
                // A 409 for a freshly generated ID is retried with a new ID while fewer than 13
                // regenerations have been made. The server's message is passed on to
                // applyNewClientId.
                if (e.getStatusCode() == 409 && p2pNetworkService.isFreshClientId() && attempt < MAX_ID_CONFLICT_REGENERATE) {
                    // 新生成的 ID 被占用：自动换 ID 再重试，并清空旧 token
                    log.warn("[社区] 节点 ID {} 已被占用（本次为新生成），自动更换 ID 后重试: {}",
                            normalizedPeerId, e.getMessage());
                    p2pNetworkService.applyNewClientId(e.getMessage());
                    // Clearing the old identity's token and peerId means that, if the loop later
                    // breaks, no stale credentials remain for the replaced ID.
                    token = null;
                    peerId = null;
                    attempt++;
                    continue;
                }
                // Reached only when attempt has hit 13 for a fresh ID; break leads to the conflict
                // marking after the loop.
                if (e.getStatusCode() == 409 && p2pNetworkService.isFreshClientId()) {
                    // 新生成的 ID 连续冲突、换 ID 次数已用完：放弃
                    break;
                }
                // A 409 for a saved ID gets no new ID; the conflict is flagged through
                // p2pNetworkService and left for the user to handle.
                if (e.getStatusCode() == 409) {
                    // ID 冲突：本机 ID 为已保存配置，需手动处理
                    p2pNetworkService.markPeerIdConflict(e.getMessage());
                    log.warn("[社区] 节点 ID 冲突（本机 ID 为已保存配置，需手动处理）: {} -> {}",
                            normalizedPeerId, e.getMessage());
                    return false;
                }
                // Any status other than 409 is treated like a network failure: serverReachable is
                // cleared and false is returned without retry.
                serverReachable = false;
                log.warn("[社区] 服务端不可达或注册失败: {} ({})", e.getMessage(), serverUrl);
                return false;
            } catch (Exception e) {
                // Covers I/O errors, timeouts and JSON parse errors thrown by rawRequest.
                serverReachable = false;
                log.warn("[社区] 服务端不可达或注册失败: {} ({})", e.getMessage(), serverUrl);
                return false;
            }
        }
        // MAX_ID_CONFLICT_REGENERATE + 1 is the number of register calls made, for example 14 with
        // the limit of 13.
        log.error("[社区] 节点 ID 连续 {} 次冲突，放弃自动更换", MAX_ID_CONFLICT_REGENERATE + 1);
        p2pNetworkService.markPeerIdConflict("节点 ID 连续冲突，自动更换失败，请重启客户端或联系管理员");
        return false;
    }

    /**
     * 解析注册响应的 {@code recoverable} 字段：本设备名下有历史节点时登记恢复入口，
     * 供本地展示「恢复历史节点」的选择。字段缺失 / null / 无 peer_id 时不改变状态，不抛异常。
     */
    private void handleRecoverable(JsonNode recoverable) {
        // path() gives a missing node for an absent field. That case, a JSON null, or an object
        // without a non-null peer_id all return early without touching state.
        if (recoverable == null || recoverable.isMissingNode() || recoverable.isNull()
                || !recoverable.hasNonNull("peer_id")) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("peerId", recoverable.get("peer_id").asText());
        // A missing balance defaults to 0 and a missing last_seen to null in the map handed to
        // setRecoverablePeer.
        info.put("balance", recoverable.path("balance").asDouble(0));
        info.put("lastSeen", recoverable.path("last_seen").asText(null));
        log.info("[社区] 发现本设备历史节点 {}（可凭设备指纹恢复）", info.get("peerId"));
        p2pNetworkService.setRecoverablePeer(info);
    }

    /**
     * 凭设备指纹恢复历史节点。
     *
     * 流程：
     * 1. 生成新随机密码，POST /api/peers/recover（不带 token）；
     * 2. 成功：本地切换到该历史 ID 与新密码，清除恢复入口、token 与本会话注册标记，
     *    让 ensureAuthenticated 在新身份下重新注册；
     * 3. 服务端拒绝：原样抛出 CommunityException。
     *
     * @param targetPeerId 待恢复的历史节点 ID
     * @return 服务端响应 JsonNode
     * @throws CommunityException ID 为空、服务不可达，或服务端拒绝
     */
    public synchronized JsonNode recoverPeer(String targetPeerId) throws CommunityException {
        // Rejected locally with status 400 before any request, using the same exception type as
        // server rejections.
        if (targetPeerId == null || targetPeerId.trim().isEmpty()) {
            throw new CommunityException(400, "待恢复的节点 ID 为空");
        }
        // Trimmed and upper-cased to match the form that ensureAuthenticated registers with.
        String target = targetPeerId.trim().toUpperCase();
        // Captured before the switch and used only in the final log line.
        String abandonedId = p2pNetworkService.getClientId();
        // 新密码：服务端确认恢复后绑定到历史 ID 上
        String newPassword = P2pNetworkService.generateRandomPassword();
        Map<String, String> body = new HashMap<>();
        body.put("peer_id", target);
        body.put("password_md5", P2pNetworkService.md5(newPassword));
        body.put("device_id", p2pNetworkService.getDeviceFingerprint());
        JsonNode result;
        try {
            // 不带 token，走设备指纹验证
            result = rawRequest("POST", "/api/peers/recover", body, null);
        } catch (CommunityException e) {
            // 服务端拒绝：原样抛出，本地状态不变
            throw e;
        } catch (Exception e) {
            // Non-HTTP failures are wrapped with status 0, as in authRequest. On both failure
            // paths the local identity is left unchanged.
            serverReachable = false;
            throw new CommunityException(0, "恢复请求失败: " + e.getMessage());
        }
        // 服务端已确认：本地切换到恢复后的身份
        serverReachable = true;
        // The identity switches only after a 2xx reply. The recoverable entry is then cleared so
        // it is not offered again.
        p2pNetworkService.applyRecoveredClientId(target, newPassword);
        p2pNetworkService.clearRecoverablePeer();
        // 旧身份的 token 作废
        token = null;
        peerId = null;
        // 清会话注册标记，让 ensureAuthenticated 在恢复后的身份下重新注册
        registeredThisSession = false;
        // Writes a null peerId and token to disk, so a restart also registers afresh under the
        // recovered ID.
        saveToken();
        log.warn("[社区] 已恢复历史节点 {}（放弃临时节点 {}）", target, abandonedId);
        return result;
    }

    /** 心跳保活，返回是否成功。更新 serverReachable 状态。 */
    public boolean heartbeat() {
        try {
            // Uses the held token without ensureAuthenticated, so a null token sends no
            // Authorization header. Any failure, HTTP error or network, sets serverReachable to
            // false.
            rawRequest("POST", "/api/peers/heartbeat", null, token);
            serverReachable = true;
            return true;
        } catch (Exception e) {
            serverReachable = false;
            return false;
        }
    }

    /** 查询账户信息。 */
    public JsonNode getAccount() throws CommunityException {
        // Like every business call below, this goes through authRequest and may trigger
        // registration first.
        JsonNode result = authRequest("GET", "/api/accounts/me", null);
        // 用服务端返回的余额更新本地已知余额；缺失时保持原值
        lastKnownBalance = result.path("balance").asDouble(lastKnownBalance);
        return result;
    }

    /** 为本节点充值，返回服务端响应（含新余额）。 */
    public JsonNode recharge(double amount) throws CommunityException {
        Map<String, Object> body = new HashMap<>();
        // The balance in the reply updates lastKnownBalance the same way as getAccount, keeping
        // the old value when it is absent.
        body.put("amount", amount);
        JsonNode result = authRequest("POST", "/api/accounts/recharge", body);
        lastKnownBalance = result.path("balance").asDouble(lastKnownBalance);
        return result;
    }

    /** 查询账户流水（limit 限制条数）。 */
    public JsonNode getEntries(int limit) throws CommunityException {
        // limit is an int, so concatenating it into the query string needs no escaping.
        return authRequest("GET", "/api/accounts/entries?limit=" + limit, null);
    }

    /** 查询服务目录（可带关键字 / 类目 / 仅在线过滤）。 */
    public JsonNode listServices(String keyword, String category, boolean onlineOnly) throws CommunityException {
        // Each filter appends its own trailing '&'. For example, keyword "a b" with onlineOnly
        // gives /api/services?keyword=a+b&online_only=true&, and no filters leaves /api/services?.
        StringBuilder path = new StringBuilder("/api/services?");
        if (keyword != null && !keyword.isEmpty()) {
            path.append("keyword=").append(URLEncoder.encode(keyword, StandardCharsets.UTF_8)).append("&");
        }
        if (category != null && !category.isEmpty()) {
            path.append("category=").append(URLEncoder.encode(category, StandardCharsets.UTF_8)).append("&");
        }
        if (onlineOnly) {
            path.append("online_only=true&");
        }
        return authRequest("GET", path.toString(), null);
    }

    /** 查询本节点发布的服务。 */
    public JsonNode myServices() throws CommunityException {
        return authRequest("GET", "/api/services/mine", null);
    }

    /** 发布一个服务。 */
    public JsonNode publishService(Map<String, Object> serviceConfig) throws CommunityException {
        return authRequest("POST", "/api/services", serviceConfig);
    }

    /** 取消发布服务。 */
    public JsonNode unpublishService(String serviceId) throws CommunityException {
        // serviceId becomes a path segment exactly as given. The request has no body, so
        // rawRequest sends a plain DELETE.
        return authRequest("DELETE", "/api/services/" + serviceId, null);
    }

    /** 把已下架的服务重新上架。 */
    public JsonNode republishService(String serviceId) throws CommunityException {
        // POST with no body: rawRequest sends a zero-length body.
        return authRequest("POST", "/api/services/" + serviceId + "/publish", null);
    }

    /** 编辑已发布的服务。 */
    public JsonNode updateService(String serviceId, Map<String, Object> serviceConfig) throws CommunityException {
        // rawRequest builds PATCH through builder.method, because HttpRequest.Builder has no PATCH
        // shortcut.
        return authRequest("PATCH", "/api/services/" + serviceId, serviceConfig);
    }

    /** 永久删除已取消发布的服务。 */
    public JsonNode purgeService(String serviceId) throws CommunityException {
        // A body-less DELETE, so rawRequest uses builder.DELETE().
        return authRequest("DELETE", "/api/services/" + serviceId + "/purge", null);
    }

    /** 为调用某服务申请授权。 */
    public JsonNode authorizeCall(String serviceId) throws CommunityException {
        Map<String, Object> body = new HashMap<>();
        // Field names follow the server's snake_case JSON, as in the register and recover bodies.
        body.put("service_id", serviceId);
        return authRequest("POST", "/api/calls/authorize", body);
    }

    /** 按调用 ID 查询调用记录。 */
    public JsonNode verifyCall(String callId) throws CommunityException {
        return authRequest("GET", "/api/calls/" + callId, null);
    }

    /** 取消调用（reason 可空）。 */
    public JsonNode cancelCall(String callId, String reason) throws CommunityException {
        Map<String, Object> body = new HashMap<>();
        // A null reason is sent as an empty string rather than JSON null; submitRating's comment
        // and submitComplaint's detail follow the same rule.
        body.put("reason", reason == null ? "" : reason);
        return authRequest("POST", "/api/calls/" + callId + "/cancel", body);
    }

    /** 批量上报调用用量。 */
    public JsonNode reportUsage(List<Map<String, Object>> reports) throws CommunityException {
        Map<String, Object> body = new HashMap<>();
        body.put("reports", reports);
        JsonNode result = authRequest("POST", "/api/calls/usage/reports", body);
        // 用响应中的 balance 更新本地已知余额；缺失时保持原值
        lastKnownBalance = result.path("balance").asDouble(lastKnownBalance);
        return result;
    }

    /** 查询本节点的调用记录（role 角色，active_only 仅进行中的，limit 限制条数）。 */
    public JsonNode myCalls(String role, boolean activeOnly, int limit) throws CommunityException {
        // The booleans render as true or false in the query string; role is inserted as given.
        return authRequest("GET", "/api/calls/mine?role=" + role + "&active_only=" + activeOnly + "&limit=" + limit, null);
    }

    /**
     * 查询本节点的订单列表（limit 限制条数，role 为空时不按角色过滤）。
     */
    public JsonNode myOrders(int limit, String role) throws CommunityException {
        // A null or empty role leaves the parameter out entirely instead of sending role=.
        String path = "/api/orders/mine?limit=" + limit + (role != null && !role.isEmpty() ? "&role=" + role : "");
        return authRequest("GET", path, null);
    }

    /** 为订单提交评分（comment 可空）。 */
    public JsonNode submitRating(String orderId, int stars, String comment) throws CommunityException {
        Map<String, Object> body = new HashMap<>();
        body.put("order_id", orderId);
        body.put("stars", stars);
        body.put("comment", comment == null ? "" : comment);
        return authRequest("POST", "/api/ratings", body);
    }

    /** 查询本节点待评价的订单（限制条数）。 */
    public JsonNode pendingRatings(int limit) throws CommunityException {
        return authRequest("GET", "/api/ratings/pending?limit=" + limit, null);
    }

    /** 查询某服务的评分与评论（限制条数）。 */
    public JsonNode serviceRatings(String serviceId, int limit) throws CommunityException {
        return authRequest("GET", "/api/ratings/service/" + serviceId + "?limit=" + limit, null);
    }

    /** 对服务提交投诉（detail 可空）。 */
    public JsonNode submitComplaint(String serviceId, String reason, String detail) throws CommunityException {
        Map<String, Object> body = new HashMap<>();
        body.put("service_id", serviceId);
        body.put("reason", reason);
        body.put("detail", detail == null ? "" : detail);
        return authRequest("POST", "/api/complaints", body);
    }

    /** 查询平台信息。 */
    public JsonNode platformInfo() throws CommunityException {
        // Even this informational call requires registration, because it goes through authRequest.
        return authRequest("GET", "/api/platform/info", null);
    }

    /** 带认证的请求：先确保已注册，遇 401 时重新注册并重试一次。 */
    private JsonNode authRequest(String method, String path, Object body) throws CommunityException {
        // Any registration failure, including an ID conflict, surfaces here as status 0 with the
        // server URL.
        if (!this.ensureAuthenticated()) {
            throw new CommunityException(0, "社区服务不可达: " + serverUrl);
        }

        try {
            // Reads token after ensureAuthenticated, so a freshly issued token is the one sent.
            JsonNode result = rawRequest(method, path, body, token);
            serverReachable = true;
            return result;
        } catch (CommunityException e) {
            if (e.getStatusCode() == 401) {
                // token 失效：清空后重新注册
                log.info("[社区] 令牌已失效，重新注册...");
                // Nulling the token under the lock defeats ensureAuthenticated's fast path even
                // though registeredThisSession is still true, which forces a new register call.
                synchronized (this) {
                    token = null;
                }
                // Only one retry is made. A second failure from the retried call is rethrown
                // as-is, and a failed re-registration falls through to rethrow the original 401.
                if (ensureAuthenticated()) {
                    try {
                        JsonNode result = rawRequest(method, path, body, token);
                        serverReachable = true;
                        return result;
                    } catch (CommunityException ce) {
                        throw ce;
                    } catch (Exception ex) {
                        serverReachable = false;
                        throw new CommunityException(0, "重试请求失败: " + ex.getMessage());
                    }
                }
            }
            // Non-401 HTTP errors keep their status, and serverReachable is left unchanged on this
            // path.
            throw e;
        } catch (Exception e) {
            // Network and parse errors become status 0.
            serverReachable = false;
            throw new CommunityException(0, "请求失败: " + e.getMessage());
        }
    }

    /**
     * 实际的 HTTP 调用。2xx 返回解析后的 JSON（空体返回空对象），非 2xx 抛 CommunityException。
     *
     * @param method POST / PATCH / DELETE 可带 JSON 体，其余按 GET 处理
     * @param path   相对路径（含查询串）
     * @param body   JSON 体，为 null 时不带
     * @param bearer Bearer token（为 null 或空时不带请求头）
     */
    private JsonNode rawRequest(String method, String path, Object body, String bearer) throws Exception {
        // Content-Type is set on every request, including GETs with no body.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(serverUrl + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json");

        if (bearer != null && !bearer.isEmpty()) {
            builder.header("Authorization", "Bearer " + bearer);
        }

        // An empty string when there is no body; POST and PATCH still send it as a zero-length
        // body.
        String json = body != null ? objectMapper.writeValueAsString(body) : "";
        // Method names must match exactly in upper case. Anything else, such as "post", is sent as
        // GET.
        switch (method) {
            case "POST":
                builder.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
                break;
            case "PATCH":
                builder.method("PATCH", HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
                break;
            case "DELETE":
                // 无请求体时发送不带体的 DELETE
                if (json.isEmpty()) {
                    builder.DELETE();
                } else {
                    builder.method("DELETE", HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
                }
                break;
            default:
                builder.GET();
                break;
        }

        // A blocking send on the caller's thread, with the client's 5 s connect timeout and the
        // builder's 10 s request timeout.
        HttpResponse<String> response = httpClient.send(
                builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        // An empty 2xx body becomes an empty object, so callers can use path() without null
        // checks.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            String respBody = response.body();
            return (respBody != null && !respBody.isEmpty()) ? objectMapper.readTree(respBody)
                    : objectMapper.createObjectNode();
        }

        // 错误响应：尽量取 JSON 中 detail 字段作为可读文本
        String detail = response.body();
        try {
            // detail may be a string or a structured value; anything that is not a string is kept
            // as its JSON text.
            JsonNode errNode = objectMapper.readTree(detail);
            if (errNode.has("detail")) {
                detail = errNode.get("detail").isTextual() ? errNode.get("detail").asText()
                        : errNode.get("detail").toString();
            }
        } catch (Exception ignored) {
            // 非 JSON 时使用原文本
        }
        // The status travels with the exception so callers can branch on 401 or 409.
        throw new CommunityException(response.statusCode(), detail);
    }

    /** 社区服务端 API 异常：含 HTTP 状态码（0 表示网络层失败）。 */
    public static class CommunityException extends Exception {
        /**
         * 0 marks a failure with no HTTP response; callers set it when they wrap other exceptions.
         */
        @Getter
        private final int statusCode;

        public CommunityException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
