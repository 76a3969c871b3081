package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.textures.GpuTexture;

import org.lwjgl.system.MemoryUtil;

/** Stand-in for Minecraft's GlStateManager: texture uploads go into the bound texture's pixels. */
public final class GlStateManager {
    private static GpuTexture bound;

    private GlStateManager() {}

    public static void bind(GpuTexture texture) { bound = texture; }

    public static void _texParameter(int target, int name, int value) {}

    public static void _pixelStore(int name, int value) {}

    /** Copies w x h RGBA pixels from native memory at address into the bound texture. */
    public static void _texSubImage2D(int target, int level, int x, int y, int w, int h,
                                      int format, int type, long address) {
        if (bound != null) bound.image.write(x, y, w, h, MemoryUtil.memByteBuffer(address, w * h * 4));
    }
}
