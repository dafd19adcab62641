/*
 * Checks permission against a level fixed at construction, not one asked of the server.
 */
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerPlayerEntity: its server and permission level. */
public class class_3222 extends class_1297 {
    public final MinecraftServer field_13995;
    private final int permissionLevel;

    public class_3222(MinecraftServer server, UUID uuid, int permissionLevel) {
        super(uuid);
        this.field_13995 = server;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }
}
