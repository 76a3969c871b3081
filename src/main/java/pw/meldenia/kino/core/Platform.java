package pw.meldenia.kino.core;

import java.nio.file.Path;

/** Граница между ядром и загрузчиком: всё, что ядру нужно от игры. */
public interface Platform {

    /**
     * Only core and JDK types cross this boundary, so the core needs no game classes to compile.
     */
    String mcVersion();

    String modVersion();

    Path gameDir();

    void install(Kino kino);

    /** Отправить пакет на сервер. */
    void sendToServer(byte[] data);

    void chat(String text);

    /** Позиция глаз игрока. */
    double[] eyePos();

    /** Громкость пластинок из настроек. */
    float recordsVolume();

    /** Запросить данные карт по их id. */
    void ensureMapData(int[] mapIds);

    VideoTexture createVideoTexture(int width, int height);

    void runOnRenderThread(Runnable task);

    int fps();
}
