package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess, for VoidKino's build and the stand-in game (stubs/). */
public class class_7157 {}
