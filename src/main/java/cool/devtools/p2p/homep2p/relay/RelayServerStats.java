/*
 * Counters updated by relay handler threads plus start and stop timestamps from which uptime is
 * computed; atomics and volatile fields let threads update them without locks.
 */
package cool.devtools.p2p.homep2p.relay;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

/**
 * 中继服务器统计信息
 */
@Getter
public class RelayServerStats {
    private final AtomicInteger connectedPeers = new AtomicInteger();
    private final AtomicLong totalRelayedMessages = new AtomicLong();
    private final AtomicLong totalRelayedBytes = new AtomicLong();
    @Setter
    private volatile long startTime;
    @Setter
    private volatile long stopTime;

    public void incrementPeers() {
        connectedPeers.incrementAndGet();
    }

    public void decrementPeers() {
        connectedPeers.decrementAndGet();
    }

    /**
     * 运行时长（秒），未启动时为 0，已停止时截至停止时刻
     */
    public long getUptimeSeconds() {
        if (startTime == 0) {
            return 0;
        }
        // Start 1000 ms and stop 61500 ms gives 60 seconds. After a restart, startTime is later
        // than the old stopTime, so the current time is used instead; integer division truncates.
        long end = stopTime > startTime ? stopTime : System.currentTimeMillis();
        return (end - startTime) / 1000;
    }
}
