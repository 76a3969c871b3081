/*
 * Holds one GPU texture that the core fills with RGBA video frames. The constructor builds a Tex
 * of the given size and hands it, under the id, to method_4616 on the client's method_1531()
 * object. upload writes a full frame into it, and close removes that id through method_4615. Tex
 * pins its filter to blur on and mipmap off.
 */
package pw.meldenia.kino.v1215;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import pw.meldenia.kino.core.VideoTexture;

/**
 * Видеокадры: кадры ядра (RGBA) заливаются прямо в эту текстуру.
 * Фильтрация линейная, без мипмапов.
 */
final class VideoTex implements VideoTexture {

    /** Текстура над NativeImage RGBA с закреплённым фильтром. */
    static final class Tex extends class_1043 {
        Tex(int width, int height) {
            super(() -> "voidkino video", new class_1011(class_1011.class_1012.field_4997, width, height, true));
            super.method_4527(true, false);
            method_65924(true);
        }

        /** Видео — всегда со сглаживанием; миппинг не нужен никогда. */
        @Override
        public void method_4527(boolean blur, boolean mipmap) {
            // Whatever flags a caller passes, the superclass always receives (true, false), so the
            // filter set in the constructor cannot be changed later.
            super.method_4527(true, false);
        }
    }

    private final class_2960 id;
    private final Tex tex;
    private final int width, height;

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

    /**
     * Кадр RGBA — прямой заливкой в GPU-текстуру; неполный буфер пропускается.
     */
    @Override
    public void upload(ByteBuffer rgba) {
        // A 640×360 frame needs 640·360·4 = 921,600 bytes; with fewer remaining, the frame is
        // skipped without any error. The long cast stops the product from overflowing int.
        if (rgba.remaining() < (long) width * height * 4) return;
        // Viewing rgba as ints makes each 4-byte pixel one element. The full width×height area is
        // written in one call.
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                tex.method_68004(), rgba.asIntBuffer(),
                class_1011.class_1012.field_4997, 0, 0, 0, width, height);
    }

    @Override
    public void close() {
        class_310.method_1551().method_1531().method_4615(id);
    }
}
