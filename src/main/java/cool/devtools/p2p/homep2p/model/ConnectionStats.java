/*
 * Mutable Lombok bean holding statistics for one source-to-target connection, with setters, a
 * builder and both constructors. Nothing here keeps the combined totals in line with the separate
 * sent and received counts.
 */
package cool.devtools.p2p.homep2p.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConnectionStats {
    private String sourceId;
    private String targetId;
    private ConnectionMode mode;
    private long establishTime;
    private long bytesTransferred;
    private long bytesSent;
    private long bytesReceived;
    private long messageCount;
    private long messagesSent;
    private long messagesReceived;
    private long latency;
    private boolean active;
    private long lastActiveTime;
}
