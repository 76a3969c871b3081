package pw.meldenia.kino.core;

import java.nio.ByteBuffer;

/**
 * Динамическая текстура экрана в RGBA8, в которую заливаются кадры из ByteBuffer.
 */
public interface VideoTexture {
    /**
     * Fixed at creation. upload expects width*height*4 bytes, row by row, at this size.
     */
    int width();

    int height();

    /** Идентификатор текстуры для рендера. */
    Object id();

    /** Заливает rgba (width*height*4 байт, RGBA). */
    void upload(ByteBuffer rgba);

    void close();
}
