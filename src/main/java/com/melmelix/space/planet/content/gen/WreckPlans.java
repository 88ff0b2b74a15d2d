/*
 * Builds the block plan for a crashed ship by writing into one Plan.Builder in a fixed sequence:
 * it hollows the hull, skins it with a themed palette, then adds the deck, bulkheads, loot, engine
 * pods, wings, fin, ground gouge, debris and marked spawn points. The hull's shape comes from
 * axisY, halfW and hullDistance, which every later stage reuses to find the hull's height at a
 * given z. Later stages place blocks on top of the cells set by earlier ones, so their order
 * shapes the result.
 */
package com.melmelix.space.planet.content.gen;

import com.melmelix.space.planet.gen.PlanetTerrain;

/**
 * A crashed ship lying nose-down on the ground, its hull torn open
 * amidships, with engine pods, stub wings and a tail fin, and a scorched
 * gouge trailing behind it where it skidded in.
 */
final class WreckPlans {

    private WreckPlans() {}

    /**
     * The hull runs along z from TAIL to NOSE.
     */
    static final int NOSE = 23;
    static final int TAIL = -23;

    /** Surface palette per theme. */
    record Hull(CMat plate, CMat plate2, CMat seam,
                CMat stripe, CMat belly, CMat scorch) {}

    /**
     * Any theme other than VENUS and MARS gets the iron-and-cyan palette.
     */
    static Hull hull(Poi.Theme t) {
        return switch (t) {
            case VENUS -> new Hull(CMat.WHITE_CONCRETE, CMat.SMOOTH_QUARTZ,
                    CMat.CUT_COPPER, CMat.ORANGE_CONCRETE,
                    CMat.LIGHT_GRAY_CONCRETE, CMat.POLISHED_BLACKSTONE);
            case MARS -> new Hull(CMat.EXPOSED_COPPER, CMat.CUT_COPPER,
                    CMat.POLISHED_DEEPSLATE, CMat.YELLOW_CONCRETE,
                    CMat.GRAY_CONCRETE, CMat.BLACKSTONE);
            default -> new Hull(CMat.IRON_BLOCK, CMat.LIGHT_GRAY_CONCRETE,
                    CMat.POLISHED_DEEPSLATE, CMat.CYAN_CONCRETE,
                    CMat.GRAY_CONCRETE, CMat.POLISHED_BLACKSTONE);
        };
    }

    /** Hull centre line, sloping nose-down. */
    static double axisY(int floor, double z) {
        // The centre line drops 0.21 per block toward the nose: at z=23 it is floor-1.33 and at
        // z=-23 it is floor+8.33, so the nose is buried and the tail is lifted.
        return floor + 3.5 - 0.21 * z;
    }

    static double halfW(double z) {
        // Past z=13 the width narrows along a square-root curve, and the 0.05 clamp keeps it from
        // reaching zero: at z=18 it is 6*sqrt(6/11)≈4.43, and at z=24 it is 6*sqrt(0.05)≈1.34.
        if (z > 13) return 6.0 * Math.sqrt(Math.max(0.05, 1.0 - (z - 13.0) / 11.0));
        // The tail narrows linearly, giving 4.5 at z=-23; both tapers meet the flat 6.0 exactly at
        // their thresholds.
        if (z < -18) return 6.0 - (-18 - z) * 0.3;
        return 6.0;
    }

    static double halfH(double z) {
        return halfW(z) * 0.82;
    }

    static double hullDistance(int floor, int x, int y, int z) {
        double w = halfW(z);
        double h = halfH(z);
        double dh = y - axisY(floor, z);
        // The superellipse uses exponent 2.4 and equals 1 on the nominal skin. Below the axis the
        // vertical radius is shrunk to 0.8h, which flattens the belly; for example, x=6 on the
        // axis at mid-hull gives exactly 1.
        double sv = dh < 0 ? h * 0.8 : h;
        return Math.pow(Math.pow(Math.abs(x) / w, 2.4)
                + Math.pow(Math.abs(dh) / sv, 2.4), 1.0 / 2.4);
    }

    /** Hull section torn open. */
    static boolean broken(int z) {
        return z >= -7 && z <= -5;
    }

    static Plan build(Poi p) {
        int floor = p.floor();
        // The bounds cover x -17..17, a height range from floor-9 to floor+24, and z -60..26,
        // which leaves room for the gouge reaching back to z=-59.
        Plan.Builder b = new Plan.Builder(p, -17, 17, floor - 9, floor + 24, -60, 26);
        Hull hl = hull(p.theme());

        // ---- 1. interior: hollow out the hull, leaving the skin ----
        for (int z = TAIL + 1; z <= NOSE - 1; z++) {
            // The torn section is left out here and gets a narrower bore (|x|≤3, distance under
            // 0.80) in the next loop.
            if (broken(z)) continue;
            for (int x = -7; x <= 7; x++)
                for (int y = floor - 6; y <= floor + 13; y++) {
                    double ee = hullDistance(floor, x, y, z);
                    // Cells are carved below 1-1/min(halfW,4). Amidships this is 0.75, which makes
                    // the 0.86 cap unused; at the nose, where halfW is 1.34, it is 0.25, so the
                    // thin tip stays mostly solid.
                    double skin = 1.0 - 1.0 / Math.min(halfW(z), 4.0);
                    if (ee < skin && ee < 0.86) b.carveCell(x, y, z);
                }
        }
        // the impact bore through the midship
        for (int z = -7; z <= -5; z++)
            for (int x = -3; x <= 3; x++)
                for (int y = (int) axisY(floor, z) - 2; y <= (int) axisY(floor, z) + 2; y++)
                    if (hullDistance(floor, x, y, z) < 0.80) b.carveCell(x, y, z);

        // ---- 2. the skin: layered bands so adjacent cells differ ----
        b.shell((x, y, z, face) -> {
            if (broken(z)) {
                // In the torn section, face 0 gets the belly material and other faces get sparse
                // iron bars wherever (3x+y) mod 4 is 0.
                if (face == 0) return hl.belly();
                return Math.floorMod(x * 3 + y, 4) == 0 ? CMat.IRON_BARS : null;
            }
            double dh = y - axisY(floor, z);
            double ang = Math.atan2(dh, x);
            // The canopy covers the last eight slices (z>14) above a quarter of the half-height,
            // with a narrow seam strut every third slice.
            if (z > NOSE - 9 && dh > halfH(z) * 0.25)
                return Math.abs(x) <= 1 && z % 3 == 0 ? hl.seam() : CMat.TINTED_GLASS;
            if (dh < -halfH(z) * 0.45) return hl.belly();
            if (Math.floorMod(z, 6) == 0) return hl.seam();
            if (Math.abs(dh - halfH(z) * 0.15) < 0.6 && Math.abs(x) > 2) return hl.stripe();
            // The scorch threshold rises 0.05 per slice after z=11, reaching 0.9 at z=22, so the
            // nose is the most burnt.
            if (z > NOSE - 12 && Plans.hash3(p, x, y, z) < 0.35 + (z - NOSE + 12) * 0.05)
                return hl.scorch();
            // Angle bands of a third of a radian, shifted by one every six slices, make the two
            // plate materials alternate like a checkerboard.
            int panel = (int) Math.floor(ang * 3) + Math.floorMod(z, 12) / 6;
            return panel % 2 == 0 ? hl.plate() : hl.plate2();
        });

        // ---- 3. deck along the spine, with supports down to the ground ----
        for (int z = TAIL + 1; z <= NOSE - 2; z++) {
            // At z=0 the axis is floor+3.5, so the deck sits at floor+1; supports drop from it to
            // floor-7 while the cells stay inside the builder.
            int dy = (int) Math.floor(axisY(floor, z)) - 2;
            for (int x = -3; x <= 3; x++) {
                if (!b.isInside(x, dy, z)) continue;
                b.set(x, dy, z, broken(z) ? hl.belly()
                        : Math.abs(x) == 3 ? hl.seam() : CMat.POLISHED_DEEPSLATE);
                for (int y = dy - 1; y >= floor - 7 && b.isInside(x, y, z); y--)
                    b.set(x, y, z, CMat.POLISHED_DEEPSLATE);
            }
        }

        // ---- 4. three bulkhead frames, each with a light ----
        for (int z : new int[] {-13, 4, 13}) {
            int dy = (int) Math.floor(axisY(floor, z)) - 2;
            // Cells with |x|≤1 and y≤dy+3 are skipped, leaving a doorway three wide and three
            // tall, and the bulb sits just above it.
            for (int x = -5; x <= 5; x++)
                for (int y = dy + 1; y <= dy + 6; y++)
                    if (b.isInside(x, y, z) && (Math.abs(x) > 1 || y > dy + 3))
                        b.set(x, y, z, hl.seam());
            b.set(0, dy + 4, z, CMat.COPPER_BULB);
        }
        // hold: loot chests and barrels
        int hold = (int) Math.floor(axisY(floor, -17)) - 1;
        // The axis at z=-17 is floor+7.07, so the hold is floor+6, one cell above the deck; the
        // chest at z=-19 lands at the same level.
        b.set(-2, hold, -17, CMat.CHEST_E);
        b.set(2, hold, -19, CMat.CHEST_W);
        // The loot table's ordinal is passed as the mark's data value.
        b.mark(Plan.Type.CHEST, -2, hold, -17, Plan.Loot.WRECK.ordinal());
        b.mark(Plan.Type.CHEST, 2, hold, -19, Plan.Loot.WRECK.ordinal());
        for (int[] c : new int[][] {{-3, -20}, {-3, -19}, {3, -16}, {-3, -15}})
            b.set(c[0], (int) Math.floor(axisY(floor, c[1])) - 1, c[1], CMat.BARREL);
        // spark points
        for (int z : new int[] {-1, 7}) {
            int dy = (int) Math.floor(axisY(floor, z)) - 2;
            b.mark(Plan.Type.SPARK, 2, dy + 3, z, 0);
            b.set(3, dy + 3, z, CMat.COPPER_GRATE);
        }
        // cockpit console and salvage point near the nose
        int cd = (int) Math.floor(axisY(floor, 17)) - 2;
        // cd comes from z=17, where the axis is floor-0.07, so cd is floor-3, the deck height
        // under the console.
        b.set(0, cd + 1, 19, CMat.CHISELED_COPPER);
        b.set(0, cd + 2, 19, CMat.COPPER_BULB);
        b.set(-1, (int) Math.floor(axisY(floor, 16)) - 1, 16, CMat.SMOOTH_STONE_SLAB);
        b.set(1, (int) Math.floor(axisY(floor, 16)) - 1, 16, CMat.SMOOTH_STONE_SLAB);
        b.mark(Plan.Type.SALVAGE, 0, cd + 1, 18, 0);
        // cache chest
        b.set(-2, cd + 1, 18, CMat.CHEST_E);
        b.mark(Plan.Type.CHEST, -2, cd + 1, 18, Plan.Loot.VAULT_CACHE.ordinal());

        // ---- 5. engine pods on both sides, glowing at the tail ----
        for (int side = -1; side <= 1; side += 2) {
            // Each pod is a disk of radius 3.1 centred at x=±8, running over the rearmost eleven
            // slices.
            int cu = side * 8;
            for (int z = TAIL; z <= TAIL + 10; z++) {
                double cy = axisY(floor, z) + 0.5;
                for (int x = cu - 4; x <= cu + 4; x++)
                    for (int y = (int) cy - 4; y <= (int) cy + 4; y++) {
                        double r = Math.hypot(x - cu, y - cy);
                        if (r > 3.1) continue;
                        // The rearmost face has a magma core inside a seam ring; the slices ahead
                        // have a deepslate core, with a seam ring every third slice.
                        CMat m = z == TAIL ? (r < 1.8 ? CMat.MAGMA : hl.seam())
                                : (r < 2.0 ? CMat.POLISHED_DEEPSLATE
                                        : (z % 3 == 0 ? hl.seam() : hl.plate()));
                        b.set(x, y, z, m);
                    }
            }
            // pylons joining the pod to the hull
            for (int du = 1; du <= 3; du++) {
                // Seam struts at |x| 5..7 on slices -18 and -17 bridge the gap between pod and
                // hull.
                b.set(side * (8 - du), (int) axisY(floor, -18), -18, hl.seam());
                b.set(side * (8 - du), (int) axisY(floor, -17), -17, hl.seam());
            }
            // stub wing along the flank
            for (int z = TAIL + 11; z <= -2; z++) {
                if (broken(z)) continue;
                // The wing span shrinks by one block for every three slices away from the tear,
                // and the hash trims up to four more; for example, at z=-12 with a hash of 0.5 the
                // reach is 14-2-1=11.
                int reach = 14 - (int) Math.round(Plans.hash(p, side, z) * 4.0) - Math.abs(z + 7) / 3;
                int wy = (int) Math.floor(axisY(floor, z)) - 1;
                for (int x = 6; x <= reach; x++)
                    b.set(side * x, wy, z, (x == reach || z == TAIL + 11) ? hl.seam()
                            : (x % 3 == 0 ? hl.stripe() : hl.plate2()));
            }
        }

        // ---- 6. the tail fin ----
        for (int z = TAIL + 1; z <= TAIL + 9; z++) {
            // The fin stands on the top of the flattened hull, at 0.8 of the half-height.
            int base = (int) Math.ceil(axisY(floor, z) + halfH(z) * 0.8);
            // Height falls from 9 at z=-22 to 2 at z=-14.
            int hgt = (int) Math.round((-13 - z) * 0.9) + 1;
            for (int h = 0; h < hgt; h++) {
                // The rearmost column loses its top cell and is all seam, which trims the fin's
                // trailing corner.
                if (z == TAIL + 1 && h == hgt - 1) continue;
                CMat m = h == hgt - 1 || z == TAIL + 1 ? hl.seam()
                        : (h % 3 == 2 ? hl.stripe() : hl.plate());
                b.set(0, base + h, z, m);
            }
        }

        // ---- 7. the long gouge: where the ship skidded in ----
        for (int z = -59; z <= TAIL + 3; z++) {
            // At z=-59 the half-width is about 4.42, and at z=-20 it is about 5.59.
            double w = 5.5 + (z - TAIL) * 0.03;                 // widens toward the ship
            for (int x = -9; x <= 9; x++) {
                double t = Math.abs(x) / w;
                if (t > 1.45) continue;
                // Builder-local x,z are converted to world coordinates so the terrain height can
                // be sampled.
                int gx = Plan.wx(p, x, z), gz = Plan.wz(p, x, z);
                int ground = PlanetTerrain.height(p.body().name(), gx, gz);
                // The ramp goes from 1/12 at z=-59 to full depth by z=-48, so the gouge starts
                // shallow.
                double ramp = Math.min(1.0, (z + 60) / 12.0);
                double h = Plans.hash(p, x * 11, z);
                if (t > 1.0) {                  // the raked verge
                    // Verge cells are placed out to t 1.3, and about half of them beyond that, but
                    // only where the ramp exceeds 0.3 (z≥-56).
                    if (t < 1.3 || h < 0.5) if (ramp > 0.3)
                        b.set(x, ground + 1, z, h < 0.3 ? hl.scorch() : CMat.COARSE_DIRT);
                } else {
                    // At the centre with the full ramp the depth is round(3.2)=3, thinning to 0 at
                    // the edges; the three cells above ground are cleared as well.
                    int depth = (int) Math.round(3.2 * (1.0 - t * t) * ramp);
                    for (int y = ground - depth + 1; y <= ground + 3; y++) b.set(x, y, z, CMat.AIR);
                    b.set(x, ground - depth, z, h < 0.35 ? hl.scorch()
                            : (h < 0.6 ? CMat.GRAVEL : CMat.COARSE_DIRT));
                    // Rare hash values replace the floor with magma or set a plate fragment just
                    // above it.
                    if (h > 0.985) b.set(x, ground - depth, z, CMat.MAGMA);
                    else if (h > 0.95) b.set(x, ground - depth + 1, z, hl.plate2());
                }
            }
        }
        // hull debris scattered behind the wreck
        for (int k = 0; k < 18; k++) {
            // With hash values between 0 and 1, x spans about -15..15 and z spans -25..-58.
            int x = (int) Math.round((Plans.hash(p, k, 91) - 0.5) * 30), z = -25 - (int) (Plans.hash(p, k, 92) * 34);
            int gx = Plan.wx(p, x, z), gz = Plan.wz(p, x, z);
            int ground = PlanetTerrain.height(p.body().name(), gx, gz);
            // This skips spots whose ground cell the gouge already cleared, so debris rests only
            // on solid ground.
            if (b.get(x, ground, z) != CMat.AIR) {
                CMat m = k % 3 == 0 ? hl.seam() : (k % 3 == 1 ? hl.plate() : hl.stripe());
                b.set(x, ground + 1, z, m);
                if (k % 4 == 0) b.set(x + 1, ground + 1, z, hl.plate2());
            }
        }
        // sentries beside the wreck
        for (int[] g : new int[][] {{12, -9}, {-12, 0}}) {
            int ground = PlanetTerrain.height(p.body().name(), Plan.wx(p, g[0], g[1]), Plan.wz(p, g[0], g[1]));
            // Two cells above the terrain are cleared so the sentry has headroom.
            b.set(g[0], ground + 1, g[1], CMat.AIR);
            b.set(g[0], ground + 2, g[1], CMat.AIR);
            b.mark(Plan.Type.SENTRY, g[0], ground + 1, g[1], 0);
        }
        b.mark(Plan.Type.SENTRY, 0, (int) axisY(floor, -15) - 1, -15, 0);
        // The entry is marked in the torn section, with data value 24.
        b.mark(Plan.Type.ENTRY, 0, floor + 1, -6, 24);
        b.mark(Plan.Type.LORE, 0, (int) axisY(floor, -6) - 1, -6, 0);
        return b.build();
    }
}
