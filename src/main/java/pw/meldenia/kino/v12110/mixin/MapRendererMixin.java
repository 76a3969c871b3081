/*
 * Replaces the drawing of chosen maps with a quad cut from the shared video texture. The extract
 * hook copies each map's numeric id into its render state through KinoMapState. The render hook
 * later reads that id back and asks Kino for a Tile, so extraction has to run on a state before it
 * is rendered for the id to mean anything. Maps without a tile, or frames whose texture id is not
 * a class_2960, fall through to vanilla drawing.
 */
package pw.meldenia.kino.v12110.mixin;

import net.minecraft.class_10090;
import net.minecraft.class_11659;
import net.minecraft.class_1921;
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
import pw.meldenia.kino.v12110.KinoMapState;

@Mixin(class_330.class)
public class MapRendererMixin {

    /** extract: запоминаем id карты в её MapRenderState. */
    @Inject(method = "method_62230", at = @At("HEAD"))
    private void voidkino$rememberId(class_9209 mapId, class_22 data, class_10090 state, CallbackInfo ci) {
        ((KinoMapState) state).voidkino$setMapId(mapId.comp_2315());
    }

    /** render: если эта карта — наша, рисуем видео вместо карты. */
    @Inject(method = "method_1773", at = @At("HEAD"), cancellable = true)
    private void voidkino$drawVideo(class_10090 state, class_4587 poseStack,
                                   class_11659 collector, boolean onFrame, int light, CallbackInfo ci) {
        Tile tile = Kino.tileFor(((KinoMapState) state).voidkino$getMapId());
        if (tile == null) return; // не наша карта — рисует ванильный рендерер
        // Kino.textureId() is loosely typed. The pattern match checks and casts it in one step,
        // and any other value, null included, leaves the vanilla map in place.
        if (!(Kino.textureId() instanceof class_2960 textureId)) return;

        // 128 units span the full map face, so the quad covers 0 to 128 on both axes.
        float size = 128.0F;
        int fullbright = 15728880; // LightTexture.FULL_BRIGHT
        // Each vertex is opaque white, which leaves the texture colours as they are, and carries
        // full-bright light instead of the light argument. The y=size edge takes v1 and the y=0
        // edge takes v0, so the tile's v range runs across the map in the same direction as the
        // quad.
        collector.method_73483(poseStack, class_1921.method_23028(textureId), (pose, vc) -> {
            vc.method_56824(pose, 0.0F, size, -0.01F).method_39415(0xFFFFFFFF).method_22913(tile.u0(), tile.v1()).method_60803(fullbright);
            vc.method_56824(pose, size, size, -0.01F).method_39415(0xFFFFFFFF).method_22913(tile.u1(), tile.v1()).method_60803(fullbright);
            vc.method_56824(pose, size, 0.0F, -0.01F).method_39415(0xFFFFFFFF).method_22913(tile.u1(), tile.v0()).method_60803(fullbright);
            vc.method_56824(pose, 0.0F, 0.0F, -0.01F).method_39415(0xFFFFFFFF).method_22913(tile.u0(), tile.v0()).method_60803(fullbright);
        });
        // Ванильная карта под видео не рисуется.
        ci.cancel();
    }
}
