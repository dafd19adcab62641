package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's Entity: a UUID and a permission level check. */
public abstract class class_1297 {
    private final UUID uuid;

    protected class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public boolean method_5687(int permissionLevel) {
        return false;
    }
}
