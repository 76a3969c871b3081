/*
 * Writes the screen image as a PNG and reports success or the IOException text to the callback.
 */
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/** Stand-in for Minecraft's ScreenshotRecorder: writes the screen image as a PNG to gameDir/screenshots, for VoidKino's build and the stand-in game (stubs/). */
public final class class_318 {
    private class_318() {}

    public static void method_22690(File gameDir, String name, class_276 framebuffer,
                                    Consumer<class_2561> callback) {
        method_22690(gameDir, name, framebuffer, 1, callback);
    }

    public static void method_22690(File gameDir, String name, class_276 framebuffer, int downscale,
                                    Consumer<class_2561> callback) {
        File file = new File(new File(gameDir, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(framebuffer.image, "png", file);
            callback.accept(class_2561.method_43470("Saved screenshot as " + name));
        } catch (IOException e) {
            callback.accept(class_2561.method_43470("Couldn't save screenshot: " + e));
        }
    }
}
