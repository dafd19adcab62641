/*
 * Exercises server jobs end to end through the host: startup migration, syncing on join, the admin
 * panel's region list, track and timing edits, the settings, credits and volume screens,
 * permission checks, and the info and skip commands. Edits are made by clicks and typing at fixed
 * screen positions, then checked in the JSON files the server writes under config/arda-music. Runs
 * on the same game folder share those files, so a second run sees what the first one saved.
 */
package mc.ardacraft.ardamusic.server;

import static mc.ardacraft.ardamusic.HostSession.chunk;
import static mc.ardacraft.ardamusic.HostSession.config;
import static mc.ardacraft.ardamusic.HostSession.gameDir;
import static mc.ardacraft.ardamusic.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs, each started in the stand-in host as an admin or a player would. */
class ServerJobsTest {
    /** Joins as op with a region and opens the panel on it. */
    private static final String[] PANEL_ON_SHIRE = {
        "join op", "region shire Shire", "tick 3", "key panel", "tick 3", "clicktext Shire"
    };

    @TempDir
    Path dir;

    /**
     * Parses a whole file under config/arda-music as a JSON object; shire below takes the shire
     * region's entry from music-config.json.
     */
    private static JsonObject json(Path game, String file) throws Exception {
        return JsonParser.parseString(config(game, file)).getAsJsonObject();
    }

    private static JsonObject shire(Path game) throws Exception {
        return json(game, "music-config.json").getAsJsonObject("regions").getAsJsonObject("shire");
    }

    /**
     * Puts PANEL_ON_SHIRE before the extra commands, so they run with the panel open on the shire
     * region.
     */
    private static String[] panel(String... more) {
        return Stream.concat(Stream.of(PANEL_ON_SHIRE), Stream.of(more)).toArray(String[]::new);
    }

    @Test
    void startupMigratesVersion3AndRepairsValues() throws Exception {
        Path game = gameDir(dir);
        // The version 3 file has an .mp3 fallback entry, a 45 s fade-out, a 10 s overlap, and a
        // gap maximum of 100 below a minimum of 700; the empty command script below only runs
        // startup.
        Files.writeString(game.resolve("config/arda-music/music-config.json"), "{\"version\": 3, \"fallbackTracks\": [\"x.mp3\", \"a.ogg\"],"
                + " \"fallbackFadeOutSeconds\": 45, \"fallbackFadeInSeconds\": 5, \"fallbackCrossfadeOverlapSeconds\": 10,"
                + " \"fallbackGapMinSeconds\": 700, \"fallbackGapMaxSeconds\": 100}");
        run(game);
        JsonObject config = json(game, "music-config.json");
        // Startup raises the version to 5 and adds the empty per-world map. It drops the .mp3,
        // turns the fade-out into 30, the overlap into 5 and the gap maximum into 600. It also
        // creates the library folder and the credits and volumes files.
        assertEquals(5, config.get("version").getAsInt());
        assertEquals("[\"a.ogg\"]", config.get("fallbackTracks").toString());
        assertEquals("{}", config.get("fallbackTracksByWorld").toString());
        assertEquals(30.0, config.get("fallbackFadeOutSeconds").getAsDouble());
        assertEquals(5.0, config.get("fallbackCrossfadeOverlapSeconds").getAsDouble());
        assertEquals(600, config.get("fallbackGapMaxSeconds").getAsInt());
        assertTrue(Files.isDirectory(game.resolve("config/arda-music/library")));
        assertEquals("{}", json(game, "music-credits.json").get("credits").toString());
        assertEquals(1, json(game, "music-volumes.json").get("version").getAsInt());
    }

    @Test
    void joinSyncsConfigAndKnownWorldsToTheClient() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        Files.writeString(game.resolve("config/arda-music/music-config.json"),
                "{\"menuTrack\": \"a.ogg\", \"regions\": {\"shire\": {\"tracks\": [\"a.ogg\"], \"gapMaxSeconds\": 7}}}");
        // The client stores the synced config together with the known worlds in
        // client-music-config.json, with the world ids in sorted order.
        List<String> out = run(game, "join", "tick 3");
        assertTrue(out.contains("[net] s2c ardamusic:sync_music_config"));
        JsonObject saved = json(game, "client-music-config.json");
        assertEquals("[\"minecraft:overworld\",\"minecraft:the_end\",\"minecraft:the_nether\"]", saved.get("knownWorlds").toString());
        JsonObject config = saved.getAsJsonObject("config");
        assertEquals(7, config.getAsJsonObject("regions").getAsJsonObject("shire").get("gapMaxSeconds").getAsInt());
        assertEquals("a.ogg", config.get("menuTrack").getAsString());
    }

    @Test
    void panelListsRootRegionsSortedWithArrowsAndSearch() throws Exception {
        // Rows sit 20 px apart from y 64. The click at (12, 88) hits Shire's arrow and expands it.
        // The click at (60, 34) focuses the search field, and typing hob keeps only the match and
        // its parent.
        List<String> out = run(gameDir(dir), "join op", "region shire Shire", "region hobbiton Hobbiton shire",
                "region bree Bree", "tick 3", "key panel", "tick 3", "screen", "sounds",
                "click 12 88", "screen", "sounds", "click 60 34", "type hob", "screen", "sounds");
        assertTrue(out.contains("[net] s2c ardamusic:sync_regions"));
        String collapsed = chunk(out, 0);
        assertTrue(collapsed.contains("[text] 8 64 Bree\n[text] 8 84 ▶\n[text] 24 84 Shire\n"), collapsed);
        assertFalse(collapsed.contains("Hobbiton"));
        assertTrue(chunk(out, 1).contains("[text] 8 84 ▼\n[text] 24 84 Shire\n[text] 8 104 └ Hobbiton\n"));
        String searched = chunk(out, 2);
        // While searching, Shire moves up to y 64 without an arrow, and Bree, which does not
        // match, is gone.
        assertTrue(searched.contains("[text] 24 64 Shire\n[text] 8 84 └ Hobbiton\n"), searched);
        assertFalse(searched.contains("Bree"));
    }

    @Test
    void searchEndsOnRegionsWhoseParentsFormACycle() throws Exception {
        List<String> out = run(gameDir(dir), "join op", "region a Alpha b", "region b Beta a", "region c Gamma", "tick 3",
                "key panel", "tick 3", "click 60 34", "type alp", "screen", "sounds");
        // a and b name each other as parent; the screen printing the typed text at (8, 31) shows
        // the search over them finished.
        assertTrue(chunk(out, 0).contains("[text] 8 31 alp\n"), String.join("\n", out));
    }

    @Test
    void regionListShowsRowsDownToThePanelBottom() throws Exception {
        // Fifteen regions, R10 to R24. Sorted by name, R24 is the fifteenth row, at y 64 + 14 × 20
        // = 344, so the list must reach that far down.
        Stream<String> regions = Stream.iterate(10, i -> i + 1).limit(15).map(i -> "region r" + i + " R" + i);
        List<String> out = run(gameDir(dir), Stream.concat(Stream.concat(Stream.of("join op"), regions),
                Stream.of("tick 3", "key panel", "tick 3", "screen")).toArray(String[]::new));
        assertTrue(out.contains("[text] 8 344 R24"), String.join("\n", out));
    }

    @Test
    void setAndClearPriorityTrack() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        // Selecting a.ogg and pressing Set Priority saves it in the shire entry, and the panel
        // shows it along with the result message.
        List<String> out = run(game, panel("clicktext a.ogg", "clicktext Set Priority", "tick 3", "screen", "sounds"));
        assertEquals("a.ogg", shire(game).get("priorityTrack").getAsString());
        assertTrue(chunk(out, 0).contains("Priority: a.ogg\n"));
        assertTrue(chunk(out, 0).contains("Priority track updated.\n"));
        // Clearing removes the key from the JSON instead of leaving an empty value.
        run(game, panel("clicktext Clear Priority", "tick 3"));
        assertFalse(shire(game).has("priorityTrack"));
    }

    @Test
    void addAndRemoveShuffleTracks() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000, "b.ogg", 5000);
        // Tracks are appended in the order they are added.
        run(game, panel("clicktext a.ogg", "clicktext Add Track", "tick 3", "clicktext b.ogg", "clicktext Add Track", "tick 3"));
        assertEquals("[\"a.ogg\",\"b.ogg\"]", shire(game).get("tracks").toString());
        // The second run's Remove leaves only a.ogg in the list.
        List<String> out = run(game, panel("clicktext Remove", "tick 3", "screen", "sounds"));
        assertEquals("[\"a.ogg\"]", shire(game).get("tracks").toString());
        assertTrue(chunk(out, 0).contains("Track removed.\n"));
    }

    @Test
    void saveRegionPlaybackTimings() throws Exception {
        Path game = gameDir(dir);
        // The two clicks at x 300 set the values checked below, and Save Playback sends them on
        // the set_region_playback channel.
        List<String> out = run(game, panel("click 300 125", "click 300 147", "clicktext Save Playback", "tick 3"));
        JsonObject shire = shire(game);
        assertEquals(410, shire.get("gapMinSeconds").getAsInt());
        assertEquals(410, shire.get("gapMaxSeconds").getAsInt());
        assertEquals(20.5, shire.get("fadeOutSeconds").getAsDouble());
        assertTrue(out.contains("[net] c2s ardamusic:set_region_playback"));
    }

    @Test
    void settingsApplyFallbackTracksForOneWorldAndGlobally() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000, "b.ogg", 5000);
        String[] settings = {"join op", "tick 3", "key panel", "tick 3", "clicktext ⚙"};
        // With the World dropdown as it opens, the pick at (100, 137) goes to minecraft:overworld
        // only; the second run selects (Global default) first, so its pick at (100, 151) replaces
        // the global list.
        run(game, Stream.concat(Stream.of(settings), Stream.of("click 100 137", "clicktext Apply", "tick 3")).toArray(String[]::new));
        JsonObject config = json(game, "music-config.json");
        assertEquals("{\"minecraft:overworld\":[\"a.ogg\"]}", config.get("fallbackTracksByWorld").toString());
        run(game, Stream.concat(Stream.of(settings), Stream.of("clicktext World:", "clicktext (Global default)",
                "click 100 151", "clicktext Apply", "tick 3")).toArray(String[]::new));
        assertEquals("[\"b.ogg\"]", json(game, "music-config.json").get("fallbackTracks").toString());
    }

    @Test
    void settingsApplyMenuTrackAndFallbackFades() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000, "b.ogg", 5000);
        // The click at (100, 241) picks b.ogg as the menu track, and the one at (200, 340) sets an
        // 18.2 s fallback fade-out.
        run(game, "join op", "tick 3", "key panel", "tick 3", "clicktext ⚙", "click 100 241", "click 200 340",
                "clicktext Apply", "tick 3");
        JsonObject config = json(game, "music-config.json");
        assertEquals("b.ogg", config.get("menuTrack").getAsString());
        assertEquals(18.2, config.get("fallbackFadeOutSeconds").getAsDouble());
    }

    @Test
    void creditsScreenSavesTitleAndComposer() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        // Clicks at x 250 and x 450 on y 80 focus the title and composer fields of a.ogg's row
        // before each value is typed.
        List<String> out = run(game, "join op", "tick 3", "key panel", "tick 3", "clicktext Credits", "click 250 80",
                "type Dawn", "click 450 80", "type Howard", "clicktext Save", "tick 3", "screen", "sounds");
        JsonObject credit = json(game, "music-credits.json").getAsJsonObject("credits").getAsJsonObject("a.ogg");
        assertEquals("Dawn", credit.get("title").getAsString());
        assertEquals("Howard", credit.get("composer").getAsString());
        assertTrue(chunk(out, 0).contains("Track credit updated.\n"));
    }

    @Test
    void volumeScreenSavesTrackVolume() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        // The click at (450, 82) is saved as 1.604, within 0.001, and the row shows it rounded as
        // Vol 160%.
        List<String> out = run(game, "join op", "tick 3", "key panel", "tick 3", "clicktext Volume", "click 450 82",
                "clicktext Save", "tick 3", "screen", "sounds");
        assertEquals(1.604, json(game, "music-volumes.json").getAsJsonObject("volumes").get("a.ogg").getAsDouble(), 0.001);
        assertTrue(chunk(out, 0).contains("Vol 160%\n"));
        // A sync that comes while a row holds an unsaved edit shows the server's volume again.
        out = run(gameDir(dir.resolve("fresh"), "a.ogg", 5000), "join op", "tick 3", "key panel", "tick 1", "clicktext Volume",
                "click 450 82", "tick 3", "screen", "sounds");
        // That click came one tick after opening the screen, so the sync arriving later finds the
        // edit unsaved.
        assertTrue(chunk(out, 0).contains("Vol 100%\n"), chunk(out, 0));
    }

    @Test
    void playerWithoutOpIsRefusedAndNothingIsSaved() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        // A player without op opens the panel and presses Apply: the result names the missing
        // permission, no Shire row appears, and the per-world map stays empty.
        List<String> out = run(game, "join", "region shire Shire", "tick 3", "key panel", "tick 3", "clicktext ⚙",
                "click 100 137", "clicktext Apply", "tick 3", "screen", "sounds");
        assertTrue(chunk(out, 0).contains("Missing permission: ardamusic.admin\n"));
        assertFalse(chunk(out, 0).contains("Shire"));
        assertEquals("{}", json(game, "music-config.json").get("fallbackTracksByWorld").toString());
    }

    @Test
    void infoShowsTitleAndComposerOnEachTrackStartAndTogglesOff() throws Exception {
        Path game = gameDir(dir, "a.ogg", 5000);
        Files.writeString(game.resolve("config/arda-music/music-credits.json"),
                "{\"credits\": {\"a.ogg\": {\"title\": \"Dawn\", \"composer\": \"Howard\"}}}");
        Files.writeString(game.resolve("config/arda-music/music-config.json"), "{\"fallbackTracks\": [\"a.ogg\"]}");
        // a.ogg is the global fallback, so it plays after join, and with info on, its credit
        // appears in the overlay twice within the 8 ticks.
        List<String> out = run(game, "join", "command ardamusic info", "tick 8");
        assertTrue(out.contains("[chat] Track info on."));
        assertEquals(2, out.stream().filter("[overlay] Dawn - Howard"::equals).count(), String.join("\n", out));
        // Toggling twice turns info back off, and then no overlay line appears.
        out = run(game, "join", "command ardamusic info", "command ardamusic info", "tick 8");
        assertTrue(out.contains("[chat] Track info off."));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[overlay]")));
    }

    @Test
    void skipMovesRegionMusicToAnotherTrack() throws Exception {
        Path game = gameDir(dir, "a.ogg", 400_000, "b.ogg", 500_000);
        Files.writeString(game.resolve("config/arda-music/music-config.json"),
                "{\"regions\": {\"shire\": {\"tracks\": [\"a.ogg\", \"b.ogg\"]}}}");
        List<String> out = run(game, "join", "region shire Shire", "enter shire", "tick 5", "sounds",
                "command ardamusic skip", "tick 50", "sounds");
        // Either track may play first, so the first one is identified by its size, and after skip
        // the client must stop it and play the other.
        String first = chunk(out, 0).contains("400000") ? "400000" : "500000";
        String after = chunk(out, 1);
        assertTrue(after.contains("[net] s2c ardamusic:client_skip_track\n"));
        assertTrue(after.contains("[sound] stop ardamusic:dynamic_track\n[sound] play ardamusic:dynamic_track 0.175 "
                + (first.equals("400000") ? "500000" : "400000")), after);
    }
}
