package pw.meldenia.kino.v1214;

/** Mixin-интерфейс: связывает рендер-состояние карты с её id. */
public interface KinoMapState {
    /**
     * Implemented by a mixin on the map render state.
     */
    int voidkino$getMapId();
    void voidkino$setMapId(int id);
}
