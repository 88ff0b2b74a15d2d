package com.melmelix.ironman.suitfx.hud;

import com.melmelix.options.BoolOpt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/**
 * The Suit preferences, registered under {@link Sections#IRON_MAN_COLOURS}.
 */
public final class HudOptions {

    public static final BoolOpt SUIT_HUD = Options.bool(
            "suit_hud", OptionScope.CLIENT, Sections.IRON_MAN_COLOURS, true);

    public static final BoolOpt SUIT_DIAGRAM = Options.bool(
            "suit_diagram", OptionScope.CLIENT, Sections.IRON_MAN_COLOURS, true);

    public static final BoolOpt SUIT_BOOST_SHAKE = Options.bool(
            "suit_boost_shake", OptionScope.CLIENT, Sections.IRON_MAN_COLOURS, true);

    private HudOptions() {
    }

    /** Whether the boost shake is enabled (on when unset). */
    public static boolean boostShake() {
        // A null value counts as enabled, matching the default of true given at registration.
        Boolean v = SUIT_BOOST_SHAKE.get();
        return v == null || v;
    }

    public static boolean diagram() {
        // Unset reads as on, the same rule as the other two switches.
        Boolean v = SUIT_DIAGRAM.get();
        return v == null || v;
    }

    /** Whether the suit HUD is enabled (on when unset). */
    public static boolean ambient() {
        Boolean v = SUIT_HUD.get();
        return v == null || v;
    }

    /** Touching the class registers the options. */
    public static void init() {
    }
}
