/*
 * Wires the client side of the mod together at startup, owning one shared instance of each music
 * state, the library and both runtimes, which other code reaches through the static getters. It
 * loads saved config into them, scans the track library, and registers a resource reload hook, a
 * startup hook, a key binding and an end-of-tick handler. Each tick runs the region runtime first.
 * Whether region music owns playback then decides if the menu runtime ticks or is stopped, so menu
 * music is silenced while region music is in charge.
 */
package mc.ardacraft.ardamusic.client;

import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigState;
import mc.ardacraft.ardamusic.client.music.ClientMusicCreditsState;
import mc.ardacraft.ardamusic.client.music.ClientMusicLibrary;
import mc.ardacraft.ardamusic.client.music.ClientMusicVolumeState;
import mc.ardacraft.ardamusic.client.music.MenuMusicRuntime;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;
import mc.ardacraft.ardamusic.client.network.ArdaMusicClientNetworkHandler;
import mc.ardacraft.ardamusic.client.screen.ArdaMusicPanelScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_304;
import net.minecraft.class_3300;

import org.lwjgl.glfw.GLFW;

public class ArdaMusicClient implements ClientModInitializer {
    private static final ClientMusicConfigState MUSIC_CONFIG_STATE = new ClientMusicConfigState();
    private static final ClientMusicCreditsState MUSIC_CREDITS_STATE = new ClientMusicCreditsState();
    private static final ClientMusicVolumeState MUSIC_VOLUME_STATE = new ClientMusicVolumeState();
    private static final ClientMusicLibrary MUSIC_LIBRARY = new ClientMusicLibrary();
    private static final RegionMusicRuntime MUSIC_RUNTIME = new RegionMusicRuntime();
    private static final MenuMusicRuntime MENU_MUSIC_RUNTIME = new MenuMusicRuntime();
    /** Opens the admin panel; polled in the end-of-tick handler. */
    private static final class_304 PANEL_KEY = new class_304("key.ardamusic.panel", GLFW.GLFW_KEY_M, "category.ardamusic");
    /**
     * Edge flag, set once the menu runtime has been stopped for region music, so stopPlayback runs
     * only on the first tick of each takeover rather than on every tick. It is cleared as soon as
     * region music lets go, so the menu runtime ticks again.
     */
    private static boolean menuYieldedToRegion = false;

    public static ClientMusicConfigState getMusicConfigState() {
        return MUSIC_CONFIG_STATE;
    }

    public static ClientMusicCreditsState getMusicCreditsState() {
        return MUSIC_CREDITS_STATE;
    }

    public static ClientMusicVolumeState getMusicVolumeState() {
        return MUSIC_VOLUME_STATE;
    }

    public static ClientMusicLibrary getMusicLibrary() {
        return MUSIC_LIBRARY;
    }

    public static RegionMusicRuntime getMusicRuntime() {
        return MUSIC_RUNTIME;
    }

    public static MenuMusicRuntime getMenuMusicRuntime() {
        return MENU_MUSIC_RUNTIME;
    }

    @Override
    public void onInitializeClient() {
        // Config is loaded into state and both runtimes before anything else here, and the library
        // is scanned next. This lets the early start hook and the first ticks see the configured
        // menu track and find it through hasTrack.
        ClientMusicConfigPersistence.hydrateClientStateEarly(MUSIC_CONFIG_STATE, MUSIC_RUNTIME, MENU_MUSIC_RUNTIME);
        MUSIC_LIBRARY.rescan();

        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return new class_2960("ardamusic", "music_reload");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Both runtimes pass this on to their players, which flag any unfinished track to
                // be restarted once it is seen not playing.
                MUSIC_RUNTIME.onResourceReload();
                MENU_MUSIC_RUNTIME.onResourceReload();
                class_310 client = class_310.method_1551();
                if (client != null) {
                    // Deferred to the client thread so the menu runtime ticks once sounds are
                    // ready, outside the reload callback; not while region music owns playback,
                    // which resumes its own track.
                    client.execute(() -> {
                        if (!MUSIC_RUNTIME.ownsPlayback(client)) {
                            MENU_MUSIC_RUNTIME.onSoundsReady(client);
                        }
                    });
                }
            }
        });

        // Tries to start the menu track as soon as the client has started, before the first tick
        // arrives.
        ClientLifecycleEvents.CLIENT_STARTED.register(MENU_MUSIC_RUNTIME::tryStartEarly);

        KeyBindingHelper.registerKeyBinding(PANEL_KEY);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while the key reports a press, opening a new panel screen on each pass.
            while (PANEL_KEY.method_1436()) {
                client.method_1507(new ArdaMusicPanelScreen());
            }
            // Region music ticks only when both client fields checked here are set, while the
            // ownership check below runs either way.
            if (client.field_1687 != null && client.field_1724 != null) {
                MUSIC_RUNTIME.tick(client);
            }
            if (MUSIC_RUNTIME.ownsPlayback(client)) {
                if (!menuYieldedToRegion) {
                    MENU_MUSIC_RUNTIME.stopPlayback();
                    menuYieldedToRegion = true;
                }
            } else {
                menuYieldedToRegion = false;
                MENU_MUSIC_RUNTIME.tick(client);
            }
        });
        ArdaMusicClientNetworkHandler.register();
    }
}
