package com.melmelix.options;

/** The custom colour of the Infinity Gauntlet's metal fittings, as a client colour option. */
public final class GauntletColourOptions {
    /** The gauntlet's default gold. */
    public static final int GOLD = 0xDCA33C;

    /**
     * Order 1050 places this section among the others by sort order; false means it is not
     * operator-only.
     */
    public static final OptionSection SECTION = Options.section("gauntlet_colour", 1050, false);

    /** The metal colour. */
    public static final Opt<Integer> METAL = Options.color("gauntlet_colour", OptionScope.CLIENT, SECTION,
            GOLD);

    private GauntletColourOptions() {}

    /** Effective RGB int: the chosen colour, or {@link #GOLD}. */
    public static int colour() {
        Integer v = METAL.get();
        // The null check and mask are defensive; get() normally returns a valid value.
        return v == null ? GOLD : v & 0xFFFFFF;
    }

    public static void init() { /* touch class to register options */ }
}
