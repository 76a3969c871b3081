package net.minecraft;

/** Stand-in for Minecraft's registry key, for VoidKino's build and the stand-in game (stubs/). */
public record class_5321(String value) {}
