package net.minecraft.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_1255;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

/**
 * Stand-in for Minecraft's integrated server: the overworld, nether and end, the player list, the
 * command dispatcher and a task queue that the host runs once a tick.
 */
public class MinecraftServer extends class_1255 {
    private final Set<class_5321<class_1937>> worlds = new LinkedHashSet<>();
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> commandDispatcher = new CommandDispatcher<>();

    public MinecraftServer() {
        // Always these three, unlike Minecraft, which also lists datapack dimensions.
        for (String id : List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")) {
            worlds.add(class_5321.of(new class_2960(id)));
        }
    }

    public Set<class_5321<class_1937>> method_29435() {
        return worlds;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public CommandDispatcher<class_2168> getCommandDispatcher() {
        return commandDispatcher;
    }
}
