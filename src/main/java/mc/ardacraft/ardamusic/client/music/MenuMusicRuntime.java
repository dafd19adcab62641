/*
 * Drives a single player for the menu track. Each tick reads the configured track, checks that it
 * is an .ogg present in the library, and then starts it, keeps its volume current, or waits for
 * its stream to open. lastStartedTrack records what this runtime started, so a cleared or unusable
 * config stops only its own track. onConfigUpdated and onSoundsReady clear that record to force a
 * fresh play call.
 */
package mc.ardacraft.ardamusic.client.music;

import java.nio.file.Path;
import java.util.Locale;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_310;

/**
 * Plays the configured menu track from the client music library.
 * Calling {@link #onConfigUpdated()} makes the next tick re-evaluate the configured track.
 */
public final class MenuMusicRuntime {

    private final JavaSoundTrackPlayer player = new JavaSoundTrackPlayer();
    private boolean configDirty;
    private String lastStartedTrack;

    public void onConfigUpdated() {
        configDirty = true;
    }

    public void onVolumesUpdated() {
        String trackId = player.getCurrentTrackId();
        if (trackId != null && player.hasActivePlayback()) {
            // Volume changes apply only to a track still counted as active, so a finished track
            // keeps its old level.
            player.setVolume(ArdaMusicClient.getMusicVolumeState().getVolume(trackId));
        }
    }

    public void onResourceReload() {
        player.onResourceReload();
    }

    public void onSoundsReady(class_310 client) {
        // Clearing the record makes tick call play. play keeps an intact stream of the same track
        // and restarts only one that is missing or finished.
        lastStartedTrack = null;
        tick(client);
    }

    public void stopPlayback() {
        player.stop();
        lastStartedTrack = null;
    }

    public String getCurrentTrackId() {
        return player.getCurrentTrackId();
    }

    public String getConfiguredMenuTrack() {
        return normalize(ArdaMusicClient.getMusicConfigState().getMenuTrack());
    }

    public boolean isActivelyPlaying() {
        return player.hasActivePlayback() || player.isPlaying();
    }

    public void tryStartEarly(class_310 client) {
        tick(client);
    }

    public void tick(class_310 client) {
        if (client == null) {
            return;
        }
        // This is advanced before any early return, so grace counters and reload restarts keep
        // progressing even while preview or an empty config keeps the menu silent.
        player.tickPlaybackState();
        if (ClientMusicPreviewState.isActive()) {
            stopPlayback();
            return;
        }
        // Keep the vanilla music tracker silent while the menu runtime is in charge
        if (client.method_1538() != null) {
            client.method_1538().method_4859();
        }
        String menuTrack = getConfiguredMenuTrack();
        if (menuTrack == null) {
            if (lastStartedTrack != null) {
                player.stop();
                lastStartedTrack = null;
            }
            return;
        }
        if (!menuTrack.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            if (lastStartedTrack != null) {
                player.stop();
                lastStartedTrack = null;
            }
            return;
        }
        if (!ArdaMusicClient.getMusicLibrary().hasTrack(menuTrack)) {
            if (lastStartedTrack != null) {
                player.stop();
                lastStartedTrack = null;
            }
            return;
        }

        // A config change drops the record of the started track so the next check starts the
        // configured track again; only after the checks above, which need that record to stop a
        // cleared or unusable track.
        if (configDirty) {
            configDirty = false;
            lastStartedTrack = null;
        }

        float volume = ArdaMusicClient.getMusicVolumeState().getVolume(menuTrack);
        if (menuTrack.equals(lastStartedTrack)) {
            if (player.isPlaying()) {
                player.setVolume(volume);
                return;
            }
            // A started track that is not yet playing gets up to 60 silent ticks to open before
            // the record is dropped and play is called again.
            if (player.isAwaitingStreamOpen(menuTrack)) {
                return;
            }
            lastStartedTrack = null;
        }

        Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(menuTrack);
        // If play fails, the record stays empty, so the next tick tries again.
        if (player.play(menuTrack, path, volume)) {
            lastStartedTrack = menuTrack;
        }
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // Trims the value and turns backslashes into slashes, e.g. " menu\Title.ogg " becomes
        // menu/Title.ogg. Blank input gives null, which tick treats as no menu track.
        String cleaned = value.trim().replace("\\", "/");
        return cleaned.isEmpty() ? null : cleaned;
    }
}
