package net.minecraft;

import java.nio.ByteBuffer;

/** Stand-in for Minecraft's NativeImage: RGBA pixels, for VoidKino's build and the stand-in game (stubs/). */
public class class_1011 implements AutoCloseable {
    public enum class_1012 {
        /** RGBA, 4 bytes a pixel. */
        field_4997
    }

    public final int width;
    public final int height;
    /** RGBA bytes, row by row. */
    private final byte[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * 4];
    }

    /** Copies w x h RGBA pixels from src to (x, y). */
    public synchronized void write(int x, int y, int w, int h, ByteBuffer src) {
        ByteBuffer in = src.duplicate();
        for (int row = 0; row < h && row + y < height; row++) {
            in.position(src.position() + row * w * 4);
            in.get(pixels, ((y + row) * width + x) * 4, Math.min(w, width - x) * 4);
        }
    }

    /** Pixel as 0xRRGGBB. */
    public synchronized int rgb(int x, int y) {
        int i = (y * width + x) * 4;
        return (pixels[i] & 0xFF) << 16 | (pixels[i + 1] & 0xFF) << 8 | (pixels[i + 2] & 0xFF);
    }

    @Override
    public void close() {}
}
