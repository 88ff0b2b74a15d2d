package com.melmelix.combat.m1;

import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/**
 * Client-scoped M1 combo option.
 */
public final class M1Options {

    public static final Opt<Boolean> M1_COMBOS = Options.bool(
            "m1_combos", OptionScope.CLIENT, Sections.GENERAL, true);

    private M1Options() {
    }

    /** An unset value counts as enabled. */
    public static boolean enabled() {
        // The option may be unset before it is loaded, so null is treated as enabled rather than
        // unboxed.
        Boolean v = M1_COMBOS.get();
        return v == null || v;
    }

    /**
     * Call once during setup; the static field initialiser does the registration.
     */
    public static void init() {
        // Loading this class registers the option.
    }
}
