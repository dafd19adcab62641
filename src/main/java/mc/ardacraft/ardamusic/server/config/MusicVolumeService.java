/*
 * Keeps a volume multiplier per track id, bounded between 0 and 2 with 1 as the default, in a
 * versioned JSON file. initialize() seeds an empty file when none exists, accepts versions 0 and
 * 1, drops blank keys and null values, and bounds the rest. Only non-default values are kept:
 * setVolume removes an entry that rounds to 1, and save() skips such entries too. Writes go to a
 * temp file that is then moved over the real one, and a failure comes back as an error message
 * instead of an exception.
 */
package mc.ardacraft.ardamusic.server.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-track volume multipliers (0–2), persisted in {@code config/arda-music/music-volumes.json}.
 */
public final class MusicVolumeService {
    /**
     * Tracks with no stored entry play at this value.
     */
    public static final float DEFAULT_VOLUME = 1.0f;
    public static final float MIN_VOLUME = 0.0f;
    public static final float MAX_VOLUME = 2.0f;

    private static final int FILE_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    /**
     * Keyed by raw track id, with no trimming or slash normalization.
     */
    private Map<String, Float> volumes = new HashMap<>();

    public MusicVolumeService() {
        this.file = FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("music-volumes.json");
    }

    public synchronized void initialize() {
        try {
            Files.createDirectories(file.getParent());
            if (!Files.isRegularFile(file)) {
                Files.writeString(file, "{\n  \"version\": 1,\n  \"volumes\": {}\n}\n", StandardCharsets.UTF_8);
            }
            String json = Files.readString(file, StandardCharsets.UTF_8);
            VolumeDocument document = GSON.fromJson(json, VolumeDocument.class);
            if (document == null || document.volumes == null) {
                volumes = new HashMap<>();
                return;
            }
            // Versions 0 and 1 are read. Any other version, for example 2, discards every stored
            // volume.
            if (document.version != 0 && document.version != FILE_VERSION) {
                ArdaMusic.LOGGER.warn("ArdaMusic: music-volumes.json version {} unsupported (expected {}); using defaults.",
                        document.version, FILE_VERSION);
                volumes = new HashMap<>();
                return;
            }
            Map<String, Float> loaded = new HashMap<>();
            for (Map.Entry<String, Float> e : document.volumes.entrySet()) {
                if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                    continue;
                }
                // Stored values outside the range are bounded on load, for example 3.5 becomes 2.0
                // and -1 becomes 0.0.
                loaded.put(e.getKey(), clampVolume(e.getValue()));
            }
            volumes = loaded;
        } catch (Exception e) {
            ArdaMusic.LOGGER.error("Failed to read music-volumes.json, using default volumes.", e);
            volumes = new HashMap<>();
            MusicConfigService.keepUnreadableCopy(file);
        }
    }

    public synchronized float getVolume(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return DEFAULT_VOLUME;
        }
        Float stored = volumes.get(trackId);
        if (stored == null) {
            return DEFAULT_VOLUME;
        }
        // Bounded again on read, so the result always lies between 0 and 2.
        return clampVolume(stored);
    }

    /** @return error message or null on success */
    public synchronized String setVolume(String trackId, float volume) {
        if (trackId == null || trackId.isBlank()) {
            return "Track id is required.";
        }
        float clamped = clampVolume(volume);
        // Values within 0.0001 of the default count as the default and remove the entry. For
        // example, 1.00005 removes it, while 0.99 is stored.
        if (Math.abs(clamped - DEFAULT_VOLUME) < 0.0001f) {
            return removeVolume(trackId);
        }
        volumes.put(trackId, clamped);
        return save();
    }

    /** @return error message or null on success */
    public synchronized String removeVolume(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return "Track id is required.";
        }
        // Removing an id that has no entry returns success without writing the file.
        if (volumes.remove(trackId) == null) {
            return null;
        }
        return save();
    }

    public synchronized Map<String, Float> snapshot() {
        // Float values are immutable, so copying the map is enough to keep callers from changing
        // state.
        return new HashMap<>(volumes);
    }

    public static float clampVolume(float volume) {
        return Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, volume));
    }

    /**
     * Rebuilds the document from memory, again dropping blank keys, null values and defaults. It
     * writes a temp file beside the target and then moves it into place atomically.
     */
    private String save() {
        try {
            Files.createDirectories(file.getParent());
            VolumeDocument document = new VolumeDocument();
            document.version = FILE_VERSION;
            document.volumes = new HashMap<>();
            for (Map.Entry<String, Float> e : volumes.entrySet()) {
                if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                    continue;
                }
                float clamped = clampVolume(e.getValue());
                // A volume equal to the default is never written, so the file only lists tracks
                // that differ from 1.
                if (Math.abs(clamped - DEFAULT_VOLUME) < 0.0001f) {
                    continue;
                }
                document.volumes.put(e.getKey(), clamped);
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(document) + "\n", StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return null;
        } catch (Exception e) {
            ArdaMusic.LOGGER.error("Failed to write music-volumes.json", e);
            return "Failed to write music-volumes.json";
        }
    }

    private static final class VolumeDocument {
        /**
         * This initializer keeps version 1 when the field is missing from the JSON.
         */
        public int version = FILE_VERSION;
        public Map<String, Float> volumes = new HashMap<>();
    }
}
