/*
 * Imitates the plugin side inside the game's own process, on one daemon thread, so that incoming
 * payloads and console commands are handled in order. Client payloads are decoded and re-encoded
 * with the mod's registered codec, then answered by opcode: hello, a logged status, or chunk
 * requests. Console commands drive one session whose clock is a base position plus elapsed
 * nanoTime. Replies are passed straight to ClientPlayNetworking.receive instead of going over a
 * connection, and are dropped whenever client.method_1562() is null. Media and map ids come from
 * local counters, and play needs ffprobe on the PATH.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Stand-in for the server plugin: speaks protocol 1 on voidkino:main on its own thread and runs
 * the show that the console's play, pause, resume, seek and stop ask for.
 */
final class Server {
    static final class_2960 CHANNEL = class_2960.method_60655("voidkino", "main");

    private final class_310 client;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    });
    private final int chunkSize = Integer.getInteger("voidkino.chunk", 64 * 1024);
    private final Map<Path, Integer> mediaIds = new HashMap<>();
    private final Map<Integer, Path> files = new HashMap<>();
    private int sessions;
    private int maps;

    private int session;
    private boolean audio;
    private boolean paused;
    private double basePos;
    private long baseNanos;

    Server(class_310 client) { this.client = client; }

    /** A payload from the client, as it came over the wire. */
    void fromClient(byte[] wire) { thread.execute(() -> handle(wire)); }

    /** A console line: play, pause, resume, seek, stop. */
    void command(String line) {
        thread.execute(() -> {
            try {
                console(line.trim().split("\\s+"));
            } catch (Exception e) {
                System.out.println("[SERVER] " + line + ": " + e);
            }
        });
    }

    private void handle(byte[] wire) {
        // Decoded with the codec the mod registered for this direction, and read from its encoding.
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(CHANNEL);
        class_2540 buf = new class_2540();
        codec.encode(buf, codec.decode(new class_2540(wire)));
        byte[] data = buf.toByteArray();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1))) {
            switch (data[0]) {
                case 1 -> {
                    System.out.println("[SERVER] HELLO " + in.readUnsignedShort() + " " + in.readUTF() + " "
                            + in.readUTF() + " " + in.readUnsignedShort() + " " + in.readUnsignedByte());
                    send(out -> {
                        out.writeByte(0x81);
                        out.writeShort(1);
                        out.writeInt(chunkSize);
                        out.writeUTF("stand-in");
                    });
                }
                case 2 -> System.out.println("[SERVER] STATUS " + in.readInt() + " " + in.readUnsignedByte()
                        + " " + in.readUTF());
                case 3 -> {
                    int mediaId = in.readInt();
                    int first = in.readInt();
                    int count = in.readUnsignedShort();
                    for (int i = first; i < first + count; i++) data(mediaId, i);
                }
                default -> System.out.println("[SERVER] unknown packet " + data[0]);
            }
        } catch (IOException e) {
            System.out.println("[SERVER] bad packet: " + e);
        }
    }

    private void data(int mediaId, int index) throws IOException {
        byte[] chunk = null;
        Path file = files.get(mediaId);
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            long start = (long) index * chunkSize;
            if (start < raf.length()) {
                chunk = new byte[(int) Math.min(chunkSize, raf.length() - start)];
                raf.seek(start);
                raf.readFully(chunk);
            }
        } catch (IOException | RuntimeException e) {
            chunk = null;
        }
        byte[] body = chunk;
        send(out -> {
            out.writeByte(body != null ? 0x84 : 0x86);
            out.writeInt(mediaId);
            out.writeInt(index);
            if (body != null) out.write(body);
        });
    }

    private void console(String[] w) throws Exception {
        switch (w[0]) {
            case "play" -> play(w);
            case "pause" -> {
                basePos = position();
                paused = true;
                state();
            }
            case "resume" -> {
                baseNanos = System.nanoTime();
                paused = false;
                state();
            }
            case "seek" -> {
                basePos = Double.parseDouble(w[1]);
                baseNanos = System.nanoTime();
                state();
            }
            case "stop" -> send(out -> {
                out.writeByte(0x85);
                out.writeInt(session);
            });
            default -> System.out.println("[SERVER] unknown command " + w[0]);
        }
    }

    /** play FILE COLSxROWS [X Y Z [DISTANCE]] */
    private void play(String[] w) throws Exception {
        Path file = Path.of(w[1]).toAbsolutePath().normalize();
        String[] size = w[2].split("x");
        int cols = Integer.parseInt(size[0]);
        int rows = Integer.parseInt(size[1]);
        class_243 eye = client.field_1724 != null ? client.field_1724.method_33571() : new class_243(0, 0, 0);
        double x = w.length > 5 ? Double.parseDouble(w[3]) : eye.field_1352;
        double y = w.length > 5 ? Double.parseDouble(w[4]) : eye.field_1351;
        double z = w.length > 5 ? Double.parseDouble(w[5]) : eye.field_1350;
        float distance = w.length > 6 ? Float.parseFloat(w[6]) : 32f;
        JsonObject probe = probe(file);
        int mediaId = mediaIds.computeIfAbsent(file, f -> mediaIds.size() + 1);
        files.put(mediaId, file);
        long bytes = Files.size(file);
        int[] mapIds = new int[cols * rows];
        for (int i = 0; i < mapIds.length; i++) mapIds[i] = ++maps;
        int width = 0, height = 0;
        float fps = 0;
        audio = false;
        for (JsonElement e : probe.getAsJsonArray("streams")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("codec_type").getAsString().equals("audio")) audio = true;
            if (s.get("codec_type").getAsString().equals("video") && width == 0) {
                width = s.get("width").getAsInt();
                height = s.get("height").getAsInt();
                String[] rate = s.get("avg_frame_rate").getAsString().split("/");
                fps = rate.length == 2 && !rate[1].equals("0") ? Float.parseFloat(rate[0]) / Float.parseFloat(rate[1]) : 0;
            }
        }
        long durationMs = (long) (probe.getAsJsonObject("format").get("duration").getAsDouble() * 1000);
        session = ++sessions;
        paused = false;
        basePos = 0;
        baseNanos = System.nanoTime();
        int fw = width, fh = height;
        float ffps = fps;
        send(out -> {
            out.writeByte(0x82);
            out.writeInt(session);
            out.writeShort(cols);
            out.writeShort(rows);
            for (int id : mapIds) out.writeInt(id);
            out.writeDouble(x);
            out.writeDouble(y);
            out.writeDouble(z);
            out.writeFloat(distance);
            out.writeInt(mediaId);
            out.writeLong(bytes);
            out.writeLong(durationMs);
            out.writeShort(fw);
            out.writeShort(fh);
            out.writeFloat(ffps);
            out.writeByte(audio ? 1 : 0);
            out.writeLong(0);
        });
        System.out.println("[SERVER] SESSION " + session + " media " + mediaId + " maps " + Arrays.toString(mapIds));
    }

    private double position() {
        return paused ? basePos : basePos + (System.nanoTime() - baseNanos) / 1e9;
    }

    private void state() throws IOException {
        long pos = (long) (position() * 1000);
        send(out -> {
            out.writeByte(0x83);
            out.writeInt(session);
            out.writeByte((audio ? 1 : 0) | (paused ? 2 : 0));
            out.writeLong(pos);
        });
    }

    private static JsonObject probe(Path file) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,width,height,avg_frame_rate", "-of", "json", file.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        JsonObject json = JsonParser.parseReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (p.waitFor() != 0) throw new IOException("ffprobe failed on " + file);
        return json;
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** Sends one payload to the client, while it is connected. */
    private void send(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        }
        if (client.method_1562() != null) ClientPlayNetworking.receive(CHANNEL, bytes.toByteArray());
    }
}
