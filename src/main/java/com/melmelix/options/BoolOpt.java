/*
 * A boolean option whose stored text is exactly true or false.
 */
package com.melmelix.options;

/** A true/false switch. */
public final class BoolOpt extends Opt<Boolean> {
    BoolOpt(String id, OptionScope scope, OptionSection section, boolean defaultValue) {
        super(id, scope, section, defaultValue);
    }

    @Override public String toText(Boolean v) { return String.valueOf(v); }
    @Override public Boolean fromText(String t) {
        if ("true".equals(t)) return Boolean.TRUE;
        if ("false".equals(t)) return Boolean.FALSE;
        // Any other text, such as TRUE or null, returns null, which Opt's fromStored turns into
        // the default.
        return null;
    }
}
