/*
 * Checks region playback timing by entering and leaving regions, advancing ticks, and reading the
 * play, stop, end and level lines the host prints. The play helper writes the config, prepends
 * join and the two regions shire and bree, then runs the session. Each test therefore only scripts
 * movement and ticks.
 */
package mc.ardacraft.ardamusic.client.music;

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

/** Region playback rules, driven tick by tick in the stand-in host. */
class RegionMusicRuntimeTest {
    private static final String PLAY = "[sound] play ardamusic:dynamic_track ";
    private static final String STOP = "[sound] stop ardamusic:dynamic_track";

    @TempDir
    Path dir;

    private List<String> play(String config, Object[] tracks, String... commands) throws Exception {
        Path game = gameDir(dir, tracks);
        Files.writeString(game.resolve("config/arda-music/music-config.json"), config);
        String[] all = new String[commands.length + 3];
        all[0] = "join";
        all[1] = "region shire Shire";
        all[2] = "region bree Bree";
        System.arraycopy(commands, 0, all, 3, commands.length);
        return run(game, all);
    }

    @Test
    void priorityTrackLeadsThenTheShuffleAfterTheEndGraceAndTheGap() throws Exception {
        // p.ogg, 8192 bytes, ends within the first 5 ticks, as the end line shows; a gap minimum
        // and maximum of 1 makes the gap exactly 1 s.
        List<String> out = play("{\"regions\": {\"shire\": {\"priorityTrack\": \"p.ogg\", \"tracks\": [\"x.ogg\"],"
                + " \"gapMinSeconds\": 1, \"gapMaxSeconds\": 1}}}", new Object[] {"p.ogg", 8192, "x.ogg", 400_000},
                "enter shire", "tick 5", "sounds", "tick 212", "sounds", "tick 15", "sounds");
        assertTrue(chunk(out, 0).contains(PLAY + "0.175 8192\n"));
        assertTrue(chunk(out, 0).contains("[sound] end ardamusic:dynamic_track\n"));
        // 200 ticks of silence mark the natural end, then the 1 s gap passes before the next track.
        assertFalse(chunk(out, 1).contains(PLAY));
        // No shuffle track has started 217 ticks after entering, but one has by 232; the 200-tick
        // grace plus a 20-tick gap after the early end falls between the two.
        assertTrue(chunk(out, 2).contains(PLAY + "0.175 400000\n"));
    }

    @Test
    void tracksFadeInAndFadeOutWhenLeavingTheRegion() throws Exception {
        // A bare enter leaves every region. Listing 1, 48 ticks in, shows the full 0.500 after the
        // 2 s fade-in. Listing 2, 20 ticks after leaving, must lie between 0.2 and 0.3, about
        // halfway through the 2 s fade-out.
        List<String> out = play("{\"regions\": {\"shire\": {\"tracks\": [\"a.ogg\"]}}}", new Object[] {"a.ogg", 400_000},
                "enter shire", "tick 3", "sounds", "tick 45", "sounds", "enter", "tick 20", "sounds", "tick 25", "sounds");
        assertTrue(chunk(out, 0).contains(PLAY + "0.175 400000\n"));
        List<String> listed = out.stream().filter(line -> line.startsWith("[sounds]")).toList();
        assertTrue(listed.get(1).startsWith("[sounds] ardamusic:dynamic_track 0.500 "), listed.get(1));
        // Field 2 of a listing line is the level: [sounds], then the sound id, then the level.
        float fading = Float.parseFloat(listed.get(2).split(" ")[2]);
        assertTrue(fading > 0.2f && fading < 0.3f, listed.get(2));
        assertTrue(chunk(out, 3).contains(STOP + "\n"));
    }

    @Test
    void anotherRegionCrossfadesWhenItsOverlapIsAboveZero() throws Exception {
        List<String> out = play("{\"regions\": {\"shire\": {\"tracks\": [\"a.ogg\"]}, \"bree\": {\"tracks\": [\"b.ogg\"],"
                + " \"crossfadeOverlapSeconds\": 1.0}}}", new Object[] {"a.ogg", 400_000, "b.ogg", 500_000},
                "enter shire", "tick 50", "sounds", "enter bree", "tick 15", "sounds", "tick 15", "sounds", "tick 20", "sounds");
        // Fade-out 2 s, overlap 1 s: the incoming track starts 1 s in, the outgoing one stops at 2 s.
        assertFalse(chunk(out, 1).contains(PLAY));
        // At 20 ticks per second the start 1 s in falls after tick 15 and by tick 30, while the
        // outgoing track is still playing.
        assertTrue(chunk(out, 2).contains(PLAY + "0.175 500000\n"));
        assertFalse(chunk(out, 2).contains(STOP));
        // The 40-tick fade-out is over by tick 50.
        assertTrue(chunk(out, 3).contains(STOP + "\n"));
    }

    @Test
    void aCrossfadeIntoThePriorityTrackKeepsItAfterwards() throws Exception {
        // The overlap equals the 2 s fade-out, so the priority track's play line comes before the
        // shire track's stop line.
        List<String> out = play("{\"regions\": {\"shire\": {\"tracks\": [\"a.ogg\"]}, \"bree\": {\"priorityTrack\": \"p.ogg\","
                + " \"tracks\": [\"a.ogg\"], \"crossfadeOverlapSeconds\": 2.0}}}", new Object[] {"a.ogg", 800_000, "p.ogg", 900_000},
                "enter shire", "tick 50", "sounds", "enter bree", "tick 50", "sounds", "tick 60", "sounds");
        assertTrue(chunk(out, 1).contains(PLAY + "0.175 900000\n" + STOP + "\n"), chunk(out, 1));
        // The shire track the crossfade left does not come back once it is over.
        assertFalse(chunk(out, 1).contains(PLAY + "0.175 800000"), chunk(out, 1));
        // 60 ticks later, with [net] lines removed, nothing else is played or stopped, so the
        // priority track keeps going.
        assertEquals("", chunk(out, 2).replaceAll("\\[net].*\n", ""));
    }

    @Test
    void aPriorityTrackThatFailsYieldsToTheShuffleAfterTheDebounce() throws Exception {
        Path game = gameDir(dir, "p.ogg", 5000, "x.ogg", 400_000);
        Files.writeString(game.resolve("config/arda-music/music-config.json"),
                "{\"regions\": {\"shire\": {\"priorityTrack\": \"p.ogg\", \"tracks\": [\"x.ogg\"]}}}");
        try (HostSession host = new HostSession(game)) {
            // The file is deleted only after the title screen shows, so it is still listed when
            // playback later asks for it.
            host.await("[screen] title");
            // The library was scanned at start; the file is gone when the track would play.
            Files.delete(game.resolve("config/arda-music/library/p.ogg"));
            host.send("join", "region shire Shire", "enter shire", "tick 210", "sounds");
            List<String> out = host.finish();
            // One try, then one more at most if the shuffle draws it again, each held off for the
            // 100-tick debounce; the shuffle track plays by the second draw.
            assertTrue(out.stream().filter(line -> line.contains("Track file missing: p.ogg")).count() <= 2, String.join("\n", out));
            assertTrue(chunk(out, 0).contains(PLAY + "0.175 400000\n"), chunk(out, 0));
        }
    }
}
