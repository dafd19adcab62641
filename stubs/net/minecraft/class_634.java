package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler: present while the client is connected. */
public class class_634 {
}
