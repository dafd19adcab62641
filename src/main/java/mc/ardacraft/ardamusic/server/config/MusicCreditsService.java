/*
 * Keeps an optional title and composer for each track id in memory, loaded from and written to a
 * JSON file that holds a single credits object. initialize() creates an empty file when none
 * exists and then loads it. If reading or parsing fails, it starts with no credits and copies the
 * file aside. setCredit and removeCredit change the map, rewrite the whole file, and return an
 * error message or null. Track ids are used exactly as given, with no trimming or slash
 * normalization.
 */
package mc.ardacraft.ardamusic.server.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.fabricmc.loader.api.FabricLoader;

/** Optional title + composer per music track (see {@code config/arda-music/music-credits.json}). */
public final class MusicCreditsService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    /**
     * Keyed by raw track id. initialize() replaces the map whole.
     */
    private Map<String, CreditEntry> credits = new HashMap<>();

    public MusicCreditsService() {
        this.file = FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("music-credits.json");
    }

    public synchronized void initialize() {
        try {
            Files.createDirectories(file.getParent());
            if (!Files.isRegularFile(file)) {
                // The seed text parses to an empty credits map, so a first start reads back
                // nothing.
                Files.writeString(file, "{\n  \"credits\": {}\n}\n", StandardCharsets.UTF_8);
            }
            String json = Files.readString(file, StandardCharsets.UTF_8);
            CreditsDocument document = GSON.fromJson(json, CreditsDocument.class);
            // The document is null for an empty file, and credits is null when the JSON sets it to
            // null.
            if (document == null || document.credits == null) {
                credits = new HashMap<>();
                return;
            }
            // Entries with null values may come in from the JSON. getCredit returns them as null,
            // and snapshot() leaves them out.
            credits = new HashMap<>(document.credits);
        } catch (Exception e) {
            ArdaMusic.LOGGER.error("Failed to read music-credits.json, using no credits.", e);
            credits = new HashMap<>();
            MusicConfigService.keepUnreadableCopy(file);
        }
    }

    public synchronized CreditEntry getCredit(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return null;
        }
        return credits.get(trackId);
    }

    public synchronized String setCredit(String trackId, String title, String composer) {
        if (trackId == null || trackId.isBlank()) {
            return "Track id is required.";
        }
        // Both fields are trimmed. When both end up empty the call becomes a removal, and a single
        // empty field is stored as null. For example, "  Theme " and "" give title "Theme" with no
        // composer.
        String t = title == null ? "" : title.trim();
        String c = composer == null ? "" : composer.trim();
        if (t.isEmpty() && c.isEmpty()) {
            return removeCredit(trackId);
        }
        CreditEntry entry = new CreditEntry();
        entry.title = t.isEmpty() ? null : t;
        entry.composer = c.isEmpty() ? null : c;
        credits.put(trackId, entry);
        return save();
    }

    public synchronized String removeCredit(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return "Track id is required.";
        }
        // Removing an id that has no credit returns success without writing the file.
        if (credits.remove(trackId) == null) {
            return null;
        }
        return save();
    }

    public synchronized Map<String, CreditEntry> snapshot() {
        // Each entry is copied, so callers cannot change the stored ones.
        Map<String, CreditEntry> copy = new HashMap<>(credits.size());
        for (Map.Entry<String, CreditEntry> e : credits.entrySet()) {
            CreditEntry src = e.getValue();
            if (src == null) {
                continue;
            }
            CreditEntry dup = new CreditEntry();
            dup.title = src.title;
            dup.composer = src.composer;
            copy.put(e.getKey(), dup);
        }
        return copy;
    }

    /**
     * Writes straight over the file without a temp step. A failure is returned as a message rather
     * than thrown, and the change already made in memory stays.
     */
    private String save() {
        try {
            Files.createDirectories(file.getParent());
            CreditsDocument document = new CreditsDocument();
            document.credits = new HashMap<>(credits);
            Files.writeString(file, GSON.toJson(document) + "\n", StandardCharsets.UTF_8);
            return null;
        } catch (Exception e) {
            ArdaMusic.LOGGER.error("Failed to write music-credits.json", e);
            return "Failed to write music-credits.json";
        }
    }

    public static final class CreditEntry {
        public String title;
        public String composer;
    }

    /**
     * Mirrors the file layout, a top-level credits object keyed by track id.
     */
    private static final class CreditsDocument {
        public Map<String, CreditEntry> credits = new HashMap<>();
    }
}
