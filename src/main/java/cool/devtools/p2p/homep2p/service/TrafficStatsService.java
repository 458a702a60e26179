/*
 * Keeps per-peer counts of bytes sent and received in a concurrent map and saves them as a JSON
 * list in ~/.home-p2p/traffic.json. The static record and total methods reach the running bean
 * through a volatile static field. That field is set in init only after the file has been loaded,
 * and destroy clears it before the final save. Besides shutdown, saving also happens on a
 * 30-second schedule and after reset. On load, the saved snapshot longs are copied back into each
 * entry's AtomicLong counters.
 */
package cool.devtools.p2p.homep2p.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 流量统计服务 — 统计每个对端的上传/下载流量字节数，
 * 持久化到 traffic.json。
 *
 * <p>流量记录时机：
 * <ul>
 *   <li>本端发送数据给对端时 → bytesSent 累加</li>
 *   <li>从对端收到数据后 → bytesReceived 累加</li>
 * </ul>
 *
 * <p>持久化策略：每 30 秒自动写入 traffic.json，应用关闭时也保存。
 * 启动时从文件恢复历史流量统计。
 */
@Slf4j
@Service
public class TrafficStatsService {

    /** 流量统计文件名 */
    private static final String TRAFFIC_FILE = "traffic.json";
    /** 自动保存间隔（毫秒），30 秒 */
    private static final long SAVE_INTERVAL_MS = 30_000;

    /**
     * Indented output keeps traffic.json readable by hand; both loading and saving use this
     * mapper.
     */
    private final ObjectMapper objectMapper;
    /** 每个对端的流量统计：peerId -> PeerTraffic */
    private final ConcurrentMap<String, PeerTraffic> peerStats = new ConcurrentHashMap<>();
    /**
     * Only assigned in init, and every load and save writes to or reads from this path.
     */
    private Path filePath;

    /** 静态引用，供静态记录方法使用。 */
    private static volatile TrafficStatsService instance;

    public TrafficStatsService() {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    @PostConstruct
    public void init() {
        String home = System.getProperty("user.home");
        Path configDir = Paths.get(home, ".home-p2p");
        filePath = configDir.resolve(TRAFFIC_FILE);
        // A failure here is only logged, so the service still starts; later loads and saves then
        // fail and log on their own.
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            log.warn("[流量统计] 无法创建配置目录: {}", e.getMessage());
        }
        // Loading comes before publishing the instance because loadFromFile clears the map. Any
        // bytes recorded in between would otherwise be lost.
        loadFromFile();
        instance = this;
        log.info("[流量统计] 服务已启动，已加载 {} 个对端的流量记录", peerStats.size());
    }

    @PreDestroy
    public void destroy() {
        // Clearing the instance first makes later record calls no-ops, so no traffic is added to
        // the map after the final save has captured it.
        instance = null;
        saveToFile();
        log.info("[流量统计] 服务已停止，流量数据已保存");
    }

    // ========== 静态记录方法 ==========

    /**
     * 记录本端发送数据（upload）。
     *
     * @param peerId 对端标识
     * @param bytes  发送的字节数
     */
    public static void recordSent(String peerId, long bytes) {
        TrafficStatsService svc = instance;
        // Calls made before init or after destroy, and counts of zero or less, are dropped.
        // computeIfAbsent creates a peer's entry atomically, so two threads recording the first
        // bytes for the same peer share one counter.
        if (svc != null && bytes > 0) {
            svc.peerStats.computeIfAbsent(peerId, k -> new PeerTraffic())
                    .addSent(bytes);
        }
    }

    /**
     * 记录本端收到数据（download）。
     *
     * @param peerId 对端标识
     * @param bytes  接收的字节数
     */
    public static void recordReceived(String peerId, long bytes) {
        TrafficStatsService svc = instance;
        if (svc != null && bytes > 0) {
            svc.peerStats.computeIfAbsent(peerId, k -> new PeerTraffic())
                    .addReceived(bytes);
        }
    }

    /**
     * 获取总上传流量（所有对端的 bytesSent 之和）。
     */
    public static long getTotalUploadBytes() {
        // Sums the live counters of all peers, or returns 0 when no instance is running.
        TrafficStatsService svc = instance;
        if (svc == null) return 0;
        return svc.peerStats.values().stream()
                .mapToLong(t -> t.bytesSent.get()).sum();
    }

    /**
     * 获取总下载流量（所有对端的 bytesReceived 之和）。
     */
    public static long getTotalDownloadBytes() {
        TrafficStatsService svc = instance;
        if (svc == null) return 0;
        return svc.peerStats.values().stream()
                .mapToLong(t -> t.bytesReceived.get()).sum();
    }

    // ========== 查询/重置 ==========

    /**
     * 获取流量统计汇总信息。
     * 返回包含每个对端上传/下载流量的列表，以及总上传/下载流量。
     *
     * @return 流量统计 Map，可直接序列化为 JSON
     */
    public Map<String, Object> getStats() {
        long totalSent = 0;
        long totalReceived = 0;
        List<Map<String, Object>> peers = new ArrayList<>();
        // Each counter is read once into a local, so a peer's bytesTotal always equals the sent
        // and received values reported beside it, even while other threads keep adding.
        for (Map.Entry<String, PeerTraffic> entry : peerStats.entrySet()) {
            PeerTraffic t = entry.getValue();
            long sent = t.bytesSent.get();
            long received = t.bytesReceived.get();
            totalSent += sent;
            totalReceived += received;
            Map<String, Object> m = new HashMap<>();
            m.put("peerId", entry.getKey());
            m.put("bytesSent", sent);
            m.put("bytesReceived", received);
            m.put("bytesTotal", sent + received);
            // Holds the time of the most recent save, not of the last traffic, because saveToFile
            // stamps every entry with the current time.
            m.put("lastActiveTime", t.lastActiveTime);
            peers.add(m);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("totalBytesSent", totalSent);
        result.put("totalBytesReceived", totalReceived);
        result.put("totalBytes", totalSent + totalReceived);
        result.put("totalBytesSentReadable", humanReadable(totalSent));
        result.put("totalBytesReceivedReadable", humanReadable(totalReceived));
        result.put("totalBytesReadable", humanReadable(totalSent + totalReceived));
        result.put("peers", peers);
        return result;
    }

    /**
     * 重置所有流量统计数据。
     */
    public synchronized void reset() {
        // Shares the instance lock with saveToFile, so a scheduled save cannot interleave. Saving
        // right after clearing overwrites the file with an empty list.
        peerStats.clear();
        saveToFile();
        log.info("[流量统计] 所有流量数据已重置");
    }

    // ========== 定时保存 ==========

    /**
     * 定时将流量数据持久化到 traffic.json（每 30 秒一次）。
     */
    @Scheduled(fixedRate = SAVE_INTERVAL_MS)
    public void scheduledSave() {
        saveToFile();
    }

    // ========== 内部持久化 ==========

    /**
     * 从 traffic.json 文件加载历史流量统计。
     */
    private void loadFromFile() {
        File file = filePath.toFile();
        // A missing or zero-length file means the service starts with no history.
        if (!file.exists() || file.length() == 0) {
            log.info("[流量统计] 无历史流量文件");
            return;
        }
        try {
            // If parsing throws, the catch below leaves the map as it was.
            List<PeerTraffic> loaded = objectMapper.readValue(file,
                    new TypeReference<List<PeerTraffic>>() {});
            peerStats.clear();
            for (PeerTraffic pt : loaded) {
                // Entries without a peerId are dropped, since peerId is the map key. The counters
                // are rebuilt from the snapshot fields that the save wrote.
                if (pt.peerId != null) {
                    pt.bytesSent = new AtomicLong(pt.sentSnapshot);
                    pt.bytesReceived = new AtomicLong(pt.receivedSnapshot);
                    peerStats.put(pt.peerId, pt);
                }
            }
            log.info("[流量统计] 已加载 {} 个对端的流量记录", peerStats.size());
        } catch (Exception e) {
            log.warn("[流量统计] 加载失败: {}", e.getMessage());
        }
    }

    /**
     * 将当前流量统计保存到 traffic.json。
     */
    private synchronized void saveToFile() {
        try {
            // The live entry objects themselves receive the key and a copy of their counters
            // before serialisation; no separate copies are made.
            List<PeerTraffic> list = peerStats.entrySet().stream()
                    .map(e -> {
                        PeerTraffic pt = e.getValue();
                        pt.peerId = e.getKey();
                        pt.sentSnapshot = pt.bytesSent.get();
                        pt.receivedSnapshot = pt.bytesReceived.get();
                        pt.lastActiveTime = System.currentTimeMillis();
                        return pt;
                    })
                    .collect(Collectors.toList());
            // The whole list replaces the file contents on each save. Errors are logged and never
            // propagated to the scheduler or to reset.
            objectMapper.writeValue(filePath.toFile(), list);
            log.debug("[流量统计] 已保存到 {}", filePath);
        } catch (Exception e) {
            log.warn("[流量统计] 保存失败: {}", e.getMessage());
        }
    }

    // ========== 工具方法 ==========

    /**
     * 将字节数转换为人类可读格式（B/KB/MB/GB）。
     */
    private static String humanReadable(long bytes) {
        // Picks the largest unit below the next power of 1024. For example, 1536 bytes gives "1.5
        // KB" and 3221225472 bytes gives "3.00 GB"; values under 1024 are printed as whole bytes.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * 单个对端的流量统计数据。
     * bytesSent/bytesReceived 使用 AtomicLong 保证线程安全，
     * 持久化时使用普通 long 字段（sentSnapshot/receivedSnapshot）。
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PeerTraffic {
        /** 对端标识 */
        public String peerId;
        /** 运行时上传流量（瞬时累加用） */
        public transient AtomicLong bytesSent = new AtomicLong(0);
        /** 运行时下载流量（瞬时累加用） */
        public transient AtomicLong bytesReceived = new AtomicLong(0);
        /** 持久化快照：上传流量 */
        public long sentSnapshot;
        /** 持久化快照：下载流量 */
        public long receivedSnapshot;
        /** 最后保存时间（毫秒） */
        public long lastActiveTime;

        /**
         * addAndGet is lock-free, so concurrent senders to the same peer never lose an increment.
         */
        public void addSent(long bytes) {
            bytesSent.addAndGet(bytes);
        }

        public void addReceived(long bytes) {
            bytesReceived.addAndGet(bytes);
        }
    }
}
