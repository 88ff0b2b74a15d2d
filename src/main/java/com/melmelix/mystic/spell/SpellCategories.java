package com.melmelix.mystic.spell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Categories are an <em>organizing layer</em> over the spells — classifications, like the spellbook's chapters.
 * They never influence which combinations may be registered; that stays with {@code SpellRegistry#register}.
 * A category is purely data: an id, a sort order, an icon and a color — the spellbook lists each non-empty
 * category and files each spell under it.
 *
 * <p>Every spell carries a {@code kind} (melee / ranged / control / travel / …); kinds map to the seven standard
 * categories by default, and a per-spell override is a single {@link #assign} call.
 */
public final class SpellCategories {

    // ---------- standard category ids ----------
    public static final String MANIFEST = "manifestations";
    /**
     * Each id doubles as a translation key suffix for title and description.
     */
    public static final String RANGED = "ranged";
    public static final String DEFENSIVE = "defensive";
    public static final String BINDING = "binding";
    public static final String ILLUSIONS = "illusions";
    public static final String SPATIAL = "spatial";
    /**
     * A category's order sets its listing position; this one's 99 keeps it after the standard
     * ones.
     */
    public static final String MISC = "miscellany";

    /** @param order left-to-right sort order */
    public record Category(String id, int order, int icon, int color) {
        public Component title() {
            return Component.translatable("spellbook.melmelix.cat." + id);
        }

        public Component description() {
            return Component.translatable("spellbook.melmelix.cat." + id + ".desc");
        }
    }

    private static final Map<String, Category> CATEGORIES = new LinkedHashMap<>();
    /**
     * The kind and spell maps are concurrent because kind() and assign() take no lock, unlike
     * category() and of().
     */
    private static final Map<String, String> BY_KIND = new ConcurrentHashMap<>();
    private static final Map<String, String> BY_SPELL = new ConcurrentHashMap<>();

    static {
        // Icon indices run 0..6 in step with the order for the standard set; the last value of
        // each call is an ARGB/RGB accent.
        category(MANIFEST, 0, 0, 0xFFA526);            // close-quarters and melee magic
        category(RANGED, 1, 1, 0xFF8A1E);              // bolts and other ranged force
        category(DEFENSIVE, 2, 2, 0xFFC04A);           // wards and shields
        category(BINDING, 3, 3, 0xE01828);             // crowd & control
        category(ILLUSIONS, 4, 4, 0xFF9A30);           // illusion spells
        category(SPATIAL, 5, 5, 0xFFB43C);             // travel
        category(MISC, 99, 6, 0xC9A064);               // anything unfiled lands here rather than vanishing
        // Standard kind → category (per-spell override via assign()).
        kind("melee", MANIFEST);
        // Both "melee" and "control" file under manifestations; "control" is the whip's kind.
        kind("control", MANIFEST);
        kind("ranged", RANGED);
        kind("defense", DEFENSIVE);
        kind("crowd", BINDING);
        kind("illusion", ILLUSIONS);
        kind("travel", SPATIAL);
        // The whip's kind would file it under manifestations; it belongs under binding.
        assign("eldritch_whip", BINDING);
    }

    private SpellCategories() {}

    /** Register a category. Idempotent on id: an existing category is returned unchanged. */
    public static synchronized Category category(String id, int order, int icon, int color) {
        // A repeat call keeps the first order, icon and color and ignores the new values.
        return CATEGORIES.computeIfAbsent(id, k -> new Category(k, order, icon, color));
    }

    /** Default category id for a spell kind. Unknown kinds fall through to {@link #MISC}. */
    public static void kind(String kind, String categoryId) {
        // Later calls replace the earlier mapping for that kind.
        BY_KIND.put(kind, categoryId);
    }

    /** Per-spell override — beats the kind default. */
    public static void assign(String spellId, String categoryId) {
        BY_SPELL.put(spellId, categoryId);
    }

    /** The category a spell files under (override → kind → {@link #MISC}). Pure classification: never validation. */
    public static synchronized Category of(SpellDef def) {
        String id = BY_SPELL.get(def.id());
        if (id == null) {
            id = BY_KIND.get(def.kind());
        }
        Category c = id == null ? null : CATEGORIES.get(id);
        // An override or kind pointing at an unregistered category id also falls back to MISC.
        return c != null ? c : CATEGORIES.get(MISC);
    }

    /** Every registered spell filed under {@code category}, in chapter order. */
    public static List<SpellDef> spells(Category category) {
        List<SpellDef> out = new ArrayList<>();
        for (SpellRegistry.Chapter ch : SpellRegistry.chapters()) {
            for (String id : ch.spells()) {
                SpellDef d = SpellRegistry.get(id);
                // Compared by identity, so only the exact instance held in the category map
                // matches.
                if (d != null && of(d) == category) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    /** Categories that actually hold registered spells, sorted by order. */
    public static synchronized List<Category> listed() {
        List<Category> out = new ArrayList<>();
        for (Category c : CATEGORIES.values()) {
            // Each category rescans every chapter, so the cost grows with categories times spells.
            if (!spells(c).isEmpty()) {
                out.add(c);
            }
        }
        // Categories with equal order keep registration order, since List.sort is stable.
        out.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return out;
    }
}
