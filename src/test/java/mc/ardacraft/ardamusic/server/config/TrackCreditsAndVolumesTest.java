package mc.ardacraft.ardamusic.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The credit and volume rules: trimming, clearing, clamping and default removal. */
class TrackCreditsAndVolumesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void loader() throws Exception {
        FabricLoader.init(dir);
        Files.createDirectories(dir.resolve("config/arda-music"));
    }

    @Test
    void creditsAreTrimmedAndBlankCreditsRemoved() {
        MusicCreditsService credits = new MusicCreditsService();
        credits.initialize();
        // The title is trimmed and a blank composer becomes null.
        assertNull(credits.setCredit("a.ogg", "  Dawn ", " "));
        assertEquals("Dawn", credits.getCredit("a.ogg").title);
        assertNull(credits.getCredit("a.ogg").composer);
        assertEquals("Track id is required.", credits.setCredit(" ", "x", "y"));
        // Clearing both fields removes the entry, and the reload below shows the removal was
        // saved.
        assertNull(credits.setCredit("a.ogg", "", ""));
        MusicCreditsService reloaded = new MusicCreditsService();
        reloaded.initialize();
        assertNull(reloaded.getCredit("a.ogg"));
    }

    @Test
    void volumesAreClampedAndTheDefaultIsNotStored() throws Exception {
        Path file = dir.resolve("config/arda-music/music-volumes.json");
        // A version 1 file is read as is; 3.5 is clamped to the upper bound of 2.0.
        Files.writeString(file, "{\"version\": 1, \"volumes\": {\"a.ogg\": 3.5, \"b.ogg\": 0.5}}");
        MusicVolumeService volumes = new MusicVolumeService();
        volumes.initialize();
        assertEquals(2.0f, volumes.getVolume("a.ogg"));
        // A value this close to 1 counts as the default, so it is stored neither in memory nor in
        // the file.
        assertNull(volumes.setVolume("b.ogg", 1.00001f));
        assertEquals(1.0f, volumes.getVolume("b.ogg"));
        // A negative volume is clamped to 0, which differs from the default and so is stored.
        assertNull(volumes.setVolume("c.ogg", -1f));
        assertEquals(0.0f, volumes.getVolume("c.ogg"));
        assertFalse(Files.readString(file).contains("b.ogg"));
        // An unknown version makes the file be ignored on reload, so a.ogg falls back to 1.0.
        Files.writeString(file, "{\"version\": 2, \"volumes\": {\"a.ogg\": 0.5}}");
        volumes.initialize();
        assertEquals(1.0f, volumes.getVolume("a.ogg"));
    }

    @Test
    void unreadableFilesAreCopiedAsideBeforeTheNextSave() throws Exception {
        Path credits = dir.resolve("config/arda-music/music-credits.json");
        Path volumes = dir.resolve("config/arda-music/music-volumes.json");
        // The trailing comma keeps this from parsing; the .bak file must hold this exact text.
        String brokenCredits = "{\"credits\": {\"a.ogg\": {\"title\": \"Dawn\"},}";
        String brokenVolumes = "{\"version\": 1, \"volumes\": {\"a.ogg\": 1.5,}";
        Files.writeString(credits, brokenCredits);
        Files.writeString(volumes, brokenVolumes);
        MusicCreditsService creditsService = new MusicCreditsService();
        creditsService.initialize();
        assertNull(creditsService.setCredit("b.ogg", "Dusk", ""));
        MusicVolumeService volumeService = new MusicVolumeService();
        volumeService.initialize();
        assertNull(volumeService.setVolume("b.ogg", 0.5f));
        assertEquals(brokenCredits, Files.readString(credits.resolveSibling("music-credits.json.bak")));
        assertEquals(brokenVolumes, Files.readString(volumes.resolveSibling("music-volumes.json.bak")));
    }
}
