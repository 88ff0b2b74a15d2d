/*
 * Builds the fixed list of authored sites once, on first use, and indexes it by body. Ground sites
 * get their floor from the mean of sampled `PlanetTerrain` heights around their centre. Sites with
 * a positive reservation are registered with `PlanetTerrain` while the index is filled. Lookups by
 * body or id force the build first, so `byBody` is filled before it is read.
 */
package com.melmelix.space.planet.content.gen;

import com.melmelix.space.planet.gen.PBody;
import com.melmelix.space.planet.gen.PlanetTerrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Every authored point of interest in the system, grouped by body. Building the catalog also
 * registers each site's terrain reservation with {@link PlanetTerrain}.
 */
public final class PoiCatalog {

    private PoiCatalog() {}

    /** Fixed deck heights of the two raised towns (Venus's Aurelia and Neptune's Tidewatch). */
    public static final int AURELIA_DECK = 360;
    public static final int RIG_DECK     = 328;

    /** Every authored site, built on first use. */
    private static volatile List<Poi> all;

    /** Sites grouped by body; filled while the catalog is built. */
    private static final Map<PBody, List<Poi>> byBody = new EnumMap<>(PBody.class);

    /**
     * Double-checked locking: the second null check inside the lock lets `make()`, and with it the
     * terrain registration, run only once. Copying the volatile field into `l` means only one read
     * is returned. Because `byBody` is filled before the volatile write of `all`, readers that see
     * `all` also see the filled map.
     */
    public static List<Poi> all() {
        List<Poi> l = all;
        if (l == null) {
            synchronized (PoiCatalog.class) {
                l = all;
                if (l == null) {
                    l = make();
                    all = l;
                }
            }
        }
        return l;
    }

    /**
     * Calls `all()` only to force the build. A body with no sites gets an empty immutable list
     * instead of null.
     */
    public static List<Poi> of(PBody body) {
        all();
        return byBody.getOrDefault(body, List.of());
    }

    /**
     * A linear scan that returns the first site whose id matches, or null if none does.
     */
    public static Poi byId(String id) {
        for (Poi p : all()) if (p.id().equals(id)) return p;
        return null;
    }

    private static List<Poi> make() {
        List<Poi> out = new ArrayList<>();

        // ── Venus ──
        out.add(new Poi("venus_aurelia", PBody.VENUS, Poi.Kind.TOWN, Poi.Theme.VENUS,
                0, 0, AURELIA_DECK, 0, 0));
        // Arguments after the theme are x, z, reserve, yaw. Hand-built sites like Aurelia above
        // pass a fixed floor and a reserve of 0, so they skip terrain sampling and registration.
        ground(out, "venus_vault",      PBody.VENUS, Poi.Kind.VAULT,  Poi.Theme.VENUS, 250, -190, 9,  0);
        // With a reserve of 0, `ground` still samples a radius of 4 for the floor, but the site is
        // not registered.
        ground(out, "venus_wreck",      PBody.VENUS, Poi.Kind.WRECK,  Poi.Theme.VENUS, -230, 250, 0,  1);

        // ── Mars ──
        ground(out, "mars_vault", PBody.MARS, Poi.Kind.VAULT, Poi.Theme.MARS, -300, 230, 9, 1);
        ground(out, "mars_wreck", PBody.MARS, Poi.Kind.WRECK, Poi.Theme.MARS, 290, -250, 0, 3);

        // ── Europa ──
        ground(out, "europa_deepwell", PBody.EUROPA, Poi.Kind.TOWN,  Poi.Theme.EUROPA, -60, 64,  12, 0);
        ground(out, "europa_vault", PBody.EUROPA, Poi.Kind.VAULT, Poi.Theme.EUROPA, 190, -210, 9,  2);

        // ── Io, Ganymede and Callisto ──
        ground(out, "io_forgefall",  PBody.IO, Poi.Kind.TOWN, Poi.Theme.IO, 0, 0, 34, 0);
        ground(out, "io_ruin", PBody.IO, Poi.Kind.RUIN, Poi.Theme.IO, -240, 220, 22, 0);
        ground(out, "ganymede_groove", PBody.GANYMEDE, Poi.Kind.TOWN,  Poi.Theme.GANYMEDE, 0, 0, 34, 0);
        ground(out, "ganymede_wreck",  PBody.GANYMEDE, Poi.Kind.WRECK, Poi.Theme.GANYMEDE, -250, -210, 0, 0);
        ground(out, "callisto_camp", PBody.CALLISTO, Poi.Kind.OUTPOST, Poi.Theme.CALLISTO, 0, 0, 20, 0);
        ground(out, "callisto_vault",  PBody.CALLISTO, Poi.Kind.VAULT, Poi.Theme.CALLISTO, 190, 230, 9, 1);

        // ── Neptune ──
        out.add(new Poi("neptune_tidewatch", PBody.NEPTUNE, Poi.Kind.TOWN, Poi.Theme.NEPTUNE,
                0, 0, RIG_DECK, 0, 0));
        // Its floor of 321 is fixed rather than sampled.
        out.add(new Poi("neptune_spire", PBody.NEPTUNE, Poi.Kind.RUIN, Poi.Theme.NEPTUNE,
                320, -260, 321, 0, 0));

        // ── Triton ──
        ground(out, "triton_camp", PBody.TRITON, Poi.Kind.OUTPOST, Poi.Theme.TRITON, 0, 0, 20, 0);
        ground(out, "triton_vault",    PBody.TRITON, Poi.Kind.VAULT, Poi.Theme.TRITON, -220, 200, 9, 3);

        // ── The Moon ──
        ground(out, "moon_monolith", PBody.MOON, Poi.Kind.MYSTERY, Poi.Theme.MOON, 160, -130, 12, 0);

        // ── Mercury / Phobos / Enceladus / Oberon ──
        ground(out, "mercury_array", PBody.MERCURY, Poi.Kind.MYSTERY, Poi.Theme.MERCURY, -140, 120, 14, 0);
        ground(out, "phobos_lander", PBody.PHOBOS, Poi.Kind.MYSTERY, Poi.Theme.PHOBOS, 60, 50, 9, 0);
        ground(out, "enceladus_wreck", PBody.ENCELADUS, Poi.Kind.MYSTERY, Poi.Theme.ENCELADUS, -70, 60, 12, 0);
        ground(out, "oberon_cairn", PBody.OBERON, Poi.Kind.MYSTERY, Poi.Theme.OBERON, 90, -80, 11, 0);

        for (Poi p : out) {
            // Sites are grouped in the same order they were added to `out`.
            byBody.computeIfAbsent(p.body(), b -> new ArrayList<>()).add(p);
            // Register the site's terrain reservation.
            if (p.reserve() > 0)
                PlanetTerrain.reserve(p.body().name(), p.x(), p.z(), p.reserve(), p.floor());
        }
        // Wraps each per-body list so callers of `of` cannot modify it.
        byBody.replaceAll((b, l) -> Collections.unmodifiableList(l));

        return Collections.unmodifiableList(out);
    }

    /**
     * A ground site: sample the terrain every other block within the footprint's radius (at least 4)
     * and use the rounded mean height as the site's floor.
     */
    private static void ground(List<Poi> out, String id, PBody body, Poi.Kind kind, Poi.Theme theme,
                               int x, int z, int reserve, int yaw) {
        // The minimum of 4 gives zero-reserve sites a real footprint to average over.
        int r = Math.max(4, reserve);
        long sum = 0; int n = 0;
        // Offsets step by 2 from -r. For r = 4 this samples 13 points (5 + 2×3 + 2). For an odd r
        // such as 9 the offsets are all odd, so the centre column itself is not sampled.
        for (int dx = -r; dx <= r; dx += 2)
            for (int dz = -r; dz <= r; dz += 2)
                if (dx * dx + dz * dz <= r * r) {
                    sum += PlanetTerrain.height(body.name(), x + dx, z + dz);
                    n++;
                }
        // The mean is rounded half up, so a mean of 63.5 gives a floor of 64. Summing into a long
        // keeps large totals from overflowing.
        int floor = (int) Math.round((double) sum / Math.max(1, n));
        out.add(new Poi(id, body, kind, theme, x, z, floor, reserve, yaw));
    }
}
