/*
 * Pairs two injections on the map renderer: method_62230 stores the map id into the render state
 * through KinoMapState, and method_1773 later reads it back to draw a video quad in place of the
 * map. The id has to be stored before drawing; a state never passed through method_62230 keeps
 * Integer.MIN_VALUE.
 */
package pw.meldenia.kino.v12111.mixin;

import net.minecraft.class_10090;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_22;
import net.minecraft.class_2960;
import net.minecraft.class_330;
import net.minecraft.class_4587;
import net.minecraft.class_9209;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;
import pw.meldenia.kino.core.Tile;
import pw.meldenia.kino.v12111.KinoMapState;

/** Recognizes a kinoscreen map at extract time and draws the video quad instead. */
@Mixin(class_330.class)
public class MapRendererMixin {

    /** Remember which map this MapRenderState is for. */
    @Inject(method = "method_62230", at = @At("HEAD"))
    private void voidkino$rememberId(class_9209 mapId, class_22 data, class_10090 state,
                                     CallbackInfo ci) {
        ((KinoMapState) state).voidkino$setMapId(mapId.comp_2315());
    }

    /**
     * Draw the video quad from the MapRenderState; for regular maps the original still runs.
     * The quad is submitted through the collector with an explicit render layer.
     */
    @Inject(method = "method_1773", at = @At("HEAD"), cancellable = true)
    private void voidkino$drawVideo(class_10090 state, class_4587 pose,
                                    class_11659 collector, boolean staticLight, int light,
                                    CallbackInfo ci) {
        // A null tile leaves ci uncancelled, so the original map draw runs.
        Tile tile = Kino.tileFor(((KinoMapState) state).voidkino$getMapId());
        if (tile == null) return;

        // The pattern fails both on null and on an id of another type, again falling back to the
        // normal map.
        if (!(Kino.textureId() instanceof class_2960 id)) return;

        collector.method_73483(pose, class_12249.method_76022(id), (entry, buffer) -> {
            // One light value is used for every vertex, so the light argument passed in is
            // ignored.
            final int full = 0x00F000F0;
            // Corners run (0,128), (128,128), (128,0), (0,0) with UVs (u0,v1), (u1,v1), (u1,v0),
            // (u0,v0), so y 0 takes v0 and y 128 takes v1, all at z -0.01.
            buffer.method_56824(entry, 0f, 128f, -0.01f).method_39415(0xFFFFFFFF)
                    .method_22913(tile.u0(), tile.v1()).method_60803(full);
            buffer.method_56824(entry, 128f, 128f, -0.01f).method_39415(0xFFFFFFFF)
                    .method_22913(tile.u1(), tile.v1()).method_60803(full);
            buffer.method_56824(entry, 128f, 0f, -0.01f).method_39415(0xFFFFFFFF)
                    .method_22913(tile.u1(), tile.v0()).method_60803(full);
            buffer.method_56824(entry, 0f, 0f, -0.01f).method_39415(0xFFFFFFFF)
                    .method_22913(tile.u0(), tile.v0()).method_60803(full);
        });

        // Cancelling only after the submit keeps the map's own contents from drawing as well.
        ci.cancel();
    }
}
