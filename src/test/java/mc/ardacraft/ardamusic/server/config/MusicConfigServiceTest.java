package mc.ardacraft.ardamusic.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import mc.ardacraft.ardamusic.config.MusicConfig;
import mc.ardacraft.ardamusic.config.RegionMusicConfig;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config service's checks, migrations and repairs. */
class MusicConfigServiceTest {
    /**
     * Each test gets a fresh folder, so no saved file carries over between tests.
     */
    @TempDir
    Path dir;
    private Path file;

    @BeforeEach
    void loader() throws Exception {
        // Points the loader's config folder at the temp folder; the file below is where the
        // service reads and writes.
        FabricLoader.init(dir);
        file = dir.resolve("config/arda-music/music-config.json");
        Files.createDirectories(file.getParent());
    }

    /**
     * Writes the file before building the service, so passing back a saved file's text tests what
     * was actually stored.
     */
    private MusicConfigService load(String json) throws Exception {
        Files.writeString(file, json);
        MusicConfigService service = new MusicConfigService();
        service.initialize();
        return service;
    }

    @Test
    void priorityAndShuffleTracksStayDisjointAndMustBeOgg() throws Exception {
        MusicConfigService service = load("{}");
        assertEquals("Priority track must be a .ogg file.", service.setPriorityTrack("shire", "a.mp3"));
        assertNull(service.addTrack("shire", "a.ogg"));
        // Spaces around the name are trimmed before comparing, so " a.ogg " matches "a.ogg".
        assertEquals("Track already exists in this region.", service.addTrack("shire", " a.ogg "));
        assertEquals("Priority track cannot also exist in shuffle tracks.", service.setPriorityTrack("shire", "a.ogg"));
        // A backslash counts as a forward slash, so this blocks "dir/b.ogg" from shuffle below.
        assertNull(service.setPriorityTrack("shire", "dir\\b.ogg"));
        assertEquals("Track is already set as priority track.", service.addTrack("shire", "dir/b.ogg"));
        assertEquals("Track is not assigned to this region.", service.removeTrack("shire", "c.ogg"));
        // An empty priority track clears it and does not count as an error.
        assertNull(service.setPriorityTrack("shire", ""));
        assertNull(service.snapshot().regions.get("shire").priorityTrack);
    }

    @Test
    void playbackTimingsAreCheckedBeforeSaving() throws Exception {
        MusicConfigService service = load("{}");
        // Fallback order is fade-out, fade-in, overlap, gap min, gap max; overlap 2 exceeds min(3,
        // 1.5) = 1.5.
        assertEquals("Fallback crossfade overlap cannot exceed min(fade-out, fade-in).", service.setFallbackPlayback(3, 1.5, 2, 0, 0));
        assertEquals("Fallback gap min cannot exceed gap max.", service.setFallbackPlayback(2, 2, 0, 10, 5));
        assertEquals("Fallback fade-out must be between 0 and 30 seconds.", service.setFallbackPlayback(31, 2, 0, 0, 0));
        // Region order differs from fallback: gap min, gap max, fade-out, fade-in, overlap.
        assertEquals("Gap range must be between 0 and 600 seconds.", service.setRegionPlayback("shire", 0, 601, 2, 2, 0));
        // Overlap 1.5 exceeds min(1, 2) = 1.
        assertEquals("Crossfade overlap cannot exceed min(fade-out, fade-in).", service.setRegionPlayback("shire", 0, 0, 1, 2, 1.5));
        // Overlap equal to min(3, 1.5) = 1.5 is accepted, so the bound is inclusive.
        assertNull(service.setFallbackPlayback(3, 1.5, 1.5, 5, 10));
        MusicConfig saved = load(Files.readString(file)).snapshot();
        assertEquals(1.5, saved.fallbackCrossfadeOverlapSeconds);
        assertEquals(10, saved.fallbackGapMaxSeconds);
    }

    @Test
    void worldFallbackListsDropDuplicatesAndEmptyListsRemoveTheOverride() throws Exception {
        MusicConfigService service = load("{}");
        assertEquals("Fallback tracks must be .ogg files.", service.setFallbackTracksForWorld("minecraft:overworld", List.of("a.ogg", "b.wav")));
        assertEquals("World id cannot be empty.", service.setFallbackTracksForWorld(" ", List.of("a.ogg")));
        // Blank entries are dropped, and a repeat keeps only its first place.
        assertNull(service.setFallbackTracksForWorld("minecraft:overworld", Arrays.asList("a.ogg", " ", "a.ogg", "b.ogg")));
        assertEquals(List.of("a.ogg", "b.ogg"), service.snapshot().fallbackTracksByWorld.get("minecraft:overworld"));
        assertNull(service.setFallbackTracksForWorld("minecraft:overworld", List.of()));
        assertFalse(service.snapshot().fallbackTracksByWorld.containsKey("minecraft:overworld"));
    }

    @Test
    void unknownVersionIsResetAndBadValuesAreRepaired() throws Exception {
        // An unknown version drops the whole file, including valid fields like menuTrack.
        assertNull(load("{\"version\": 7, \"menuTrack\": \"a.ogg\"}").snapshot().menuTrack);
        assertEquals(5, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("version").getAsInt());
        // Repairs: NaN becomes the default, and a world whose list ends up empty is removed. Paths
        // are normalized, then deduplicated.
        MusicConfig repaired = load("{\"fallbackFadeInSeconds\": \"NaN\", \"fallbackTracksByWorld\": {\" \": [\"a.ogg\"],"
                + " \"w\": [\"x.mp3\"], \"v\": [\"a\\\\b.ogg\", \"a/b.ogg\"]}, \"regions\": {\"shire\": {\"tracks\": null,"
                + " \"gapMinSeconds\": -5, \"fadeOutSeconds\": 40, \"fadeInSeconds\": 5, \"crossfadeOverlapSeconds\": 10}}}").snapshot();
        assertEquals(2.0, repaired.fallbackFadeInSeconds);
        assertEquals(List.of("v"), List.copyOf(repaired.fallbackTracksByWorld.keySet()));
        assertEquals(List.of("a/b.ogg"), repaired.fallbackTracksByWorld.get("v"));
        RegionMusicConfig shire = repaired.regions.get("shire");
        assertEquals(List.of(), shire.tracks);
        assertEquals(0, shire.gapMinSeconds);
        assertEquals(30.0, shire.fadeOutSeconds);
        // Fade-out is clamped to 30 first, so overlap is capped at min(30, 5) = 5.
        assertEquals(5.0, shire.crossfadeOverlapSeconds);
        // A file that does not parse is kept as a copy, since the next save writes over it.
        assertNull(load("{\"regions\": {},}").addTrack("shire", "a.ogg"));
        assertEquals("{\"regions\": {},}", Files.readString(file.resolveSibling("music-config.json.bak")));
    }
}
