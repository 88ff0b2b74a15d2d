package com.melmelix.mystic.spell;

import com.melmelix.mystic.MysticConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * Every spell, their combinations, and the chapters that group them. A combination is an ordered run of gestures
 * (LMB/RMB/BOTH); a spell occupies exactly one, and any combination that is a prefix of another (or equal to it)
 * is rejected at registration time so input is never ambiguous.
 */
public final class SpellRegistry {

    public static final String SWORD = "eldritch_sword";
    public static final String WHIP = "eldritch_whip";
    public static final String SHIELD = "mystic_shield";
    public static final String BOLT = "eldritch_bolt";
    /** Old id, aliased to the whip. */
    public static final String BINDING = "mystic_binding";
    /** Travel — the portal. */
    public static final String PORTAL = "sling_portal";

    /** Chapter id for the fundamentals; ordered first. */
    public static final String FUNDAMENTALS = "fundamentals";
    /** Chapter id for spatial / travel magic. */
    public static final String SPATIAL = "spatial";

    /** A spellbook chapter: a titled, ordered group of spells. */
    public record Chapter(String id, int order, List<String> spells) {
        public Component title() {
            return Component.translatable("spell.melmelix.chapter." + id);
        }
    }

    private static final Map<String, SpellDef> SPELLS = new LinkedHashMap<>();
    private static final Map<String, Chapter> CHAPTERS = new LinkedHashMap<>();
    private static final Map<String, SpellEffect> EFFECTS = new ConcurrentHashMap<>();
    /** Retired id → current spell id. */
    private static final Map<String, String> ALIASES = new ConcurrentHashMap<>();

    static {
        chapter(FUNDAMENTALS, 0);
        chapter(SPATIAL, 3);

        int gold = 0xFFA526;
        // Melee: LMB, BOTH, LMB.
        register(new SpellDef(SWORD, FUNDAMENTALS, new int[]{0, 2, 0},
                () -> MysticConfig.get(MysticConfig.COST_SWORD), () -> MysticConfig.get(MysticConfig.CD_SWORD), true, false, true, gold, "melee"));
        // Control: RMB, LMB, LMB.
        register(new SpellDef(WHIP, FUNDAMENTALS, new int[]{1, 0, 0},
                () -> MysticConfig.get(MysticConfig.COST_WHIP), () -> MysticConfig.get(MysticConfig.CD_WHIP), false, false, false, gold, "control"));
        // Ward: RMB, BOTH, RMB.
        register(new SpellDef(SHIELD, FUNDAMENTALS, new int[]{1, 2, 1},
                () -> MysticConfig.get(MysticConfig.COST_SHIELD), () -> MysticConfig.get(MysticConfig.CD_SHIELD), true, true, false, 0xFFC04A, "defense"));
        // Bolt: LMB, LMB, BOTH.
        register(new SpellDef(BOLT, FUNDAMENTALS, new int[]{0, 0, 2},
                () -> MysticConfig.get(MysticConfig.COST_BOLT), () -> MysticConfig.get(MysticConfig.CD_BOLT), false, false, false, gold, "ranged"));

        alias(BINDING, WHIP);

        // Travel: BOTH, RMB, RMB.
        register(new SpellDef(PORTAL, SPATIAL, new int[]{2, 1, 1},
                () -> MysticConfig.get(MysticConfig.COST_PORTAL), () -> MysticConfig.get(MysticConfig.CD_PORTAL), true, false, false, 0xFFB43C, "travel"));
    }

    private SpellRegistry() {}

    /** Route a retired spell id to its successor wherever ids are looked up. */
    public static void alias(String oldId, String newId) {
        // Only lookups through canonical() follow the alias; the alias must not itself be a
        // registered id or it would be unreachable.
        ALIASES.put(oldId, newId);
    }

    /** The id a spell is stored under <em>now</em>: itself, or its successor if it was renamed. */
    public static String canonical(String id) {
        if (id == null) return null;
        String to = ALIASES.get(id);
        // One hop only: an alias pointing at another alias is not followed further.
        return to == null ? id : to;
    }

    /** Register a chapter (idempotent on id). */
    public static synchronized Chapter chapter(String id, int order) {
        // The list is mutable because register() appends spell ids into it.
        return CHAPTERS.computeIfAbsent(id, k -> new Chapter(k, order, new ArrayList<>()));
    }

    /**
     * Register a spell. Rejects any combination that is a prefix of (or equals) an already-registered one (or vice
     * versa), so a shorter combo cannot shadow a longer one. Invalidates {@link SpellTiers} and adds the spell to its
     * chapter, creating the chapter if needed.
     */
    public static synchronized void register(SpellDef def) {
        for (SpellDef other : SPELLS.values()) {
            // Only the shared leading length is compared, so equal combos and strict prefixes both
            // clash. With WHIP at 1,0,0, a new combo 1,0 or 1,0,0,2 throws.
            int n = Math.min(other.combo().length, def.combo().length);
            boolean prefix = true;
            for (int i = 0; i < n; i++) {
                // A zero-length combo leaves prefix true and clashes with every registered spell.
                prefix &= other.combo()[i] == def.combo()[i];
            }
            // The check runs before the put, so a rejected spell leaves no trace in the map or any
            // chapter.
            if (prefix) {
                throw new IllegalArgumentException(
                        "spell combo clash: " + def.id() + " / " + other.id());
            }
        }
        // Re-registering the same id with a combo that doesn't clash replaces the def but adds the
        // id to its chapter a second time.
        SPELLS.put(def.id(), def);
        SpellTiers.invalidate();
        Chapter ch = CHAPTERS.get(def.chapter());
        if (ch == null) {
            // An unknown chapter is created with the current chapter count as its order, placing
            // it after those already present only if their orders are below that count.
            ch = chapter(def.chapter(), CHAPTERS.size());
        }
        ch.spells().add(def.id());
    }

    /** Bind a real behavior to a spell. */
    public static void bindEffect(String spellId, SpellEffect effect) {
        EFFECTS.put(spellId, effect);
    }

    /** The effect for a spell. Falls back to a {@link StubEffects} effect for any id not bound yet. */
    public static SpellEffect effect(String spellId) {
        SpellEffect e = EFFECTS.get(spellId);
        // An unbound spell is never null here, so callers can use the result without a check.
        return e != null ? e : StubEffects.forSpell(spellId);
    }

    /** True if a real effect is bound (not the stub). */
    public static boolean hasBoundEffect(String spellId) {
        return EFFECTS.containsKey(spellId);
    }

    public static SpellDef get(String id) {
        // Resolves aliases, so a retired id returns its successor's def.
        return id == null ? null : SPELLS.get(canonical(id));
    }

    public static List<SpellDef> all() {
        return List.copyOf(SPELLS.values());
    }

    /** Chapters sorted by their declared order. */
    public static List<Chapter> chapters() {
        List<Chapter> out = new ArrayList<>(CHAPTERS.values());
        out.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return Collections.unmodifiableList(out);
    }

    public static Chapter chapterOf(String id) {
        return CHAPTERS.get(id);
    }

    /** The spell whose combination is exactly {@code seq[0..len)}, or {@code null}. */
    public static SpellDef match(int[] seq, int len) {
        // The first exact match wins; the registration clash check means at most one can match.
        for (SpellDef d : SPELLS.values()) {
            if (d.matches(seq, len)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Whether {@code seq[0..len)} is a prefix of at least one registered combination that satisfies {@code among}
     * (or of any, when {@code among} is null).
     */
    public static boolean prefixOfAny(int[] seq, int len, Predicate<SpellDef> among) {
        for (SpellDef d : SPELLS.values()) {
            // A null filter accepts every spell.
            if (among != null && !among.test(d)) {
                continue;
            }
            // A len of 0 returns true as soon as any spell passes the filter.
            if (d.startsWith(seq, len)) {
                return true;
            }
        }
        return false;
    }
}
