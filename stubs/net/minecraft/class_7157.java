package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess; nothing here reads it. */
public class class_7157 {
}
