package net.minecraft;

/** Stand-in for Minecraft's SharedConstants: the game version, for VoidKino's build and the stand-in game (stubs/). */
public final class class_155 {
    private static class_6489 version;

    private class_155() {}

    public static class_6489 method_16673() { return version; }

    /** Set by the stand-in game at start. */
    public static void setVersion(String name) { version = new class_6489(name); }
}
