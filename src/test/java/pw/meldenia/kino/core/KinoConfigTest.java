/*
 * Loads KinoConfig from a directory and checks three cases: the defaults when no file exists, the
 * clamping of stored values, and broken JSON. In the first two cases the file must be written back
 * with the resulting values.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KinoConfigTest {
    @TempDir
    Path dir;

    @Test
    void noFileGivesTheDefaultsWrittenOut() throws Exception {
        KinoConfig c = KinoConfig.load(dir);
        assertTrue(c.enabled);
        assertEquals(720, c.quality);
        assertEquals(60, c.maxFps);
        assertEquals(100, c.volume);
        assertEquals("", c.ffmpegPath);
        assertTrue(Files.readString(dir.resolve("voidkino.json")).contains("\"maxFps\": 60"));
    }

    @Test
    void valuesOutOfRangeAreClampedAndWrittenBack() throws Exception {
        // Each value is out of range: quality 1500 comes back as 1080, maxFps 99 as 60, volume -5
        // as 0, and a null ffmpegPath as the empty string.
        Files.writeString(dir.resolve("voidkino.json"), "{\"quality\": 1500, \"maxFps\": 99, \"volume\": -5, \"ffmpegPath\": null}");
        KinoConfig c = KinoConfig.load(dir);
        assertEquals(1080, c.quality);
        assertEquals(60, c.maxFps);
        assertEquals(0, c.volume);
        assertEquals("", c.ffmpegPath);
        String json = Files.readString(dir.resolve("voidkino.json"));
        assertTrue(json.contains("\"quality\": 1080") && json.contains("\"volume\": 0") && json.contains("\"ffmpegPath\": \"\""), json);
    }

    @Test
    void brokenJsonGivesTheDefaults() throws Exception {
        // Truncated JSON is not partly used: the quality 1080 in it is dropped for the default
        // 720.
        Files.writeString(dir.resolve("voidkino.json"), "{\"quality\": 1080, ");
        KinoConfig c = KinoConfig.load(dir);
        assertEquals(720, c.quality);
        assertEquals(100, c.volume);
    }
}
