/*
 * Builds a fixed-size video texture, binds it to its id in the client's texture manager, and
 * copies whole RGBA frames straight into its GPU texture. The inner Tex pins its filter settings
 * so later requests cannot change them, and close releases the texture by id.
 */
package pw.meldenia.kino.v12110;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import pw.meldenia.kino.core.VideoTexture;

/**
 * Видеотекстура 1.21.x: {@link class_1043} под своим id, кадры пишутся прямо в GPU-текстуру.
 */
final class VideoTex implements VideoTexture {
    private final class_2960 id;
    private final Tex tex;
    private final int width, height;

    static final class Tex extends class_1043 {
        Tex(int width, int height) {
            // The image format here matches the one upload writes with, so frames must use that
            // 4-bytes-per-pixel layout.
            super(() -> "voidkino video", new class_1011(class_1011.class_1012.field_4997, width, height, true));
            super.method_4527(true, false); // сглаживание без mipmap
            this.method_65924(true);
        }

        // Фильтр всегда один и тот же, что бы ни просили.
        @Override
        public void method_4527(boolean blur, boolean mipMap) {
            // Arguments are ignored; blur stays on and mipmapping off.
            super.method_4527(true, false);
        }
    }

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

    @Override
    public void upload(ByteBuffer rgba) {
        // A frame needs width*height*4 bytes, such as 3,686,400 for 1280x720; the long cast keeps
        // the product from overflowing int, and any shorter buffer is skipped without error.
        if (rgba.remaining() < (long) width * height * 4) {
            return; // неполный кадр пропускаем
        }
        // Копируем в GPU-текстуру напрямую, в обход NativeImage.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(tex.method_68004(), rgba, class_1011.class_1012.field_4997,
                        0, 0, 0, 0, width, height);
    }

    @Override
    public void close() {
        // Releases through the same manager the constructor registered with, using only the id.
        class_310.method_1551().method_1531().method_4615(id);
    }
}
