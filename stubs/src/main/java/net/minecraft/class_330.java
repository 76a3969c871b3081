package net.minecraft;

/** Stand-in for Minecraft's MapRenderer; the stand-in game calls the hooks on its method_62230 and method_1773, for VoidKino's build and the stand-in game (stubs/). */
public class class_330 {}
