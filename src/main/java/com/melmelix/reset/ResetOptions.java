package com.melmelix.reset;

import com.melmelix.options.BoolOpt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

import net.minecraft.server.MinecraftServer;

/**
 * The switch for "Reset the Universe": a per-world option, enabled by default.
 */
public final class ResetOptions {

    /**
     * Registered as a world-scoped option in the story section, defaulting to true.
     */
    public static final BoolOpt ALLOW = Options.bool(
            "allow_reset_universe", OptionScope.WORLD, Sections.STORY, true);

    private ResetOptions() {}

    /** Touch the class so its options register. */
    public static void init() {}

    /** Is the feature enabled for this server? Off when the option is set false. */
    static boolean allowed(MinecraftServer server) {
        // Only an explicit false disables it, so a null option value counts as allowed; a null
        // server never does.
        return server != null && !Boolean.FALSE.equals(ALLOW.get(server));
    }
}
