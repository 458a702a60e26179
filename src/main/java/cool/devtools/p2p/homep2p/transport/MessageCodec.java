/*
 * Frames P2pMessage objects on a TCP link as a 4-byte length prefix followed by the UTF-8 JSON
 * that GsonUtil produces. Encoder writes that layout and Decoder reads it back, so the two must be
 * installed as a pair on both ends of a channel.
 */
package cool.devtools.p2p.homep2p.transport;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.util.GsonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

/**
 * 中继 TCP 链路上的 P2pMessage 编解码：4 字节长度前缀 + JSON（GsonUtil）
 */
public final class MessageCodec {

    /** 单帧上限 */
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    private MessageCodec() {}

    public static class Decoder extends LengthFieldBasedFrameDecoder {
        public Decoder() {
            // Arguments are max frame 16 MiB, length field at offset 0, 4 bytes long, no
            // adjustment, and strip 4 bytes, so each frame handed on holds only the JSON body; a
            // larger declared length makes Netty reject the frame.
            super(MAX_FRAME_LENGTH, 0, 4, 0, 4);
        }

        @Override
        protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            ByteBuf frame = (ByteBuf) super.decode(ctx, in);
            if (frame == null) {
                // Null means not enough bytes have arrived for a full frame yet, and Netty calls
                // decode again when more arrive.
                return null;
            }
            try {
                return GsonUtil.INSTANCE.fromJson(frame.toString(StandardCharsets.UTF_8), P2pMessage.class);
            } finally {
                // The frame from super.decode is a buffer this method owns, so it is released here
                // even when Gson throws on bad JSON.
                frame.release();
            }
        }
    }

    public static class Encoder extends MessageToByteEncoder<P2pMessage> {
        @Override
        protected void encode(ChannelHandlerContext ctx, P2pMessage msg, ByteBuf out) {
            byte[] json = GsonUtil.INSTANCE.toJson(msg).getBytes(StandardCharsets.UTF_8);
            // The prefix counts UTF-8 bytes, not characters: "é" is 2 bytes, so a body of "é" gets
            // the prefix 2.
            out.writeInt(json.length);
            out.writeBytes(json);
        }
    }
}
