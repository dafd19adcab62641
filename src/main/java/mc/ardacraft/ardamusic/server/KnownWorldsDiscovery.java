package mc.ardacraft.ardamusic.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Lists the server's worlds for the settings screen's world dropdown. */
public final class KnownWorldsDiscovery {
    private KnownWorldsDiscovery() {}

    /** World ids such as "minecraft:overworld", sorted by name. */
    public static List<String> listWorldIds(MinecraftServer server) {
        // World keys are converted to their string form, for example "minecraft:the_nether".
        List<String> ids = new ArrayList<>();
        for (class_5321<class_1937> key : server.method_29435()) {
            ids.add(key.method_29177().toString());
        }
        // A null comparator sorts by natural String order. This keeps the dropdown stable:
        // minecraft:overworld, minecraft:the_end, minecraft:the_nether.
        ids.sort(null);
        return ids;
    }
}
