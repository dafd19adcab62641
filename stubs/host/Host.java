package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the game that loads the mod: starts Fabric's entrypoints from fabric.mod.json, an
 * integrated server and a client, then reads typed commands (see README) one a line from standard
 * input and prints what a player would see.
 */
public final class Host {
    private static final class_3300 RESOURCES = new class_3300() {};

    private final class_310 client = new class_310();
    private final MinecraftServer server = new MinecraftServer();
    private class_3244 connection;
    private int mouseX = -1;
    private int mouseY = -1;

    public static void main(String[] args) throws Exception {
        FabricLoader.init(Path.of(args.length > 0 ? args[0] : "."));
        Host host = new Host();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                host.run(line);
            } catch (Exception e) {
                System.out.println("[error] " + line + ": " + e);
                if (System.getenv("HOST_TRACE") != null) {
                    e.printStackTrace(System.out);
                }
            }
            System.out.flush();
        }
        System.out.flush();
        System.exit(0);
    }

    private void start() throws Exception {
        JsonObject mod;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json not found on the classpath");
            }
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String className : entrypoints(entrypoints, "main")) {
            ((ModInitializer) newInstance(className)).onInitialize();
        }
        for (String className : entrypoints(entrypoints, "client")) {
            ((ClientModInitializer) newInstance(className)).onInitializeClient();
        }
        // Commands are registered once here, before any world exists, while the game registers
        // them each time a server starts.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(), new class_7157(),
                class_2170.class_5364.INTEGRATED);
        ResourceManagerHelper.get(class_3264.field_14188).reload(RESOURCES);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(null);
    }

    private static List<String> entrypoints(JsonObject entrypoints, String name) {
        List<String> classes = new ArrayList<>();
        if (entrypoints != null && entrypoints.get(name) instanceof JsonArray array) {
            for (JsonElement element : array) {
                classes.add(element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString());
            }
        }
        return classes;
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void run(String line) throws Exception {
        LinkedList<String> words = new LinkedList<>(List.of(line.split("\\s+")));
        String command = words.removeFirst();
        String rest = line.substring(command.length()).trim();
        switch (command) {
            case "tick" -> {
                int n = words.isEmpty() ? 1 : Integer.parseInt(words.getFirst());
                for (int i = 0; i < n; i++) {
                    tick();
                }
            }
            case "join" -> join(words.contains("op") ? 4 : 0);
            case "leave" -> leave();
            case "world" -> world(rest);
            case "region" -> {
                if (words.size() < 2) {
                    throw new IllegalArgumentException("usage: region ID NAME [PARENT]");
                }
                ServerRegionManager.getInstance().addRegion(new Region(words.get(0), words.get(1), words.size() > 2 ? words.get(2) : null));
            }
            case "enter" -> enter(rest);
            case "command" -> command(rest);
            case "key" -> key(rest);
            case "type" -> {
                class_437 screen = requireScreen();
                for (char c : rest.toCharArray()) {
                    screen.method_25400(c, 0);
                }
            }
            case "click" -> click(Integer.parseInt(words.get(0)), Integer.parseInt(words.get(1)));
            case "clicktext" -> clickText(rest);
            case "scroll" -> {
                mouseX = Integer.parseInt(words.get(0));
                mouseY = Integer.parseInt(words.get(1));
                requireScreen().method_25401(mouseX, mouseY, Double.parseDouble(words.get(2)));
            }
            case "screen" -> {
                for (class_332.DrawnText text : render().getDrawnTexts()) {
                    System.out.println("[text] " + text.x() + " " + text.y() + " " + text.text());
                }
            }
            case "screenshot" -> {
                render().writePng(Path.of(rest));
                System.out.println("[screenshot] " + rest);
            }
            case "sounds" -> client.method_1483().list();
            case "reload" -> {
                client.method_1483().stopAll();
                ResourceManagerHelper.get(class_3264.field_14188).reload(RESOURCES);
            }
            default -> System.out.println("[error] unknown command: " + line);
        }
    }

    /** One game tick, in the order the host spec gives. */
    private void tick() {
        // Both queues are emptied before any packet is handled, so a packet sent while handling
        // this tick waits for the next tick, unlike the game's live connection.
        List<ClientPlayNetworking.Outgoing> toServer = ClientPlayNetworking.drainOutgoing();
        List<ServerPlayNetworking.Outgoing> toClient = ServerPlayNetworking.drainOutgoing();
        for (ClientPlayNetworking.Outgoing packet : toServer) {
            if (connection != null && ServerPlayNetworking.receive(server, connection, packet.channel(), packet.buf())) {
                System.out.println("[net] c2s " + packet.channel());
            }
        }
        server.runTasks();
        // Packets addressed to any player other than the single joined one are dropped.
        for (ServerPlayNetworking.Outgoing packet : toClient) {
            if (connection != null && packet.player() == connection.field_14140
                    && ClientPlayNetworking.receive(client, packet.channel(), packet.buf())) {
                System.out.println("[net] s2c " + packet.channel());
            }
        }
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        client.method_1483().tick();
    }

    private void join(int permissionLevel) {
        if (connection != null) {
            throw new IllegalStateException("already joined");
        }
        // Every join gets the same UUID, derived from the fixed name Player, unlike the game,
        // which uses the account's own.
        UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(server, uuid, permissionLevel);
        server.method_3760().method_14571().add(player);
        connection = new class_3244(player);
        client.field_1687 = new class_638(worldKey("minecraft:overworld"));
        client.field_1724 = new class_746(uuid);
        client.setNetworkHandler(new class_634());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, (channel, buf) -> ServerPlayNetworking.send(player, channel, buf), server);
        client.method_1507(null);
    }

    private void leave() {
        if (connection != null) {
            server.method_3760().method_14571().remove(connection.field_14140);
        }
        connection = null;
        ClientPlayNetworking.drainOutgoing();
        ServerPlayNetworking.drainOutgoing();
        // Disconnecting stops every sound, as the game does.
        client.method_1483().stopAll();
        client.field_1687 = null;
        client.field_1724 = null;
        client.setNetworkHandler(null);
        client.method_1507(null);
    }

    private void world(String id) {
        if (connection == null) {
            throw new IllegalStateException("not in a world");
        }
        class_5321<class_1937> key = worldKey(id);
        if (!server.method_29435().contains(key)) {
            throw new IllegalArgumentException("no such world: " + id);
        }
        // Only the client's world changes; the server-side player is not moved, unlike a real
        // change of dimension.
        client.field_1687 = new class_638(key);
    }

    private static class_5321<class_1937> worldKey(String id) {
        return class_5321.of(new class_2960(id));
    }

    private void enter(String id) {
        List<Region> chain = new LinkedList<>();
        String next = id.isEmpty() ? null : id;
        while (next != null) {
            Region region = ServerRegionManager.getInstance().getAllRegions().get(next);
            if (region == null) {
                throw new IllegalArgumentException("no such region: " + next);
            }
            // Adding at the front makes the chain outermost first: for c with parent b and b with
            // parent a, the chain becomes a, b, c; an empty id clears the chain.
            chain.add(0, region);
            next = region.getParentId();
        }
        ArdaRegionsClient.getRegionManager().setCurrentChain(chain);
    }

    private void command(String text) {
        if (connection == null) {
            throw new IllegalStateException("not in a world");
        }
        try {
            server.getCommandDispatcher().execute(text, new class_2168(connection.field_14140));
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
    }

    private void key(String key) {
        if (key.equals("panel")) {
            List<class_304> bindings = KeyBindingHelper.getRegistered();
            // Takes the first binding whose method_1431 value contains panel, and falls back to
            // the first registered binding.
            class_304 binding = bindings.stream().filter(b -> b.method_1431().contains("panel")).findFirst()
                    .orElse(bindings.isEmpty() ? null : bindings.get(0));
            if (binding == null) {
                throw new IllegalStateException("no key binding registered");
            }
            binding.press();
            return;
        }
        requireScreen().method_25404(Integer.parseInt(key), 0, 0);
    }

    private void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        class_437 screen = requireScreen();
        screen.method_25402(x, y, 0);
        screen.method_25406(x, y, 0);
    }

    private void clickText(String text) {
        class_332.DrawnText found = null;
        for (class_332.DrawnText drawn : render().getDrawnTexts()) {
            if (drawn.text().equals(text)) {
                found = drawn;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("text not on screen: " + text);
        }
        // The last matching text wins, and the click lands at its horizontal middle, 4 pixels
        // below its top: text at x 100, width 40, y 50 is clicked at 120, 54.
        click(found.x() + found.width() / 2, found.y() + 4);
    }

    private class_332 render() {
        class_437 screen = requireScreen();
        class_332 context = new class_332(640, 360, 3);
        // The mouse position is the last one set by click or scroll, or -1, -1 before either.
        screen.method_25394(context, mouseX, mouseY, 0f);
        return context;
    }

    private class_437 requireScreen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.field_1755;
    }
}
