/*
 * Carries one opaque byte array between client and server under the id voidkino:main. Decoding
 * copies every readable byte of the buffer into a new array, so the array must be the whole
 * content of the buffer.
 */
package pw.meldenia.kino.v1211;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Пакет кино клиент↔сервер: один двоичный пакет. */
public record KinoPayload(byte[] data) implements class_8710 {

    public static final class_8710.class_9154<KinoPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("voidkino", "main"));

    public static final class_9139<class_2540, KinoPayload> CODEC =
            class_9139.method_56437(
                    (buf, payload) -> buf.method_52983(payload.data()),
                    buf -> {
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new KinoPayload(bytes);
                    });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
