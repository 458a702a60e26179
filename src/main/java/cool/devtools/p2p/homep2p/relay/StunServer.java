/*
 * Runs a one-thread UDP endpoint that tells each querying sender the address and port it was seen
 * from. start binds and stop releases; both are synchronized so they cannot interleave. A failed
 * bind calls stop to clear the half-built state so that start can be tried again.
 */
package cool.devtools.p2p.homep2p.relay;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * STUN 服务器（UDP）
 * 对每个 STUN_QUERY 数据报回复 CLIENT_ADDRESS:ip:port，告知客户端其外部地址
 */
@Slf4j
@Component
public class StunServer {
    /**
     * Defaults to UDP 9998 when the property is absent.
     */
    @Value("${relay.stun.port:9998}")
    private int stunPort;

    private EventLoopGroup group;
    private Channel channel;

    public synchronized void start() {
        // A non-null group means a server is already running or starting.
        if (group != null) {
            log.warn("STUN server is already running");
            return;
        }
        // A single event-loop thread serves the one datagram channel.
        group = new NioEventLoopGroup(1);
        try {
            channel = new Bootstrap().group(group)
                    .channel(NioDatagramChannel.class)
                    .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                            String query = packet.content().toString(StandardCharsets.UTF_8);
                            // Other datagrams get no reply; text after the prefix is not used.
                            if (!query.startsWith("STUN_QUERY:")) {
                                return;
                            }
                            InetSocketAddress sender = packet.sender();
                            // A sender on port 40000 gets "CLIENT_ADDRESS:<ip>:40000"; an IPv6
                            // address adds further colons.
                            String reply = "CLIENT_ADDRESS:" + sender.getAddress().getHostAddress() + ":" + sender.getPort();
                            ctx.writeAndFlush(new DatagramPacket(
                                    Unpooled.copiedBuffer(reply, StandardCharsets.UTF_8), sender));
                        }
                    })
                    .bind(stunPort).sync().channel();
            log.info("STUN server started on UDP port {}", stunPort);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Keeps the interrupt flag when the bind wait was interrupted.
                Thread.currentThread().interrupt();
            }
            log.error("Failed to start STUN server on port {}", stunPort, e);
            // Clears channel and group so that a later start is not refused as already running.
            stop();
        }
    }

    public synchronized void stop() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (group != null) {
            // Shutdown is asynchronous; the loop thread may still be ending when stop returns.
            group.shutdownGracefully();
            group = null;
            log.info("STUN server stopped");
        }
    }
}
