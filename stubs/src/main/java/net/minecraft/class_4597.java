package net.minecraft;

/** Stand-in for Minecraft's VertexConsumerProvider, for VoidKino's build and the stand-in game (stubs/). */
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);
}
