package cool.devtools.p2p.homep2p.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 端口转发规则
 * 用于管理本地端口监听，将流量转发到对端指定端口
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortForwardRule {
    /** 远程对端 ID */
    private String peerId;
    /** 本地监听端口 */
    private int localPort;
    /** 目标端口（对端上的服务端口） */
    private int targetPort;
    /** 添加时间（时间戳） */
    private long addTime;
}
