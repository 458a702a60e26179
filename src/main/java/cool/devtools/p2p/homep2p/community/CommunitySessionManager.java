/*
 * Tracks the live call sessions of both roles in one concurrent map keyed by callId, meters their
 * traffic through static hooks, and settles each session when it ends. Settlement for consumer
 * sessions goes through an ordered outbox that is written to disk before upload and trimmed only
 * after the usage call succeeds. Four daemon threads run the heartbeat, outbox retry, idle scan
 * and running partial reports, plus a one-time startup check that cancels server-side consumer
 * calls unknown locally. Per-call rate and bandwidth windows guard the provider side. The outbox,
 * blacklist, defense limits and mirrored balance are reloaded at startup before any scheduled task
 * runs.
 */
package cool.devtools.p2p.homep2p.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 本地会话与服务端账本的管理器。
 *
 * <p>职责：
 * <ul>
 *   <li>活跃表：维护 Consumer 出站会话、Provider 入站会话；</li>
 *   <li>字节计量：经 {@link #recordUp}/{@link #recordDown} 回调，挂在会话对象上；</li>
 *   <li>结算结束：从管理器摘除会话 → 执行结束回调 → Consumer 侧写入 outbox 并上报 /api/usage；</li>
 *   <li>outbox：上报失败不丢单，仅在收到服务端成功响应后移除；</li>
 *   <li>周期结算：每 60 秒对所有 ACTIVE Consumer 会话上报 partial 快照；</li>
 *   <li>心跳：每 30 秒维持在线，并刷新余额镜像；</li>
 *   <li>空闲回收：30 分钟无活动，自动结算并释放通道；</li>
 *   <li>状态持久化：outbox、黑名单、防线参数与余额镜像写盘，重启可恢复。</li>
 * </ul>
 */
@Slf4j
@Service
public class CommunitySessionManager {

    /**
     * Role decides which settlement path endSession takes: only CONSUMER sessions are reported or
     * cancelled on the server.
     */
    public enum Role {
        /** 调用方。 */
        CONSUMER,
        /** 提供方。 */
        PROVIDER
    }

    /**
     * One live call as seen by this node; immutable call metadata plus atomic counters and
     * volatile fields that metering threads and scheduled tasks update without locks.
     */
    @EqualsAndHashCode
    @ToString
    public static class CallSession {
        private final String callId;
        private final Role role;
        private final String serviceId;
        private final String serviceName;
        /**
         * For a consumer session this is the provider's peer; for a provider session it is the
         * caller, which providerCanAccept and addBlacklist match on.
         */
        private final String peerId;          // 对端 peer
        private final double pricePerMb;
        private final String billingMode;
        private final double pricePerMinute;
        private final long startedAt;
        /**
         * Set to -1 for provider sessions; targetPort is -1 and handlerKey is null for consumer
         * sessions.
         */
        private final int localPort;          // Consumer 侧本地端口
        private final int targetPort;         // Provider 侧被允许访问的本机端口
        private final String handlerKey;      // Provider 匹配用的 handler 键
        private final AtomicLong upBytes = new AtomicLong();
        private final AtomicLong downBytes = new AtomicLong();
        private final AtomicLong requestCount = new AtomicLong();
        /**
         * Starts at construction time and is moved forward by every recordUp, recordDown and
         * recordConsumerRequest; idleScan compares it against IDLE_TIMEOUT_MS.
         */
        private volatile long lastActivity = System.currentTimeMillis();
        /**
         * The shown code uses only "ACTIVE" and "ENDED"; partial reports and provider concurrency
         * checks count only "ACTIVE" sessions.
         */
        private volatile String status = "ACTIVE";
        private volatile String endReason;
        /**
         * Run once by endSession after the session leaves the map; exceptions it throws are caught
         * there.
         */
        private volatile Runnable onEnd;      // 会话结束回调

        /**
         * Up plus down bytes; endSession uses a total above zero to choose between queuing a usage
         * report and cancelling the call.
         */
        long totalBytes() {
            return upBytes.get() + downBytes.get();
        }

        public String getCallId() {
            return callId;
        }

        public Role getRole() {
            return role;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getPeerId() {
            return peerId;
        }

        public double getPricePerMb() {
            return pricePerMb;
        }

        public long getStartedAt() {
            return startedAt;
        }

        public int getLocalPort() {
            return localPort;
        }

        public int getTargetPort() {
            return targetPort;
        }

        public String getHandlerKey() {
            return handlerKey;
        }

        public AtomicLong getUpBytes() {
            return upBytes;
        }

        public AtomicLong getDownBytes() {
            return downBytes;
        }

        public long getLastActivity() {
            return lastActivity;
        }

        public String getStatus() {
            return status;
        }

        public String getEndReason() {
            return endReason;
        }

        public Runnable getOnEnd() {
            return onEnd;
        }

        public void setLastActivity(long lastActivity) {
            this.lastActivity = lastActivity;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setEndReason(String endReason) {
            this.endReason = endReason;
        }

        public void setOnEnd(Runnable onEnd) {
            this.onEnd = onEnd;
        }

        public String getBillingMode() {
            return billingMode;
        }

        public double getPricePerMinute() {
            return pricePerMinute;
        }

        public AtomicLong getRequestCount() {
            return requestCount;
        }

        public CallSession(final String callId, final Role role, final String serviceId, final String serviceName, final String peerId, final double pricePerMb, final String billingMode, final double pricePerMinute, final long startedAt, final int localPort, final int targetPort, final String handlerKey) {
            this.callId = callId;
            this.role = role;
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.peerId = peerId;
            this.pricePerMb = pricePerMb;
            this.billingMode = billingMode;
            this.pricePerMinute = pricePerMinute;
            this.startedAt = startedAt;
            this.localPort = localPort;
            this.targetPort = targetPort;
            this.handlerKey = handlerKey;
        }
    }

    /**
     * 持久化到 outbox 的一次待上报记录。
     */
    @Data
    public static class PendingReport {
        private String callId;
        private String serviceName;
        private long upBytes;
        private long downBytes;
        private long durationMs;
        private long endedAt;
    }

    /** 会话空闲超时：30 分钟无活动即结算。 */
    public static final long IDLE_TIMEOUT_MS = 30 * 60_000L;
    /** 心跳周期（秒）。 */
    private static final int HEARTBEAT_INTERVAL_SECONDS = 30;
    /** outbox 重试周期。 */
    private static final int OUTBOX_FLUSH_INTERVAL_SECONDS = 20;
    /** 活跃会话周期结算间隔（秒）。 */
    private static final int ACTIVE_REPORT_INTERVAL_SECONDS = 60;
    /**
     * Resolved under the user's home in the .home-p2p directory during init.
     */
    private static final String LOCAL_STATE_FILE = "community-local.json";
    /** 心跳失败告警的最小间隔（5 分钟，避免日志刷屏）。 */
    private static final long WARN_LOG_THROTTLE_MS = 300_000L;

    /**
     * Holds both consumer and provider sessions; endSession removes an entry exactly once because
     * ConcurrentHashMap.remove is atomic.
     */
    private final ConcurrentHashMap<String, CallSession> sessions = new ConcurrentHashMap<>();
    /** 上报 outbox（有序）；写入/移除后立即落盘。 */
    private final CopyOnWriteArrayList<PendingReport> outbox = new CopyOnWriteArrayList<>();
    /** 本地拉黑名单（调用方 peerId）。 */
    private final CopyOnWriteArrayList<String> blacklist = new CopyOnWriteArrayList<>();

    /**
     * Pretty-printed JSON for the state file; the same mapper converts loosely typed loaded values
     * back into PendingReport and String lists.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * -1 means no balance is known yet; updates from usage responses are applied only when the
     * returned balance is zero or more.
     */
    @Getter
    private volatile double mirrorBalance = -1;
    /**
     * Default bandwidth cap of 8388608 bytes per one-second window, which is 8 MiB per second.
     */
    @Getter
    private volatile long defenseBytesPerSecond = 8388608L;
    /**
     * Default of 600 provider-side requests per call in one 60-second window.
     */
    @Getter
    private volatile int defenseRequestsPerMinute = 600;
    /**
     * Default of 3 ACTIVE provider sessions from the same caller at once.
     */
    @Getter
    private volatile int defenseMaxCallsPerCaller = 3;

    /**
     * Each value is {windowStart, count}; the request window is keyed by the bare callId and the
     * bandwidth window by "bw:" plus callId, so both share one map without clashing.
     */
    private final Map<String, long[]> rateWindows = new ConcurrentHashMap<>();

    @Autowired
    private CommunityClient communityClient;

    /**
     * Created in init, so destroy and endSession depend on init having run first.
     */
    private ScheduledExecutorService scheduler;
    private Path stateFilePath;
    /**
     * Zero lets the very first heartbeat failure be logged right away.
     */
    private volatile long lastHeartbeatWarn = 0;

    // 静态单例，供静态计量入口使用。
    private static volatile CommunitySessionManager instance;

    /**
     * Sets the static instance before anything else so the static metering hooks work as soon as
     * sessions exist. State is loaded before the scheduler starts, so an outbox restored from disk
     * is retried on the first flush 15 seconds later. All tasks use fixed delay, so a slow run
     * pushes the next one back instead of overlapping it. The initial delays of 10, 15, 20, 30 and
     * 60 seconds spread the first runs apart.
     */
    @PostConstruct
    public void init() {
        // Published before loadState so the static record methods can find this manager.
        instance = this;
        String home = System.getProperty("user.home");
        Path configDir = Paths.get(home, ".home-p2p");
        this.stateFilePath = configDir.resolve(LOCAL_STATE_FILE);
        try {
            Files.createDirectories(configDir);
        } catch (Exception e) {
            // Startup continues; loadState then simply finds no file, and later saves log their
            // own failures.
            log.warn("[社区] 无法创建配置目录: {}", e.getMessage());
        }
        loadState();

        // Four daemon threads, so the scheduler never keeps the JVM alive; all of them share one
        // thread name.
        scheduler = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "CommunitySessionManager");
            t.setDaemon(true);
            return t;
        });
        // 心跳周期维持在线状态
        scheduler.scheduleWithFixedDelay(this::heartbeatTick,
                10, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // outbox 重试（失败不丢单）
        scheduler.scheduleWithFixedDelay(this::flushOutbox,
                15, OUTBOX_FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // 空闲扫描
        scheduler.scheduleWithFixedDelay(this::idleScan,
                60, 60, TimeUnit.SECONDS);
        // 活跃会话周期结算
        scheduler.scheduleWithFixedDelay(this::reportActiveUsage,
                30, ACTIVE_REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // 启动对账：清理上次异常退出遗留的在途调用
        scheduler.schedule(this::reconcileStaleConsumerCalls, 20, TimeUnit.SECONDS);

        log.info("[社区] 本地会话管理器已启动（outbox={} 条, 黑名单={} 个）",
                outbox.size(), blacklist.size());
    }

    @PreDestroy
    public void destroy() {
        // 停止周期任务，避免上下文关闭后旧实例的线程继续运行
        scheduler.shutdownNow();
    }

    /**
     * Returns null until init has run.
     */
    public static CommunitySessionManager getInstance() {
        return instance;
    }

    // =====================================================================
    // 字节计量入口
    // =====================================================================

    /**
     * 上行字节计量，上报时作为 upBytes。
     */
    public static void recordUp(String callId, long bytes) {
        // Read once into a local so a concurrent change of the static field cannot split the null
        // check from the lookup.
        CommunitySessionManager m = instance;
        // Null ids, zero or negative byte counts and unknown calls are silently ignored, so the
        // hook is harmless after a session has ended.
        if (m == null || callId == null || bytes <= 0) return;
        CallSession s = m.sessions.get(callId);
        if (s != null) {
            s.upBytes.addAndGet(bytes);
            // Any traffic resets the idle clock that idleScan uses.
            s.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * 下行字节计量，上报时作为 downBytes。
     */
    public static void recordDown(String callId, long bytes) {
        CommunitySessionManager m = instance;
        // Same guards as recordUp: null id, non-positive bytes or an ended session leave nothing
        // recorded.
        if (m == null || callId == null || bytes <= 0) return;
        CallSession s = m.sessions.get(callId);
        if (s != null) {
            s.downBytes.addAndGet(bytes);
            s.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Consumer 侧请求计数。
     */
    public static void recordConsumerRequest(String callId) {
        CommunitySessionManager m = instance;
        if (m == null || callId == null) return;
        CallSession s = m.sessions.get(callId);
        if (s != null) {
            // Only the request counter and idle clock change; byte totals stay untouched.
            s.requestCount.incrementAndGet();
            s.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Provider 侧字节 + 请求计数。
     *
     * @return 请求速率超限时返回 false
     */
    public boolean recordProviderRequest(String callId, long bytes) {
        // A callId with no live session is let through and nothing is counted.
        CallSession s = sessions.get(callId);
        if (s == null) return true;
        s.requestCount.incrementAndGet();
        // Provider-side bytes are booked as down bytes through the static hook, which skips bytes
        // that are zero or less.
        recordDown(callId, bytes);

        // 防线检测：按分钟窗口限速
        long now = System.currentTimeMillis();
        // A fixed window, not a sliding one: it restarts only once 60 seconds have passed since
        // its start.
        long[] window = rateWindows.computeIfAbsent(callId,
                k -> new long[]{now, 0L});
        // The array itself is the lock, so different calls never contend with each other.
        synchronized (window) {
            if (now - window[0] >= 60_000L) {
                window[0] = now;
                window[1] = 0L;
            }
            // Example with the default 600: requests 1 to 600 in one window pass, request 601
            // returns false, and every later request in that window also returns false because the
            // count keeps rising until the reset.
            window[1]++;
            if (window[1] > defenseRequestsPerMinute) {
                log.warn("[防线] call={} 请求速率超限（{}/min），将关闭会话",
                        callId, window[1]);
                return false;
            }
        }
        return true;
    }

    /**
     * 防线：按带宽限制返回该连接需要的睡眠毫秒。
     */
    public long providerThrottleDelayMs(String callId, long bytes) {
        // Unknown calls and empty chunks are never delayed.
        CallSession s = sessions.get(callId);
        if (s == null || bytes <= 0) return 0;

        long now = System.currentTimeMillis();
        // One-second bandwidth window kept apart from the request window by the "bw:" key prefix.
        long[] window = rateWindows.computeIfAbsent("bw:" + callId,
                k -> new long[]{now, 0L});
        synchronized (window) {
            if (now - window[0] >= 1000L) {
                window[0] = now;
                window[1] = 0L;
            }
            // The chunk is counted before the check, so the chunk that crosses the cap is itself
            // delayed.
            window[1] += bytes;
            if (window[1] > defenseBytesPerSecond) {
                // Sleep until the current window ends. Example: the window opened at t=0 and the
                // cap is crossed at t=300 ms, so 1000 - 300 = 700 ms; Math.max keeps the delay at
                // least 1 ms even when exactly 1000 ms have passed.
                return Math.max(1, 1000L - (now - window[0]));
            }
            return 0;
        }
    }

    // =====================================================================
    // 会话注册（Consumer 侧）
    // =====================================================================

    /**
     * Consumer 侧注册一条已建立的出站会话。
     *
     * @param localPort 本地端口
     * @param onEnd     会话结束时的回调
     */
    public CallSession registerConsumerSession(String callId, String serviceId, String serviceName,
                                               String providerPeerId, double pricePerMb, String billingMode, double pricePerMinute, int localPort, Runnable onEnd) {
        // Consumer sessions have no target port (-1) and no handler key; the start time is taken
        // now and used later for duration in reports.
        CallSession session = new CallSession(callId, Role.CONSUMER, serviceId, serviceName,
                providerPeerId, pricePerMb, billingMode, pricePerMinute, System.currentTimeMillis(),
                localPort, -1, null);
        session.setOnEnd(onEnd);
        // A session already stored under this callId is replaced.
        sessions.put(callId, session);
        log.info("[社区] Consumer 会话开始: call={}, 服务={}, 对端={}, 本地端口={}",
                callId, serviceName, providerPeerId, localPort);
        return session;
    }

    // =====================================================================
    // 会话注册（Provider 侧）
    // =====================================================================

    /**
     * Provider 侧登记一次入站调用会话。
     */
    public CallSession registerProviderSession(String callId, String consumerPeerId,
                                               String serviceId, String serviceName,
                                               double pricePerMb, String billingMode, double pricePerMinute,
                                               int targetPort, String handlerKey, Runnable onEnd) {
        // Provider sessions have no local port (-1); the peer stored here is the caller, which
        // defense checks and blacklisting match against.
        CallSession session = new CallSession(callId, Role.PROVIDER, serviceId, serviceName,
                consumerPeerId, pricePerMb, billingMode, pricePerMinute, System.currentTimeMillis(),
                -1, targetPort, handlerKey);
        session.setOnEnd(onEnd);
        sessions.put(callId, session);
        log.info("[社区] Provider 会话开始: call={}, 服务={}, 调用方={}, 目标端口={}",
                callId, serviceName, consumerPeerId, targetPort);
        return session;
    }

    public CallSession get(String callId) {
        return sessions.get(callId);
    }

    /**
     * 通过服务端 verify 校验一条调用目前是否 ACTIVE/AUTHORIZED，
     * 返回服务目标端口等元信息。
     *
     * @return 元信息表；校验异常或 status 非 ACTIVE/AUTHORIZED 时返回 null
     */
    public Map<String, Object> verifyProviderCall(String callId) {
        // Missing status reads as "" and is rejected. Among accepted fields, a missing
        // provider_port becomes -1, billing_mode becomes "traffic" and prices become 0.
        try {
            JsonNode info = communityClient.verifyCall(callId);
            String status = info.path("status").asText("");
            if (!"ACTIVE".equals(status) && !"AUTHORIZED".equals(status)) {
                log.warn("[社区] 调用状态无效: call={}, status={}", callId, status);
                return null;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("serviceId", info.path("service_id").asText(null));
            result.put("serviceName", info.path("service_name").asText(null));
            result.put("providerPort", info.path("provider_port").asInt(-1));
            result.put("pricePerMb", info.path("price_per_mb").asDouble(0));
            result.put("billingMode", info.path("billing_mode").asText("traffic"));
            result.put("pricePerMinute", info.path("price_per_minute").asDouble(0));
            result.put("consumerPeerId", info.path("consumer_peer_id").asText(null));
            return result;
        } catch (Exception e) {
            log.warn("[社区] 校验调用失败: call={}, {}", callId, e.getMessage());
            return null;
        }
    }

    /**
     * 防线：检查某 peer 在本端 Provider 侧的活跃会话是否已达并发上限。
     */
    public boolean providerCanAccept(String consumerPeerId) {
        // Counts only this caller's ACTIVE provider sessions. Example with the default limit 3:
        // two open sessions give 2 < 3 and the call is accepted, while three give false.
        long count = sessions.values().stream()
                .filter(s -> s.getRole() == Role.PROVIDER
                        && consumerPeerId.equals(s.getPeerId())
                        && "ACTIVE".equals(s.getStatus()))
                .count();
        return count < defenseMaxCallsPerCaller;
    }

    // =====================================================================
    // 结算上报
    // =====================================================================

    /**
     * 结束一条会话：从活跃表摘除，执行结束回调；Consumer 侧有字节数时写入 outbox
     * 并异步上报，零流量时异步取消服务端调用。
     *
     * @param callId 会话调用号
     * @param reason 结束原因
     */
    public void endSession(String callId, String reason) {
        // The atomic remove lets only one of several concurrent callers for the same callId get
        // past the null check, so onEnd and settlement run at most once. Rate windows are cleared
        // even when no session was found.
        CallSession session = sessions.remove(callId);
        rateWindows.remove(callId);
        rateWindows.remove("bw:" + callId);
        if (session == null) return;

        // The status and reason change on the detached object, which only matters to code still
        // holding a reference to it.
        session.setStatus("ENDED");
        session.setEndReason(reason);
        log.info("[社区] 会话结束: call={}, role={}, reason={}, up={}B, down={}B, 时长={}s",
                callId, session.getRole(), reason,
                session.getUpBytes().get(), session.getDownBytes().get(),
                (System.currentTimeMillis() - session.getStartedAt()) / 1000);

        // 停止本地转发、释放端口
        Runnable onEnd = session.getOnEnd();
        if (onEnd != null) {
            try {
                // A failing callback is logged and does not stop settlement below.
                onEnd.run();
            } catch (Exception e) {
                log.warn("[社区] 会话结束回调异常: call={}, {}", callId, e.getMessage());
            }
        }

        // Consumer 侧：有字节数 → 写入 outbox + 异步上报；零流量 → 取消调用
        if (session.getRole() == Role.CONSUMER) {
            // Example: 0 up and 0 down bytes cancels the call on the server, while even 1 byte
            // queues a report. Provider sessions skip both paths.
            if (session.totalBytes() > 0) {
                // Persisted to disk before the upload attempt, so a crash in between still leaves
                // the report to be sent after restart.
                enqueueReport(session);
                // Upload runs on the scheduler so the caller of endSession never waits on the
                // network; flushOutbox's lock keeps it from racing the periodic flush.
                scheduler.execute(this::flushOutbox);
            } else {
                // Cancellation is attempted once; a failure is only logged at debug and never
                // retried.
                scheduler.execute(() -> {
                    try {
                        communityClient.cancelCall(callId, reason);
                        log.info("[社区] 零流量会话已取消: call={}", callId);
                    } catch (Exception e) {
                        log.debug("[社区] 取消调用失败（服务端不可达或已过期）: call={}, {}",
                                callId, e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * 结束所有 Provider 会话。
     */
    public int endAllProviderSessions(String reason) {
        // Works on a copy because endSession removes entries during the loop. The count includes
        // every provider session in the copy, even one another thread ended meanwhile.
        int count = 0;
        for (CallSession s : new ArrayList<>(sessions.values())) {
            if (s.getRole() == Role.PROVIDER) {
                endSession(s.getCallId(), reason);
                count++;
            }
        }
        return count;
    }

    private void enqueueReport(CallSession session) {
        // Duration and end time come from two separate clock reads, so they can differ by a
        // millisecond.
        PendingReport report = new PendingReport();
        report.setCallId(session.getCallId());
        report.setServiceName(session.getServiceName());
        report.setUpBytes(session.getUpBytes().get());
        report.setDownBytes(session.getDownBytes().get());
        report.setDurationMs(System.currentTimeMillis() - session.getStartedAt());
        report.setEndedAt(System.currentTimeMillis());
        outbox.add(report);
        // 写入 outbox 立即落盘，进程崩溃后可恢复
        saveState();
        log.info("[社区] 已写入待上报队列: call={}, up={}B, down={}B",
                report.getCallId(), report.getUpBytes(), report.getDownBytes());
    }

    /** 把 outbox 未上报项推服务端；成功摘除、失败保留，移除后立即落盘。 */
    public synchronized void flushOutbox() {
        if (outbox.isEmpty()) return;
        // Reports stay queued while not authenticated and are retried on the next 20-second cycle.
        if (!communityClient.ensureAuthenticated()) return;

        // Snapshot of the queue; reports added while the request is in flight are outside this
        // batch.
        List<PendingReport> batch = new ArrayList<>(outbox);
        List<Map<String, Object>> reports = new ArrayList<>();
        for (PendingReport r : batch) {
            Map<String, Object> item = new HashMap<>();
            item.put("call_id", r.getCallId());
            item.put("up_bytes", r.getUpBytes());
            item.put("down_bytes", r.getDownBytes());
            item.put("duration_ms", r.getDurationMs());
            // Outbox entries are final settlements, unlike the partial snapshots from
            // reportActiveUsage.
            item.put("partial", false);
            reports.add(item);
        }
        try {
            JsonNode resp = communityClient.reportUsage(reports);
            double balance = resp.path("balance").asDouble(-1);
            if (balance >= 0) mirrorBalance = balance;
            // Only counted for the log; a missing "skipped" node has size 0.
            int skipped = resp.path("skipped").size();
            // Removal works by value equality from @Data and happens only after a response without
            // exception, so any failure leaves the whole batch queued.
            outbox.removeAll(batch);
            saveState();
            log.info("[社区] 上报结算完成: {} 条（跳过 {}），余额镜像={}",
                    batch.size(), skipped, mirrorBalance);
        } catch (Exception e) {
            // 失败保留，由周期性 flush 继续重试
            log.warn("[社区] 上报结算失败（保留队列稍后重试）: {} 条, {}",
                    batch.size(), e.getMessage());
        }
    }

    /**
     * 周期结算：对所有 ACTIVE Consumer 会话上报一次 partial 快照。
     * 仅上报，不涉及 outbox。
     */
    private void reportActiveUsage() {
        // Any failure is logged at debug and simply waits for the next 60-second cycle, since each
        // snapshot carries running totals from session start.
        try {
            List<CallSession> actives = new ArrayList<>();
            for (CallSession s : sessions.values()) {
                // Only consumer sessions are reported; provider sessions are never sent from here.
                if (s.getRole() == Role.CONSUMER && "ACTIVE".equals(s.getStatus())) {
                    actives.add(s);
                }
            }
            // 无活跃会话时不上报
            if (actives.isEmpty()) return;

            // Authentication is checked only after the empty case, so an idle node does not need a
            // session with the server.
            if (!communityClient.ensureAuthenticated()) return;

            List<Map<String, Object>> reports = new ArrayList<>();
            for (CallSession s : actives) {
                Map<String, Object> item = new HashMap<>();
                item.put("call_id", s.getCallId());
                item.put("up_bytes", s.getUpBytes().get());
                item.put("down_bytes", s.getDownBytes().get());
                item.put("duration_ms", System.currentTimeMillis() - s.getStartedAt());
                item.put("partial", true);
                reports.add(item);
            }
            JsonNode resp = communityClient.reportUsage(reports);
            double balance = resp.path("balance").asDouble(-1);
            if (balance >= 0) mirrorBalance = balance;
            log.debug("[社区] 周期结算完成: {} 个活跃会话", actives.size());
        } catch (Exception e) {
            log.debug("[社区] 周期结算失败（下周期快照重试）: {}", e.getMessage());
        }
    }

    /**
     * 启动对账：一次性拉取 Consumer 侧我的调用，取消服务端有但本地不存在的会话。
     * 清理上次进程异常退出遗留的在途调用。
     */
    private void reconcileStaleConsumerCalls() {
        try {
            if (!communityClient.ensureAuthenticated()) return;
            // Runs once, 20 seconds after startup. At that point the in-memory map holds only
            // sessions opened since this start, so any consumer call listed by the server and
            // absent here is treated as left over.
            JsonNode resp = communityClient.myCalls("consumer", true, 100);
            JsonNode items = resp.path("items");
            if (!items.isArray()) return;
            int cancelled = 0;
            for (JsonNode item : items) {
                String callId = item.path("call_id").asText(null);
                // Items without a call_id are skipped rather than cancelled.
                if (callId == null) continue;
                if (!sessions.containsKey(callId)) {
                    try {
                        // Each cancel has its own catch so one failure does not stop the rest;
                        // failed ones are not counted.
                        communityClient.cancelCall(callId, "client_restart_reconcile");
                        cancelled++;
                    } catch (Exception ignored) {
                    }
                }
            }
            if (cancelled > 0) {
                log.info("[社区] 启动对账：已清理上次异常退出遗留的在途调用 {} 个", cancelled);
            }
        } catch (Exception e) {
            log.debug("[社区] 启动对账失败: {}", e.getMessage());
        }
    }

    // =====================================================================
    // 周期心跳
    // =====================================================================

    private void heartbeatTick() {
        try {
            // Without authentication the tick does nothing and the failure is not logged.
            if (!communityClient.ensureAuthenticated()) return;
            if (!communityClient.heartbeat()) {
                // 异常节流告警：服务端不可达时 5 分钟内只打 1 条，避免日志刷屏
                long now = System.currentTimeMillis();
                // Ticks come every 30 seconds, so with constant failures at 0 s, 30 s and so on,
                // only the first logs until more than 300 s have passed, then the next tick at
                // about 330 s logs again.
                if (now - lastHeartbeatWarn > WARN_LOG_THROTTLE_MS) {
                    lastHeartbeatWarn = now;
                    log.warn("[社区] 心跳失败，服务端不可达: {}", communityClient.getServerUrl());
                }
                return;
            }
            // 心跳成功顺带刷新余额镜像
            try {
                // The balance mirror is read from what the client kept after the account call;
                // failures here keep the old mirror value.
                communityClient.getAccount();
                mirrorBalance = communityClient.getLastKnownBalance();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            log.debug("[社区] 心跳任务异常: {}", e.getMessage());
        }
    }

    // =====================================================================
    // 空闲扫描
    // =====================================================================

    /** 每 60 秒扫描一次，空闲 > 30 分钟的会话走标准结算链路。 */
    private void idleScan() {
        // One try around the whole loop, so an exception in one session's settlement skips the
        // rest until the next scan.
        try {
            long now = System.currentTimeMillis();
            // Copy first because endSession removes from the map during the loop.
            for (CallSession s : new ArrayList<>(sessions.values())) {
                // Example: last activity 31 minutes ago gives more than 30 minutes, so the session
                // is settled with reason "idle_timeout" and the log shows 31. Since the scan runs
                // every 60 seconds, a session can idle up to about 31 minutes before it is caught.
                if (now - s.getLastActivity() > IDLE_TIMEOUT_MS) {
                    log.info("[社区] 闲置超时自动结算: call={}, role={}, 闲置={}分钟",
                            s.getCallId(), s.getRole(), (now - s.getLastActivity()) / 60_000);
                    endSession(s.getCallId(), "idle_timeout");
                }
            }
        } catch (Exception e) {
            log.warn("[社区] 闲置扫描异常: {}", e.getMessage());
        }
    }

    // =====================================================================
    // 状态查询
    // =====================================================================

    /**
     * 返回本地会话列表快照。
     */
    public List<Map<String, Object>> listSessions() {
        // One clock read for all rows keeps idleSeconds consistent within the list.
        long now = System.currentTimeMillis();
        List<Map<String, Object>> list = new ArrayList<>();
        for (CallSession s : sessions.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("callId", s.getCallId());
            // Role names are lowercased, so the output shows "consumer" or "provider".
            item.put("role", s.getRole().name().toLowerCase());
            item.put("serviceId", s.getServiceId());
            item.put("serviceName", s.getServiceName());
            item.put("peerId", s.getPeerId());
            item.put("pricePerMb", s.getPricePerMb());
            item.put("billingMode", s.getBillingMode());
            item.put("pricePerMinute", s.getPricePerMinute());
            // localPort is -1 for provider rows and targetPort is -1 for consumer rows.
            item.put("localPort", s.getLocalPort());
            item.put("targetPort", s.getTargetPort());
            item.put("upBytes", s.getUpBytes().get());
            item.put("downBytes", s.getDownBytes().get());
            item.put("requestCount", s.getRequestCount().get());
            item.put("startedAt", s.getStartedAt());
            item.put("idleSeconds", (now - s.getLastActivity()) / 1000);
            item.put("status", s.getStatus());
            list.add(item);
        }
        return list;
    }

    /**
     * 返回本地状态（余额镜像、防线参数、outbox 大小、黑名单、服务端连通性）。
     */
    public Map<String, Object> getLocalState() {
        // Insertion order of the LinkedHashMap fixes the key order of the returned map.
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("mirrorBalance", mirrorBalance);
        state.put("outboxSize", outbox.size());
        state.put("activeSessions", sessions.size());
        state.put("blacklist", new ArrayList<>(blacklist));
        Map<String, Object> defense = new LinkedHashMap<>();
        defense.put("bytesPerSecond", defenseBytesPerSecond);
        defense.put("requestsPerMinute", defenseRequestsPerMinute);
        defense.put("maxCallsPerCaller", defenseMaxCallsPerCaller);
        state.put("defense", defense);
        // Reachability and server URL come live from the client and are not persisted.
        state.put("serverReachable", communityClient.isServerReachable());
        state.put("serverUrl", communityClient.getServerUrl());
        return state;
    }

    // =====================================================================
    // 防线参数
    // =====================================================================

    /** 设置防线参数并持久化；非正值保持原值。 */
    public void updateDefense(long bytesPerSecond, int requestsPerMinute, int maxCallsPerCaller) {
        // Zero or negative arguments leave a limit unchanged. Example: updateDefense(0, 1200, -1)
        // changes only the request limit to 1200, then saves all three values.
        if (bytesPerSecond > 0) defenseBytesPerSecond = bytesPerSecond;
        if (requestsPerMinute > 0) defenseRequestsPerMinute = requestsPerMinute;
        if (maxCallsPerCaller > 0) defenseMaxCallsPerCaller = maxCallsPerCaller;
        saveState();
        log.info("[社区] 防线参数已更新: 带宽={}B/s, 请求={}/min, 单调用方并发={}",
                defenseBytesPerSecond, defenseRequestsPerMinute, defenseMaxCallsPerCaller);
    }

    // =====================================================================
    // 拉黑管理
    // =====================================================================

    public boolean isBlacklisted(String peerId) {
        // A null peer is never reported as blacklisted.
        return peerId != null && blacklist.contains(peerId);
    }

    /** 拉黑调用方，并结束其已开启的 Provider 侧会话。 */
    public void addBlacklist(String peerId) {
        // Null, empty and already listed peers are ignored, so nothing is saved twice.
        if (peerId == null || peerId.isEmpty() || blacklist.contains(peerId)) return;
        blacklist.add(peerId);
        // The blacklist is saved before the sessions are closed, so a crash during the loop still
        // keeps the block.
        saveState();

        // 结束该调用方的所有 Provider 侧会话
        for (CallSession s : new ArrayList<>(sessions.values())) {
            if (s.getRole() == Role.PROVIDER && peerId.equals(s.getPeerId())) {
                // Provider sessions settle without any server report, so ending them only runs
                // their callbacks.
                endSession(s.getCallId(), "blacklisted");
            }
        }
        log.info("[社区] 已拉黑调用方: {}", peerId);
    }

    public void removeBlacklist(String peerId) {
        // The file is rewritten only when an entry was actually removed.
        if (blacklist.remove(peerId)) {
            saveState();
            log.info("[社区] 已解除拉黑: {}", peerId);
        }
    }

    public List<String> getBlacklist() {
        // A copy, so callers cannot change the live list.
        return new ArrayList<>(blacklist);
    }

    // =====================================================================
    // 持久化
    // =====================================================================

    private synchronized void loadState() {
        File file = stateFilePath.toFile();
        if (!file.exists() || file.length() == 0) return;
        try {
            Map<String, Object> data = objectMapper.readValue(file,
                    new TypeReference<Map<String, Object>>() {
                    });
            Object balance = data.get("mirrorBalance");
            if (balance instanceof Number num) mirrorBalance = num.doubleValue();

            Object reports = data.get("outbox");
            if (reports != null) {
                List<PendingReport> loaded = objectMapper.convertValue(reports,
                        new TypeReference<List<PendingReport>>() {
                        });
                // Appends to whatever the outbox already holds, keeping the saved order.
                outbox.addAll(loaded);
            }
            Object bl = data.get("blacklist");
            if (bl != null) {
                List<String> loaded = objectMapper.convertValue(bl,
                        new TypeReference<List<String>>() {
                        });
                blacklist.addAll(loaded);
            }
            Object defense = data.get("defense");
            if (defense instanceof Map<?, ?> d) {
                if (d.get("bytesPerSecond") instanceof Number n) {
                    defenseBytesPerSecond = n.longValue();
                }
                if (d.get("requestsPerMinute") instanceof Number n) {
                    defenseRequestsPerMinute = n.intValue();
                }
                if (d.get("maxCallsPerCaller") instanceof Number n) {
                    defenseMaxCallsPerCaller = n.intValue();
                }
            }
            log.info("[社区] 本地状态已加载: outbox={} 条, 黑名单={} 个, 余额镜像={}",
                    outbox.size(), blacklist.size(), mirrorBalance);
        } catch (Exception e) {
            log.warn("[社区] 本地状态加载失败: {}", e.getMessage());
        }
    }

    /**
     * Rewrites the whole file from the current state each time; synchronized with flushOutbox and
     * loadState on the same lock. A write failure is only logged, so the in-memory state stays
     * ahead of the file until the next successful save.
     */
    private synchronized void saveState() {
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("mirrorBalance", mirrorBalance);
            // Copies taken here so the written lists are fixed snapshots even if other threads
            // change the queues during serialization.
            data.put("outbox", new ArrayList<>(outbox));
            data.put("blacklist", new ArrayList<>(blacklist));
            Map<String, Object> defense = new LinkedHashMap<>();
            defense.put("bytesPerSecond", defenseBytesPerSecond);
            defense.put("requestsPerMinute", defenseRequestsPerMinute);
            defense.put("maxCallsPerCaller", defenseMaxCallsPerCaller);
            data.put("defense", defense);
            objectMapper.writeValue(stateFilePath.toFile(), data);
        } catch (Exception e) {
            log.warn("[社区] 本地状态保存失败: {}", e.getMessage());
        }
    }
}
