/*
 * Lists the two values a connection's transport can take; no behaviour is attached to either.
 */
package cool.devtools.p2p.homep2p.model;

/**
 * 连接模式：KCP 直连或经中继转发
 */
public enum ConnectionMode {
    DIRECT,
    RELAY
}
