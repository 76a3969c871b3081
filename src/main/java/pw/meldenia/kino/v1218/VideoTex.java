package pw.meldenia.kino.v1218;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import pw.meldenia.kino.core.VideoTexture;

/**
 * Текстура кадра видео: ванильная динамическая текстура с закреплённым режимом
 * фильтрации, зарегистрированная в менеджере текстур под своим идентификатором.
 */
final class VideoTex implements VideoTexture {

    private final class_2960 id;
    private final Tex tex;
    private final int width;
    private final int height;

    /** Динамическая текстура, у которой режим фильтрации нельзя сменить снаружи. */
    static final class Tex extends class_1043 {
        Tex(int width, int height) {
            super(() -> "voidkino video",
                    new class_1011(class_1011.class_1012.field_4997, width, height, true));
            // Calls super directly because the override below would pin the same mode anyway;
            // method_65924(true) runs after that.
            super.method_4527(true, false);
            method_65924(true);
        }

        /** Любой запрос смены фильтра сводится к одному и тому же режиму без mipmap. */
        @Override
        public void method_4527(boolean blur, boolean mipmap) {
            super.method_4527(true, false);
        }
    }

    VideoTex(class_2960 id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
        // The texture is fully built before it is registered under id.
        this.tex = new Tex(width, height);
        class_310.method_1551().method_1531().method_4616(id, tex);
    }

    @Override public int width() { return width; }
    @Override public int height() { return height; }

    /** Идентификатор, под которым текстура зарегистрирована. */
    @Override public Object id() {
        return id;
    }

    @Override public void upload(ByteBuffer rgba) {
        if (rgba.remaining() < (long) width * height * 4) return; // неполный кадр пропускаем
        // The buffer is read as ints from its current position, and exactly width × height pixels
        // are written from the origin.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(tex.method_68004(), rgba.asIntBuffer(),
                        class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
    }

    /**
     * Only unregisters the id from the texture manager; the id should not be drawn with after
     * this.
     */
    @Override public void close() {
        class_310.method_1551().method_1531().method_4615(id);
    }
}
