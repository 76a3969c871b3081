package net.minecraft;

/** Stand-in for Minecraft's map id, for VoidKino's build and the stand-in game (stubs/). */
public record class_9209(int comp_2315) {}
