/*
 * Adds a map id to each map render state, so that a later render step can tell which map it is
 * drawing.
 */
package pw.meldenia.kino.v12110.mixin;

import net.minecraft.class_10090;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import pw.meldenia.kino.v12110.KinoMapState;

/** Добавляет MapRenderState поле с id карты. */
@Mixin(class_10090.class)
public class MapRenderStateMixin implements KinoMapState {
    /**
     * Integer.MIN_VALUE marks a state whose id was never set, and it is passed to Kino.tileFor
     * like any other id.
     */
    @Unique private int voidkino$mapId = Integer.MIN_VALUE;

    @Override public int voidkino$getMapId() { return voidkino$mapId; }
    @Override public void voidkino$setMapId(int id) { voidkino$mapId = id; }
}
