/*
 * Defines one mutable message object for every kind of peer-to-peer message, with its kind held in
 * the type field; Lombok generates accessors, equals, hashCode, toString, a builder and both
 * constructors.
 */
package cool.devtools.p2p.homep2p.model;

import cool.devtools.p2p.homep2p.nat.NatInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class P2pMessage {
    public enum MessageType {
        REGISTER,       // 客户端注册
        HEARTBEAT,      // 心跳保活
        NAT_REQUEST,    // NAT 端口映射请求
        NAT_RESPONSE,   // NAT 端口映射响应
        DATA,           // 数据传输
        CONNECT,        // 连接请求
        DISCONNECT,     // 断开连接
        RELAY_DATA,     // 中继数据传输
        PUNCH_NOTIFY,   // 打洞通知
        AUTH_FAILED,    // 认证失败
        UPDATE_PASSWORD, // 更新穿透口令
        PEER_STATUS,     // 对端在线状态通知
        HEARTBEAT_ACK   // 心跳确认
    }

    private MessageType type;
    private NatInfo natInfo;
    private String sourceId;
    private String targetId;
    private byte[] payload;
    private long sequenceNumber;
    private long timestamp;
    private String passwordMd5;  // P2P 连接密码的 MD5 值

    /**
     * Boxed Long, so these traffic counters can be null (not set), which stays distinct from a
     * count of zero.
     */
    private Long uploadBytes;
    private Long downloadBytes;

    /**
     * Primitive boolean, so it is false whenever the no-args constructor is used or the builder
     * never sets it.
     */
    private boolean supportHeartbeatAck;
}
