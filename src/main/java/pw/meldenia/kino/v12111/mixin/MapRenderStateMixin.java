package pw.meldenia.kino.v12111.mixin;

import net.minecraft.class_10090;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import pw.meldenia.kino.v12111.KinoMapState;

/** Stores the map id on the map state (set at extract time). */
@Mixin(class_10090.class)
public class MapRenderStateMixin implements KinoMapState {

    /**
     * Integer.MIN_VALUE marks a state whose map id was never set. It stays that way until
     * voidkino$setMapId runs.
     */
    @Unique
    private int voidkino$mapId = Integer.MIN_VALUE;

    @Override
    public int voidkino$getMapId() { return voidkino$mapId; }

    @Override
    public void voidkino$setMapId(int id) { voidkino$mapId = id; }
}
