/*
 * Adds a map number to every class_10090 through KinoMapState. MapRendererMixin writes the number
 * while the state is filled and reads it back when the state is drawn.
 */
package pw.meldenia.kino.v1215.mixin;

import net.minecraft.class_10090;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import pw.meldenia.kino.v1215.KinoMapState;

/** Носитель номера карты внутри снимка карты (см. {@link KinoMapState}). */
@Mixin(class_10090.class)
public class MapRenderStateMixin implements KinoMapState {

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
