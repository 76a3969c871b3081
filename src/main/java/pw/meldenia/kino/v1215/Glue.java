/*
 * Connects the Kino core to the Fabric client by implementing Platform. install registers the
 * KinoPayload type in both directions. It then forwards received payloads, join, disconnect,
 * end-of-tick and the kinomod client command to the core. In dev builds, game and chat messages
 * also feed devCommand. The remaining methods answer the core's queries and run its requests
 * through the client object from class_310.method_1551(). createVideoTexture names each new
 * texture from a counter shared across instances.
 */
package pw.meldenia.kino.v1215;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_155;
import net.minecraft.class_22;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3419;
import net.minecraft.class_638;
import net.minecraft.class_9209;

import pw.meldenia.kino.core.Kino;
import pw.meldenia.kino.core.Log;
import pw.meldenia.kino.core.Platform;
import pw.meldenia.kino.core.VideoTexture;

/** Связка ядра с Minecraft. */
public final class Glue implements Platform {

    /**
     * Static, so it is shared by every Glue instance. incrementAndGet yields 1, 2, 3 and so on,
     * giving each texture a distinct path: the second call produces video/2.
     */
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    @Override public String mcVersion() { return class_155.method_16673().method_48019(); }

    /**
     * Returns "?" when no mod container named voidkino is found.
     */
    @Override public String modVersion() {
        return FabricLoader.getInstance().getModContainer("voidkino")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    @Override public Path gameDir() { return FabricLoader.getInstance().getGameDir(); }

    @Override
    public void install(Kino kino) {
        // The same type and codec are registered for server-to-client and client-to-server
        // traffic, so one record carries the core's bytes both ways. sendToServer relies on this
        // registration.
        PayloadTypeRegistry.playS2C().register(KinoPayload.TYPE, KinoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(KinoPayload.TYPE, KinoPayload.CODEC);

        // Only the raw byte array reaches the core; interpreting it is left to Kino.onPayload.
        ClientPlayNetworking.registerGlobalReceiver(KinoPayload.TYPE,
                (payload, context) -> kino.onPayload(payload.data()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> kino.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> kino.onDisconnect());
        ClientTickEvents.END_CLIENT_TICK.register(client -> kino.onTick());
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess)
                -> registerCommand(dispatcher, kino));
        // Dev-хуки для авто-проверки: сигналы приходят чатом.
        if (Kino.DEV) {
            // Both the game and the chat channel are routed to devCommand, so a marker works
            // whichever channel delivers it.
            ClientReceiveMessageEvents.GAME.register(
                    (msg, overlay) -> devCommand(kino, msg.getString()));
            ClientReceiveMessageEvents.CHAT.register(
                    (msg, signed, sender, p, t) -> devCommand(kino, msg.getString()));
        }
    }

    /** Команды авто-проверки (только в dev-сборке). */
    private static void devCommand(Kino kino, String text) {
        // Markers are found anywhere in the text, so a sender prefix does not hide them. For
        // "VKSHOT  a/b.c ", the text after the 7-character marker is trimmed to "a/b.c" and
        // filtered to "abc", giving vk_abc.png. An empty remainder gives vk_.png.
        int i = text.indexOf("VKSHOT ");
        if (i >= 0) {
            String n = text.substring(i + 7).trim().replaceAll("[^A-Za-z0-9_-]", "");
            class_310 mc = class_310.method_1551();
            // The callback logs the filtered name, not the raw text.
            class_318.method_22690(mc.field_1697, "vk_" + n + ".png",
                    mc.method_1522(), t -> Log.info("снимок " + n));
        }
        // Each of the three markers is checked independently, so one message can trigger several
        // actions.
        if (text.contains("VKQUIT")) class_310.method_1551().method_1592();
        // Each § and the character after it are removed before logging, so "§aon" is logged as
        // "on".
        if (text.contains("VKSTATUS"))
            for (String s : kino.statusLines()) Log.info("[status] " + s.replaceAll("§.", ""));
    }

    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> d, Kino kino) {
        // With no argument, kinomod sends every status line as feedback. on and off toggle the
        // core. quality and volume take integers that Brigadier confines to 360–2160 and 0–200
        // before the core's setter runs. Every branch returns 1.
        d.register(ClientCommandManager.literal("kinomod")
                .executes(ctx -> {
                    for (String l : kino.statusLines())
                        ctx.getSource().sendFeedback(class_2561.method_43470(l));
                    return 1;
                })
                .then(ClientCommandManager.literal("on").executes(ctx -> {
                    kino.setEnabled(true);
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §aHD-кино включено"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("off").executes(ctx -> {
                    kino.setEnabled(false);
                    ctx.getSource().sendFeedback(class_2561.method_43470(
                            "§6[Кино] §eHD-кино выключено — экран будет обычным, из карт"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("quality")
                        .then(ClientCommandManager.argument("p", IntegerArgumentType.integer(360, 2160))
                                .executes(ctx -> {
                                    // The reply reads kino.config().quality after setQuality, so
                                    // it reports the value the core stored rather than the typed
                                    // number.
                                    kino.setQuality(IntegerArgumentType.getInteger(ctx, "p"));
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§6[Кино] §fкачество: " + kino.config().quality + "p"));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("volume")
                        .then(ClientCommandManager.argument("v", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    // As with quality, the message shows kino.config().volume as
                                    // read back after setVolume.
                                    kino.setVolume(IntegerArgumentType.getInteger(ctx, "v"));
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§6[Кино] §fгромкость кино: " + kino.config().volume + "%"));
                                    return 1;
                                }))));
    }

    @Override
    public void sendToServer(byte[] data) {
        try {
            // Nothing is sent while method_1562() returns null. A RuntimeException from the send
            // is logged at debug level and not passed to the caller.
            if (class_310.method_1551().method_1562() != null) {
                ClientPlayNetworking.send(new KinoPayload(data));
            }
        } catch (RuntimeException e) {
            Log.debug("не отправил пакет кино: " + e);
        }
    }

    @Override
    public void chat(String message) {
        class_310 mc = class_310.method_1551();
        // The null check on field_1724 runs inside the queued task, when it executes, so a message
        // arriving while that field is null is dropped.
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(message), false);
            }
        });
    }

    @Override
    public double[] eyePos() {
        class_310 mc = class_310.method_1551();
        // Returns null while field_1724 is null. Otherwise it returns a new three-element array of
        // the vector's components, in the order field_1352, field_1351, field_1350.
        if (mc.field_1724 == null) return null;
        class_243 e = mc.field_1724.method_33571();
        return new double[]{e.field_1352, e.field_1351, e.field_1350};
    }

    @Override
    public float recordsVolume() {
        return class_310.method_1551().field_1690.method_1630(class_3419.field_15247);
    }

    @Override
    public void ensureMapData(int[] mapIds) {
        // Does nothing when field_1687 is null. Ids that already have data are left alone, and
        // only missing ones get a fresh class_22.
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        for (int id : mapIds) {
            class_9209 mid = new class_9209(id);
            if (level.method_17891(mid) == null) {
                // пустая заготовка, чтобы у карты на клиенте были данные
                level.method_47437(mid, class_22.method_32362((byte) 0, true, level.method_27983()));
            }
        }
    }

    @Override
    public VideoTexture createVideoTexture(int width, int height) {
        // Each call builds and registers a new texture under a new id. The returned VideoTex is
        // the handle whose close() removes that id again.
        class_2960 id = class_2960.method_60655("voidkino", "video/" + TEXTURES.incrementAndGet());
        return new VideoTex(id, width, height);
    }

    @Override
    public void runOnRenderThread(Runnable task) {
        // Runs through the same client execute call that chat uses.
        class_310.method_1551().execute(task);
    }

    @Override
    public int fps() {
        return class_310.method_1551().method_47599();
    }
}
