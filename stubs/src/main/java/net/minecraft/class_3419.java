package net.minecraft;

/** Stand-in for Minecraft's sound category, for VoidKino's build and the stand-in game (stubs/). */
public enum class_3419 {
    /** Records. */
    field_15247
}
