package pw.meldenia.kino.v1211.mixin;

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

/**
 * Рисуем кадр вместо карты, если карта — часть экрана кино и текстура готова; иначе карта
 * рисуется как обычно.
 */
@Mixin(class_330.class)
public class MapRendererMixin {
    @Inject(method = "method_1773", at = @At("HEAD"), cancellable = true)
    private void voidkino$drawVideo(class_4587 poseStack, class_4597 buffers,
                                    class_9209 mapId, class_22 data, boolean onFrame, int light,
                                    CallbackInfo ci) {
        Tile tile = Kino.tileFor(mapId.comp_2315());     // наш экран или нет?
        if (tile == null) {
            return;                              // нет — обычная отрисовка карты
        }
        // With no texture yet, return without cancelling so the ordinary map is drawn.
        if (!(Kino.textureId() instanceof class_2960 texId)) {
            return;
        }
        // The pose matrix places the quad in the map's own coordinates, 0 to 128 on each axis.
        Matrix4f m = poseStack.method_23760().method_23761();
        class_4588 vc = buffers.getBuffer(class_1921.method_23028(texId));
        int full = 0x00F000F0;
        // Ручной квад 128x128 в плоскости карты (z=-0.01 — чуть вглубь), UV из кадра плитки,
        // полная яркость.
        vc.method_22918(m, 0, 128, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u0(), tile.v1()).method_60803(full);
        // Corners go around the square with v0 at y=0 and v1 at y=128, so the tile's top row lands
        // at y=0.
        vc.method_22918(m, 128, 128, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u1(), tile.v1()).method_60803(full);
        vc.method_22918(m, 128, 0, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u1(), tile.v0()).method_60803(full);
        vc.method_22918(m, 0, 0, -0.01f).method_39415(0xFFFFFFFF).method_22913(tile.u0(), tile.v0()).method_60803(full);
        // Cancel only after all four vertices are written; every earlier return leaves vanilla
        // drawing untouched.
        ci.cancel();
    }
}
