package net.fabricmc.fabric.api.client.sound.v1;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

/** Stand-in for Fabric API's FabricSoundInstance: a sound that may supply its own audio stream. */
public interface FabricSoundInstance {
    /**
     * This default fails every time; in Fabric API it loads the stream through the given loader.
     */
    default CompletableFuture<class_4234> getAudioStream(class_4237 loader, class_2960 id, boolean repeatInstantly) {
        return CompletableFuture.failedFuture(new IllegalStateException("No audio stream for " + id));
    }
}
