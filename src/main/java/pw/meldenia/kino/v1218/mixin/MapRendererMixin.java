package pw.meldenia.kino.v1218.mixin;

import net.minecraft.class_10090;
import net.minecraft.class_1921;
import net.minecraft.class_22;
import net.minecraft.class_2960;
import net.minecraft.class_330;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9209;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.meldenia.kino.core.Kino;
import pw.meldenia.kino.core.Tile;
import pw.meldenia.kino.v1218.KinoMapState;

/**
 * Two-part draw: capture the map id during extraction, then, at draw time, replace
 * the whole map with its video tile when one is assigned to that map.
 */
@Mixin(class_330.class)
public class MapRendererMixin {

    /** Remember which map this render-state was extracted for. */
    @Inject(
            method = "method_62230",
            at = @At("HEAD")
    )
    private void voidkino$rememberId(class_9209 mapId, class_22 data,
                                     class_10090 state, CallbackInfo ci) {
        ((KinoMapState) state).voidkino$setMapId(mapId.comp_2315());
    }

    /** Draw the video tile in place of the map when one is assigned to it. */
    @Inject(
            method = "method_1773",
            at = @At("HEAD"),
            cancellable = true
    )
    private void voidkino$drawVideo(class_10090 state, class_4587 poseStack,
                                    class_4597 buffers, boolean onFrame,
                                    int light, CallbackInfo ci) {
        // A state that never went through extraction reports Integer.MIN_VALUE here. A null tile
        // returns early and leaves the vanilla map drawing intact.
        Tile tile = Kino.tileFor(((KinoMapState) state).voidkino$getMapId());
        if (tile == null) {
            return;
        }
        // The pattern match also rejects null, so without a class_2960 texture the vanilla map is
        // drawn instead.
        if (!(Kino.textureId() instanceof class_2960 texture)) {
            return;
        }

        // Quad covering the map's 128x128 area at z = -0.01.
        Matrix4f m = poseStack.method_23760().method_23761();
        class_4588 vc = buffers.getBuffer(class_1921.method_23028(texture));
        // 0xF0 in each 16-bit half is light level 15 shifted left by 4, so the video ignores world
        // lighting.
        int full = 0x00F000F0; // full block and sky light, packed
        // Corners run (0,128), (128,128), (128,0), (0,0). u0/u1 follow x and v0/v1 follow y, with
        // the same colour and light on all four.
        vc.method_22918(m, 0f, 128f, -0.01f).method_39415(-1).method_22913(tile.u0(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128f, 128f, -0.01f).method_39415(-1).method_22913(tile.u1(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128f, 0f, -0.01f).method_39415(-1).method_22913(tile.u1(), tile.v0()).method_60803(full);
        vc.method_22918(m, 0f, 0f, -0.01f).method_39415(-1).method_22913(tile.u0(), tile.v0()).method_60803(full);

        // Skip the vanilla map drawing, decorations included.
        ci.cancel();
    }
}
