package net.minecraft;

/** Stand-in for Minecraft's InGameHud: prints the overlay (action bar) message. */
public class class_329 {
    public void method_1758(class_2561 message, boolean tinted) {
        System.out.println("[overlay] " + message.getString());
    }
}
