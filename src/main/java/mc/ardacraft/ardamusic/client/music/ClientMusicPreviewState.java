/*
 * Holds two volatile flags, one for the volume panel being open and one for a preview playing.
 * isActive is true when either is set, and the menu runtime stops its playback on any tick where
 * it is.
 */
package mc.ardacraft.ardamusic.client.music;

/**
 * Shared client-side guard so preview mode can stop music sources.
 */
public final class ClientMusicPreviewState {
    private static volatile boolean volumePanelOpen = false;
    private static volatile boolean previewPlaying = false;

    private ClientMusicPreviewState() {}

    public static boolean isActive() {
        return volumePanelOpen || previewPlaying;
    }

    public static void setVolumePanelOpen(boolean open) {
        volumePanelOpen = open;
    }

    public static void setPreviewPlaying(boolean playing) {
        previewPlaying = playing;
    }
}
