/*
 * Mod handlers run only where this class calls Mixins.call with the target method's argument list.
 * The patch number parsed from the version picks which MapRenderer signatures are imitated. Map
 * pixels come from sampling the texture of the quad that a cancelling handler recorded, not from
 * any real rendering.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10090;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_11659;
import net.minecraft.class_155;
import net.minecraft.class_1921;
import net.minecraft.class_22;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_9209;
import net.minecraft.class_9779;

/**
 * Stand-in game: loads the mod as Fabric does (fabric.mod.json, its mixin configs and client
 * entrypoints), joins the stand-in server and runs the main loop: tasks, 20 ticks and about 60
 * frames a second, every map of the client world drawn into the screen image, one 128x128 cell a
 * map in id order. Commands come one a line on standard input.
 *
 * <p>Settings: -Dvoidkino.mc (game version, 1.21.11), -Dvoidkino.gameDir (run).
 */
public final class Game {
    private static final String MAP_RENDERER = "net.minecraft.class_330";
    private static final int BLANK_MAP = 0xD6C9A6;

    private final class_310 client;
    private final Mixins mixins;
    private final Server server;
    private final int patch;
    private final class_746 player = new class_746(new class_243(0, 64, 0));
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private CommandDispatcher<FabricClientCommandSource> dispatcher;

    private Game(class_310 client, Mixins mixins, String version) {
        this.client = client;
        this.mixins = mixins;
        this.server = new Server(client);
        String[] parts = version.split("\\.");
        this.patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    public static void main(String[] args) throws Exception {
        String version = System.getProperty("voidkino.mc", "1.21.11");
        Path gameDir = Path.of(System.getProperty("voidkino.gameDir", "run")).toAbsolutePath();
        Files.createDirectories(gameDir);
        JsonObject mod = Mixins.json("fabric.mod.json");
        new FabricLoader(gameDir, Map.of("minecraft", version, "voidkino", mod.get("version").getAsString()));
        class_155.setVersion(version);
        class_310 client = new class_310(gameDir.toFile());
        System.out.println("[GAME] Minecraft " + version + " in " + gameDir);
        Sound sound = Sound.open();

        Mixins mixins = new Mixins();
        for (JsonElement config : mod.getAsJsonArray("mixins")) mixins.load(config.getAsString());
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }

        Game game = new Game(client, mixins, version);
        game.join();
        game.run();
        sound.close();
        System.out.println("[GAME] quit");
        System.exit(0);
    }

    private void run() throws InterruptedException {
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line);
            } catch (Exception ignored) {
            }
            console.add("quit");
        }, "console");
        stdin.setDaemon(true);
        stdin.start();
        System.out.println("[GAME] ready");
        long nextTick = System.nanoTime();
        long nextFrame = nextTick;
        long second = nextTick;
        int frames = 0;
        while (client.running()) {
            for (String line; (line = console.poll()) != null; ) command(line.trim());
            client.runTasks();
            long now = System.nanoTime();
            if (now >= nextTick) {
                nextTick += 50_000_000L;
                for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(client);
            }
            if (now >= nextFrame) {
                nextFrame = Math.max(nextFrame + 16_666_667L, now - 100_000_000L);
                frame();
                frames++;
            }
            if (now - second >= 1_000_000_000L) {
                client.fps = frames;
                frames = 0;
                second = now;
            }
            Thread.sleep(1);
        }
    }

    private void command(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join();
            case "leave" -> leave();
            case "say" -> {
                class_2561 text = class_2561.method_43470(line.substring(3).trim());
                System.out.println("[CHAT] " + text.getString());
                for (ClientReceiveMessageEvents.Game l : ClientReceiveMessageEvents.GAME.listeners()) {
                    l.onReceiveGameMessage(text, false);
                }
            }
            case "play", "pause", "resume", "seek", "stop" -> server.command(line);
            case "tp" -> player.teleport(new class_243(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    Double.parseDouble(w[3])));
            case "quit" -> client.method_1592();
            default -> {
                if (!line.startsWith("/")) {
                    System.out.println("[GAME] unknown command: " + line);
                } else if (dispatcher == null) {
                    System.out.println("[CHAT] Unknown or incomplete command, see below for error");
                } else {
                    try {
                        dispatcher.execute(line.substring(1), message -> System.out.println("[CHAT] " + message.getString()));
                    } catch (CommandSyntaxException e) {
                        System.out.println("[CHAT] " + e.getMessage());
                    }
                }
            }
        }
    }

    private void join() {
        if (client.network != null) return;
        class_634 connection = new class_634(server::fromClient);
        client.field_1687 = new class_638();
        client.field_1724 = player;
        client.network = connection;
        dispatcher = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback l : ClientCommandRegistrationCallback.EVENT.listeners()) {
            l.register(dispatcher, new class_7157());
        }
        for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners()) {
            // The packet sender argument is null here, unlike Fabric, which hands listeners a
            // sender for the connection.
            l.onPlayReady(connection, null, client);
        }
        System.out.println("[GAME] joined");
    }

    private void leave() {
        class_634 connection = client.network;
        if (connection == null) return;
        for (ClientPlayConnectionEvents.Disconnect l : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            l.onPlayDisconnect(connection, client);
        }
        client.network = null;
        client.field_1687 = null;
        client.field_1724 = null;
        dispatcher = null;
        System.out.println("[GAME] left");
    }

    /** One frame: the GameRenderer hook, then every map into the screen image. */
    private void frame() {
        mixins.call("net.minecraft.class_757", "method_3192", new class_9779(), true);
        class_638 world = client.field_1687;
        Map<Integer, class_22> maps = world != null ? world.maps() : Map.of();
        BufferedImage screen = new BufferedImage(Math.max(1, maps.size()) * 128, 128, BufferedImage.TYPE_INT_RGB);
        int cell = 0;
        for (Map.Entry<Integer, class_22> e : maps.entrySet()) drawMap(screen, cell++, new class_9209(e.getKey()), e.getValue());
        client.method_1522().image = screen;
    }

    private void drawMap(BufferedImage screen, int cell, class_9209 id, class_22 data) {
        Quad quad = new Quad();
        class_4587 pose = new class_4587();
        boolean cancelled;
        if (patch <= 1) {
            cancelled = mixins.call(MAP_RENDERER, "method_1773", pose, quad, id, data, false, 0xF000F0);
        } else {
            class_10090 state = mixins.create(class_10090.class, class_10090::new);
            mixins.call(MAP_RENDERER, "method_62230", id, data, state);
            cancelled = mixins.call(MAP_RENDERER, "method_1773", state, pose, patch >= 9 ? quad.collector() : quad,
                    false, 0xF000F0);
        }
        // No graphics card draws anything here. A cancelled map shows its bound texture sampled
        // through the recorded quad, or black if no such texture is registered. An uncancelled map
        // stays flat BLANK_MAP, where the game would draw the map's colours.
        class_1044 tex = cancelled && quad.layer != null ? client.method_1531().get(quad.layer.texture) : null;
        for (int py = 0; py < 128; py++) {
            for (int px = 0; px < 128; px++) {
                int rgb = BLANK_MAP;
                if (cancelled) rgb = tex instanceof class_1043 t ? quad.sample(t, px + 0.5f, py + 0.5f) : 0;
                screen.setRGB(cell * 128 + px, py, rgb);
            }
        }
    }

    /** What a map's draw call emitted: its render layer and its vertices. */
    private static final class Quad implements class_4597 {
        class_1921 layer;
        final class_4588 buffer = new class_4588();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            this.layer = layer;
            return buffer;
        }

        class_11659 collector() {
            return (matrices, layer, renderer) -> renderer.render(matrices.method_23760(), getBuffer(layer));
        }

        /** The texture's pixel at (x, y) of the quad, its UVs interpolated over its extent. */
        int sample(class_1043 t, float x, float y) {
            // Treats the quad as axis-aligned and takes the vertices with the least and greatest
            // x+y as opposite corners. For example, corners (0,0) and (128,128) with u going from
            // 0 to 1 give u = 64.5/128 at pixel 64.
            float[] lo = buffer.vertices.get(0), hi = lo;
            for (float[] v : buffer.vertices) {
                if (v[0] + v[1] < lo[0] + lo[1]) lo = v;
                if (v[0] + v[1] > hi[0] + hi[1]) hi = v;
            }
            float u = lo[2] + (hi[2] - lo[2]) * (x - lo[0]) / (hi[0] - lo[0]);
            float v = lo[3] + (hi[3] - lo[3]) * (y - lo[1]) / (hi[1] - lo[1]);
            int w = t.image().width, h = t.image().height;
            return t.image().rgb(Math.min(w - 1, Math.max(0, (int) (u * w))), Math.min(h - 1, Math.max(0, (int) (v * h))));
        }
    }
}
