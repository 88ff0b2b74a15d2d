package com.melmelix.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Keeps the sky clear in the Nether, the End and the mod's own dimensions (except Wakanda):
 * any rain or thunder there is cleared every server tick.
 */
public final class OverworldWeatherOnly {

    /**
     * Holds only static helpers; not meant to be instantiated.
     */
    private OverworldWeatherOnly() {
    }

    /** Whether weather is suppressed in this dimension. */
    public static boolean clear(ResourceKey<Level> dimension) {
        // Keys are compared by identity, relying on the shared Level constants.
        if (dimension == Level.NETHER || dimension == Level.END) return true;
        // Every mod dimension except Wakanda stays clear.
        return "melmelix".equals(dimension.location().getNamespace())
                && !"wakanda".equals(dimension.location().getPath());
    }

    /** Clear the rain if it fell here. */
    public static void calm(Level level) {
        // Checks first so the setters run only while some rain or thunder is present.
        if (clear(level.dimension())
                && (level.getRainLevel(1f) > 0f || level.getThunderLevel(1f) > 0f)) {
            // Both levels are zeroed together so thunder cannot linger after the rain is cleared.
            level.setRainLevel(0f);
            level.setThunderLevel(0f);
        }
    }

    /** Calms every server level after each tick. */
    @EventBusSubscriber(modid = "melmelix")
    public static final class Server {

        private Server() {
        }

        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            // Runs after every tick on the server only; client levels are left to follow the
            // server.
            if (!event.getLevel().isClientSide()) calm(event.getLevel());
        }
    }
}
