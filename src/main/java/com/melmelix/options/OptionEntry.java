package com.melmelix.options;

/** Anything with a place in the options list: options, buttons and headers. */
public abstract class OptionEntry {
    /** Stable, lowercase, and the one name used in files, lang keys and networking. */
    public final String id;
    public final OptionScope scope;       // CLIENT for headers
    public final OptionSection section;

    /** Registration order. */
    final int index;

    protected OptionEntry(String id, OptionScope scope, OptionSection section) {
        // The id goes into file keys, lang keys and packets, so it is limited to 1 to 64
        // characters of a-z, 0-9, _ and dot.
        if (id == null || !id.matches("[a-z0-9_.]{1,64}"))
            throw new IllegalArgumentException("Bad option id (lowercase a-z 0-9 _ . only): " + id);
        if (scope == null || section == null)
            throw new IllegalArgumentException("Option " + id + " needs a scope and a section");
        this.id = id;
        this.scope = scope;
        this.section = section;
        // Taken from a shared counter, so order follows class-loading order, set by
        // ModOptions.bootstrap.
        this.index = Options.nextIndex();
    }

    /**
     * Buttons, choices and confirmation keys all extend this base key.
     */
    public String langKey() { return "option.melmelix." + id; }

    /** Lang key for the hover text. */
    public String tooltipKey() { return langKey() + ".tooltip"; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + id + "]"; }
}
