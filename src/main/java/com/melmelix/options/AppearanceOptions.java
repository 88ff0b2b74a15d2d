package com.melmelix.options;

/**
 * Client-only colour preferences for dialogue boxes and lightning effects. Values are stored as RGB ints.
 */
public final class AppearanceOptions {

    /**
     * No instances; the class exists only to hold the static option fields.
     */
    private AppearanceOptions() {}

    /**
     * All colours here are client-scoped, so each player picks them locally and they never reach
     * the server.
     */
    public static final Opt<Integer> DIALOGUE_TRIM = Options.color("dialogue_trim", OptionScope.CLIENT,
            Sections.DIALOGUE_COLOURS, 0xB8892E);       // the trim framing a dialogue box
    public static final Opt<Integer> DIALOGUE_TEXT = Options.color("dialogue_text", OptionScope.CLIENT,
            Sections.DIALOGUE_COLOURS, 0xEDE6DA);       // the dialogue text colour (an off-white)

    /** Mjölnir's lightning colour. */
    public static final Opt<Integer> MJOLNIR_LIGHTNING = Options.color("mjolnir_lightning", OptionScope.CLIENT,
            Sections.LIGHTNING_COLOURS, 0x4080FF);
    /** Stormbreaker's lightning colour. */
    public static final Opt<Integer> STORMBREAKER_LIGHTNING = Options.color("stormbreaker_lightning", OptionScope.CLIENT,
            Sections.LIGHTNING_COLOURS, 0x4080FF);
    /** Lightning mode colour. */
    public static final Opt<Integer> LIGHTNING_MODE = Options.color("lightning_mode_colour", OptionScope.CLIENT,
            Sections.LIGHTNING_COLOURS, 0x4080FF);

    /**
     * Empty on purpose: calling it forces class loading, which runs the static initialisers that
     * register the options above.
     */
    public static void init() { /* touch class to register options */ }
}
