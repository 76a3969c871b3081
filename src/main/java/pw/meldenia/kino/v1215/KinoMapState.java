package pw.meldenia.kino.v1215;

/** Несёт id карты в MapRenderState. */
public interface KinoMapState {
    /**
     * The voidkino$ prefix keeps these from clashing with the target class's own members.
     */
    int voidkino$getMapId();
    void voidkino$setMapId(int id);
}
