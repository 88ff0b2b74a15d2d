package com.melmelix.options;

/** A non-interactive row that labels a group of options. Always client-scoped. */
public final class HeaderEntry extends OptionEntry {
    /**
     * Headers are always client-scoped, since they hold no value to store per world.
     */
    HeaderEntry(String id, OptionSection section) {
        super(id, OptionScope.CLIENT, section);
    }
}
