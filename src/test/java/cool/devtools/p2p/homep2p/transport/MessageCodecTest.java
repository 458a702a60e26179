/*
 * Round-trips two identical P2pMessages through MessageCodec's Encoder and Decoder in Netty
 * EmbeddedChannels. The encoded buffers are joined into one composite buffer, which reaches the
 * decoder in two uneven pieces: first 7 bytes, then the rest. This shows the decoder holds partial
 * input until a whole frame is there.
 */
package cool.devtools.p2p.homep2p.transport;

import cool.devtools.p2p.homep2p.model.P2pMessage;
import cool.devtools.p2p.homep2p.nat.NatInfo;
import cool.devtools.p2p.homep2p.nat.NatType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MessageCodecTest {

    @Test
    void framesSurviveTheRoundTripEvenWhenSplit() {
        // A nested NatInfo that holds an array makes the equality check below cover nested fields
        // too.
        NatInfo nat = NatInfo.builder().natType(NatType.FULL_CONE).publicIp("127.0.0.1")
                .publicPort(new int[]{10001}).supportPunching(true).build();
        P2pMessage sent = P2pMessage.builder().type(P2pMessage.MessageType.RELAY_DATA)
                .sourceId("A").targetId("B").payload(new byte[]{0, -1, 127, -128}).natInfo(nat)
                .uploadBytes(5L).build();

        EmbeddedChannel encoder = new EmbeddedChannel(new MessageCodec.Encoder());
        encoder.writeOutbound(sent, sent);
        CompositeByteBuf wire = Unpooled.compositeBuffer();
        ByteBuf part;
        while ((part = encoder.readOutbound()) != null) {
            // Passing true moves the composite's writer index, so the added bytes become readable.
            wire.addComponent(true, part);
        }

        EmbeddedChannel decoder = new EmbeddedChannel(new MessageCodec.Decoder());
        // Seven bytes are less than one frame, so nothing must be emitted yet.
        decoder.writeInbound(wire.readRetainedSlice(7));
        assertThat((Object) decoder.readInbound()).isNull();
        // The rest holds the end of the first frame and all of the second, so both are emitted.
        decoder.writeInbound(wire.readRetainedSlice(wire.readableBytes()));
        // Each slice was retained and handed to the channel, so releasing the composite does not
        // affect them.
        wire.release();

        for (int i = 0; i < 2; i++) {
            P2pMessage got = decoder.readInbound();
            assertThat(got).isEqualTo(sent);
            // An unset field must come back as null, not as a default value.
            assertThat(got.getDownloadBytes()).isNull();
        }
    }
}
