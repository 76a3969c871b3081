package pw.meldenia.kino.v1214.mixin;

import net.minecraft.class_10090;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import pw.meldenia.kino.v1214.KinoMapState;

/** Несёт id карты в MapRenderState, чтобы рендерер знал, какой плитке кадр. */
@Mixin(class_10090.class)
public class MapRenderStateMixin implements KinoMapState {
    /**
     * Integer.MIN_VALUE marks a state whose id was never set; it is still passed to Kino.tileFor
     * like any other id.
     */
    @Unique private int voidkino$mapId = Integer.MIN_VALUE;

    @Override public int voidkino$getMapId() { return voidkino$mapId; }
    @Override public void voidkino$setMapId(int id) { voidkino$mapId = id; }
}
