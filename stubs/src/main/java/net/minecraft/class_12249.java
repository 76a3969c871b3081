package net.minecraft;

/** Stand-in for Minecraft's RenderLayers (1.21.11), for VoidKino's build and the stand-in game (stubs/). */
public final class class_12249 {
    private class_12249() {}

    public static class_1921 method_76022(class_2960 texture) { return class_1921.method_23028(texture); }
}
