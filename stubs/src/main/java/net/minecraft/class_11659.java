package net.minecraft;

/** Stand-in for Minecraft's OrderedRenderCommandQueue, for VoidKino's build and the stand-in game (stubs/). */
public interface class_11659 {
    interface Custom {
        void render(class_4587.class_4665 pose, class_4588 buffer);
    }

    void method_73483(class_4587 matrices, class_1921 layer, Custom renderer);
}
