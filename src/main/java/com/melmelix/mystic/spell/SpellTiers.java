package com.melmelix.mystic.spell;

import com.melmelix.mystic.MysticConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Spell tiers — a table of tiers per spell.
 * <p>
 * Tier 1 is the spell as it is defined. Tiers 2..N sit above it, each with its own
 * name, cost, cooldown, study needed and optionally its own incantation. A spell's
 * table is installed with {@link #define}; everything else is derived from it:
 * <ul>
 *   <li><b>Study</b> ({@code m:spell#tier}) — see {@link #masteryKey}.</li>
 *   <li><b>Casts</b> ({@code c:spell#tier}) — see {@link #castsKey}.</li>
 *   <li><b>Selection</b> ({@code s:spell}) — see {@link #chosenKey}.</li>
 * </ul>
 * Short incantations for tiers are derived here as well, and the tier last cast per
 * player is remembered for the session.
 * <p>
 * Tier keys: tier 1 uses the plain spell id; higher tiers take a {@code #tier} suffix.
 */
public final class SpellTiers {

    /** One rung of a tower. */
    public record TierDef(int tier, String nameKey, DoubleSupplier cost,
                          DoubleSupplier cooldownSeconds, IntSupplier masteryNeeded,
                          int[] study, int color) {

        public Component displayName() {
            return Component.translatable("spell.melmelix." + nameKey);
        }

        public Component description() {
            return Component.translatable("spell.melmelix." + nameKey + ".desc");
        }

        public float energyCost() {
            return (float) cost.getAsDouble();
        }

        public int cooldownTicks() {
            // Seconds become game ticks at 20 per second, rounded: 1.5 s gives 30 ticks, 0.02 s
            // gives 0.
            return (int) Math.round(cooldownSeconds.getAsDouble() * 20.0);
        }

        public int needed() {
            // A negative configured requirement reads as 0, so a tier never needs less than no
            // study.
            return Math.max(0, masteryNeeded.getAsInt());
        }
    }

    /**
     * Spell id to its tier table; index i holds tier i + 1, so a table of length N means tiers
     * 1..N.
     */
    private static final Map<String, TierDef[]> TIERS = new ConcurrentHashMap<>();
    /** Tier last cast per player per spell (UUID → (spell id → tier)). Kept in memory
     *  only; a spell with no entry reads as tier 1. */
    private static final Map<UUID, Map<String, Integer>> LAST = new ConcurrentHashMap<>();

    private SpellTiers() {}

    /** Tier 1, exactly as the spell stands now (cost and cooldown read through its suppliers). */
    public static TierDef tier1(SpellDef def) {
        // Tier 1 needs no study and has no study sequence of its own, so study() falls back to the
        // spell's combo.
        return new TierDef(1, def.id(), def.cost(), def.cooldownSeconds(),
                () -> 0, null, def.color());
    }

    /** Install a spell's table. The spell is tier 1 unless {@code rest} starts with tier 1; {@code rest} climbs. */
    public static void define(String spellId, TierDef... rest) {
        SpellDef def = SpellRegistry.get(spellId);
        if (def == null) {
            throw new IllegalArgumentException("tiers for an unknown spell: " + spellId);
        }
        // Only the first entry is checked for tier 1; any other entry numbered 1 fails the order
        // check below.
        boolean hasTier1 = rest.length > 0 && rest[0].tier() == 1;
        TierDef[] table = new TierDef[rest.length + (hasTier1 ? 0 : 1)];
        int k = 0;
        if (!hasTier1) {
            table[k++] = tier1(def);
        }
        for (TierDef t : rest) {
            // Tiers must climb by exactly one from the start: 2, 3, 4 after an implied tier 1,
            // never skipping or repeating.
            if (t.tier() != k + 1) {
                throw new IllegalArgumentException("tier out of order for "
                        + spellId + ": " + t.tier());
            }
            // A study sequence, when given, holds 1 to 6 gestures; null means the spell's own
            // combo is used.
            if (t.study() != null && (t.study().length == 0 || t.study().length > 6)) {
                throw new IllegalArgumentException("bad study sequence for "
                        + spellId + " tier " + t.tier());
            }
            table[k++] = t;
        }
        // The table is stored under the registry's id, not the argument, so later lookups through
        // canonical() find it.
        TIERS.put(def.id(), table);
        // Shorts depend on every full incantation, so any new table must drop them.
        shorts = null; // incantation set changed — recompute lazily
    }

    /** Highest tier of a spell: 1 = flat (no upgrade yet). */
    public static int max(String spellId) {
        TierDef[] t = TIERS.get(SpellRegistry.canonical(spellId));
        return t == null ? 1 : t.length;
    }

    /**
     * Definition of a tier, clamped to the spell's table.
     * A spell without a table stands as its tier 1; an unknown spell gives null.
     */
    public static TierDef def(String spellId, int tier) {
        String id = SpellRegistry.canonical(spellId);
        TierDef[] t = TIERS.get(id);
        if (t == null) {
            SpellDef d = SpellRegistry.get(id);
            return d == null ? null : tier1(d);
        }
        // Out-of-range tiers clamp to the ends: tier 0 or below gives tier 1, tier 9 on a 3-tier
        // table gives tier 3.
        return t[Math.max(1, Math.min(t.length, tier)) - 1];
    }

    /** Full incantation of a tier (tier 1 = the spell's own). */
    public static int[] study(String spellId, int tier) {
        TierDef t = def(spellId, tier);
        if (t != null && t.study() != null) return t.study();
        SpellDef d = SpellRegistry.get(spellId);
        return d == null ? new int[0] : d.combo();
    }

    /** {@link #study(String, int)}, but key-addressed.
     * key: plain key or "spell#tier". */
    public static int[] studyOf(String key) {
        return study(baseId(key), tierOf(key));
    }

    /** One way to cast a tier: an incantation, and whether it is short. */
    public record Incantation(String spell, int tier, boolean quick, int[] combo) {}

    /** The full incantation of a tier. Same read as {@link #study(String, int)}. */
    public static int[] fullCombo(String spellId, int tier) {
        return study(spellId, tier);
    }

    /** The incantation length of a short. */
    private static int shortLength(int full, int tier) {
        // Tier 1 shorts drop one gesture from the full form; tier 2 shorts are 3 long and tier 3
        // or above are 4 long.
        return tier <= 1 ? full - 1 : tier == 2 ? 3 : 4;
    }

    // Short incantations — a shorter, in-order pick from a tier's full incantation that
    // no other incantation uses.

    private static String text(int[] c) {
        StringBuilder b = new StringBuilder(c.length);
        // Each gesture becomes one character offset from '0', so sequences compare as strings.
        for (int g : c) b.append((char) ('0' + g));
        return b.toString();
    }

    private static volatile Map<String, int[]> shorts;

    /**
     * Double-checked lazy build: the volatile field is read once outside the lock and again inside
     * it, so only one thread builds the map.
     */
    private static Map<String, int[]> shorts() {
        Map<String, int[]> m = shorts;
        if (m != null) return m;
        synchronized (SpellTiers.class) {
            if (shorts != null) return shorts;
            m = new HashMap<>();
            // Every full incantation of every tier is reserved first, so no short can equal any
            // full form.
            Set<String> taken = new HashSet<>();
            List<SpellDef> all = SpellRegistry.all();
            for (SpellDef d : all) {
                for (int t = 1; t <= max(d.id()); t++) {
                    taken.add(text(fullCombo(d.id(), t)));
                }
            }
            // Shorts are handed out tier by tier across all spells, so lower tiers get first
            // choice; only tiers 1 to 3 get shorts.
            for (int t = 1; t <= 3; t++) {
                for (SpellDef d : all) {
                    if (t > max(d.id())) continue;
                    int[] full = fullCombo(d.id(), t);
                    int len = shortLength(full.length, t);
                    // A short must have at least 2 gestures and be strictly shorter than its full
                    // form, else the tier has none.
                    if (len < 2 || len >= full.length) continue;
                    int[] pick = firstFree(full, len, taken);
                    // If every subsequence of that length is taken the tier simply gets no short.
                    if (pick == null) continue;
                    // Reserving the pick keeps later shorts from reusing it.
                    taken.add(text(pick));
                    m.put(key(d.id(), t), pick);
                }
            }
            shorts = m;
            return m;
        }
    }

    /** The first subsequence of length {@code len} (in-order) of {@code full} whose text
     *  isn't taken. */
    private static int[] firstFree(int[] full, int len, Set<String> taken) {
        // Indices into full, kept strictly increasing, so each pick keeps the gestures in their
        // original order.
        int[] idx = new int[len];
        for (int i = 0; i < len; i++) idx[i] = i;
        while (true) {
            int[] c = new int[len];
            for (int i = 0; i < len; i++) c[i] = full[idx[i]];
            if (!taken.contains(text(c))) return c;
            // Advance to the next combination in lexicographic order: find the rightmost index
            // that can still move right.
            int i = len - 1;
            while (i >= 0 && idx[i] == full.length - len + i) i--;
            // All combinations are tried; none is free.
            if (i < 0) return null;
            idx[i]++;
            // Indices after the one moved restart just behind it, e.g. for full length 5, len 3:
            // 0,1,4 advances to 0,2,3.
            for (int j = i + 1; j < len; j++) idx[j] = idx[j - 1] + 1;
        }
    }

    /** Forget the computed shorts (recomputed on next read). */
    public static void invalidate() {
        shorts = null;
    }

    /** The short incantation of a spell's tier, or null if it has none. */
    public static int[] shortCombo(String spellId, int tier) {
        String id = SpellRegistry.canonical(spellId);
        if (SpellRegistry.get(id) == null || tier < 1 || tier > max(id)) {
            return null;
        }
        return shorts().get(key(id, tier));
    }

    /** Mastery that unlocks a tier's short incantation, from the config. 0 = no short exists. */
    public static int shortNeeded(String spellId, int tier) {
        // No short, no requirement; this also covers unknown spells and out-of-range tiers.
        if (shortCombo(spellId, tier) == null) {
            return 0;
        }
        return Math.max(0, MysticConfig.get(tier <= 1
                ? MysticConfig.SHORT_MASTERY_1
                : tier == 2 ? MysticConfig.SHORT_MASTERY_2 : MysticConfig.SHORT_MASTERY_3));
    }

    /** Storage key for a tier's cast count. */
    public static String castsKey(String spellId, int tier) {
        return "c:" + key(spellId, tier);
    }

    /** Every way to cast each tier — the full incantation, and the short one where it
     *  exists and needs mastery. */
    public static List<Incantation> incantations() {
        List<Incantation> out = new ArrayList<>();
        for (SpellDef d : SpellRegistry.all()) {
            for (int t = 1; t <= max(d.id()); t++) {
                out.add(new Incantation(d.id(), t, false, fullCombo(d.id(), t)));
                int[] q = shortCombo(d.id(), t);
                // A short whose required mastery is 0 is left out, so it is never offered as an
                // incantation.
                if (q != null && shortNeeded(d.id(), t) > 0) {
                    out.add(new Incantation(d.id(), t, true, q));
                }
            }
        }
        return out;
    }

    /** Conflicts among the tiers' incantations: a short equal to its full form, or an
     *  incantation of one spell equal to or a prefix of another spell's. */
    public static List<String> armedConflicts() {
        List<String> bad = new ArrayList<>();
        List<SpellDef> all = SpellRegistry.all();
        for (SpellDef a : all) {
            for (int ta = 1; ta <= max(a.id()); ta++) {
                int[] fa = fullCombo(a.id(), ta);
                int[] qa = shortCombo(a.id(), ta);
                if (qa != null && Arrays.equals(fa, qa)) {
                    bad.add(key(a.id(), ta) + ": short == full");
                }
                for (SpellDef b : all) {
                    // A spell is not compared with itself, including its own other tiers.
                    if (b == a || b.id().equals(a.id())) {
                        continue;
                    }
                    for (int tb = 1; tb <= max(b.id()); tb++) {
                        int[] fb = fullCombo(b.id(), tb);
                        int[] qb = shortCombo(b.id(), tb);
                        for (int[] x : new int[][] {fa, qa}) {
                            for (int[] y : new int[][] {fb, qb}) {
                                // Only the shorter of the pair can be a prefix, so begins never
                                // reads past the end of y.
                                if (x != null && y != null && x.length <= y.length
                                        && begins(y, x)) {
                                    bad.add(key(a.id(), ta) + " " + Gesture.sequence(x)
                                            + (x.length == y.length ? " == " : " begins ")
                                            + key(b.id(), tb) + " " + Gesture.sequence(y));
                                }
                            }
                        }
                    }
                }
            }
        }
        return bad;
    }

    /** Does {@code whole} begin with {@code start}. */
    private static boolean begins(int[] whole, int[] start) {
        // Callers must pass whole no shorter than start.
        for (int i = 0; i < start.length; i++) if (whole[i] != start[i]) return false;
        return true;
    }

    /** Logs the result of {@link #armedConflicts()}. */
    public static void logArmedCheck() {
        List<String> bad = armedConflicts();
        Logger log = LogUtils.getLogger();
        if (bad.isEmpty()) {
            log.info("Infinity Bound: incantation table checked - no duplicate or prefix "
                    + "conflict among the armed tiers' incantations in any selection state");
        } else {
            for (String b : bad) {
                log.warn("Infinity Bound: incantation conflict (armed tiers): {}", b);
            }
        }
    }

    /** @return Whether {@code combo} is exactly the first {@code len} entries of {@code seq}. */
    public static boolean same(int[] combo, int[] seq, int len) {
        if (combo.length != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (combo[i] != seq[i]) {
                return false;
            }
        }
        return true;
    }

    /** @return Whether {@code combo} is longer than {@code len} and starts with the first {@code len} entries of {@code seq}. */
    public static boolean begins(int[] combo, int[] seq, int len) {
        // Strictly longer, so an exact match counts only as same, never also as begins.
        if (combo.length <= len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (combo[i] != seq[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tier key: tier 1 is the spell's own id; higher
     * tiers carry a {@code #tier} suffix.
     */
    public static String key(String spellId, int tier) {
        // Tier 1 and any lower tier key as the plain id, so "bolt" and key("bolt", 1) are the same
        // key.
        return tier <= 1 ? spellId : spellId + "#" + tier;
    }

    /** The spell id beneath a tier key. */
    public static String baseId(String key) {
        // A null key gives an empty id, which then matches no registered spell.
        if (key == null) return "";
        int i = key.indexOf('#');
        return i < 0 ? key : key.substring(0, i);
    }

    /** The tier of a key (keys without a suffix are tier 1). */
    public static int tierOf(String key) {
        if (key == null) {
            return 1;
        }
        int i = key.indexOf('#');
        if (i < 0) {
            return 1;
        }
        try {
            // "bolt#0" or "bolt#-2" read as tier 1, and "bolt#x" falls back to tier 1 too.
            return Math.max(1, Integer.parseInt(key.substring(i + 1)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Whether a tier key names a known spell and a tier within its table. */
    public static boolean valid(String key) {
        String id = baseId(key);
        int t = tierOf(key);
        return SpellRegistry.get(id) != null && t >= 1 && t <= max(id);
    }

    /** Storage key for a tier's study. */
    public static String masteryKey(String spellId, int tier) {
        return "m:" + key(spellId, tier);
    }

    /** Storage key for the tier the player chose for a spell. */
    public static String chosenKey(String spellId) {
        return "s:" + spellId;
    }

    public static void noteCast(Player p, String spellId, int tier) {
        // The spell id is stored as given; lastCast looks it up in canonical form, so callers
        // should pass canonical ids.
        LAST.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>()).put(spellId, tier);
    }

    /** The tier last cast this session, tier 1 otherwise. */
    public static int lastCast(Player p, String spellId) {
        Map<String, Integer> m = LAST.get(p.getUUID());
        // A player or spell never seen this session reads as tier 1.
        Integer t = m == null ? null : m.get(SpellRegistry.canonical(spellId));
        return t == null ? 1 : t;
    }

    public static void forget(UUID player) {
        // Drops one player's remembered tiers, e.g. when the player leaves.
        LAST.remove(player);
    }

    public static void clear() {
        // Drops every player's remembered tiers at once.
        LAST.clear();
    }
}
