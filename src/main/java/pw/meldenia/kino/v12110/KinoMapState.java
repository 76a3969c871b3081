/*
 * Accessor pair for reading and setting a stored map id.
 */
package pw.meldenia.kino.v12110;

public interface KinoMapState {
    int voidkino$getMapId();
    void voidkino$setMapId(int mapId);
}
