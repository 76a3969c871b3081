package net.minecraft;

/** Stand-in for Minecraft's game version, for VoidKino's build and the stand-in game (stubs/). */
public final class class_6489 {
    private final String name;

    class_6489(String name) { this.name = name; }

    /** Name before 1.21.11. */
    public String method_48019() { return name; }

    /** Name from 1.21.11 on. */
    public String comp_4025() { return name; }
}
