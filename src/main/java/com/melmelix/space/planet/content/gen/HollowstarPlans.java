package com.melmelix.space.planet.content.gen;

import com.melmelix.space.planet.gen.PBody;

/**
 * The Hollowstar vault on Callisto: a floating quartz island with tiered
 * terraces, a central spire with an observatory, a ring of houses, six halls,
 * three satellite islets joined by bridges, and drifting rock shards.
 */
public final class HollowstarPlans {
    private HollowstarPlans() {}

    public static final int B = 100;            // base deck y

    public static final int GATE_V = 50;
    public static final int ARRIVE_V = 47;

    public static final Poi POI = new Poi(
            "hollowstar", PBody.CALLISTO,
            Poi.Kind.VAULT, Poi.Theme.CALLISTO,
            0, 0, B, 0, 0);

    private static Plan plan;

    /**
     * Built lazily on first call and cached; synchronized so concurrent first callers share one
     * Plan rather than each building their own.
     */
    public static synchronized Plan plan() {
        if (plan == null) plan = build();
        return plan;
    }

    // -- palette ------------------------------------------------------------

    static final CMat FLOOR = CMat.QUARTZ_BRICKS;
    static final CMat FLOOR2 = CMat.SMOOTH_QUARTZ;
    static final CMat PATH = CMat.DARK_PRISMARINE;
    static final CMat WALL = CMat.SMOOTH_QUARTZ;
    static final CMat WALL2 = CMat.CALCITE;
    static final CMat POST = CMat.QUARTZ_PILLAR;
    static final CMat TRIM = CMat.PURPUR;
    static final CMat TRIM2 = CMat.PURPUR_PILLAR;
    static final CMat ROCK = CMat.CALCITE;
    static final CMat ROCK2 = CMat.DEEPSLATE;
    static final CMat LIGHT = CMat.SEA_LANTERN;
    static final CMat ROD = CMat.END_ROD;
    static final CMat GLOW = CMat.PEARL_LIGHT;
    static final CMat GEM = CMat.AMETHYST;
    static final CMat GEM2 = CMat.AMETHYST_CLUSTER;

    /**
     * Bounds are u and v in -104..104 and y from B-48 to B+72; the shards reach radius 100 plus
     * their own radius, and the spire tip reaches B+68.
     */
    static Plan build() {
        Plan.Builder b = new Plan.Builder(POI,
                -104, 104, B - 48, B + 72, -104, 104);

        // Order matters: later steps overwrite earlier blocks, so the ramps and avenue cut into
        // the finished disc and the spire, houses and halls stand on the final ground.
        island(b);      // carved island disc with rocky underside
        terraces(b);    // tier rims, ramps and their lamps
        avenue(b);      // avenue to the gate, ring paths, lamp rings
        gate(b);        // the gate arch
        spire(b);       // central spire with the observatory
        houses(b);      // outer ring of houses
        halls(b);       // halls on the middle tier
        islets(b);      // three satellite islets and their bridges
        shards(b);      // free-floating rock outside the disc

        b.mark(Plan.Type.ENTRY, 0, B + 11, 0, 60);
        return b.build();
    }

    // -- helpers ------------------------------------------------------------

    /** Deterministic hash of (u,v) for this POI — roughness and rock detail. */
    static double hashAt(int u, int v) {
        return Plans.hash(POI, u, v);
    }

    /** Ground tier at radius {@code d}: 0 = outer plain, 1 = middle, 2 = inner court. */
    static int tier(double d) {
        // Boundaries are inclusive: d = 22 is still the inner court and d = 40 is still the middle
        // tier.
        return d <= 22 ? 2 : d <= 40 ? 1 : 0;
    }

    static int top(double d) {
        // Each tier is 5 blocks higher: B, B+5, B+10.
        return B + 5 * tier(d);
    }

    /** The carved disc: up to 40 deep with a rocky underside; gems crust the bellies. */
    static void island(Plan.Builder b) {
        for (int u = -60; u <= 60; u++) for (int v = -60; v <= 60; v++) {
            double d = Math.hypot(u, v);
            if (d > 58) continue;
            int top = top(d);
            double rough = hashAt(u, v) * 3.0;
            // Depth tapers from 40 at the center to 0 at the edge (d = 58), less up to 3 of noise;
            // at d = 29 the bottom is about B-20.
            int bottom = (int) (B - 40 * (1 - d / 58) - rough);
            for (int y = bottom; y <= top; y++) {
                CMat m;
                if (y == top) {
                    boolean edge = d > 56
                            || (Math.abs(d - 40) < 0.6 && tier(d) == 1)
                            || (Math.abs(d - 22) < 0.6 && tier(d) == 2);
                    m = edge ? TRIM : (Math.floorMod(u + v, 5) == 0 ? FLOOR2 : FLOOR);
                } else if (y > top - 2) {
                    m = WALL;                       // exposed shell
                } else {
                    m = hashAt(u * 3 + y, v * 7) < 0.6 ? ROCK : ROCK2;
                }
                b.set(u, y, v, m);
            }
            // Amethyst crusts the exposed bellies of the disc.
            if (bottom > B - 40 && hashAt(u * 5, v * 3 + 1) < 0.08) {
                b.set(u, bottom - 1, v, GEM2);
            }
        }
    }

    /** Tier rims, the ramps up to the middle and inner tiers, and their lamps. */
    static void terraces(Plan.Builder b) {
        for (int u = -60; u <= 60; u++) for (int v = -60; v <= 60; v++) {
            double d = Math.hypot(u, v);
            if (d > 58) continue;
            double ang = Math.atan2(v, u);
            // The sine of twice the angle is near zero only near 0, 90, 180 and 270 degrees, so
            // this keeps a band clear along each of the four ramp axes.
            boolean quarter = Math.abs(Math.sin(ang * 2)) < 0.11;  // clear along the ramp axes
            int t = tier(d);
            // Outer ring wall: purpur toothing with breaks.
            if (t == 0 && d > 56 && d <= 57 && !quarter) {
                if (Math.floorMod((int) Math.round(ang * 9), 3) != 0) b.set(u, B + 1, v, TRIM);
            }
            if (quarter) continue;
            if (t == 1 && d > 39 && d <= 40) {
                b.set(u, B + 6, v, Math.floorMod((int) Math.round(ang * 12), 2) == 0
                        ? TRIM : CMat.AIR);
            }
            if (t == 2 && d > 21 && d <= 22) {
                b.set(u, B + 11, v, Math.floorMod((int) Math.round(ang * 12), 2) == 0
                        ? TRIM : CMat.AIR);
            }
        }
        // Two ramps per quarter: middle tier edge at r=40, inner at r=22.
        for (int q = 0; q < 4; q++) {
            for (int r = 1; r <= 2; r++) {
                int r0 = r == 1 ? 40 : 22;
                int base = B + 5 * (r == 1 ? 0 : 1);   // level below the rim
                for (int i = 0; i < 7; i++) {
                    // Seven steps climb 5 blocks; (i*5+3)/7 gives 0,1,2,2,3,4,4, so the last step
                    // sits one below the upper tier top at base+5.
                    int y = base + ((i * 5 + 3) / 7);
                    // The run covers radii r0+1 down to r0-5, so it starts outside the rim and
                    // ends inside the higher tier.
                    int rr = r0 + 1 - i;                 // climb inward toward the court
                    for (int w = -2; w <= 2; w++) {
                        int[] uv = radial(q, rr, w);
                        b.set(uv[0], y, uv[1], Math.abs(w) == 2 ? TRIM : PATH);
                        // Clears everything above each step up to base+6, cutting the slot through
                        // the tier rim and its purpur teeth.
                        for (int yy = y + 1; yy <= base + 6; yy++) b.set(uv[0], yy, uv[1], CMat.AIR);
                    }
                }
                // Quartz-post lamps flanking the ramp at its top.
                int[] l = radial(q, r0 - 7, 3);
                int[] m = radial(q, r0 - 7, -3);
                lamp(b, l[0], base + 5, l[1]);
                lamp(b, m[0], base + 5, m[1]);
            }
        }
    }

    /** (radial r, lateral w) → block coords for quarter {@code q}. */
    static int[] radial(int q, int r, int w) {
        return switch (q & 3) {
            case 0 -> new int[]{r, w};
            case 1 -> new int[]{-w, r};
            case 2 -> new int[]{-r, -w};
            default -> new int[]{w, -r};
        };
    }

    /** End-rod lamp standard up to {@code y+3} over the top block {@code y}. */
    static void lamp(Plan.Builder b, int u, int y, int v) {
        b.set(u, y + 1, v, POST);
        b.set(u, y + 2, v, POST);
        b.set(u, y + 3, v, ROD);
    }

    /** The avenue to the gate, the two ring paths, and the lamp rings. */
    static void avenue(Plan.Builder b) {
        // Avenue: 5 wide, with a gap across the middle tier rim.
        for (int v = 23; v <= 58; v++) {
            // v 35..41 straddles the middle rim at radius 40, where the tier step would break the
            // flat path, so the avenue leaves a gap there.
            if (v >= 35 && v <= 41) continue;               // ramp region at the tier rim
            for (int u = -2; u <= 2; u++) {
                double d = Math.hypot(u, v);
                b.set(u, top(d), v, Math.abs(u) == 2 ? FLOOR2 : PATH);
            }
            // Lamps every 6 blocks, phase-shifted by 3 past the rim; v = 36 and 39 fall in the
            // skipped band, so they are never reached.
            if (v % 6 == 0 && v < 40 || v % 6 == 3 && v > 40) {   // lamp walk
                lamp(b, -4, top(Math.hypot(4, v)), v);
                lamp(b, 4, top(Math.hypot(4, v)), v);
            }
        }
        // Ring paths at radii 48 and 31.
        for (int u = -60; u <= 60; u++) for (int v = -60; v <= 60; v++) {
            double d = Math.hypot(u, v);
            if (Math.abs(d - 48) < 1.2 || Math.abs(d - 31) < 1.2) b.set(u, top(d), v, PATH);
        }
        // Lamp rings along the ring paths.
        for (int a = 0; a < 24; a++) {
            // The half-step offset keeps lamps off the 0, 90, 180 and 270 degree ramp axes.
            double ang = a * Math.PI / 12 + Math.PI / 24;   // half-step offset
            // Radius 50.5 puts the lamps just outside the ring path at 48 (width 1.2), on the
            // outer plain at B.
            lamp(b, (int) Math.round(50.5 * Math.cos(ang)), B, (int) Math.round(50.5 * Math.sin(ang)));
            if (a % 2 == 0) {                                    // inner ring, every other step
                lamp(b, (int) Math.round(33.5 * Math.cos(ang)), B + 5,
                        (int) Math.round(33.5 * Math.sin(ang)));
            }
        }
    }

    /** The gate arch with its apron and flanking standards. */
    static void gate(Plan.Builder b) {
        // Foyer apron.
        for (int u = -3; u <= 3; u++) for (int dv = 0; dv <= 2; dv++) {
            b.set(u, B, ARRIVE_V + dv, Math.floorMod(u + dv, 2) == 0 ? TRIM : PATH);
        }
        for (int u = -3; u <= 3; u++) b.set(u, B, GATE_V, TRIM);
        // The arch.
        for (int u = -3; u <= 3; u++) for (int y = B + 1; y <= B + 6; y++) {
            boolean frame = Math.abs(u) == 2 || y == B + 1 || y == B + 6;
            if (Math.abs(u) <= 2) {
                if (frame) b.set(u, y, GATE_V, Math.abs(u) == 2 && y == B + 6 ? GEM2 : GEM);
                else b.set(u, y, GATE_V + 1, CMat.CRYING_OBSIDIAN);
            }
        }
        b.set(0, B + 4, GATE_V + 1, LIGHT);
        b.set(0, B + 7, GATE_V, ROD);
        // Flank standards.
        for (int y = B + 1; y <= B + 7; y++) {
            b.set(-4, y, GATE_V, TRIM2);
            b.set(4, y, GATE_V, TRIM2);
        }
        b.set(-4, B + 8, GATE_V, ROD);
        b.set(4, B + 8, GATE_V, ROD);
        b.mark(Plan.Type.GATE, 0, B + 2, GATE_V, 1);
        b.mark(Plan.Type.LORE, 0, B + 1, 44, 0);
    }

    /** Central spire: tapered shaft, observatory with chests, spiral climb and crown. */
    static void spire(Plan.Builder b) {
        int y0 = B + 10, obs = B + 46;
        // Tapered shaft.
        for (int y = y0 + 1; y <= B + 64; y++) {
            // Radius by height: base 7, then 5.5 up to the observatory, 7.5 for the observatory
            // shell, 3.5 above it, and 1.5 for the needle.
            double r = y < B + 30 ? 7 : y < obs ? 5.5 : y <= obs + 7 ? 7.5 : y < B + 62 ? 3.5 : 1.5;
            for (int u = -8; u <= 8; u++) for (int v = -8; v <= 8; v++) {
                double d = Math.hypot(u, v);
                if (d > r) continue;
                boolean skin = d > r - 1;
                // Below the observatory a 2-wide core stays open for the spiral climb; the
                // observatory interior is cleared for its 6 levels.
                boolean hollow = (y > obs && y <= obs + 6 && d < r - 1) || (y <= obs && d < 2);
                if (hollow) { b.set(u, y, v, CMat.AIR); continue; }
                if (skin) {
                    boolean band = y % 8 == 0;
                    boolean window = (y - y0) % 8 == 4 && Math.floorMod((int) Math.round(Math.atan2(v, u) * 4), 2) == 0 && d > r - 1;
                    b.set(u, y, v, band ? TRIM : (window ? CMat.LIGHT_BLUE_GLASS : WALL));
                } else {
                    b.set(u, y, v, WALL2);
                }
            }
        }
        // Observatory: glass band, patterned floor.
        for (int u = -7; u <= 7; u++) for (int v = -7; v <= 7; v++) {
            double d = Math.hypot(u, v);
            if (d <= 7.5 && d > 6.5) for (int y = obs + 2; y <= obs + 4; y++)
                b.set(u, y, v, CMat.LIGHT_BLUE_GLASS);
            if (d <= 6.5) b.set(u, obs, v, Math.floorMod(u + v, 3) == 0 ? TRIM : FLOOR2);
        }
        // Hoard chest on the observatory floor.
        b.set(0, obs + 1, 4, CMat.CHEST_N);
        b.mark(Plan.Type.CHEST, 0, obs + 1, 4, Plan.Loot.VAULT_HOARD.ordinal());
        // Side chests in the ring.
        b.set(-4, obs + 1, 0, CMat.CHEST_E);
        b.mark(Plan.Type.CHEST, -4, obs + 1, 0, Plan.Loot.VAULT_HOARD.ordinal());
        b.set(4, obs + 1, 0, CMat.CHEST_W);
        b.mark(Plan.Type.CHEST, 4, obs + 1, 0, Plan.Loot.VAULT_HOARD.ordinal());
        // Gem plinth + lore, light under the observatory ceiling.
        b.set(0, obs + 1, -3, GEM);
        b.set(0, obs + 2, -3, GEM2);
        b.mark(Plan.Type.LORE, 0, obs + 1, -2, 5);
        b.set(0, obs + 7, 0, GLOW);
        // Internal climb to the observatory.
        Plans.spiral(b, 0, 0, y0, obs, FLOOR2, TRIM2, ROD);
        // Doorway through the shaft base.
        b.carve(-1, 1, y0 + 1, y0 + 3, 2, 7);
        b.set(0, y0 + 4, 7, ROD);   // light over the doorway
        // Star crown at the tip.
        for (int a = 0; a < 8; a++) {
            double ang = a * Math.PI / 4;
            int u = (int) Math.round(3 * Math.cos(ang)), v = (int) Math.round(3 * Math.sin(ang));
            b.set(u, B + 63, v, ROD);
            b.set(u, B + 62, v, GEM);
        }
        for (int y = B + 64; y <= B + 68; y++) b.set(0, y, 0, y == B + 68 ? GLOW : (y % 2 == 0 ? GEM : ROD));
        // Quartz-post lamps ringing the spire base.
        for (int q = 0; q < 4; q++) {
            int[] uv = radial(q, 12, 0);
            lamp(b, uv[0], B + 10, uv[1]);
            // This adds the diagonal-free partner lamp: for quarter 0 (12,0) it puts one at
            // (0,12), so each axis gets two lamps.
            lamp(b, uv[0] == 0 ? 12 : 0, B + 10, uv[1] == 0 ? 12 : 0);
        }
    }

    /** Houses in one ring at radius 50 on the outer plain, facing the center. */
    static void houses(Plan.Builder b) {
        for (int i = 0; i < 12; i++) {
            // Index 3 is 90 degrees, the +v direction where the avenue runs, so that house is
            // skipped.
            if (i == 3) continue;                                   // avenue corridor
            double ang = i * Math.PI / 6;
            int cu = (int) Math.round(50 * Math.cos(ang)), cv = (int) Math.round(50 * Math.sin(ang));
            int floors = (i % 3 == 0) ? 2 : 1;
            house(b, cu, B, cv, 3, floors, ang + Math.PI, i);
        }
    }

    /** Six halls on the middle tier, between the ramp axes. */
    static void halls(Plan.Builder b) {
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3 + Math.PI / 12;
            int cu = (int) Math.round(31.5 * Math.cos(ang)), cv = (int) Math.round(31.5 * Math.sin(ang));
            house(b, cu, B + 5, cv, 4, 1, ang + Math.PI, 20 + i);
        }
    }

    /**
     * Quartz house. Floor at {@code y} and up.
     * {@code hs} half-size; the door side faces along {@code face}.
     * Ids with {@code id % 4 == 1} get a chest, ids 6/22 get lore.
     */
    static void house(Plan.Builder b, int cu, int y, int cv, int hs, int floors, double face, int id) {
        int h = floors * 4;                                  // 4-block floor pitch
        double c = Math.cos(face), sn = Math.sin(face);
        // Snaps the facing direction to one axis: du or dv is ±1 and the other 0, and ties go to
        // u.
        int du = Math.abs(c) >= Math.abs(sn) ? (c > 0 ? 1 : -1) : 0;
        int dv = du == 0 ? (sn > 0 ? 1 : -1) : 0;
        for (int u = -hs; u <= hs; u++) for (int v = -hs; v <= hs; v++) {
            boolean edge = Math.abs(u) == hs || Math.abs(v) == hs;
            boolean corner = Math.abs(u) == hs && Math.abs(v) == hs;
            boolean mid = Math.abs(u) == hs ? Math.abs(v) <= 1 : Math.abs(u) <= 1;
            // The door is the single edge cell at the midpoint of the side facing the center.
            boolean door = u == du * hs && v == dv * hs;
            b.set(cu + u, y, cv + v, edge ? TRIM : FLOOR2);
            for (int k = 1; k <= h; k++) {
                CMat m = CMat.AIR;
                if (edge) {
                    if (corner) m = TRIM2;
                    else if (door && k <= 2) m = CMat.AIR;
                    else if (mid && (k % 4) >= 2 && !door) m = CMat.LIGHT_BLUE_GLASS;
                    else m = k % 4 == 0 ? TRIM : WALL;
                } else if (k % 4 == 0 && k < h) {
                    m = FLOOR;                                  // upper floor
                }
                b.set(cu + u, y + k, cv + v, m);
            }
            b.set(cu + u, y + h + 1, cv + v, edge ? CMat.PURPUR_SLAB : WALL2);
        }
        for (int k = 1; k <= floors; k++) b.set(cu, y + k * 4, cv, LIGHT);   // ceiling lanterns
        if (floors > 1) {                                       // ladder in the inner corner
            for (int k = 1; k <= h - 3; k++) b.set(cu - hs + 1, y + k, cv - hs + 1, CMat.LADDER_S);
            // The ladder stops at h-3 so it passes the upper floor; this line puts a ladder into
            // the floor block at y+4 to open the way up.
            b.set(cu - hs + 1, y + 4, cv - hs + 1, CMat.LADDER_S);   // ladder through the upper floor
        }
        // Ids 1, 5, 9 (houses) and 21, 25 (halls) get caches, offset one block from the center
        // toward the back.
        if ((id % 4) == 1) {   // cache beside the center
            b.set(cu - du, y + 1, cv - dv, CMat.CHEST_N);
            b.mark(Plan.Type.CHEST, cu - du, y + 1, cv - dv, Plan.Loot.VAULT_CACHE.ordinal());
        }
        if (id == 6 || id == 22) {
            b.mark(Plan.Type.LORE, cu, y + 1, cv, id == 6 ? 1 : 2);
        }
    }

    /** Three satellite islets, each joined to the island by a bridge. */
    static void islets(Plan.Builder b) {
        islet(b, 0, 78, -38, +2, 0);    // glass-roofed islet
        islet(b, 1, 78, 142, -6, 1);    // pillared islet with sentries, lower
        islet(b, 2, 78, 262, +8, 6);    // domed islet, higher
    }

    /** A small disc + ramp bridge from the island rim at angle {@code deg}; {@code which} picks its kit. */
    static void islet(Plan.Builder b, int which, int dist, int deg, int dy, int lore) {
        double ang = Math.toRadians(deg);
        int cu = (int) Math.round(dist * Math.cos(ang)), cv = (int) Math.round(dist * Math.sin(ang));
        int top = B + dy;
        // The small carved disc (radius 10) with the same rocky underside.
        for (int u = -11; u <= 11; u++) for (int v = -11; v <= 11; v++) {
            double d = Math.hypot(u, v);
            if (d > 10) continue;
            int bottom = (int) (top - 14 * (1 - d / 10) - hashAt(u + 50, v) * 2);
            for (int y = bottom; y <= top; y++) {
                CMat m;
                if (y == top) m = d > 9 ? TRIM : (Math.floorMod(u + v, 4) == 0 ? FLOOR2 : FLOOR);
                else if (y > top - 2) m = WALL;
                else m = hashAt(u, v + y) < 0.6 ? ROCK : ROCK2;
                b.set(cu + u, y, cv + v, m);
            }
        }
        // The bridge: lamp-lit deck ramping from the rim to the disc.
        int steps = dist - 10 - 57;  // from the island rim to the disc edge
        for (int i = 0; i <= steps; i++) {
            double r = 57 + i;
            // Height rises linearly with i and reaches exactly B+dy at i == steps; for example dy
            // -6 over 11 steps gives -3 at i = 5 (-30/11 rounds to -3), so the deck lands on the
            // islet top.
            int y = B + (int) Math.round((double) (dy * i) / steps);    // ramp onto the islet
            for (int w = -1; w <= 1; w++) {
                int u = (int) Math.round(r * Math.cos(ang) - w * Math.sin(ang));
                int v = (int) Math.round(r * Math.sin(ang) + w * Math.cos(ang));
                b.set(u, y, v, w == 0 ? PATH : FLOOR2);
                b.set(u, y - 1, v, WALL2);
                if (i % 4 == 0 && w != 0) { b.set(u, y + 1, v, TRIM2); if (i % 8 == 0) b.set(u, y + 2, v, ROD); }
            }
        }
        switch (which) {
            case 0 -> {   // glass roof over a lit pit, a hoard chest
                for (int u = -4; u <= 4; u++) for (int v = -4; v <= 4; v++) {
                    double d = Math.hypot(u, v);
                    if (d <= 4) { b.set(cu + u, top, cv + v, CMat.LIGHT_BLUE_GLASS);
                        b.set(cu + u, top - 1, cv + v, d < 2.5 ? LIGHT : GLOW); }
                    else if (d <= 5) b.set(cu + u, top + 1, cv + v, TRIM);
                }
                b.set(cu + 7, top + 1, cv, CMat.CHEST_W);
                b.mark(Plan.Type.CHEST, cu + 7, top + 1, cv, Plan.Loot.VAULT_HOARD.ordinal());
                b.mark(Plan.Type.LORE, cu, top + 1, cv + 6, 3);
            }
            case 1 -> {   // pillar ring guarded by sentries
                for (int a = 0; a < 5; a++) {   // five purpur pillars of varying height
                    double aa = a * Math.PI * 2 / 5;
                    int u = cu + (int) Math.round(6 * Math.cos(aa)), v = cv + (int) Math.round(6 * Math.sin(aa));
                    int hh = 2 + a % 3;
                    b.fill(u, u, top + 1, top + hh, v, v, TRIM2);
                }
                b.mark(Plan.Type.SENTRY, cu + 3, top + 1, cv, 0);
                b.mark(Plan.Type.SENTRY, cu - 2, top + 1, cv + 3, 0);
                b.mark(Plan.Type.SENTRY, cu - 2, top + 1, cv - 3, 0);
                b.set(cu, top + 1, cv, CMat.CHEST_N);
                b.mark(Plan.Type.CHEST, cu, top + 1, cv, Plan.Loot.VAULT_HOARD.ordinal());
                b.mark(Plan.Type.LORE, cu, top + 1, cv - 7, 4);
            }
            default -> {   // domed pavilion around a gem post
                for (int u = -6; u <= 6; u++) for (int v = -6; v <= 6; v++) {
                    double d = Math.hypot(u, v);
                    if (d > 6) continue;
                    // Dome height follows a sphere of radius 6: height 6 at the center and 0 at
                    // the rim, placed above the 4-block wall.
                    int hh = (int) Math.round(Math.sqrt(36 - d * d));   // dome up
                    if (d > 5) b.fill(cu + u, cu + u, top + 1, top + 4, cv + v, cv + v,
                            Math.floorMod((int) Math.round(Math.atan2(v, u) * 3), 2) == 0 ? TRIM2 : CMat.AIR);  // windows
                    b.set(cu + u, top + 4 + hh, cv + v, d > 2 ? WALL : GLOW);
                }
                b.set(cu, top + 1, cv, TRIM);
                b.set(cu, top + 2, cv, GEM);
                b.set(cu, top + 3, cv, GEM2);
                b.set(cu + 3, top + 1, cv + 3, CMat.CHEST_N);
                b.mark(Plan.Type.CHEST, cu + 3, top + 1, cv + 3, Plan.Loot.VAULT_HOARD.ordinal());
                b.mark(Plan.Type.LORE, cu, top + 1, cv + 2, lore);
            }
        }
    }

    /** Free-floating rock ellipsoids outside the carved disc. */
    static void shards(Plan.Builder b) {
        for (int i = 0; i < 26; i++) {
            double ang = hashAt(i, 1) * Math.PI * 2;
            double dist = 66 + hashAt(i, 2) * 34;             // 66..100 off center
            int cu = (int) Math.round(dist * Math.cos(ang)), cv = (int) Math.round(dist * Math.sin(ang));
            int cy = B - 28 + (int) (hashAt(i, 3) * 80);      // -28..+52 around the deck plane
            double ru = 2 + hashAt(i, 4) * 3, rv = 2 + hashAt(i, 5) * 3, ry = 1.5 + hashAt(i, 6) * 2.5;
            // Skips only shards near enough the disc to overlap; distances start at 66, so this
            // mainly catches rounding and large radii.
            if (Math.hypot(cu, cv) < 64 && cy > B - 45 && cy < B + 12) continue;   // would touch the disc
            for (int u = (int) -ru; u <= ru; u++) for (int v = (int) -rv; v <= rv; v++) for (int y = (int) -ry; y <= ry; y++) {
                double e = (u * u) / (ru * ru) + (v * v) / (rv * rv) + (y * y) / (ry * ry);
                if (e <= 1) b.set(cu + u, cy + y, cv + v, e > 0.6 && hashAt(u + i, v * 3 + y) < 0.5 ? ROCK : ROCK2);
            }
            if (hashAt(i, 7) < 0.5) b.set(cu, cy + (int) ry + 1, cv, GEM2);
        }
    }
}
