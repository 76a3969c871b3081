package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's client networking: payloads go out encoded with the C2S codec and
 * come in decoded with the S2C codec, to the receiver on the main thread.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<class_8710>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public interface Context {
        class_310 client();
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                       PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), (PlayPayloadHandler<class_8710>) handler) == null;
    }

    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) throw new IllegalStateException("not connected");
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(payload.method_56479().id());
        if (codec == null) throw new IllegalArgumentException("no C2S codec for " + payload.method_56479().id());
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        connection.send(buf.toByteArray());
    }

    /** Network thread: a payload from the server, handled on the main thread. */
    public static void receive(class_2960 channel, byte[] wire) {
        class_310 client = class_310.method_1551();
        // Fabric API has no such method; here a channel lacking an S2C codec or a receiver is
        // dropped without error.
        client.execute(() -> {
            class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
            PlayPayloadHandler<class_8710> handler = RECEIVERS.get(channel);
            if (codec == null || handler == null) return;
            handler.receive(codec.decode(new class_2540(wire)), () -> client);
        });
    }
}
