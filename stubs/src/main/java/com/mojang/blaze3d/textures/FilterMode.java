package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's texture filter mode. */
public enum FilterMode { NEAREST, LINEAR }
