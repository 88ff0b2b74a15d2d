package com.melmelix.ironman.suit;

import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/**
 * The tint of the Arc Reactor's core, a client-scoped colour option in the
 * Iron Man colours section.
 */
public final class ArcReactorColour {

    /** Default core tint. */
    public static final int DEFAULT = 0x59BFFF;

    public static final Opt<Integer> COLOUR = Options.color(
            "arc_reactor_colour", OptionScope.CLIENT, Sections.IRON_MAN_COLOURS, DEFAULT);

    private ArcReactorColour() {
    }

    public static int colour() {
        Integer v = COLOUR.get();
        // A missing value falls back to DEFAULT, and any stored value is masked to its low 24
        // bits, so an alpha byte never reaches the renderer.
        return v == null ? DEFAULT : v & 0xFFFFFF;
    }

    /** Loads the class so the option above is created. */
    public static void init() {
    }
}
