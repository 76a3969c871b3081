package net.minecraft;

/** Stand-in for Minecraft's client player, for VoidKino's build and the stand-in game (stubs/). */
public class class_746 {
    private volatile class_243 eye;

    public class_746(class_243 eye) { this.eye = eye; }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[CHAT] " + message.getString());
    }

    /** Eye position. */
    public class_243 method_33571() { return eye; }

    public void teleport(class_243 eye) { this.eye = eye; }
}
