package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for Minecraft's VertexConsumer: records the vertices (position after the pose, UV), for VoidKino's build and the stand-in game (stubs/). */
public class class_4588 {
    /** x, y, u, v of each vertex. */
    public final List<float[]> vertices = new ArrayList<>();

    public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(new Vector3f(x, y, z));
        vertices.add(new float[] {p.x, p.y, 0, 0});
        return this;
    }

    public class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        return method_22918(pose.method_23761(), x, y, z);
    }

    public class_4588 method_39415(int argb) { return this; }

    public class_4588 method_22913(float u, float v) {
        float[] last = vertices.get(vertices.size() - 1);
        last[2] = u;
        last[3] = v;
        return this;
    }

    public class_4588 method_60803(int light) { return this; }
}
