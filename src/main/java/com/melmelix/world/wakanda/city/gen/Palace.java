package com.melmelix.world.wakanda.city.gen;

/**
 * Golden Palace: a terraced cone topped by a tiered palace, a central spire
 * and twin towers over the spiral cores.
 */
final class Palace extends CPiece {

    /**
     * Terrace outer radii from the outermost ring inward; each ring steps up TIER blocks, so the
     * innermost plateau sits at 4 * 7 = 28 = P above ground.
     */
    static final int[] TERR = {132, 112, 92, 72};
    /**
     * P is the plateau height over g0; L1, L2, L3 are the roof heights of the three palace tiers
     * over the plateau; SPIRE and SIDE are heights over the plateau as well.
     */
    static final int TIER = 7, P = 28, L1 = 16, L2 = 32, L3 = 44, SPIRE = 66, SIDE = 58;

    /**
     * (fx, fz) is the unit facing vector and (lx, lz) its left-hand perpendicular; (wx, wz) is the
     * axis of the water staircase. All are cardinal unit vectors.
     */
    final int ox, oz, g0, fx, fz, lx, lz, wx, wz;
    final long s;

    Palace(CityPlan plan) {
        super(15, box(plan));
        // Origin is the plan point rounded to whole blocks; box() repeats the same rounding so the
        // bounds and the shape agree.
        ox = (int) Math.round(plan.rx); oz = (int) Math.round(plan.rz);
        g0 = plan.groundY(ox, oz);

        // facing: the cardinal direction closest to (px, pz)
        double ang = Math.atan2(plan.pz - plan.rz, plan.px - plan.rx);
        double cx = Math.cos(ang), cz = Math.sin(ang);
        // Ties go to the x axis, so a diagonal bearing always faces east or west.
        if (Math.abs(cx) >= Math.abs(cz)) { fx = cx > 0 ? 1 : -1; fz = 0; }
        else { fx = 0; fz = cz > 0 ? 1 : -1; }
        // Rotating the facing by 90 degrees gives the side axis b, so (a, b) form a right-handed
        // frame for every facing.
        lx = -fz; lz = fx;

        // the water staircase rides the shore side (toward the river)
        double r = plan.riverZ(ox);
        // With no river at this x the shore side defaults to +z.
        int toward = Double.isNaN(r) ? 1 : (r > oz ? 1 : -1);
        // If the grand stair already runs toward the river, the water stair moves to the x axis
        // opposite the facing so the two never overlap; otherwise it runs along z toward the
        // river.
        if (fz == toward) { wx = -fx == 0 ? 1 : -fx; wz = 0; }
        else { wx = 0; wz = toward; }
        s = plan.seed;
    }

    private static CBox box(CityPlan plan) {
        int ox = (int) Math.round(plan.rx), oz = (int) Math.round(plan.rz);
        int g0 = plan.groundY(ox, oz);
        // Two blocks of margin past the outer terrace; at() clips at TERR[0] + 1.5, which fits
        // inside.
        int r = TERR[0] + 2;
        // Six blocks below ground for footings, and up to plateau + spire + 8 so the finial and
        // end-rod tip above SPIRE fit.
        return new CBox(ox - r, g0 - 6, oz - r, ox + r, g0 + P + SPIRE + 8, oz + r);
    }

    /**
     * Returns the floor height of the terrace ring holding radius r, -1 outside the cone and P on
     * the central plateau. Example: r = 100 lies in (92, 112], so k = 1 and the floor is 2 * 7 =
     * 14.
     */
    static int terrace(double r) {
        if (r > TERR[0]) return -1;
        // Scanning from the inner ring outward, each ring is (TERR[k+1], TERR[k]]; the innermost
        // ring k = 3 has no inner bound here, but any r <= 72 is matched there first, so the P
        // return is reached only through that case's arithmetic.
        for (int k = 3; k >= 0; k--) if (r <= TERR[k] && (k == 3 || r > TERR[k + 1])) return (k + 1) * TIER;
        return P;
    }

    @Override
    protected CMat at(int x, int y, int z) {
        int dx = x - ox, dz = z - oz;
        // a runs along the facing, b across it, h counts from the ground at the origin.
        int a = dx * fx + dz * fz, b = dx * lx + dz * lz, h = y - g0;
        double r = Math.hypot(dx, dz);
        if (r > TERR[0] + 1.5) return null;

        // ===== GRAND STAIR: carved into the cone along the facing axis =====
        CMat st = grandStair(a, b, h, r);
        // Stair air at or below ground becomes null so the stair cut never digs holes into the
        // terrain.
        if (st != null) return st == CMat.AIR && h <= 0 ? null : st;

        // ===== THE WATER STAIRCASE: on the river side =====
        int wa = dx * wx + dz * wz, wb = dx * (-wz) + dz * wx;
        CMat ws = waterStair(wa, wb, h, r);
        if (ws != null) return ws;

        int top = terrace(r);
        if (top < 0) return null;

        // Rings below the plateau height are ramparts; only the inner disc (top == P) carries the
        // pyramid and the palace.
        if (top < P) return terraceRing(dx, dz, a, b, h, r, top);
        // ===== the step pyramid =====
        if (h < P) {
            // the council vault: a void in the massif, only where insideCouncilVault allows it
            if (h < 24 && Math.abs(b) <= 10 && a >= -10 && a <= 2 && h >= 20 && insideCouncilVault(a, b)) {
                return CMat.AIR;
            }
            // A blackstone lip on the top course along the plateau rim, stone bricks just under
            // it, plain stone in the core.
            return h == P - 1 && r > TERR[3] - 1.5 ? CMat.BLACKSTONE_BRICKS
                    : h >= P - 2 ? CMat.STONE_BRICKS : CMat.STONE;
        }

        int ph = h - P;
        CMat pal = palace(a, b, ph);
        if (pal != null) return pal;
        return plateau(dx, dz, a, b, ph, r);
    }

    /** Hook for the council vault's void; false here, so the massif stays solid. */
    boolean insideCouncilVault(int a, int b) {
        return false;
    }

    // --- the ring of each rampart terrace ---
    CMat terraceRing(int dx, int dz, int a, int b, int h, double r, int top) {
        // top / TIER - 1 picks the ring's outer radius; for the outermost ring top == TIER gives
        // index 0, so the explicit branch yields the same value.
        double outer = top == TIER ? TERR[0] : TERR[top / TIER - 1];
        boolean wallBand = r > outer - 1.6;
        if (h < -3) return null;
        if (h < top) {                               // solid fill
            if (wallBand)
                return h == top - 1 ? CMat.CUT_SANDSTONE
                        : h % TIER == 3 ? CMat.PANEL_DARK : CMat.BLACKSTONE_BRICKS;
            return h >= top - 1 ? CMat.DIRT : CMat.STONE;
        }
        if (h == top) {                              // walkable floor
            if (wallBand) return CMat.BLACKSTONE;
            // Every ring is 20 blocks wide (TERR[0] - TERR[1]), so inner is outer - 20.
            double inner = outer - (TERR[0] - TERR[1]);
            if (r < inner + 4) return CMat.SMOOTH_SANDSTONE;  // paved inner edge
            return CMat.GRASS;                                 // grassed shelf
        }
        int k = h - top;
        double ang = Math.atan2(dz, dx);
        if (wallBand && r > outer - 0.9) {           // rampart: crenel merlons w/ gold tips
            if (k == 1) {
                // Arc length along the rim in 2-block units; every sixth unit gets a gold merlon
                // tip.
                int seg = (int) Math.floor((ang + Math.PI) * outer / 2.0);
                return seg % 6 == 0 ? CMat.GOLD : CMat.BLACKSTONE_WALL;
            }
            if (k == 2 && (int) Math.floor((ang + Math.PI) * outer / 2.0) % 6 == 0) return CMat.OCHRE_LIGHT;
            return CMat.AIR;
        }
        // shelf trees spaced ~11 blocks along the middle of the shelf
        double inner = outer - (TERR[0] - TERR[1]);
        if (r >= inner + 4 && r < outer - 1.6) {
            double mid = (inner + 4 + outer - 1.6) / 2.0;
            // Trees are bucketed by 11-block arcs on the mid radius; each bucket's tree stands at
            // its centre angle, so spacing holds on every ring.
            int ti = (int) Math.floor((ang + Math.PI) * mid / 11);
            double tAng = (ti + 0.5) * 11 / mid - Math.PI;
            double tx = Math.cos(tAng) * mid, tz = Math.sin(tAng) * mid;
            double td = Math.hypot(dx - tx, dz - tz);
            if (td < 0.6 && k <= 4) return CMat.DARK_LOG;
            // Leaves from k = 4 to 6 overlap the trunk's top block at k = 4; the top layer narrows
            // to 1.8.
            if (k >= 4 && k <= 6 && td < (k == 6 ? 1.8 : 3.0)) return CMat.DARK_LEAVES;
            if (k == 1) {
                if (Math.abs(r - mid) < 0.6 && td > 3.5) return CMat.DARK_LEAVES;  // hedge ring
                // Mixing top into the seed gives each terrace its own flower pattern.
                double q = hash(dx, dz, s + top);
                if (q < 0.35) return q < 0.2 ? CMat.ALLIUM : q < 0.28 ? CMat.ORANGE_TULIP : CMat.SHORT_GRASS;
            }
        }
        return CMat.AIR;
    }

    // --- THE GRAND STAIR (along the facing axis, radiating outward) ---
    CMat grandStair(int a, int b, int h, double r) {
        if (a < 50 || Math.abs(b) > 13 || r > TERR[0] + 1.5) return null;
        // Height rises linearly from 0 at the outer rim (a = 132) to P at a = 72: 28 blocks over
        // 60, so about 0.47 per block.
        double rise = Math.max(0, Math.min(P, (TERR[0] - a) * (double) P / (TERR[0] - TERR[3])));
        int k = (int) Math.floor(rise);
        // kIn is the stair height one block further in; where it exceeds k the step up gets a
        // stair block.
        int kIn = (int) Math.floor(Math.max(0, Math.min(P, (TERR[0] - (a - 1)) * (double) P / (TERR[0] - TERR[3]))));
        // the stair stops just short of the plateau edge
        if (a < TERR[3] - 2) return null;
        boolean side = Math.abs(b) > 11;
        if (side) { // guard ramps: solid under-stair capped by a balustrade
            if (h <= k) return h < k - 3 ? CMat.STONE : CMat.BLACKSTONE_BRICKS;
            if (h == k + 1) return a % 8 == 0 ? CMat.CHISELED_BLACKSTONE : CMat.BLACKSTONE_WALL;
            if (h == k + 2 && a % 8 == 0) return CMat.OCHRE_LIGHT;
            // Above h = 32 null lets the terrain or the other pieces take over instead of clearing
            // the sky.
            return h <= 32 ? CMat.AIR : null;
        }
        if (h < k - 3) return h < -3 ? null : CMat.STONE;   // under-stair = masonry
        if (h <= k) {
            // red-sandstone centre strip, sandstone treads, blackstone edges
            return Math.abs(b) <= 1 ? CMat.CUT_RED_SANDSTONE
                    : Math.abs(b) <= 8 ? CMat.SMOOTH_SANDSTONE : CMat.BLACKSTONE;
        }
        // Stairs face back down the axis (-facing); the outer columns get shape 0, the inner
        // treads shape 1.
        if (h == k + 1 && kIn > k) return stair(-fx, -fz, Math.abs(b) <= 8 ? 1 : 0);
        if (h == k + 1 && Math.abs(b) <= 1 && kIn == k) return CMat.CARPET_PURPLE;
        return h <= 32 ? CMat.AIR : null;
    }

    // --- THE WATER STAIRCASE: rides the shore side down the cone ---
    CMat waterStair(int wa, int wb, int h, double r) {
        // Narrower than the grand stair: 4-block tread plus a rail on each side; it starts at wa =
        // 72, so it runs only over the terraces.
        if (wa < 72 || Math.abs(wb) > 5 || r > TERR[0] + 1.5) return null;
        double rise = Math.max(0, Math.min(P, (TERR[0] - wa) * (double) P / (TERR[0] - TERR[3])));
        int k = (int) Math.floor(rise);
        int kIn = (int) Math.floor(Math.max(0, Math.min(P, (TERR[0] - (wa - 1)) * (double) P / (TERR[0] - TERR[3]))));
        if (Math.abs(wb) == 5) { // rails
            if (h <= k) return h < -3 ? null : CMat.BLACKSTONE_BRICKS;
            if (h == k + 1) return CMat.BLACKSTONE_WALL;
            return h <= 31 ? CMat.AIR : null;
        }
        if (h <= k) return h < -3 ? null : (h == k ? CMat.SMOOTH_SANDSTONE : CMat.STONE);
        if (h == k + 1 && kIn > k) return stair(-wx, -wz, 1);
        return h <= 31 ? CMat.AIR : null;
    }

    // --- the plateau top: basin, paving rings, parapet and a ring of acacias ---
    CMat plateau(int dx, int dz, int a, int b, int ph, double r) {
        if (ph == 0) {
            if (r > TERR[3] - 1.5) return CMat.BLACKSTONE;
            // Two basins, one on each side of the stair axis, placed toward the front edge.
            if (a >= 34 && a <= 62 && Math.abs(b) >= 6 && Math.abs(b) <= 16) {
                // basins beside the stair axis, framed at the edge
                boolean rim = a == 34 || a == 62
                        || Math.abs(b) == 6 || Math.abs(b) == 16;
                return rim ? CMat.CHISELED_BLACKSTONE : CMat.WATER;
            }
            // Paving alternates in concentric 4-block bands: deepslate, smooth sandstone, cut
            // sandstone.
            int ring = (int) (r / 4);
            if (Math.abs(b) <= 3 && a > 30) return CMat.CUT_RED_SANDSTONE; // central runner
            return ring % 3 == 0 ? CMat.POLISHED_DEEPSLATE
                    : ring % 3 == 1 ? CMat.SMOOTH_SANDSTONE : CMat.CUT_SANDSTONE;
        }
        if (r > TERR[3] - 0.9) {
            // Gold parapet posts by angle buckets; the int cast truncates toward zero, so negative
            // angles bucket asymmetrically.
            if (ph == 1) return (int) (Math.atan2(dz, dx) * 30) % 5 == 0 ? CMat.GOLD : CMat.BLACKSTONE_WALL;
            return CMat.AIR;
        }
        if (ph == 1 && (a == 34 || a == 62) && (Math.abs(b) == 6 || Math.abs(b) == 16))
            return CMat.LANTERN;
        // ring of acacias at radius 64, one every ~12 blocks of arc
        double ang = Math.atan2(dz, dx), tr = TERR[3] - 8;
        int ti = (int) Math.floor((ang + Math.PI) * tr / 12);
        double tAng = (ti + 0.5) * 12 / tr - Math.PI;
        double tdx = dx - Math.cos(tAng) * tr, tdz = dz - Math.sin(tAng) * tr;
        double td = Math.hypot(tdx, tdz);
        // no trees on the approach strip in front of the palace
        boolean approach = Math.abs(b) < 20 && a > 0;
        if (!approach && td < 6.0) {
            if (td < 0.6 && ph <= 5) return CMat.ACACIA_LOG;       // trunk
            if (ph == 6 && td < 3.8) return CMat.ACACIA_LEAVES;    // canopy
            if (ph == 7 && td < 2.2) return CMat.ACACIA_LEAVES;    // crown crest
            if (ph == 1 && td > 1.5 && td < 2.5) return CMat.BLACKSTONE_SLAB; // slab ring round the trunk
        }
        return CMat.AIR;
    }

    /** (a-max, b-max, chamfer) envelope of the tier at palace height ph, or null above L3. */
    static int[] tier(int ph) {
        if (ph <= 16) return new int[]{30, 42, 10};   // great base block
        if (ph <= 32) return new int[]{22, 32, 8};    // throne tier
        if (ph <= 44) return new int[]{14, 22, 6};    // summit tier
        return null;
    }

    static boolean inTier(int aa, int ab, int[] t) {
        return aa <= t[0] && ab <= t[1] && aa + ab <= t[0] + t[1] - t[2];
    }

    static boolean onChamfer(int aa, int ab, int[] t) {
        // True on the one-block-thick diagonal face just inside the cut; callers combine it with
        // inTier.
        return aa + ab >= t[0] + t[1] - t[2] - 1;
    }

    // --- the multi-tier palace ---
    CMat palace(int a, int b, int ph) {
        if (ph <= 0) return null;
        if (ph > L3) return spires(a, b, ph);        // pinnacle + twin towers

        int[] t = tier(ph);
        int aa = Math.abs(a), ab = Math.abs(b);
        // footprint = current tier, or the roof band of the tier below
        boolean inT = inTier(aa, ab, t);
        if (!inT) {
            // roof terrace of the tier below, one block above its roof
            int[] below = ph == L1 + 1 ? tier(L1) : ph == L2 + 1 ? tier(L2) : null;
            if (below != null && inTier(aa, ab, below)) {
                boolean edge = aa == below[0] || ab == below[1] || onChamfer(aa, ab, below);
                if (edge) return (aa + ab) % 4 == 0 ? CMat.GOLD : CMat.BLACKSTONE_WALL;
                // tier gardens on the low roof
                double q = hash(a, b, s + ph);
                if ((aa == below[0] - 2 || ab == below[1] - 2) && q < 0.5) return CMat.AZALEA_LEAVES;
                // Cauldrons only on the outer band beyond the upper tier's b extent, on a 12-block
                // grid.
                if (aa % 12 == 6 && ab % 12 == 6 && ab > t[1]) return CMat.CAULDRON;
            }
            return null;
        }
        boolean shell = aa == t[0] || ab == t[1] || onChamfer(aa, ab, t);
        // base and top bracket the tier holding ph: 0..16, 16..32 or 32..44.
        int base = ph <= L1 ? 0 : ph <= L2 ? L1 : L2;
        int top = ph <= L1 ? L1 : ph <= L2 ? L2 : L3;
        int k = ph - base;
        if (shell) return facade(a, b, ph, k, top - base, t, aa, ab);
        // roof slab of this tier sealed as a floor, but keep the spiral cores
        // open so the climb runs unbroken. The base roof leaves the throne dome open.
        if (ph == L1 || ph == L2 || ph == L3) {
            // The dome vault would otherwise be sealed by the base roof slab.
            if (ph == L1 && throne(a, b) <= 13) return domeCeiling(a, b, ph);  // the dome rises through the base roof
            // Cores stay open through every roof so the spiral climb continues.
            if (spiralCore(a, b) >= 0) return core(a, b, ph);
            return ph == L3 ? CMat.BLACKSTONE_BRICKS : CMat.DEEPSLATE_TILES;
        }
        if (spiralCore(a, b) >= 0) return core(a, b, ph);  // spiral cores on every storey
        // --- room-based interiors, per tier ---
        if (ph < L1) return groundFloor(a, b, ph);      // throne room, halls and quarters
        if (ph < L2) {                                   // living wing around the dome
            if (throne(a, b) <= 14.2) return domeCeiling(a, b, ph);
            return livingWing(a, b, ph - L1);
        }
        return gallery(a, b, ph - L2);                   // summit gallery
    }

    CMat facade(int a, int b, int ph, int k, int tierH, int[] t, int aa, int ab) {
        boolean corner = onChamfer(aa, ab, t) && (aa == t[0] - t[2] || ab == t[1] - t[2] || aa == t[0] || ab == t[1]);
        // Coordinate along the wall face for rhythm; chamfer faces use aa + 2*ab so the pattern
        // still changes per block.
        int along = aa == t[0] ? ab : (ab == t[1] ? aa : aa + 2 * ab);
        // the gate portal: a gold-banded arch in the front wall of the base tier
        if (a == t[0] && ph <= L1 && ab <= 4) {
            // Parabolic crown: 11 at the centre line, 11 - 16/8 = 9 at ab = 4.
            double arch = 11 - ab * ab / 8.0;           // parabolic arch crown
            if (ph <= arch) return CMat.AIR;        // the gateway
            if (ph <= arch + 1.2) return CMat.GOLD; // arch band
        }
        if (a == t[0] && ph <= L1 && (ab == 5 || ab == 6)) {   // gate jambs + lintel
            if (ph <= 12) return ph % 4 == 0 ? CMat.GOLD : CMat.CHISELED_BLACKSTONE;
            if (ph == 13 || ph == 14) return ph == 14 && ab == 5 ? CMat.GOLD : CMat.BLACKSTONE;
        }
        if (corner) return CMat.CHISELED_BLACKSTONE;   // corner piers
        if (k == tierH) return CMat.PANEL_DARK;        // cornice slab
        if (k == tierH - 1) return along % 3 == 0 ? CMat.RAW_GOLD : CMat.BLACKSTONE_BRICKS;
        if (along % 6 == 0) return k == 1 ? CMat.BLACKSTONE : CMat.BLACKSTONE_BRICKS; // pilaster ribs
        int w = along % 6;
        if (w >= 2 && w <= 4 && k >= 3 && k <= tierH - 3) {
            // windows + copper spandrels
            return w == 3 ? CMat.PATTERN_GLASS : (k % 2 == 0 ? CMat.COPPER : CMat.PATTERN_GLASS);
        }
        if (k <= 2) return CMat.BLACKSTONE;
        return ph <= L1 ? CMat.SMOOTH_SANDSTONE : CMat.BLACKSTONE;
    }

    /** distance from the throne-hall centre (a = -4, b = 0) */
    static double throne(int a, int b) {
        return Math.hypot(a + 4, b - 0);
    }

    /** The throne dome: a parabolic vault (radius ~14 round throne()) with a
     *  windowed eave ring, a ring of columns and the throne on its dais. */
    CMat domeCeiling(int a, int b, int ph) {
        double tr = throne(a, b);
        // parabolic vault height over the hall floor
        double ceil = 26.0 - tr * tr / 28.0;       // crown 26 above the floor
        if (tr > 13 && tr <= 14.2) {                // eave ring
            if (a < -8 && ph >= 4 && ph <= 20 && (int) (Math.atan2(b, a + 4) * 8) % 2 == 0)
                return CMat.PATTERN_GLASS;      // windows on the rear half
            return ph % 8 == 0 ? CMat.RAW_GOLD : CMat.BLACKSTONE_BRICKS;
        }
        if (tr > 14.2) return null;                 // outside the dome
        if (ph >= ceil && ph <= ceil + 1.5)         // the vault shell
            return (int) tr % 4 == 0 ? CMat.GOLD : CMat.PANEL_DARK;
        // Above the vault shell: solid up to the second roof, then null so the tier above decides.
        if (ph > ceil + 1.5) return ph <= L2 ? CMat.BLACKSTONE : null;
        // columns at radius 11 every 45 degrees, none on the front axis
        double ang = Math.atan2(b, a + 4);
        // Nearest of eight column angles; pi == 0 is the front axis, left open for the approach.
        int pi = (int) Math.round(ang / (Math.PI / 4));
        double pa = pi * Math.PI / 4;
        double pxx = -4 + Math.cos(pa) * 11, pzz = Math.sin(pa) * 11;
        if (Math.hypot(a - pxx, b - pzz) < 0.8 && pi != 0)
            return ph >= ceil - 1 ? CMat.GOLD : ph == 1 ? CMat.BLACKSTONE : CMat.CHISELED_BLACKSTONE;

        // === the throne, on a stepped dais at the rear ===
        if (a <= -13 && a >= -17 && Math.abs(b) <= 4) {
            // a = -13 gives step 1, a = -17 gives step 5; the dais stops at 3 high.
            int step = -12 - a;                      // 1..5, dais height capped at 3
            int daisH = Math.min(3, step);
            if (ph <= daisH) {
                return ph == daisH && step <= 3 && a >= -15 ? stair(-fx, -fz, 0) : CMat.POLISHED_DEEPSLATE;
            }
            if (a == -16 && b == 0 && ph == 4) return CMat.GOLD;           // the seat
            if (a == -17 && Math.abs(b) <= 1 && ph >= 4 && ph <= 7)            // back + pinnacle
                return ph == 7 && b == 0 ? CMat.RAW_GOLD : CMat.WOOL_PURPLE;
            if (a == -16 && Math.abs(b) == 1 && ph == 4) return CMat.CHISELED_BLACKSTONE;
            if (a == -17 && ph >= 4 && ph <= 12 && Math.abs(b) <= 4) {        // backdrop behind the throne
                if (ph >= 9 && ph <= 11 && Math.abs(b) <= 2)
                    return ph == 10 && Math.abs(b) == 1 ? CMat.GOLD : CMat.BLACKSTONE;
                if (Math.abs(b) >= 3) return CMat.PANEL_DARK;
            }
            return CMat.AIR;                                               // recess is open top + front
        }
        if (ph == 1 && Math.abs(b) <= 1 && a > -13) return CMat.CARPET_PURPLE;  // centre runner up to the dais
        if (ph == 0) return null;                            // floor level is not carved here
        if (ph == 1 && Math.abs(tr - 11) < 0.5) return CMat.CARPET_YELLOW;      // gold carpet ring at radius 11
        if (ph == ((int) ceil - 2) && (int) (tr * 3) % 9 == 0 && tr > 3 && tr < 9)
            return CMat.LANTERN_HANG;            // hanging lanterns under the vault
        return CMat.AIR;
    }

    // --- the two spiral stair cores, at (CA, +CB) and (CA, -CB) ---
    static final int CA = -6, CB = 17;                 // core centre offsets

    /** Chebyshev distance to the nearer core, or -1 if farther than 3 */
    static int spiralCore(int a, int b) {
        int c1 = Math.max(Math.abs(a - CA), Math.abs(b - CB));
        int c2 = Math.max(Math.abs(a - CA), Math.abs(b + CB));
        int c = Math.min(c1, c2);
        return c <= 3 ? c : -1;
    }

    CMat core(int a, int b, int ph) {
        // Local coordinates relative to the core on the same side of the b axis.
        int cb = b > 0 ? b - CB : b + CB, ca = a - CA;            // this core's local coords
        int cheb = Math.max(Math.abs(ca), Math.abs(cb));
        int top = 56;
        if (ph > top) return null;
        if (cheb == 0)                                            // central newel
            return CMat.CHISELED_BLACKSTONE;
        if (cheb == 3) {                                          // the enclosing wall
            // Storeys are 4 blocks counting from ph = 1; doors open only on storeys that start at
            // a tier floor or 52.
            int k = (ph - 1) % 4;                                 // position within a 4-block storey
            int storeyFloor = ph - 1 - k;
            boolean level = (storeyFloor == 0 || storeyFloor == L1 || storeyFloor == L2 || storeyFloor == L3
                    || storeyFloor == 52);
            boolean doorCell = ca == 3 && Math.abs(cb) <= 1;                           // door on the +a face
            if (doorCell && level && (k == 0 || k == 1)) return CMat.AIR;           // two-high doorway
            if (cb == -3 && Math.abs(ca) <= 1 && (ph == 26 || ph == 27))     // slit window
                return CMat.AIR;
            return ph % 16 == 8 ? CMat.OCHRE_LIGHT : CMat.BLACKSTONE_BRICKS;   // light band
        }
        // Helix sector is computed with -ca so both cores turn the same way in the local frame.
        int st = Spiral.step(Spiral.sector(-ca, cb), ph, 0);      // this core's own helix
        if (ph >= top && st == 0) return CMat.AIR;            // open shaft at the top
        return st == 1 ? CMat.SMOOTH_STONE_SLAB : st == 2 ? CMat.DEEPSLATE_SLAB_TOP : CMat.AIR;
    }

    // --- GROUND FLOOR: entrance hall, throne dome, central corridor, a sunken
    //     round hall, a library hall and grid rooms elsewhere ---
    CMat groundFloor(int a, int b, int ph) {
        int ab = Math.abs(b);
        if (a >= 10 && ab <= 4) {              // entrance hall behind the gate
            if (ph >= 12) return ph == 12 ? CMat.PANEL_DARK : CMat.BLACKSTONE;
            if (ab == 4 && a % 4 == 0) return ph == 11 ? CMat.GOLD : CMat.CHISELED_BLACKSTONE;
            if (ab == 4 && ph >= 5 && ph <= L1 - 7 && a % 4 == 2) return CMat.WOOL_PURPLE;  // tapestries
            if (ph == 1 && ab <= 1) return CMat.CARPET_PURPLE;
            if (ph == L1 - 6 && ab == 0 && a % 6 == 0) return CMat.LANTERN_HANG;
            return CMat.AIR;
        }
        // throne dome
        double tr = throne(a, b);
        if (tr <= 14.2) return domeCeiling(a, b, ph);
        // central cross corridor
        if (Math.abs(a) <= 2 && ab <= 40) {
            if (ph >= 9) return ph == 9 ? CMat.PANEL_DARK : CMat.BLACKSTONE;
            if (ph == 8 && ab % 6 == 0) return CMat.LANTERN_HANG;
            return ph == 1 && a == 0 ? CMat.CARPET_RED : CMat.AIR;      // red runner
        }
        double cr = Math.hypot(a + 14, b - 28);
        // doorway into the round hall
        if (cr <= 11 && cr > 4 && a > -14 && Math.abs(b - 28) <= 1 && ph >= 1 && ph <= 3) return CMat.AIR;
        if (cr <= 11) {
            if (cr > 10) return ph <= L1 - 4 ? (ph % 6 == 0 ? CMat.GOLD : CMat.BLACKSTONE_BRICKS)
                    : CMat.BLACKSTONE;
            if (ph > 12) return CMat.BLACKSTONE;          // roof
            // The sunken bowl steps up one block per unit of radius beyond 4, so its floor rises
            // toward the wall.
            int tier = (int) Math.floor(cr - 4);                  // stepped sunken bowl
            if (cr < 4) return ph == 1 && cr < 1 ? CMat.CANDLE : CMat.AIR;
            if (ph <= tier) return tier >= 1 && ph == tier ? CMat.DARK_PLANKS : CMat.POLISHED_DEEPSLATE;
            if (ph == tier + 1 && tier < 6)
                return (int) (Math.atan2(b - 28, a + 14) * 6) % 3 == 0 ? CMat.CARPET_PURPLE : CMat.AIR;
            if (ph == L1 - 5 && (int) (Math.atan2(b - 28, a + 14) * 4) % 2 == 0 && Math.abs(cr - 7) < 0.6)
                return CMat.LANTERN_HANG;
            return CMat.AIR;
        }
        // library hall on the -b side
        if (b <= -18 && b >= -40 && a >= -26 && a <= 26) {
            if (ph >= L1 - 6) return ph == L1 - 6 ? CMat.DARK_PLANKS : CMat.BLACKSTONE;
            // bookshelf rows between the aisles
            boolean aisle = Math.abs(a) <= 1 || (-b % 4) == 2;
            if (!aisle)
                if ((-b % 4) == 0 || (-b % 4) == 3) {
                if (Math.abs(a) > 3 && Math.abs(a) < 24 && a % 7 != 0) {
                    return ph <= 4 ? (a + ph) % 3 == 0 ? CMat.CHISELED_BOOKSHELF : CMat.BOOKSHELF
                            : CMat.DARK_PLANKS;
                }
            }
            if (ph == 1 && a % 7 == 0 && (-b % 4) == 2) return CMat.LECTERN;               // lecterns in the aisles
            if (ph == 1 && Math.abs(a) == 2 && (-b % 8) == 2) return CMat.LIGHT_STRIP;
            if (ph == L1 - 7 && (a + b) % 6 == 0) return CMat.LANTERN_HANG;
            return CMat.AIR;
        }
        return rooms(a, b, ph, 12, L1);              // grid rooms elsewhere
    }

    /** interior floor of a carved grid; rooms share partition walls with
     *  doorways at grid midpoints */
    CMat rooms(int a, int b, int ph, int grid, int ceilAt) {
        int ma = Math.floorMod(a, grid), mb = Math.floorMod(b, grid);
        boolean wall = ma == 0 || mb == 0;
        boolean door = (ma == grid / 2 || mb == grid / 2) && ph <= 3 && ph % 16 >= 1;
        // k is the height within a 16-block storey, 1..16.
        int k = (ph - 1) % 16 + 1;                   // storey-relative (16-block storeys)
        if (wall) return door ? CMat.AIR : (k > 7 ? CMat.BLACKSTONE : CMat.SMOOTH_SANDSTONE);
        if (k > 8) return CMat.BLACKSTONE;
        if (k == 8) return CMat.DEEPSLATE_TILES;
        // Carpet choice is shared across 3x3 patches, so rugs come in blocks.
        double q = hash(a / 3, b / 3, s + ceilAt);
        if (k <= 2 && ((ma == 1 || ma == grid - 1) && mb == grid / 2 || (mb == 1 || mb == grid - 1) && ma == grid / 2))
            return CMat.AIR;                        // doorway step
        if (k == 1) {
            boolean byWall = ma == 1 || ma == grid - 1 || mb == 1 || mb == grid - 1;
            if (byWall && hash(a, b, s + 1) < 0.18) {   // furniture along the walls
                double p = hash(a, b, s + 2);
                return p < 0.3 ? CMat.BOOKSHELF : p < 0.5 ? CMat.POTTED_FERN
                        : p < 0.7 ? CMat.BARREL : CMat.LOOM;
            }
            if (!byWall && q < 0.6) return q < 0.3 ? CMat.CARPET_PURPLE : CMat.CARPET_RED;
        }
        if (k == 7 && ma == grid / 2 && mb == grid / 2) return CMat.LANTERN_HANG;
        return CMat.AIR;
    }

    /** Living wing: a 9-block room grid on the second tier; k counts from the tier floor. */
    CMat livingWing(int a, int b, int k) {
        int ma = Math.floorMod(a, 9), mb = Math.floorMod(b, 9);
        boolean wall = ma == 0 || mb == 0;
        if (k > 8) {                                          // mid-tier floor slab
            if (k == 9) return CMat.DEEPSLATE_TILES;
            return rooms2(a, b, k - 9, ma, mb, wall);         // upper storey of the tier
        }
        return rooms2(a, b, k, ma, mb, wall);
    }

    /** Furnishes one cell of the living grid; each cell's room type is hashed
     *  from its grid position. */
    CMat rooms2(int a, int b, int k, int ma, int mb, boolean wall) {
        if (wall) {                                           // partition walls
            boolean door = (ma == 4 || mb == 4) && k >= 1 && k <= 2;   // two-high doorway mid-wall
            return door ? CMat.AIR : (k == 1 ? CMat.BLACKSTONE : CMat.SMOOTH_SANDSTONE);
        }
        boolean byDoor = (((ma == 1 || ma == 8) && mb == 4) || ((mb == 1 || mb == 8) && ma == 4));
        if (byDoor && (k == 1 || k == 2)) return CMat.AIR;
        if (k == 1) {                                         // the floor layer
            // Room type from the cell's grid index, so a whole 9x9 cell shares one type.
            int room = (int) (hash(Math.floorDiv(a, 9), Math.floorDiv(b, 9), s + 7) * 4);
            // Arrow cases do not fall through; a case without a match falls to the AIR below the
            // switch.
            switch (room) {
                case 0 -> {                                   // bedchamber: bed wool + gold carpet
                    if (ma >= 2 && ma <= 3 && mb >= 2 && mb <= 4) return mb == 2 ? CMat.WOOL_WHITE : CMat.WOOL_PURPLE;
                    if (ma >= 5 && ma <= 7 && mb >= 4 && mb <= 7) return CMat.CARPET_YELLOW;
                }
                case 1 -> {                                   // study: shelf walls + lectern
                    if (ma == 1 || ma == 8) return CMat.BOOKSHELF;
                    if (ma == 4 && mb == 4) return CMat.LECTERN;
                }
                case 2 -> {                                   // lounge: benches, rug, bamboo
                    if ((ma == 2 || ma == 6) && mb >= 3 && mb <= 5) return CMat.DARK_PLANKS;
                    if (ma >= 3 && ma <= 5 && mb >= 3 && mb <= 5) return CMat.CARPET_RED;
                    if (ma == 7 && mb == 7) return CMat.POTTED_BAMBOO;
                }
                default -> { if (hash(a, b, s + 9) < 0.15) return CMat.POTTED_FERN; }
            }
            return CMat.AIR;
        }
        if (k == 2 && !wall) {                                // second layer of bed and shelves
            int room = (int) (hash(Math.floorDiv(a, 9), Math.floorDiv(b, 9), s + 7) * 4);
            if (room == 0 && ma >= 2 && ma <= 3 && mb == 2) return CMat.CARPET_PURPLE;
            if (room == 1 && (ma == 1 || ma == 8)) return CMat.BOOKSHELF;
        }
        if (k == 6 && ma == 4 && mb == 4) return CMat.LANTERN_HANG;
        if (k >= 8) return CMat.AIR;                      // open ceilings
        return CMat.AIR;
    }

    /** summit gallery on the third tier; k counts from L2 */
    CMat gallery(int a, int b, int k) {
        if (k == 1 && Math.floorMod(a, 7) == 3 && Math.floorMod(b, 7) == 3) return CMat.CHISELED_SANDSTONE;
        if (k == 2 && Math.floorMod(a, 7) == 3 && Math.floorMod(b, 7) == 3)
            return hash(a, b, s) < 0.5 ? CMat.RAW_GOLD : CMat.CANDLE;       // relic stands
        // runner along the centre axis
        if (k == 1 && Math.abs(a) <= 1) return CMat.CARPET_PURPLE;
        if (k == 10 && Math.floorMod(a + b, 8) == 0) return CMat.LANTERN_HANG;
        return CMat.AIR;
    }

    // --- the pinnacle + twin towers ---
    CMat spires(int a, int b, int ph) {
        int aa = Math.abs(a), ab = Math.abs(b), k = ph - L3;
        // central golden spire
        int span = SPIRE - L3;
        if (k <= span) {
            // The spire tapers from half-width 7 at the summit roof to 3 at SPIRE.
            double w = 7 - 4 * k / (double) span;
            if (Math.abs(aa - ab) <= 0 && aa > w - 1 && aa <= w + 1 && k < span - 2) return CMat.GOLD;  // corner ribs
            if (aa <= w && ab <= w) {
                boolean shell = aa > w - 1 || ab > w - 1;
                if (!shell) return k == span ? CMat.GOLD : CMat.BLACKSTONE;
                int along = aa > w - 1 ? ab : aa;
                if (k % 8 == 0) return CMat.RAW_GOLD;              // gilt bands
                return along == 0 && k % 8 >= 3 && k % 8 <= 6 ? CMat.PATTERN_GLASS
                        : (along % 2 == 0 ? CMat.BLACKSTONE_BRICKS : CMat.SMOOTH_SANDSTONE);
            }
        } else {
            int c = k - span;                                         // finial and end-rod tip
            if (c <= 4 && aa <= 4 - c && ab <= 4 - c) return CMat.GOLD;
            if (c >= 5 && c <= 6 && aa == 0 && ab == 0) return CMat.END_ROD;
        }

        // --- twin towers over the spiral cores ---
        int cb = b > 0 ? b - CB : b + CB, acb = Math.abs(cb);
        aa = Math.abs(a - CA);
        // Side towers end 8 below the spire: sspan = 66 - 8 - 44 = 14.
        int sk = ph - L3, sspan = SPIRE - 8 - L3;
        if (sk <= sspan) {
            // Tower half-width shrinks from 4.5 to 3 over that span.
            double w = 4.5 - 1.5 * sk / sspan;
            if (aa <= w && acb <= w) {
                // Cores end at 56, matching the top in core().
                if (spiralCore(a, b) >= 0 && ph <= 56) return core(a, b, ph);  // spiral cores continue up
                boolean shell = aa > w - 1 || acb > w - 1;
                if (!shell) return CMat.AIR;                          // hollow inside
                if (ph >= 53 && ph <= 55 && (aa == 0 || acb == 0)) return CMat.AIR;
                // doorways on the +a face
                if ((ph == L3 + 1 || ph == L3 + 2 || ph == 53 || ph == 54) && a > CA && acb <= 1)
                    return CMat.AIR;
                return sk % 6 == 0 ? CMat.RAW_GOLD : CMat.BLACKSTONE_BRICKS;
            }
            if (ph == 52 && aa <= w + 1.5 && acb <= w + 1.5) return CMat.BLACKSTONE_SLAB;  // ledge round the tower
        } else {
            int c2 = sk - sspan;
            if (c2 <= 3 && aa <= 3 - c2 && acb <= 3 - c2) return CMat.GOLD;
        }
        // parapet round the summit roof
        if (ph == L3 + 1) {
            int[] t = tier(L3);
            int fa = Math.abs(a);
            if (inTier(fa, ab, t)) {
                boolean edge = fa == t[0] || ab == t[1] || onChamfer(fa, ab, t);
                return edge ? (Math.floorMod(a + b, 3) == 0 ? CMat.GOLD : CMat.BLACKSTONE_WALL) : null;
            }
        }
        return null;     // everything else falls through to the plateau
    }
}
