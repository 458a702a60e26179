/*
 * Enumerates the NAT behaviours a UDP hole-punching client can meet. Each constant carries a
 * display label exposed through the Lombok-generated getDescription, which NatTraversalService
 * logs when a type cannot be punched.
 */
package cool.devtools.p2p.homep2p.nat;

import lombok.Getter;

/**
 * NAT类型枚举
 * 基于UDP打洞模型定义的NAT类型
 */
@Getter
public enum NatType {
    /**
     * 未知NAT类型
     */
    UNKNOWN("未知"),
    
    /**
     * 开放网络（无NAT）
     */
    OPEN_INTERNET("开放网络"),
    
    /**
     * 完全圆锥NAT
     * 任意外部主机都可以通过映射端口发送数据
     */
    FULL_CONE("完全圆锥"),
    
    /**
     * 地址限制圆锥NAT
     * 只有内部主机先向外部IP发送数据，该外部IP才能发送数据回来
     */
    ADDRESS_RESTRICTED_CONE("地址限制圆锥"),
    
    /**
     * 端口限制圆锥NAT
     * 只有内部主机先向外部IP:Port发送数据，该外部IP:Port才能发送数据回来
     */
    PORT_RESTRICTED_CONE("端口限制圆锥"),
    
    /**
     * 对称NAT
     * 每个目标IP:Port会生成独立的NAT映射，客户端相同但外部端口不同
     */
    SYMMETRIC("对称"),
    
    /**
     * UDP阻断
     * 防火墙完全阻断UDP流量，无法使用P2P打洞
     */
    UDP_BLOCKED("UDP阻止");
    
    private final String description;
    
    NatType(String description) {
        this.description = description;
    }

}
