package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's client play network handler: the connection to the server, for VoidKino's build and the stand-in game (stubs/). */
public class class_634 {
    private final Consumer<byte[]> toServer;

    public class_634(Consumer<byte[]> toServer) { this.toServer = toServer; }

    /** Sends one encoded voidkino:main payload. */
    public void send(byte[] wire) { toServer.accept(wire); }
}
