package com.melmelix.mystic;

import java.util.function.Consumer;

/**
 * Client-side hooks; each field is a no-op until the client replaces it.
 */
public final class MysticSide {
    private MysticSide() {}

    /** Opens the grimoire screen. */
    public static Runnable openGrimoire = () -> {};

    /** Opens the Destinations screen. */
    public static Runnable openDestinations = () -> {};

    /** Switches the spellbook view on or off. */
    public static Consumer<Boolean> spellbook = b -> {};

    /** Passes on a {@link Spellbook.Seen} update. */
    public static Consumer<Spellbook.Seen> spellbookSeen = s -> {};
}
