/*
 * Carries the engine's opaque bytes in both directions under the id voidkino:main. The decoder
 * takes every readable byte of the body, so the payload's length comes from the packet itself
 * rather than from a stored count.
 */
package pw.meldenia.kino.v1218;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Единственный пакет канала. Кодек — байты как есть; смысл разбирает движок. */
public record KinoPayload(byte[] data) implements class_8710 {

    public static final class_8710.class_9154<KinoPayload> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("voidkino", "main"));

    public static final class_9139<class_2540, KinoPayload> CODEC =
            class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.data),
                    buf -> {
                        // The array is sized from readableBytes, so an empty body decodes to a
                        // zero-length array.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new KinoPayload(bytes);
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returning the shared TYPE links every instance to the channel that Glue.install
        // registers.
        return TYPE;
    }
}
