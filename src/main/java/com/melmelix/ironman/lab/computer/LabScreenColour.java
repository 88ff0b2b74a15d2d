/*
 * Registers a client colour option for the lab screen and reads it back as a plain 24-bit RGB
 * value.
 */
package com.melmelix.ironman.lab.computer;

import com.melmelix.options.Opt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/**
 * Client option for the lab screen's colour.
 */
public final class LabScreenColour {

    public static final int DEFAULT = 0x3CC8FF;

    public static final Opt<Integer> COLOUR =
            Options.color("lab_screen_colour", OptionScope.CLIENT, Sections.IRON_MAN_COLOURS, DEFAULT);

    private LabScreenColour() {}

    public static int colour() {
        Integer v = COLOUR.get();
        // The mask drops any alpha byte, so 0xFF3CC8FF becomes 0x3CC8FF; a null option gives
        // DEFAULT.
        return v == null ? DEFAULT : v & 0xFFFFFF;
    }

    /**
     * Empty on purpose: calling it loads the class, which registers COLOUR.
     */
    public static void init() {}
}
