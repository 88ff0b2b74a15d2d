package com.melmelix.space;

import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.GalaxyWorlds;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.site.SpaceSites;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Orbital mechanics for the bodies of every galaxy. Pure functions of game time — no ticking,
 * no storage.
 *
 * All orbits are circular.
 */
public final class SpaceSystem {
    private SpaceSystem() {}

    /** The space dimension. */
    public static final ResourceKey<Level> SPACE = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("melmelix", "space"));

    /** The sun sits at the Milky Way's origin. */
    public static final double SUN_X = Galaxy.MILKY_WAY.x;
    public static final double SUN_Z = Galaxy.MILKY_WAY.z;

    /** One body. {@code orbitRadius} 0 = a star, or a body sitting on its parent. */
    public enum Body {
        /**
         * Arguments: parent, orbit radius, size, inclination°, phase°, tilt°, day ticks (negative
         * spins backwards), atmosphere override, map colour.
         */
        SUN(null, 0, 3600, 0, 0, 7, 90_000, 0, 0xFFD25A),

        MERCURY(SUN, 10_000, 560, 3.5, 40, 0, 40_000, 0, 0x9C9590),
        VENUS(SUN, 16_500, 1_350, 1.8, 200, 3, -60_000, 0, 0xE3CF94),
        EARTH(SUN, 25_500, 1_500, 0, 120, 0, 24_000, 0, 0x3C78D8),
        MOON(EARTH, 4_000, 400, 5.1, 30, 6, 0, 0, 0xB4B4B0),
        MARS(SUN, 35_000, 820, 1.9, 300, 25, 24_600, 0, 0xC1502E),
        JUPITER(SUN, 70_000, 3_600, 1.3, 75, 3, 10_000, 0, 0xD39A62),
        SATURN(SUN, 100_000, 3_000, 2.5, 250, 27, 10_700, 0, 0xE3D19A),
        URANUS(SUN, 122_000, 1_950, 0.8, 160, 82, -17_000, 0, 0x7FD6DF),
        NEPTUNE(SUN, 136_000, 1_900, 1.8, 10, 28, 16_000, 0, 0x3E63D8),

        // Moons. {@code phase} staggers them around so no two line up.
        PHOBOS(MARS, 1_500, 100, -25, 10, 0, 0, 0, 0x7A6A5E),
        DEIMOS(MARS, 2_200, 75, -24, 190, 0, 0, 0, 0x9C8C7A),
        IO(JUPITER, 6_200, 440, -3, 20, 0, 0, 0, 0xE6CF58),
        EUROPA(JUPITER, 8_200, 400, -3, 140, 0, 0, 0, 0xD9CDB6),
        GANYMEDE(JUPITER, 10_600, 640, -3, 250, 0, 0, 0, 0x9A9084),
        CALLISTO(JUPITER, 13_400, 580, -3, 330, 0, 0, 0, 0x6C6258),
        TITAN(SATURN, 11_500, 1_400, -27, 60, 0, 0, 1_450, 0x6FB46A), // fat atmosphere
        RHEA(SATURN, 7_200, 260, -27, 200, 0, 0, 0, 0xC0BBB2),
        ENCELADUS(SATURN, 5_600, 170, -27, 300, 0, 0, 0, 0xF0F5FA),
        TITANIA(URANUS, 4_600, 260, -82, 90, 0, 0, 0, 0xB6A698),
        OBERON(URANUS, 6_200, 250, -82, 250, 0, 0, 0, 0x9A8A7E),
        TRITON(NEPTUNE, 5_000, 350, -28, 120, 0, 0, 0, 0xD8C6C4),

        // ── Andromeda ───────────────────────────────────────────────────────────────────────
        ALFRODUL(Galaxy.ANDROMEDA, null, 0, 3_000, 0, 0, 5, 80_000, 0, 0xFFF0C8),
        MUSPEL(Galaxy.ANDROMEDA, ALFRODUL, 12_000, 950, 2, 60, 12, 30_000, 0, 0xD8572A),
        /**
         * ASGARD's parent is null here, so until the static block runs it would count as a star.
         */
        ASGARD(Galaxy.REALM_ETERNAL, null, 0, 1_550, 0.6, 200, 0, 0, 3_600, 0x5E9AD0), // parent set in the static block
        JOTUNHEIM(Galaxy.ANDROMEDA, ALFRODUL, 31_000, 1_250, 1.4, 320, 9, 52_000, 0, 0xA8D4EC),
        // ── Triangulum ──────────────────────────────────────────────────────────────────────
        FORGE_STAR(Galaxy.TRIANGULUM, null, 0, 1_800, 0, 0, 0, 12_000, 0, 0xCFE2FF),
        NIDAVELLIR(Galaxy.TRIANGULUM, FORGE_STAR, 10_000, 950, 1, 40, 4, 22_000, 0, 0x8C8894),
        SVARTALFHEIM(Galaxy.TRIANGULUM, FORGE_STAR, 24_000, 1_300, 2.2, 230, 14, 40_000, 0, 0x4E5260),

        // ── Large Magellanic Cloud ──────────────────────────────────────────────────────────
        HARROW(Galaxy.LARGE_MAGELLANIC, null, 0, 2_800, 0, 0, 4, 70_000, 0, 0xFF9A5A),
        MORAG(Galaxy.LARGE_MAGELLANIC, HARROW, 17_000, 1_400, 1.2, 100, 6, 30_000, 0, 0x4F7F8C),
        VORMIR(Galaxy.LARGE_MAGELLANIC, HARROW, 28_000, 1_200, 2.8, 280, 18, -44_000, 0, 0x3E3656),
        HALCYON(Galaxy.LARGE_MAGELLANIC, HARROW, 40_000, 2_600, 1.6, 170, 20, 12_000, 0, 0xB49AD6), // ringed

        // ── Sombrero — ELDREN is HIDDEN ─────────────────────────────────────────────────────
        ELDREN(Galaxy.SOMBRERO, null, 0, 0, 0, 0, 0, 0, 0, 0xE0563C),
        KNOWHERE(Galaxy.SOMBRERO, ELDREN, 0, 1_000, 0, 0, 0, 0, 1_300, 0x6E5C4C),
        // ── The Realm Eternal — ETERNAL_HEART is HIDDEN ─────────────────────────────────────
        ETERNAL_HEART(Galaxy.REALM_ETERNAL, null, 0, 0, 0, 0, 0, 0, 0, 0xFFF0C8),
        CHITAURI_PRIME(Galaxy.TRIANGULUM, FORGE_STAR, 17_000, 1_300, 3.4, 135, 11, 36_000, 0, 0x4A3A78);

        /** The parent, or {@code null} for this galaxy's star. */
        public Body parent;
        /** Circular orbit radius around the parent, in blocks (0 = sits on the parent). */
        public final double orbitRadius;
        /** Visual body radius, in blocks. */
        final double size;
        /** Orbital-plane tilt, radians. */
        final double inclination;
        /** Starting angle, radians. */
        final double phase;
        /** Axial tilt, radians. */
        final double tilt;
        /** Spin period in ticks. 0 = no own spin: a moon then stays locked to its orbit angle,
         *  any other body does not turn. */
        final double dayTicks;
        /** Atmosphere-ceiling radius override (blocks from centre); 0 = derive by type. */
        final double atmosphereOverride;
        /** Flat representative colour for the star map. */
        public final int color;
        private final Galaxy galaxy;

        // ETERNAL_HEART is declared after ASGARD, so the link is made once all constants exist
        static {
            // After this link ASGARD is neither a star nor a moon, since ETERNAL_HEART has no
            // parent.
            ASGARD.parent = ETERNAL_HEART;
        }

        Body(Body parent, double orbitRadius, double size, double inclDeg, double phaseDeg,
                double tiltDeg, double dayTicks, double atmo, int color) {
            this(Galaxy.MILKY_WAY, parent, orbitRadius, size, inclDeg, phaseDeg, tiltDeg, dayTicks, atmo, color);
        }

        /** Galaxy-aware constructor (Milky Way via the no-galaxy overload above). */
        Body(Galaxy galaxy, Body parent, double orbitRadius, double size, double inclDeg, double phaseDeg,
                double tiltDeg, double dayTicks, double atmo, int color) {
            this.galaxy = galaxy;
            this.parent = parent;
            this.orbitRadius = orbitRadius;
            this.size = size;
            this.inclination = Math.toRadians(inclDeg);
            this.phase = Math.toRadians(phaseDeg);
            this.tilt = Math.toRadians(tiltDeg);
            this.dayTicks = dayTicks;
            this.atmosphereOverride = atmo;
            this.color = color;
        }

        /** Lang key: {@code melmelix.space.body.earth} etc. */
        public String langKey() {
            return "melmelix.space.body." + name().toLowerCase(Locale.ROOT);
        }

        /** Saturn and Halcyon carry a ring. */
        public boolean hasRing() {
            return this == SATURN || this == HALCYON;
        }

        public boolean isSun() {
            return parent == null;
        }

        /** HIDDEN bodies have no globe and are left out of the selectable sets. */
        public boolean hidden() {
            return this == ELDREN || this == ETERNAL_HEART;
        }

        /** A site rather than a globe. */
        public boolean site() {
            return this == ASGARD;
        }

        /** A moon (not a star, not a planet): one tier below its parent in the galaxy hierarchy. */
        public boolean isMoon() {
            // Because a moon is two tiers below a star, ASGARD (parent ETERNAL_HEART, which is a
            // star) counts as a planet.
            return parent != null && parent.parent != null;
        }

        /** The galaxy this body belongs to. */
        public Galaxy galaxy() {
            return galaxy;
        }

        /** Does this body live in our own Milky Way system? */
        public boolean solar() {
            return galaxy == Galaxy.MILKY_WAY;
        }

        /** The dimension this body's world lives in: Earth is the overworld, Titan has its own level,
         *  other solar bodies are {@link Planets} dimensions, everything else {@link GalaxyWorlds} ones. */
        public ResourceKey<Level> dimension() {
            return switch (this) {
                case EARTH -> Level.OVERWORLD;
                case TITAN -> TITAN_LEVEL;
                default -> solar() ? Planets.key(this) : GalaxyWorlds.key(this);
            };
        }

        /** This body's moons, nearest orbit first. */
        public Body[] moons() {
            // Scans every constant, so the result is a fresh array on each call.
            return Arrays.stream(values())
                    .filter(b -> b.parent == this)
                    .sorted(Comparator.comparingDouble(b -> b.orbitRadius))
                    .toArray(Body[]::new);
        }
    }

    /** Titan's dimension. */
    public static final ResourceKey<Level> TITAN_LEVEL =
            ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("melmelix", "titan"));

    /** Which body a dimension is the world of, or {@code null}. */
    public static Body bodyOf(ResourceKey<Level> dimension) {
        if (dimension == null) return null;
        // An older Asgard dimension key is still mapped to ASGARD alongside the current one.
        if (SpaceSites.ASGARD_LEGACY.equals(dimension)) return Body.ASGARD;
        for (Body b : Body.values()) if (dimension.equals(b.dimension())) return b;
        return null;
    }

    private static final Body[] ALL = Body.values();

    // ── time ────────────────────────────────────────────────────────────────

    /** Ticks in one year for a SUN-orbiting planet at {@link Body#EARTH}'s radius. */
    public static final double EARTH_YEAR = 720_000; // 10 real hours of ground play

    /** Moon orbit period (ticks) at an orbit radius of 1,000 blocks; moons scale as a^1.5 from it. */
    public static final double MOON_PERIOD_K = 8_000;

    /** Orbital period in ticks (circular; Earth's Moon is fixed, other moons scale from
     *  {@link #MOON_PERIOD_K}, planets from {@link #EARTH_YEAR}). */
    public static double period(Body b) {
        // A non-orbiting body gets an infinite period, so the angle terms that divide by it come
        // out to a constant phase.
        if (b.parent == null || b.orbitRadius <= 0) return Double.POSITIVE_INFINITY;
        if (b == Body.MOON) return 60_000;
        // A moon at 4,000 blocks gets 8,000 × 4^1.5 = 64,000 ticks; Earth's Moon is pinned at
        // 60,000 instead.
        if (b.isMoon()) return MOON_PERIOD_K * Math.pow(b.orbitRadius / 1_000.0, 1.5);
        // Kepler scaling: Mars at 35,000 gets 720,000 × (35,000/25,500)^1.5 ≈ 1,158,000 ticks.
        return EARTH_YEAR * Math.pow(b.orbitRadius / Body.EARTH.orbitRadius, 1.5);
    }

    /** Position in space: stars sit at their galaxy's origin, everything else orbits its parent. */
    public static Vec3 position(Body b, double gameTime) {
        if (b.parent == null) return b.galaxy.origin();
        // Checked before recursing, so ASGARD's parent position is never used.
        if (b == Body.ASGARD) return ASGARD_AT; // fixed, not orbiting
        Vec3 p = position(b.parent, gameTime);
        if (b.orbitRadius <= 0) return p;
        double a = b.phase + gameTime / period(b) * Math.PI * 2;
        double x = Math.cos(a) * b.orbitRadius, z = Math.sin(a) * b.orbitRadius;
        // The orbit is tilted about the X axis: the z component is split into height and depth,
        // keeping the radius unchanged.
        double y = z * Math.sin(b.inclination);
        z *= Math.cos(b.inclination);
        return p.add(x, y, z);
    }

    /** Asgard's fixed position. */
    private static final Vec3 ASGARD_AT = new Vec3(0, 260, 0);

    /** Instantaneous velocity vector (blocks/tick). */
    public static Vec3 velocity(Body b, double gameTime) {
        // A central difference over one tick, so the result is already in blocks per tick.
        return position(b, gameTime + 0.5).subtract(position(b, gameTime - 0.5));
    }

    /** Top cruise speed, blocks per tick. */
    public static final double CRUISE_TOP = 24;

    /** Spin angle about the body's local +Y (up), radians. A moon without its own day is locked to
     *  its orbital angle. */
    public static float spin(Body b, double gameTime) {
        double a;
        if (b.isMoon() && b.dayTicks == 0) { // tidally locked: spin IS the orbital angle
            a = b.phase + gameTime / period(b) * Math.PI * 2;
            // The angle is negated, and because % keeps the sign, it stays within (-2π, 2π) rather
            // than being normalised to [0, 2π).
            return (float) -(a % (Math.PI * 2));
        } else if (b.dayTicks == 0) return 0;
        a = gameTime / b.dayTicks;
        // The fraction is kept before scaling so large game times don't lose float precision; a
        // negative dayTicks turns it the other way.
        a -= Math.floor(a);
        return (float) (a * Math.PI * 2);
    }

    /** Axial tilt (radians). Constant in time. */
    public static double tilt(Body b) {
        return b.tilt;
    }

    /** The body's orientation: tilt, then spin. */
    public static Quaternionf rotation(Body b, double gameTime) {
        return new Quaternionf().rotateX((float) b.tilt).rotateY(spin(b, gameTime));
    }

    /** Visual body radius. */
    public static double size(Body b) {
        return b.size;
    }

    // ── frames & atmospheres ────────────────────────────────────────────────

    /**
     * Where the atmosphere ends (blocks from centre): the override if set, 0 for hidden bodies,
     * otherwise derived from the body's size.
     */
    public static double atmosphere(Body b) {
        if (b.atmosphereOverride > 0) return b.atmosphereOverride;
        if (b.hidden()) return 0;
        // √3/2 is half a cube's space diagonal, so the atmosphere reaches past the corners of a
        // cube of edge size.
        double corner = b.size * 0.8660254037844386; // hull circumradius — reached at the corners
        if (b.isSun()) return corner + 400;
        return switch (b) {
            case EARTH -> 1_420;
            // Jupiter gets 3,118 + 540 = 3,658 blocks.
            default -> corner + Math.max(20, b.size * 0.15);
        };
    }

    /** The ring's outer reach from centre (blocks), 0 if no ring. */
    public static double ringOuter(Body b) {
        return b.hasRing() ? b.size * 1.55 : 0;
    }

    /** A body's sphere-of-influence radius (blocks); stars have none (0). Tuned per body, otherwise
     *  a multiple of its size but always beyond its {@link #atmosphere}. */
    public static double soi(Body b) {
        if (b.isSun()) return 0;
        return switch (b) {
            case JUPITER, SATURN -> 15_000;
            case MERCURY -> 1_800;
            case MARS -> 2_700;
            case NEPTUNE -> 6_000;
            case VENUS -> 3_200;
            case EARTH -> 5_600;
            case MOON -> 1_100;
            case URANUS -> 7_000;
            case TITAN -> 3_000;
            case MUSPEL, NIDAVELLIR -> 2_600;
            case ASGARD -> 6_500;
            case JOTUNHEIM, SVARTALFHEIM -> 3_200;
            case MORAG -> 3_500;
            case VORMIR -> 3_000;
            case HALCYON -> 5_000;
            case KNOWHERE -> 2_400;
            // The atmosphere+40 floor keeps the sphere of influence outside the atmosphere for
            // bodies without a tuned value.
            default -> Math.max(b.size * (b.isMoon() ? 2.0 : 3.0), atmosphere(b) + 40);
        };
    }

    /** The body with the smallest sphere of influence containing {@code pos}, or null. */
    public static Body frame(Vec3 pos, double gameTime) {
        Body best = null;
        double bestR = Double.MAX_VALUE;
        for (Body b : ALL) {
            double r = soi(b);
            // Skipping radii at or above the current best means the smallest containing sphere
            // wins, and on equal radii the earlier constant does.
            if (r <= 0 || r >= bestR) continue;
            boolean inside = pos.distanceToSqr(position(b, gameTime)) < r * r;
            if (inside) { best = b; bestR = r; }
        }
        return best;
    }

    /** The visible body whose atmosphere is nearest to {@code pos}; the local galaxy's star if none
     *  is closer. Hidden bodies are skipped. */
    public static Body nearest(Vec3 pos, double gameTime) {
        Body best = Galaxy.at(pos).star();
        double bestD = Double.MAX_VALUE;
        for (Body b : ALL) {
            if (b.hidden()) continue;
            // Distance is measured to the atmosphere shell, so it goes negative inside; a large
            // body can win over a nearer small one.
            double d = pos.distanceTo(position(b, gameTime)) - atmosphere(b);
            if (d < bestD) { bestD = d; best = b; }
        }
        return best;
    }

    /** The first body (in declaration order) whose atmosphere contains {@code pos}, or null. */
    public static Body inside(Vec3 pos, double gameTime) {
        for (Body b : ALL) {
            double r = atmosphere(b);
            // Hidden bodies have atmosphere 0 and are skipped here.
            if (r <= 0) continue;
            if (pos.distanceToSqr(position(b, gameTime)) < r * r) return b;
        }
        return null;
    }

    /** Unit vector from {@code b} toward its galaxy's star; straight up when {@code b} sits on it. */
    public static Vec3 sunDirection(Body b, double gameTime) {
        Vec3 p = position(b, gameTime).subtract(b.galaxy.origin());
        double l = p.length();
        // A star sits at its own origin; this guards the division by zero.
        if (l < 1e-6) return new Vec3(0, 1, 0);
        return p.scale(-1 / l);
    }

    /** All bodies. */
    public static Body[] bodies() {
        // Returns a copy so callers cannot reorder the shared array.
        return ALL.clone();
    }

    /** The selectable bodies of one galaxy — hidden bodies excluded. */
    public static Body[] bodies(Galaxy g) {
        return Arrays.stream(ALL)
                .filter(b -> b.galaxy == g && !b.hidden())
                .toArray(Body[]::new);
    }

    /** Cruise speed (blocks/tick) for a hop: 9 up to 4,000 blocks, then rising linearly with
     *  distance, capped at {@link #CRUISE_TOP}. */
    public static double cruiseSpeed(double distance) {
        // 20,000 blocks gives 9 + 8 = 17; the top speed of 24 is reached from 34,000 blocks on.
        return Math.max(9, Math.min(CRUISE_TOP, 9 + (distance - 4_000) / 2_000));
    }

    /** Belt radii from the sun, in blocks. */
    public static final double BELT_INNER = 41_000, BELT_OUTER = 50_000;
    public static final double BELT_HALF_THICKNESS = 900;

    // ── Knowhere ────────────────────────────────────────────────────────────
    public static final double KNOWHERE_SCALE = 5.0;
    /** The construct's shell radius (blocks). */
    public static final double KNOWHERE_SHELL = 1_300;

    /** The construct's centre in its own world. */
    public static final double[] KNOWHERE_CENTRE = {0.5, 131, 5.5};

    /**
     * The belt's angle about the sun: it turns with the orbital period of its mid radius.
     */
    public static double beltAngle(double gameTime) {
        double mid = (BELT_INNER + BELT_OUTER) / 2;
        // Mid radius 45,500 gives a period of about 1.716 million ticks.
        double period = EARTH_YEAR * Math.pow(mid / Body.EARTH.orbitRadius, 1.5);
        double turns = gameTime / period;
        // The angle is reduced to whole turns first, so it stays in [0, 2π) and keeps precision at
        // large game times.
        return (turns - Math.floor(turns)) * Math.PI * 2;
    }
}
