package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The thing a suit is made of: one material, or two of them alloyed.
 */
public record Composition(Material a, Material b) {

    /** Every single material, then every pair of two different materials. */
    public static final List<Composition> ALL;

    static {
        List<Composition> all = new ArrayList<>();
        for (Material material : Material.values()) {
            all.add(new Composition(material, null));
        }
        for (Material first : Material.values()) {
            for (Material second : Material.values()) {
                // Ordinal order gives each unordered pair once and leaves out same-material pairs.
                if (first.ordinal() < second.ordinal()) {
                    all.add(new Composition(first, second));
                }
            }
        }
        ALL = Collections.unmodifiableList(all);
    }

    public Composition {
        if (a == null) {
            throw new IllegalArgumentException("a composition needs a material");
        }
        // Alloying a material with itself collapses to the single material.
        if (b == a) {
            b = null;
        }
        // Sorted by ordinal so equal alloys compare equal and get one id whatever order they are
        // given in.
        if (b != null && b.ordinal() < a.ordinal()) {
            Material t = a;
            a = b;
            b = t;
        }
    }

    public static Composition of(Material m) {
        return new Composition(m, null);
    }

    public static Composition alloy(Material a, Material b) {
        return new Composition(a, b);
    }

    public boolean alloy() {
        return b != null;
    }

    /** The material's tier, or the mean of both for an alloy. */
    public double tier() {
        // Example: tiers 2 and 5 give 3.5.
        return b == null ? a.tier : (a.tier + b.tier) / 2.0;
    }

    /** Whether this ices up: the opposite of {@link #icingProof()}. */
    public boolean iced() {
        return !icingProof();
    }

    /**
     * Diamond, netherite and Uru are icing proof, alone or in an alloy; so is gold-titanium.
     */
    public boolean icingProof() {
        if (b == null) {
            return proof(a);
        }
        // Checked after ordering, so gold-titanium given in either order matches.
        if (a == Material.GOLD && b == Material.TITANIUM) {
            return true;
        }
        return proof(a) || proof(b);
    }

    private static boolean proof(Material m) {
        return m == Material.DIAMOND || m == Material.NETHERITE || m == Material.URU;
    }

    /** The share of Uru in it: 1 for pure Uru, 0.5 for each Uru half of an alloy. */
    public double uruFraction() {
        if (alloy()) {
            return (a == Material.URU ? 0.5 : 0.0) + (b == Material.URU ? 0.5 : 0.0);
        }
        return a == Material.URU ? 1.0 : 0.0;
    }

    /** Units of each material needed; an alloy needs half of {@code baseUnits}, rounded up, of each. */
    public Map<Material, Integer> unitsFor(int baseUnits) {
        Map<Material, Integer> need = new EnumMap<>(Material.class);
        if (baseUnits <= 0) {
            return need;
        }
        if (!alloy()) {
            need.put(a, baseUnits);
        } else {
            // Rounded up per material: 5 base units need 3 of each, 6 in all.
            int half = (baseUnits + 1) / 2;
            need.put(a, half);
            need.put(b, half);
        }
        return need;
    }

    /** The palette it is drawn with: the material's shades, mixed with the second's for an alloy. */
    public int[] shades() {
        int[] own = a.shades();
        if (alloy()) {
            int[] other = b.shades();
            for (int i = 0; i < own.length; i++) {
                // Shade lists are read by index, so both materials must give lists at least as
                // long as the first's.
                own[i] = Textures.mix(own[i], other[i]);
            }
        }
        return own;
    }

    /** The material id, or both material ids joined by an underscore. */
    public String id() {
        return b == null ? a.id() : a.id() + "_" + b.id();
    }

    public String nameKey() {
        return "suit.melmelix.composition." + id();
    }

    /** @return the composition with this id, or {@code null}. */
    public static Composition parse(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        Material single = Material.byId(id);
        if (single != null) {
            return of(single);
        }
        int cut = id.indexOf('_');
        // A leading underscore or no underscore is rejected. The id is split at the first
        // underscore, so the parse relies on material ids not containing one themselves.
        if (cut <= 0) {
            return null;
        }
        Material a = Material.byId(id.substring(0, cut));
        Material b = Material.byId(id.substring(cut + 1));
        return a == null || b == null ? null : alloy(a, b);
    }

    @Override
    public String toString() {
        return id();
    }
}
