/*
 * Routes each incoming byte message to handlers registered by name, choosing them from a text
 * prefix decoded from the message's first 50 bytes. Known prefixes map to one fixed handler name,
 * while response and close messages are offered to every handler whose name fits a naming pattern.
 * Messages no specific handler took are offered to all other handlers, except those starting with
 * "CB|". If nothing accepts one, an ERROR:NO_HANDLER reply built from an id in the message goes to
 * onMessageCallback. The result is true only when at least one handler ran without throwing.
 */
package cool.devtools.p2p.homep2p.client;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MessageRouter {
    
    /**
     * Routing depends on the key names: some are exact ("tcp-proxy-request", "file-transfer"),
     * some are matched by pattern ("tcp-proxy-response-*", or "tcp-proxy-" names containing
     * "close"), and any other name is a generic handler.
     */
    private final ConcurrentMap<String, Consumer<byte[]>> messageHandlers = new ConcurrentHashMap<>();
    
    // 消息回调处理器（用于通知上层）
    @Setter
    private volatile Consumer<byte[]> onMessageCallback;
    
    /**
     * 注册消息处理器
     */
    public void registerMessageHandler(String handlerName, Consumer<byte[]> handler) {
        // Re-registering a name replaces the earlier handler, so only the last one under that name
        // receives messages.
        messageHandlers.put(handlerName, handler);
        log.info("消息处理器已注册: {}", handlerName);
    }
    
    /**
     * 移除消息处理器
     */
    public void unregisterMessageHandler(String handlerName) {
        messageHandlers.remove(handlerName);
        log.info("消息处理器已移除: {}", handlerName);
    }
    
    /**
     * 路由消息到合适的处理器
     * 返回 true 表示消息已被处理，false 表示需要回调处理
     */
    public boolean routeMessage(byte[] data) {
        // Null or empty input returns false at once, so no error reply is produced.
        if (data == null || data.length == 0) {
            return false;
        }
        
        try {
            // 提取消息类型（只转换前 50 个字节，避免不必要开销）
            int prefixLength = Math.min(data.length, 50);
            // All prefixes tested below are at most 23 characters ("PROXY_CONNECTION_CLOSE:"), so
            // 50 bytes always covers them.
            String prefix = new String(data, 0, prefixLength, StandardCharsets.UTF_8);
            
            // 识别消息类型并路由到相应处理器
            String handlerKey = null;
            
            if (prefix.startsWith("PROXY_REQUEST:")) {
                handlerKey = "tcp-proxy-request";
            } else if (prefix.startsWith("PROXY_DATA:")) {
                handlerKey = "tcp-proxy-data";
            } else if (prefix.startsWith("PROXY_RESPONSE:")) {
                // 响应消息可能发给多个监听器
                boolean handled = false;
                // Each matching response handler gets the same array, and an exception in one does
                // not stop the rest; this branch returns directly, so it never falls through to
                // generic handlers or the error reply.
                for (var entry : messageHandlers.entrySet()) {
                    if (entry.getKey().startsWith("tcp-proxy-response-")) {
                        try {
                            entry.getValue().accept(data);
                            handled = true;
                        } catch (Exception e) {
                            log.error("消息处理器异常: {}", e.getMessage(), e);
                        }
                    }
                }
                return handled;
            } else if (prefix.startsWith("PROXY_ENABLE_HANDLER:")) {
                handlerKey = "proxy-enable-handler";
            } else if (prefix.startsWith("PROXY_DISABLE_HANDLER:")) {
                handlerKey = "proxy-disable-handler";
            } else if (prefix.startsWith("FILE_")) {
                handlerKey = "file-transfer";
            } else if (prefix.startsWith("PROXY_CLOSE:") || prefix.startsWith("PROXY_CONNECTION_CLOSE:")) {
                // 关闭消息可能发给多个监听器
                boolean handled = false;
                for (var entry : messageHandlers.entrySet()) {
                    // The name "tcp-proxy-close" itself matches this test, so a handler registered
                    // under it is already called here; if it threw, it is called again through
                    // handlerKey below.
                    if (entry.getKey().startsWith("tcp-proxy-") && entry.getKey().contains("close")) {
                        try {
                            entry.getValue().accept(data);
                            handled = true;
                        } catch (Exception e) {
                            log.error("消息处理器异常: {}", e.getMessage(), e);
                        }
                    }
                }
                // 如果没有专门的关闭处理器，尝试默认处理器
                if (handled) {
                    return true;
                }
                handlerKey = "tcp-proxy-close";
            }
            
            // 优先查找专门的消息处理器
            if (handlerKey != null) {
                // If the handler is missing or throws, control falls through to the generic
                // broadcast instead of returning.
                Consumer<byte[]> handler = messageHandlers.get(handlerKey);
                if (handler != null) {
                    try {
                        handler.accept(data);
                        return true;
                    } catch (Exception e) {
                        log.error("消息处理器异常: {} - {}", handlerKey, e.getMessage(), e);
                    }
                }
            }
            
            // CB| 前缀的消息不广播给通用处理器
            if (prefix.startsWith("CB|")) {
                return false;
            }
            
            // 使用线程安全的迭代器遍历所有处理器
            boolean handledByGeneric = false;
            for (var entry : messageHandlers.entrySet()) {
                String key = entry.getKey();
                // 跳过专门的TCP代理处理器
                if (key.startsWith("tcp-proxy-") || key.startsWith("proxy-") || key.equals("file-transfer")) {
                    continue;
                }
                // 尝试让所有通用处理器检查消息
                try {
                    entry.getValue().accept(data);
                    handledByGeneric = true;
                } catch (Exception e) {
                    log.error("消息处理器异常: {} - {}", key, e.getMessage(), e);
                }
            }
            
            if (handledByGeneric) {
                return true;
            }
            
            log.warn("未找到匹配的消息处理器，消息前缀: {}", prefix.substring(0, Math.min(20, prefix.length())));
            
            // 尝试提取请求ID以发送错误响应
            try {
                String requestId = extractRequestId(data);
                if (requestId != null && !requestId.isEmpty()) {
                    // 构造错误响应消息
                    String errorMessage = "ERROR:NO_HANDLER:" + requestId + ":No matching message handler found";
                    byte[] errorResponse = errorMessage.getBytes(StandardCharsets.UTF_8);
                    
                    // 通过回调通知上层发送错误响应
                    if (onMessageCallback != null) {
                        // For "PROXY_REQUEST:peerA:req1:GET" with no handlers, the callback
                        // receives "ERROR:NO_HANDLER:peerA:req1:No matching message handler
                        // found".
                        onMessageCallback.accept(errorResponse);
                        log.debug("已发送错误响应: {}", errorMessage);
                        // Still false after the error reply, so callers treat the message as
                        // unhandled.
                        return false; // 返回false表示需要回调处理
                    }
                }
            } catch (Exception e) {
                log.error("发送错误响应时出现异常: {}", e.getMessage());
            }
            
            return false; // 返回false表示需要回调处理
        } catch (Exception e) {
            log.error("消息路由失败: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 从消息中提取请求ID
     * 支持的格式：PROXY_REQUEST:peerId:requestId:...
     */
    private String extractRequestId(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        
        try {
            // Unlike routeMessage, this decodes the whole message, so ids lying past the first 50
            // bytes are still found.
            String message = new String(data, StandardCharsets.UTF_8);
            if (message.contains(":")) {
                // With "PROXY_REQUEST:peerA:req1:GET", parts is [PROXY_REQUEST, peerA, req1, GET]
                // and the result is "peerA:req1".
                String[] parts = message.split(":");
                if (parts.length >= 3 && message.startsWith("PROXY_REQUEST:")) {
                    // 返回第二、三部分
                    return parts[1] + ":" + parts[2];
                }
                if (parts.length >= 3 && message.startsWith("PROXY_RESPONSE:")) {
                    // 返回第二、三部分
                    return parts[1] + ":" + parts[2];
                }
                // 其他情况尝试返回第二部分
                if (parts.length > 1) {
                    // For example "PING:abc" gives "abc"; a message with no colon falls through to
                    // its first 50 characters, so a non-empty message always yields a non-empty
                    // id.
                    return parts[1];
                }
            }
            
            // 如果无法识别格式，返回消息的前 50 个字符作为标识
            return message.substring(0, Math.min(message.length(), 50));
        } catch (Exception e) {
            log.error("提取请求ID时出现异常: {}", e.getMessage());
            return null;
        }
    }
}
