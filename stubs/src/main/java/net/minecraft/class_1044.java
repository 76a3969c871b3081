package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for Minecraft's AbstractTexture, for VoidKino's build and the stand-in game (stubs/). */
public abstract class class_1044 implements AutoCloseable {
    /** Sampler (1.21.11). */
    protected GpuSampler field_63613;
    protected GpuTexture texture;

    public void method_4527(boolean blur, boolean mipmap) {}

    public void method_65924(boolean clamp) {}

    /** Binds this texture for GlStateManager's calls. */
    public void method_23207() { GlStateManager.bind(texture); }

    public GpuTexture method_68004() { return texture; }

    @Override
    public void close() {}
}
