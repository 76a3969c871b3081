/*
 * Plays a test clip whose sound is a 440 Hz sine and measures how strong that tone is, at chosen
 * times, in the WAV file written by OpenAL's wave output. A test time becomes a position in the
 * file by subtracting the moment the game logged that the sound opened. Both moments come from
 * System.nanoTime in the test process.
 */
package pw.meldenia.kino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: the film's sound through the stand-in game's OpenAL device, written to sound.wav. */
class SoundTest {
    @TempDir
    Path dir;

    @Test
    void theFilmsTonePlaysAtTheScreen() throws Exception {
        Path clip = StandIn.clip(dir, 20);
        long playing;
        long open;
        try (StandIn g = new StandIn(dir, "1.21.11")) {
            g.send("play " + clip + " 1x1");
            g.await("[SERVER] STATUS 1 2");
            playing = System.nanoTime();
            Thread.sleep(3000);
            open = g.timeOf("[GAME] sound:");
        }
        Wav wav = Wav.read(dir.resolve("sound.wav"));
        // The window starts 0.5 s after playback is confirmed, so the 2 s window begins with the
        // film already sounding.
        double at = (playing - open) / 1e9 + 0.5;
        double tone = wav.tone(at, at + 2);
        assertTrue(tone > 0.05, "440 Hz amplitude " + tone);
        // A pure sine of amplitude A has rms A/√2, so this asks that the tone's own rms be over 90
        // % of the total rms.
        assertTrue(tone > 0.9 * Math.sqrt(2) * wav.rms(at, at + 2), "more than the tone");
    }

    /** Full within half the audio distance, half at 3/4 of it, silent past it; /kinomod volume scales. */
    @Test
    void volumeFollowsDistanceAndTheVolumeSetting() throws Exception {
        Path clip = StandIn.clip(dir, 30);
        long[] phase = new long[4];
        long open;
        try (StandIn g = new StandIn(dir, "1.21.11")) {
            // Read here as screen position 0 64 0 with audio distance 32: tp 24 is 3/4 of that
            // distance and tp 40 lies past it.
            g.send("play " + clip + " 1x1 0 64 0 32");
            g.await("[SERVER] STATUS 1 2");
            String[] steps = {"tp 0 64 0", "tp 24 64 0", "tp 40 64 0", "tp 0 64 0"};
            for (int i = 0; i < 4; i++) {
                // The last step returns to the screen with volume 50, so only the setting can
                // halve the level.
                if (i == 3) g.send("/kinomod volume 50");
                g.send(steps[i]);
                phase[i] = System.nanoTime();
                Thread.sleep(2500);
            }
            open = g.timeOf("[GAME] sound:");
        }
        Wav wav = Wav.read(dir.resolve("sound.wav"));
        double[] level = new double[4];
        for (int i = 0; i < 4; i++) {
            // Each window starts 0.7 s after the teleport and lasts 1.2 s, inside the 2.5 s that
            // each position is held.
            double at = (phase[i] - open) / 1e9 + 0.7;
            level[i] = wav.tone(at, at + 1.2);
        }
        assertEquals(0.5, level[1] / level[0], 0.1, "at 3/4 of the distance");
        assertTrue(level[2] < 0.01 * level[0], "past the distance: " + level[2]);
        assertEquals(0.5, level[3] / level[0], 0.1, "at volume 50");
    }

    /** Samples of the first channel of a 32-bit float or 16-bit WAV. */
    private record Wav(float[] samples, int rate) {
        static Wav read(Path file) throws Exception {
            // WAV fields are little-endian. The 12-byte RIFF header is skipped, and the chunks are
            // walked by their id and size.
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 0, rate = 0, bits = 0, pos = 12;
            while (pos + 8 <= b.limit()) {
                String id = new String(b.array(), pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
                int size = b.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    // Offsets count from the chunk start: 8 header bytes, then the format code,
                    // the channel count at +10, the rate at +12 and the bits per sample at +22.
                    channels = b.getShort(pos + 10);
                    rate = b.getInt(pos + 12);
                    bits = b.getShort(pos + 22);
                } else if (id.equals("data")) {
                    // Stops at the start of the data chunk, whose bytes are read to the end of the
                    // file.
                    pos += 8;
                    break;
                }
                pos += 8 + size;
            }
            // A frame holds one sample per channel and only the first is kept. For example, stereo
            // 32-bit float gives 8-byte frames.
            int frame = channels * bits / 8;
            float[] out = new float[(b.limit() - pos) / frame];
            for (int i = 0; i < out.length; i++) {
                int at = pos + i * frame;
                // 16-bit samples are divided by 32768 to reach the same -1..1 range as float ones.
                out[i] = bits == 32 ? b.getFloat(at) : b.getShort(at) / 32768f;
            }
            return new Wav(out, rate);
        }

        /** Amplitude of the 440 Hz component between two times (s). */
        double tone(double from, double to) {
            double re = 0, im = 0;
            int a = (int) (from * rate), n = (int) ((to - from) * rate);
            for (int i = 0; i < n; i++) {
                double angle = 2 * Math.PI * 440 * i / rate;
                re += samples[a + i] * Math.cos(angle);
                im += samples[a + i] * Math.sin(angle);
            }
            // Correlating with cos and sin at 440 Hz computes a single DFT bin. For a sine of
            // amplitude A over many cycles, the magnitude of the sum is about A·n/2, so 2|sum|/n
            // returns A.
            return 2 * Math.hypot(re, im) / n;
        }

        /**
         * Root mean square of the samples in the window, the yardstick for how much of the signal
         * the tone makes up.
         */
        double rms(double from, double to) {
            double sum = 0;
            int a = (int) (from * rate), n = (int) ((to - from) * rate);
            for (int i = 0; i < n; i++) sum += samples[a + i] * samples[a + i];
            return Math.sqrt(sum / n);
        }
    }
}
