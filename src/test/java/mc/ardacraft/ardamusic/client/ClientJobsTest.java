/*
 * Drives client playback scenarios through the host: each test writes sized .ogg files and config
 * into a temporary game folder, runs a command script with HostSession.run, and checks the printed
 * lines. HostSession.chunk splits the output at each [sounds] listing, so chunk 0 is everything
 * before the first listing. Play lines end with the level and the file size, for example 0.175
 * 400000, which is how the tests tell tracks apart.
 */
package mc.ardacraft.ardamusic.client;

import static mc.ardacraft.ardamusic.HostSession.chunk;
import static mc.ardacraft.ardamusic.HostSession.gameDir;
import static mc.ardacraft.ardamusic.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mc.ardacraft.ardamusic.HostSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs, each started in the stand-in host as a player would. */
class ClientJobsTest {
    private static final String PLAY = "[sound] play ardamusic:dynamic_track ";
    private static final String STOP = "[sound] stop ardamusic:dynamic_track";

    @TempDir
    Path dir;

    private Path game(String config, Object... tracks) throws Exception {
        Path game = gameDir(dir, tracks);
        Files.writeString(game.resolve("config/arda-music/music-config.json"), config);
        return game;
    }

    @Test
    void menuTrackPlaysAtItsVolumeUntilRegionMusicTakesOverAndAgainAfterRestart() throws Exception {
        Path game = game("{\"menuTrack\": \"a.ogg\", \"regions\": {\"shire\": {\"tracks\": [\"b.ogg\"]}}}",
                "a.ogg", 400_000, "b.ogg", 500_000);
        Files.writeString(game.resolve("config/arda-music/music-volumes.json"), "{\"volumes\": {\"a.ogg\": 1.5}}");
        List<String> out = run(game, "tick 3", "sounds", "join", "region shire Shire", "tick 3", "sounds", "enter shire", "tick 3", "sounds");
        // Before join nothing is synced, so chunk 0 holds only the title screen, printed once or
        // twice, and no play line.
        assertEquals("[screen] title\n", chunk(out, 0).replace("[screen] title\n[screen] title\n", "[screen] title\n"));
        // 0.750 is the stored volume 1.5 times the 0.500 this same track plays at after the
        // restart below.
        assertTrue(chunk(out, 1).contains(PLAY + "0.750 400000\n"));
        // On entering shire the region track starts at 0.175 before the menu track's stop line
        // appears.
        assertTrue(chunk(out, 2).contains(PLAY + "0.175 500000\n" + STOP + "\n"), chunk(out, 2));
        // The synced config was saved, so the next start plays the menu track on the title screen.
        List<String> restarted = run(game, "tick 1");
        assertEquals(List.of(PLAY + "0.500 400000", "[screen] title"), restarted.subList(0, 2));
    }

    @Test
    void aSyncWithoutTheMenuTrackStopsTheOneItStarted() throws Exception {
        Path game = gameDir(dir, "a.ogg", 400_000);
        Files.writeString(game.resolve("config/arda-music/client-music-config.json"), "{\"config\": {\"menuTrack\": \"a.ogg\"}}");
        // The saved client config alone starts the menu track before join; the server's config
        // names no menu track, so the sync stops it and the last listing is empty.
        List<String> out = run(game, "tick 1", "sounds", "join", "tick 3", "sounds");
        assertTrue(chunk(out, 0).contains(PLAY + "0.500 400000\n"));
        assertTrue(chunk(out, 1).contains(STOP + "\n"), chunk(out, 1));
        assertEquals("[sounds] none", out.get(out.size() - 1));
    }

    @Test
    void noMenuMusicForANonOggOrMissingTrack() throws Exception {
        // theme.mp3 is in the library but is not .ogg, and gone.ogg is not in the library at all;
        // neither may print any [sound] line.
        for (String track : List.of("theme.mp3", "gone.ogg")) {
            Path game = game("{\"menuTrack\": \"" + track + "\"}", "theme.mp3", 5000);
            List<String> out = run(game, "join", "tick 5", "leave", "tick 5");
            assertFalse(out.stream().anyMatch(line -> line.startsWith("[sound]")), String.join("\n", out));
        }
    }

    @Test
    void fallbackUsesTheWorldsOwnListElseTheGlobalOneAfterTwoEmptyPolls() throws Exception {
        Path game = game("{\"fallbackTracks\": [\"g.ogg\"], \"fallbackTracksByWorld\": {\"minecraft:overworld\": [\"w.ogg\"]}}",
                "g.ogg", 700_000, "w.ogg", 600_000);
        // After 3 ticks nothing plays, and by 5 the overworld's own list plays w.ogg. The nether
        // has no list of its own, so moving there stops w.ogg and falls back to g.ogg from the
        // global list.
        List<String> out = run(game, "join", "tick 3", "sounds", "tick 2", "sounds", "world minecraft:the_nether", "tick 90", "sounds");
        assertFalse(chunk(out, 0).contains(PLAY));
        assertTrue(chunk(out, 1).contains(PLAY + "0.175 600000\n"));
        assertTrue(chunk(out, 2).contains(STOP + "\n" + PLAY + "0.175 700000\n"), chunk(out, 2));
    }

    @Test
    void reloadResumesThePlayingTrack() throws Exception {
        Path game = game("{\"menuTrack\": \"b.ogg\", \"regions\": {\"shire\": {\"tracks\": [\"a.ogg\"]}}}",
                "a.ogg", 400_000, "b.ogg", 500_000);
        // Chunk 1 must be exactly one stop and a replay at the full 0.500 level, not at the 0.175
        // fade-in start.
        List<String> out = run(game, "join", "region shire Shire", "enter shire", "tick 50", "sounds", "reload", "tick 2", "sounds");
        // Only the region track comes back; the menu track does not start over it.
        assertEquals(STOP + "\n" + PLAY + "0.500 400000\n", chunk(out, 1).replaceAll("\\[net].*\n", ""));
    }

    @Test
    void volumePreviewPlaysAloneAndAmbientMusicReturnsAfterClosing() throws Exception {
        Path game = game("{\"regions\": {\"shire\": {\"tracks\": [\"a.ogg\"]}}}", "a.ogg", 400_000, "b.ogg", 500_000);
        List<String> out = run(game, "join op", "region shire Shire", "enter shire", "tick 5", "sounds", "key panel", "tick 1",
                "clicktext Volume", "click 540 114", "tick 5", "sounds", "key 256", "tick 45", "sounds");
        String preview = chunk(out, 1);
        // Opening the volume screen stops region music before the preview of b.ogg plays, so only
        // one track sounds at a time.
        assertTrue(preview.contains(STOP + "\n[screen] ArdaMusicVolumeScreen\n" + PLAY + "0.500 500000\n"), preview);
        String closed = chunk(out, 2);
        assertTrue(closed.contains(STOP + "\n[screen] ArdaMusicPanelScreen\n"));
        // After key 256 returns to the panel, region music starts again from the 0.175 level.
        assertTrue(closed.contains(PLAY + "0.175 400000\n"), closed);
    }

    @Test
    void refreshShowsNewLibraryFiles() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        try (HostSession host = new HostSession(game)) {
            host.send("join op", "region shire Shire", "tick 3", "key panel", "tick 3", "clicktext Shire", "sounds");
            // Waiting for the first listing makes sure the panel has read the library before
            // new.ogg is written.
            host.await("[sounds]");
            HostSession.addTrack(game.resolve("config/arda-music/library/new.ogg"), 5000);
            host.send("screen", "sounds", "clicktext Refresh", "screen", "sounds");
            List<String> out = host.finish();
            assertFalse(chunk(out, 1).contains("new.ogg"));
            assertTrue(chunk(out, 2).contains("new.ogg\n"));
        }
    }
}
