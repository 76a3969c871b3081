package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for Minecraft's client (MinecraftClient): what VoidKino reads of it; the stand-in game runs it, for VoidKino's build and the stand-in game (stubs/). */
public class class_310 {
    private static class_310 instance;

    /** Game folder. */
    public final File field_1697;
    /** Player; null outside a world. */
    public volatile class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    /** Client world. */
    public volatile class_638 field_1687;
    /** Connection to the server; null while not connected. */
    public volatile class_634 network;
    public volatile int fps;

    private final class_276 framebuffer = new class_276();
    private final class_1060 textures = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public class_310(File gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_276 method_1522() { return framebuffer; }

    /** Asks the game to quit. */
    public void method_1592() { running = false; }

    public boolean running() { return running; }

    public class_634 method_1562() { return network; }

    /** Runs the task on the main (render) thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Main thread: runs the queued tasks. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public class_1060 method_1531() { return textures; }

    public int method_47599() { return fps; }
}
