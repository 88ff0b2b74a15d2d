package com.melmelix.serum.anim;

import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/**
 * The client-scope option for the super-soldier animations. Defaults to on.
 */
public final class SoldierAnimOptions {

    /** General section, on by default. */
    public static final Opt<Boolean> SUPER_SOLDIER_ANIMATIONS = Options.bool(
            "super_soldier_animations", OptionScope.CLIENT, Sections.GENERAL, true);

    private SoldierAnimOptions() {
    }

    /** True while the animations should play; an unset value counts as on. */
    public static boolean enabled() {
        Boolean v = SUPER_SOLDIER_ANIMATIONS.get();
        // A null from get() counts as on, the same as the option's default, so an unset value
        // never disables the animations.
        return v == null || v;
    }

    /** Loads this class so the option is registered; call once at startup. */
    public static void init() {
    }
}
