/*
 * Binds the core Kino object to the Fabric client: install registers one payload type for both
 * directions, forwards received payloads, join, disconnect and end-of-tick events to Kino, and
 * adds the client command kinomod. The other methods answer Kino's queries through Fabric loader
 * calls and the class_310 instance from class_310.method_1551(), with chat and runOnRenderThread
 * passing work to that instance's execute. With Kino.DEV set, incoming game and chat messages are
 * also scanned for debug keywords.
 */
package pw.meldenia.kino.v1211;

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
import net.fabricmc.loader.api.FabricLoader;

import pw.meldenia.kino.core.Kino;
import pw.meldenia.kino.core.Log;
import pw.meldenia.kino.core.Platform;
import pw.meldenia.kino.core.VideoTexture;

/**
 * Реализация Platform для клиента Fabric (пакет v1211).
 */
public final class Glue implements Platform {

    /**
     * Gives each video texture its own id path, video/1, video/2 and so on; being atomic, the
     * count stays unique even if textures are created from several threads.
     */
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    @Override
    public String mcVersion() {
        return net.minecraft.class_155.method_16673().method_48019();
    }

    @Override
    public String modVersion() {
        // Yields "?" when no mod container with the id voidkino is found.
        return FabricLoader.getInstance().getModContainer("voidkino")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public void install(Kino kino) {
        // The same type and codec are registered for both directions because one payload carries
        // all traffic each way; registration comes before the receiver and any send.
        PayloadTypeRegistry.playS2C().register(KinoPayload.TYPE, KinoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(KinoPayload.TYPE, KinoPayload.CODEC);

        // Only the raw bytes reach Kino, which does all parsing.
        ClientPlayNetworking.registerGlobalReceiver(KinoPayload.TYPE,
                (payload, context) -> kino.onPayload(payload.data()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> kino.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> kino.onDisconnect());
        ClientTickEvents.END_CLIENT_TICK.register(client -> kino.onTick());
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> registerCommand(dispatcher, kino));

        // Отладочные команды из входящих сообщений чата.
        if (Kino.DEV) {
            // Both GAME and CHAT messages go to devCommand, so a keyword works whichever way the
            // message arrives.
            net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME
                    .register((message, overlay) -> devCommand(kino, message.getString()));
            net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.CHAT
                    .register((message, signed, sender, params, time) ->
                            devCommand(kino, message.getString()));
        }
    }

    private static void devCommand(Kino kino, String text) {
        // Keywords may appear anywhere in the text, and the checks are independent, so one message
        // can trigger several of them.
        int i = text.indexOf("VKSHOT ");
        if (i >= 0) {
            // Everything after the 7-character prefix is trimmed and reduced to letters, digits, _
            // and -: "<Bob> VKSHOT my shot!" gives name "myshot" and file vk_myshot.png.
            String name = text.substring(i + 7).trim().replaceAll("[^A-Za-z0-9_-]", "");
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            net.minecraft.class_318.method_22690(mc.field_1697, "vk_" + name + ".png",
                    mc.method_1522(), c -> Log.info("снимок " + name));
        }
        if (text.contains("VKQUIT")) {
            net.minecraft.class_310.method_1551().method_1592();
        }
        if (text.contains("VKSTATUS")) {
            // Each § is removed together with the character after it before the line is logged.
            for (String line : kino.statusLines()) Log.info("[status] " + line.replaceAll("§.", ""));
        }
    }

    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> dispatcher,
                                        Kino kino) {
        // Bare /kinomod prints Kino's status lines; on, off, quality and volume are subcommands.
        dispatcher.register(ClientCommandManager.literal("kinomod")
                .executes(ctx -> {
                    for (String line : kino.statusLines()) ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470(line));
                    return 1;
                })
                .then(ClientCommandManager.literal("on").executes(ctx -> {
                    kino.setEnabled(true);
                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470("§6[Кино] §aHD-кино включено"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("off").executes(ctx -> {
                    kino.setEnabled(false);
                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470("§6[Кино] §eHD-кино выключено — экран будет обычным, из карт"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("quality")
                        .then(ClientCommandManager.argument("p", IntegerArgumentType.integer(360, 2160))
                                .executes(ctx -> {
                                    kino.setQuality(IntegerArgumentType.getInteger(ctx, "p"));
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470("§6[Кино] §fкачество: "
                                            + kino.config().quality + "p"));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("volume")
                        .then(ClientCommandManager.argument("v", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    kino.setVolume(IntegerArgumentType.getInteger(ctx, "v"));
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470("§6[Кино] §fгромкость кино: "
                                            + kino.config().volume + "%"));
                                    return 1;
                                })))
        );
    }

    @Override
    public void sendToServer(byte[] data) {
        try {
            // Sends only while method_1562 returns non-null; a RuntimeException is logged at debug
            // level and swallowed, so a failed send never reaches Kino.
            if (net.minecraft.class_310.method_1551().method_1562() != null) {
                ClientPlayNetworking.send(new KinoPayload(data));
            }
        } catch (RuntimeException e) {
            Log.debug("не отправил пакет кино: " + e);
        }
    }

    @Override
    public void chat(String message) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Posting through execute lets chat be called from any thread; field_1724 is checked when
        // the task runs, so a message is dropped if it is null by then.
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(message), false);
            }
        });
    }

    @Override
    public double[] eyePos() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Returns null while field_1724 is null, so callers must handle a missing position.
        if (mc.field_1724 == null) return null;
        net.minecraft.class_243 e = mc.field_1724.method_33571();
        return new double[] {e.field_1352, e.field_1351, e.field_1350};
    }

    @Override
    public float recordsVolume() {
        return net.minecraft.class_310.method_1551().field_1690
                .method_1630(net.minecraft.class_3419.field_15247);
    }

    @Override
    public void ensureMapData(int[] mapIds) {
        // Does nothing without a level; for each id whose method_17891 lookup returns null it
        // stores a new class_22 built from method_32362 with (byte) 0, true and the level's
        // method_27983, leaving existing entries untouched.
        net.minecraft.class_638 level = net.minecraft.class_310.method_1551().field_1687;
        if (level == null) return;
        for (int id : mapIds) {
            net.minecraft.class_9209 mid = new net.minecraft.class_9209(id);
            if (level.method_17891(mid) == null) {
                level.method_47437(mid, net.minecraft.class_22.method_32362(
                        (byte) 0, true, level.method_27983()));
            }
        }
    }

    @Override
    public VideoTexture createVideoTexture(int width, int height) {
        // Ids take the form voidkino:video/N with N from TEXTURES.
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655("voidkino", "video/" + TEXTURES.incrementAndGet());
        return new VideoTex(id, width, height);
    }

    @Override
    public void runOnRenderThread(Runnable task) {
        net.minecraft.class_310.method_1551().execute(task);
    }

    @Override
    public int fps() {
        return net.minecraft.class_310.method_1551().method_47599();
    }
}
