/*
 * The device exists from class load here, while Minecraft's getDevice throws before the device is
 * initialized.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

/** Stand-in for Minecraft's RenderSystem: the device and the sampler cache. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static final class SamplerCache {
        public GpuSampler method_75294(FilterMode filter) { return new GpuSampler(filter); }
    }
}
