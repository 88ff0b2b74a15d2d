/*
 * Lists the fixed settlement sites and builds them lazily, once. all() uses double-checked locking
 * on a volatile field so that make() runs a single time. make() computes each site's floor from
 * averaged terrain height, groups the sites by body, and reserves each site's area in
 * PlanetTerrain. of() and byId() go through all() first, so these terrain reservations happen
 * before any lookup returns.
 */
package com.melmelix.space.civ.gen;

import com.melmelix.space.civ.CivSpecies;
import com.melmelix.space.planet.gen.PBody;
import com.melmelix.space.planet.gen.PlanetTerrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The fixed settlement sites. First access computes each site's floor height
 * from the terrain and registers its reserved area with the terrain.
 */
public final class CivSites {

    private CivSites() {
    }

    /**
     * volatile makes the fully built list visible to other threads. BY_BODY is not volatile: it is
     * filled before all is written and read only after all() has read it, and that ordering is
     * what makes the map's contents visible.
     */
    private static volatile List<CivSite> all;
    private static final Map<PBody, List<CivSite>> BY_BODY = new EnumMap<>(PBody.class);

    public static List<CivSite> all() {
        List<CivSite> l = all;
        if (l == null)
            synchronized (CivSites.class) {
                l = all;
                if (l == null)
                    all = l = make();
            }
        return l;
    }

    /**
     * all() is called here only to make sure BY_BODY has been filled. A body without sites gets an
     * empty list.
     */
    public static List<CivSite> of(PBody body) {
        all();
        return BY_BODY.getOrDefault(body, List.of());
    }

    /**
     * Linear scan; returns null for an unknown id.
     */
    public static CivSite byId(String id) {
        for (CivSite s : all())
            if (s.id().equals(id))
                return s;
        return null;
    }

    /**
     * Base radius per kind; site() adds 6 to it to get the reserve.
     */
    public static int radius(CivSite.Kind k) {
        return switch (k) {
            case SPIRE_HOLD -> 36;
            case VILLAGE -> 24;
            case OUTPOST -> 17;
        };
    }

    private static List<CivSite> make() {
        List<CivSite> out = new ArrayList<>();
        site(out, "aurenhold", PBody.GANYMEDE, CivSite.Kind.SPIRE_HOLD, CivSpecies.VELLUMI, 390, 300);
        site(out, "pale_reach", PBody.CALLISTO, CivSite.Kind.SPIRE_HOLD, CivSpecies.VELLUMI, 360, -330);
        site(out, "rimewatch", PBody.TRITON, CivSite.Kind.SPIRE_HOLD, CivSpecies.VELLUMI, -350, -330);

        site(out, "emberwallow", PBody.IO, CivSite.Kind.VILLAGE, CivSpecies.MURROW, 330, -290);
        site(out, "mossdown", PBody.CALLISTO, CivSite.Kind.VILLAGE, CivSpecies.MURROW, -310, -270);
        site(out, "dustburrow", PBody.MARS, CivSite.Kind.VILLAGE, CivSpecies.MURROW, 330, 330);

        site(out, "glassmere", PBody.EUROPA, CivSite.Kind.VILLAGE, CivSpecies.OOMRA, -330, -310);
        site(out, "stillfrost", PBody.TRITON, CivSite.Kind.VILLAGE, CivSpecies.OOMRA, 310, -270);

        site(out, "camp_longshadow", PBody.GANYMEDE, CivSite.Kind.OUTPOST, CivSpecies.QUILLICK, -310, 330);
        site(out, "camp_cinder", PBody.IO, CivSite.Kind.OUTPOST, CivSpecies.QUILLICK, -350, -310);
        site(out, "camp_brine", PBody.EUROPA, CivSite.Kind.OUTPOST, CivSpecies.QUILLICK, 310, 290);
        site(out, "camp_haze", PBody.VENUS, CivSite.Kind.OUTPOST, CivSpecies.QUILLICK, -340, -300);
        site(out, "camp_redsky", PBody.MARS, CivSite.Kind.OUTPOST, CivSpecies.QUILLICK, -330, -300);
        site(out, "camp_farside", PBody.MOON, CivSite.Kind.OUTPOST, CivSpecies.QUILLICK, -210, 270);

        // Build the per-body index, then publish per-body immutable views.
        for (CivSite s : out) {
            // Each body's list keeps the declaration order above.
            BY_BODY.computeIfAbsent(s.body(), k -> new ArrayList<>()).add(s);
            // Reserve the site area in the terrain.
            PlanetTerrain.reserve(s.body().name(), s.x(), s.z(), s.reserve(), s.floor());
        }
        // setValue during EnumMap iteration is allowed, so each body's list is swapped for a
        // read-only view in place.
        for (java.util.Map.Entry<PBody, List<CivSite>> e : BY_BODY.entrySet())
            e.setValue(java.util.Collections.unmodifiableList(e.getValue()));
        return java.util.Collections.unmodifiableList(out);
    }

    private static void site(List<CivSite> out, String id, PBody body, CivSite.Kind kind,
                             CivSpecies species, int x, int z) {
        // Example: VILLAGE gives r = 30, sampling dx and dz at -30, -27 … 30 (21 steps each),
        // limited to points inside the radius-30 circle.
        int r = radius(kind) + 6;
        long sum = 0;
        int n = 0;
        // Average the terrain height over a 3-block grid within the radius.
        for (int dx = -r; dx <= r; dx += 3)
            for (int dz = -r; dz <= r; dz += 3)
                if (dx * dx + dz * dz <= r * r) {
                    sum += PlanetTerrain.height(body.name(), x + dx, z + dz);
                    n++;
                }
        // Math.max guards against division by zero, and rounding gives the nearest integer height;
        // sum 2100 over n = 30 gives a floor of 70.
        int floor = (int) Math.round(sum / (double) Math.max(1, n));
        // reserve is the padded radius r (kind radius + 6), not radius(kind).
        out.add(new CivSite(id, body, kind, species, x, z, floor, r));
    }
}
