package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.class_1011;

/** Stand-in for Minecraft's command encoder: writeToTexture copies RGBA pixels into the texture. */
public final class CommandEncoder {
    /** 1.21.5: mip level, x, y, w, h. */
    public void writeToTexture(GpuTexture texture, IntBuffer pixels, class_1011.class_1012 format,
                               int mip, int x, int y, int w, int h) {
        writeToTexture(texture, pixels, format, mip, 0, x, y, w, h);
    }

    /** 1.21.6-1.21.8: mip level, depth, x, y, w, h. */
    public void writeToTexture(GpuTexture texture, IntBuffer pixels, class_1011.class_1012 format,
                               int mip, int depth, int x, int y, int w, int h) {
        ByteBuffer bytes = ByteBuffer.allocate(pixels.remaining() * 4).order(pixels.order());
        bytes.asIntBuffer().put(pixels.duplicate());
        writeToTexture(texture, bytes, format, mip, depth, x, y, w, h);
    }

    /** 1.21.9 and later. */
    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, class_1011.class_1012 format,
                               int mip, int depth, int x, int y, int w, int h) {
        texture.image.write(x, y, w, h, pixels);
    }
}
