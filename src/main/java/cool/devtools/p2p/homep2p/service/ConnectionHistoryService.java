/*
 * Keeps connection records, one per peer id, in memory and mirrors them to connections.json in the
 * .home-p2p directory under the user's home. The init method runs after construction: it creates
 * that directory and loads any saved records. After that, each change made through save, setAlias
 * or delete rewrites the whole file from list(), so the file is ordered by most recent access
 * first. Lookups go through findByPeerId, which returns the first record with a matching id.
 * Errors reading or writing the file are logged as warnings and never thrown, so the in-memory
 * list keeps working.
 */
package cool.devtools.p2p.homep2p.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import cool.devtools.p2p.homep2p.model.ConnectionRecord;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 连接历史服务
 *
 * 将连接历史持久化到 ~/.home-p2p/connections.json
 */
@Slf4j
@Service
public class ConnectionHistoryService {

    private static final String CONNECTIONS_FILE = "connections.json";

    private final ObjectMapper objectMapper;
    /**
     * CopyOnWriteArrayList lets list() and saveToFile() iterate while another thread adds or
     * removes; save() is synchronized so its find-then-add is atomic, and file writes never overlap.
     */
    private final CopyOnWriteArrayList<ConnectionRecord> records = new CopyOnWriteArrayList<>();
    private Path filePath;

    public ConnectionHistoryService() {
        this.objectMapper = new ObjectMapper();
        // Makes the saved file indented, multi-line JSON rather than a single line.
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    @PostConstruct
    public void init() {
        String home = System.getProperty("user.home");
        Path configDir = Paths.get(home, ".home-p2p");
        // filePath stays null until init runs; a saveToFile call before then only logs a warning,
        // because the null dereference happens inside its try block.
        filePath = configDir.resolve(CONNECTIONS_FILE);

        try {
            // A failure here is only logged, and loading still runs; it then finds no file and
            // starts with an empty history.
            Files.createDirectories(configDir);
        } catch (IOException e) {
            log.warn("[连接历史] 无法创建配置目录: {}", e.getMessage());
        }

        loadFromFile();
    }

    /**
     * 列出所有连接历史（按最近访问时间降序）
     */
    public List<ConnectionRecord> list() {
        // The comparator puts b before a, so the order is descending: access times 100 and 200
        // come out as 200 then 100. The returned list is new, but it holds the same record objects
        // as the field.
        return records.stream()
                .sorted((a, b) -> Long.compare(b.getLastAccessTime(), a.getLastAccessTime()))
                .collect(Collectors.toList());
    }

    /**
     * 保存或更新连接历史
     */
    public synchronized void save(String peerId, String password) {
        // A null or empty id is ignored: no record is created and no file is written.
        if (peerId == null || peerId.isEmpty()) {
            return;
        }

        // On an update the alias is kept, and the password is replaced even when the new value is
        // null.
        ConnectionRecord existing = findByPeerId(peerId);
        if (existing != null) {
            // 更新密码和访问时间
            existing.setPassword(password);
            existing.setLastAccessTime(System.currentTimeMillis());
            log.info("[连接历史] 更新记录: {}", peerId);
        } else {
            // 新增记录
            ConnectionRecord record = new ConnectionRecord(
                    peerId,
                    password,
                    null,
                    System.currentTimeMillis()
            );
            // New records start with a null alias, which setAlias can fill in later.
            records.add(record);
            log.info("[连接历史] 新增记录: {}", peerId);
        }
        saveToFile();
    }

    /**
     * 设置别名
     */
    public void setAlias(String peerId, String alias) {
        if (peerId == null || peerId.isEmpty()) {
            return;
        }

        // An unknown id is ignored rather than creating a record; passing a null alias clears the
        // existing one.
        ConnectionRecord record = findByPeerId(peerId);
        if (record != null) {
            record.setAlias(alias);
            log.info("[连接历史] 设置别名: {} -> {}", peerId, alias);
            saveToFile();
        }
    }

    /**
     * 删除连接历史记录
     */
    public void delete(String peerId) {
        if (peerId == null || peerId.isEmpty()) {
            return;
        }

        // Removes every record with this id, not only the first. The file is rewritten only when
        // something was actually removed.
        boolean removed = records.removeIf(r -> peerId.equals(r.getPeerId()));
        if (removed) {
            log.info("[连接历史] 删除记录: {}", peerId);
            saveToFile();
        }
    }

    /**
     * 根据 peerId 查找记录
     */
    private ConnectionRecord findByPeerId(String peerId) {
        // Linear scan that returns the first match, or null when there is none.
        return records.stream()
                .filter(r -> peerId.equals(r.getPeerId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * 获取保存的密码
     */
    public String getPassword(String peerId) {
        ConnectionRecord record = findByPeerId(peerId);
        // Returns null both when there is no record and when the stored password is null.
        return record != null ? record.getPassword() : null;
    }

    /**
     * 检查是否存在该 peerId 的记录
     */
    public boolean contains(String peerId) {
        // The id is checked for null first because findByPeerId calls equals on its argument.
        return peerId != null && findByPeerId(peerId) != null;
    }

    // ==================== 文件操作 ====================

    private void loadFromFile() {
        File file = filePath.toFile();
        // A missing or zero-length file counts as an empty history, so no parse is attempted.
        if (!file.exists() || file.length() == 0) {
            log.info("[连接历史] 无历史记录文件");
            return;
        }

        try {
            // The diamond infers List<ConnectionRecord> from the variable, so Jackson builds
            // ConnectionRecord objects rather than maps.
            List<ConnectionRecord> loaded = objectMapper.readValue(file, new TypeReference<>() {});
            // A parse failure jumps to the catch before this line runs, so the existing list is
            // left unchanged.
            records.clear();
            records.addAll(loaded);
            log.info("[连接历史] 已加载 {} 条记录", records.size());
        } catch (Exception e) {
            log.warn("[连接历史] 加载失败: {}", e.getMessage());
        }
    }

    private synchronized void saveToFile() {
        try {
            // Written from list(), so the file stays sorted by last access, newest first. Being
            // synchronized keeps writes triggered by the unsynchronized setAlias and delete from
            // interleaving with those from save.
            objectMapper.writeValue(filePath.toFile(), list());
            log.debug("[连接历史] 已保存到 {}", filePath);
        } catch (Exception e) {
            log.warn("[连接历史] 保存失败: {}", e.getMessage());
        }
    }
}
