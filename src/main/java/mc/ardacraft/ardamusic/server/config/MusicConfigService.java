/*
 * Holds the server's music configuration in memory and keeps it as a JSON file in an arda-music
 * folder under the Fabric config directory, next to a library folder. initialize() must run first:
 * it reads the file, steps versions 3 and 4 forward to 5, replaces any other version with
 * defaults, bounds the values through sanitize(), and writes the result back. Setters check their
 * arguments, return an error message or null, and on success change the shared config and call
 * save(). save() writes a temp file and then moves it over the real one. snapshot() gives callers
 * a deep copy rather than the live object.
 */
package mc.ardacraft.ardamusic.server.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.config.MusicConfig;
import mc.ardacraft.ardamusic.config.RegionMusicConfig;

import net.fabricmc.loader.api.FabricLoader;

public final class MusicConfigService {
    /**
     * Used both to write the file and, in snapshot(), to deep-copy the config by serializing and
     * parsing it again.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXT_OGG = ".ogg";
    /**
     * Gap bounds are whole seconds, from 0 to 600. The error messages below spell out 0, 30 and
     * 600 as text, so they do not follow a change to these constants.
     */
    private static final int MIN_GAP_SECONDS = 0;
    private static final int MAX_GAP_SECONDS = 600;
    private static final double MIN_SECONDS = 0.0;
    private static final double MAX_SECONDS = 30.0;

    private final Path configDir;
    private final Path libraryDir;
    private final Path configFile;
    /**
     * The live state. initialize() replaces it whole, and setters change it in place. Every method
     * that touches it is synchronized on this service or is a private helper called from one.
     */
    private MusicConfig config;

    /**
     * Only computes paths and starts from defaults. Nothing is read from disk until initialize()
     * runs.
     */
    public MusicConfigService() {
        this.configDir = FabricLoader.getInstance().getConfigDir().resolve("arda-music");
        this.libraryDir = configDir.resolve("library");
        this.configFile = configDir.resolve("music-config.json");
        this.config = new MusicConfig();
    }

    public synchronized void initialize() {
        try {
            Files.createDirectories(configDir);
            Files.createDirectories(libraryDir);
            if (Files.exists(configFile)) {
                String json = Files.readString(configFile, StandardCharsets.UTF_8);
                MusicConfig loaded = GSON.fromJson(json, MusicConfig.class);
                // Gson yields null for empty input, so an empty file falls back to defaults
                // instead of failing.
                this.config = loaded != null ? loaded : new MusicConfig();
                // Setters call computeIfAbsent on regions and sanitize() iterates it, so a null
                // map must be replaced before either runs.
                if (this.config.regions == null) {
                    this.config.regions = new HashMap<>();
                }
                // The two migrations chain in this order. A version 3 file becomes 4 here and then
                // 5 in the next check, so it passes the version test below.
                if (this.config.version == 3) {
                    migrateV3ToV4(this.config);
                }
                if (this.config.version == 4) {
                    migrateV4ToV5(this.config);
                }
                // Any other version, for example 2 or 6, discards everything that was loaded.
                if (this.config.version != 5) {
                    ArdaMusic.LOGGER.warn("ArdaMusic requires config version {}. Found version {}. Resetting to defaults.",
                            5, this.config.version);
                    this.config = new MusicConfig();
                }
                // Writing back after sanitize() stores the migrated version number and the bounded
                // values, so the file on disk matches memory.
                sanitize();
                save();
            } else {
                // With no file present, the defaults are written so a file exists to edit.
                save();
            }
        } catch (Exception e) {
            // Keep mod functional even when config is invalid.
            ArdaMusic.LOGGER.error("Failed to initialize music config, using defaults.", e);
            // Only the in-memory config is reset here, and the file is copied aside, since the
            // next save writes over it. A failure inside save() also lands here, since save()
            // wraps IOException in a RuntimeException.
            this.config = new MusicConfig();
            keepUnreadableCopy(configFile);
        }
    }

    /**
     * Copies a config file that could not be read to NAME.bak, so a later save cannot lose it. A
     * file that is not there has nothing to lose.
     */
    static void keepUnreadableCopy(Path file) {
        // isRegularFile is false both for a missing path and for a directory, so neither is
        // copied.
        if (!Files.isRegularFile(file)) {
            return;
        }
        // For example, music-config.json is copied to music-config.json.bak. REPLACE_EXISTING
        // means only the most recent unreadable copy is kept.
        Path copy = file.resolveSibling(file.getFileName() + ".bak");
        try {
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            ArdaMusic.LOGGER.warn("Kept a copy of {} as {}", file.getFileName(), copy.getFileName());
        } catch (IOException e) {
            // A failed copy is only logged. The caller still goes on with defaults.
            ArdaMusic.LOGGER.error("Could not copy {} aside", file, e);
        }
    }

    /**
     * Fixed at construction. The directory itself is created by initialize(), not here.
     */
    public synchronized Path getLibraryDir() {
        return libraryDir;
    }

    public synchronized MusicConfig snapshot() {
        // The JSON round trip copies nested regions and lists too, so callers may change the
        // result without touching the live config.
        MusicConfig copy = GSON.fromJson(GSON.toJson(config), MusicConfig.class);
        if (copy.regions == null) {
            copy.regions = new HashMap<>();
        }
        return copy;
    }

    /**
     * A null or blank trackId clears the priority track, because it skips the extension check and
     * normalize() turns it into null.
     */
    public synchronized String setPriorityTrack(String regionId, String trackId) {
        if (trackId != null && !trackId.isBlank() && !isValidTrack(trackId)) {
            return "Priority track must be a .ogg file.";
        }
        // The region entry is added before the duplicate check, so it stays in the map whichever
        // message is returned.
        RegionMusicConfig region = config.regions.computeIfAbsent(regionId, ignored -> new RegionMusicConfig());
        String normalized = normalize(trackId);
        // The priority track and the shuffle list stay disjoint. This check and the one in
        // addTrack keep a track id from appearing in both.
        if (normalized != null && region.tracks.contains(normalized)) {
            return "Priority track cannot also exist in shuffle tracks.";
        }
        region.priorityTrack = normalized;
        save();
        return null;
    }

    public synchronized String addTrack(String regionId, String trackId) {
        // isValidTrack is false for null or blank ids, so normalized cannot be null past this
        // check.
        if (!isValidTrack(trackId)) {
            return "Track must be a .ogg file.";
        }
        RegionMusicConfig region = config.regions.computeIfAbsent(regionId, ignored -> new RegionMusicConfig());
        String normalized = normalize(trackId);
        // Calling equals on normalized handles a region whose priorityTrack is null.
        if (normalized.equals(region.priorityTrack)) {
            return "Track is already set as priority track.";
        }
        if (region.tracks.contains(normalized)) {
            return "Track already exists in this region.";
        }
        region.tracks.add(normalized);
        save();
        return null;
    }

    public synchronized String removeTrack(String regionId, String trackId) {
        RegionMusicConfig region = config.regions.computeIfAbsent(regionId, ignored -> new RegionMusicConfig());
        // Matching uses the normalized form, so " music\\a.ogg " removes a stored "music/a.ogg". A
        // null id removes nothing and returns the message.
        String normalized = normalize(trackId);
        boolean removed = region.tracks.remove(normalized);
        if (!removed) {
            return "Track is not assigned to this region.";
        }
        save();
        return null;
    }

    /**
     * A null or blank id leaves an empty list, clearing global fallback. Otherwise the rotation
     * becomes exactly this one track.
     */
    public synchronized String setFallbackTrack(String trackId) {
        List<String> list = new ArrayList<>();
        String normalized = normalize(trackId);
        if (normalized != null) {
            if (!isValidTrack(normalized)) {
                return "Fallback track must be a .ogg file.";
            }
            list.add(normalized);
        }
        config.fallbackTracks = list;
        save();
        return null;
    }

    public synchronized String setFallbackTracks(List<String> trackIds) {
        // trackIds must not be null, because the helper loops over it. One invalid entry rejects
        // the whole call and leaves the config unchanged.
        List<String> normalized = normalizeFallbackTrackList(trackIds);
        if (normalized == null) {
            return "Fallback tracks must be .ogg files.";
        }
        config.fallbackTracks = normalized;
        save();
        return null;
    }

    /**
     * Replace fallback rotation for one world.
     * Empty track list removes the override so global fallback applies again.
     */
    public synchronized String setFallbackTracksForWorld(String worldId, List<String> trackIds) {
        // An empty or whitespace-only id yields null, so it can never become a map key.
        String worldKey = normalizeWorldKey(worldId);
        if (worldKey == null) {
            return "World id cannot be empty.";
        }
        List<String> normalized = normalizeFallbackTrackList(trackIds);
        if (normalized == null) {
            return "Fallback tracks must be .ogg files.";
        }
        // Guards a config whose per-world map was never created before sanitize() ran.
        if (config.fallbackTracksByWorld == null) {
            config.fallbackTracksByWorld = new HashMap<>();
        }
        // A list made only of blank entries also normalizes to empty and removes the override.
        if (normalized.isEmpty()) {
            config.fallbackTracksByWorld.remove(worldKey);
        } else {
            config.fallbackTracksByWorld.put(worldKey, normalized);
        }
        save();
        return null;
    }

    /**
     * Returns null as soon as one non-blank entry lacks the .ogg ending. Otherwise it drops blanks
     * and keeps the first spelling of each duplicate in input order. For example, [" a.ogg",
     * "a.ogg", "", "b.OGG"] gives ["a.ogg", "b.OGG"], and ["a.ogg", "c.mp3"] gives null.
     */
    private List<String> normalizeFallbackTrackList(List<String> trackIds) {
        List<String> normalized = new ArrayList<>();
        for (String track : trackIds) {
            String clean = normalize(track);
            if (clean == null) {
                continue;
            }
            if (!isValidTrack(clean)) {
                return null;
            }
            if (!normalized.contains(clean)) {
                normalized.add(clean);
            }
        }
        return normalized;
    }

    /**
     * Uses the same trim and backslash rule as normalize(), so " world\\nether " becomes
     * "world/nether".
     */
    private static String normalizeWorldKey(String worldId) {
        if (worldId == null) {
            return null;
        }
        String t = worldId.trim();
        return t.isEmpty() ? null : t.replace("\\", "/");
    }

    /**
     * Version 4 added the per-world fallback map, so it is created here if the older file lacked
     * it.
     */
    private static void migrateV3ToV4(MusicConfig c) {
        c.version = 4;
        if (c.fallbackTracksByWorld == null) {
            c.fallbackTracksByWorld = new HashMap<>();
        }
    }

    /**
     * The version 5 step changes only the number.
     */
    private static void migrateV4ToV5(MusicConfig c) {
        c.version = 5;
    }

    public synchronized String setMenuTrack(String trackId) {
        // As with the priority track, null or blank clears the menu track instead of failing.
        if (trackId != null && !trackId.isBlank() && !isValidTrack(trackId)) {
            return "Menu track must be a .ogg file.";
        }
        config.menuTrack = normalize(trackId);
        save();
        return null;
    }

    /**
     * The argument order differs from setRegionPlayback: here the fades come first and the gaps
     * last.
     */
    public synchronized String setFallbackPlayback(double fadeOutSeconds, double fadeInSeconds, double crossfadeOverlapSeconds, int gapMinSeconds, int gapMaxSeconds) {
        if (fadeOutSeconds < MIN_SECONDS || fadeOutSeconds > MAX_SECONDS) {
            return "Fallback fade-out must be between 0 and 30 seconds.";
        }
        if (fadeInSeconds < MIN_SECONDS || fadeInSeconds > MAX_SECONDS) {
            return "Fallback fade-in must be between 0 and 30 seconds.";
        }
        if (crossfadeOverlapSeconds < MIN_SECONDS || crossfadeOverlapSeconds > MAX_SECONDS) {
            return "Fallback crossfade overlap must be between 0 and 30 seconds.";
        }
        if (gapMinSeconds < MIN_GAP_SECONDS || gapMinSeconds > MAX_GAP_SECONDS
                || gapMaxSeconds < MIN_GAP_SECONDS || gapMaxSeconds > MAX_GAP_SECONDS) {
            return "Fallback gap range must be between 0 and 600 seconds.";
        }
        if (gapMinSeconds > gapMaxSeconds) {
            return "Fallback gap min cannot exceed gap max.";
        }
        // The crossfade cannot outlast either fade. For example, with fade-out 3 and fade-in 1.5,
        // any overlap above 1.5 is rejected.
        double maxOverlap = Math.min(fadeOutSeconds, fadeInSeconds);
        if (crossfadeOverlapSeconds > maxOverlap) {
            return "Fallback crossfade overlap cannot exceed min(fade-out, fade-in).";
        }
        config.fallbackFadeOutSeconds = fadeOutSeconds;
        config.fallbackFadeInSeconds = fadeInSeconds;
        config.fallbackCrossfadeOverlapSeconds = crossfadeOverlapSeconds;
        config.fallbackGapMinSeconds = gapMinSeconds;
        config.fallbackGapMaxSeconds = gapMaxSeconds;
        save();
        return null;
    }

    public synchronized String setRegionPlayback(String regionId, int gapMinSeconds, int gapMaxSeconds,
            double fadeOutSeconds, double fadeInSeconds, double crossfadeOverlapSeconds) {
        if (gapMinSeconds < MIN_GAP_SECONDS || gapMinSeconds > MAX_GAP_SECONDS
                || gapMaxSeconds < MIN_GAP_SECONDS || gapMaxSeconds > MAX_GAP_SECONDS) {
            return "Gap range must be between 0 and 600 seconds.";
        }
        if (gapMinSeconds > gapMaxSeconds) {
            return "Gap min cannot exceed gap max.";
        }
        if (fadeOutSeconds < MIN_SECONDS || fadeOutSeconds > MAX_SECONDS
                || fadeInSeconds < MIN_SECONDS || fadeInSeconds > MAX_SECONDS
                || crossfadeOverlapSeconds < MIN_SECONDS || crossfadeOverlapSeconds > MAX_SECONDS) {
            return "Fade/crossfade values must be between 0 and 30 seconds.";
        }
        double maxOverlap = Math.min(fadeOutSeconds, fadeInSeconds);
        if (crossfadeOverlapSeconds > maxOverlap) {
            return "Crossfade overlap cannot exceed min(fade-out, fade-in).";
        }
        // Unlike the track setters, the region is created only after every check has passed.
        RegionMusicConfig region = config.regions.computeIfAbsent(regionId, ignored -> new RegionMusicConfig());
        region.gapMinSeconds = gapMinSeconds;
        region.gapMaxSeconds = gapMaxSeconds;
        region.fadeOutSeconds = fadeOutSeconds;
        region.fadeInSeconds = fadeInSeconds;
        region.crossfadeOverlapSeconds = crossfadeOverlapSeconds;
        save();
        return null;
    }

    /**
     * Only the ending is tested, and case is ignored: "Theme.OGG" passes, "theme.ogg.txt" does
     * not. Whether the file exists in the library is not checked.
     */
    private boolean isValidTrack(String trackId) {
        String normalized = normalize(trackId);
        return normalized != null && normalized.toLowerCase(Locale.ROOT).endsWith(EXT_OGG);
    }

    /**
     * This is the stored form of a track id: trimmed, with backslashes turned into forward
     * slashes, and null when nothing is left.
     */
    private String normalize(String trackId) {
        if (trackId == null) {
            return null;
        }
        String cleaned = trackId.trim().replace("\\", "/");
        return cleaned.isEmpty() ? null : cleaned;
    }

    private void sanitize() {
        // Forced to 5 here, which also covers configs created from defaults.
        this.config.version = 5;
        if (this.config.fallbackTracks == null) {
            this.config.fallbackTracks = new ArrayList<>();
        }
        // Blank and non-.ogg entries are removed, but the rest keep their stored spelling and
        // duplicates stay. The per-world lists below are normalized and de-duplicated instead.
        this.config.fallbackTracks.removeIf(track -> normalize(track) == null || !isValidTrack(track));
        if (this.config.fallbackTracksByWorld == null) {
            this.config.fallbackTracksByWorld = new HashMap<>();
        } else {
            // Keys are normalized while rebuilding. If two keys normalize to the same world, the
            // later one in iteration order replaces the earlier. Worlds left with an empty list
            // are dropped, the same rule setFallbackTracksForWorld uses.
            LinkedHashMap<String, List<String>> next = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : this.config.fallbackTracksByWorld.entrySet()) {
                String world = normalizeWorldKey(e.getKey());
                if (world == null) {
                    continue;
                }
                List<String> cleaned = new ArrayList<>();
                if (e.getValue() != null) {
                    for (String track : e.getValue()) {
                        String n = normalize(track);
                        if (n != null && isValidTrack(n) && !cleaned.contains(n)) {
                            cleaned.add(n);
                        }
                    }
                }
                if (!cleaned.isEmpty()) {
                    next.put(world, cleaned);
                }
            }
            this.config.fallbackTracksByWorld = next;
        }
        // Out-of-range fades are pulled to the nearest bound, for example 45 becomes 30 and -1
        // becomes 0. Non-finite values take the given default.
        this.config.fallbackFadeOutSeconds = clamp(this.config.fallbackFadeOutSeconds, MIN_SECONDS, MAX_SECONDS, 2.0);
        this.config.fallbackFadeInSeconds = clamp(this.config.fallbackFadeInSeconds, MIN_SECONDS, MAX_SECONDS, 2.0);
        this.config.fallbackCrossfadeOverlapSeconds = clamp(this.config.fallbackCrossfadeOverlapSeconds, MIN_SECONDS, MAX_SECONDS, 0.0);
        // For example, fade-out 1, fade-in 4 and overlap 3 reduce the overlap to 1.
        double maxOverlap = Math.min(this.config.fallbackFadeOutSeconds, this.config.fallbackFadeInSeconds);
        if (this.config.fallbackCrossfadeOverlapSeconds > maxOverlap) {
            this.config.fallbackCrossfadeOverlapSeconds = maxOverlap;
        }
        // The minimum is bounded first, then the maximum is raised to at least the minimum. For
        // example, min 700 and max 100 both end up at 600.
        this.config.fallbackGapMinSeconds = Math.max(MIN_GAP_SECONDS, Math.min(MAX_GAP_SECONDS, this.config.fallbackGapMinSeconds));
        this.config.fallbackGapMaxSeconds = Math.max(this.config.fallbackGapMinSeconds, Math.min(MAX_GAP_SECONDS, this.config.fallbackGapMaxSeconds));
        // Null region entries are skipped and left in the map as they are.
        for (RegionMusicConfig region : this.config.regions.values()) {
            if (region == null) {
                continue;
            }
            // Only the track list is repaired here. The priority track is left as stored.
            if (region.tracks == null) {
                region.tracks = new ArrayList<>();
            }
            region.gapMinSeconds = Math.max(MIN_GAP_SECONDS, Math.min(MAX_GAP_SECONDS, region.gapMinSeconds));
            region.gapMaxSeconds = Math.max(region.gapMinSeconds, Math.min(MAX_GAP_SECONDS, region.gapMaxSeconds));
            region.fadeOutSeconds = clamp(region.fadeOutSeconds, MIN_SECONDS, MAX_SECONDS, 2.0);
            region.fadeInSeconds = clamp(region.fadeInSeconds, MIN_SECONDS, MAX_SECONDS, 2.0);
            region.crossfadeOverlapSeconds = clamp(region.crossfadeOverlapSeconds, MIN_SECONDS, MAX_SECONDS, 0.0);
            double regionMaxOverlap = Math.min(region.fadeOutSeconds, region.fadeInSeconds);
            if (region.crossfadeOverlapSeconds > regionMaxOverlap) {
                region.crossfadeOverlapSeconds = regionMaxOverlap;
            }
        }
    }

    /**
     * NaN and infinities become fallback. Any other value is bounded to [min, max].
     */
    private static double clamp(double value, double min, double max, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Setters call this after changing config, so when it throws, the in-memory change stays while
     * the RuntimeException reaches the caller.
     */
    private void save() {
        try {
            Files.createDirectories(configDir);
            // The temp file sits in the same folder, so the atomic move stays on one file system.
            // If the file system cannot move atomically, Files.move throws an IOException, which
            // is rethrown as the RuntimeException below.
            Path tmp = configFile.resolveSibling(configFile.getFileName() + ".tmp");
            String json = GSON.toJson(config);
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save music config", e);
        }
    }
}
