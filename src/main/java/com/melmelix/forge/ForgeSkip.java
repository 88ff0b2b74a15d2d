package com.melmelix.forge;

import com.melmelix.client.ForgeSkipClient;
import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The per-player "skip the forge cutscene" preference and its server-side state.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ForgeSkip {

    /**
     * Client-scoped preference to skip the forge cutscene, shown under the cutscenes section.
     * Off by default.
     */
    public static final Opt<Boolean> SKIP_FORGE_CUTSCENE = Options
            .bool("skip_forge_cutscene", OptionScope.CLIENT, Sections.CUTSCENES, false)
            // Send the new value to the server whenever it changes on the client.
            .onClientChange(ForgeSkipClient::send);

    /** Server-side: who has opted out. Kept in memory only. */
    private static final Set<UUID> SKIPPING = ConcurrentHashMap.newKeySet();

    private ForgeSkip() {}

    /**
     * Calling this loads the class so the option above is registered before it is needed.
     */
    public static void init() { /* forces class init */ }

    /** Set a player's preference. */
    public static void set(ServerPlayer player, boolean skip) {
        // The set is concurrent, so updates from the network thread and reads on the server thread
        // can overlap.
        if (skip) SKIPPING.add(player.getUUID());
        else SKIPPING.remove(player.getUUID());
    }

    /** Reads the server-side set, not the client option. */
    public static boolean skips(ServerPlayer player) {
        return SKIPPING.contains(player.getUUID());
    }

    /**
     * True only if there is at least one player and every one of them skips the cutscene.
     */
    public static boolean allSkip(Collection<ServerPlayer> players) {
        // An empty collection gives false, so with no players the cutscene is not considered
        // skipped.
        return !players.isEmpty() && players.stream().allMatch(ForgeSkip::skips);
    }

    /** Drop a player's preference when they log out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Since the state is in memory only, a player must send the preference again after logging
        // back in.
        SKIPPING.remove(event.getEntity().getUUID());
    }
}
