package com.melmelix.world.wakanda.city.gen;

import java.util.ArrayList;
import java.util.List;

/**
 * The city's landmark set: the palace, the Hall of Kings, the Gate, the gilded Metro tower, the
 * Innovation campus ring with its tower, the Market, the Amphitheatre, the Barracks, the Memorial and
 * two Fountain variants (the panther totem and a plain basin ring). Zone landmarks are built from
 * {@code local(lx,ly,lz)} relative to the zone's ground origin.
 */
final class Landmarks {

    private Landmarks() {}

    static List<CPiece> build(CityPlan p) {
        List<CPiece> out = new ArrayList<>();
        out.add(new Palace(p));
        for (CityPlan.Zone z : p.zones) {
            switch (z.kind()) {
                case PLAZA -> { out.add(new Fountain(p, z, true)); }
                case GATE -> out.add(new Gate(p, z));
                // Metro: a gilded tower plus the plain basin ring around it.
                case CIVIC -> { int y = p.groundY((int) z.x(), (int) z.z());
                    Style st = Style.of(CityPlan.District.METRO, CityPlan.Family.TOWER, p.seed + 17);
                    out.add(new Tower(z.x(), z.z(), 38, y, 200, gilded(st), p.seed + 17, 2, null,
                            Tower.Profile.VASE, Tower.Crown.FINS, null));
                    out.add(new Fountain(p, z, false)); }
                case MEMORIAL -> { out.add(new Memorial(p, z)); }
                case HALL -> { out.add(new HallOfKings(p, z)); }
                case BARRACKS -> { out.add(new Barracks(p, z)); }
                case AMPHI -> { out.add(new Amphitheatre(p, z)); }
                case MARKET -> { out.add(new Market(p, z)); }
                case CAMPUS -> { out.add(new Campus(p, z));
                    int y = p.groundY((int) z.x(), (int) z.z());
                    Style st = Style.of(CityPlan.District.INNOVATION, CityPlan.Family.TOWER, p.seed + 23);
                    out.add(new Tower(z.x(), z.z(), 26, y, 150, st, p.seed + 23, 0, null, Tower.Profile.SAIL, Tower.Crown.HALO, null)); }
                default -> { }
            }
        }
        return out;
    }

    /** A gold-accented palette for the Metro tower; only the canopy is taken from the given style. */
    static Style gilded(Style s) {
        return new Style(CMat.RAW_GOLD, CMat.COPPER, CMat.BLACKSTONE, CMat.GOLD, CMat.PANEL,
                CMat.PATTERN_GLASS, CMat.COPPER, CMat.POLISHED_DEEPSLATE, CMat.OCHRE_LIGHT, s.canopy,
                CMat.SMOOTH_STONE, 2, 2);
    }

    /** A zone-anchored landmark piece built in local space around the zone centre at ground height. */
    abstract static class ZonePiece extends CPiece {
        final int originX, originZ;
        final int groundY;
        final double radius;
        final long seed;
        ZonePiece(CityPlan p, CityPlan.Zone z, int order, int up) {
            // The bounding box pads the zone radius by 2 on each side and spans from 4 below
            // ground to {@code up} above it, so each subclass chooses {@code up} to fit its
            // tallest part (the Gate spires and pillars need 30, the Memorial apex 34).
            super(order, new CBox((int) Math.floor(z.x() - z.r() - 2), p.groundY((int) z.x(), (int) z.z()) - 4,
                    (int) Math.floor(z.z() - z.r() - 2), (int) Math.ceil(z.x() + z.r() + 2),
                    p.groundY((int) z.x(), (int) z.z()) + up, (int) Math.ceil(z.z() + z.r() + 2)));
            // The origin is rounded while the box uses floor and ceil, so local (0,0) is the
            // nearest whole block to the zone centre and the box always covers it.
            this.originX = (int) Math.round(z.x());
            this.originZ = (int) Math.round(z.z());
            this.groundY = p.groundY(originX, originZ);
            this.radius = z.r();
            // The piece seed mixes the rounded origin into the plan seed, so two zones of the same
            // kind draw different noise; e.g. origin (10,-4) adds 310-4 = 306.
            this.seed = p.seed + originX * 31L + originZ;
        }
        @Override protected CMat at(int x, int y, int z) {
            // World coordinates are shifted so ly=0 is the ground at the origin; every subclass
            // treats h==0 as the ground course and h<0 as below it.
            return local(x - originX, y - groundY, z - originZ);
        }
        abstract CMat local(int lx, int ly, int lz);
    }

    /**
     * The panther figure in local space: an ellipsoid body along x, forepaws, a head at the +lx end with
     * gold eye marks, ears, and a tail stepping down off the -lx end. Returns null outside the figure.
     */
    static CMat panther(int lx, int ly, int lz) {
        final double PLINTH_Y = 2.2;          // body centre height in local y
        // -- the body: a solid ellipsoid lying along x
        double bx = lx / 3.6, bz = lz / 1.5, by = (ly - PLINTH_Y) / 1.4;
        if (bx * bx + bz * bz + by * by <= 1.0) return CMat.BLACKSTONE;
        // -- forepaws and hind paws: short legs below the body
        if ((lx == -2 || lx == 2) && Math.abs(lz) == 1 && ly >= 0 && ly <= 1) return CMat.BLACKSTONE;
        // -- the head: a blob at the +lx end of the body
        double hx = lx - 3.8, hy = ly - (PLINTH_Y + 1.4);
        // -- the eyes: two gold marks on the head
        if (lx == 5 && Math.abs(lz) == 1 && ly == 4) return CMat.GOLD;
        // Squared terms are compared with 2.4, so the head reaches about 1.5 blocks around its
        // centre at lx=3.8, ly=3.6, and is a little narrower along z because of the 1.2 weight.
        if (hx * hx + (lz * lz * 1.2) + hy * hy <= 2.4) {
            return CMat.BLACKSTONE;
        }
        // -- a pair of ears on top of the head
        if (ly == 5 && lx == 3 && (Math.abs(lz) == 1)) return CMat.BLACKSTONE;
        // -- the tail: steps down off the -lx end of the body
        if (lz == 0 && lx <= -4 && lx >= -6) {
            // Each step outward lowers the tail by one block: lx=-4 gives ly=2, -5 gives 1, -6
            // gives 0.
            if (ly == 2 - (-4 - lx)) return CMat.BLACKSTONE;
            return null;
        }
        return null;
    }

    /**
     * Two fountain variants. {@code panther=true} is a small basin with the panther figure on a central
     * mound and a ring of braziers. {@code false} is a wide basin ring with posts, leaving the centre empty.
     */
    static final class Fountain extends ZonePiece {
        final boolean panther;
        Fountain(CityPlan p, CityPlan.Zone z, boolean panther) { super(p, z, 16, 20); this.panther = panther; }
        @Override CMat local(int dx, int h, int dz) {
            double d = Math.hypot(dx, dz);
            // Returning null here stops the plain variant from writing anything inside radius
            // 21.5, keeping the Metro tower placed at the same zone centre untouched.
            if (!panther && d < 21.5) return null;          // the plain basin leaves its centre free
            double basin = panther ? 9.0 : 26.0;
            // The rim at 22 sits just inside the 26-block basin, so the water and floor below are
            // limited to d>22 to leave this inner wall standing.
            if (!panther && d < 22.5 && h >= -1 && h <= 1)
                return h == 1 ? CMat.BLACKSTONE_SLAB : CMat.CHISELED_SANDSTONE;
            // --- the basin (both variants) ---
            if (h == 0 && d <= basin + 0.5 && d > basin - 0.5) return CMat.CHISELED_SANDSTONE;
            if (h == 1 && d <= basin + 0.5 && d > basin - 0.5) return CMat.BLACKSTONE_SLAB;
            if (h == 0 && d < basin - 0.5 && (panther || d > 22)) return CMat.WATER;
            if (h == -1 && d < basin - 0.5 && (panther || d > 22)) return CMat.SMOOTH_SANDSTONE;
            if (!panther) {
                // plain basin: a ring of lit posts outside the rim
                if (Math.abs(d - (basin + 4)) < 0.6 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 30), 9) == 0) {
                    if (h >= 1 && h <= 6) return CMat.TRIM;
                    if (h == 7) return CMat.LIGHT_STRIP;
                }
                return null;
            }
            // --- the panther variant ---
            // the central mound
            if (d <= 3.5 && h >= 0 && h <= 3)
                return h == 3 ? CMat.CHISELED_BLACKSTONE : CMat.BLACKSTONE_BRICKS;
            // The figure starts at h=4, one block above the mound top at h=3, so panther's local
            // ly=0 is the first block above the mound.
            if (h >= 4 && h <= 10) { CMat m = panther(dx, h - 4, dz); if (m != null) return m; }   // the figure on top of the mound
            // a ring of braziers with gold tops
            if (Math.abs(d - 30) < 0.6 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 30), 15) == 0) {
                // This test runs first, so the purple check for h 6 to 9 never wins and those
                // heights stay fence.
                if (h >= 1 && h <= 9) return CMat.DARK_FENCE;
                if (h >= 6 && h <= 9) return CMat.WOOL_PURPLE;
                if (h == 10) return CMat.GOLD;
            }
            // purple banners just outside the brazier ring
            if (Math.abs(d - 31) < 0.6 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 30), 15) == 0 && h >= 5 && h <= 8)
                return CMat.WOOL_PURPLE;
            return null;
        }
    }

    /** The city gate: twin pillars with a lintel, a pool with a central torch, and four corner spires. */
    static final class Gate extends ZonePiece {
        Gate(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 30); }
        @Override CMat local(int dx, int h, int dz) {
            double d = Math.hypot(dx, dz);
            // Shifting dz by 38 places the pillar band between dz=-41 and -35, outside the pool
            // and well within the 30-block up range the box allows.
            int az = dz + 38;                          // the gate stands 38 blocks toward -z
            if (Math.abs(az) <= 3) {
                int ax = Math.abs(dx);
                // twin pillars with a capital
                if (ax >= 12 && ax <= 17 && h >= 1 && h <= 24) {
                    if (h >= 22) return h == 24 ? CMat.GOLD : CMat.PANEL;
                    if (ax == 12 && h % 4 == 0) return CMat.GOLD;       // gilt bands
                    return (h + ax) % 6 == 0 ? CMat.PANEL_DARK : CMat.SMOOTH_SANDSTONE;
                }
                // the lintel spanning between the pillars
                if (ax < 12 && h >= 18 && h <= 22) {
                    if (h == 18) return ax % 3 == 0 ? CMat.LIGHT_STRIP : CMat.TRIM;
                    if (h == 22) return CMat.GOLD;
                    return (ax + h) % 4 < 2 ? CMat.PANEL : CMat.PANEL_DARK;
                }
                // rods on top of the pillars
                if (ax >= 12 && ax <= 17 && h == 25 && Math.abs(az) <= 1 && (ax == 14 || ax == 15)) return CMat.END_ROD;
                if (ax >= 4 && ax <= 9 && ax % 5 == 4 && h >= 11 && h <= 17 && az == 0) return CMat.WOOL_PURPLE;   // hanging banners
            }
            // the pool at the zone centre
            if (h == 0 && d <= 7.5 && d > 6.5) return CMat.CHISELED_SANDSTONE;
            if (h == 0 && d <= 6.5) return d < 1.5 ? CMat.GOLD : CMat.WATER;
            if (h == -1 && d <= 6.5) return CMat.SMOOTH_SANDSTONE;
            if (d < 1.2 && h >= 1 && h <= 5) return h == 5 ? CMat.OCHRE_LIGHT : CMat.TRIM;     // central torch
            // four tapering spires on the diagonals
            for (int q = 0; q < 4; q++) {
                double ang = Math.PI / 4 + q * Math.PI / 2;
                // The spires sit at radius 30 on the 45 degree diagonals, which rounds to about
                // (21,21) in each quadrant.
                int qx = (int) Math.round(Math.cos(ang) * 30), qz = (int) Math.round(Math.sin(ang) * 30);
                int ox2 = Math.abs(dx - qx), oz2 = Math.abs(dz - qz);
                // The half-width shrinks from 1.5 at h=1 to about 0.27 at h=16, so the spire is 3
                // blocks wide near the bottom and a single column at the top.
                double w = 1.6 - h / 12.0;
                if (h >= 1 && h <= 16 && ox2 <= w && oz2 <= w)
                    return h == 16 ? CMat.GOLD : (h % 5 == 0 ? CMat.PANEL : CMat.CHISELED_SANDSTONE);
                // This plinth check comes after the spire check in the same pass, so the spire
                // still wins where both apply at h=1.
                if (h == 1 && ox2 <= 2 && oz2 <= 2) return CMat.BLACKSTONE;
            }
            return null;
        }
    }

    /** A stepped square base with a tapering spire and gold apex, ringed by slabs and lantern posts. */
    static final class Memorial extends ZonePiece {
        Memorial(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 34); }
        @Override CMat local(int dx, int h, int dz) {
            double d = Math.max(Math.abs(dx), Math.abs(dz));        // square distance
            // stepped square base
            if (h >= 1 && h <= 4 && d <= 10 - (h - 1) * 2) return d > 10 - (h - 1) * 2 - 1 ? CMat.CUT_SANDSTONE : CMat.SANDSTONE;
            // candles around the foot of the spire
            if (h == 5 && d <= 2 && (Math.abs(dx) == 2 || Math.abs(dz) == 2) && (dx + dz) % 2 == 0) return CMat.CANDLE;
            // the tapering spire
            if (h >= 5 && h <= 28) {
                // The spire tapers from half-width 1.6 at h=5 to 0.5 at h=28, so it is 3 blocks
                // wide until about h=16 and a single column above that.
                double w = 1.6 - (h - 5) / 24.0 * 1.1;
                if (Math.abs(dx) <= w && Math.abs(dz) <= w) return h % 6 == 2 ? CMat.PANEL : CMat.CHISELED_SANDSTONE;
            }
            // gold apex
            if (h >= 29 && h <= 30 && dx == 0 && dz == 0) return CMat.GOLD;
            // a ring of slabs and an outer ring of lantern posts
            double rr = Math.hypot(dx, dz);
            if (h == 1 && Math.abs(rr - 20) < 0.6 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 20), 5) == 0) return CMat.SANDSTONE_SLAB;
            if (Math.abs(rr - 26) < 0.6 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 26), 8) == 0 && h >= 1 && h <= 4)
                return h == 4 ? CMat.LANTERN : CMat.MUD_WALL;
            return null;
        }
    }

    /**
     * A stone hall on a raised terrace: pier-and-window walls, a doorway on the +z face, a stepped roof,
     * columns along the side aisles, a central carpet and a dais with a throne wall at the -x end.
     */
    static final class HallOfKings extends ZonePiece {
        HallOfKings(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 26); }
        @Override CMat local(int dx, int h, int dz) {
            int ax = Math.abs(dx), az = Math.abs(dz);
            int hw = 26, hd = 14;                              // hall half-width (x) and half-depth (z)
            // Anything beyond the 3-block terrace margin is left to the terrain, because null
            // writes nothing.
            if (ax > hw + 3 || az > hd + 3) return null;
            // At the ground course only the terrace (within hw+2 and hd+2) is paved; every block
            // below the ground is filled with stone to support it.
            if (h <= 0) return h == 0 ? (ax <= hw + 2 && az <= hd + 2 ? CMat.STONE_BRICKS : null) : CMat.STONE;
            if (h == 1 && (ax == hw + 2 || az == hd + 2)) return null;   // terrace edge notch
            if (h == 1 && (ax == hw + 1 || az == hd + 1)) return CMat.STONE_BRICKS;
            // The band between the walls and the terrace edge is cleared above the terrace so the
            // hall is not buried in terrain.
            if (ax > hw || az > hd) return h <= 1 ? null : CMat.AIR;
            int hh = h - 1;                                    // height above the terrace
            boolean shell = (ax == hw || az == hd);
            int roofBase = 14;
            if (hh > roofBase) {                               // the roof steps inward
                // Each roof level steps in 3 blocks on every side; e.g. hh=16 gives step 6, so
                // only ax<=20 and az<=8 remain, and the 3-block band inside that is roof.
                int step = (hh - roofBase) * 3;
                if (ax > hw - step || az > hd - step) return CMat.AIR;
                boolean edge = (ax > hw - step - 3 || az > hd - step - 3);
                return edge ? (hh % 2 == 0 ? CMat.STONE_BRICKS : CMat.CHISELED_SANDSTONE) : null;
            }
            if (shell) {
                // the doorway in the +z wall, framed by jambs
                if (dz == hd && ax <= 2 && hh <= 7 - (ax == 2 ? 1 : 0)) return CMat.AIR;
                if (dz == hd && ax == 3 && hh <= 9) return CMat.CHISELED_SANDSTONE;       // door jambs
                // Piers and windows are spaced by position along the wall, measured in x on the
                // long walls and in z on the end walls.
                int along = az == hd ? ax : az;
                if (along % 6 == 0) return CMat.CHISELED_SANDSTONE;   // a pier
                if (along % 6 == 3 && hh >= 5 && hh <= 9) return CMat.IRON_BARS;         // barred window
                return hh == roofBase ? CMat.PANEL_DARK : CMat.STONE_BRICKS;
            }
            // --- interior ---
            if (hh == roofBase) return CMat.STONE_BRICKS;   // ceiling
            // columns along the side aisles with candles beside them, kept clear of the doorway
            if ((az == hd - 1 || az == hd - 2) && ax % 6 == 3 && ax < hw - 1 && (dz <= 0 || ax > 3)) {
                if (az == hd - 1) { if (hh <= 5) return hh == 5 ? CMat.RAW_GOLD : CMat.CHISELED_SANDSTONE; }
                else { if (hh == 1) return CMat.CANDLE; }
            }
            if (hh == 0) return null;           // leave the terrace floor
            if (hh == 1 && az <= 1 && dx > -hw + 3) return CMat.CARPET_BLACK;   // central carpet
            // the dais and throne wall at the -x end
            if (dx <= -hw + 3 && az <= 2) {
                if (hh == 1) return (az == 0 && dx == -hw + 2) ? CMat.CAMPFIRE : CMat.CHISELED_BLACKSTONE;
                if (hh >= 2 && hh <= 8 && dx == -hw + 1) return (hh >= 6 && hh <= 7 && az <= 1) ? CMat.GOLD : CMat.PANEL_DARK;
            }
            // hanging lanterns along the centre line
            if (hh == 12 && ax % 8 == 4 && az == 0) return CMat.LANTERN_HANG;
            return CMat.AIR;                // the open hall volume
        }
    }

    /**
     * A walled compound: a two-storey building on the +z side with bunks and an arms room, a sand
     * training court with archery targets on the -z side, and an outer wall with posts and a gate on +x.
     */
    static final class Barracks extends ZonePiece {
        Barracks(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 20); }
        @Override CMat local(int dx, int h, int dz) {
            int ax = Math.abs(dx), az = Math.abs(dz);
            // The compound is 4 blocks inside the zone radius, so the square wall ring sits at
            // ax==R or az==R.
            int R = (int) radius - 4;                          // compound half-size
            if (ax > R || az > R) return null;
            if (ax != R && az != R) {
                if (h == 0) {                       // ground: sand court on -z, tiles elsewhere
                    boolean court = dz < -2 && ax < R - 4 && az < R - 4;
                    return court ? CMat.SAND : CMat.DEEPSLATE_TILES;
                }
                if (dz > 2 && dz < R - 2 && ax < R - 3) {
                    // --- the building ---
                    int hx = ax, hz = dz;
                    boolean shell = hx == R - 4 || hz == 3 || hz == R - 3;
                    if (h > 9) return (h == 10 && shell && (hx + hz) % 2 == 0) ? CMat.BLACKSTONE_WALL : null;
                    if (h == 9) return CMat.DEEPSLATE_TILES;   // roof
                    if (shell) {
                        if (hz == 3 && hx % 10 == 5 && h <= 3) return CMat.AIR;   // doorways in the front wall
                        if (h >= 5 && h <= 6 && (hx + hz) % 4 == 2) return CMat.TINTED_GLASS;   // windows
                        return h == 8 ? CMat.PANEL_DARK : CMat.BLACKSTONE_BRICKS;
                    }
                    // interior partition walls with a doorway in the middle
                    if (hx % 10 == 0) return (h <= 4 && hz == (R - 3 + 3) / 2) ? CMat.AIR : CMat.POLISHED_DEEPSLATE;
                    if (h == 1) {                   // the -x end is the arms room, the rest holds bunks
                        if (dx < -R / 3) { return (hz + hx) % 3 == 0 ? CMat.SMITHING : (hz == R - 4 ? CMat.IRON_BARS : CMat.AIR); }
                        if (hz == R - 4 || hz == 4) return hx % 3 == 0 ? CMat.BARREL : CMat.WOOL_PURPLE;   // beds and barrels along the walls
                        return (hx % 4 == 0) ? CMat.CARPET_PURPLE : CMat.AIR;
                    }
                    if (h == 2 && (hz == R - 4 || hz == 4) && hx % 3 != 0 && dx >= -R / 3) return CMat.CARPET_WHITE;   // bed covers
                    if (h == 7 && hx % 5 == 2 && hz % 5 == 2) return CMat.LANTERN_HANG;
                    return CMat.AIR;
                }
                if (dz < -2) {
                    // --- the training court ---
                    if (dx % 9 == 0 && (-dz) % 9 == 4 && ax < R - 5) return h <= 2 ? CMat.HAY : (h == 3 ? CMat.TARGET : null);   // archery targets
                    if (dz == -3 && ax % 4 == 1 && h <= 2) return CMat.DARK_FENCE;   // fence along the court edge
                }
                return null;
            }
            // --- outer wall ---
            boolean gate = dx == R && az <= 3;             // the gate in the +x wall
            if (h <= 0) return CMat.BLACKSTONE;
            if (gate) return h <= 5 ? CMat.AIR : (h == 6 ? CMat.TRIM : null);
            // corner and intermediate posts
            boolean post = (ax == R && az == R) || ((ax == R || az == R) && (ax + az) % 16 == 0);
            if (post) return h <= 8 ? (h == 8 ? CMat.PEARL_LIGHT : CMat.BLACKSTONE_BRICKS) : null;
            if (h <= 5) return h == 5 ? CMat.BLACKSTONE_WALL : CMat.BLACKSTONE_BRICKS;
            if (h == 6 && (ax + az) % 3 == 0) return CMat.WOOL_PURPLE;    // purple accents on the wall top
            return null;
        }
    }

    /**
     * A round amphitheatre: a stage with a back wall on the +z side, a cleared central floor, seating
     * tiers rising outward with an aisle on -z, and a rim wall with lanterns.
     */
    static final class Amphitheatre extends ZonePiece {
        Amphitheatre(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 18); }
        @Override CMat local(int dx, int h, int dz) {
            double d = Math.hypot(dx, dz), R = radius - 4;
            if (d > R) return null;
            // --- the stage ---
            double sx = dx, sz = dz - R * 0.45, sd = Math.hypot(sx, sz);
            if (sd < 9 && dz > 0) {
                if (h <= 1) return h == 1 ? CMat.DARK_PLANKS : CMat.STONE_BRICKS;
                if (sz > 6 && h <= 10) return (Math.floorMod(dx + h, 4) < 2) ? CMat.PANEL : CMat.PANEL_DARK;   // the stage back wall
                if (h == 2 && Math.abs(sz) < 0.6 && Math.abs(dx) % 4 == 2) return CMat.LANTERN;   // stage footlights
                return CMat.AIR;
            }
            // Tiers begin 10 blocks out and are 2 blocks deep; e.g. d=15 gives t=2.5, tier 2, seat
            // height 3, and the outer half of a tier gets a full block.
            double t = (d - 10) / 2.0;
            if (t < 0) return h <= 0 ? CMat.SMOOTH_SANDSTONE : CMat.AIR;   // the cleared central floor
            int tier = (int) Math.floor(t);
            boolean gap = Math.abs(dx) <= 1 && dz < 0;     // the aisle on the -z side
            // Seats stop rising at 12, and the bowl is cleared only up to h=14, so the rim wall
            // and lanterns (up to seat+2) fit inside it.
            int seat = gap ? 0 : Math.min(tier + 1, 12);   // tiers rise outward
            if (h <= 0) return CMat.STONE;             // the foundation
            if (h < seat) return CMat.CUT_SANDSTONE;   // the riser fill below
            if (h == seat) return t - tier < 0.5 ? CMat.SANDSTONE_SLAB : CMat.CUT_SANDSTONE;   // tread
            if (d > R - 1 && h <= seat + 1 && !gap) return CMat.SANDSTONE_WALL;   // the rim wall
            if (d > R - 1 && h == seat + 2 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * R), 9) == 0)
                return CMat.LANTERN;                   // rim lanterns
            if (h <= 14) return CMat.AIR;              // clear the bowl
            return null;
        }
    }

    /**
     * A round market: a tiered thatch and copper roof on posts, a central well, four clear lanes and
     * rings of stalls with produce, candles and coloured canopies chosen per seed.
     */
    static final class Market extends ZonePiece {
        Market(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 22); }
        @Override CMat local(int dx, int h, int dz) {
            double d = Math.hypot(dx, dz), R = 26;
            if (h == 12 && d <= R && d > 4) return d > R - 1 ? CMat.COPPER : (((int) d % 6 == 0) ? CMat.COPPER_EXPOSED : CMat.THATCH);   // the market roof
            if (h == 13 && d <= R - 3 && d > 6) return ((int) d % 6 == 0) ? CMat.COPPER_EXPOSED : CMat.THATCH;   // the second roof tier
            if (h == 14 && d <= R - 9 && d > 8) return CMat.THATCH;   // the top roof tier
            // Unlike the floorMod used elsewhere, % can go negative here, so only angles whose
            // product is an exact multiple of 6 match, on either side of zero.
            if (h == 11 && d <= R && d > R - 1 && (int) Math.round(Math.atan2(dz, dx) * R) % 6 == 0)
                return CMat.LANTERN_HANG;              // lanterns under the roof edge
            // --- 8 roof posts ---
            for (int q = 0; q < 8; q++) {
                double ang = q * Math.PI / 4 + Math.PI / 8;
                int cx = (int) Math.round(Math.cos(ang) * (R - 4)), cz = (int) Math.round(Math.sin(ang) * (R - 4));
                if (Math.abs(dx - cx) <= 0 && Math.abs(dz - cz) <= 0 && h >= 1 && h < 12)
                    return h % 4 == 0 ? CMat.RAW_GOLD : CMat.COPPER;
            }
            // --- the central well ---
            if (d < 2.5) {
                if (h == 1) return d < 1.5 ? CMat.WATER : CMat.MUD_BRICKS;
                if (h <= 0 && h >= -2 && d < 1.5) return CMat.WATER;   // the well shaft
                if (h <= 0) return CMat.MUD_BRICKS;
                return h <= 3 ? CMat.AIR : null;
            }
            // --- the stall rings ---
            if (h >= 1 && h <= 3 && d > 6 && d < R + 14) {
                double ang = Math.atan2(dz, dx);
                // The term sin(4θ)*d is roughly the distance to the nearest of the lines every
                // 45°, so lanes run along the axes and the diagonals.
                double lane = Math.abs(Math.sin(ang * 4)) * d;   // lanes radiating out from the centre
                if (lane < 2.5) return h <= 3 ? CMat.AIR : null;   // keep the lanes clear for walking
                // Rings of stalls start 6 blocks out and repeat every 8 blocks; only the first 2.5
                // blocks of each ring hold stalls.
                double ringPos = (d - 6) % 8;      // position within the current stall ring
                if (ringPos < 2.5) {
                    // The stall id buckets the arc length (about 5 blocks) and the ring index, so
                    // every block of one stall hashes to the same canopy colour.
                    long stall = (long) Math.floor(ang * d / 5) * 31 + (long) (d / 8);
                    double q = CNoise.hash(stall, 7L, seed);
                    CMat[] cols = { CMat.WOOL_ORANGE, CMat.WOOL_YELLOW, CMat.WOOL_RED,
                            CMat.WOOL_CYAN, CMat.WOOL_GREEN, CMat.WOOL_PURPLE };
                    // Assuming the hash lies in [0,1), the index stays within the six colours; a
                    // value of exactly 1 would go out of bounds.
                    if (h == 3 && d > R) return cols[(int) (q * cols.length)];   // stall canopies outside the roof
                    if (h == 1 && ringPos < 1.2) {   // goods on the stall
                        double rr = CNoise.hash(dx, dz, seed + 1);
                        return rr < 0.3 ? CMat.BARREL : rr < 0.45 ? CMat.MELON
                                : rr < 0.55 ? CMat.PUMPKIN : rr < 0.7 ? CMat.HAY
                                : rr < 0.8 ? CMat.LOOM : CMat.SCAFFOLD;
                    }
                    if (h == 2 && ringPos < 1.2 && CNoise.hash(dx, dz, seed + 2) < 0.15) return CMat.CANDLE;
                }
            }
            return null;
        }
    }

    /**
     * The Innovation campus: a ring building with glass walls, four entries, furnished floors and a
     * roof with light pads, around a lit courtyard with a low inner glass ring. The centre is left
     * free for the district tower.
     */
    static final class Campus extends ZonePiece {
        Campus(CityPlan p, CityPlan.Zone z) { super(p, z, 16, 24); }
        @Override CMat local(int dx, int h, int dz) {
            double d = Math.hypot(dx, dz), R = radius - 6;
            if (d > R + 1) return null;
            // The central 16 blocks are left untouched for the Innovation tower built at the same
            // zone centre with radius 26.
            if (d < 16) return null;                       // room for the tower
            double rin = R - 18;
            if (d >= rin && d <= R) {
                // --- the ring building ---
                boolean shell = d > R - 1 || d < rin + 1;
                double ang = Math.atan2(dz, dx);
                // Segments are about 3 blocks of arc at the outer radius and are used to space
                // mullions, furniture and lights.
                int seg = (int) Math.floor((ang + Math.PI) * R / 3);   // segment index around the ring
                // The term sin(2θ)*d is zero on both axes, so four entries about 5 blocks wide
                // cross the ring.
                boolean entry = Math.abs(Math.sin(ang * 2)) * d < 2.5;   // four entries
                if (h <= 0) return CMat.POLISHED_DEEPSLATE;
                if (h > 17) return null;
                if (h == 17) {                             // the roof
                    boolean pad = Math.abs(Math.cos(ang)) < 0.15;
                    // The pads sit where cos is near zero, that is around the ±z axes, with a
                    // strip of light along the middle of the ring.
                    if (pad && !shell) return Math.abs(d - (rin + R) / 2) < 1 ? CMat.LIGHT_STRIP : CMat.TC_BLACK;
                    return shell ? CMat.TRIM : CMat.SMOOTH_STONE;
                }
                if (entry) {
                    if (h <= 4) return CMat.AIR;
                    if (h == 9 && !shell) return CMat.TRIM;
                    return h == 5 ? CMat.LIGHT_STRIP : CMat.TRIM;
                }
                if (shell) {
                    if (seg % 4 == 0) return CMat.TRIM;   // mullions
                    // Floors fall every 8 blocks (h=8 and 16); the bands at h=4 and 12 in between
                    // are dark stone, not lights.
                    if (h % 4 == 0) return h % 8 == 0 ? CMat.LIGHT_STRIP : CMat.POLISHED_DEEPSLATE;
                    return CMat.GLASS_CYAN;
                }
                if (h % 8 == 0) return CMat.SMOOTH_STONE;   // floor slabs
                int k = h % 8;
                if (k == 1 && seg % 3 == 1) {              // furniture
                    double q = CNoise.hash(seg, h, seed);
                    return q < 0.3 ? CMat.SMITHING : q < 0.6 ? CMat.LECTERN : CMat.TRIM;
                }
                if (k == 2 && seg % 6 == 1) return CMat.LIGHT_STRIP;
                if (k == 7 && seg % 4 == 2) return CMat.LANTERN_HANG;
                return CMat.AIR;
            }
            // --- the inner courtyard ---
            if (h == 0) return (int) d % 5 == 0 ? CMat.LIGHT_STRIP : CMat.SMOOTH_STONE;
            // The low glass ring sits 6 blocks inside the ring building; if rin-6 is below 16, the
            // earlier d<16 check removes it.
            if (Math.abs(d - (rin - 6)) < 0.6 && h >= 1 && h <= 3) return h == 3 ? CMat.GLASS_CYAN : CMat.TRIM;
            return null;
        }
    }
}
