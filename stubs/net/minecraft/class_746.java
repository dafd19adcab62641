package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's ClientPlayerEntity. */
public class class_746 extends class_1297 {
    public class_746(UUID uuid) {
        super(uuid);
    }
}
