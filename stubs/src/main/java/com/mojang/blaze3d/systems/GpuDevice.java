package com.mojang.blaze3d.systems;

/** Stand-in for Minecraft's GPU device. */
public final class GpuDevice {
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
}
