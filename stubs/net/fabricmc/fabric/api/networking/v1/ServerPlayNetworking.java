package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's server play networking: server receivers by channel, and the packets sent
 * to players, which the host hands to the client on the next tick.
 */
public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();
    private static final Queue<Outgoing> OUTGOING = new ConcurrentLinkedQueue<>();

    private ServerPlayNetworking() {}

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        // Unlike Fabric API, which writes to the player's connection, this stub only queues a copy
        // for the host.
        OUTGOING.add(new Outgoing(player, channel, new class_2540(Unpooled.copiedBuffer(buf))));
    }

    /** Takes the packets sent so far, in order. */
    public static List<Outgoing> drainOutgoing() {
        List<Outgoing> out = new ArrayList<>();
        for (Outgoing packet; (packet = OUTGOING.poll()) != null; ) {
            out.add(packet);
        }
        return out;
    }

    /** Hands a packet from the player's client to its receiver; false when none is registered. */
    public static boolean receive(MinecraftServer server, class_3244 handler, class_2960 channel, class_2540 buf) {
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        if (receiver == null) {
            return false;
        }
        receiver.receive(server, handler.field_14140, handler, buf, (c, b) -> send(handler.field_14140, c, b));
        return true;
    }

    public record Outgoing(class_3222 player, class_2960 channel, class_2540 buf) {}

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
