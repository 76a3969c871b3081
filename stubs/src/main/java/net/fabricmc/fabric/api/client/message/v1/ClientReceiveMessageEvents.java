/*
 * Fabric also has ALLOW_ and MODIFY_ events, and Chat's signed message, sender and parameters are
 * typed, not Object.
 */
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

/** Stand-in for Fabric API's incoming chat events. */
public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>();
    public static final Event<Chat> CHAT = new Event<>();

    private ClientReceiveMessageEvents() {}

    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }

    public interface Chat {
        void onReceiveChatMessage(class_2561 message, Object signedMessage, Object sender, Object params,
                                  Instant receptionTimestamp);
    }
}
