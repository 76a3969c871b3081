package net.minecraft;

/** Stand-in for Minecraft's RenderLayer: the texture a quad is drawn with, for VoidKino's build and the stand-in game (stubs/). */
public final class class_1921 {
    public final class_2960 texture;

    private class_1921(class_2960 texture) { this.texture = texture; }

    public static class_1921 method_23028(class_2960 texture) { return new class_1921(texture); }
}
