package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import java.util.function.Supplier;

/** Stand-in for Minecraft's NativeImageBackedTexture: a texture over a pixel store of its image's size, for VoidKino's build and the stand-in game (stubs/). */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
        this.texture = new GpuTexture(image);
    }

    public class_1043(Supplier<String> label, class_1011 image) { this(image); }

    public class_1011 image() { return image; }
}
