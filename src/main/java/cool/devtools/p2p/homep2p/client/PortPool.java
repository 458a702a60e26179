package cool.devtools.p2p.homep2p.client;

import java.util.Collection;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.extern.slf4j.Slf4j;

/**
 * 端口池 - 统一管理端口分配和释放。
 *
 * <p>此类确保端口不冲突，支持分配、释放和状态查询。
 */
@Slf4j
public class PortPool {
    /**
     * Manages a closed range of ports. Each port is in exactly one of availablePorts or
     * allocatedPorts, and every mutation is synchronized to keep both sets consistent.
     */
    private final int startPort;
    private final int endPort;
    private final Queue<Integer> availablePorts = new ConcurrentLinkedQueue<>();
    private final Set<Integer> allocatedPorts = ConcurrentHashMap.newKeySet();

    /**
     * 构造端口池
     *
     * @param startPort 起始端口（含）
     * @param endPort 结束端口（含）
     */
    public PortPool(int startPort, int endPort) {
        this.startPort = startPort;
        this.endPort = endPort;
        // 初始化所有端口为可用
        for (int port = startPort; port <= endPort; port++) {
            availablePorts.offer(port);
        }
        log.info("[端口池] 初始化完成，范围: {}-{}，可用端口数: {}", 
                startPort, endPort, availablePorts.size());
    }

    /**
     * 分配一个可用端口
     *
     * @return 分配的端口号
     * @throws IllegalStateException 当无可用端口时
     */
    public synchronized int allocate() {
        // Hands out ports FIFO, so a released port is reused only after all the older free ports.
        Integer port = availablePorts.poll();
        if (port == null) {
            throw new IllegalStateException(
                    String.format("端口池已耗尽，无可用端口（范围: %d-%d，已分配: %d）", 
                            startPort, endPort, allocatedPorts.size()));
        }
        allocatedPorts.add(port);
        log.debug("[端口池] 分配端口: {}，剩余可用: {}", port, availablePorts.size());
        return port;
    }

    /**
     * 释放一个端口
     *
     * @param port 要释放的端口号
     */
    public synchronized void release(int port) {
        // Only allocated ports in the range are returned to the pool, which stops duplicates or
        // foreign ports from entering it.
        if (allocatedPorts.remove(port)) {
            if (port >= startPort && port <= endPort) {
                availablePorts.offer(port);
            }
            log.debug("[端口池] 释放端口: {}，剩余可用: {}", port, availablePorts.size());
        } else {
            log.warn("[端口池] 尝试释放未分配的端口: {}", port);
        }
    }

    /**
     * 检查端口是否已分配
     *
     * @param port 要检查的端口号
     * @return true 表示已分配，false 表示可用
     */
    public boolean isAllocated(int port) {
        return allocatedPorts.contains(port);
    }

    /**
     * 获取剩余可用端口数
     *
     * @return 可用端口数
     */
    public int getAvailableCount() {
        return availablePorts.size();
    }

    /**
     * 获取已分配的端口数
     *
     * @return 已分配端口数
     */
    public int getAllocatedCount() {
        return allocatedPorts.size();
    }

    /**
     * 指定端口预占（若未占用且在可用池中）；成功后该端口从可用池移除。
     */
    public synchronized boolean allocateSpecific(int port) {
        if (isAllocated(port)) return false;
        // Fails for ports outside the range or already allocated. Removing from the queue is a
        // linear scan.
        if (!availablePorts.remove(Integer.valueOf(port))) return false;
        allocatedPorts.add(port);
        log.debug("[端口池] 指定分配端口: {}，剩余可用: {}", port, availablePorts.size());
        return true;
    }

    /**
     * 从可用池中分配一个端口，优先避开 skip 集合中的端口。
     * 若空闲端口全部命中 skip，回退占用任意空闲端口（allocate）。
     */
    public synchronized int allocateSkipping(Collection<Integer> skip) {
        if (skip == null || skip.isEmpty()) return allocate();
        Integer picked = null;
        java.util.List<Integer> kept = new java.util.ArrayList<>();
        // Drains the entire queue and re-adds the skipped ports in their original order. This
        // costs O(n) per call, and it only works because the method holds the lock.
        Integer port = availablePorts.poll();
        while (port != null) {
            if (picked == null && !skip.contains(port)) {
                picked = port;
            } else {
                kept.add(port);
            }
            port = availablePorts.poll();
        }
        for (Integer p : kept) availablePorts.offer(p);
        if (picked == null) {
            // 空闲端口全部命中 skip：退化为直接从空闲端口分配
            log.info("[端口池] 空闲端口均被记忆保留，回退占用保留端口");
            // If every free port is in skip, a skipped port is taken anyway. If the pool is empty,
            // this throws IllegalStateException.
            return allocate();
        }
        allocatedPorts.add(picked);
        log.debug("[端口池] 分配端口: {}（避开 {} 个保留端口），剩余可用: {}", picked, skip.size(), availablePorts.size());
        return picked;
    }

    /** 将手动规则固定端口登记到已占用集合 */
    public synchronized boolean reserve(int port) {
        if (isAllocated(port)) return false;
        // Unlike allocateSpecific, this also accepts ports outside the range. Such a port is only
        // dropped from the allocated set by release, never added to the free pool.
        availablePorts.remove(Integer.valueOf(port));
        allocatedPorts.add(port);
        log.info("[端口池] 预占端口: {} (手动规则)", port);
        return true;
    }

    /** 释放手动规则预占的端口 */
    public synchronized void unreserve(int port) {
        release(port);
    }
}
