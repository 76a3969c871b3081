/*
 * Runs standin.Game in a child JVM on the test classpath, passing the game version, game directory
 * and debug logging as system properties, and sends OpenAL output to a WAV file. A daemon thread
 * reads the child's merged output into lines and their arrival times, guarded by the lines
 * monitor. await scans forward from a shared cursor and waits on that monitor for new lines, while
 * count and timeOf look at every line. The constructor returns only once the game prints its ready
 * line.
 */
package pw.meldenia.kino;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The stand-in game (stubs/) with the mod, started as the README does, driven by its console. */
final class StandIn implements AutoCloseable {
    final Path dir;
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    /** When each line arrived (System.nanoTime). */
    private final List<Long> times = new ArrayList<>();
    /**
     * Index of the next line await examines. Only await moves it forward, and rewind resets it.
     */
    private int cursor;

    StandIn(Path dir, String version) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir);
        Path conf = dir.resolve("alsoft.conf");
        // Points OpenAL Soft's wave driver, chosen below through ALSOFT_DRIVERS, at sound.wav in
        // the game directory.
        Files.writeString(conf, "[wave]\nfile = " + dir.resolve("sound.wav") + "\n");
        // stderr is merged into stdout, so slf4j's simple logger output reaches the reader along
        // with printed lines.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dvoidkino.mc=" + version,
                "-Dvoidkino.gameDir=" + dir, "-Dvoidkino.dev=true",
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=debug", "standin.Game").redirectErrorStream(true);
        pb.environment().put("ALSOFT_DRIVERS", "wave");
        pb.environment().put("ALSOFT_CONF", conf.toString());
        process = pb.start();
        console = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        times.add(System.nanoTime());
                        // Wakes any await blocked in lines.wait so it can scan the new line.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, the reader does not keep the test JVM alive if the child never closes its
        // output.
        reader.setDaemon(true);
        reader.start();
        await("[GAME] ready");
    }

    /** A clip of testsrc2 with a 440 Hz tone. */
    static Path clip(Path dir, int seconds) throws Exception {
        Path clip = dir.resolve("clip.mp4");
        // Builds synthetic video and a 48 kHz sine with ffmpeg's lavfi. -shortest ends the file
        // with the shorter stream, and -y overwrites a clip left in the same directory.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc2=size=320x180:rate=25", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000",
                "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", "-shortest", clip.toString())
                .inheritIO().start();
        if (p.waitFor() != 0) fail("ffmpeg could not make the clip");
        return clip;
    }

    void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Waits for a line holding text, after the last one found; returns it. */
    String await(String text) throws InterruptedException {
        return await(text, 30);
    }

    String await(String text, int seconds) throws InterruptedException {
        // seconds is widened to long before the multiplication, because 30·10^9 overflows an int.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    // The cursor++ in the return moves past the match, so the next await cannot
                    // find the same line again.
                    if (lines.get(cursor).contains(text)) return lines.get(cursor++);
                }
                long left = (deadline - System.nanoTime()) / 1_000_000;
                // Failing when no time is left also avoids wait(0), which would wait without
                // limit.
                if (left <= 0) fail("no line with «" + text + "» in:\n" + String.join("\n", lines));
                lines.wait(left);
            }
        }
    }

    /** When the first line holding text arrived. */
    long timeOf(String text) {
        synchronized (lines) {
            // times holds each line's arrival time at the same index as the line.
            for (int i = 0; i < lines.size(); i++) if (lines.get(i).contains(text)) return times.get(i);
        }
        throw new IllegalStateException("no line with " + text);
    }

    /** The next await searches from the first line again. */
    void rewind() {
        synchronized (lines) {
            cursor = 0;
        }
    }

    /** How many lines so far hold text. */
    int count(String text) {
        synchronized (lines) {
            return (int) lines.stream().filter(l -> l.contains(text)).count();
        }
    }

    /** The screen image, through the mod's VKSHOT chat command. */
    BufferedImage shot(String name) throws Exception {
        send("say VKSHOT " + name);
        await("снимок " + name);
        // The image is read from screenshots/vk_<name>.png once the mod has reported the shot.
        return ImageIO.read(dir.resolve("screenshots").resolve("vk_" + name + ".png").toFile());
    }

    /** Distinct colours of map cell i of the screen image. */
    static int colours(BufferedImage screen, int cell) {
        Set<Integer> seen = new HashSet<>();
        // Cell i spans x from i·128 to i·128+127 over the top 128 rows.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) seen.add(screen.getRGB(cell * 128 + x, y));
        return seen.size();
    }

    @Override
    public void close() throws Exception {
        try {
            // Asks the game to quit, ignoring a failed write if its input is already closed, and
            // kills the process if it is still running after 15 s.
            send("quit");
        } catch (IOException ignored) {
        }
        if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
