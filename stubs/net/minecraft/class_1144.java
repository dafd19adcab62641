/*
 * Keeps the playing sounds in insertion order with their audio streams and prints each play, stop
 * and end, where Minecraft sends the audio to a sound device.
 */
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;

/**
 * Stand-in for Minecraft's SoundManager and sound engine. A sound plays only if its id has an entry in
 * {@code assets/<namespace>/sounds.json} on the classpath; its audio stream is read 4096 bytes a tick
 * until it runs out.
 */
public class class_1144 {
    private static final int BYTES_PER_TICK = 4096;

    private final class_4237 loader = new class_4237();
    private final Map<class_1113, class_4234> playing = new LinkedHashMap<>();

    public void method_4873(class_1113 sound) {
        class_2960 id = sound.method_4775();
        if (!hasSoundsJsonEntry(id)) {
            System.out.println("[sound] refused " + id + " no sounds.json entry");
            return;
        }
        // Only sounds that supply their own audio stream play here, while Minecraft also plays
        // other sounds from their sound files.
        if (!(sound instanceof FabricSoundInstance custom)) {
            System.out.println("[sound] refused " + id + " no audio stream");
            return;
        }
        class_4234 stream;
        try {
            // Waits up to 10 seconds for the stream and blocks the caller meanwhile, where
            // Minecraft loads the stream asynchronously.
            stream = custom.getAudioStream(loader, id, false).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null && e.getCause().getCause() != null ? e.getCause().getCause() : e;
            System.out.println("[sound] refused " + id + " " + cause.getMessage());
            return;
        }
        playing.put(sound, stream);
        System.out.println("[sound] play " + id + " " + volume(sound) + " " + remaining(stream));
    }

    public void method_4870(class_1113 sound) {
        if (playing.remove(sound) != null) {
            System.out.println("[sound] stop " + sound.method_4775());
        }
    }

    public boolean method_4877(class_1113 sound) {
        return playing.containsKey(sound);
    }

    /** Stops every sound, as a resource reload does. */
    public void stopAll() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            method_4870(sound);
        }
    }

    /** One game tick: ticks tickable sounds, stops the done ones and reads each stream. */
    public void tick() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            if (sound instanceof class_1117 tickable) {
                tickable.method_16896();
                if (tickable.method_4793()) {
                    method_4870(sound);
                    continue;
                }
            }
            class_4234 stream = playing.get(sound);
            ByteBuffer read;
            try {
                read = stream.method_19720(BYTES_PER_TICK);
            } catch (Exception e) {
                read = null;
            }
            if (read == null || !read.hasRemaining()) {
                playing.remove(sound);
                System.out.println("[sound] end " + sound.method_4775());
            }
        }
    }

    /** Lists the playing sounds on one line: id, volume, bytes left, separated by "; ". */
    public void list() {
        StringJoiner line = new StringJoiner("; ", "[sounds] ", "").setEmptyValue("[sounds] none");
        playing.forEach((sound, stream) -> line.add(sound.method_4775() + " " + volume(sound) + " " + remaining(stream)));
        System.out.println(line);
    }

    private static String volume(class_1113 sound) {
        return String.format(Locale.ROOT, "%.3f", sound.method_4781());
    }

    private static int remaining(class_4234 stream) {
        return stream instanceof class_4228 ogg ? ogg.remaining() : -1;
    }

    private static boolean hasSoundsJsonEntry(class_2960 id) {
        String resource = "assets/" + id.method_12836() + "/sounds.json";
        try (InputStream in = class_1144.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            JsonObject sounds = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return sounds.has(id.method_12832());
        } catch (Exception e) {
            return false;
        }
    }
}
