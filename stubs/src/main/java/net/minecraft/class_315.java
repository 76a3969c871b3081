package net.minecraft;

/** Stand-in for Minecraft's game options: sound category volumes, all 1.0, for VoidKino's build and the stand-in game (stubs/). */
public class class_315 {
    public float method_1630(class_3419 category) { return 1.0f; }
}
