package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GPU sampler. */
public record GpuSampler(FilterMode filter) {}
