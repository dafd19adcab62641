/*
 * Prints feedback and ignores broadcastToOps, which in Minecraft also informs operators.
 */
package net.minecraft;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Minecraft's ServerCommandSource: the player running a command; feedback goes to chat. */
public class class_2168 {
    private final class_3222 player;

    public class_2168(class_3222 player) {
        this.player = player;
    }

    public class_3222 method_44023() {
        return player;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        System.out.println("[chat] " + feedbackSupplier.get().getString());
    }
}
