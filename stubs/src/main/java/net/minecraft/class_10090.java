package net.minecraft;

/** Stand-in for Minecraft's MapRenderState, for VoidKino's build and the stand-in game (stubs/). */
public class class_10090 {}
