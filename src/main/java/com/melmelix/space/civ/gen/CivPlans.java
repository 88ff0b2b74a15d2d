package com.melmelix.space.civ.gen;

import com.melmelix.space.civ.CivRole;
import com.melmelix.space.civ.CivSpecies;

import java.util.HashMap;
import java.util.Map;

import static com.melmelix.space.civ.gen.CivMat.*;

/**
 * Block plans for civilisation sites. Every block goes through
 * {@link CivPlan.Builder}; coordinates are relative to the site centre.
 */
public final class CivPlans {
    private CivPlans() {}

    private static final Map<String, CivPlan> CACHE = new HashMap<>();

    /** Plans, memoized per site id. */
    public static CivPlan of(CivSite s) {
        // The whole lookup-or-build runs under the lock, so concurrent callers for one site id get
        // a single shared plan. The key is the id alone, so two sites with equal ids share the
        // first plan built.
        synchronized (CACHE) { return CACHE.computeIfAbsent(s.id(), i -> build(s)); }
    }

    /** Build the plan for one site. */
    public static int[] pad(CivSite s) {
        return switch (s.kind()) {
            case SPIRE_HOLD -> new int[]{s.x(), s.floor(), s.z() - 26, 6};
            case VILLAGE -> null;
            case OUTPOST -> new int[]{s.x() + 10, s.floor(), s.z() - 10, 4};
        };
    }

    /** Build the plan for one site. */
    public static CivPlan build(CivSite s) {
        return switch (s.kind()) {
            case SPIRE_HOLD -> spireHold(s);
            case VILLAGE -> village(s);
            case OUTPOST -> outpost(s);
        };
    }

    // ── SPIRE HOLD ──────────────────────────────────────────────────
    private static final int FOLK_V = CivRole.data(CivSpecies.VELLUMI, CivRole.FOLK);

    static CivPlan spireHold(CivSite s) {
        int y = s.floor();
        // The 36 and the y-2..y+48 span must enclose everything stamped below. The spire antenna
        // reaches y+40, and the wall runs out to r≈33.3.
        var b = new CivPlan.Builder(s, 36, y - 2, y + 48);
        b.clear(0, 0, 35, y + 1, y + 30);
        // Plaza: deepslate tiles with a quartz ring every 5 blocks and chiseled accents.
        for (int u = -15; u <= 15; u++)
            for (int v = -15; v <= 15; v++) {
                double d = Math.hypot(u, v);
                if (d > 15.3) continue;
                // Floor of the distance gives whole-block rings. Rings 0, 5, 10 and 15 come out as
                // quartz.
                int ring = (int) Math.floor(d);
                // Java % of a negative sum is zero or negative, so the == 0 test still matches
                // every multiple of 7 on both sides of the centre.
                CivMat m = ring % 5 == 0 ? QUARTZ_BRICKS
                    : ((u + v) % 7 == 0 && ring > 6) ? CHISELED_DEEPSLATE : DEEPSLATE_TILES;
                b.set(u, y, v, m);
            }
        // Six paths from the centre out to the domes.
        for (int i = 0; i < 6; i++) {
            // i*45 plus 90 from i=2 onward gives 0, 45, 180, 225, 270 and 315 degrees. 90 and 135
            // are skipped, which keeps the +z gate approach clear. The dome loop below uses the
            // same formula, so change both together.
            double a = Math.toRadians(i * 45 + (i >= 2 ? 90 : 0));
            path(b, y, 0, 0, Math.cos(a) * 24, Math.sin(a) * 24, SMOOTH_STONE, POLISHED_ANDESITE);
        }
        // Approach paths: out to the gate (+z) and toward the landing pad (-z).
        path(b, y, 0, 15, 0, 33, SMOOTH_STONE, POLISHED_ANDESITE);
        // Stops at -20 so the path meets the pad rim, which starts at -26 + 6.
        path(b, y, 0, -15, 0, -20, SMOOTH_STONE, POLISHED_ANDESITE);
        // Outer wall: a ring at r≈33 with alternating panes and a gate gap.
        for (int u = -34; u <= 34; u++)
            for (int v = -34; v <= 34; v++) {
                double d = Math.hypot(u, v);
                // The band 32.3 < d <= 33.3 keeps the wall one block thick without gaps on the
                // diagonals.
                if (d > 33.3 || d <= 32.3) continue;
                // This leaves a five-block opening (|u| <= 2) on the +z side only. It lines up
                // with the +z approach path and the ENTRY mark.
                if (Math.abs(u) <= 2 && v > 0) { b.set(u, y, v, SMOOTH_STONE); continue; } // gate gap
                b.set(u, y, v, POLISHED_DEEPSLATE);
                b.set(u, y + 1, v, POLISHED_DEEPSLATE);
                // Alternates pane and deepslate along the ring. Negative odd sums give -1, so they
                // still count as odd.
                b.set(u, y + 2, v, (u + v) % 2 == 0 ? CYAN_PANE : POLISHED_DEEPSLATE);
                // A beacon stands wherever |u|+|v| is a multiple of 11. That gives irregular
                // spacing around the ring.
                if ((Math.abs(u) + Math.abs(v)) % 11 == 0) {
                    b.set(u, y + 3, v, QUARTZ_PILLAR);
                    b.set(u, y + 4, v, SEA_LANTERN); // beacon
                }
            }
        for (int sx = -1; sx <= 1; sx += 2) {
            // Pylons stand at u = ±4, just outside the five-wide gap, on the wall line z=33.
            pylon(b, sx * 4, 33, y, 8); // gate pylons
            // Guards stand at u = ±2, z=31, just inside the gate.
            b.mark(CivPlan.Type.NPC, sx * 2, y + 1, 31, CivRole.data(CivSpecies.VELLUMI, CivRole.GUARD));
        }
        b.mark(CivPlan.Type.ENTRY, 0, y + 1, 30, 6);

        spire(b, y);
        // Domes at the ends of the six paths.
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(i * 45 + (i >= 2 ? 90 : 0));
            // Rounding the radius-24 point gives each dome centre. For example, 45 degrees gives
            // (17, 17).
            int cu = (int) Math.round(Math.cos(a) * 24), cv = (int) Math.round(Math.sin(a) * 24);
            dome(b, cu, cv, y, 6, i);
        }
        // Four market stalls at r≈11.
        for (int i = 0; i < 4; i++) {
            // The angles are 67, 157, 247 and 337 degrees. This keeps the stalls off the six path
            // directions.
            double a = Math.toRadians(45 + i * 90 + 22);
            stall(b, (int) Math.round(Math.cos(a) * 11), (int) Math.round(Math.sin(a) * 11), y, i);
        }
        // Eight lamps at r≈17.
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45 + 22.5);
            int u = (int) Math.round(Math.cos(a) * 17), v = (int) Math.round(Math.sin(a) * 17);
            lamp(b, u, v, y);
        }
        // Two holo kiosks.
        holo(b, 7, -7, y); holo(b, -7, 7, y);
        // Guards and folk around the spire.
        b.mark(CivPlan.Type.NPC, 8, y + 1, 8, CivRole.data(CivSpecies.VELLUMI, CivRole.GUARD));
        b.mark(CivPlan.Type.NPC, -8, y + 1, -8, CivRole.data(CivSpecies.VELLUMI, CivRole.GUARD));
        for (int i = 0; i < 5; i++) { // folk in a ring of radius 9
            double a = Math.toRadians(i * 72 + 10);
            b.mark(CivPlan.Type.NPC, (int) Math.round(Math.cos(a) * 9), y + 1, (int) Math.round(Math.sin(a) * 9), FOLK_V);
        }
        // Infrastructure masts + solar fields in the outer gaps.
        mast(b, 28, -12, y, 11); mast(b, -28, 12, y, 9);
        solar(b, -26, -22, y); solar(b, 26, 24, y);
        // Landing pad at (0, -26).
        pad(b, 0, -26, y, 6, SMOOTH_STONE, SEA_LANTERN);
        return b.build();
    }

    /** The spire: a domed base with a tapering terraced tower and antenna on top. */
    static void spire(CivPlan.Builder b, int y) {
        // Base: quartz-brick drum with a cyan glass band and a copper rim.
        for (int h = 1; h <= 6; h++) {
            // Layers 3 and 4 form the glass band and layer 6 the copper rim. The roof slab follows
            // at y+7.
            b.ring(0, 0, 5.5, y + h,
                h == 3 || h == 4 ? CYAN_GLASS : h == 6 ? CUT_COPPER : QUARTZ_BRICKS);
        }
        b.disc(0, 0, 4.5, y, POLISHED_DIORITE);
        b.set(0, y, 0, SEA_LANTERN);
        // Roof slab with a copper lip.
        b.disc(0, 0, 5.5, y + 7, QUARTZ);
        b.ring(0, 0, 6.5, y + 7, CUT_COPPER);
        // Door toward the gate, and a lodestone nook with a chest inside.
        for (int h = 1; h <= 3; h++) { b.set(0, y + h, 5, AIR); b.set(0, y + h, 6, AIR); }
        b.set(0, y + 4, 5, CUT_COPPER);
        b.set(-2, y + 1, -3, LODESTONE); b.set(2, y + 1, -3, LODESTONE);
        b.set(-2, y + 2, -3, DAYLIGHT_PANEL); b.set(2, y + 2, -3, DAYLIGHT_PANEL);
        b.set(0, y + 1, -3, CHEST_S);
        b.mark(CivPlan.Type.CHEST, 0, y + 1, -3, 0);
        b.set(0, y + 6, 0, COPPER_BULB); // ceiling light
        int top = y + 8;
        // Tapering tower: four terraces with copper tops and amethyst bands.
        double[] radii = { 4.5, 3.5, 2.5, 1.5 };
        int[] heights = { 8, 8, 7, 6 };
        for (int t = 0; t < radii.length; t++) {
            double r = radii[t];
            for (int h = 0; h < heights[t]; h++) {
                // The amethyst band sits at half height: layer 4 for height 8 and layer 3 for 7 or
                // 6. It wins over the copper top because it is tested first.
                boolean band = h == heights[t] / 2;
                CivMat m = band ? AMETHYST : h == heights[t] - 1 ? CUT_COPPER
                    : (t % 2 == 0 ? QUARTZ_PILLAR : QUARTZ_BRICKS);
                b.ring(0, 0, r, top + h, m);
                // Only the first layer of each terrace gets a calcite floor, one block inside the
                // ring.
                if (h == 0) b.disc(0, 0, r - 1.0, top + h, CALCITE);
            }
            // Window columns facing the four cardinals.
            int rr = (int) Math.ceil(r);
            for (int i = 0; i < 4; i++) {
                // Each window column sits one block beyond ceil(r), outside that terrace's ring,
                // at the four cardinal points.
                int u = i == 0 ? rr + 1 : i == 1 ? -rr - 1 : 0;
                int v = i == 2 ? rr + 1 : i == 3 ? -rr - 1 : 0;
                b.set(u, top + 1, v, SEA_LANTERN);
                // Glass fills from layer 2 up to the layer below the copper top. Layer 1 holds the
                // lantern.
                for (int h = 2; h < heights[t] - 1; h++) b.set(u, top + h, v, LIGHT_BLUE_GLASS);
            }
            // top advances by each terrace's height, so the next terrace starts directly above.
            top += heights[t];
        }
        // Antenna mast + amethyst finial.
        for (int h = 0; h < 4; h++) b.set(0, top + h, 0, h == 3 ? END_ROD : IRON_BARS);
        // Replaces the centre block of the last terrace's top layer with a light, under the
        // antenna.
        b.set(0, top - 1, 0, SEA_LANTERN);
        b.set(1, top, 0, AMETHYST_CLUSTER); b.set(-1, top, 0, AMETHYST_CLUSTER);
    }

    /** Dome dwelling: ribbed shell with a door facing the centre. */
    static void dome(CivPlan.Builder b, int cu, int cv, int y, int r, int i) {
        // This is the angle from the dome centre toward the plaza centre. The door is cut along
        // this direction.
        double door = Math.atan2(-cv, -cu); // facing the centre at (0,y,0)
        // Floor, shell, interior.
        for (int u = cu - r - 1; u <= cu + r + 1; u++)
            for (int v = cv - r - 1; v <= cv + r + 1; v++) {
                // d2 is horizontal distance from the dome centre. The shell test below combines it
                // with height into a spherical radius.
                double d2 = Math.hypot(u - cu, v - cv);
                if (d2 > r + 0.3) continue;
                b.set(u, y, v, d2 > r - 1 ? CUT_COPPER : d2 < 1.5 ? SEA_LANTERN : CALCITE);
                double ang = Math.atan2(v - cv, u - cu);
                // IEEEremainder folds the angle into ±30 degrees, and multiplying by radius gives
                // an arc length. Blocks within 0.55 of a 60-degree spoke become ribs, so there are
                // six.
                double rib = Math.abs(Math.IEEEremainder(ang, Math.PI / 3)) * d2; // 6 ribs
                // This is the arc distance from the door direction. max(1, d2) keeps the centre
                // column from reading as zero distance.
                double dd = Math.abs(Math.IEEEremainder(ang - door, 2 * Math.PI)) * Math.max(1, d2);
                for (int h = 1; h <= r + 1; h++) {
                    double d = Math.sqrt(d2 * d2 + h * h);
                    if (d >= r + 0.3) continue;
                    // Blocks well inside the sphere are hollowed. Only the outer shell, about one
                    // block thick, is kept.
                    if (d < r - 0.8) { b.set(u, y + h, v, AIR); continue; }
                    // Cuts a door about 2.6 blocks wide and 3 high toward the centre.
                    if (h <= 3 && dd < 1.3) { b.set(u, y + h, v, AIR); continue; } // door
                    CivMat m = d2 < 1.2 ? COPPER_BULB
                        : h == 1 ? CUT_COPPER
                        : rib < 0.55 ? QUARTZ_PILLAR
                        : h >= r * 0.5 ? LIGHT_BLUE_GLASS : SMOOTH_QUARTZ;
                    b.set(u, y + h, v, m);
                }
            }
        // Lintel over the door; lodestone nook and barrel at the back.
        int fu = cu + (int) Math.round(Math.cos(door) * (r - 0.4)), fv = cv + (int) Math.round(Math.sin(door) * (r - 0.4));
        b.set(fu, y + 4, fv, CUT_COPPER);
        // r - 2 places the nook inside the back wall, opposite the door.
        int bu = cu - (int) Math.round(Math.cos(door) * (r - 2)), bv = cv - (int) Math.round(Math.sin(door) * (r - 2));
        // The barrel steps one block sideways from the lodestone: +v when the nook lies level with
        // the centre in v, otherwise +u.
        b.set(bu, y + 1, bv, LODESTONE); b.set(bu, y + 2, bv, DAYLIGHT_PANEL); b.set(bu + (bv == cv ? 0 : 1), y + 1, bv + (bv == cv ? 1 : 0), BARREL);
        b.set(cu, y + r, cv, COPPER_BULB); // ceiling bulb
        for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 1; dv++) b.set(cu + du, y + 1, cv + dv, i % 2 == 0 ? CARPET_CYAN : CARPET_BROWN);
        b.mark(CivPlan.Type.NPC, cu, y + 1, cv, FOLK_V);
        if (i % 3 == 0) b.mark(CivPlan.Type.NPC, cu + 2, y + 1, cv, FOLK_V); // resident
        // The antenna sits at r + 1, just outside the shell.
        b.set(cu + r + 1, y, cv + 1, POLISHED_DEEPSLATE); b.set(cu + r + 1, y + 1, cv + 1, END_ROD); // antenna
    }

    /** Market stall: counter, copper roof, lightning-rod posts, barrel or chest, merchant. */
    static void stall(CivPlan.Builder b, int cu, int cv, int y, int i) {
        // The counter runs along v when the stall lies more east-west than north-south, so it
        // faces the spire either way.
        boolean along = Math.abs(cu) > Math.abs(cv); // counter faces the spire
        for (int k = -1; k <= 1; k++) {
            int u = along ? cu : cu + k, v = along ? cv + k : cv;
            b.set(u, y + 1, v, CHISELED_QUARTZ);            // counter
            b.set(u, y + 2, v, k == 0 ? AMETHYST_CLUSTER : AIR); // wares
            for (int o = -1; o <= 1; o++) {                  // roof
                b.set(along ? u + o : u, y + 4, along ? v : v + o, CUT_COPPER);
            }
        }
        // Posts sit on the four diagonal corners at ±1 around the stall centre.
        for (int k = -1; k <= 1; k += 2) for (int o = -1; o <= 1; o += 2) { // posts
            int u = along ? cu + o : cu + k, v = along ? cv + k : cv + o;
            for (int h = 1; h <= 3; h++) b.set(u, y + h, v, LIGHTNING_ROD);
        }
        b.set(cu, y + 3, cv, LANTERN_HANG);
        // Unit step pointing away from the spire on the stall's main axis. The merchant stands one
        // step out and the container two steps out.
        int ou = along ? (cu > 0 ? 1 : -1) : 0, ov = along ? 0 : (cv > 0 ? 1 : -1); // outward
        b.set(cu + ou * 2, y + 1, cv + ov * 2, i % 2 == 0 ? BARREL : CHEST_N);
        b.mark(CivPlan.Type.NPC, cu + ou, y + 1, cv + ov, CivRole.data(CivSpecies.VELLUMI, CivRole.MERCHANT)); // merchant
    }

    /** Lamp post. */
    static void lamp(CivPlan.Builder b, int u, int v, int y) {
        b.set(u, y, v, POLISHED_DEEPSLATE);
        b.set(u, y + 1, v, QUARTZ_PILLAR); b.set(u, y + 2, v, QUARTZ_PILLAR);
        b.set(u, y + 3, v, CUT_COPPER); b.set(u, y + 4, v, END_ROD);
    }

    /** Holo kiosk: tinted-glass housing, lantern core (the 'hologram'). */
    static void holo(CivPlan.Builder b, int u, int v, int y) {
        b.set(u, y, v, CUT_COPPER);
        for (int h = 1; h <= 4; h++) b.set(u, y + h, v, h == 2 ? SEA_LANTERN : TINTED_GLASS);
        b.set(u, y + 5, v, CUT_COPPER);
    }

    /** Gate pylon. */
    static void pylon(CivPlan.Builder b, int u, int v, int y, int hgt) {
        b.fill(u - 1, u + 1, y, y, v - 1, v + 1, POLISHED_DEEPSLATE);
        // The lantern is two below the top and the end rod sits on the top. Everything else is
        // quartz pillar.
        for (int h = 1; h <= hgt; h++) b.set(u, y + h, v, h == hgt - 2 ? SEA_LANTERN : h == hgt ? END_ROD : QUARTZ_PILLAR);
        b.set(u, y + 1, v - 1, CUT_COPPER); b.set(u, y + 1, v + 1, CUT_COPPER);
    }

    /** Iron lattice mast with lightning rods and an observer. */
    static void mast(CivPlan.Builder b, int u, int v, int y, int hgt) {
        b.fill(u - 1, u + 1, y, y, v - 1, v + 1, POLISHED_DEEPSLATE);
        b.set(u, y + 1, v, IRON_BLOCK);
        // Every fourth level is a solid iron block between the bars.
        for (int h = 2; h <= hgt; h++) b.set(u, y + h, v, h == hgt ? END_ROD : h % 4 == 0 ? IRON_BLOCK : IRON_BARS);
        b.set(u + 1, y + hgt - 1, v, LIGHTNING_ROD); b.set(u - 1, y + hgt - 1, v, LIGHTNING_ROD);
        b.set(u, y + hgt - 3, v, OBSERVER);
    }

    /** Solar panel field. */
    static void solar(CivPlan.Builder b, int u, int v, int y) {
        for (int du = -2; du <= 2; du++) for (int dv = -1; dv <= 1; dv++) {
            b.set(u + du, y, v + dv, POLISHED_DEEPSLATE);
            b.set(u + du, y + 1, v + dv, COPPER_GRATE);
            b.set(u + du, y + 2, v + dv, DAYLIGHT_PANEL);
        }
        b.set(u, y + 1, v + 2, LODESTONE);
    }

// ── VILLAGE ─────────────────────────────────────────────────────
    /** Species palette: ice-built for Oomra, mud brick for everyone else. */
    record VPal(CivMat wall, CivMat wall2, CivMat roof, CivMat roof2, CivMat floor, CivMat path,
                CivMat lamp, CivMat lampHang, CivMat wellRing, CivMat wellIn, CivMat fence,
                CivMat soil, CivMat post) {}

    /**
     * Palette fields are read by name throughout the village code. Some checks compare palette
     * entries, such as wall == PACKED_ICE and soil == FARM_SOIL, to pick species-specific blocks.
     */
    static VPal vpal(CivSpecies s) {
        return s == CivSpecies.OOMRA
            ? new VPal(PACKED_ICE, BLUE_ICE, SNOW, PACKED_ICE, FROSTED_STONE, GRAVEL,
                SOUL_LANTERN, SOUL_LANTERN_HANG, DARK_PRISMARINE, ICE, SPRUCE_FENCE, ROOTED_DIRT, PRISMARINE)
            : new VPal(MUD_BRICKS, PACKED_MUD, HAY, BROWN_TERRACOTTA, TERRACOTTA, MOSSY_COBBLE,
                LANTERN, LANTERN_HANG, COBBLE, WATER, SPRUCE_FENCE, FARM_SOIL, SPRUCE_LOG);
    }

    static CivPlan village(CivSite s) {
        int y = s.floor();
        VPal p = vpal(s.species());
        // Huts reach about y+9 with the peak lamp, well under y+16. The clear radius of 23 covers
        // the farthest hut at (-17, 6) plus its roof.
        var b = new CivPlan.Builder(s, 24, y - 2, y + 16);
        b.clear(0, 0, 23, y + 1, y + 12);
        int farmer = CivRole.data(s.species(), CivRole.FARMER);
        int folk = CivRole.data(s.species(), CivRole.FOLK);

        well(b, p, 0, 0, y);
        // Five huts of two sizes, each with a path to the well.
        int[][] huts = { { -14, -8 }, { -7, -16 }, { 8, -15 }, { 16, -4 }, { -17, 6 } };
        for (int i = 0; i < huts.length; i++) {
            // Radii alternate between 3 and 4 by index.
            int r = 3 + i % 2;
            hut(b, p, huts[i][0], huts[i][1], y, r, i);
            path(b, y, huts[i][0], huts[i][1], 0, 0, p.path(), p.path());
            b.mark(CivPlan.Type.NPC, huts[i][0], y + 1, huts[i][1], folk);
        }
        // Fenced crop plots and an animal pen.
        plot(b, p, 10, 6, y, 7, 5, farmer);
        plot(b, p, 1, 14, y, 7, 5, farmer);
        plot(b, p, -8, 12, y, 5, 5, farmer);
        pen(b, p, 14, 15, y);
        // Market stall with a striped awning.
        b.set(-4, y + 1, 4, SPRUCE_PLANKS); b.set(-3, y + 1, 4, SPRUCE_PLANKS);
        b.set(-5, y + 1, 4, BARREL);
        for (int du = -5; du <= -3; du++) {
            b.set(du, y + 4, 4, du == -4 ? WOOL_ORANGE : WOOL_WHITE);
            b.set(du, y + 4, 5, du == -4 ? WOOL_WHITE : WOOL_ORANGE);
        }
        // The posts hold up the awning at z=5. The lantern hangs under it with the block below
        // cleared.
        for (int h = 1; h <= 3; h++) { b.set(-6, y + h, 5, p.fence()); b.set(-2, y + h, 5, p.fence()); }
        b.set(-4, y + 3, 5, p.lampHang()); b.set(-4, y + 2, 5, AIR);
        b.mark(CivPlan.Type.NPC, -4, y + 1, 5, CivRole.data(s.species(), CivRole.MERCHANT)); // merchant
        b.mark(CivPlan.Type.ENTRY, 0, y + 1, 0, 10);
        // Composter, chest, lanterns.
        b.set(8, y + 1, 11, COMPOSTER);
        b.set(9, y + 1, 11, CHEST_W); b.mark(CivPlan.Type.CHEST, 9, y + 1, 11, 0);
        for (int[] l : new int[][] { { 5, -5 }, { -5, -5 }, { 5, 5 }, { -9, 7 } }) {
            b.set(l[0], y + 1, l[1], p.post()); b.set(l[0], y + 2, l[1], p.post());
            b.set(l[0], y + 3, l[1], p.lamp());
        }
        return b.build();
    }

    /** Round hut: walls with a door facing the centre, shuttered windows, stepped roof. */
    static void hut(CivPlan.Builder b, VPal p, int cu, int cv, int y, int r, int i) {
        double door = Math.atan2(-cv, -cu);
        b.disc(cu, cv, r, y, p.floor());
        for (int h = 1; h <= 3; h++) {
            for (int u = cu - r - 1; u <= cu + r + 1; u++)
                for (int v = cv - r - 1; v <= cv + r + 1; v++) {
                    double d = Math.hypot(u - cu, v - cv);
                    if (d > r + 0.3) continue;
                    if (d <= r - 0.7) { b.set(u, y + h, v, AIR); continue; }
                    // This is the angular distance from the door times the radius, which
                    // approximates an arc length along the wall.
                    double dd = Math.abs(Math.IEEEremainder(Math.atan2(v - cv, u - cu) - door, 2 * Math.PI)) * d;
                    // The door is about 2.2 blocks wide and 2 high, facing the well.
                    if (h <= 2 && dd < 1.1) { b.set(u, y + h, v, AIR); continue; }
                    // Windows appear only on the middle course and away from the door, on about
                    // 30% of wall blocks by position hash.
                    if (h == 2 && dd > 2.5 && b.hash(u, v) < 0.3) {
                        b.set(u, y + h, v, AIR);
                        b.set(u, y + h, v, p.wall() == PACKED_ICE ? ICE : SPRUCE_TRAPDOOR); // shutter
                        continue;
                    }
                    b.set(u, y + h, v, b.hash(u * 3, v * 5 + h) < 0.2 ? p.wall2() : p.wall());
                }
        }
        // Conical roof: concentric shrinking discs.
        int top = y + 4;
        // The discs shrink by one per layer from r + 1 down to 0, giving a cone with its peak at
        // top + r + 1.
        for (int k = 0; k <= r + 1; k++) {
            double rr = r + 1 - k;
            if (rr < 0) break;
            b.disc(cu, cv, rr, top + k, (k + i) % 2 == 0 ? p.roof() : p.roof2());
            // Hollowing starts above the first layer, so the bottom roof disc acts as a ceiling.
            if (rr >= 1 && k > 0) b.disc(cu, cv, rr - 1.2, top + k, AIR); // hollow inside
        }
        b.set(cu, top + r + 1, cv, p.lamp()); // peak light
        // Interior: carpet and barrel.
        b.set(cu + (cu > 0 ? -1 : 1), y + 1, cv, i % 2 == 0 ? CARPET_RED : CARPET_CYAN);
        b.set(cu, y + 1, cv + (cv > 0 ? -1 : 1), BARREL);
        // Post + lantern by the door.
        int lu = cu + (int) Math.round(Math.cos(door) * (r + 2)), lv = cv + (int) Math.round(Math.sin(door) * (r + 2));
        b.set(lu + 1, y + 1, lv, p.post()); b.set(lu + 1, y + 2, lv, p.lamp());
    }

    /** Village well: stone ring on the plaza, frame, centre chain. */
    static void well(CivPlan.Builder b, VPal p, int cu, int cv, int y) {
        b.disc(cu, cv, 3, y, p.path());
        b.ring(cu, cv, 2, y + 1, p.wellRing());
        // Two layers of well interior sit over a ring-material bottom at y-2.
        b.disc(cu, cv, 1.2, y, p.wellIn()); b.disc(cu, cv, 1.2, y - 1, p.wellIn());
        b.disc(cu, cv, 1.2, y - 2, p.wellRing());
        for (int sx = -1; sx <= 1; sx += 2) for (int h = 1; h <= 4; h++) b.set(cu + 2 * sx, y + h, cv, p.post());
        b.fill(cu - 2, cu + 2, y + 5, y + 5, cv - 1, cv + 1, SPRUCE_SLAB);
        b.set(cu, y + 4, cv, CHAIN); b.set(cu, y + 3, cv, p.lampHang());
    }

    /** Fenced plot: water channel down the middle, crops of hashed age, lamp and farmer. */
    static void plot(CivPlan.Builder b, VPal p, int cu, int cv, int y, int w, int l, int farmer) {
        // Integer halving makes the span -w/2..w/2, so w=7 gives 7 wide and w=5 gives 5. An even w
        // would still yield an odd width.
        for (int du = -w / 2; du <= w / 2; du++)
            for (int dv = -l / 2; dv <= l / 2; dv++) {
                int u = cu + du, v = cv + dv;
                boolean edge = Math.abs(du) == w / 2 || Math.abs(dv) == l / 2;
                if (edge) {
                    b.set(u, y, v, p.path());
                    // The gate is the middle of the -v edge. The farmer mark stands one block
                    // outside it.
                    boolean gate = du == 0 && dv == -l / 2;
                    b.set(u, y + 1, v, gate ? AIR : p.fence());
                } else if (du == 0) {
                    b.set(u, y, v, WATER); // irrigation channel
                } else {
                    b.set(u, y, v, p.soil());
                    // The hash picks a crop stage. min(3, ...) clamps it, which relies on
                    // GLIMCAP_0..GLIMCAP_3 being consecutive in CivMat.
                    int age = (int) (b.hash(u, v) * 4);
                    b.set(u, y + 1, v, CivMat.of(GLIMCAP_0.ordinal() + Math.min(3, age)));
                }
            }
        b.set(cu + w / 2, y + 2, cv - l / 2, p.lamp());
        b.mark(CivPlan.Type.NPC, cu, y + 1, cv - l / 2 - 1, farmer);
    }

    /** Animal pen: fence with one opening, water, hay, grazing puffnuts. */
    static void pen(CivPlan.Builder b, VPal p, int cu, int cv, int y) {
        for (int du = -3; du <= 3; du++)
            for (int dv = -3; dv <= 3; dv++) {
                int u = cu + du, v = cv + dv;
                boolean edge = Math.abs(du) == 3 || Math.abs(dv) == 3;
                // Soil type decides the pen ground: coarse dirt on farm soil, snow otherwise.
                b.set(u, y, v, edge ? p.path() : (p.soil() == FARM_SOIL ? COARSE_DIRT : SNOW));
                // The single opening is at the middle of the -u side.
                if (edge && !(du == -3 && dv == 0)) b.set(u, y + 1, v, p.fence());
            }
        b.set(cu + 2, y, cv + 2, WATER); b.set(cu + 2, y, cv + 1, WATER); // trough
        b.set(cu - 2, y + 1, cv - 2, HAY);
        b.set(cu + 3, y + 2, cv + 3, p.lamp());
        for (int[] q : new int[][] { { 0, 0 }, { -1, 2 }, { 2, -1 } })
            b.mark(CivPlan.Type.PUFFNUT, cu + q[0], y + 1, cv + q[1], 0);
    }

    // ── OUTPOST ─────────────────────────────────────────────────────
    static CivPlan outpost(CivSite s) {
        int y = s.floor();
        // The clear radius of 16 covers the flag at u=13 and the pad rim at (10, -10) r 4.
        var b = new CivPlan.Builder(s, 17, y - 2, y + 14);
        b.clear(0, 0, 16, y + 1, y + 10);
        b.disc(0, 0, 2.5, y, COBBLE);
        b.set(0, y + 1, 0, CAMPFIRE);
        for (int[] l : new int[][] { { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 } }) b.set(l[0], y + 1, l[1], SPRUCE_LOG);
        b.mark(CivPlan.Type.ENTRY, 0, y + 1, 0, 8);

        // Four tents, one per species.
        CivMat[] canvas = { WOOL_ORANGE, WOOL_CYAN, WOOL_LIME, WOOL_RED };
        CivMat[] floors = { CARPET_ORANGE, CARPET_CYAN, CARPET_BROWN, CARPET_RED };
        int[] folk = { CivRole.data(CivSpecies.QUILLICK, CivRole.FOLK), CivRole.data(CivSpecies.VELLUMI, CivRole.FOLK),
                       CivRole.data(CivSpecies.MURROW, CivRole.FOLK), CivRole.data(CivSpecies.OOMRA, CivRole.FOLK) };
        int[][] at = { { -9, -6 }, { -2, -10 }, { 9, 5 }, { -9, 7 } };
        for (int i = 0; i < 4; i++) {
            // Even-index tents run along u and odd ones along v.
            tent(b, at[i][0], at[i][1], y, canvas[i], floors[i], i % 2 == 0);
            b.mark(CivPlan.Type.NPC, at[i][0], y + 1, at[i][1], folk[i]);
        }
        // Board: cartography table and lectern, flanked by lantern posts.
        b.fill(-9, -5, y + 1, y + 3, 1, 1, DARK_OAK_PLANKS); // backing wall
        b.fill(-8, -6, y + 2, y + 2, 1, 1, OAK_PLANKS);     // working surface
        b.set(-7, y + 2, 1, CARTOGRAPHY);
        b.set(-7, y + 1, 0, LECTERN_N);
        b.set(-10, y + 1, 1, SPRUCE_LOG); b.set(-10, y + 2, 1, SPRUCE_LOG); b.set(-10, y + 3, 1, LANTERN);
        b.set(-4, y + 1, 1, SPRUCE_LOG); b.set(-4, y + 2, 1, SPRUCE_LOG); b.set(-4, y + 3, 1, LANTERN);
        b.mark(CivPlan.Type.NPC, -7, y + 1, -1, CivRole.data(CivSpecies.QUILLICK, CivRole.BOARD)); // board keeper
        // Supply cache with a merchant.
        b.set(6, y + 1, -3, BARREL); b.set(6, y + 1, -2, CHEST_W); b.set(6, y + 1, -1, BARREL);
        b.set(6, y + 2, -2, LANTERN);
        b.mark(CivPlan.Type.NPC, 7, y + 1, -2, CivRole.data(CivSpecies.QUILLICK, CivRole.MERCHANT));
        b.mark(CivPlan.Type.CHEST, 6, y + 1, -2, 0);
        // Barrel stack with a chest on top.
        for (int[] c : new int[][] { { 4, 6 }, { 5, 6 }, { 4, 7 }, { 5, 8 } }) b.set(c[0], y + 1, c[1], BARREL);
        b.set(4, y + 2, 6, CHEST_N);
        // Work bay: crafting table, smithing table, scaffold.
        b.set(-3, y + 1, 7, CRAFTING_TABLE); b.set(-2, y + 1, 7, SMITHING_TABLE); b.set(-3, y + 1, 8, SCAFFOLD);
        b.set(-3, y + 2, 8, LANTERN);
        // Flag mast with a wool banner.
        for (int h = 1; h <= 8; h++) b.set(11, y + h, -3, SPRUCE_LOG);
        b.set(12, y + 8, -3, WOOL_ORANGE); b.set(13, y + 8, -3, WOOL_ORANGE); b.set(12, y + 7, -3, WOOL_WHITE);
        b.set(11, y + 9, -3, LANTERN); // lantern at the top
        b.set(11, y + 6, -2, LANTERN_HANG);
        // Perimeter lantern posts.
        for (int[] l : new int[][] { { 5, -7 }, { -6, 11 }, { 12, 10 } }) {
            b.set(l[0], y + 1, l[1], OAK_FENCE); b.set(l[0], y + 2, l[1], OAK_FENCE); b.set(l[0], y + 3, l[1], LANTERN);
        }
        // Landing pad.
        pad(b, 10, -10, y, 4, SMOOTH_STONE, LANTERN);
        return b.build();
    }

    /** Ridge tent of one canvas colour, open at the front, chest at the back. */
    static void tent(CivPlan.Builder b, int cu, int cv, int y, CivMat canvas, CivMat floor, boolean alongU) {
        for (int a = -2; a <= 2; a++)
            for (int k = -2; k <= 2; k++) {
                int u = alongU ? cu + a : cu + k, v = alongU ? cv + k : cv + a;
                // The canvas height profile is 3 at the ridge (k=0), 2 at k=±1 and 1 at the eaves
                // (k=±2).
                int h = 3 - Math.abs(k);
                b.set(u, y, v, COARSE_DIRT);
                b.set(u, y + h, v, canvas);
                for (int hh = 1; hh < h; hh++) b.set(u, y + hh, v, AIR);
                // Eave columns are closed at ground level and skip the floor and back-wall logic.
                if (Math.abs(k) == 2) { b.set(u, y + 1, v, canvas); continue; }
                // Back wall with a chest in the middle.
                if (a == 2) { b.set(u, y + 1, v, Math.abs(k) == 1 ? canvas : CHEST_N); if (k != 0) b.set(u, y + 2, v, canvas); }
                else b.set(u, y + 1, v, floor);
            }
        b.set(alongU ? cu - 2 : cu, y + 4, alongU ? cv : cv - 2, SPRUCE_FENCE); // ridge pole finial
    }

    // ── shared stampers ─────────────────────────────────────────────
    /** Three-wide path between two points, speckled with the alternate material. */
    static void path(CivPlan.Builder b, int y, double ua, double va, double ub, double vb, CivMat a, CivMat alt) {
        double len = Math.hypot(ub - ua, vb - va);
        // Two samples per block of length leave no gaps on diagonals. max(1, n) avoids dividing by
        // zero when both ends coincide.
        int n = (int) Math.ceil(len * 2);
        for (int i = 0; i <= n; i++) {
            double t = i / (double) Math.max(1, n);
            int u = (int) Math.round(ua + (ub - ua) * t), v = (int) Math.round(va + (vb - va) * t);
            // The plus-shaped footprint makes the path three wide.
            for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 1; dv++)
                if (Math.abs(du) + Math.abs(dv) <= 1)
                    b.set(u + du, y, v + dv, b.hash(u + du, v + dv) < 0.25 ? alt : a);
        }
    }

    /** Landing pad: deck disc, andesite rim, eight lights, marked as PAD. */
    static void pad(CivPlan.Builder b, int cu, int cv, int y, int r, CivMat deck, CivMat light) {
        b.disc(cu, cv, r, y, deck);
        // The rim is stamped after the deck, so it overwrites the disc's outer blocks. The lights
        // then overwrite eight rim blocks at 45-degree steps.
        b.ring(cu, cv, r, y, POLISHED_ANDESITE);
        for (int i = 0; i < 8; i++) {
            double a = Math.toRadians(i * 45);
            b.set(cu + (int) Math.round(Math.cos(a) * r), y, cv + (int) Math.round(Math.sin(a) * r), light);
        }
        b.set(cu, y, cv, CHISELED_DEEPSLATE);
        // The mark carries the radius. It has to agree with pad(CivSite) above.
        b.mark(CivPlan.Type.PAD, cu, y, cv, r);
    }
}
