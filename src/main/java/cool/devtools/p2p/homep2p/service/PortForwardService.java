/*
 * Keeps port-forward rules in memory, each identified by a peer id plus a local port, and mirrors
 * them to port-forwards.json in the .home-p2p directory under the user's home. The init method
 * runs after construction: it creates that directory and loads any saved rules. The add and delete
 * methods then change the list and rewrite the whole file. Because add first drops any rule with
 * the same peer and local port, that pair stays unique among rules added through it. Errors
 * reading or writing the file are logged, not thrown.
 */
package cool.devtools.p2p.homep2p.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import cool.devtools.p2p.homep2p.model.PortForwardRule;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 端口转发服务
 *
 * 将持久化的转发规则保存到 ~/.home-p2p/port-forwards.json
 */
@Slf4j
@Service
public class PortForwardService {

    private static final String PORT_FORWARDS_FILE = "port-forwards.json";

    private final ObjectMapper objectMapper;
    private final CopyOnWriteArrayList<PortForwardRule> rules = new CopyOnWriteArrayList<>();
    private Path filePath;

    public PortForwardService() {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    @PostConstruct
    public void init() {
        String home = System.getProperty("user.home");
        Path configDir = Paths.get(home, ".home-p2p");
        filePath = configDir.resolve(PORT_FORWARDS_FILE);

        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            log.warn("[端口转发] 无法创建配置目录: {}", e.getMessage());
        }

        loadFromFile();
    }

    /**
     * 列出所有持久化的转发规则
     */
    public List<PortForwardRule> list() {
        // Returns an unmodifiable snapshot; later adds and deletes do not show up in it.
        return List.copyOf(rules);
    }

    /**
     * 添加转发规则
     */
    public synchronized void add(String peerId, int localPort, int targetPort) {
        // A null or empty peer id is ignored without writing the file.
        if (peerId == null || peerId.isEmpty()) {
            return;
        }

        // 检查是否已存在，存在则覆盖
        rules.removeIf(r -> peerId.equals(r.getPeerId()) && r.getLocalPort() == localPort);

        // The removeIf above makes this an overwrite: adding (peerA, 8080, 22) and then (peerA,
        // 8080, 80) leaves a single rule with target 80 and a fresh creation time.
        PortForwardRule rule = new PortForwardRule(peerId, localPort, targetPort, System.currentTimeMillis());
        rules.add(rule);
        log.info("[端口转发] 新增规则: {}:{} -> {}:{}", peerId, localPort, targetPort, peerId);
        saveToFile();
    }

    /**
     * 删除转发规则
     */
    public synchronized void delete(String peerId, int localPort) {
        // Matches on both peer id and local port; when nothing is removed, the file is not
        // rewritten.
        boolean removed = rules.removeIf(r -> peerId.equals(r.getPeerId()) && r.getLocalPort() == localPort);
        if (removed) {
            log.info("[端口转发] 删除规则: {}:{} -> {}", localPort, peerId);
            saveToFile();
        }
    }

    /**
     * 查找指定的转发规则
     */
    public PortForwardRule findByPeerAndPort(String peerId, int localPort) {
        // Reads without the lock, iterating over the list's current snapshot, and returns the
        // first match or null.
        return rules.stream()
                .filter(r -> peerId.equals(r.getPeerId()) && r.getLocalPort() == localPort)
                .findFirst()
                .orElse(null);
    }

    // ==================== 文件操作 ====================

    private void loadFromFile() {
        File file = filePath.toFile();
        // A missing or zero-length file means there are no saved rules, so no parse is attempted.
        if (!file.exists() || file.length() == 0) {
            log.info("[端口转发] 无持久化规则文件");
            return;
        }

        try {
            // The diamond infers List<PortForwardRule> from the variable, so Jackson builds rule
            // objects rather than maps.
            List<PortForwardRule> loaded = objectMapper.readValue(file, new TypeReference<>() {});
            // A parse failure skips the clear, so the list keeps its current contents.
            rules.clear();
            rules.addAll(loaded);
            log.info("[端口转发] 已加载 {} 条规则", rules.size());
        } catch (Exception e) {
            log.warn("[端口转发] 加载失败: {}", e.getMessage());
        }
    }

    /**
     * Not synchronized itself, but its only callers, add and delete, are, so two writes never
     * overlap. Rules are saved in insertion order.
     */
    private void saveToFile() {
        try {
            objectMapper.writeValue(filePath.toFile(), list());
            log.debug("[端口转发] 已保存到 {}", filePath);
        } catch (Exception e) {
            log.warn("[端口转发] 保存失败: {}", e.getMessage());
        }
    }
}
