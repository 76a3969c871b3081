package net.minecraft;

/** Stand-in for Minecraft's map data (MapState), for VoidKino's build and the stand-in game (stubs/). */
public class class_22 {
    public final byte scale;
    public final boolean locked;
    public final class_5321 dimension;

    private class_22(byte scale, boolean locked, class_5321 dimension) {
        this.scale = scale;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static class_22 method_32362(byte scale, boolean locked, class_5321 dimension) {
        return new class_22(scale, locked, dimension);
    }
}
