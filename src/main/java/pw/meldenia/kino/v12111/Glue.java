/*
 * Connects the version-independent Kino core to the Fabric client. install wires network payloads,
 * connection events, client ticks and the kinomod client command to Kino's callbacks. The other
 * methods answer the core's questions about the game, such as versions, directories, eye position,
 * volume and frame rate. They also carry out actions for it: sending packets, chatting, creating
 * map data and video textures, and queueing work on the client thread. Game access goes through
 * the client singleton, whose player and level may be null outside a world.
 */
package pw.meldenia.kino.v12111;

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

/**
 * Реализация {@link Platform} поверх Fabric API.
 */
public final class Glue implements Platform {

    /**
     * Shared by all instances, so each created texture gets the next number (video/1, video/2, and
     * so on) and ids do not repeat within a run.
     */
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    @Override public String mcVersion() { return class_155.method_16673().comp_4025(); }

    @Override
    public String modVersion() {
        // If no container is registered under voidkino, the method returns "?" instead of failing.
        return FabricLoader.getInstance().getModContainer("voidkino")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    @Override public Path gameDir() { return FabricLoader.getInstance().getGameDir(); }

    @Override
    public void install(Kino kino) {
        // Канал регистрируется в обе стороны.
        PayloadTypeRegistry.playS2C().register(KinoPayload.TYPE, KinoPayload.CODEC);
        // The same type and codec are registered for both directions, so incoming packets decode
        // and sendToServer can encode outgoing KinoPayloads.
        PayloadTypeRegistry.playC2S().register(KinoPayload.TYPE, KinoPayload.CODEC);

        // Only the raw bytes reach Kino, and the packet context is ignored.
        ClientPlayNetworking.registerGlobalReceiver(KinoPayload.TYPE,
                (payload, context) -> kino.onPayload(payload.data()));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> kino.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> kino.onDisconnect());

        ClientTickEvents.END_CLIENT_TICK.register(client -> kino.onTick());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                registerCommand(dispatcher, kino));

        // The chat hooks exist only when Kino.DEV is set, so normal play never scans messages for
        // the debug keywords.
        if (Kino.DEV) {
            // Отладочные команды из чата: `VKSHOT name`, `VKQUIT`, `VKSTATUS`.
            ClientReceiveMessageEvents.GAME.register((message, overlay) -> devCommand(kino, message.getString()));
            // И из подписанных сообщений тоже.
            ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, time) ->
                    devCommand(kino, message.getString()));
        }
    }

    private static void devCommand(Kino kino, String text) {
        // Keywords match anywhere in the text, so a line with a sender prefix still matches.
        // Several keywords in one message all run, in the order shot, quit, status.
        int i = text.indexOf("VKSHOT ");
        if (i >= 0) {
            // Everything after the keyword is kept, and then every character other than letters,
            // digits, underscore and hyphen is dropped, so "VKSHOT my shot!" becomes myshot.
            String name = text.substring(i + 7).trim().replaceAll("[^A-Za-z0-9_-]", "");
            class_310 mc = class_310.method_1551();
            // The file name is vk_ plus the cleaned name, so an empty name still gives vk_.png.
            // The completion callback only logs.
            class_318.method_22690(mc.field_1697, "vk_" + name + ".png", mc.method_1522(), 1, img -> {
                Log.info("снимок " + name);
            });
        }
        if (text.contains("VKQUIT")) {
            class_310.method_1551().method_1592();
        }
        if (text.contains("VKSTATUS")) {
            for (String line : kino.statusLines()) {
                // Each § and the character after it are removed, so formatting codes do not reach
                // the log.
                Log.info("[status] " + line.replaceAll("§.", ""));
            }
        }
    }

    /**
     * With no argument, kinomod prints Kino's status lines. The on, off, quality and volume
     * branches change settings and echo the result.
     */
    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> dispatcher, Kino kino) {
        dispatcher.register(ClientCommandManager.literal("kinomod")
                .executes(ctx -> {
                    for (String line : kino.statusLines()) {
                        ctx.getSource().sendFeedback(class_2561.method_43470(line));
                    }
                    return 1;
                })
                .then(ClientCommandManager.literal("on").executes(ctx -> {
                    kino.setEnabled(true);
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §aHD-кино включено"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("off").executes(ctx -> {
                    kino.setEnabled(false);
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §eHD-кино выключено — экран будет обычным, из карт"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("quality").then(ClientCommandManager.argument("p", IntegerArgumentType.integer(360, 2160)).executes(ctx -> {
                    // Brigadier rejects values outside 360 to 2160 before this runs. The reply
                    // reads the config back after setQuality, so it shows the value Kino actually
                    // stored.
                    kino.setQuality(IntegerArgumentType.getInteger(ctx, "p"));
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §fкачество: " + kino.config().quality + "p"));
                    return 1;
                })))
                .then(ClientCommandManager.literal("volume").then(ClientCommandManager.argument("v", IntegerArgumentType.integer(0, 200)).executes(ctx -> {
                    // The argument type limits volume to 0 to 200. As with quality, the reply
                    // shows the stored value.
                    kino.setVolume(IntegerArgumentType.getInteger(ctx, "v"));
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §fгромкость кино: " + kino.config().volume + "%"));
                    return 1;
                })))
        );
    }

    @Override
    public void sendToServer(byte[] data) {
        try {
            // Sending is skipped when method_1562() returns null. A RuntimeException from the send
            // is logged at debug level and does not reach the core.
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
        // The message is queued onto the client's executor. If no player exists when the task
        // runs, the message is dropped.
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(message), false);
        });
    }

    @Override
    public double[] eyePos() {
        class_310 mc = class_310.method_1551();
        // Returns null when there is no player, so callers must handle a missing position.
        // Otherwise it returns the three components of the eye vector.
        if (mc.field_1724 == null) return null;
        class_243 e = mc.field_1724.method_33571();
        return new double[] { e.field_1352, e.field_1351, e.field_1350 };
    }

    @Override
    public float recordsVolume() {
        // Reads the options' volume for the class_3419.field_15247 category.
        return class_310.method_1551().field_1690.method_1630(class_3419.field_15247);
    }

    @Override
    public void ensureMapData(int[] mapIds) {
        class_638 level = class_310.method_1551().field_1687;
        // Without a level, nothing happens.
        if (level == null) return;
        for (int id : mapIds) {
            class_9209 mid = new class_9209(id);
            // Only ids with no map data get a new state from class_22.method_32362, so repeated
            // calls with the same ids create nothing more, and existing data is never replaced.
            if (level.method_17891(mid) == null) {
                level.method_47437(mid, class_22.method_32362((byte) 0, true, level.method_27983()));
            }
        }
    }

    @Override
    public VideoTexture createVideoTexture(int width, int height) {
        // Each call registers a new id, so two textures never share one.
        class_2960 id = class_2960.method_60655("voidkino", "video/" + TEXTURES.incrementAndGet());
        return new VideoTex(id, width, height);
    }

    @Override
    public void runOnRenderThread(Runnable task) {
        // Hands the task to the client's executor rather than running it on the caller's thread.
        class_310.method_1551().execute(task);
    }

    @Override
    public int fps() { return class_310.method_1551().method_47599(); }
}
