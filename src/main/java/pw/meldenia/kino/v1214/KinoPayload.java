/*
 * Record carrying raw bytes on the voidkino:main channel; CODEC writes the array out and reads
 * every readable byte of the buffer back as the body.
 */
package pw.meldenia.kino.v1214;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Сетевой пакет канала voidkino:main через Fabric API; тело — сырые байты.
 */
public record KinoPayload(byte[] data) implements class_8710 {

    public static final class_9154<KinoPayload> TYPE =
            new class_9154<>(class_2960.method_60655("voidkino", "main"));

    public static final class_9139<class_2540, KinoPayload> CODEC = class_9139.method_56437(
            (buf, payload) -> buf.method_52983(payload.data),
            buf -> {
                // The decoder reads no length: whatever remains readable, even zero bytes, becomes
                // the array.
                byte[] arr = new byte[buf.readableBytes()];
                buf.method_52979(arr);
                return new KinoPayload(arr);
            });

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
