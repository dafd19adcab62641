/*
 * Streams one .ogg file from disk through the game's sound system as a dynamic sound instance,
 * tracking which track is loaded and how long it has gone without playing. tickPlaybackState must
 * be called each tick: it counts calls where the instance is not playing, uses 60 as the limit for
 * a stream still opening, and marks the track finished at 200. It also restarts a track after a
 * resource reload. play reuses a live instance for the same track and path, and otherwise stops
 * and starts fresh.
 */
package mc.ardacraft.ardamusic.client.music;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

public final class JavaSoundTrackPlayer {

    /**
     * Both limits are counted in tickPlaybackState calls. A track may go 60 not-playing calls
     * while its stream opens, and after 200 it is marked finished.
     */
    public static final int STREAM_OPEN_GRACE_TICKS = 60;
    public static final int INTERRUPT_GRACE_TICKS = 200;

    private static final class_2960 DYNAMIC_SOUND_ID = new class_2960("ardamusic", "dynamic_track");
    private static final class_3414 DYNAMIC_SOUND_EVENT = class_3414.method_47908(DYNAMIC_SOUND_ID);
    private DynamicFileSoundInstance currentInstance;
    private String currentTrackId;
    private Path lastTrackPath;
    private float lastTrackVolume = 1.0f;
    private String lastError;
    private int consecutiveNotPlayingTicks = 0;
    private boolean streamFinished = false;
    private boolean reloadResumePending = false;

    public void stop() {
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1483() != null && currentInstance != null) {
            // The instance is marked done first, so its done override reports true, and is then
            // handed to the sound system. All tracking fields are reset even when no client or
            // instance exists.
            currentInstance.markDone();
            client.method_1483().method_4870(currentInstance);
        }
        currentInstance = null;
        currentTrackId = null;
        lastTrackPath = null;
        consecutiveNotPlayingTicks = 0;
        streamFinished = false;
        reloadResumePending = false;
    }

    public boolean play(String trackId, Path trackPath) {
        return play(trackId, trackPath, 1f);
    }

    public boolean play(String trackId, Path trackPath, float initialVolume) {
        // Fast path: the same track and path with an unfinished instance that is playing, or has
        // been silent for fewer than 200 ticks, only gets its volume updated, so repeated calls do
        // not restart the stream.
        if (trackId != null && trackId.equals(currentTrackId) && currentInstance != null
                && !streamFinished && trackPath != null && trackPath.equals(lastTrackPath)
                && (isPlaying() || consecutiveNotPlayingTicks < INTERRUPT_GRACE_TICKS)) {
            lastTrackVolume = initialVolume;
            setVolume(initialVolume);
            return true;
        }

        // Any other call tears down the current instance before validation, so a rejected call
        // leaves nothing playing.
        stop();
        lastError = null;
        try {
            if (trackPath == null || !Files.isRegularFile(trackPath)) {
                lastError = "Track file missing: " + trackId;
                ArdaMusic.LOGGER.warn("ArdaMusic play rejected: {}", lastError);
                return false;
            }
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1483() == null || client.method_1538() == null) {
                lastError = "Minecraft client audio unavailable.";
                ArdaMusic.LOGGER.warn("ArdaMusic play rejected: {}", lastError);
                return false;
            }

            currentInstance = new DynamicFileSoundInstance(trackPath);
            lastTrackVolume = initialVolume;
            // The instance holds the engine value from toEngineVolume, while lastTrackVolume keeps
            // the caller's value for later restarts.
            currentInstance.setVolume(ClientMusicVolumeState.toEngineVolume(initialVolume));
            // Halt the vanilla music tracker before starting this track
            client.method_1538().method_4859();
            client.method_1483().method_4873(currentInstance);
            currentTrackId = trackId;
            lastTrackPath = trackPath;
            consecutiveNotPlayingTicks = 0;
            streamFinished = false;
            reloadResumePending = false;
            return true;
        } catch (Exception e) {
            lastError = "Failed to play " + trackId + ": " + e.getMessage();
            ArdaMusic.LOGGER.error("ArdaMusic play exception for trackId={}", trackId, e);
            // A failure after the instance was created clears it again, so the tracking fields are
            // reset.
            stop();
            return false;
        }
    }

    public void onResourceReload() {
        if (currentTrackId != null && lastTrackPath != null && !streamFinished) {
            // This only flags a restart; tickPlaybackState performs it once the instance is seen
            // not playing.
            reloadResumePending = true;
        }
    }

    public boolean isPlaying() {
        class_310 client = class_310.method_1551();
        return client != null
                && client.method_1483() != null
                && currentInstance != null
                && client.method_1483().method_4877(currentInstance);
    }

    public boolean hasActivePlayback() {
        // Unlike isPlaying, this stays true through short gaps, e.g. it is still true after 150
        // silent ticks. It turns false at 200 or after stop.
        return currentTrackId != null
                && !streamFinished
                && consecutiveNotPlayingTicks < INTERRUPT_GRACE_TICKS;
    }

    /**
     * Whether menu runtime should keep its intent loaded while the stream is still opening.
     */
    public boolean keepsMenuIntent(String trackId) {
        return isAwaitingStreamOpen(trackId);
    }

    public boolean isAwaitingStreamOpen(String trackId) {
        if (trackId == null || currentTrackId == null || !trackId.equals(currentTrackId)) {
            return false;
        }
        // True while the named track is current and is either playing or has been silent for fewer
        // than 60 ticks.
        return isPlaying() || consecutiveNotPlayingTicks < STREAM_OPEN_GRACE_TICKS;
    }

    public void tickPlaybackState() {
        if (currentTrackId == null) {
            consecutiveNotPlayingTicks = 0;
            return;
        }
        // A pending reload restart waits until the old instance is actually not playing, then
        // replaces it at lastTrackVolume. The counter returns to zero through stop and play.
        if (reloadResumePending && !isPlaying() && lastTrackPath != null) {
            reloadResumePending = false;
            String resumeTrackId = currentTrackId;
            Path resumePath = lastTrackPath;
            // Drop the stale instance so play() starts a fresh stream instead of keeping it
            stop();
            play(resumeTrackId, resumePath, lastTrackVolume);
            return;
        }
        if (isPlaying()) {
            consecutiveNotPlayingTicks = 0;
            return;
        }
        consecutiveNotPlayingTicks++;
        if (consecutiveNotPlayingTicks >= INTERRUPT_GRACE_TICKS) {
            // Once the track is finished, hasActivePlayback turns false and play no longer takes
            // the fast path for it.
            streamFinished = true;
        }
    }

    public String getCurrentTrackId() {
        return currentTrackId;
    }

    public String getLastError() {
        return lastError;
    }

    public void setVolume(float volume) {
        lastTrackVolume = volume;
        if (currentInstance != null) {
            currentInstance.setVolume(ClientMusicVolumeState.toEngineVolume(volume));
        }
    }

    /**
     * A sound instance that reports done only after markDone and supplies its audio by opening the
     * track file directly.
     */
    private static final class DynamicFileSoundInstance extends class_1102 implements FabricSoundInstance, class_1117 {
        private final Path trackPath;
        private boolean done;

        private DynamicFileSoundInstance(Path trackPath) {
            super(DYNAMIC_SOUND_EVENT, class_3419.field_15253, class_1113.method_43221());
            this.trackPath = trackPath;
            // field_5442 is the field setVolume writes; it starts at 1.0 until play applies the
            // converted volume.
            this.field_5442 = 1.0f;
            this.field_5441 = 1.0f;
            this.field_5446 = false;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.done = false;
        }

        private void setVolume(float value) {
            this.field_5442 = value;
        }

        private void markDone() {
            this.done = true;
        }

        @Override
        public boolean method_4793() {
            return done;
        }

        /**
         * Left empty, so volume changes reach the instance only through setVolume.
         */
        @Override
        public void method_16896() {
        }

        @Override
        public CompletableFuture<class_4234> getAudioStream(class_4237 loader, class_2960 id, boolean repeatInstantly) {
            // This runs on the common fork-join pool, since supplyAsync is given no executor. The
            // loader, id and repeat flag are ignored and the file at trackPath is always opened.
            // Any exception completes the future exceptionally, wrapped in a RuntimeException that
            // names the path.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    InputStream stream = Files.newInputStream(trackPath);
                    try {
                        return new class_4228(stream);
                    } catch (Exception e) {
                        // A stream the decoder rejects is closed here, as nothing else holds it.
                        stream.close();
                        throw e;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Unable to stream track: " + trackPath, e);
                }
            });
        }
    }
}
