package net.minecraft;

/** Stand-in for Minecraft's RenderTickCounter, for VoidKino's build and the stand-in game (stubs/). */
public class class_9779 {}
