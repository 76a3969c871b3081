/*
 * Checks the version-to-module table in Versions, and that KinoMixinPlugin accepts only the mixins
 * of the running version's module.
 */
package pw.meldenia.kino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class VersionsTest {
    private static final List<String> MODULES = List.of("v1211", "v1214", "v1215", "v1218", "v12110", "v12111");

    @Test
    void eachModuleHasItsVersionsAndAnUnlistedOneHasNone() {
        // A module also covers versions between the named ones: 1.21.3 maps to v1214 and 1.21.7 to
        // v1218. 1.21.12, beyond the list, gets no module.
        assertEquals("v1211", Versions.moduleFor("1.21.1"));
        assertEquals("v1214", Versions.moduleFor("1.21.3"));
        assertEquals("v1215", Versions.moduleFor("1.21.5"));
        assertEquals("v1218", Versions.moduleFor("1.21.7"));
        assertEquals("v12110", Versions.moduleFor("1.21.10"));
        assertEquals("v12111", Versions.moduleFor("1.21.11"));
        assertNull(Versions.moduleFor("1.21.12"));
    }

    @Test
    void onlyTheRunningVersionsMixinsApply() {
        assertEquals(List.of("v1214"), applied("1.21.4"));
        assertEquals(List.of(), applied("1.20.1"));
    }

    /**
     * Sets the running game version through a FabricLoader built for it. It then asks the plugin
     * about a same-named mixin in every module and returns the modules it accepts.
     */
    private static List<String> applied(String version) {
        new FabricLoader(Path.of("."), Map.of("minecraft", version));
        KinoMixinPlugin plugin = new KinoMixinPlugin();
        List<String> out = new ArrayList<>();
        for (String module : MODULES) {
            if (plugin.shouldApplyMixin("net.minecraft.class_330", "pw.meldenia.kino." + module + ".mixin.MapRendererMixin")) {
                out.add(module);
            }
        }
        return out;
    }
}
