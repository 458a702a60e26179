/*
 * Exposes the P2P message service over HTTP under /api/p2p/message: sending a message, fetching a
 * peer's messages, reading or clearing its queue, and reading connection info for a peer pair or
 * for all of a peer's connections. Each handler makes one call to P2pMessageService and wraps the
 * result in a map whose "status" is "success". Any exception, from the service or from building
 * the map, is logged and returned as 400 Bad Request with "status" set to "error" and the
 * exception text. The controller holds no state of its own beyond the injected service.
 */
package cool.devtools.p2p.homep2p.controller;

import cool.devtools.p2p.homep2p.service.P2pMessageService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * P2P 消息控制器
 * 用于 P2P 直接消息传输
 */
@RestController
@RequestMapping("/api/p2p/message")
@Slf4j
public class P2pMessageController {

    /**
     * Shared by all six handlers, each of which makes exactly one call on it.
     */
    @Autowired
    private P2pMessageService p2pMessageService;

    /**
     * 发送 P2P 消息
     * @param sourcePeerId 源 Peer ID
     * @param targetPeerId 目标 Peer ID
     * @param message 消息内容
     * @return 发送结果
     */
    @PostMapping("/send")
    public ResponseEntity<?> sendMessage(
            @RequestParam String sourcePeerId,
            @RequestParam String targetPeerId,
            @RequestParam String message) {
        // The try also covers the Map.of call below, so a failure while building the response ends
        // as a 400 rather than an unhandled error.
        try {
            p2pMessageService.sendMessage(sourcePeerId, targetPeerId, message);
            
            // Echoes the request parameters back with the server time in epoch milliseconds; all
            // three parameters are required by @RequestParam, so none of these map values can be
            // null.
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "sourcePeerId", sourcePeerId,
                    "targetPeerId", targetPeerId,
                    "message", message,
                    "timestamp", System.currentTimeMillis()
            ));
        } catch (Exception e) {
            // The logger gets the full stack trace, while the client only sees the message text.
            log.error("Failed to send message", e);
            // Map.of rejects null values, so String.valueOf turns a null exception message into
            // the string "null" instead of throwing again inside the catch.
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", String.valueOf(e.getMessage())
            ));
        }
    }

    /**
     * 接收 P2P 消息
     * @param peerId Peer ID
     * @return 消息列表
     */
    @GetMapping("/receive/{peerId}")
    public ResponseEntity<?> receiveMessages(@PathVariable String peerId) {
        try {
            // messageCount below is taken from this same list, so the count and the returned
            // messages always agree.
            var messages = p2pMessageService.receiveMessages(peerId);
            
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "peerId", peerId,
                    "messageCount", messages.size(),
                    "messages", messages,
                    "timestamp", System.currentTimeMillis()
            ));
        } catch (Exception e) {
            // Same error shape as every other handler: status "error" plus the exception text.
            log.error("Failed to receive messages", e);
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", String.valueOf(e.getMessage())
            ));
        }
    }

    /**
     * 获取消息队列大小
     * @param peerId Peer ID
     * @return 队列大小
     */
    @GetMapping("/queue-size/{peerId}")
    public ResponseEntity<?> getMessageQueueSize(@PathVariable String peerId) {
        try {
            // The size comes straight from the service; this handler does not touch the queue.
            int size = p2pMessageService.getMessageQueueSize(peerId);
            
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "peerId", peerId,
                    "queueSize", size,
                    "timestamp", System.currentTimeMillis()
            ));
        } catch (Exception e) {
            log.error("Failed to get message queue size", e);
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", String.valueOf(e.getMessage())
            ));
        }
    }

    /**
     * 清空消息队列
     * @param peerId Peer ID
     * @return 操作结果
     */
    @PostMapping("/clear/{peerId}")
    public ResponseEntity<?> clearMessageQueue(@PathVariable String peerId) {
        try {
            // Success is reported whenever the service call returns without throwing.
            p2pMessageService.clearMessageQueue(peerId);
            
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "peerId", peerId,
                    "message", "Message queue cleared"
            ));
        } catch (Exception e) {
            log.error("Failed to clear message queue", e);
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", String.valueOf(e.getMessage())
            ));
        }
    }

    /**
     * 获取连接信息
     * @param sourcePeerId 源 Peer ID
     * @param targetPeerId 目标 Peer ID
     * @return 连接信息
     */
    @GetMapping("/connection-info")
    public ResponseEntity<?> getConnectionInfo(
            @RequestParam String sourcePeerId,
            @RequestParam String targetPeerId) {
        try {
            // Map.of rejects null values, so if the service returns null, building the response
            // throws a NullPointerException, which the catch turns into a 400.
            var connectionInfo = p2pMessageService.getConnectionInfo(sourcePeerId, targetPeerId);
            
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "data", connectionInfo
            ));
        } catch (Exception e) {
            log.error("Failed to get connection info", e);
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", String.valueOf(e.getMessage())
            ));
        }
    }

    /**
     * 获取所有连接信息
     * @param peerId Peer ID
     * @return 所有连接信息
     */
    @GetMapping("/all-connections/{peerId}")
    public ResponseEntity<?> getAllConnectionInfo(@PathVariable String peerId) {
        try {
            // Same null rule as above: a null result ends in the error branch, not a success with
            // empty data.
            var allConnections = p2pMessageService.getAllConnectionInfo(peerId);
            
            return ResponseEntity.ok(Map.of(
                    "status", "success",
                    "data", allConnections
            ));
        } catch (Exception e) {
            log.error("Failed to get all connection info", e);
            return ResponseEntity.badRequest().body(Map.of(
                    "status", "error",
                    "message", String.valueOf(e.getMessage())
            ));
        }
    }
}
