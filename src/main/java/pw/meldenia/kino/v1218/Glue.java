/*
 * Implements Platform for the engine, and every hook it registers forwards into one Kino instance.
 * install registers the KinoPayload type for both directions, a receiver that hands the bytes to
 * kino.onPayload, the join, disconnect and end-of-tick hooks, and the kinomod client command. In
 * dev builds it also scans incoming game and chat messages. The other methods fetch the client
 * singleton on each call, and several of them return early or skip their work when there is no
 * world, player or connection.
 */
package pw.meldenia.kino.v1218;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import pw.meldenia.kino.core.Kino;
import pw.meldenia.kino.core.Log;
import pw.meldenia.kino.core.Platform;
import pw.meldenia.kino.core.VideoTexture;

/**
 * Склейка движка с Minecraft через Fabric. Вся зависимость
 * от Fabric API и раскладки этой версии — здесь.
 */
public final class Glue implements Platform {

    @Override public String mcVersion() {
        return net.minecraft.class_155.method_16673().comp_4025();
    }

    @Override public String modVersion() {
        // Falls back to "?" when no mod container with the id voidkino is found.
        return net.fabricmc.loader.api.FabricLoader.getInstance()
                .getModContainer("voidkino").map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    @Override public Path gameDir() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir();
    }

    @Override
    public void install(Kino kino) {
        // канал движка, зарегистрирован в обе стороны
        PayloadTypeRegistry.playS2C().register(KinoPayload.TYPE, KinoPayload.CODEC);
        // The same type and codec are registered for both directions, so sendToServer can encode
        // KinoPayload and the global receiver can decode it.
        PayloadTypeRegistry.playC2S().register(KinoPayload.TYPE, KinoPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(KinoPayload.TYPE,
                (payload, context) -> kino.onPayload(payload.data()));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> kino.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> kino.onDisconnect());
        ClientTickEvents.END_CLIENT_TICK.register(client -> kino.onTick());

        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> registerCommand(dispatcher, kino));

        // дев-команды из игровых и чат-сообщений
        if (Kino.DEV) {
            net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME.register(
                    (message, overlay) -> devCommand(kino, message.getString()));
            net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.CHAT.register(
                    (message, signed, sender, params, time) -> devCommand(kino, message.getString()));
        }
    }

    /** Дев-команды из чата: VKSHOT <имя> (скрин окна), VKQUIT (выход) и VKSTATUS (статус в лог). */
    private static void devCommand(Kino kino, String text) {
        // Example: the text "xx VKSHOT my shot!" yields "my shot!" after the seven-character
        // marker. That is trimmed and cut down to letters, digits, underscore and hyphen, which
        // gives "myshot" and the file name vk_myshot.png.
        int i = text.indexOf("VKSHOT ");
        if (i >= 0) {
            String name = text.substring(i + 7).trim().replaceAll("[^A-Za-z0-9_-]", "");
            class_310 mc = class_310.method_1551();
            net.minecraft.class_318.method_22690(mc.field_1697, "vk_" + name + ".png",
                    mc.method_1522(), 1, c -> Log.info("снимок " + name));
        }
        // The three checks do not depend on each other, so one message containing several markers
        // triggers each of them.
        if (text.contains("VKQUIT")) class_310.method_1551().method_1592();
        if (text.contains("VKSTATUS"))
            for (String line : kino.statusLines()) Log.info("[status] " + line.replaceAll("§.", ""));
    }

    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> d, Kino kino) {
        // Bare /kinomod sends statusLines back as feedback. The on, off, quality and volume
        // subcommands change the engine, and quality and volume echo the value read back from
        // kino.config(), which is what the engine stored rather than the typed argument.
        d.register(ClientCommandManager.literal("kinomod")
                .executes(ctx -> {
                    for (String line : kino.statusLines()) ctx.getSource().sendFeedback(class_2561.method_43470(line));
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
                .then(ClientCommandManager.literal("quality")
                        .then(ClientCommandManager.argument("p", IntegerArgumentType.integer(360, 2160))
                                .executes(ctx -> {
                                    kino.setQuality(IntegerArgumentType.getInteger(ctx, "p"));
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§6[Кино] §fкачество: " + kino.config().quality + "p"));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("volume")
                        .then(ClientCommandManager.argument("v", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    kino.setVolume(IntegerArgumentType.getInteger(ctx, "v"));
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§6[Кино] §fгромкость кино: " + kino.config().volume + "%"));
                                    return 1;
                                })))
        );
    }

    @Override
    public void sendToServer(byte[] data) {
        // Ошибки отправки (например, после отключения) только пишутся в отладочный лог.
        try {
            // When method_1562() returns null, nothing is sent and nothing is logged.
            if (class_310.method_1551().method_1562() != null)
                ClientPlayNetworking.send(new KinoPayload(data));
        } catch (RuntimeException e) {
            Log.debug("не отправил пакет кино: " + e);
        }
    }

    @Override
    public void chat(String message) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> { // сообщение выводим в игровом потоке
            // The player is checked when the queued task runs, not when chat is called, so a
            // message is dropped if there is no player at that moment.
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(message), false);
        });
    }

    @Override
    public double[] eyePos() {
        class_310 mc = class_310.method_1551();
        // Returns null when there is no player, and otherwise the eye position as x, y, z in that
        // order.
        if (mc.field_1724 == null) return null;
        var eye = mc.field_1724.method_33571();
        return new double[] { eye.field_1352, eye.field_1351, eye.field_1350 };
    }

    @Override
    public float recordsVolume() {
        return class_310.method_1551().field_1690
                .method_1630(net.minecraft.class_3419.field_15247);
    }

    @Override
    public void ensureMapData(int[] mapIds) {
        var level = class_310.method_1551().field_1687;
        if (level == null) return;
        // Each id whose lookup through method_17891 gives null gets new data, built from byte 0,
        // true and the level's method_27983 value. Ids that already have data are left as they
        // are, and with no level the method does nothing.
        for (int id : mapIds) {
            var mid = new net.minecraft.class_9209(id);
            if (level.method_17891(mid) == null)
                level.method_47437(mid, net.minecraft.class_22.method_32362(
                        (byte) 0, true, level.method_27983()));
        }
    }

    @Override public VideoTexture createVideoTexture(int width, int height) {
        // TEXTURES gives each texture a new path: voidkino:video/1, then video/2, and so on.
        // Numbers are not reused after close.
        var id = net.minecraft.class_2960.method_60655("voidkino", "video/" + TEXTURES.incrementAndGet());
        return new VideoTex(id, width, height);
    }

    @Override public void runOnRenderThread(Runnable task) {
        class_310.method_1551().execute(task);
    }

    @Override public int fps() {
        return class_310.method_1551().method_47599();
    }

    /**
     * The counter is static and atomic, so ids stay distinct across Glue instances and across
     * threads.
     */
    private static final AtomicInteger TEXTURES = new AtomicInteger();
}
