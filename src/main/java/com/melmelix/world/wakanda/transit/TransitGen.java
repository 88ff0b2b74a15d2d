package com.melmelix.world.wakanda.transit;

import com.melmelix.world.wakanda.RoadHit;
import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaChunk;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaStructures;
import com.melmelix.world.wakanda.transit.TransitNet.TLine;
import com.melmelix.world.wakanda.transit.TransitNet.TStop;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The transit carver. It never lays out track: {@link TransitNet} owns every alignment, and this
 * carves each chunk's columns from that geometry:
 * <ul>
 *   <li><b>Deck</b> — columns near a regional line, found via {@link TransitNet#nearest}, get a
 *       deck band at the line's {@code ys} with side rails, light strips and cleared headroom.</li>
 *   <li><b>Grade</b> — every sample is classed ({@link #modes}) as elevated, cut or tunnel from the
 *       terrain around it; cuts strip the ground into a walled trench, tunnels carve a lined bore
 *       with framed portals.</li>
 *   <li><b>Pylons</b> — elevated stretches get shafts down to the ground, skipped over roads, with
 *       an arched gateway at regular intervals.</li>
 *   <li><b>Stations</b> — every station site is carved from its {@link TStop}: a hall at
 *       {@link TStop#deckY()} with a stair down to the street and a lift on the far side.</li>
 * </ul>
 * Re-running a carve just re-sets the same blocks.
 */
public final class TransitGen {

    /** Columns within this horizontal distance of a line get carved. */
    public static final double PLAZA_D = 24.0;

    // grade classes per sample
    static final byte ELEV = 0;
    static final byte CUT = 1;
    static final byte TUNNEL = 2;

    private TransitGen() {}

    /** Register the transit carver as a structure generator. */
    public static void bootstrap() {
        WakandaStructures.register("mg_transit", 250, TransitGen::generate);
    }

    /**
     * Is this column close to a regional line outside the city (within 16 blocks at a stop, 7
     * elsewhere)? Returns false if the network is not built yet.
     */
    public static boolean nearTrack(final WakandaMap map, final int x, final int z) {
        final TransitNet net = TransitNet.peek(map.seed());
        if (net == null) return false;
        final double[] dist = new double[1];
        for (final TLine line : net.lines()) {
            if (!line.regional || !TransitNet.nearChunk(line, x >> 4, z >> 4)) continue;
            final int idx = TransitNet.nearest(line, x + 0.5, z + 0.5, dist);
            if (idx >= line.cityEnd && dist[0] < (line.stopAt(idx) != null ? 16 : 7)) return true;
        }
        return false;
    }

    // Block ids, resolved once on first generate.
    private static int AIR, DECK, TRIM, RAIL, LIGHT, GOLD, SMOOTH, SLAB, BRICK, CHISEL, PANE;
    private static int PANEL, PANEL_DARK, YELLOW, COPPER, PGLASS, GLASS, LANTERN, LECTERN, STONE, WATER, DEEP_WALL, BLACKSTONE;
    private static volatile boolean ids;

    private static void ids() {
        if (ids) return;
        AIR = WBlocks.AIR;
        DECK = WBlocks.id("minecraft:polished_deepslate");
        TRIM = WBlocks.id("melmelix:vibranium_trim");
        RAIL = WBlocks.id("minecraft:polished_deepslate_wall");
        DEEP_WALL = RAIL; // alias of RAIL
        LIGHT = WBlocks.id("melmelix:cyan_light_strip");
        GOLD = WBlocks.id("minecraft:gold_block");
        SMOOTH = WBlocks.id("minecraft:smooth_stone");
        SLAB = WBlocks.id("minecraft:smooth_stone_slab[type=bottom]");
        BRICK = WBlocks.id("minecraft:polished_blackstone_bricks");
        BLACKSTONE = WBlocks.id("minecraft:polished_blackstone");
        CHISEL = WBlocks.id("minecraft:chiseled_polished_blackstone");
        PANE = WBlocks.id("minecraft:glass_pane");
        // station hall blocks
        PANEL = WBlocks.id("melmelix:wakandan_panel");
        PANEL_DARK = WBlocks.id("melmelix:wakandan_panel_dark");
        YELLOW = WBlocks.id("minecraft:yellow_terracotta");
        COPPER = WBlocks.id("minecraft:waxed_cut_copper");
        PGLASS = WBlocks.id("melmelix:patterned_glass");
        GLASS = WBlocks.id("minecraft:glass");
        LANTERN = WBlocks.id("minecraft:lantern[hanging=true]");
        LECTERN = WBlocks.id("minecraft:lectern");
        STONE = WBlocks.id("minecraft:stone");
        WATER = WBlocks.id("minecraft:water");
        ids = true;
    }

    /** Carve every regional line near this chunk: deck, cuts, tunnels, pylons and stations. */
    static void generate(final WakandaChunk chunk) {
        ids();
        final WakandaMap map = chunk.map();
        final TransitNet net = TransitNet.get(map);
        final int x0 = chunk.minX(), z0 = chunk.minZ();
        final double[] dist = new double[1];
        for (final TLine line : net.lines()) {
            if (!line.regional || !TransitNet.nearChunk(line, chunk.chunkX(), chunk.chunkZ())) continue;
            final byte[] mode = modes(net, line);
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    final int idx = TransitNet.nearest(line, x + 0.5, z + 0.5, dist);
                    if (idx < line.cityEnd || dist[0] > PLAZA_D) continue;
                    column(chunk, net, line, mode, x, z, idx, dist[0]);
                }
            }
        }
    }

    /** Per-sample grade classes — elevated, cut, tunnel — for one line, cached. Samples inside the
     *  city or at a stop are elevated; every other sample is judged by the highest base height at
     *  its centre and 3 blocks out on both flanks: 6 or more above the deck ⇒ tunnel, no more than
     *  2 below ⇒ cut, else elevated. Short runs are then smoothed into their neighbours. */
    private static final Map<TLine, byte[]> MODES = Collections.synchronizedMap(new IdentityHashMap<>());

    static byte[] modes(final TransitNet net, final TLine line) {
        // The first read is a fast path; the synchronized map locks on itself, the same monitor
        // as the block below, so it sees a put made there by another thread.
        byte[] m = MODES.get(line);
        if (m != null) return m;
        synchronized (MODES) {
            // Second lookup under the lock: another thread may have built and stored the array
            // between the unlocked check and entering the lock, and the cached array must then be
            // returned instead of building a second copy.
            m = MODES.get(line);
            if (m != null) return m;
            final WakandaMap map = net.map();
            final int n = line.n();
            m = new byte[n];
            for (int i = 0; i < n; i++) {
                if (i < line.cityEnd || line.stopAt(i) != null) { m[i] = ELEV; continue; }
                int g = Integer.MIN_VALUE;
                final double[] nm = line.normal(i);
                // Samples at offsets -3, 0 and +3 along the normal, so one raised flank is enough
                // to push the class towards cut or tunnel.
                for (int s = -3; s <= 3; s += 3) {
                    final int x = (int) Math.floor(line.xs[i] + nm[0] * s);
                    final int z = (int) Math.floor(line.zs[i] + nm[1] * s);
                    g = Math.max(g, map.baseHeight(x, z));
                }
                final int y = line.ys[i];
                // Example with deck y = 70: ground 76 or higher gives tunnel, ground from 68 to 75
                // gives cut, and ground 67 or lower stays elevated.
                m[i] = g >= y + 6 ? TUNNEL : g >= y - 2 ? CUT : ELEV;
            }
            // short tunnels become cuts, short elevated dips become cuts, short cuts become elevated
            smooth(m, TUNNEL, CUT, 24);
            smooth(m, ELEV, CUT, 10);
            smooth(m, CUT, ELEV, 12);
            MODES.put(line, m);
            return m;
        }
    }

    /** Replace maximal {@code what} runs shorter than {@code min} samples with {@code into}; runs
     *  touching either end of the array are left alone. */
    private static void smooth(final byte[] m, final byte what, final byte into, final int min) {
        for (int i = 0; i < m.length; ) {
            if (m[i] != what) { i++; continue; }
            int j = i;
            while (j < m.length && m[j] == what) j++;
            // A run touching index 0 or the last index is kept, so a line never loses the class at
            // its ends; runs of length min or more are kept too.
            if (j - i < min && i > 0 && j < m.length) {
                for (int k = i; k < j; k++) m[k] = into;
            }
            i = j;
        }
    }

    static void column(final WakandaChunk chunk, final TransitNet net, final TLine line,
                       final byte[] mode, final int x, final int z,
                       final int idx, final double dist) {
        final int y = line.ys[idx];
        final double along = idx * 0.5;
        final TStop stop = line.stopAt(idx);

        if (stop != null && stop.site()) {
            station(chunk, line, stop, x, z, idx, dist, y);
            // The station is carved first, and only columns within the deck band carry on, so the
            // deck and grade work are carved over the hall's middle.
            if (dist > 2.5) return;
        }

        final byte modeHere = mode[idx];
        if (modeHere == TUNNEL) { tunnel(chunk, line, mode, x, z, idx, dist, y, along); return; }

        // Columns between 12 and PLAZA_D are used only by stations and tunnels.
        if (dist > 12.0) return;
        // ground work first, then the deck on top of it
        if (modeHere == CUT) cutting(chunk, x, z, dist, y);

        // The deck is laid after the cut, so the cut's clearing and infill cannot overwrite it.
        if (dist <= 2.5) deck(chunk, line, x, z, idx, dist, y, along, stop != null);
        if (modeHere == ELEV && stop == null) pylon(chunk, net, line, x, z, idx, dist, y, along);
    }

    /** Deck band with centre light strip, side rails (not at stops), cleared headroom, a soffit
     *  under the centre and lit markers at both line ends. */
    static void deck(final WakandaChunk chunk, final TLine line, final int x, final int z,
                     final int idx, final double dist, final int y, final double along,
                     final boolean atStop) {
        chunk.set(x, y, z, dist <= 1.5 ? DECK : TRIM);
        // Along is idx * 0.5, so one light every 4 blocks, which is every 8 samples.
        if (dist <= 0.5 && (int) along % 4 == 0) chunk.set(x, y, z, LIGHT);
        // side rail at the edges, otherwise clear five blocks of headroom
        for (int k = 1; k <= 5; k++) {
            // At stops the rail is left out so the platform edge stays open; the first block above
            // the edge then falls to the clearing branch instead.
            if (dist > 1.5 && k == 1 && !atStop) chunk.set(x, y + k, z, (int) along % 8 == 0 ? LIGHT : RAIL);
            else if (chunk.getId(x, y + k, z) != AIR) chunk.set(x, y + k, z, AIR);
        }
        if (dist <= 1.2) { chunk.set(x, y - 1, z, TRIM); chunk.set(x, y - 2, z, TRIM); }
        // markers at both ends of the line
        if ((idx < 3 || idx > line.n() - 4) && dist <= 1.5)
            chunk.set(x, y + 1, z, idx % 2 == 0 ? GOLD : LIGHT);
    }

    /** Highest block at or below {@code min(top, below)} that is neither water nor air, scanning
     *  no lower than -64. */
    static int ground(final WakandaChunk chunk, final int x, final int z, final int below) {
        int g = Math.min(chunk.top(x, z), below);
        while (g > -64 && (chunk.getId(x, g, z) == WATER || chunk.getId(x, g, z) == AIR)) g--;
        return g;
    }

    static void pylon(final WakandaChunk chunk, final TransitNet net, final TLine line,
                      final int x, final int z, final int idx, final double dist, final int y,
                      final double along) {
        // Samples are half a block apart, so along / 32 rounded gives the pylon number and times
        // 64 gives its sample; for example idx 130 gives along 65.0, rounded to 2, so pi is 128.
        final int pi = (int) Math.round(along / 32.0) * 64; // nearest pylon sample
        // Only samples within two of a pylon sample get pylon work, giving a five-sample band
        // about every 32 blocks.
        if (Math.abs(idx - pi) > 2) return;
        // a two-legged arched gateway at every 4th pylon
        final boolean arch = Math.floorMod(pi, 256) == 0 && Math.abs(idx - pi) <= 1;
        if (arch && dist >= 4.5 && dist <= 6.2) {
            int g = ground(chunk, x, z, y + 9);
            for (int yy = g + 1; yy <= y + 6; yy++)
                chunk.set(x, yy, z, yy == y + 1 ? LIGHT : TRIM);
        }
        if (arch && dist <= 6.2) {
            chunk.set(x, y + 7, z, TRIM); // crossing beam
            if (dist <= 4.2) { chunk.set(x, y + 8, z, TRIM); chunk.set(x, y + 6, z, dist <= 3.5 ? LIGHT : TRIM); }
            if (dist <= 2.0) chunk.set(x, y + 9, z, GOLD); // apex crown
        }
        if (dist > 2.3) return;
        // no pylon on a road
        final RoadHit rh = net.map().road((int) Math.floor(line.xs[pi < line.n() ? pi : idx]),
                (int) Math.floor(line.zs[pi < line.n() ? pi : idx]));
        // The shaft is skipped when the road centre is within half its width plus 2 blocks of the
        // pylon sample.
        if (rh != null && rh.dist() < rh.road().width() * 0.5 + 2.0) return;

        final int g = ground(chunk, x, z, y - 3);
        final boolean shaft = dist <= 1.2;
        if (shaft) {
            // shaft down to the ground, with a light band every 12 blocks on tall shafts
            for (int yy = g + 1; yy <= y - 3; yy++)
                chunk.set(x, yy, z, ((y - yy) % 12 == 6 && y - g > 14) ? LIGHT : TRIM);
            chunk.set(x, g, z, BLACKSTONE);
        } else {
            // outer columns: a short cap under the deck and a chiseled foot on the ground
            chunk.set(x, y - 3, z, TRIM);
            chunk.set(x, y - 2, z, TRIM);
            if (g < y - 4) chunk.set(x, g + 1, z, CHISEL);
        }
    }

    /** Cut: clear the trench above the deck and fill blackstone under it; beyond that, a brick
     *  wall up to the ground surface, or where the ground is low, a brick wall up to the deck
     *  with a rail on top. */
    static void cutting(final WakandaChunk chunk, final int x, final int z,
                        final double dist, final int y) {
        if (dist > 4.5) return;
        final int top = chunk.top(x, z);
        if (dist <= 3.5) {
            for (int yy = y + 1; yy <= Math.max(top, y + 6); yy++) chunk.set(x, yy, z, AIR);
            // smooth stone floor beside the deck, blackstone infill below
            if (dist > 2.5) chunk.set(x, y, z, SMOOTH);
            // The infill runs down to top, and at most 11 blocks, so it never reaches below the
            // surface that is already there.
            for (int yy = y - 1; yy > top - 1 && yy > y - 12; yy--) chunk.set(x, yy, z, BLACKSTONE);
            return;
        }
        if (top > y + 1) {
            // retaining wall capped with trim at the surface
            for (int yy = y - 1; yy <= top; yy++)
                chunk.set(x, yy, z, yy == top ? TRIM : BRICK);
        } else {
            // low ground: wall up to the deck and a rail on top
            for (int yy = top + 1; yy <= y; yy++) chunk.set(x, yy, z, BRICK);
            chunk.set(x, y + 1, z, DEEP_WALL);
        }
    }

    /** Tunnel: bore with deck and vaulted ceiling, brick lining, and a framed portal near samples
     *  of another grade. Everything outside the shell is left untouched. */
    static void tunnel(final WakandaChunk chunk, final TLine line, final byte[] mode,
                       final int x, final int z, final int idx, final double dist,
                       final int y, final double along) {
        // portal = within 4 samples of a non-tunnel sample
        boolean portal = false;
        for (int k = 1; k <= 4; k++) {
            // && binds tighter than ||, so each side is bounds-checked on its own; any non-tunnel
            // sample within four samples on either side makes this a portal.
            if (idx - k >= 0 && mode[idx - k] != TUNNEL || idx + k < mode.length && mode[idx + k] != TUNNEL)
                portal = true;
        }
        final double d = portal ? 5.6 : 4.6;
        if (dist > d) return;
        // Only portal columns reach past 4.6, so this band is the portal's outer frame ring.
        if (portal && dist > 4.5) {
            // portal frame: chiseled blackstone with a light band
            for (int yy = y - 1; yy <= y + 7; yy++)
                chunk.set(x, yy, z, yy == (y + 3) ? LIGHT : CHISEL);
            return;
        }
        if (dist <= 3.5) {
            for (int yy = y + 1; yy <= y + 5; yy++) chunk.set(x, yy, z, AIR);
            if (dist > 2.5) { chunk.set(x, y, z, SMOOTH); chunk.set(x, y - 1, z, BLACKSTONE); }
            else deck(chunk, line, x, z, idx, dist, y, along, false);
            // ceiling, with lights down the centre
            chunk.set(x, y + 6, z, (dist <= 0.6 && (int) along % 6 == 0) ? LIGHT : DECK);
            if (portal) chunk.set(x, y + 7, z, dist <= 0.8 ? GOLD : CHISEL);
            return;
        }
        // side lining with a light every 8 blocks
        for (int yy = y - 1; yy <= y + 6; yy++)
            chunk.set(x, yy, z, yy == (y + 3) && (int) along % 8 == 0 ? LIGHT : BRICK);
        if (portal) chunk.set(x, y + 7, z, CHISEL);
    }

    /**
     * A station carved from its {@link TStop}: roof over the tracks, a stair down to the street on
     * the plaza side, a lift with a landing on the other side, and the hall with platform, walls,
     * glass roof, copper ribs, lanterns, a lectern, seats and light pillars.
     */
    static void station(final WakandaChunk chunk, final TLine line, final TStop stop,
                        final int x, final int z, final int idx, final double dist, final int y) {
        final int rel = idx - stop.sample();
        final int sy = stop.deckY();
        final double[] nm = line.normal(stop.sample());
        // Street level is fixed at 8 below the hall deck rather than read from the terrain, so the
        // stair always has exactly 8 steps.
        final int g = sy - 8; // street level

        // roof over the tracks
        if (dist <= 2.5 && Math.abs(rel) <= 44) {
            chunk.set(x, sy + 6, z, Math.floorMod(rel, 24) < 2 ? COPPER : PGLASS);
        }

        // street stair on the plaza side
        final int side = stop.plazaSide();
        final int[] sc = cardinal(nm[0] * side, nm[1] * side);
        final int ex = (int) Math.floor(stop.x() + nm[0] * side * 7.5);
        final int ez = (int) Math.floor(stop.z() + nm[1] * side * 7.5);
        final int drop = sy - g;
        // u is the distance along the stair's cardinal direction from the stair head, and w is the
        // sideways offset, so the stair is 3 wide with walls at w of plus or minus 2.
        final int u = (x - ex) * sc[0] + (z - ez) * sc[1];
        final int w = (x - ex) * -sc[1] + (z - ez) * sc[0];
        if (u >= 1 && u <= drop && Math.abs(w) <= 1) {
            // one long stair toward the street
            final int sy2 = sy - u + 1;
            chunk.set(x, sy2, z, WBlocks.id("minecraft:polished_deepslate_stairs[facing="
                    + face(-sc[0], -sc[1]) + "]"));
            for (int k = 1; k <= 3; k++) chunk.set(x, sy2 + k, z, AIR);
            for (int yy = sy2 - 1; yy > g; yy--) chunk.set(x, yy, z, DECK);
            return;
        }
        if (u >= -1 && u <= 0 && Math.abs(w) <= 1) {
            // landing at the stair head
            chunk.set(x, sy, z, SMOOTH);
            chunk.set(x, sy - 1, z, TRIM);
            for (int k = 1; k <= 3; k++) chunk.set(x, sy + k, z, AIR);
        }
        if (u >= 1 && u <= drop && Math.abs(w) == 2) {
            // side walls of the stair with a rail on top
            final int sy2 = sy - u + 1;
            for (int yy = g + 1; yy <= sy2; yy++) chunk.set(x, yy, z, yy == sy2 ? TRIM : DECK);
            chunk.set(x, sy2 + 1, z, DEEP_WALL);
            return;
        }

        // lift on the side opposite the plaza: 3x3 housing from street level up to the hall
        final int lx = (int) Math.floor(stop.x() - nm[0] * side * 9.5);
        final int lz = (int) Math.floor(stop.z() - nm[1] * side * 9.5);
        final int[] lc = cardinal(-nm[0] * side, -nm[1] * side); // outward from the tracks
        final int ldx = x - lx, ldz = z - lz;
        if (Math.max(Math.abs(ldx), Math.abs(ldz)) <= 1) {
            final int cheb = Math.max(Math.abs(ldx), Math.abs(ldz));
            chunk.set(x, g, z, cheb == 0 ? LIGHT : SMOOTH); // shaft floor
            for (int yy = g + 1; yy <= sy + 5; yy++) {
                int id;
                if (cheb == 0) id = AIR; // shaft
                else if (ldx == -lc[0] && ldz == -lc[1] && (yy == sy + 1 || yy == sy + 2)) id = AIR; // hall door
                else if (ldx == lc[0] && ldz == lc[1] && (yy == g + 1 || yy == g + 2)) id = AIR;     // street door
                else if (Math.abs(ldx) == 1 && Math.abs(ldz) == 1)
                    id = (yy - g) % 6 == 0 ? LIGHT : TRIM; // corner posts
                else id = (yy - g) % 10 == 5 ? GOLD : GLASS; // glass walls
                chunk.set(x, yy, z, id);
            }
            chunk.set(x, sy + 6, z, cheb == 0 ? LIGHT : TRIM); // cap
            return;
        }

        // landing in front of the lift's hall door
        {
            // Two blocks towards the tracks from the lift centre, just outside the housing's hall
            // door.
            final int bx = lx - lc[0] * 2, bz = lz - lc[1] * 2;
            if (x == bx && z == bz) {
                chunk.set(x, sy, z, SMOOTH);
                chunk.set(x, sy - 1, z, TRIM);
                return;
            }
        }

        // The lift and the stair are checked before this band filter, so they are carved even
        // beyond the hall's 7.5-block width.
        if (dist <= 2.5 || dist > 7.5 || Math.abs(rel) > 50) return;
        if (Math.abs(rel) > 44) {
            // end caps of the hall
            chunk.set(x, sy, z, TRIM);
            chunk.set(x, sy - 1, z, TRIM);
            return;
        }

        // ── hall floor and walls ──
        final boolean opening = Math.abs(rel) <= 5;
        final boolean wall = dist > 6.5 && !opening;
        // yellow platform edge, smooth stone floor with panel accents
        final int floor = dist < 3.5 ? YELLOW
                : (Math.floorMod(rel / 2 + (int) dist, 6) == 0) ? PANEL : SMOOTH;
        chunk.set(x, sy, z, wall ? PANEL_DARK : floor);
        chunk.set(x, sy - 1, z, TRIM);
        for (int k = 1; k <= 5; k++) chunk.set(x, sy + k, z, AIR);
        if (wall) { chunk.set(x, sy + 1, z, PANE); }

        // ── patterned-glass roof with copper ribs every 24 samples ──
        final boolean rib = Math.floorMod(rel, 24) < 2;
        final int roofY = sy + 6 - (dist > 5.5 ? 1 : 0); // roof steps down toward the outer edge
        chunk.set(x, roofY, z, rib ? COPPER : (dist > 7.0 ? GOLD : PGLASS));
        if (rib && dist > 6.5)
            for (int yy = sy + 1; yy < roofY; yy++) chunk.set(x, yy, z, COPPER); // rib columns in the wall

        // ── piers down to street level under the ribs ──
        if (Math.floorMod(rel, 24) == 0 && dist > 6.0 && dist <= 7.0)
            for (int yy = g + 1; yy < sy - 1; yy++) chunk.set(x, yy, z, TRIM);
        // hanging lanterns between the ribs, one lectern
        if (Math.floorMod(rel, 24) == 12 && Math.abs(dist - 5.0) < 0.6)
            chunk.set(x, roofY - 1, z, LANTERN);
        if (rel == 12 && Math.abs(dist - 5.0) < 0.5) chunk.set(x, sy + 1, z, LECTERN);
        // seats
        if ((rel == -16 || rel == 24 || rel == -32) && dist > 5.4 && dist <= 6.3)
            chunk.set(x, sy + 1, z, SLAB);
        // light pillars framing the opening
        if (Math.abs(rel) == 6 && dist > 4.5) {
            chunk.set(x, sy + 1, z, TRIM);
            chunk.set(x, sy + 2, z, LIGHT);
            chunk.set(x, sy + 3, z, GOLD);
        }
    }

    /** Snap a direction to the nearest cardinal axis. */
    static int[] cardinal(final double nx, final double nz) {
        if (Math.abs(nx) >= Math.abs(nz)) return new int[]{nx >= 0 ? 1 : -1, 0};
        return new int[]{0, nz >= 0 ? 1 : -1};
    }

    /** Stairs {@code facing} name for a step direction (+x east, +z south). */
    static String face(final int dx, final int dz) {
        if (dx > 0) return "east";
        if (dx < 0) return "west";
        return dz > 0 ? "south" : "north";
    }

    /**
     * The lift position of the station at {@code stop}, computed the same way as in
     * {@link #station}.
     *
     * @return {@code [liftX, liftZ, boardY, exitY]}
     */
    static int[] stationLift(final TLine line, final TStop stop) {
        final double[] nm = line.normal(stop.sample());
        final int side = stop.plazaSide();
        final int lx = (int) Math.floor(stop.x() - nm[0] * side * 9.5);
        final int lz = (int) Math.floor(stop.z() - nm[1] * side * 9.5);
        // The returned Y values are one block above the shaft floor and one block above the hall
        // deck, matching the street and hall doors carved in station.
        final int g = stop.deckY() - 8;
        return new int[]{lx, lz, g + 1, stop.deckY() + 1};
    }
}
