/*
 * Wraps a raw byte array as a custom payload on the voidkino:main channel. The codec writes the
 * bytes as they are and reads back every remaining byte, so the payload is the whole packet body.
 */
package pw.meldenia.kino.v12111;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Сетевой пакет мода. Тело непрозрачно: класс ничего про протокол не знает,
 * просто перекладывает байты.
 */
public record KinoPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<KinoPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("voidkino", "main"));

    public static final class_9139<class_2540, KinoPayload> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52983(p.data),
            buf -> {
                // An empty body decodes to a zero-length array, never null.
                byte[] b = new byte[buf.readableBytes()];
                buf.method_52979(b);
                return new KinoPayload(b);
            });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
