package com.melmelix.options;

import java.util.List;

/** A choice from a fixed, ordered set, stored as the chosen value's text itself. */
public final class ChoiceOpt extends Opt<String> {
    public final List<String> choices;

    ChoiceOpt(String id, OptionScope scope, OptionSection section, String defaultValue, String... choices) {
        super(id, scope, section, defaultValue);
        // An empty set or a default outside it fails at startup rather than leaving the option
        // with no legal value.
        if (choices.length == 0 || !List.of(choices).contains(defaultValue))
            throw new IllegalArgumentException("Option " + id + ": default " + defaultValue + " not a choice");
        this.choices = List.of(choices);
    }

    @Override public boolean valid(String v) { return v != null && choices.contains(v); }
    @Override public String toText(String v) { return v; }
    /**
     * Stored text outside the choices is rejected, so a removed choice falls back to the default.
     */
    @Override public String fromText(String t) { return t != null && choices.contains(t) ? t : null; }

    /** The choice after {@code current} (wrapping; an unknown value gives the first choice). */
    public String next(String current) {
        // indexOf gives -1 for an unknown value, so (-1 + 1) % size is 0, the first choice; the
        // last choice wraps to 0 too.
        int i = choices.indexOf(current);
        return choices.get((i + 1) % choices.size());
    }

    /** Label key for one choice value. */
    public String choiceKey(String choice) { return langKey() + "." + choice; }
}
