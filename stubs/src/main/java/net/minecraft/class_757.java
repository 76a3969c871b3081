package net.minecraft;

/** Stand-in for Minecraft's GameRenderer; the stand-in game calls the hooks on its method_3192, for VoidKino's build and the stand-in game (stubs/). */
public class class_757 {}
