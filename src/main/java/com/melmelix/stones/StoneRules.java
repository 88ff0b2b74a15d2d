package com.melmelix.stones;

import com.melmelix.options.BoolOpt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

import net.minecraft.server.MinecraftServer;

/**
 * World options for claiming the stones.
 *
 * <p>{@link #MULTIPLE} defaults to {@code true}: each stone may be claimed by
 * more than one player.
 */
public final class StoneRules {

    private StoneRules() {
    }

    /**
     * This is a world-scoped option that defaults to true, meaning each stone may have many
     * claimants.
     */
    public static final BoolOpt MULTIPLE = Options.bool(
            "multiple_stones", OptionScope.WORLD, Sections.GENERAL, true);

    /**
     * Empty on purpose. Calling it forces class loading, which registers MULTIPLE.
     */
    public static void init() {
    }

    /** Whether multiple claims are allowed; true when there is no server or no value. */
    public static boolean multiple(MinecraftServer server) {
        if (server == null) return true;
        Boolean v = MULTIPLE.get(server);
        // A missing value falls back to the permissive default, so an unset option never closes a
        // site.
        return v == null || v;
    }
}
