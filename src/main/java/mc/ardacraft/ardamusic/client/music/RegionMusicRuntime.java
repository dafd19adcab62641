/*
 * Drives region-based ambient music on the client from a per-tick loop. Each tick refreshes both
 * player slots and advances the current phase. Every second tick, or at once after a config
 * change, it polls the region manager, decides whether a configured region or the fallback list
 * governs playback, picks a desired track and reconciles that choice against what is playing.
 * Track choice uses a shuffle bag for each scope, and a region's priority track plays first. Track
 * changes go through fade-out, an optional silent gap and fade-in on one slot, or through a
 * crossfade that starts the new track on the other slot and swaps the active index at the end,
 * while notifiers such as skipCurrentTrack and onConfigUpdated only set flags that the next tick
 * acts on.
 */
package mc.ardacraft.ardamusic.client.music;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Client-only runtime that coordinates region-based, shuffled ambient music playback.
 *
 * <p>This class polls ArdaRegions for state, resolves the effective playback scope,
 * chooses desired tracks, and drives two {@link JavaSoundTrackPlayer} slots through
 * fade-out, gap, fade-in, and crossfade transitions.</p>
 */
public final class RegionMusicRuntime {
    /**
     * Region state is polled every this many client ticks. Reconciliation still runs on the ticks
     * between polls, and a config change forces a poll on the next tick.
     */
    private static final int POLL_INTERVAL_TICKS = 2;
    /** After a new track starts, treat it as active for this many ticks even if playback is not yet reported. */
    private static final int TRACK_START_GRACE_TICKS = 40;
    /**
     * Number of ticks during which the same track is not restarted once it is no longer
     * reported as active.
     */
    private static final int SAME_TRACK_RESTART_DEBOUNCE_TICKS = 100;
    /**
     * Floor of the fade-in envelope. A new track starts at 35% of its configured volume and rises
     * linearly to 100%, so it is never silent at its start, while fade-outs go all the way down to
     * zero.
     */
    private static final float FADE_MIN_VOLUME = 0.35f;
    /**
     * Number of identical readings of the deepest region that must follow a change before the
     * region manager counts as settled. With 1, the second identical poll is enough.
     */
    private static final int STABLE_POLLS_FOR_FALLBACK = 1;
    /**
     * Consecutive polls that must resolve to no music region before fallback tracks may play. At
     * one poll per two ticks this waits about four ticks, which skips brief null readings.
     */
    private static final int NO_REGION_POLLS_FOR_FALLBACK = 2;

    /**
     * FADE_OUT, WAIT_GAP, FADE_IN and CROSSFADE freeze the desired track until they finish. IDLE
     * and STABLE let each poll choose the track again.
     */
    private enum Phase {
        IDLE,
        FADE_OUT,
        WAIT_GAP,
        FADE_IN,
        STABLE,
        CROSSFADE
    }

    // --- Core fields ---

    private final JavaSoundTrackPlayer[] slots = new JavaSoundTrackPlayer[] {
            new JavaSoundTrackPlayer(),
            new JavaSoundTrackPlayer()
    };
    /**
     * Index, 0 or 1, of the slot holding the current track. Only a finished crossfade switches it
     * to the other slot.
     */
    private int activeSlot;

    private final Random random = new Random();
    /**
     * Ticks since the last region poll. Each poll resets it to 0, and a scope change sets it to
     * the interval so the next tick polls at once.
     */
    private int pollCounter;
    private boolean configDirty;
    /**
     * Counts down from TRACK_START_GRACE_TICKS after each start, so isAnyTrackActiveOrStarting
     * reports true while the player may not yet report playback.
     */
    private int startupGraceTicksRemaining;
    /**
     * Each reconcile that finds the desired track playing in IDLE or STABLE refreshes this to 100
     * ticks. Once the track stops, it counts down, so a track that just ended is held for 5
     * seconds instead of being restarted at once.
     */
    private int sameTrackRestartDebounceTicks;

    private Phase phase = Phase.IDLE;
    /**
     * Ticks left in the current FADE_OUT, WAIT_GAP or FADE_IN phase. Crossfades count with
     * crossfadeTick instead.
     */
    private int phaseTicksRemaining;
    private String status = "Idle";

    private String activeRegionId;
    private String effectiveRegionId;
    /**
     * Holds "region:" plus the effective region id, "fallback", or null when nothing may play. Any
     * change to it resets the shuffle and priority state in onScopeChanged.
     */
    private String playbackScopeId;

    private String desiredTrackId;
    private String desiredReason;
    /**
     * Silence before the desired track, in ticks. It is nonzero only after a track has ended
     * naturally, and any nonzero value rules out crossfading.
     */
    private int desiredGapTicks;

    private String lastPolledRegionId;
    /**
     * Consecutive polls whose deepest region matched lastPolledRegionId. It is reset to 0 when
     * that region changes.
     */
    private int stableRegionPollCount;
    private int consecutiveNoRegionPolls;
    /**
     * Latches true once the deepest region has held for STABLE_POLLS_FOR_FALLBACK polls. Only
     * resetRuntime clears it.
     */
    private boolean regionManagerReady;

    // --- Shuffle / timing / crossfade state ---

    private List<String> shuffleQueue = List.of();
    /**
     * Next position to draw from shuffleQueue. When it reaches the queue size, the bag is
     * reshuffled.
     */
    private int shuffleIndex;
    /**
     * Set once a track starts in the current scope. If nothing is then playing, the track ended
     * naturally, and only that case gets a gap.
     */
    private boolean hasPlayedTrackInScope;
    /**
     * Makes the next pick skip the continue-current-track shortcut and avoid drawing the current
     * track again. It is cleared when a new track actually starts.
     */
    private boolean forcePickNewTrack;

    /**
     * During a crossfade the outgoing slot is the old activeSlot and the incoming slot is the
     * other one.
     */
    private int crossfadeOutgoingSlot;
    private int crossfadeIncomingSlot;
    private int crossfadeTick;
    private int crossfadeTotalTicks;
    /**
     * Crossfade tick at which the incoming track starts. It equals fade-out minus overlap, so the
     * incoming head overlaps only the outgoing tail.
     */
    private int crossfadeStartIncomingAt;
    private boolean crossfadeIncomingStarted;
    private String crossfadeIncomingTrackId;

    /**
     * Set by skipCurrentTrack and consumed by the next reconcileDesiredState, so the skip is
     * handled inside the tick loop rather than at call time.
     */
    private boolean skipRequested;

    // --- Priority track state ---

    private boolean priorityLeadSatisfied;

    // --- Volume control ---

    /** Notifies the runtime that music volume settings changed. */
    public void onVolumesUpdated() {
        // Only the active slot in STABLE is updated here. During fades and crossfades every tick
        // already recomputes the volume through effectiveVol, which reads the new slider value.
        for (int i = 0; i < slots.length; i++) {
            String trackId = slots[i].getCurrentTrackId();
            if (trackId != null && slots[i].hasActivePlayback() && phase == Phase.STABLE && i == activeSlot) {
                slots[i].setVolume(ArdaMusicClient.getMusicVolumeState().getVolume(trackId));
            }
        }
    }

    /**
     * Stops both slots but leaves the phase and the desired track unchanged, so a later reconcile
     * may start music again.
     */
    public void stopPlayback() {
        slots[0].stop();
        slots[1].stop();
    }

    /**
     * Combines a phase-specific volume envelope (e.g. fade-in progress) with
     * the track's configured volume from slider settings.
     */
    private static float effectiveVol(float envelope, String trackId) {
        // A missing or blank id returns the envelope unscaled. Otherwise an envelope of 0.5 with a
        // slider volume of 0.8 gives 0.4.
        if (trackId == null || trackId.isBlank()) return envelope;
        return envelope * ArdaMusicClient.getMusicVolumeState().getVolume(trackId);
    }

    public void onConfigUpdated() {
        // Only flags the change. The next tick then polls regardless of the poll counter and
        // selects a track again with the new config.
        configDirty = true;
    }

    /**
     * Takes effect on the next tick. The reconcile step sees skipRequested, chooses a track other
     * than the current one where possible, and starts a transition to it.
     */
    public void skipCurrentTrack() {
        skipRequested = true;
        forcePickNewTrack = true;
        // Let the operator skip the "stay on priority first" rule for this transition.
        priorityLeadSatisfied = true;
    }

    public String getStatus() {
        return status;
    }

    public String getEffectiveRegionId() {
        return effectiveRegionId;
    }

    public String getPlaybackScopeId() {
        return playbackScopeId;
    }

    public boolean isActivelyPlaying() {
        return isAnyTrackActiveOrStarting();
    }

    public String getCurrentTrackId() {
        // Once a crossfade's incoming track has started, it is reported as current, even though
        // activeSlot points at the outgoing slot until the crossfade ends.
        if (phase == Phase.CROSSFADE && crossfadeIncomingStarted) {
            return crossfadeIncomingTrackId != null ? crossfadeIncomingTrackId : slots[activeSlot].getCurrentTrackId();
        }
        return slots[activeSlot].getCurrentTrackId();
    }

    /**
     * Returns whether this runtime should currently own playback control.
     *
     * <p>Ownership requires a live {@code playbackScopeId} and either an active or
     * starting track or an in-flight transition.</p>
     */
    public boolean ownsPlayback(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return false;
        }
        if (ClientMusicPreviewState.isActive()) {
            return false;
        }
        // Ambient playback is owned whenever the runtime has a live scope or an in-flight transition.
        if (playbackScopeId == null) {
            return false;
        }
        if (isAnyTrackActiveOrStarting()) {
            return true;
        }
        // With no track active, ownership still holds during transitions, so it is not lost during
        // the silent part of one, such as WAIT_GAP.
        return phase == Phase.FADE_IN || phase == Phase.FADE_OUT
                || phase == Phase.WAIT_GAP || phase == Phase.CROSSFADE;
    }

    /** Forwards a resource reload to both playback slots. */
    public void onResourceReload() {
        slots[0].onResourceReload();
        slots[1].onResourceReload();
    }

    /** Main per-client-tick entry point. */
    public void tick(class_310 client) {
        // Without a world or player, all state is cleared, including the region warmup counters,
        // so fallback has to wait for stable polls again afterwards.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            resetRuntime("No world");
            return;
        }

        if (ClientMusicPreviewState.isActive()) {
            // Preview is intentionally isolated from ambient audio so a single track can be auditioned cleanly.
            stopPlayback();
            return;
        }

        suppressVanillaMusic(client);
        // Slot state is refreshed before advancePhase, so the phase logic and the later reconcile
        // see this tick's playback status.
        slots[0].tickPlaybackState();
        slots[1].tickPlaybackState();
        advancePhase();

        pollCounter++;
        // Between polls only the reconcile step runs. That keeps the restart debounce counting
        // down and handles skips on every tick.
        if (pollCounter < POLL_INTERVAL_TICKS && !configDirty) {
            reconcileDesiredState();
            return;
        }
        pollCounter = 0;
        configDirty = false;

        ClientRegionManager manager = ArdaRegionsClient.getRegionManager();
        if (manager == null) {
            resetRuntime("ArdaRegions client manager unavailable");
            return;
        }

        Region deepest = manager.getCurrentDeepestRegion();
        List<Region> chain = manager.getCurrentRegionChain();
        String nextActive = deepest == null ? null : deepest.getId();
        // Warmup counters use the raw deepest region, while no-region counting uses the resolved
        // music region. Standing in a region that has no music therefore also counts toward
        // fallback.
        updateFallbackReadiness(nextActive);
        String nextEffective = resolveEffectiveRegion(nextActive, chain);
        updateNoRegionPolling(nextEffective);

        String worldId = currentWorldId(client);
        List<String> effectiveFallback = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(worldId);
        // Fallback applies only when no region music applies, the warmup rules allow it and this
        // world has fallback tracks configured. The list is not yet filtered for playable files at
        // this point.
        String fallbackScope = nextEffective == null && canUseFallback() && !effectiveFallback.isEmpty() ? "fallback"
                : null;

        String nextScope = nextEffective != null ? "region:" + nextEffective : fallbackScope != null ? "fallback" : null;

        activeRegionId = nextActive;
        // In the same scope only the ids are refreshed, so the shuffle bag and priority state
        // carry over. A different scope resets them.
        if (safeEquals(nextScope, playbackScopeId)) {
            effectiveRegionId = nextEffective;
            playbackScopeId = nextScope;
        } else {
            onScopeChanged(nextEffective, nextScope, fallbackScope);
        }

        // selectDesiredTrack reads the effectiveRegionId just set above, so it must run after the
        // scope update.
        selectDesiredTrack(client);
        reconcileDesiredState();
    }

    /**
     * Fade lengths come from the effective region's settings, or from the fallback settings when
     * no region applies, and are clamped by secondsToTicks.
     */
    private int fadeOutTicks() {
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
                ? ArdaMusicClient.getMusicConfigState().getFallbackFadeOutSeconds()
                : region.fadeOutSeconds;
        return secondsToTicks(seconds);
    }

    private int fadeInTicks() {
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
                ? ArdaMusicClient.getMusicConfigState().getFallbackFadeInSeconds()
                : region.fadeInSeconds;
        return secondsToTicks(seconds);
    }

    /** Planned crossfade overlap (outgoing tail + incoming head). 0 disables crossfading. */
    private int overlapTicks() {
        int fo = fadeOutTicks();
        int fi = fadeInTicks();
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
                ? ArdaMusicClient.getMusicConfigState().getFallbackCrossfadeOverlapSeconds()
                : region.crossfadeOverlapSeconds;
        int v = secondsToTicks(seconds);
        // For example, a fade-out of 60 ticks, a fade-in of 40 and a configured overlap of 100
        // give 40, because the overlap never exceeds either fade.
        return Math.min(v, Math.min(fo, fi));
    }

    private void updateFallbackReadiness(String nextActive) {
        // Counts repeat readings of the deepest region. The first poll after a change sets the
        // count to 0, and each identical poll after it adds one.
        if (safeEquals(lastPolledRegionId, nextActive)) {
            stableRegionPollCount++;
        } else {
            lastPolledRegionId = nextActive;
            stableRegionPollCount = 0;
        }
        if (stableRegionPollCount >= STABLE_POLLS_FOR_FALLBACK) {
            regionManagerReady = true;
        }
    }

    private boolean canUseFallback() {
        // Prevent false fallback during warmup or jump transitions where region state briefly reads as null.
        return regionManagerReady
                && stableRegionPollCount >= STABLE_POLLS_FOR_FALLBACK
                && consecutiveNoRegionPolls >= NO_REGION_POLLS_FOR_FALLBACK;
    }

    private void updateNoRegionPolling(String nextEffective) {
        // Counts consecutive polls that resolve no music region. Any poll that does resolve one
        // resets the count.
        if (nextEffective == null) {
            consecutiveNoRegionPolls++;
        } else {
            consecutiveNoRegionPolls = 0;
        }
    }

    private void onScopeChanged(String nextEffective, String nextScope, String fallbackScope) {
        // The shuffle bag, desired track and priority lead are cleared so the new scope starts
        // over with its priority track. What is playing is left alone here, and the following
        // select and reconcile decide whether it continues or fades out.
        effectiveRegionId = nextEffective;
        playbackScopeId = nextScope;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        sameTrackRestartDebounceTicks = 0;
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;
        // Zeroing the remaining ticks makes any running fade or gap finish on the next
        // advancePhase.
        phaseTicksRemaining = 0;
        priorityLeadSatisfied = false;
        // Setting the counter to the interval makes the next tick poll immediately.
        pollCounter = POLL_INTERVAL_TICKS;
    }

    private void selectDesiredTrack(class_310 client) {
        // The choice is frozen mid-transition, so the target of a fade, gap or crossfade cannot
        // change under it. During STABLE and IDLE the choice is re-evaluated.
        if (phase == Phase.WAIT_GAP || phase == Phase.FADE_OUT || phase == Phase.FADE_IN
                || phase == Phase.CROSSFADE) {
            return;
        }

        // Cleared first so that any early return below leaves no desired track. Reconcile turns
        // that into a fade-out or IDLE.
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;

        if (effectiveRegionId == null) {
            if (!canUseFallback()) {
                return;
            }
            List<String> raw = ArdaMusicClient.getMusicConfigState()
                    .getEffectiveFallbackTracks(currentWorldId(client));
            List<String> playable = new ArrayList<>();
            for (String track : raw) {
                if (isPlayable(track)) playable.add(track);
            }
            if (playable.isEmpty()) return;

            String currentTrack = slots[activeSlot].getCurrentTrackId();
            // The current track keeps playing if it is still in the playable fallback pool and
            // active, unless forcePickNewTrack asks for a change.
            if (!forcePickNewTrack && currentTrack != null
                    && playable.contains(currentTrack) && isAnyTrackActiveOrStarting()) {
                desiredTrackId = currentTrack;
                desiredReason = "Continuing current track";
                return;
            }

            String nextShuffle = chooseNextShuffleFromPlayable(playable);
            if (nextShuffle != null) {
                desiredTrackId = nextShuffle;
                // A gap applies only after a natural end, meaning nothing is playing or starting
                // and a track has already played in this scope. The first track of a scope, and
                // any switch away from a playing track, start without a gap.
                boolean afterNaturalEnd = !isAnyTrackActiveOrStarting()
                        && hasPlayedTrackInScope;
                desiredGapTicks = afterNaturalEnd ? getFallbackGapTicks() : 0;
                desiredReason = afterNaturalEnd ? "Next shuffled fallback" : "Shuffled fallback";
            }
            return;
        }

        ClientMusicConfigState.RegionMusicView regionMusic =
                ArdaMusicClient.getMusicConfigState().getRegion(effectiveRegionId);
        if (regionMusic == null) return;

        String priority = normalize(regionMusic.priorityTrack);
        // Until its lead play is recorded, a playable priority track overrides everything else in
        // the region, including a list track that is currently playing.
        if (!priorityLeadSatisfied && isPlayable(priority)) {
            desiredTrackId = priority;
            desiredReason = "Priority track";
            return;
        }

        String currentTrack = slots[activeSlot].getCurrentTrackId();
        boolean continuingByList = regionMusic.tracks != null && regionMusic.tracks.contains(currentTrack);
        // A current track continues when it belongs to the region's list or is the region's
        // priority track.
        boolean continuingPriority = priority != null && safeEquals(currentTrack, priority);
        if (!forcePickNewTrack && currentTrack != null && (continuingByList || continuingPriority)
                && isAnyTrackActiveOrStarting()) {
            desiredTrackId = currentTrack;
            desiredReason = "Continuing current track";
            return;
        }

        List<String> playable = new ArrayList<>();
        if (regionMusic.tracks != null) {
            for (String track : regionMusic.tracks) {
                if (isPlayable(track)) playable.add(track);
            }
        }
        // After its lead play, the priority track joins the shuffle pool if it is not already
        // listed, so it can come around again with the other tracks.
        if (priorityLeadSatisfied && isPlayable(priority) && !playable.contains(priority)) {
            playable.add(priority);
        }

        String nextShuffle = chooseNextShuffleFromPlayable(playable);
        if (nextShuffle != null) {
            desiredTrackId = nextShuffle;
            boolean afterNaturalEnd = !isAnyTrackActiveOrStarting()
                    && hasPlayedTrackInScope;
            desiredGapTicks = afterNaturalEnd ? getRegionGapTicks(effectiveRegionId) : 0;
            desiredReason = afterNaturalEnd ? "Next shuffled track" : "Shuffled track";
        }
    }

    /**
     * Picks the next track from a shuffle bag.  When {@link #forcePickNewTrack} is set
     * and the playable pool has more than one track, a draw equal to the current track
     * is replaced once by the following draw.
     */
    private String chooseNextShuffleFromPlayable(List<String> playable) {
        if (playable == null || playable.isEmpty()) return null;
        // The bag is rebuilt and shuffled when it is empty, used up, or missing any currently
        // playable track. For example, the pool [a, b, c] shuffled to [c, a, b] yields c, a and b
        // in turn and then reshuffles.
        if (shuffleQueue.isEmpty()
                || shuffleIndex >= shuffleQueue.size()
                || !shuffleQueue.containsAll(playable)) {
            shuffleQueue = new ArrayList<>(playable);
            Collections.shuffle(shuffleQueue, random);
            shuffleIndex = 0;
        }
        if (shuffleIndex >= shuffleQueue.size()) {
            shuffleQueue = new ArrayList<>(playable);
            Collections.shuffle(shuffleQueue, random);
            shuffleIndex = 0;
        }

        String current = slots[activeSlot].getCurrentTrackId();
        String pick = shuffleQueue.get(shuffleIndex++);
        // With a skip pending and at least two tracks, drawing the current track discards that
        // draw and takes the next one. The bag is reshuffled first if it has run out.
        if (forcePickNewTrack && playable.size() > 1 && current != null
                && pick.equals(current)) {
            if (shuffleIndex >= shuffleQueue.size()) {
                shuffleQueue = new ArrayList<>(playable);
                Collections.shuffle(shuffleQueue, random);
                shuffleIndex = 0;
            }
            pick = shuffleQueue.get(shuffleIndex++);
        }
        return pick;
    }

    private void reconcileDesiredState() {
        // Counts down on each tick that reaches reconcile, whether or not that tick polled.
        if (sameTrackRestartDebounceTicks > 0) {
            sameTrackRestartDebounceTicks--;
        }

        if (skipRequested) {
            skipRequested = false;
            sameTrackRestartDebounceTicks = 0;
            String currentTrack = slots[activeSlot].getCurrentTrackId();
            if (currentTrack != null) {
                // If the track still playing is the desired one, a new track is chosen with
                // forcePickNewTrack set. Otherwise the different track already chosen is used.
                if (safeEquals(currentTrack, desiredTrackId)) {
                    forcePickNewTrack = true;
                    // The skip cuts a running fade-in short, so that fade no longer freezes the
                    // choice of track.
                    if (phase == Phase.FADE_IN) {
                        phase = Phase.STABLE;
                    }
                    selectDesiredTrack(class_310.method_1551());
                }
                // Skip handling runs before the mid-transition guard below, so a skip is acted on
                // in any phase. When no track is current, the skip is dropped and normal handling
                // follows.
                startTransitionTo(desiredTrackId, "Skipped track");
                return;
            }
        }

        // Mid-transition phases are left to advancePhase. Reconcile only acts from IDLE or STABLE.
        if (phase == Phase.FADE_OUT || phase == Phase.WAIT_GAP
                || phase == Phase.FADE_IN || phase == Phase.CROSSFADE) {
            return;
        }

        String currentTrack = slots[activeSlot].getCurrentTrackId();
        boolean currentActive = isAnyTrackActiveOrStarting();
        boolean sameTrack = safeEquals(currentTrack, desiredTrackId);

        if (desiredTrackId == null) {
            // With nothing desired, a playing track fades out. Otherwise the runtime rests in
            // IDLE.
            if (currentTrack != null && currentActive) {
                startTransitionTo(null, "No desired track");
            } else {
                phase = Phase.IDLE;
                status = "No configured region music";
            }
            return;
        }

        if (sameTrack) {
            if (currentActive) {
                phase = Phase.STABLE;
                sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
                status = "Continuing track: " + desiredTrackId;
                return;
            }
            // When the same track is desired but no longer playing, the debounce holds it for up
            // to 100 ticks after it stopped. This keeps a one-track pool from restarting instantly
            // at its natural end.
            if (sameTrackRestartDebounceTicks > 0) {
                status = "Holding same track: " + desiredTrackId;
                return;
            }
        }

        // A different track is desired while one is playing, so it goes through a fade-out or a
        // crossfade.
        if (currentTrack != null && currentActive && !sameTrack) {
            startTransitionTo(desiredTrackId, desiredReason);
            return;
        }

        // Reached when nothing is playing. The track starts directly, or after entering the gap.
        startDesiredTrack();
    }

    private void startTransitionTo(String nextTrackId, String nextReason) {
        int fo = fadeOutTicks();
        int ov = overlapTicks();
        // A crossfade needs a next track, no gap, and a nonzero overlap, fade-out and fade-in.
        // Otherwise the current slot fades out alone, or stops at once when the fade-out is 0.
        boolean useCrossfade = nextTrackId != null
                && desiredGapTicks <= 0
                && ov > 0
                && fo > 0
                && fadeInTicks() > 0;
        if (useCrossfade) {
            startCrossfade(nextTrackId, nextReason);
            return;
        }

        desiredTrackId = nextTrackId;
        desiredReason = nextReason;
        if (fo <= 0) {
            slots[activeSlot].stop();
            if (desiredTrackId == null) {
                phase = Phase.IDLE;
                status = "No desired track";
            } else if (desiredGapTicks > 0) {
                enterWaitGap();
            } else {
                phase = Phase.IDLE;
                startDesiredTrack();
            }
            return;
        }

        phase = Phase.FADE_OUT;
        phaseTicksRemaining = fo;
    }

    private void startCrossfade(String nextTrackId, String nextReason) {
        phase = Phase.CROSSFADE;
        crossfadeOutgoingSlot = activeSlot;
        // The incoming track always uses the slot not currently active.
        crossfadeIncomingSlot = 1 - activeSlot;
        crossfadeTick = 0;
        crossfadeIncomingStarted = false;
        crossfadeIncomingTrackId = nextTrackId;
        desiredTrackId = nextTrackId;
        desiredReason = nextReason;
        int fo = fadeOutTicks();
        int fi = Math.max(1, fadeInTicks());
        int ov = overlapTicks();
        // For example, a fade-out of 60, a fade-in of 40 and an overlap of 40 start the incoming
        // track at tick 20, and the crossfade lasts max(60, 20 + 40) = 60 ticks.
        crossfadeStartIncomingAt = Math.max(0, fo - ov);
        crossfadeTotalTicks = Math.max(fo, crossfadeStartIncomingAt + fi);
    }

    private void startDesiredTrack() {
        if (desiredTrackId == null) {
            phase = Phase.IDLE;
            status = "No desired track";
            return;
        }
        // A pending gap is entered first. WAIT_GAP then calls this method again once the gap has
        // run out and desiredGapTicks is 0.
        if (desiredGapTicks > 0) {
            enterWaitGap();
            return;
        }

        Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(desiredTrackId);
        int fi = Math.max(1, fadeInTicks());
        float startVol = effectiveVol(FADE_MIN_VOLUME, desiredTrackId);
        // On failure nothing starts until the restart debounce has passed as a gap, and a failed
        // priority track counts as its lead play, so the next poll may pick another track.
        if (!slots[activeSlot].play(desiredTrackId, path, startVol)) {
            status = slots[activeSlot].getLastError() == null ? "Failed to play track" : slots[activeSlot].getLastError();
            markPriorityLeadIfPlaying(desiredTrackId);
            desiredTrackId = null;
            phase = Phase.WAIT_GAP;
            phaseTicksRemaining = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
            return;
        }

        // Grace ticks cover the time before the player reports playback, and the refreshed
        // debounce stops reconcile from restarting this track right after it ends.
        startupGraceTicksRemaining = TRACK_START_GRACE_TICKS;
        hasPlayedTrackInScope = true;
        forcePickNewTrack = false;
        sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
        phase = Phase.FADE_IN;
        phaseTicksRemaining = fi;
        status = (desiredReason == null ? "Playing track" : desiredReason) + ": " + desiredTrackId;
        reportTrackStarted(desiredTrackId, true);
        TrackInfoOverlay.showCurrentIfEnabled();
        // Recording the priority lead after a start lets the next selection move on to the
        // region's shuffle pool.
        markPriorityLeadIfPlaying(desiredTrackId);
    }

    private void advancePhase() {
        if (startupGraceTicksRemaining > 0) {
            startupGraceTicksRemaining--;
        }

        int fo = fadeOutTicks();
        int fi = Math.max(1, fadeInTicks());

        switch (phase) {
            case FADE_OUT -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                int denom = Math.max(1, fo);
                String fadeOutTrack = slots[activeSlot].getCurrentTrackId();
                // For example, with a fade-out of 40 the first tick sets 39/40, about 0.975 of the
                // track volume, and the 40th tick reaches 0 and stops the slot.
                slots[activeSlot].setVolume(effectiveVol((float) phaseTicksRemaining / denom, fadeOutTrack));
                if (phaseTicksRemaining == 0) {
                    slots[activeSlot].stop();
                    if (desiredTrackId == null) {
                        phase = Phase.IDLE;
                        status = "No desired track";
                    } else if (desiredGapTicks > 0) {
                        enterWaitGap();
                    } else {
                        phase = Phase.IDLE;
                        startDesiredTrack();
                    }
                }
            }
            case WAIT_GAP -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                if (phaseTicksRemaining == 0) {
                    phase = Phase.IDLE;
                    startDesiredTrack();
                }
            }
            case FADE_IN -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                // For example, with a fade-in of 40 the first tick gives progress 1/40 and an
                // envelope of 0.35 + 0.65 × 0.025 ≈ 0.366, reaching 1.0 on tick 40.
                float progress = 1.0f - ((float) phaseTicksRemaining / fi);
                String fadeInTrack = desiredTrackId != null ? desiredTrackId : slots[activeSlot].getCurrentTrackId();
                float envelope = FADE_MIN_VOLUME + ((1.0f - FADE_MIN_VOLUME) * progress);
                slots[activeSlot].setVolume(effectiveVol(envelope, fadeInTrack));
                if (phaseTicksRemaining == 0) {
                    slots[activeSlot].setVolume(effectiveVol(1.0f, fadeInTrack));
                    phase = Phase.STABLE;
                }
            }
            case CROSSFADE -> advanceCrossfade(fo, fi);
            default -> {
            }
        }
    }

    private void advanceCrossfade(int fo, int fi) {
        int t = crossfadeTick;

        if (!crossfadeIncomingStarted && t >= crossfadeStartIncomingAt) {
            // If the incoming track cannot start, the outgoing track goes back to full volume, and
            // the normal start path is tried on activeSlot, which still points at the outgoing
            // slot.
            Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(crossfadeIncomingTrackId);
            if (path == null || !slots[crossfadeIncomingSlot].play(crossfadeIncomingTrackId, path,
                    effectiveVol(FADE_MIN_VOLUME, crossfadeIncomingTrackId))) {
                String outTrack = slots[crossfadeOutgoingSlot].getCurrentTrackId();
                slots[crossfadeOutgoingSlot].setVolume(effectiveVol(1f, outTrack));
                phase = Phase.IDLE;
                startDesiredTrack();
                return;
            }
            crossfadeIncomingStarted = true;
            markPriorityLeadIfPlaying(crossfadeIncomingTrackId);
        }

        // The outgoing volume falls linearly as 1 - t/fo, so with a fade-out of 60 it is 0.5 at
        // tick 30. From tick fo on, the slot is stopped.
        if (t < fo) {
            float outVol = fo <= 0 ? 0f : (1f - (float) t / fo);
            String outTrack = slots[crossfadeOutgoingSlot].getCurrentTrackId();
            slots[crossfadeOutgoingSlot].setVolume(effectiveVol(outVol, outTrack));
        } else {
            slots[crossfadeOutgoingSlot].stop();
        }

        if (crossfadeIncomingStarted) {
            int tIn = t - crossfadeStartIncomingAt;
            // Incoming progress counts from its own start tick as (tIn + 1)/fi, capped at 1. With
            // a fade-in of 40, its first tick gives 1/40.
            float prog = fi <= 0 ? 1f : Math.min(1f, (float) (tIn + 1) / fi);
            float envelope = FADE_MIN_VOLUME + ((1f - FADE_MIN_VOLUME) * prog);
            slots[crossfadeIncomingSlot].setVolume(effectiveVol(envelope, crossfadeIncomingTrackId));
        }

        crossfadeTick++;
        // At the end the outgoing slot is stopped, the incoming one is set to full volume and
        // becomes activeSlot, and the same start bookkeeping as startDesiredTrack is applied.
        if (crossfadeTick >= crossfadeTotalTicks) {
            slots[crossfadeOutgoingSlot].stop();
            slots[crossfadeIncomingSlot].setVolume(effectiveVol(1f, crossfadeIncomingTrackId));
            activeSlot = crossfadeIncomingSlot;
            phase = Phase.STABLE;
            startupGraceTicksRemaining = TRACK_START_GRACE_TICKS;
            hasPlayedTrackInScope = true;
            forcePickNewTrack = false;
            sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
            status = (desiredReason == null ? "Playing track" : desiredReason) + ": " + crossfadeIncomingTrackId;
            reportTrackStarted(crossfadeIncomingTrackId, true);
            TrackInfoOverlay.showCurrentIfEnabled();
            crossfadeIncomingStarted = false;
            crossfadeIncomingTrackId = null;
        }
    }

    private void enterWaitGap() {
        int gapTicks = desiredGapTicks;
        desiredGapTicks = 0;
        phase = Phase.WAIT_GAP;
        phaseTicksRemaining = gapTicks;
        // Ticks are shown as seconds, so 140 ticks read as "7.0s".
        status = "Gap before next track: " + (gapTicks / 20.0f) + "s";
    }

    private int getRegionGapTicks(String regionId) {
        if (regionId == null) return 0;
        ClientMusicConfigState.RegionMusicView region =
                ArdaMusicClient.getMusicConfigState().getRegion(regionId);
        if (region == null) return 0;
        // For example, a minimum of 5 and a maximum of 10 give a uniform 5 to 10 seconds,
        // inclusive, which is 100 to 200 ticks. A maximum below the minimum is raised to it, and a
        // negative minimum becomes 0.
        int min = Math.max(0, region.gapMinSeconds);
        int max = Math.max(min, region.gapMaxSeconds);
        int value = max == min ? min : min + random.nextInt((max - min) + 1);
        return value * 20;
    }

    private int getFallbackGapTicks() {
        int min = Math.max(0, ArdaMusicClient.getMusicConfigState().getFallbackGapMinSeconds());
        int max = Math.max(min, ArdaMusicClient.getMusicConfigState().getFallbackGapMaxSeconds());
        int value = max == min ? min : min + random.nextInt((max - min) + 1);
        return value * 20;
    }

    /**
     * Scans the region chain from its last element toward its first and returns the first region
     * whose config has a priority track or a non-empty track list. Failing that, the deepest
     * region qualifies by the same test. Null means no region music applies. File availability is
     * not checked here.
     */
    private String resolveEffectiveRegion(String startRegionId, List<Region> activeChain) {
        if (activeChain != null && !activeChain.isEmpty()) {
            for (int i = activeChain.size() - 1; i >= 0; i--) {
                Region region = activeChain.get(i);
                if (region == null || region.getId() == null || region.getId().isBlank()) {
                    continue;
                }
                ClientMusicConfigState.RegionMusicView view = ArdaMusicClient.getMusicConfigState().getRegion(region.getId());
                if (view == null) {
                    continue;
                }
                boolean hasPriority = normalize(view.priorityTrack) != null;
                boolean hasTracks = view.tracks != null && !view.tracks.isEmpty();
                if (hasPriority || hasTracks) {
                    return region.getId();
                }
            }
        }
        if (startRegionId == null || startRegionId.isBlank()) {
            return null;
        }
        ClientMusicConfigState.RegionMusicView direct =
                ArdaMusicClient.getMusicConfigState().getRegion(startRegionId);
        if (direct == null) {
            return null;
        }
        boolean hasPriority = normalize(direct.priorityTrack) != null;
        boolean hasTracks = direct.tracks != null && !direct.tracks.isEmpty();
        return (hasPriority || hasTracks) ? startRegionId : null;
    }

    private boolean isPlayable(String trackId) {
        String normalized = normalize(trackId);
        // For example, " music\\Theme.OGG " normalizes to "music/Theme.OGG" and passes the
        // extension test, but still has to exist in the music library.
        return normalized != null
                && normalized.toLowerCase(Locale.ROOT).endsWith(".ogg")
                && ArdaMusicClient.getMusicLibrary().hasTrack(normalized);
    }

    /**
     * Clears every piece of playback, scope, shuffle and warmup state and stops both slots,
     * leaving only the given reason as status.
     */
    private void resetRuntime(String reason) {
        slots[0].stop();
        slots[1].stop();
        activeSlot = 0;
        phase = Phase.IDLE;
        phaseTicksRemaining = 0;
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;
        activeRegionId = null;
        effectiveRegionId = null;
        playbackScopeId = null;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        startupGraceTicksRemaining = 0;
        sameTrackRestartDebounceTicks = 0;
        lastPolledRegionId = null;
        stableRegionPollCount = 0;
        consecutiveNoRegionPolls = 0;
        regionManagerReady = false;
        crossfadeIncomingStarted = false;
        crossfadeIncomingTrackId = null;
        status = reason;
        priorityLeadSatisfied = false;
    }

    private void markPriorityLeadIfPlaying(String trackId) {
        // Only region scopes have a priority track. In fallback scope the view is null and nothing
        // is recorded.
        ClientMusicConfigState.RegionMusicView view = getActivePlaybackView();
        if (view == null) {
            return;
        }
        String p = normalize(view.priorityTrack);
        if (p != null && safeEquals(trackId, p)) {
            priorityLeadSatisfied = true;
        }
    }

    private void suppressVanillaMusic(class_310 client) {
        if (client.method_1538() != null) {
            client.method_1538().method_4859();
        }
    }

    private boolean isAnyTrackActiveOrStarting() {
        // During a crossfade either slot counts, or the grace period. Outside one, the active slot
        // counts, as do the grace period and FADE_IN, which covers fade-ins longer than the grace
        // period.
        if (phase == Phase.CROSSFADE) {
            return slots[crossfadeOutgoingSlot].hasActivePlayback()
                    || (crossfadeIncomingStarted && slots[crossfadeIncomingSlot].hasActivePlayback())
                    || startupGraceTicksRemaining > 0;
        }
        return slots[activeSlot].hasActivePlayback()
                || startupGraceTicksRemaining > 0
                || phase == Phase.FADE_IN;
    }

    private static boolean safeEquals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // Trims whitespace and turns backslashes into forward slashes, so blank input becomes
        // null.
        String cleaned = value.trim().replace("\\", "/");
        return cleaned.isEmpty() ? null : cleaned;
    }

    private int secondsToTicks(double seconds) {
        // Clamped to 0 to 30 seconds at 20 ticks per second. For example, 2.5 gives 50 ticks, 45
        // gives 600 and negative values give 0.
        double clamped = Math.max(0.0, Math.min(30.0, seconds));
        return (int) Math.round(clamped * 20.0);
    }

    /**
     * Null in fallback scope, which makes the fade and overlap helpers read the fallback settings.
     */
    private ClientMusicConfigState.RegionMusicView getActivePlaybackView() {
        if (effectiveRegionId == null) {
            return null;
        }
        return ArdaMusicClient.getMusicConfigState().getRegion(effectiveRegionId);
    }

    /**
     * Builds the world id string used to look up per-world fallback tracks.
     */
    private static String currentWorldId(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return "";
        }
        return client.field_1687.method_27983().method_29177().toString();
    }


    private void reportTrackStarted(String trackId, boolean inGameTrack) {
        // Writes the track id followed by the flag into a fresh buffer and sends it on
        // REPORT_TRACK_STARTED. A null id sends nothing.
        if (trackId == null) return;
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(trackId);
        out.writeBoolean(inGameTrack);
        ClientPlayNetworking.send(ArdaMusicPackets.REPORT_TRACK_STARTED, out);
    }
}
