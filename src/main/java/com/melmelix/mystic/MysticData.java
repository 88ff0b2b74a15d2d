package com.melmelix.mystic;

import com.melmelix.mystic.portal.Destination;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A player's Mystic state: learned spell and tier keys, energy (negative means unset, read as full),
 * Sling destinations, and numeric tier progress.
 */
public record MysticData(Set<String> learned, float energy, List<Destination> destinations,
                         Map<String, Integer> tiers) {

    /**
     * The save format version. Older saves are migrated once on the way in, see {@link #load}.
     */
    public static final int VERSION = 220;

    public static final MysticData EMPTY = new MysticData(Set.of(), -1F, List.of(), Map.of());

    public static final Codec<MysticData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("learned", List.of()).forGetter(d -> List.copyOf(d.learned())),
            Codec.FLOAT.optionalFieldOf("energy", -1F).forGetter(MysticData::energy),
            Destination.CODEC.listOf().optionalFieldOf("destinations", List.of()).forGetter(MysticData::destinations),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("tiers", Map.of()).forGetter(MysticData::tiers),
            Codec.INT.optionalFieldOf("ver", 0).forGetter(d -> VERSION))
            .apply(i, MysticData::load));

    private static MysticData load(final List<String> learned, final float energy, final List<Destination> dest,
                                   final Map<String, Integer> tiers, final int ver) {
        var l = learned; var t = tiers;
        // Saves without a version field read as 0 and are migrated.
        if (ver < VERSION) {
            final var ls = new java.util.LinkedHashSet<>(learned);
            final var tm = new java.util.LinkedHashMap<>(tiers);
            migrateWhipTiers(ls, tm);
            l = new java.util.ArrayList<>(ls); t = tm;
        }
        // Every load, migrated or not, also remaps old spell ids to their current canonical ids.
        return new MysticData(migrate(l), energy, List.copyOf(dest), t);
    }

    /** Migrates older saves: the old whip tier 2 becomes tier 3, and Mystic Binding becomes whip tier 2,
     *  carrying its casts and mastery. A chosen whip tier of 2 is moved to 3. */
    static void migrateWhipTiers(final java.util.Set<String> learned, final java.util.Map<String, Integer> tiers) {
        final String w = "eldritch_whip", bind = "mystic_binding";
        final boolean bands = learned.remove("eldritch_whip#2");
        final boolean binding = learned.remove("mystic_binding");
        learned.removeIf(k -> k.startsWith("mystic_binding#"));
        // Either old form grants the whip with its new tier 2; only the old tier 2 also grants
        // tier 3.
        if (bands || binding) { learned.add(w); learned.add("eldritch_whip#2"); }
        if (bands) { learned.add("eldritch_whip#3"); }

        // The old tier 2 mastery is dropped, not moved: it banked toward a tier that no longer
        // exists.
        final Integer bandsCasts = tiers.remove("c:eldritch_whip#2"); tiers.remove("m:eldritch_whip#2");
        if (bandsCasts != null && bandsCasts > 0) tiers.put("c:eldritch_whip#3", bandsCasts);
        // The larger of the binding's casts and mastery is kept, e.g. casts 7 and mastery 12 carry
        // 12 to both whip tier 2 counters.
        final int bindCasts = Math.max(nz(tiers.remove("c:mystic_binding")), nz(tiers.remove("m:mystic_binding")));
        tiers.remove("s:mystic_binding");
        if (bindCasts > 0) { tiers.put("c:eldritch_whip#2", bindCasts); tiers.put("m:eldritch_whip#2", bindCasts); }
        final Integer chosen = tiers.get("s:" + w);
        if (chosen != null && chosen == 2) tiers.put("s:" + w, 3);
    }

    private static int nz(final Integer v) { return v == null ? 0 : v; }

    /**
     * Maps saved keys onto the current canonical spell ids, keeping their tier.
     */
    private static Set<String> migrate(final List<String> saved) {
        final Set<String> out = new java.util.LinkedHashSet<>();
        for (final String key : saved) {
            final String base = com.melmelix.mystic.spell.SpellTiers.baseId(key);
            final String now = com.melmelix.mystic.spell.SpellRegistry.canonical(base);
            // Keys whose base id is already canonical are kept unchanged, tier suffix included.
            out.add(now.equals(base) ? key
                    : com.melmelix.mystic.spell.SpellTiers.key(now,
                    com.melmelix.mystic.spell.SpellTiers.tierOf(key)));
        }
        return out;
    }

    /** Stores immutable copies. */
    public MysticData {
        // Copies make the record immutable; Set.copyOf and Map.copyOf also reject null elements.
        learned = Set.copyOf(learned);
        destinations = List.copyOf(destinations);
        tiers = Map.copyOf(tiers);
    }

    /** A ledger with no tier progress. */
    public MysticData(final Set<String> learned, final float energy, final List<Destination> destinations) {
        this(learned, energy, destinations, Map.of());
    }

    /** Whether this exact key is learned. */
    public boolean knows(final String id) {
        return learned.contains(id);
    }

    public MysticData learn(final String id) {
        if (learned.contains(id)) return this;
        final Set<String> s = new java.util.LinkedHashSet<>(learned);
        s.add(id);
        return new MysticData(s, energy, destinations, tiers);
    }

    /** Forgets a spell together with all of its tier keys. */
    public MysticData forget(final String id) {
        final Set<String> s = new java.util.LinkedHashSet<>(learned);
        s.remove(id);
        // Removes tier keys of the form id#n, leaving the tier progress map untouched.
        s.removeIf(k -> k.startsWith(id + "#"));
        return new MysticData(s, energy, destinations, tiers);
    }

    public MysticData withEnergy(final float e) {
        return new MysticData(learned, e, destinations, tiers);
    }

    public MysticData withDestinations(final List<Destination> d) {
        return new MysticData(learned, energy, new ArrayList<>(d), tiers);
    }

    /** A stored numeric tier value; absent means zero. */
    public int tierValue(final String key) {
        final Integer v = tiers.get(key);
        return v == null ? 0 : v;
    }

    public MysticData withTierValue(final String key, final int value) {
        // Unchanged values return the same instance, so callers can write without making a
        // needless copy.
        if (tierValue(key) == value) return this;
        final Map<String, Integer> m = new java.util.LinkedHashMap<>(tiers);
        // Zero removes the key, since an absent key already reads as zero; this keeps the saved
        // map small.
        if (value == 0) m.remove(key);
        else m.put(key, value);
        return new MysticData(learned, energy, destinations, m);
    }
}
