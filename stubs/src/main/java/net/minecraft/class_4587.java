package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's MatrixStack, for VoidKino's build and the stand-in game (stubs/). */
public class class_4587 {
    public static final class class_4665 {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f method_23761() { return pose; }
    }

    private final class_4665 entry = new class_4665();

    public class_4665 method_23760() { return entry; }
}
