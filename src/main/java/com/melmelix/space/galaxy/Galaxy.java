package com.melmelix.space.galaxy;

import com.melmelix.space.SpaceSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * The galaxies of the space map. Each is one star system (see {@code SpaceSystem.Body}),
 * centred at its own position in space.
 */
public enum Galaxy {
    //                       x           z         limit  mapU mapV      base     core      ox         oz
    MILKY_WAY      (-960_000,   608_000,   165_000,  0.30f, 0.52f, 0xC8D2FF, 0xFFE9B0,        0,         0),
    /**
     * The x and z columns give the current centre, limit is the radius, mapU and mapV the chart
     * marker, base and core two RGB colours, ox and oz the old-layout centre used by migrate().
     */
    ANDROMEDA      (-560_000,   704_000,    45_000,  0.66f, 0.30f, 0xB8C8FF, 0xFFF1D0,  4_000_000, 1_000_000),
    TRIANGULUM     (-496_000,   960_000,    38_000,  0.86f, 0.62f, 0x9FE0FF, 0xDDF4FF,  4_500_000, 3_500_000),
    LARGE_MAGELLANIC(-1_100_000,  250_000,  55_000,  0.18f, 0.18f, 0xFFC8A0, 0xFFE8C8, -1_200_000,-3_000_000),
    SOMBRERO       (-1_360_000,  848_000,   20_000,  0.40f, 0.86f, 0x7FE0B0, 0xD8FFC8, -4_000_000, 2_500_000),
    /**
     * The Realm Eternal's current centre is the origin of space.
     */
    REALM_ETERNAL  (        0,        0,    18_000,  0.95f, 0.06f, 0xE8D49A, 0xFFF6DC,  9_500_000,-6_000_000);

    /** Centre of the galaxy in space coordinates. */
    public final double x, z;
    /** Blocks from centre where the galaxy ends and intergalactic space begins. */
    public final double limit;
    // Marker position on the chart texture, as fractions of its size.
    public final float mapU, mapV;
    public final int color;   // base colour (RGB)
    public final int core;    // core colour (RGB)

    // Centre in the old coordinate layout; migrate() moves old positions from here
    // to the current centre, keeping the local offset.
    public final double oldX, oldZ;

    private Vec3 origin;

    Galaxy(double x, double z, double limit, float mapU, float mapV, int color, int core,
           double oldX, double oldZ) {
        this.oldX = oldX;
        this.oldZ = oldZ;
        this.x = x;
        this.z = z;
        this.limit = limit;
        this.mapU = mapU;
        this.mapV = mapV;
        this.color = color;
        this.core = core;
    }

    /** The galaxy's centre as a vector at y = 0, created lazily. */
    public Vec3 origin() {
        // The field is not volatile; two threads racing here may each build an equal Vec3, which
        // is harmless.
        Vec3 o = origin;
        if (o == null) {
            o = new Vec3(x, 0.0, z);
            origin = o;
        }
        return o;
    }

    /** Lang key for the galaxy's name. */
    public String langKey() {
        return "melmelix.galaxy." + name().toLowerCase(Locale.ROOT);
    }

    /** The lower-case name used as the galaxy's id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Chart bits are save data, keyed by ordinal. */
    public int bit() {
        // Bits come from ordinals, so enum constants must only be appended, never reordered or
        // removed, or saved chart masks point at the wrong galaxy; an int mask holds at most 32
        // galaxies.
        return 1 << ordinal();
    }

    /** Whether the galaxy's central star is not hidden. */
    public boolean hasStar() {
        return !star().hidden();
    }

    // ── The star system ──────────────────────────────────────────────────────

    /** The home world of this galaxy. */
    public SpaceSystem.Body home() {
        return switch (this) {
            case MILKY_WAY       -> SpaceSystem.Body.EARTH;
            case ANDROMEDA       -> SpaceSystem.Body.JOTUNHEIM;
            case TRIANGULUM      -> SpaceSystem.Body.NIDAVELLIR;
            case LARGE_MAGELLANIC-> SpaceSystem.Body.MORAG;
            case SOMBRERO        -> SpaceSystem.Body.KNOWHERE;
            case REALM_ETERNAL   -> SpaceSystem.Body.ASGARD;
        };
    }

    /** The central star of this galaxy's system; the Sun when none is found. */
    public SpaceSystem.Body star() {
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            // A root body (no parent) belonging to this galaxy is taken as its star; the first
            // match in Body order wins.
            if (b.parent == null && b.galaxy() == this) return b;
        }
        return SpaceSystem.Body.SUN;
    }

    /** The largest orbit radius among the planets circling this galaxy's star; at least 1. */
    public double outerOrbit() {
        double r = 1;
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            // Only direct children of a root body count, which leaves moons out.
            if (b.galaxy() == this && b.parent != null && b.parent.parent == null)
                r = Math.max(r, b.orbitRadius);
        }
        return r;
    }

    /** Every world in this galaxy's system — star, then planets with their moons. */
    public List<SpaceSystem.Body> bodies() {
        List<SpaceSystem.Body> out = new ArrayList<>();
        SpaceSystem.Body star = star();
        out.add(star);
        for (SpaceSystem.Body p : star.moons()) {
            out.add(p);
            Collections.addAll(out, p.moons());
        }
        return out;
    }

    private static final Galaxy[] ALL = values();

    public static Galaxy byOrdinal(int i) {
        // Out-of-range ordinals, for example from corrupt save data, fall back to the Milky Way.
        return i >= 0 && i < ALL.length ? ALL[i] : MILKY_WAY;
    }

    public static Galaxy byId(String id) {
        for (Galaxy g : ALL) if (g.id().equals(id)) return g;
        // Returns null for an unknown id, unlike byOrdinal.
        return null;
    }

    /** True when the position lies outside the limit of the nearest galaxy. */
    public static boolean intergalactic(double x, double z) {
        return beyond(x, z) > 0;
    }

    /** Distance past the limit of the nearest galaxy; negative while inside it. */
    public static double beyond(double x, double z) {
        Galaxy g = at(x, z);
        double dx = x - g.x, dz = z - g.z;
        // Example: at distance 50,000 from Andromeda's centre with limit 45,000 the result is
        // 5,000, so the point is intergalactic.
        return Math.sqrt(dx * dx + dz * dz) - g.limit;
    }

    /** The galaxy nearest to this position in the old coordinate layout. */
    public static Galaxy atOld(double x, double z) {
        Galaxy best = MILKY_WAY;
        double bd = Double.MAX_VALUE;
        for (Galaxy g : ALL) {
            double dx = x - g.oldX, dz = z - g.oldZ;
            double d = dx * dx + dz * dz;
            // Strict less-than keeps the earlier enum constant on a tie.
            if (d < bd) {
                bd = d;
                best = g;
            }
        }
        return best;
    }

    /** Re-anchor an old-layout position to its galaxy's current centre, keeping the local offset. */
    public static Vec3 migrate(Vec3 old) {
        Galaxy g = atOld(old.x, old.z);
        // Example: an old point at (4_010_000, 1_000_000) lies nearest Andromeda's old centre and
        // moves to (-550_000, 704_000).
        return new Vec3(old.x - g.oldX + g.x, old.y, old.z - g.oldZ + g.z);
    }

    public static Galaxy at(Vec3 pos) {
        return at(pos.x, pos.z);
    }

    public static Galaxy at(double x, double z) {
        Galaxy best = MILKY_WAY;
        double bd = Double.MAX_VALUE;
        for (Galaxy g : ALL) {
            double dx = x - g.x, dz = z - g.z;
            double d = dx * dx + dz * dz;
            if (d < bd) {
                bd = d;
                best = g;
            }
        }
        return best;
    }
}
