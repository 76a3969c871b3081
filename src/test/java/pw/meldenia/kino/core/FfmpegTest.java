/*
 * Checks how Ffmpeg.find treats the ffmpegPath from the config. A missing file is passed over for
 * an ffmpeg found elsewhere, and so is a program that prints a version line but then hangs. A
 * working wrapper script is used as given. Ffmpeg.forget is called before every find so that each
 * call searches again.
 */
package pw.meldenia.kino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegTest {
    @TempDir
    Path dir;

    @Test
    void aConfigPathThatFailsOrHangsIsSkippedAndOneThatWorksIsUsed() throws Exception {
        KinoConfig cfg = new KinoConfig();
        cfg.ffmpegPath = dir.resolve("missing").toString();
        Ffmpeg.forget();
        String found = Ffmpeg.find(dir, cfg);
        assertNotNull(found);
        assertNotEquals(cfg.ffmpegPath, found);

        Path hangs = dir.resolve("hangs");
        // Prints a version line and then sleeps 30 s, so it is rejected for hanging rather than
        // for failing to start.
        Files.writeString(hangs, "#!/bin/sh\necho ffmpeg version 0\nexec sleep 30\n");
        Files.setPosixFilePermissions(hangs, PosixFilePermissions.fromString("rwxr-xr-x"));
        cfg.ffmpegPath = hangs.toString();
        Ffmpeg.forget();
        assertEquals(found, Ffmpeg.find(dir, cfg));

        Path wrapper = dir.resolve("my-ffmpeg");
        Files.writeString(wrapper, "#!/bin/sh\nexec " + found + " \"$@\"\n");
        Files.setPosixFilePermissions(wrapper, PosixFilePermissions.fromString("rwxr-xr-x"));
        cfg.ffmpegPath = wrapper.toString();
        Ffmpeg.forget();
        assertEquals(wrapper.toString(), Ffmpeg.find(dir, cfg));
    }
}
