package com.melmelix.client;

import com.melmelix.options.AppearanceOptions;

/**
 * The dialogue box's configurable colours. An option left at its default keeps the box's own
 * colour.
 */
public final class DialogueColours {

    /** The default trim option value. */
    private static final int DEFAULT_TRIM = 0xB8892E;
    /** The speaker name colour that goes with the default trim. */
    private static final int DEFAULT_NAME = 0xE8C468;

    /** The minimum contrast ratio below which text needs a shadow. */
    private static final float READABLE = 3.0f;

    private DialogueColours() {
    }

    /** The frame: the configured trim, or the box's default. */
    public static int trim(int boxDefault) {
        int c = value(AppearanceOptions.DIALOGUE_TRIM.get(), DEFAULT_TRIM);
        // A configured value equal to the default trim counts as unset, so a trim chosen to match
        // the default also falls back to boxDefault.
        return c == DEFAULT_TRIM ? boxDefault : c;
    }

    /** The speaker name, which follows the trim. */
    public static int name(int boxDefault) {
        // Shifted from the default name colour the same way the trim was shifted from its default.
        int c = value(AppearanceOptions.DIALOGUE_TRIM.get(), DEFAULT_TRIM);
        return c == DEFAULT_TRIM ? boxDefault
                : ColourShift.follow(c, DEFAULT_TRIM, DEFAULT_NAME);
    }

    /** The body text: the configured colour, or the box's default. */
    public static int text(int boxDefault) {
        Integer v = AppearanceOptions.DIALOGUE_TEXT.get();
        int def = AppearanceOptions.DIALOGUE_TEXT.defaultValue;
        int c = value(v, def);
        return c == def ? boxDefault : c;
    }

    /** Whether this colour has too little contrast against the background to read unaided. */
    public static boolean needsShadow(int rgb, int background) {
        // Alpha is masked off both colours, so only RGB contrast is compared.
        return ColourShift.contrast(rgb & 0xFFFFFF, background & 0xFFFFFF) < READABLE;
    }

    private static int value(Integer v, int def) {
        // Only the low 24 bits are kept, so any alpha stored in the option is ignored and callers
        // OR in their own.
        return v == null ? def : v & 0xFFFFFF;
    }
}
