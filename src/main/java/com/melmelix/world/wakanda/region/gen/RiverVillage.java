package com.melmelix.world.wakanda.region.gen;

import java.util.ArrayList;
import java.util.List;

/**
 * River village — houses set on stilts along a river.
 *
 * Traces the local stream like a road, places stilt houses over the water and
 * on the land side of the bank (a wide channel gets both banks), links them
 * with fenced walkways and moored boats, and adds a common platform, a
 * footbridge and crop terraces.
 */
final class RiverVillage {
    static final String[] PROFS = {"fisherman", "fisherman", "cartographer", "farmer", "librarian", "leatherworker", "cleric", "mason"};
    private RiverVillage() {}
    record RP(double x, double z, double dx, double dz, double hw, int level) {}

    /** Ordered run of river points through (x,z), stepping 4 blocks at a time each way. */
    static List<RP> trace(Ground g, int x, int z, int n) {
        // Returns an empty list when the start column has no river sample within range; otherwise
        // the result is back points, the snapped start, then forward points, in stream order.
        RP c = snap(g, x, z); List<RP> out = new ArrayList<>();
        if (c == null) return List.of();
        // walk both ways along the stream, stepping 4 blocks at a time
        List<RP> fwd = new ArrayList<>(); List<RP> back = new ArrayList<>();
        RP p = c;
        // Stops at the first step that leaves the river, so each side holds at most n points and
        // the list at most 2n + 1.
        for (int i = 0; i < n && p != null; i++) { p = snap(g, (int) Math.round(p.x + p.dx * 4), (int) Math.round(p.z + p.dz * 4)); if (p != null) fwd.add(p); }
        p = c;
        // Back points are inserted at the front so the list runs upstream to downstream without a
        // later reverse.
        for (int i = 0; i < n && p != null; i++) { p = snap(g, (int) Math.round(p.x - p.dx * 4), (int) Math.round(p.z - p.dz * 4)); if (p != null) back.add(0, p); }
        out.addAll(back); out.add(c); out.addAll(fwd); return out;
    }

    /** Steps across the channel by r[0] both ways and keeps the river sample with the smaller r[0]; null if none. */
    static RP snap(Ground g, int x, int z) {
        double[] r = g.river(x, z);
        // A river sample with r[0] above 120 counts as too far from any channel and ends the trace
        // in that direction.
        if (r == null || r[0] > 120) return null;
        // (nx, nz) is the direction (dx, dz) turned a quarter turn, so stepping along it by r[0]
        // moves across the channel rather than along it.
        double nx = -r[4], nz = r[3];
        double[] best = null; double bx = x, bz = z;
        for (int s = -1; s <= 1; s += 2) {
            double cx = x + nx * r[0] * s, cz = z + nz * r[0] * s;
            double[] rc = g.river((int) Math.round(cx), (int) Math.round(cz));
            if (rc == null) continue;
            // Keeps whichever of the two probes has the smaller r[0]; when both probes miss, null
            // is returned even though the start sample existed.
            if (best == null || rc[0] < best[0]) { best = rc; bx = cx; bz = cz; }
        }
        if (best == null) return null;
        // Field order is x, z, dx, dz, hw, level, taken from the probe sample's r[3], r[4], r[1]
        // and r[2].
        return new RP(bx, bz, best[3], best[4], best[1], (int) best[2]);
    }

    static void build(Plan p, Ground g) {
        Site s = p.site; Rng rng = new Rng(s.seed());
        List<RP> line = trace(g, s.x(), s.z(), 16);
        // Nine points means the start plus four 4-block steps each way, the least length this
        // layout will bank.
        if (line.size() < 9) {               // too short a stream to bank: fall back to a border village
            BorderVillage.build(p, g);
            return;
        }
        int mid = line.size() / 2;
        RP c = line.get(mid);
        // The deck stands two blocks above the water level at the middle point, and every walkway
        // and water house uses that height.
        int lvl = c.level, deck = lvl + 2;
        int side = rng.chance(0.5) ? 1 : -1;
        // walkN is the signed offset across the stream for the chosen bank's walkway, 2.5 blocks
        // in from the half width; for example hw 10 on side -1 gives -7.5.
        double hw = c.hw, walkN = side * (hw - 2.5);
        Lots lots = new Lots();
        // from and to clamp a window of up to 10 points each side of mid, limited by the ends of
        // the list.
        int from = Math.max(0, mid - 10), to = Math.min(line.size() - 1, mid + 10);

        // The platform is reserved before the houses, so the houses, lily pads and terraces all
        // avoid it.
        int dx0 = (int) Math.round(c.x - c.dz * (walkN - side * 5));
        int dz0 = (int) Math.round(c.z + c.dx * (walkN - side * 5));
        lots.add(dx0, dz0, 7, deck);

        // ---- bank houses on stilts (a wide channel gets both banks) ----
        int[] banks = hw >= 16 ? new int[]{side, -side} : new int[]{side};
        int made = 0;
        for (int bank : banks) {
            double bn = bank * (hw - 2.5);
            // The chosen bank reaches 10 points from mid and the far bank 6, and the villager
            // count runs on across both banks so professions keep cycling.
            made = bank(p, g, line, mid, bank, bn, deck, lvl, hw, lots, rng, made, bank == side ? 10 : 6);
        }

        // ---- common platform ----
        p.add(Part.of(Box.around(dx0, dz0, 8, g.minY() + 64, deck + 12), 20,
                o -> commons(o, g, dx0, deck, dz0)));

        // ---- footbridge across the river ----
        RP bb = line.get(Math.min(to - 1, mid + 3));
        // The two ends sit three blocks beyond each half width, one on each side of the stream.
        int b0x = (int) Math.round(bb.x - bb.dz * (hw + 3)), b0z = (int) Math.round(bb.z + bb.dx * (hw + 3));
        int b1x = (int) Math.round(bb.x + bb.dz * (hw + 3)), b1z = (int) Math.round(bb.z - bb.dx * (hw + 3));
        footbridge(p, g, b0x, b0z, b1x, b1z, deck + 1);
        Kit.villager(p, dx0 + 0.5, deck + 1, dz0 + 0.5, "fisherman", "swamp", 0);

        // ---- lily pads on the water ----
        for (int i = from; i < to; i += 3) {
            RP a = line.get(i);
            // Lily pads go one block in from the walkway toward the water, every third point.
            int lx = (int) Math.round(a.x - a.dz * (walkN - side * 1));
            int lz = (int) Math.round(a.z + a.dx * (walkN - side * 1));
            if (!lots.free(lx, lz, 1, 0)) continue;
            p.add(Part.of(Box.around(lx, lz, 2, lvl, lvl + 1), 30, o -> {
                for (int q = -1; q <= 1; q++) for (int w = -1; w <= 1; w++)
                    if (Rng.unit(s.seed(), lx + q, lz + w) < 0.4 && g.water(lx + q, lz + w) != Integer.MIN_VALUE)
                        o.set(lx + q, lvl + 1, lz + w, Blk.of("lily_pad"));
            }));
        }

        // ---- crop terraces on dry land beyond the bank ----
        // The approach road at mid, from two to 40 blocks past the walkway, is reserved first.
        for (int k = 2; k <= 40; k += 2)
            lots.add((int) Math.round(c.x - c.dz * (walkN + side * k)), (int) Math.round(c.z + c.dx * (walkN + side * k)), 2, 0);
        for (int t = 0; t < 3; t++) {
            // Terrace anchors are mid-6, mid and mid+6, clamped into [from, to].
            RP a = line.get(Math.max(from, Math.min(to, mid - 6 + t * 6)));
            // Terraces sit 24 to 27 blocks beyond the walkway, so they clear the 40-block road
            // only through lots.free.
            double n = walkN + side * (24 + rng.nextInt(4));
            int tx = (int) Math.round(a.x - a.dz * n), tz = (int) Math.round(a.z + a.dx * n);
            int dir = cardinal(-a.dz * side, a.dx * side);
            // A spot is skipped if it overlaps a lot, is reserved ground or holds water, and no
            // other spot is tried.
            if (!lots.free(tx, tz, 9, 1) || g.reserved(tx, tz) || g.water(tx, tz) != Integer.MIN_VALUE) continue;
            lots.add(tx, tz, 9, 0);
            // The seed is drawn now, when the order of draws is fixed, because the terrace part
            // runs later.
            long ts = rng.nextLong();
            p.add(Part.of(Box.around(tx, tz, 11, g.minY() + 64, g.height(tx, tz) + 20), 20,
                    o -> terraces(o, g, tx, tz, dir, ts)));
        }

        // ---- road + approach ----
        RP a = line.get(mid);
        // The road runs from two blocks past the walkway to 40 blocks past it, and its far end
        // becomes the gate.
        double n = walkN + side * 40;
        int ex = (int) Math.round(a.x - a.dz * n), ez = (int) Math.round(a.z + a.dx * n);
        int sx = (int) Math.round(a.x - a.dz * (walkN + side * 2)), sz = (int) Math.round(a.z + a.dx * (walkN + side * 2));
        Kit.path(p, g, sx, sz, ex, ez, 4,
                new Blk[] {Kit.PATH, Kit.PATH, Blk.of("mud")}, "mangrove", s.seed());
        p.gate = new int[] {ex, g.height(ex, ez), ez};
    }

    /** Stilt houses along one bank. Returns the updated villager count. */
    static int bank(Plan p, Ground g, List<RP> line, int mid, int bank, double bn,
                    int deck, int lvl, double hw, Lots lots, Rng rng, int made, int reach) {
        // Walkways join i and i + 1 for i below to, so they never index past the end of the list.
        int from = Math.max(0, mid - reach), to = Math.min(line.size() - 1, mid + reach);
        // walkways between consecutive river points
        for (int i = from; i < to; i++) {
            RP a = line.get(i), b = line.get(i + 1);
            int ax = (int) Math.round(a.x - a.dz * bn), az = (int) Math.round(a.z + a.dx * bn);
            int bx = (int) Math.round(b.x - b.dz * bn), bz = (int) Math.round(b.z + b.dx * bn);
            // Every third segment gets lamps on its pilings.
            walk(p, g, ax, az, bx, bz, deck, 3, i % 3 == 0);
        }
        for (int i = from + 1; i < to; i += 2) {
            RP a = line.get(i);
            for (int k = 0; k < 2; k++) {                       // k == 0: house over the water, k == 1: house on the land side
            boolean water = k == 0;
            if (water && hw < 9) continue;                      // narrow streams get no houses over the water
            // Water houses sit 2.5 blocks toward the channel from the walkway and land houses 3.5
            // blocks away from it.
            double n = water ? bn - bank * 2.5 : bn + bank * 3.5;
            int depth = rng.range(6, 8), half = rng.range(3, 4);
            // The forward direction points away from the walkway, toward the water or toward the
            // land, so the door side faces the walkway.
            double fx = -a.dz * bank * (water ? -1 : 1), fz = a.dx * bank * (water ? -1 : 1);
            int dir = cardinal(fx, fz);         // house faces forward, its door opening onto the walkway
            // The centre sits half a depth plus one block forward of the walkway line, matching
            // the house's rows 1 to depth.
            double cx = a.x - a.dz * n + fx * (depth / 2.0 + 1), cz = a.z + a.dx * n + fz * (depth / 2.0 + 1);
            int ix = (int) Math.round(cx), iz = (int) Math.round(cz);
            // The lot radius covers the longer half extent plus two blocks; for example depth 8
            // and half 4 give max(5, 4) + 2 = 7.
            int r = Math.max(depth / 2 + 1, half) + 2;
            if (!lots.free(ix, iz, r, 1) || g.reserved(ix, iz)) continue;
            // Only fit spots spend this draw, so the random sequence depends on what earlier spots
            // found.
            if (rng.chance(0.15)) continue;                     // leave some gaps
            lots.add(ix, iz, r, deck);
            int ox = (int) Math.round(a.x - a.dz * n + fx), oz = (int) Math.round(a.z + a.dx * n + fz);
            // floor - deck is passed on as lift, the number of stair steps down to the walkway,
            // and is zero for water houses.
            int floor = water ? deck : Math.max(deck, g.height(ix, iz) + 2);   // land houses sit above the ground
            long hs = rng.nextLong(); int pal = rng.nextInt(PAL.length);
            p.add(Part.of(Box.around(ix, iz, r + 2, g.minY() + 64, floor + 16), 20,
                    o -> stiltHouse(o, g, new Frame(o, ox, floor, oz, dir), half, depth, floor - deck, PAL[pal], hs)));
            Kit.villager(p, ix + 0.5, floor + 1, iz + 0.5, PROFS[made % PROFS.length], "swamp", rng.nextInt(360));
            made++;
            if (water && rng.chance(0.6)) {                     // a boat moored beside the house
                // dir + 1 is the house's side direction, and the boat sits three blocks beyond
                // that side wall.
                int jx = ix + Blk.dx(dir + 1) * (half + 3), jz = iz + Blk.dz(dir + 1) * (half + 3);
                p.spawn("boat", jx + 0.5, lvl + 0.6, jz + 0.5, rng.nextInt(360));
            }
            }
        }
        return made;
    }

    static int cardinal(double fx, double fz) {
        // Returns 1 for +x, 3 for -x, 2 for +z and 0 for -z; an exact diagonal falls through to
        // the z test.
        if (Math.abs(fx) > Math.abs(fz)) return fx > 0 ? 1 : 3;
        return fz > 0 ? 2 : 0;
    }

    /** Wall, band, band2, shutters, timber, floor. */
    static final String[][] PAL = {
        {"white_terracotta", "cyan_glazed_terracotta", "light_blue_terracotta", "warped_trapdoor", "stripped_mangrove_log", "mangrove_planks"},
        {"smooth_sandstone", "cyan_terracotta", "lime_terracotta", "warped_trapdoor", "stripped_jungle_log", "jungle_planks"},
        {"calcite", "light_blue_glazed_terracotta", "cyan_terracotta", "bamboo_trapdoor", "stripped_mangrove_log", "bamboo_planks"},
        {"white_terracotta", "green_terracotta", "cyan_glazed_terracotta", "warped_trapdoor", "stripped_jungle_log", "mangrove_planks"}};

    /**
     * A house on pilings: a railed floor deck, banded walls, open shutters,
     * a hip roof, and stairs at (u,-k,-k) stepping down by {@code lift} to the walkway.
     */
    static void stiltHouse(Out o, Ground g, Frame f, int half, int depth, int lift, String[] pal, long seed) {
        Rng r = new Rng(seed);
        Blk wall = Blk.of(pal[0]), band = Blk.of(pal[1]), band2 = Blk.of(pal[2]);
        Blk timber = Blk.log(pal[4], 'y'), floor = Blk.of(pal[5]);
        int v0 = 1, v1 = depth, wallH = 4;
        // pilings: a grid under the floor, down to real ground
        for (int u = -half - 1; u <= half + 1; u++) for (int v = v0 - 1; v <= v1 + 1; v++) {
            boolean edgeU = u == -half - 1 || u == half + 1, edgeV = v == v0 - 1 || v == v1 + 1;
            // Pilings go at the four corners and every third cell along the outer ring.
            if ((edgeU && (edgeV || Math.floorMod(v, 3) == 0)) || (edgeV && Math.floorMod(u, 3) == 0)) {
                int wx = f.wx(u, v), wz = f.wz(u, v);
                for (int yy = f.y - 1; yy >= g.height(wx, wz); yy--) o.set(wx, yy, wz, timber);
            }
        }
        // floor deck, with a fence rail on the sides and back
        f.fill(-half - 1, 0, v0 - 1, half + 1, 0, v1 + 1, floor);
        for (int u = -half - 1; u <= half + 1; u++) for (int v = v0 - 1; v <= v1 + 1; v++) {
            if (u == -half - 1 || u == half + 1 || v == v1 + 1)
                f.set(u, 1, v, (u == -half - 1 || u == half + 1) && (v == v0 - 1 || v == v1 + 1)
                        ? Blk.of("mangrove_fence") : Blk.of("bamboo_fence"));
        }
        // shell
        for (int u = -half; u <= half; u++) for (int v = v0; v <= v1 - 1; v++) {
            boolean edge = u == -half || u == half || v == v0 || v == v1 - 1;
            for (int k = 1; k <= wallH; k++) {
                // Inner cells are cleared to air so the shell can overwrite any terrain inside it.
                if (!edge) { f.set(u, k, v, B.AIR); continue; }
                boolean corner = (u == -half || u == half) && (v == v0 || v == v1 - 1);
                Blk b = corner ? timber : (k == 1 ? band2 : (k == 2 && Math.floorMod(u + v, 2) == 0 ? band : wall));
                // This overrides the k == 2 choice above, so level 2 alternates band and band2 in
                // runs of two.
                if (k == 2 && !corner) b = Math.floorMod(u + v, 4) < 2 ? band : band2;
                f.set(u, k, v, b);
            }
        }
        // Clears the doorway in the front wall at u = 0, two blocks high.
        f.set(0, 1, v0, B.AIR); f.set(0, 2, v0, B.AIR);
        f.set(0, 3, v0, Blk.of("chiseled_sandstone"));
        // windows with open shutters on the side walls
        for (int v = v0 + 2; v < v1 - 1; v += 3)
            for (int s = -1; s <= 1; s += 2) {
                f.set(s * half, 3, v, Blk.of("glass_pane"));
                f.set(s * (half + 1), 3, v, Blk.of(pal[3] + "[facing=" + Blk.FACE[f.d(s > 0 ? 1 : 3)] + ",half=top,open=true]"));
            }
        f.set(-2, 3, v0, Blk.of("glass_pane")); f.set(2, 3, v0, Blk.of("glass_pane"));
        Roofs.hip(f, -half - 1, v0 - 1, half + 1, v1, wallH + 1, "bamboo_mosaic");
        // furnishings
        f.set(half - 1, 1, v1 - 2, Blk.of("cyan_bed[facing=" + Blk.FACE[f.d(0)] + ",part=head]"));
        f.set(half - 1, 1, v1 - 3, Blk.of("cyan_bed[facing=" + Blk.FACE[f.d(0)] + ",part=foot]"));
        f.set(-half + 1, 1, v1 - 2, Blk.of("barrel[facing=up]"));
        f.set(-half + 1, 1, v1 - 3, Blk.of(r.chance(0.5) ? "water_cauldron[level=2]" : "smoker[facing=" + Blk.FACE[f.d(1)] + "]"));
        f.set(-half + 1, 1, v0 + 1, Blk.of("potted_fern"));
        f.set(0, 1, v1 - 2, Blk.of(r.chance(0.5) ? "cyan_carpet" : "light_blue_carpet"));
        f.set(0, wallH, (v0 + v1) / 2, Blk.of("lantern[hanging=true]"));
        // the steps down to the walkway
        for (int k = 0; k <= lift; k++) for (int u = (k == 0 ? 0 : -1); u <= (k == 0 ? 0 : 1); u++) {
            f.set(u, -k, -k, k == lift ? floor : f.stairs(pal[5].replace("_planks", "_stairs"), 0));
            f.set(u, -k + 1, -k, B.AIR); f.set(u, -k + 2, -k, B.AIR);
        }
    }

    /** Fenced plank walkway between two points, on pilings, with lamps on the pilings when {@code lamp} is set. */
    static void walk(Plan p, Ground g, int ax, int az, int bx, int bz, int y, int w, boolean lamp) {
        int m = w + 1;
        Box box = new Box(Math.min(ax, bx) - m, g.minY() + 64, Math.min(az, bz) - m,
                Math.max(ax, bx) + m, y + 3, Math.max(az, bz) + m);
        double half = w / 2.0;
        p.add(Part.of(box, 20, o -> {
            // l2 is floored at 1e-6 so a zero-length walkway does not divide by zero; then t is 0
            // and the path is a disc.
            double vx = bx - ax, vz = bz - az, l2 = Math.max(1e-6, vx * vx + vz * vz);
            for (int x = box.x0(); x <= box.x1(); x++) for (int z = box.z0(); z <= box.z1(); z++) {
                // t is the projection onto the segment and is clamped below, so cells are measured
                // against the nearest point and the ends come out rounded.
                double t = ((x - ax) * vx + (z - az) * vz) / l2;
                double tc = Math.max(0, Math.min(1, t));
                double d = Math.hypot(x - (ax + vx * tc), z - (az + vz * tc));
                if (d > half + 0.5) continue;
                boolean edge = d > half - 0.5;
                o.set(x, y, z, Blk.of("mangrove_planks"));
                o.set(x, y + 1, z, edge ? Blk.of("bamboo_fence") : B.AIR);
                o.set(x, y + 2, z, B.AIR);
                // A fixed hash of the column picks about one edge cell in five as a piling.
                boolean pile = edge && Math.floorMod(x * 3 + z * 7, 5) == 0;
                if (pile) {
                    for (int yy = y - 1; yy >= g.height(x, z); yy--) o.set(x, yy, z, Blk.log("stripped_mangrove_log", 'y'));
                    if (lamp) { o.set(x, y + 1, z, Blk.of("mangrove_fence")); o.set(x, y + 2, z, Blk.of("lantern")); }
                }
            }
        }));
    }

    /** Round plank platform on pilings with a post ring, a cone roof, a lantern column and stair seats. */
    static void commons(Out o, Ground g, int cx, int y, int cz) {
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            if (!B.inDisc(dx, dz, 6)) continue;
            o.set(cx + dx, y, cz + dz, B.onRing(dx, dz, 6) ? Blk.of("stripped_mangrove_log[axis=y]")
                    : Math.floorMod(dx + dz, 2) == 0 ? Blk.of("mangrove_planks") : Blk.of("bamboo_mosaic"));
            for (int k = 1; k <= 7; k++) o.set(cx + dx, y + k, cz + dz, B.AIR);
            if (B.onRing(dx, dz, 6) && (dx * dx + dz * dz) % 5 == 0)
                for (int yy = y - 1; yy >= g.height(cx + dx, cz + dz); yy--) o.set(cx + dx, yy, cz + dz, Blk.log("stripped_mangrove_log", 'y'));
        }
        for (int a = 0; a < 6; a++) {
            int px = cx + (int) Math.round(Math.cos(a * Math.PI / 3) * 4.6), pz = cz + (int) Math.round(Math.sin(a * Math.PI / 3) * 4.6);
            for (int k = 1; k <= 4; k++) o.set(px, y + k, pz, Blk.log("stripped_jungle_log", 'y'));
        }
        B.cone(o, cx, y + 5, cz, 6.5, 4, Blk.of("bamboo_mosaic"));
        B.ring(o, cx, y + 5, cz, 6.5, Blk.of("cyan_terracotta"));
        o.set(cx, y + 1, cz, Blk.of("cyan_glazed_terracotta"));
        o.set(cx, y + 2, cz, Blk.of("sea_lantern"));
        o.set(cx, y + 3, cz, Blk.of("cyan_glazed_terracotta"));
        for (int a = 0; a < 4; a++) for (int s = -1; s <= 1; s++)
            o.set(cx + B.rx(a, s, 3), y + 1, cz + B.rz(a, s, 3),
                    Blk.of("mangrove_stairs[facing=" + Blk.FACE[(a + 2) & 3] + ",half=bottom]"));
    }

    /** Arched plank footbridge between two points, with lamps and mud brick piers. */
    static void footbridge(Plan p, Ground g, int ax, int az, int bx, int bz, int y) {
        double len = Math.hypot(bx - ax, bz - az);
        Box box = new Box(Math.min(ax, bx) - 3, g.minY() + 64, Math.min(az, bz) - 3,
                Math.max(ax, bx) + 3, y + 8, Math.max(az, bz) + 3);
        p.add(Part.of(box, 20, o -> {
            double vx = (bx - ax) / len, vz = (bz - az) / len;
            for (int x = box.x0(); x <= box.x1(); x++) for (int z = box.z0(); z <= box.z1(); z++) {
                double t = (x - ax) * vx + (z - az) * vz;
                double d = Math.abs(-(x - ax) * vz + (z - az) * vx);
                if (t < 0 || t > len || d > 2) continue;
                // The arch rises up to three blocks at mid-span and is flat at both ends.
                int lift = (int) Math.round(Math.sin(Math.PI * t / len) * 3);    // sine arch
                int yy = y + lift;
                int h = g.height(x, z);
                if (yy <= h) continue;                      // ground is above the deck here — it is the bank
                boolean edge = d > 1.4;
                o.set(x, yy, z, edge ? Blk.of("stripped_mangrove_log[axis=y]") : Blk.of("mangrove_planks"));
                o.set(x, yy + 1, z, edge ? Blk.of("bamboo_fence") : B.AIR);
                o.set(x, yy + 2, z, B.AIR);
                if (edge && Math.floorMod((int) Math.round(t), 6) == 0) {   // a lamp and piling down to the bed
                    o.set(x, yy + 1, z, Blk.of("mud_brick_wall"));
                    o.set(x, yy + 2, z, Blk.of("lantern"));
                    for (int k = yy - 1; k >= h; k--) o.set(x, k, z, Blk.of("mud_bricks"));
                }
            }
        }));
    }

    /** Four stepped crop terraces with a water channel down the middle (u == 0). */
    static void terraces(Out o, Ground g, int cx, int cz, int dir, long seed) {
        Rng r = new Rng(seed);
        int w = 8, depth = 8;
        // Every step's height is floored at the ground under the first step's front edge, two more
        // blocks for each step up.
        int base = g.height(cx + B.rx(dir, 0, -w), cz + B.rz(dir, 0, -w));
        String[] crops = {"wheat[age=7]", "carrots[age=7]", "beetroots[age=3]", "potatoes[age=7]"};
        for (int step = 0; step < 4; step++) {
            int v0 = -depth + step * 4, v1 = v0 + 3;
            int y = Math.max(base + step * 2, g.height(cx + B.rx(dir, 0, v0 + 1), cz + B.rz(dir, 0, v0 + 1)));
            String crop = crops[(step + r.nextInt(4)) % 4];
            for (int u = -w; u <= w; u++) for (int v = v0; v <= v1; v++) {
                int x = cx + B.rx(dir, u, v), z = cz + B.rz(dir, u, v);
                int h = g.height(x, z);
                // Fill reaches at most ten blocks down, so a terrace over a deep drop leaves a gap
                // beneath.
                for (int yy = y - 1; yy >= Math.min(h, y - 1) && yy >= y - 10; yy--) o.set(x, yy, z, v == v0 ? Blk.of("mud_bricks") : Blk.of("dirt"));
                for (int yy = y + 1; yy <= Math.max(h, y + 2); yy++) o.set(x, yy, z, B.AIR);
                if (v == v0) { o.set(x, y, z, Blk.of("mud_bricks")); o.set(x, y + 1, z, Math.floorMod(u, 4) == 0 ? Blk.of("mud_brick_wall") : B.AIR); }
                else if (Math.abs(u) == w) o.set(x, y, z, Kit.PATH);
                else if (u == 0 && !(step == 3 && v == v1)) o.set(x, y, z, B.WATER);           // the channel
                else if (u == 0) o.set(x, y, z, Blk.of("mud_bricks"));
                else if (step == 3 && Math.abs(u) < 3) {                  // sugar cane beside the channel on the top step
                    o.set(x, y, z, Blk.of("grass_block")); o.set(x, y + 1, z, Blk.of("sugar_cane")); o.set(x, y + 2, z, Blk.of("sugar_cane"));
                } else { o.set(x, y, z, Kit.FARMLAND); o.set(x, y + 1, z, Blk.of(crop)); }
            }
        }
    }
}
