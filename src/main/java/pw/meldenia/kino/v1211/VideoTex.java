/*
 * Wraps a Tex registered under an id through method_4616 on method_1531 of the class_310 instance,
 * so rendering refers to it by id while upload rewrites the same texture storage each frame.
 * upload copies a direct RGBA buffer straight from its native address with texSubImage2D, and
 * close unregisters the id through method_4615.
 */
package pw.meldenia.kino.v1211;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import net.minecraft.class_2960;

import org.lwjgl.system.MemoryUtil;

import pw.meldenia.kino.core.VideoTexture;

/**
 * Владелец нативного текстурного ресурса и тонкий дескриптор над ним.
 * Ресурс выделяется один раз; кадры заливаются glTexSubImage2D прямо из
 * direct-буфера без преобразования формата.
 */
final class VideoTex implements VideoTexture {

    private final class_2960 id;
    private final Tex tex;
    private final int width;
    private final int height;

    VideoTex(class_2960 id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.tex = new Tex(width, height);
        net.minecraft.class_310.method_1551().method_1531().method_4616(id, tex);
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public Object id() {
        return id;
    }

    @Override
    public void upload(ByteBuffer rgba) {
        // The long product avoids int overflow in the check; a buffer with fewer remaining bytes
        // than a full frame is skipped rather than partly drawn.
        if (rgba.remaining() < (long) width * height * 4) return;
        // memAddress points at the buffer's current position, so the frame must start there, as a
        // flipped decoder frame does; the GL calls need the thread that owns the context.
        tex.write(MemoryUtil.memAddress(rgba), width, height);
    }

    @Override
    public void close() {
        net.minecraft.class_310.method_1551().method_1531().method_4615(id);
    }

    /** Динамическая текстура с линейным фильтром и обрезкой по краям. */
    static final class Tex extends net.minecraft.class_1043 {

        Tex(int width, int height) {
            super(new net.minecraft.class_1011(
                    net.minecraft.class_1011.class_1012.field_4997, width, height, true));
            super.method_4527(true, false); // линейный фильтр, без mipmap
            method_23207();
            // Clamp-to-edge on both axes keeps linear filtering at the borders from sampling the
            // opposite edge.
            GlStateManager._texParameter(
                    GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(
                    GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }

        @Override
        public void method_4527(boolean blur, boolean mipmap) {
            // фильтр всегда линейный, без mipmap, независимо от аргументов
            super.method_4527(true, false);
        }

        void write(long address, int width, int height) {
            method_23207();
            // Pixel-store state may be left set by other GL code, so it is reset here: row length
            // 0 means rows are exactly width pixels, and alignment 4 fits RGBA rows, which are
            // always a multiple of 4 bytes.
            GlStateManager._pixelStore(GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL_UNPACK_ALIGNMENT, 4);
            // Overwrites level 0 from the origin across the whole texture without reallocating
            // storage.
            GlStateManager._texSubImage2D(GL_TEXTURE_2D, 0, 0, 0,
                    width, height, GL_RGBA, GL_UNSIGNED_BYTE, address);
        }
    }

    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_TEXTURE_WRAP_S = 0x2802;
    private static final int GL_TEXTURE_WRAP_T = 0x2803;
    private static final int GL_CLAMP_TO_EDGE = 0x812F;
    private static final int GL_UNPACK_ROW_LENGTH = 0x0CF2;
    private static final int GL_UNPACK_SKIP_ROWS = 0x0CF3;
    private static final int GL_UNPACK_SKIP_PIXELS = 0x0CF4;
    private static final int GL_UNPACK_ALIGNMENT = 0x0CF5;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
}
