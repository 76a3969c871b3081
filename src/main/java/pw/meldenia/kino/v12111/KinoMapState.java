package pw.meldenia.kino.v12111;

/** Id карты, добавленный в состояние рендера карты. */
public interface KinoMapState {
    /**
     * MapRenderStateMixin implements this on the render state; callers cast the state to reach it.
     */
    int voidkino$getMapId();
    void voidkino$setMapId(int id);
}
