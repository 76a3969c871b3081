package com.mojang.blaze3d.textures;

import net.minecraft.class_1011;

/** Stand-in for Minecraft's GPU texture: the pixels of its texture's image. */
public final class GpuTexture {
    public final class_1011 image;

    public GpuTexture(class_1011 image) { this.image = image; }
}
