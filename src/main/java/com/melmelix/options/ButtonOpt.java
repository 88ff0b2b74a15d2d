package com.melmelix.options;

/** A pressable action row. It has no value. */
public final class ButtonOpt extends OptionEntry {
    /**
     * Has no value and no backend, so nothing is ever stored or sent for it.
     */
    ButtonOpt(String id, OptionScope scope, OptionSection section) {
        super(id, scope, section);
    }

    /** Lang key for the button caption. */
    public String buttonKey() { return langKey() + ".button"; }
}
