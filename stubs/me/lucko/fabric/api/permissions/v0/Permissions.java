package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_1297;

/**
 * Stand-in for the permissions API. No permission provider is installed here, so a check falls back
 * to the entity's permission level, as the API does without one.
 */
public final class Permissions {
    private Permissions() {}

    public static boolean check(class_1297 entity, String permission, int defaultRequiredLevel) {
        return entity.method_5687(defaultRequiredLevel);
    }
}
