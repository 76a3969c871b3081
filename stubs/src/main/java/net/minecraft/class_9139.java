/*
 * Wraps separate encoder and decoder lambdas into one codec object.
 */
package net.minecraft;

/** Stand-in for Minecraft's PacketCodec, for VoidKino's build and the stand-in game (stubs/). */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    interface Encoder<B, V> {
        void encode(B buf, V value);
    }

    interface Decoder<B, V> {
        V decode(B buf);
    }

    static <B, V> class_9139<B, V> method_56437(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) { return decoder.decode(buf); }

            @Override
            public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }
}
