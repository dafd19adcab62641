/*
 * Sets up the server side of the music mod at load. It owns one instance each of the config,
 * credits and volume services and initializes them in that order. It then registers the server
 * packet handler and adds the /ardamusic command, whose skip and info subcommands act on the
 * calling player through that handler.
 */
package mc.ardacraft.ardamusic;

import mc.ardacraft.ardamusic.server.config.MusicConfigService;
import mc.ardacraft.ardamusic.server.config.MusicCreditsService;
import mc.ardacraft.ardamusic.server.config.MusicVolumeService;
import mc.ardacraft.ardamusic.server.network.ArdaMusicServerNetworkHandler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one shared instance of each server music service; other code reaches them through the static
 * getters.
 */
public class ArdaMusic implements ModInitializer {
    /**
     * Shared logger; client code such as the config persistence also logs its warnings through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");

    /**
     * Created when the class loads, so the getters always return these same instances; their
     * initialize() calls happen only in onInitialize.
     */
    private static final MusicConfigService MUSIC_CONFIG_SERVICE = new MusicConfigService();
    private static final MusicCreditsService MUSIC_CREDITS_SERVICE = new MusicCreditsService();
    private static final MusicVolumeService MUSIC_VOLUME_SERVICE = new MusicVolumeService();

    public static MusicConfigService getMusicConfigService() {
        return MUSIC_CONFIG_SERVICE;
    }

    public static MusicCreditsService getMusicCreditsService() {
        return MUSIC_CREDITS_SERVICE;
    }

    public static MusicVolumeService getMusicVolumeService() {
        return MUSIC_VOLUME_SERVICE;
    }

    @Override
    public void onInitialize() {
        // Creates config/arda-music/ with the library folder and the three JSON files.
        MUSIC_CONFIG_SERVICE.initialize();
        MUSIC_CREDITS_SERVICE.initialize();
        MUSIC_VOLUME_SERVICE.initialize();
        // Registered after all three services are initialized and before the commands, which call
        // into this handler.
        ArdaMusicServerNetworkHandler.register();

        // skip and info act on the player who runs them and need no permission; the admin check
        // guards config edits only.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("ardamusic")
                        .then(class_2170.method_9247("skip").executes(context -> {
                            // Asks the handler to skip the running player's current track, then
                            // confirms to the command source.
                            ArdaMusicServerNetworkHandler.sendSkipTrack(context.getSource().method_9207());
                            context.getSource().method_9226(() -> class_2561.method_43470("Skipping track."), false);
                            // Brigadier counts a return of 1 as one successful execution.
                            return 1;
                        }))
                        .then(class_2170.method_9247("info").executes(context -> {
                            class_3222 player = context.getSource().method_9207();
                            // toggleInfo returns the player's new setting, which picks the reply:
                            // true gives "Track info on.".
                            boolean enabled = ArdaMusicServerNetworkHandler.toggleInfo(player);
                            context.getSource().method_9226(() -> class_2561.method_43470(
                                    "Track info " + (enabled ? "on." : "off.")), false);
                            return 1;
                        }))));
    }
}
