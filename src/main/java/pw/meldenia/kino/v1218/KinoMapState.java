package pw.meldenia.kino.v1218;

/** Номер карты, запомненный в состоянии её отрисовки. */
public interface KinoMapState {
    /**
     * The voidkino$ prefix keeps these methods from clashing with members of the class the mixin
     * is applied to.
     */
    int voidkino$getMapId();
    void voidkino$setMapId(int id);
}
