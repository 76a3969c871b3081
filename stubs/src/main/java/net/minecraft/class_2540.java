package net.minecraft;

import java.util.Arrays;

/** Stand-in for Minecraft's PacketByteBuf: a growable byte buffer with a read and a write index, for VoidKino's build and the stand-in game (stubs/). */
public class class_2540 {
    private byte[] data;
    private int reader;
    private int writer;

    public class_2540() { this(new byte[0]); }

    /** A buffer to read the given bytes from. */
    public class_2540(byte[] bytes) {
        this.data = bytes.clone();
        this.writer = bytes.length;
    }

    public class_2540 method_52983(byte[] bytes) {
        if (writer + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + bytes.length));
        System.arraycopy(bytes, 0, data, writer, bytes.length);
        writer += bytes.length;
        return this;
    }

    public int readableBytes() { return writer - reader; }

    public class_2540 method_52979(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("read past the end");
        System.arraycopy(data, reader, into, 0, into.length);
        reader += into.length;
        return this;
    }

    /** The bytes not read yet. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, reader, writer); }
}
