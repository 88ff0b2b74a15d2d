package com.melmelix.flashback.hellfire;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * The show's own title cards: which translation keys belong to the show,
 * whether each keeps its subtitle, and how long a card stays up.
 */
public final class HfCards {
    private HfCards() {}

    static final String PREFIX = "message.melmelix.hellfire.";

    /** Ticks a card takes to fade in. */
    public static final int IN = 10;
    /** Ticks a card is held. */
    public static final int HOLD = 70;
    /** Ticks a card takes to fade out. */
    public static final int OUT = 20;

    /**
     * The show's cards by key (without {@link #PREFIX}), and whether each may
     * show its subtitle. Cards not listed here are not shown as show cards.
     */
    private static final Map<String, Boolean> KEEP = Map.of(
            "title", true,
            "ch6.title.gressil", true,
            "ch6.title.abigor", true,
            "fin.title.bh1", true,
            "story.title.town", false,
            "fin.title.q4", false,
            "fin.title.end", false);

    /** True when the title is one of the show's own translation keys. */
    public static boolean ours(Component title) {
        return key(title) != null;
    }

    private static String key(Component title) {
        if (title != null && title.getContents() instanceof TranslatableContents t
                && t.getKey().startsWith(PREFIX)) {
            // Strips the prefix, so "message.melmelix.hellfire.title" becomes "title", the
            // form KEEP is keyed by.
            return t.getKey().substring(PREFIX.length());
        }
        return null;
    }

    /**
     * The card to show, or {@code null} when the title is not a listed show card.
     *
     * @return {@code [title, subtitle]}, the subtitle emptied where the card keeps none.
     */
    public static Component[] card(Component title, Component subtitle) {
        String k = key(title);
        // A key with the prefix but absent from KEEP gives null here, so ours() can be true while
        // card() still returns null.
        Boolean sub = k == null ? null : KEEP.get(k);
        if (sub == null) {
            return null;
        }
        // A missing subtitle becomes an empty component rather than null, so callers always get
        // two non-null entries.
        return new Component[] { title, sub && subtitle != null ? subtitle : Component.empty() };
    }

    /** A card's total time on screen: never shorter than fade in, hold and fade out together. */
    public static int ticks(int asked) {
        // The floor is 70 + 10 + 20 = 100 ticks; a request of 60 gives 100, one of 140 stays 140.
        return Math.max(asked, HOLD + IN + OUT);
    }
}
