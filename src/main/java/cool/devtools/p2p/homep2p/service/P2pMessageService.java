package cool.devtools.p2p.homep2p.service;

import cool.devtools.p2p.homep2p.client.P2pClient;
import cool.devtools.p2p.homep2p.model.ConnectionStats;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Message sending and receiving service
 */
@Slf4j
@Service
public class P2pMessageService {

    /**
     * Clients are looked up by peerId through this service; every method throws if it returns
     * null.
     */
    @Autowired
    private P2pNetworkService p2pNetworkService;

    // Message queue per client
    private final ConcurrentHashMap<String, Queue<String>> messageQueues = new ConcurrentHashMap<>();
    
    // Maximum queue size to prevent unbounded memory growth
    private static final int MAX_QUEUE_SIZE = 10000;

    /**
     * Initialize message callback for a client
     * Note: Callback is registered on the client's P2pClient instance (peerId)
     * When other nodes send messages to this node, the callback triggers messages to be queued
     * peerId is the receiver (the node that receives messages)
     */
    public void initializeMessageCallback(String peerId) {
        P2pClient client = p2pNetworkService.getClient(peerId);
        if (client == null) {
            throw new IllegalArgumentException("Client not found: " + peerId);
        }

        // putIfAbsent keeps an existing queue, so calling this twice does not drop queued
        // messages; only the callback is replaced.
        messageQueues.putIfAbsent(peerId, new ConcurrentLinkedQueue<>());

        client.setOnMessageCallback((data) -> {
            // Incoming bytes are decoded as UTF-8, matching the encoding used by sendMessage.
            String message = new String(data, StandardCharsets.UTF_8);
            // The queue is looked up on every message rather than captured, so a queue removed
            // from the map would make incoming messages be dropped.
            Queue<String> queue = messageQueues.get(peerId);
            if (queue != null) {
                // Limit queue size to prevent unbounded memory growth
                while (queue.size() >= MAX_QUEUE_SIZE) {
                    queue.poll(); // Remove oldest message
                }
                queue.offer(message);
            }
        });

        log.info("Message callback initialized for client: {}", peerId);
    }

    /**
     * Send message between two connected nodes
     * 
     * @param sourcePeerId The P2P client ID that will send the message
     * @param targetPeerId The target client ID that will receive the message
     */
    public void sendMessage(String sourcePeerId, String targetPeerId, String message) {
        P2pClient sourceClient = p2pNetworkService.getClient(sourcePeerId);
        if (sourceClient == null) {
            throw new IllegalArgumentException("Source client not found: " + sourcePeerId);
        }

        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // The target id is passed to the client unchecked; whether a connection exists is decided
        // there.
        sourceClient.sendData(targetPeerId, data);
    }

    /**
     * Receive all queued messages for a client
     */
    public List<String> receiveMessages(String peerId) {
        Queue<String> queue = messageQueues.get(peerId);
        if (queue == null) {
            // A peer whose callback was never initialized yields an empty list, not an error.
            return Collections.emptyList();
        }

        List<String> messages = new ArrayList<>();
        String msg;
        // Drains until empty; messages arriving during the loop are included too.
        while ((msg = queue.poll()) != null) {
            messages.add(msg);
        }
        return messages;
    }

    /**
     * Receive single message (non-blocking)
     */
    public String receiveMessage(String peerId) {
        Queue<String> queue = messageQueues.get(peerId);
        if (queue == null) {
            return null;
        }
        return queue.poll();
    }

    /**
     * Get queue size for a client
     */
    public int getMessageQueueSize(String peerId) {
        Queue<String> queue = messageQueues.get(peerId);
        return queue != null ? queue.size() : 0;
    }

    /**
     * Clear message queue for a client
     */
    public void clearMessageQueue(String peerId) {
        Queue<String> queue = messageQueues.get(peerId);
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * Get connection info
     */
    public Map<String, Object> getConnectionInfo(String sourcePeerId, String targetPeerId) {
        P2pClient sourceClient = p2pNetworkService.getClient(sourcePeerId);
        if (sourceClient == null) {
            throw new IllegalArgumentException("Source client not found: " + sourcePeerId);
        }

        // A missing stats entry is reported as NOT_CONNECTED instead of an error.
        ConnectionStats stats = sourceClient.getConnectionStats().get(targetPeerId);
        
        if (stats == null) {
            // Map.of is immutable and rejects null values, so neither id may be null here.
            return Map.of(
                    "sourcePeerId", sourcePeerId,
                    "targetPeerId", targetPeerId,
                    "status", "NOT_CONNECTED"
            );
        }

        // HashMap is used here because some stats getters may return null, which Map.of would
        // reject.
        Map<String, Object> result = new HashMap<>();
        result.put("sourcePeerId", sourcePeerId);
        result.put("targetPeerId", targetPeerId);
        result.put("mode", stats.getMode().name());
        result.put("messageCount", stats.getMessageCount());
        result.put("messagesSent", stats.getMessagesSent());
        result.put("messagesReceived", stats.getMessagesReceived());
        result.put("bytesTransferred", stats.getBytesTransferred());
        result.put("bytesSent", stats.getBytesSent());
        result.put("bytesReceived", stats.getBytesReceived());
        result.put("establishTime", stats.getEstablishTime());
        result.put("active", stats.isActive());
        return result;
    }

    /**
     * Get all connection statistics for a client
     */
    public Map<String, Object> getAllConnectionInfo(String peerId) {
        P2pClient client = p2pNetworkService.getClient(peerId);
        if (client == null) {
            throw new IllegalArgumentException("Client not found: " + peerId);
        }

        Map<String, Object> connectionStats = new HashMap<>();
        client.getConnectionStats().forEach((targetId, stats) -> {
            // Map.of throws on a null value, so any stats getter returning null fails this whole
            // call.
            connectionStats.put(targetId, Map.of(
                    "mode", stats.getMode().name(),
                    "messageCount", stats.getMessageCount(),
                    "bytesTransferred", stats.getBytesTransferred(),
                    "active", stats.isActive()
            ));
        });

        return Map.of(
                "peerId", peerId,
                "totalConnections", client.getConnectedPeersCount(),
                "connections", connectionStats
        );
    }
}
