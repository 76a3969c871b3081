/*
 * Wraps a texture registered with the client texture manager under a given id, sized once at
 * construction, and overwrites its whole image from an RGBA buffer on each upload. Tex allocates
 * the pixel storage, pins filtering to linear without mipmaps and clamps both wrap axes; VideoTex
 * registers it and close unregisters the same id.
 */
package pw.meldenia.kino.v1214;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

import pw.meldenia.kino.core.VideoTexture;

/**
 * 1.21.4: a storage-backed class_1043 rewritten directly by glTexSubImage2D
 * on every frame.
 */
final class VideoTex implements VideoTexture {
    private final class_2960 id;
    private final Tex tex;
    private final int width, height;

    static final class Tex extends class_1043 {
        Tex(int w, int h) {
            super(new class_1011(class_1011.class_1012.field_4997, w, h, true));
            // linear filtering, edges clamped
            super.method_4527(true, false);
            // Binds this texture first so the wrap parameters below apply to it.
            method_23207();
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }

        // filtering stays linear whatever the caller asks for
        @Override public void method_4527(boolean blur, boolean mipmap) {
            super.method_4527(true, false);
        }

        /** Uploads a tightly packed RGBA frame into the bound texture. */
        void write(long addr, int w, int h) {
            method_23207();
            // Unpack state is reset because other code may leave it changed, and a stale row
            // length or skip would shift rows; alignment 4 always fits RGBA rows of width*4 bytes,
            // e.g. 7680 for width 1920.
            GlStateManager._pixelStore(GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL_UNPACK_ALIGNMENT, 4);
            GlStateManager._texSubImage2D(GL_TEXTURE_2D, 0, 0, 0, w, h,
                    GL_RGBA, GL_UNSIGNED_BYTE, addr);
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

    VideoTex(class_2960 id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.tex = new Tex(width, height);
        class_310.method_1551().method_1531().method_4616(id, tex);
    }

    @Override public int width() { return width; }
    @Override public int height() { return height; }
    @Override public Object id() { return id; }

    // frames smaller than the texture are skipped
    @Override public void upload(ByteBuffer rgba) {
        // The long product avoids int overflow, since 1920x1080 needs 8,294,400 bytes; shorter
        // buffers are skipped, longer ones upload only the first width*height*4 bytes from the
        // buffer's position, which is not advanced.
        if (rgba.remaining() < (long) width * height * 4) return;
        tex.write(MemoryUtil.memAddress(rgba), width, height);
    }

    @Override public void close() {
        class_310.method_1551().method_1531().method_4615(id);
    }
}
