package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Stand-in for Fabric API's client play networking: client receivers by channel, and the packets sent
 * to the server, which the host hands over on the next tick. Sending with no connection throws.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();
    private static final Queue<Outgoing> OUTGOING = new ConcurrentLinkedQueue<>();

    private ClientPlayNetworking() {}

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1562() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        // Unlike Fabric API, which writes to the connection, this stub only queues a copy for the
        // host to hand over.
        OUTGOING.add(new Outgoing(channel, new class_2540(Unpooled.copiedBuffer(buf))));
    }

    /** Takes the packets sent so far, in order. */
    public static List<Outgoing> drainOutgoing() {
        List<Outgoing> out = new ArrayList<>();
        for (Outgoing packet; (packet = OUTGOING.poll()) != null; ) {
            out.add(packet);
        }
        return out;
    }

    /** Hands a packet from the server to its receiver; false when none is registered. */
    public static boolean receive(class_310 client, class_2960 channel, class_2540 buf) {
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        if (receiver == null) {
            return false;
        }
        receiver.receive(client, client.method_1562(), buf, ClientPlayNetworking::send);
        return true;
    }

    public record Outgoing(class_2960 channel, class_2540 buf) {}

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
