/*
 * End-to-end tests that start the game with the mod as a separate process through StandIn, type
 * console and chat commands into it, and check the lines it prints, the config file it writes and
 * the screenshots it takes. Each test opens its own StandIn in try-with-resources, so the process
 * is told to quit even when an assertion fails, and the @TempDir serves as the game directory.
 */
package pw.meldenia.kino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs of shared/JOBS.md, through the stand-in game and server. */
class JobsTest {
    @TempDir
    Path dir;

    @Test
    void load() throws Exception {
        // On 1.21.4 exactly three mixins apply, and the unfiltered count matching the filtered one
        // shows that all of them come from the v1214 module.
        try (StandIn game = new StandIn(dir.resolve("a"), "1.21.4")) {
            assertEquals(3, game.count("[GAME] mixin pw.meldenia.kino.v1214.mixin."));
            assertEquals(3, game.count("[GAME] mixin "));
            // rewind lets await find the mod's ready line even if it arrived before "[GAME]
            // ready", which the constructor has already waited past.
            game.rewind();
            game.await("VoidKino 1.0.0 для Minecraft 1.21.4 готов");
        }
        // On an unsupported version no mixin applies and no /kinomod command exists. After 2.5 s
        // of waiting, still no HELLO has reached the server.
        try (StandIn game = new StandIn(dir.resolve("b"), "1.20.1")) {
            game.rewind();
            game.await("версия игры 1.20.1 не поддерживается");
            assertEquals(0, game.count("[GAME] mixin "));
            game.send("/kinomod");
            game.await("[CHAT] Unknown or incomplete command");
            Thread.sleep(2500);
            assertEquals(0, game.count("[SERVER] HELLO"));
        }
    }

    @Test
    void settings() throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config"));
        // An old cache entry that must be gone once the game has started.
        Files.createDirectories(game.resolve("voidkino/cache/m1-old"));
        // Each value is out of range: quality 900 is expected back as 720, maxFps 5 as 10 and
        // volume 500 as 200. The missing enabled and ffmpegPath keys must be written with their
        // defaults.
        Files.writeString(game.resolve("config/voidkino.json"), "{\"quality\": 900, \"maxFps\": 5, \"volume\": 500}");
        try (StandIn g = new StandIn(game, "1.21.11")) {
            String json = Files.readString(game.resolve("config/voidkino.json"));
            assertTrue(json.contains("\"quality\": 720") && json.contains("\"maxFps\": 10")
                    && json.contains("\"volume\": 200") && json.contains("\"enabled\": true")
                    && json.contains("\"ffmpegPath\": \"\""), json);
            assertFalse(Files.exists(game.resolve("voidkino/cache")));
        }
    }

    @Test
    void ffmpegFromTheConfigIsSkippedWhenItFails() throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config"));
        // A path that cannot run: the mod must log that it skips it, find another ffmpeg and
        // report that same one in /kinomod.
        Files.writeString(game.resolve("config/voidkino.json"), "{\"ffmpegPath\": \"/nowhere/ffmpeg\"}");
        try (StandIn g = new StandIn(game, "1.21.11")) {
            g.rewind();
            g.await("ffmpegPath из config/voidkino.json не запускается: /nowhere/ffmpeg");
            // The path found is the log line's text after "ffmpeg: ", and the chat line must end
            // with it.
            String found = g.await("VoidKino - ffmpeg: /").replaceAll(".*ffmpeg: ", "");
            g.send("/kinomod");
            assertTrue(g.await("[CHAT] §7ffmpeg:").endsWith(found));
        }
    }

    @Test
    void handshake() throws Exception {
        try (StandIn g = new StandIn(dir, "1.21.8")) {
            // The HELLO carries the game version and the quality 720 among its fields.
            g.await("[SERVER] HELLO 1 1.0.0 1.21.8 720 1");
            g.await("сервер «stand-in» поддерживает HD-кино (кусок 64 КБ)");
            g.send("/kinomod");
            g.await("поддерживает HD (stand-in)");
            // After the server's answer the mod must not repeat its HELLO: 4.5 s later there is
            // still only one.
            Thread.sleep(4500);
            assertEquals(1, g.count("[SERVER] HELLO"));
        }
    }

    /** Job 5 on every module: the film's tiles drawn in place of the screen's maps. */
    @ParameterizedTest
    @ValueSource(strings = {"1.21.1", "1.21.4", "1.21.5", "1.21.8", "1.21.10", "1.21.11"})
    void show(String version) throws Exception {
        Path clip = StandIn.clip(dir, 20);
        try (StandIn g = new StandIn(dir, version)) {
            g.await("[SERVER] HELLO");
            g.send("play " + clip + " 2x1");
            // The shot is taken only after the session has reported state 1 and then state 2.
            g.await("[SERVER] STATUS 1 1");
            g.await("[SERVER] STATUS 1 2");
            BufferedImage screen = g.shot("show");
            // The 2x1 screen is two 128-pixel map cells side by side, hence the width 256.
            assertEquals(256, screen.getWidth());
            // Each cell must show more than 8 colours. The left cell at x 10 and x 100 must not
            // match the right cell 128 pixels over at both points, so the cells hold different
            // tiles rather than one image twice.
            assertTrue(StandIn.colours(screen, 0) > 8 && StandIn.colours(screen, 1) > 8);
            assertFalse(screen.getRGB(10, 64) == screen.getRGB(138, 64) && screen.getRGB(100, 100) == screen.getRGB(228, 100));
            // A second play starts session 2, which must also reach state 2.
            g.send("play " + clip + " 2x1");
            g.await("[SERVER] STATUS 2 2");
        }
    }

    @Test
    void sync() throws Exception {
        Path clip = StandIn.clip(dir, 30);
        try (StandIn g = new StandIn(dir, "1.21.11")) {
            g.send("play " + clip + " 1x1");
            g.await("[SERVER] STATUS 1 2");
            g.send("pause");
            g.await("состояние PAUSED");
            // The seek happens while paused. After resume and 1 s, the reported position must lie
            // between 20 and 23 s, which leaves room for command and reporting delay.
            g.send("seek 20");
            g.await("фрагмент с 20.00 с");
            g.send("resume");
            g.await("состояние PLAYING");
            Thread.sleep(1000);
            g.send("/kinomod");
            // The number is taken from the "позиция <n> с" part of the /kinomod output.
            double pos = Double.parseDouble(g.await("позиция ").replaceAll(".*позиция ([0-9.]+) с.*", "$1"));
            assertTrue(pos > 20 && pos < 23, "position " + pos);
        }
    }

    @Test
    void endKeepsTheFilmAndLeavingDropsIt() throws Exception {
        Path clip = StandIn.clip(dir, 20);
        try (StandIn g = new StandIn(dir, "1.21.11")) {
            g.send("play " + clip + " 1x1");
            g.await("[SERVER] STATUS 1 2");
            // After stop, /kinomod must report that nothing is showing. The screen's centre pixel
            // must be the fixed colour 0xD6C9A6, with alpha masked off.
            g.send("stop");
            Thread.sleep(1000);
            g.send("/kinomod");
            g.await("ничего не показывают");
            assertEquals(0xD6C9A6, g.shot("ended").getRGB(64, 64) & 0xFFFFFF);
            // Playing the same clip again must reuse the already downloaded file.
            g.send("play " + clip + " 1x1");
            g.await("беру уже скачанное");
            g.await("[SERVER] STATUS 2 2");
            g.send("stop");
            // Leaving the world must empty the cache directory, and the 500 ms pause gives the mod
            // time to do so.
            g.send("leave");
            g.await("[GAME] left");
            Thread.sleep(500);
            try (var cache = Files.list(dir.resolve("voidkino/cache"))) {
                assertEquals(0, cache.count());
            }
        }
    }

    @Test
    void kinomod() throws Exception {
        Path clip = StandIn.clip(dir, 20);
        try (StandIn g = new StandIn(dir, "1.21.5")) {
            g.send("play " + clip + " 1x1");
            g.await("[SERVER] STATUS 1 2");
            // The command's own bounds reject 5000 and 201 with the integer error message, so
            // these values never reach the settings.
            g.send("/kinomod quality 5000");
            g.await("[CHAT] Integer must not be more than 2160, found 5000");
            g.send("/kinomod volume 201");
            g.await("[CHAT] Integer must not be more than 200, found 201");
            g.send("/kinomod volume 50");
            g.await("громкость кино: 50%");
            // Turning the mod off reports state 0 for session 1, with the reason.
            g.send("/kinomod off");
            g.await("[SERVER] STATUS 1 0 выключено игроком");
            g.send("/kinomod on");
            // Quality 1000 is taken as 1080p and announced to the server in a new HELLO. Both the
            // quality and the volume of 50 must then be saved in the config file.
            g.send("/kinomod quality 1000");
            g.await("качество: 1080p");
            g.await("[SERVER] HELLO 1 1.0.0 1.21.5 1080 1");
            String json = Files.readString(dir.resolve("config/voidkino.json"));
            assertTrue(json.contains("\"quality\": 1080") && json.contains("\"volume\": 50"), json);
        }
    }

    @Test
    void chatCommands() throws Exception {
        try (StandIn g = new StandIn(dir, "1.21.11")) {
            // VKSTATUS must print the mod's status line, and VKQUIT must make the game quit.
            g.send("say VKSTATUS");
            g.await("[status] [Кино] VoidKino 1.0.0: включён");
            g.send("say VKQUIT");
            g.await("[GAME] quit");
        }
    }
}
