/*
 * Immutable event that carries a single peer ID and has no other state or behavior.
 */
package cool.devtools.p2p.homep2p.event;

/**
 * 客户端重启事件
 * 当 P2P 客户端重启时发布此事件
 */
public class ClientRestartingEvent {
    private final String peerId;

    public ClientRestartingEvent(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }
}
