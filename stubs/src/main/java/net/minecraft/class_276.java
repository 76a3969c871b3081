package net.minecraft;

import java.awt.image.BufferedImage;

/** Stand-in for Minecraft's framebuffer: the stand-in game's screen image, for VoidKino's build and the stand-in game (stubs/). */
public class class_276 {
    public volatile BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
}
