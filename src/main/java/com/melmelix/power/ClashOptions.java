/*
 * Declares the client-side boolean option for beam clash cinematics under the cutscene section,
 * and reads it with a default of enabled.
 */
package com.melmelix.power;

import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/** Beam-clash options. */
public final class ClashOptions {
    private ClashOptions() {
    }

    /**
     * Defined at class load, so it exists once this class is touched, which is what init relies
     * on.
     */
    public static final Opt<Boolean> BEAM_CLASH_CINEMATICS = Options.bool(
            "beam_clash_cinematics",
            OptionScope.CLIENT, Sections.CUTSCENES, true);

    public static boolean cinematics() {
        Boolean v = BEAM_CLASH_CINEMATICS.get();
        // An unset value counts as enabled.
        return v == null || v;
    }

    /** Referencing this class registers the options above. */
    public static void init() {
    }
}
