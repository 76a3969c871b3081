package pw.meldenia.kino.v1218.mixin;

import net.minecraft.class_10090;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import pw.meldenia.kino.v1218.KinoMapState;

/** Carries the map id the state was extracted for onto the render state. */
@Mixin(class_10090.class)
public class MapRenderStateMixin implements KinoMapState {

    /**
     * Stays Integer.MIN_VALUE until voidkino$setMapId runs on this state, and the getter then
     * returns that value.
     */
    @Unique
    private int voidkino$mapId = Integer.MIN_VALUE;

    @Override
    public int voidkino$getMapId() {
        return voidkino$mapId;
    }

    @Override
    public void voidkino$setMapId(int id) {
        this.voidkino$mapId = id;
    }
}
