package standin;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

/**
 * The sound engine's part of the stand-in game: the default OpenAL device and a context current
 * for the process, closed when the game quits; without a device the game goes on without sound.
 */
final class Sound {
    private final long device;
    private final long context;

    private Sound(long device, long context) {
        this.device = device;
        this.context = context;
    }

    static Sound open() {
        try {
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device != 0) {
                ALCCapabilities caps = ALC.createCapabilities(device);
                long context = ALC10.alcCreateContext(device, (IntBuffer) null);
                ALC10.alcMakeContextCurrent(context);
                AL.createCapabilities(caps);
                System.out.println("[GAME] sound: " + ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
                return new Sound(device, context);
            }
        } catch (Throwable t) {
            System.out.println("[GAME] sound: " + t);
        }
        System.out.println("[GAME] no sound device, going on without sound");
        return new Sound(0, 0);
    }

    void close() {
        if (device == 0) return;
        ALC10.alcMakeContextCurrent(0);
        AL.setCurrentProcess(null);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
    }
}
