/*
 * Holds one fixed-size video texture. The constructor creates a dynamic texture with its own image
 * and registers it under the given id with the client's texture manager. upload copies a full RGBA
 * frame into the GPU texture, and close releases the id. Renderers refer to it through id().
 */
package pw.meldenia.kino.v12111;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import pw.meldenia.kino.core.VideoTexture;

/**
 * Динамическая текстура под кадры видео, зарегистрированная в менеджере текстур.
 */
final class VideoTex implements VideoTexture {

    static final class Tex extends class_1043 {
        Tex(int width, int height) {
            // The backing image uses the same pixel format that upload passes to writeToTexture.
            super(() -> "voidkino video", new class_1011(class_1011.class_1012.field_4997, width, height, true));
            // Линейная фильтрация кадра.
            this.field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        }
    }

    private final class_2960 id;
    private final Tex tex;
    private final int width;
    private final int height;

    VideoTex(class_2960 id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.tex = new Tex(width, height);
        // Registration happens here, so the id can be drawn as soon as the object exists.
        class_310.method_1551().method_1531().method_4616(id, tex);
    }

    @Override public int width() { return width; }
    @Override public int height() { return height; }
    @Override public Object id() { return id; }

    @Override
    public void upload(ByteBuffer rgba) {
        // Неполный кадр пропускаем.
        if (rgba.remaining() < (long) width * height * 4) return;
        // The check before this uses long arithmetic so width*height*4 cannot overflow an int. For
        // example, 1920×1080 needs 8,294,400 bytes. The write covers the full width and height.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(tex.method_68004(), rgba, class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
    }

    @Override
    public void close() {
        // Removes the texture registered under id from the texture manager.
        class_310.method_1551().method_1531().method_4615(id);
    }
}
