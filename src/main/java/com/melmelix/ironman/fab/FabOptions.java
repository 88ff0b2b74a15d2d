package com.melmelix.ironman.fab;

import com.melmelix.ironman.fab.client.GantrySkipClient;
import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/** Client options for suit fabrication, in the Iron Man section. */
public final class FabOptions {
    private FabOptions() {}

    /** Hide capes while wearing a suit. On by default. */
    public static final Opt<Boolean> SUITS_HIDE_CAPES = Options.bool(
                    "suits_hide_capes", OptionScope.CLIENT, Sections.IRON_MAN, true);

    /** Skip the gantry animation; each change is passed to {@link GantrySkipClient#send}. */
    public static final Opt<Boolean> SKIP_GANTRY_ANIMATION = Options.bool(
                    "skip_gantry_animation", OptionScope.CLIENT, Sections.IRON_MAN, false)
            .onClientChange(on -> GantrySkipClient.send(on));

    /** Whether capes are hidden; an unset value counts as on. */
    public static boolean suitsHideCapes() {
        final Boolean v = SUITS_HIDE_CAPES.get();
        // A null value from get is treated as the default of on.
        return v == null || v;
    }

    /**
     * Calling this forces the class to load, which registers the option fields above.
     */
    public static void init() {}
}
