/*
 * Determines the host's NAT behaviour by binding one UDP socket to a local port, sending two text
 * queries to each configured server from it, and comparing the CLIENT_ADDRESS replies. detectNat
 * drives the flow: it finds a private IPv4 address, binds the socket with address reuse and a
 * five-second timeout, then hands it to detectAllViaSingleSocket. That method gathers replies
 * through queryStun and derives the public IP, the distinct mapped ports and a NatType. detectNat
 * closes the socket before returning, so the port is free again, and packs the result into a
 * NatInfo with a flag saying whether the type allows hole punching.
 */
package cool.devtools.p2p.homep2p.nat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * NAT穿透服务
 * 实现NAT类型判定
 */
@Slf4j
@Service
public class NatTraversalService {
    
    @Value("${relay.server.ip:127.0.0.1}")
    private String relayServerIp;
    
    @Value("${relay.stun.port:9998}")
    private int relayStunPort;
    
    /**
     * Holds comma-separated host:port entries; when the property is absent the default expression
     * yields null, and detection then throws.
     */
    @Value("${stun.servers:#{null}}")
    private String stunServersConfig;
    
    /**
     * Local port used by the no-argument detectNat overload.
     */
    @Value("${p2p.client.port.start:10000}")
    private int clientPort;
    
    /**
     * 获取本机内网IP
     * 优先返回非回环的局域网 IPv4 地址，找不到时回退为本机地址
     */
    public String getLocalIp() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String hostAddress = localhost.getHostAddress();
            
            // 如果获取到的是回环地址或本地地址，尝试获取真实局域网 IP
            if (hostAddress.startsWith("127.") || hostAddress.equals("localhost")) {
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface iface = interfaces.nextElement();
                        if (iface.isLoopback() || !iface.isUp()) continue;
                        
                        Enumeration<InetAddress> addrs = iface.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress addr = addrs.nextElement();
                            String ip = addr.getHostAddress();
                            // Returns the first IPv4 address that is neither loopback nor in
                            // 172.17.*; interface enumeration order decides which one wins when
                            // several qualify.
                            if (addr instanceof Inet4Address && !ip.startsWith("127.") 
                                    && !ip.startsWith("172.17.")) {
                                return ip;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to get local IP", e);
                }
                // Reached when the scan throws or finds no suitable address, so the loopback
                // address from getLocalHost is returned.
                return hostAddress; // Fallback
            }
            return hostAddress;
        } catch (Exception e) {
            log.error("Failed to get local IP", e);
            // Only reached when getLocalHost itself throws.
            return "127.0.0.1";
        }
    }
    
    /**
     * 检测NAT类型和配置信息
     * 使用 clientPort 作为默认监听端口
     * @return NatInfo对象，包含所有NAT相关信息
     */
    public NatInfo detectNat() {
        return detectNat(clientPort);
    }
    
    /**
     * 检测NAT类型和配置信息
     * STUN查询使用与P2P通信相同的本地端口，以便打洞
     * @param port 指定的本地监听端口
     * @return NatInfo对象，包含所有NAT相关信息
     */
    public NatInfo detectNat(int port) {
        DatagramSocket socket = null;
        try {
            String localIp = getLocalIp();
            
            // 创建Socket监听指定端口
            socket = new DatagramSocket(null);
            // Reuse has to be set before bind, which is why the socket is created unbound; binding
            // then happens explicitly on the requested port.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            // Each receive in queryStun waits at most five seconds, so a silent server costs up to
            // ten seconds because it is queried twice.
            socket.setSoTimeout(5000);
            
            // 向多个STUN服务器查询，收集外部地址用于分析NAT类型
            StunDetectionResult result = detectAllViaSingleSocket(socket);
            
            if (!isSupportPunching(result.natType)) {
                log.warn("NAT类型 {} 不支持P2P打洞，将使用中继模式", result.natType.getDescription());
            }
            
            return NatInfo.builder()
                .privateIp(localIp)
                .localListenPort(port)
                .publicIp(result.publicIp)
                .publicPort(result.publicPorts)
                .natType(result.natType)
                .supportPunching(isSupportPunching(result.natType))
                .build();
                
        } catch (Exception e) {
            // Any failure, including an unbindable port, a malformed server entry or no replies,
            // is rethrown unchecked; callers never get a partial NatInfo.
            log.error("Failed to detect NAT on port {}", port, e);
            throw new RuntimeException("Failed to detect NAT", e);
        } finally {
            // Runs on success and on failure, releasing the port before the caller reuses it for
            // P2P traffic.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }
    
    /**
     * STUN 检测结果
     */
    private static class StunDetectionResult {
        final String publicIp;
        /**
         * Holds each distinct mapped port once, in the order first seen.
         */
        final int[] publicPorts;
        final NatType natType;
        
        StunDetectionResult(String publicIp, int[] publicPorts, NatType natType) {
            this.publicIp = publicIp;
            this.publicPorts = publicPorts;
            this.natType = natType;
        }
    }
    
    /**
     * 使用同一个socket向多个STUN服务器查询，收集外部地址用于分析NAT类型
     * 
     * @param socket 已绑定到特定端口的socket
     * @return STUN检测结果（包含所有STUN返回的公网端口）
     */
    private StunDetectionResult detectAllViaSingleSocket(DatagramSocket socket) throws Exception {
        String[] stunServers = getStunServers();
        
        // A null array means the stun.servers property is unset or empty.
        if (stunServers == null || stunServers.length == 0) {
            throw new RuntimeException("No STUN servers configured");
        }
        
        // 收集所有STUN服务器返回的外部地址
        List<String> allResponses = new ArrayList<>();
        
        for (String server : stunServers) {
            // Entries not splitting into exactly two parts are skipped silently; a non-numeric
            // port makes parseInt throw out of this method and fail the whole detection.
            String[] serverParts = server.trim().split(":");
            if (serverParts.length == 2) {
                // 发送两次查询，观察映射端口是否一致
                String response1 = queryStun(socket, serverParts[0], Integer.parseInt(serverParts[1]));
                String response2 = queryStun(socket, serverParts[0], Integer.parseInt(serverParts[1]));
                
                // Only successful replies are kept. With one server and one lost reply the list
                // holds a single entry, and the analysis then yields UNKNOWN.
                if (response1 != null) allResponses.add(response1);
                if (response2 != null) allResponses.add(response2);
            }
        }
        
        if (allResponses.isEmpty()) {
            throw new RuntimeException("No STUN servers responded");
        }
        
        // The public IP is taken from the first reply only, even when later replies report a
        // different IP; the NAT type still reflects the difference.
        String publicIp = extractIpFromAddress(allResponses.get(0));
        
        // 收集所有不同的公网端口
        int[] publicPorts = extractPortsFromResponses(allResponses);
        
        NatType natType = analyzeNatTypeFromResponses(allResponses);
        
        return new StunDetectionResult(publicIp, publicPorts, natType);
    }
    
    /**
     * 向特定STUN服务器查询并返回外部地址
     */
    private String queryStun(DatagramSocket socket, String serverIp, int serverPort) {
        try {
            // The timestamp makes each query payload differ between calls.
            String queryMessage = "STUN_QUERY:" + System.currentTimeMillis();
            byte[] queryData = queryMessage.getBytes(StandardCharsets.UTF_8);
            
            InetAddress serverAddress = InetAddress.getByName(serverIp);
            DatagramPacket queryPacket = new DatagramPacket(
                queryData, queryData.length, serverAddress, serverPort);
            
            socket.send(queryPacket);
            
            // Replies longer than 1024 bytes are truncated to the buffer size.
            byte[] responseBuffer = new byte[1024];
            DatagramPacket responsePacket = new DatagramPacket(responseBuffer, responseBuffer.length);
            // Blocks until a datagram arrives or the socket timeout expires; the first datagram
            // received is used whatever its sender.
            socket.receive(responsePacket);
            
            String response = new String(responseBuffer, 0, responsePacket.getLength(), StandardCharsets.UTF_8);
            
            if (response.startsWith("CLIENT_ADDRESS:")) {
                return response.substring("CLIENT_ADDRESS:".length());
            }
            // Reply text without the expected prefix counts as no answer.
            return null;
            
        } catch (SocketTimeoutException e) {
            log.warn("STUN query to {}:{} timed out", serverIp, serverPort);
            return null;
        } catch (Exception e) {
            log.error("STUN query to {}:{} failed: {}", serverIp, serverPort, e.getMessage());
            return null;
        }
    }
    
    /**
     * 从STUN响应中提取所有不同的公网端口
     */
    private int[] extractPortsFromResponses(List<String> responses) {
        Set<Integer> ports = new LinkedHashSet<>();
        for (String addr : responses) {
            int colonIndex = addr.lastIndexOf(':');
            // An address with no colon after index 0 contributes no port, and an unparsable port
            // is dropped.
            if (colonIndex > 0) {
                try {
                    ports.add(Integer.parseInt(addr.substring(colonIndex + 1)));
                } catch (NumberFormatException e) {
                    // 忽略解析错误
                }
            }
        }
        return ports.stream().mapToInt(Integer::intValue).toArray();
    }
    
    /**
     * 获取配置的STUN服务器列表
     */
    private String[] getStunServers() {
        if (stunServersConfig != null && !stunServersConfig.isEmpty()) {
            // Entries are not trimmed here; the caller trims each one before splitting.
            return stunServersConfig.split(",");
        }
        return null;
    }
    
    /**
     * 根据STUN响应分析NAT类型
     * 判定规则：
     * - 不同IP → SYMMETRIC（映射依赖目标IP）
     * - 同IP但不同端口 → SYMMETRIC（同一本地端口的映射随目标变化）
     * - 同IP且同端口 → FULL_CONE
     * 
     * @param externalAddresses STUN响应中的外部地址列表（格式：IP:PORT）
     */
    private NatType analyzeNatTypeFromResponses(List<String> externalAddresses) {
        // The caller throws on an empty list first, so this branch only matters for other callers.
        if (externalAddresses.isEmpty()) {
            return NatType.UDP_BLOCKED;
        }
        
        if (externalAddresses.size() == 1) {
            // 只有一个STUN响应，无法准确判断NAT类型
            // 建议：配置至少2个STUN服务器进行准确检测
            log.warn("Only one STUN server response, cannot determine NAT type accurately. Need at least 2 servers.");
            return NatType.UNKNOWN;
        }
        
        // 提取第一个地址的IP用于基准对比
        String firstAddress = externalAddresses.get(0);
        String firstIp = extractIpFromAddress(firstAddress);
        
        // 检查所有IP是否相同
        boolean allIpSame = externalAddresses.stream()
            .map(this::extractIpFromAddress)
            .allMatch(ip -> ip.equals(firstIp));
        
        if (!allIpSame) {
            // 不同IP → 对称型（映射依赖目标IP）
            log.info("Different IPs from different STUN servers → NAT type: SYMMETRIC");
            return NatType.SYMMETRIC;
        }
        
        // 同IP，检查端口是否一致
        // 端口不同 → 对称型
        // 端口相同 → 完全圆锥型
        Set<String> uniquePorts = externalAddresses.stream()
            .map(addr -> {
                int colonIndex = addr.lastIndexOf(':');
                // An address without a usable colon maps to an empty string, which the filter then
                // drops.
                return colonIndex > 0 ? addr.substring(colonIndex + 1) : "";
            })
            .filter(port -> !port.isEmpty())
            .collect(java.util.stream.Collectors.toSet());
        
        if (uniquePorts.size() == 1) {
            // 同IP+同端口 → Cone NAT
            // Full Cone, Restricted Cone, Port Restricted Cone
            // 需要进一步测试过滤行为，这里保守判定为 FULL_CONE
            return NatType.FULL_CONE;
        }
        
        // 同IP但不同端口 → 对称型（映射依赖目标地址，无法打洞）
        return NatType.SYMMETRIC;
    }
    
    /**
     * 从地址字符串中提取IP部分
     * 格式: "IP:PORT" → 返回 "IP"
     */
    private String extractIpFromAddress(String address) {
        // Null or empty input is returned unchanged.
        if (address == null || address.isEmpty()) {
            return address;
        }
        
        int colonIndex = address.lastIndexOf(':');
        if (colonIndex > 0) {
            return address.substring(0, colonIndex);
        }
        return address;
    }
    
    /**
     * 判断NAT类型是否支持P2P打洞
     * - 开放网络、完全圆锥、地址限制圆锥、端口限制圆锥：支持
     * - 对称型、UDP阻断、未知：不支持，需使用中继
     */
    private boolean isSupportPunching(NatType natType) {
        // The switch expression has no default and lists every constant, so adding a NatType
        // constant without a case here fails compilation.
        return switch (natType) {
            case OPEN_INTERNET, FULL_CONE, ADDRESS_RESTRICTED_CONE, PORT_RESTRICTED_CONE -> true;
            case SYMMETRIC, UDP_BLOCKED, UNKNOWN -> false;
        };
    }
    

}
