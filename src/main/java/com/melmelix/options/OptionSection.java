package com.melmelix.options;

/** A grouping shown in the options list. */
public final class OptionSection {
    /** Registry id: lowercase, and it names the section's lang key. */
    public final String id;

    /** The sort order of the section. */
    public final int order;

    /** Whether the section is meant for operators only. */
    public final boolean opOnly;

    /**
     * No checks here, unlike option ids; callers must supply a lowercase id, as the langKey relies
     * on it.
     */
    OptionSection(String id, int order, boolean opOnly) {
        this.id = id;
        this.order = order;
        this.opOnly = opOnly;
    }

    /**
     * The "section." part keeps section keys apart from option keys that share the same id.
     */
    public String langKey() { return "option.melmelix.section." + id; }

    @Override
    public String toString() { return "OptionSection[" + id + "]"; }
}
