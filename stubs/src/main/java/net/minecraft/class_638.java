package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Stand-in for Minecraft's client world: map data by id, for VoidKino's build and the stand-in game (stubs/). */
public class class_638 {
    private final Map<Integer, class_22> maps = new ConcurrentSkipListMap<>();
    private final class_5321 key = new class_5321("minecraft:overworld");

    public class_22 method_17891(class_9209 id) { return maps.get(id.comp_2315()); }

    public void method_47437(class_9209 id, class_22 data) { maps.put(id.comp_2315(), data); }

    public class_5321 method_27983() { return key; }

    /** Map data by id, in id order. */
    public Map<Integer, class_22> maps() { return maps; }
}
