package net.minecraft;

/** Stand-in for Minecraft's CustomPayload, for VoidKino's build and the stand-in game (stubs/). */
public interface class_8710 {
    record class_9154<T extends class_8710>(class_2960 id) {}

    class_9154<? extends class_8710> method_56479();
}
