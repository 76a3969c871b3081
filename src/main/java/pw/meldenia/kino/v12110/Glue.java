/*
 * Implements Platform for the Kino core on this game version through Fabric APIs. install wires
 * payload receipt, connection, tick and command events to core callbacks, and the remaining
 * methods give the core access to the client: version strings, game directory, eye position,
 * records volume, map data, video textures, render-thread tasks and FPS. Bytes come in through
 * KinoPayload receipts and go out through sendToServer with the same payload type. The chat-driven
 * dev hooks are registered only when Kino.DEV is set.
 */
package pw.meldenia.kino.v12110;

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

/** Клей Minecraft 1.21.10 (Fabric). */
public final class Glue implements Platform {
    /**
     * Gives each created video texture its own path: incrementAndGet starts at 1, so the first
     * texture is video/1 and the second video/2, and numbers are not reused after close.
     */
    private static final AtomicInteger TEXTURES = new AtomicInteger();
    @Override public String mcVersion() { return class_155.method_16673().comp_4025(); }

    /**
     * Falls back to "?" when no mod container with id voidkino is loaded.
     */
    @Override public String modVersion() {
        return FabricLoader.getInstance().getModContainer("voidkino")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    @Override public Path gameDir() { return FabricLoader.getInstance().getGameDir(); }

    @Override
    public void install(Kino core) {
        // The type is registered in both directions because the same payload is both received here
        // and sent by sendToServer, and the types are registered before the receiver that uses
        // them.
        PayloadTypeRegistry.playS2C().register(KinoPayload.TYPE, KinoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(KinoPayload.TYPE, KinoPayload.CODEC);
        // Only the raw byte array of each received payload reaches the core.
        ClientPlayNetworking.registerGlobalReceiver(KinoPayload.TYPE,
                (p, ctx) -> core.onPayload(p.data()));
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> core.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> core.onDisconnect());
        ClientTickEvents.END_CLIENT_TICK.register(c -> core.onTick());
        // Each time the callback fires, the command tree is registered on the dispatcher it
        // supplies, with the same core.
        ClientCommandRegistrationCallback.EVENT.register((d, r) -> registerCommand(d, core));
        // ── Разработческие хуки — только при Kino.DEV.
        if (Kino.DEV) {
            // Both game messages and player chat feed devCommand, so a keyword in either kind of
            // message triggers it.
            ClientReceiveMessageEvents.GAME.register((m, overlay) -> devCommand(core, m.getString()));
            ClientReceiveMessageEvents.CHAT.register((m, sm, p, b, t) -> devCommand(core, m.getString()));
        }
    }

    /** Команды из чата: {@code VKSHOT <имя>} — снимок экрана, {@code VKQUIT} — выход,
     *  {@code VKSTATUS} — статус в лог. */
    private static void devCommand(Kino kino, String text) {
        // indexOf finds the keyword anywhere in the text, so a sender prefix before it is
        // tolerated; the name starts 7 characters later, just past "VKSHOT ".
        int i = text.indexOf("VKSHOT ");
        if (i >= 0) {
            // Characters other than letters, digits, underscore and hyphen are dropped, so "VKSHOT
            // my shot!" gives name "myshot" and file vk_myshot.png; a name with nothing left still
            // gives vk_.png.
            String name = text.substring(i + 7).trim().replaceAll("[^A-Za-z0-9_-]", "");
            class_310 mc = class_310.method_1551();
            class_318.method_22690(mc.field_1697, "vk_" + name + ".png", mc.method_1522(), 1,
                    c -> Log.info("снимок " + name));
        }
        // The three checks are independent, so one message containing several keywords runs each
        // matching action in this order.
        if (text.contains("VKQUIT")) {
            class_310.method_1551().method_1592();
        }
        if (text.contains("VKSTATUS")) { // убираем §-коды и пишем в лог
            for (String line : kino.statusLines()) {
                // The regex removes each § together with the character after it, so "§aON" is
                // logged as "ON".
                Log.info("[status] " + line.replaceAll("§.", ""));
            }
        }
    }

    /** {@code /kinomod}: статус, on/off, качество, громкость. */
    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> d, Kino core) {
        // Bare /kinomod prints the status lines; Brigadier rejects quality outside 360 to 2160 and
        // volume outside 0 to 200 before any handler runs.
        d.register(ClientCommandManager.literal("kinomod")
                .executes(ctx -> {
                    for (String line : core.statusLines()) {
                        ctx.getSource().sendFeedback(class_2561.method_43470(line));
                    }
                    return 1;
                })
                .then(ClientCommandManager.literal("on").executes(ctx -> {
                    core.setEnabled(true);
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §aHD-кино включено"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("off").executes(ctx -> {
                    core.setEnabled(false);
                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §eHD-кино выключено — экран будет обычным, из карт"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("quality")
                        .then(ClientCommandManager.argument("p", IntegerArgumentType.integer(360, 2160))
                                .executes(ctx -> {
                                    core.setQuality(IntegerArgumentType.getInteger(ctx, "p"));
                                    // The feedback reads core.config().quality back after
                                    // setQuality, so it shows the value the core holds, not just
                                    // the typed argument.
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §fкачество: " + core.config().quality + "p"));
                                    return 1;
                                })))
                .then(ClientCommandManager.literal("volume")
                        .then(ClientCommandManager.argument("v", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    core.setVolume(IntegerArgumentType.getInteger(ctx, "v"));
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[Кино] §fгромкость кино: " + core.config().volume + "%"));
                                    return 1;
                                }))));
    }

    @Override
    public void sendToServer(byte[] data) {
        try {
            // Sending is skipped when method_1562 returns null, and a RuntimeException is only
            // logged at debug level, so it does not propagate to the caller.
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
        // The message is posted through execute to the client thread, so chat may be called from
        // any thread; if the player field is null when the task runs, the message is dropped.
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(message), false);
        });
    }

    @Override
    public double[] eyePos() {
        class_310 mc = class_310.method_1551();
        // Returns null when there is no player, so callers must handle a missing position;
        // otherwise the array holds x, y, z in that order.
        if (mc.field_1724 == null) return null;
        class_243 e = mc.field_1724.method_33571();
        return new double[]{e.field_1352, e.field_1351, e.field_1350};
    }

    @Override public float recordsVolume() {
        return class_310.method_1551().field_1690.method_1630(class_3419.field_15247);
    }

    @Override
    public void ensureMapData(int[] mapIds) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        // Each id that has no existing data gets a new map state stored in the level so later
        // lookups find it; ids already present are left untouched, and nothing happens without a
        // level.
        for (int id : mapIds) {
            class_9209 mid = new class_9209(id);
            if (level.method_17891(mid) == null) {
                level.method_47437(mid, class_22.method_32362((byte) 0, true, level.method_27983()));
            }
        }
    }

    @Override
    public VideoTexture createVideoTexture(int width, int height) {
        // Ids use namespace voidkino with path video/N taken from TEXTURES.
        var id = class_2960.method_60655("voidkino", "video/" + TEXTURES.incrementAndGet());
        return new VideoTex(id, width, height);
    }

    @Override public void runOnRenderThread(Runnable task) {
        // Queues the task on the client executor; no result or completion is reported back.
        class_310.method_1551().execute(task);
    }

    @Override public int fps() { return class_310.method_1551().method_47599(); }
}
