/*
 * Links two class_330 methods through the map number stored on class_10090. method_62230 copies
 * the class_9209 number into the state it fills, and method_1773 later reads it. When Kino.tileFor
 * returns a tile for that number and a frame texture exists, the drawing method queues a single
 * textured quad over the 0..128 map square and cancels the normal drawing. In every other case the
 * original method runs untouched.
 */
package pw.meldenia.kino.v1215.mixin;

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
import pw.meldenia.kino.v1215.KinoMapState;

/**
 * Запоминаем номер карты в снимке и на отрисовке подставляем кадр
 * вместо картинки карты.
 */
@Mixin(class_330.class)
public class MapRendererMixin {

    @Inject(method = "method_62230", at = @At("HEAD"))
    private void voidkino$rememberId(
            class_9209 mapId, class_22 data, class_10090 result, CallbackInfo ci) {
        ((KinoMapState) result).voidkino$setMapId(mapId.comp_2315());
    }

    @Inject(method = "method_1773", at = @At("HEAD"), cancellable = true)
    private void voidkino$drawVideo(
            class_10090 state, class_4587 poseStack, class_4597 buffers,
            boolean onFrame, int light, CallbackInfo ci) {
        Tile tile = Kino.tileFor(((KinoMapState) state).voidkino$getMapId());
        if (tile == null) return; // не наша карта — рисуем обычно

        // textureId() is typed as Object, so this pattern check rejects both null and any value
        // that is not a class_2960.
        if (!(Kino.textureId() instanceof class_2960 texture)) return; // текстуры кадра нет — рисуем обычную карту

        Matrix4f m = poseStack.method_23760().method_23761();
        class_4588 vc = buffers.getBuffer(class_1921.method_23028(texture));
        int full = 0xF000F0; // полная яркость
        // The corners go (0,128), (128,128), (128,0), (0,0), and each gets the matching corner of
        // the tile's u0..u1 by v0..v1 rectangle, so v1 pairs with y = 128. The z of -0.01 sets the
        // quad slightly off the map plane.
        vc.method_22918(m, 0, 128, -0.01f).method_39415(-1).method_22913(tile.u0(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128, 128, -0.01f).method_39415(-1).method_22913(tile.u1(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128, 0, -0.01f).method_39415(-1).method_22913(tile.u1(), tile.v0()).method_60803(full);
        vc.method_22918(m, 0, 0, -0.01f).method_39415(-1).method_22913(tile.u0(), tile.v0()).method_60803(full);
        // The cancel comes only after all four vertices are queued, and it stops the rest of
        // method_1773 for this state.
        ci.cancel();
    }
}
