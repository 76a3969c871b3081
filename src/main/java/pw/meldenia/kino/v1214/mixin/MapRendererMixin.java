/*
 * Replaces the normal map drawing with one textured quad cut from the shared video texture. The
 * first hook copies each map's integer id into its render state through KinoMapState. The second
 * reads that id back at draw time and asks Kino for the matching Tile. It cancels the normal draw
 * only when both a tile and a class_2960 texture id are available. The state therefore has to pass
 * through method_62230 before method_1773; otherwise the id stays at Integer.MIN_VALUE.
 */
package pw.meldenia.kino.v1214.mixin;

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
import pw.meldenia.kino.v1214.KinoMapState;

@Mixin(class_330.class)
public class MapRendererMixin {

    // Запоминаем id карты у её состояния: отсюда рендерер узнаёт плитку.
    @Inject(method = "method_62230", at = @At("HEAD"))
    private void voidkino$rememberId(class_9209 mapId, class_22 data, class_10090 state, CallbackInfo ci) {
        ((KinoMapState) state).voidkino$setMapId(mapId.comp_2315());
    }

    // Вместо обычной карты рисуем один квад с UV своей плитки из видеотекстуры.
    @Inject(method = "method_1773", at = @At("HEAD"), cancellable = true)
    private void voidkino$drawVideo(class_10090 state, class_4587 poseStack, class_4597 buffers,
                                    boolean onFrame, int light, CallbackInfo ci) {
        Tile tile = Kino.tileFor(((KinoMapState) state).voidkino$getMapId());
        // When there is no tile, or no texture id of the right type, ci is left uncancelled and
        // the map is drawn as usual.
        if (tile == null) return;
        if (!(Kino.textureId() instanceof class_2960 id)) return;

        Matrix4f m = poseStack.method_23760().method_23761();
        class_4588 vc = buffers.getBuffer(class_1921.method_23028(id));
        int full = 0x00f000f0; // полная яркость: кадр не зависит от освещения мира
        // Квад 128×128 в плоскости карты со сдвигом z = -0.01.
        vc.method_22918(m, 0f, 128f, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u0(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128f, 128f, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u1(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128f, 0f, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u1(), tile.v0()).method_60803(full);
        vc.method_22918(m, 0f, 0f, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u0(), tile.v0()).method_60803(full);
        // Cancelling only after all four vertices are in the buffer keeps the original map body
        // from drawing over the video quad.
        ci.cancel();
    }
}
