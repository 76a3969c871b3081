/*
 * Fabric implementation of Platform: install wires Kino to network, connection, tick and command
 * events, and the other methods read client state or run work on the client. install registers one
 * payload type for both directions and forwards every received body to kino.onPayload;
 * sendToServer sends through the same type. Textures get ids from a static counter, and chat and
 * runOnRenderThread both defer work through the client's execute.
 */
package pw.meldenia.kino.v1214;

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

/** 1.21.4: Fabric API + the GPU-texture upload path. */
public final class Glue implements Platform {

    @Override public String mcVersion() {
        return class_155.method_16673().method_48019();
    }

    /**
     * Reads the version of the mod container named voidkino, giving "?" when no such container is
     * found.
     */
    @Override public String modVersion() {
        return FabricLoader.getInstance().getModContainer("voidkino")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    @Override public Path gameDir() { return FabricLoader.getInstance().getGameDir(); }

    @Override public void install(Kino kino) {
        // The same type and codec serve both directions, so one record carries traffic either way.
        PayloadTypeRegistry.playS2C().register(KinoPayload.TYPE, KinoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(KinoPayload.TYPE, KinoPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(KinoPayload.TYPE,
                (payload, context) -> kino.onPayload(payload.data()));

        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> kino.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> kino.onDisconnect());
        ClientTickEvents.END_CLIENT_TICK.register(c -> kino.onTick());
        // The callback builds the command tree against whatever dispatcher Fabric passes each time
        // it fires.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, access) -> registerCommand(dispatcher, kino));

        // Dev builds route the text of both game and chat messages to devCommand.
        if (Kino.DEV) {
            ClientReceiveMessageEvents.GAME.register(
                    (message, overlay) -> devCommand(kino, message.getString()));
            ClientReceiveMessageEvents.CHAT.register((message, signed, sender,
                                                      params, time) -> devCommand(kino, message.getString()));
        }
    }

    /**
     * Dev-only: an incoming chat message drives the client.
     * "VKSHOT <name>" screenshots the window, "VKQUIT" exits, "VKSTATUS" logs the status.
     */
    private static void devCommand(Kino kino, String text) {
        // VKSHOT is found anywhere in the text, and the name is everything after its 7 characters
        // with only letters, digits, _ and - kept: "<p> VKSHOT a b!" gives name "ab" and file
        // vk_ab.png; a blank name gives vk_.png.
        int i = text.indexOf("VKSHOT ");
        if (i >= 0) {
            String name = text.substring(i + 7).trim().replaceAll("[^A-Za-z0-9_-]", "");
            class_310 mc = class_310.method_1551();
            class_318.method_22690(mc.field_1697, "vk_" + name + ".png",
                mc.method_1522(), c -> Log.info("снимок " + name));
        }
        // The three checks are independent, so one message can trigger several actions.
        if (text.contains("VKQUIT")) class_310.method_1551().method_1592();
        if (text.contains("VKSTATUS")) {
            // replaceAll drops each § and the character after it, removing formatting codes from
            // the logged lines.
            for (String line : kino.statusLines())
                Log.info("[status] " + line.replaceAll("§.", ""));
        }
    }

    /** Client commands /kinomod [on|off|quality N|volume N]. */
    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> dispatcher, Kino kino) {
        // Bare /kinomod prints the status lines; every branch returns 1 as its result.
        dispatcher.register(ClientCommandManager.literal("kinomod")
                .executes(ctx -> {
                    for (String line : kino.statusLines())
                        ctx.getSource().sendFeedback(class_2561.method_43470(line));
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
                                }))));
    }

    @Override public void sendToServer(byte[] data) {
        try {
            // Nothing is sent while method_1562 returns null; a RuntimeException from send is only
            // logged at debug level, so callers never see a failed send.
            if (class_310.method_1551().method_1562() != null)
                ClientPlayNetworking.send(new KinoPayload(data));
        } catch (RuntimeException e) {
            Log.debug("не отправил пакет кино: " + e);
        }
    }

    @Override public void chat(String message) {
        class_310 mc = class_310.method_1551();
        // Deferred to the client thread, which owns the chat HUD.
        mc.execute(() -> {
            // The player is checked inside the task, since it can be gone by the time the task
            // runs; the message is then dropped.
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(message), false);
        });
    }

    @Override public double[] eyePos() {
        class_310 mc = class_310.method_1551();
        // Returns null without a player, otherwise a three-element x, y, z array.
        if (mc.field_1724 == null) return null;
        class_243 p = mc.field_1724.method_33571();
        return new double[]{p.field_1352, p.field_1351, p.field_1350};
    }

    @Override public float recordsVolume() {
        return class_310.method_1551().field_1690
                .method_1630(class_3419.field_15247);
    }

    /**
     * Registers an empty placeholder map state for every id the level has no data for yet,
     * so the map renderer still handles those maps.
     */
    @Override public void ensureMapData(int[] mapIds) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        // Existing data is never replaced; a repeated id finds the placeholder added on its first
        // pass and is skipped.
        for (int id : mapIds) {
            class_9209 mid = new class_9209(id);
            if (level.method_17891(mid) == null)
                level.method_47437(mid, class_22.method_32362(
                        (byte) 0, true, level.method_27983()));
        }
    }

    /**
     * Shared by all Glue instances; the first texture is voidkino:video/1 and ids are never
     * reused.
     */
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    @Override public VideoTexture createVideoTexture(int width, int height) {
        // A fresh id for every texture.
        class_2960 id = class_2960.method_60655("voidkino", "video/" + TEXTURES.incrementAndGet());
        return new VideoTex(id, width, height);
    }

    @Override public void runOnRenderThread(Runnable task) {
        // Runs the task through the client's executor, the same one chat uses.
        class_310.method_1551().execute(task);
    }

    @Override public int fps() {
        return class_310.method_1551().method_47599();
    }
}
