package com.melmelix.quantum.story.trail;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

import java.util.function.IntBinaryOperator;

/**
 * The organic trail places. Each is shaped by distance-from-centre and hashed
 * rims rather than squares.
 */
public final class TrailPlan {

    private TrailPlan() {}

    static final short AIR = ChronoBuf.AIR;

    // ── random helpers ───────────────────────────────────────────────────

    static short id(String state) { return ChronoBuf.id(state); }

    /**
     * Maps (x, z, salt) to a value in [0, 1) built from the low 24 bits. The same inputs always
     * give the same value, so a place is painted identically whichever cell is built and in
     * whatever order. Each use passes its own salt so that different decisions on the same column
     * don't move together.
     */
    static double hash(int x, int z, int salt) {
        long h = (long) x * 73428767L ^ (long) z * 912931L ^ (long) salt * 4315291L;
        h = (h ^ (h >>> 13)) * 1540483477L;
        h = h ^ (h >>> 15);
        return (h & 0xffffffL) / (double) 0x1000000;
    }

    // ── entry point ──────────────────────────────────────────────────────

    /** Paint every place that touches this cell. */
    public static void build(ChronoBuf buf, IntBinaryOperator terrain) {
        // Cheap rejection first; each place below also checks its own distance before doing any
        // work.
        if (!TrailSites.touches(buf.cx, buf.cz)) return;
        // The order matters where places overlap: later places overwrite blocks set by earlier
        // ones.
        lanternrest(buf, terrain);
        cinderhook(buf, terrain);
        wreck(buf, terrain);
    }

    // ── shared ground and the organic rim ────────────────────────────────

    /**
     * Even the piece of ground with a place on it. {@code deck} is where people
     * stand; out to {@code radius} that deck runs level, and from there out to
     * {@code rb} the ground eases back to the terrain height.
     */
    static void pad(ChronoBuf buf, IntBinaryOperator terrain, int cx, int cz,
                    int deck, int radius, int rb, String top, String under, int clear) {
        short on = id(top), rock = id(under);
        for (int x = buf.x0; x < buf.x0 + 16; x++) {
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                // Distances are measured from the block centre (+0.5), so the rim is symmetric
                // about cx, cz.
                double d = Math.hypot(x + 0.5 - cx, z + 0.5 - cz);
                if (d > rb) continue;
                // With no terrain function the ground is taken as the deck, so only the deck disc
                // changes.
                int ground = terrain == null ? deck : terrain.applyAsInt(x, z);
                // Outside the deck the height blends from deck to terrain with smoothstep. For
                // example, with radius 20 and rb 32, d = 26 gives t = 0.5, so the height is
                // halfway between deck and ground. rb equal to radius never divides by zero,
                // because any d > radius has already been skipped.
                int want = d <= radius ? deck
                        : (int) Math.round(deck + (ground - deck) * smooth((d - radius) / (rb - radius)));
                // The outer band is left alone where the blend already matches the terrain; the
                // deck itself is always repainted.
                if (want == ground && d > radius) continue;
                // The surface, and a stone lip under it so a hill doesn't show.
                for (int y = Math.min(ground, want) - 4; y < want; y++) buf.set(x, y, z, rock);
                buf.set(x, want, z, on);
                // Headroom above the higher of the two heights: the caller's clear over the deck,
                // 6 on the slope, so a cut into a hillside is not left roofed over.
                int topY = Math.max(ground, want) + (d <= radius ? clear : 6);
                for (int y = want + 1; y <= topY; y++) buf.set(x, y, z, AIR);
            }
        }
    }

    /**
     * Smoothstep with t clamped to [0, 1]: 0 maps to 0, 1 to 1, and 0.25 to 0.15625, with a flat
     * slope at both ends.
     */
    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /**
     * The shortest angle between two headings, always in [0, PI]. For example, a = 3 and b = -3
     * give 6, folded to 2PI - 6 ≈ 0.283.
     */
    static double angDist(double a, double b) {
        double d = Math.abs(a - b) % (Math.PI * 2);
        return d > Math.PI ? Math.PI * 2 - d : d;
    }

    // ── Lanternrest: the fungal hamlet ───────────────────────────────────

    static final int[] HUTS = { 30, 80, 150, 220, 275 };

    static void lanternrest(ChronoBuf buf, IntBinaryOperator terrain) {
        int[] s = TrailSites.LANTERNREST;
        int cx = s[0], cz = s[2], ground = s[1], radius = s[3];
        // The hamlet reaches about 32 blocks out (pad rb), so cells whose centre is more than 48
        // away on either axis are skipped.
        if (Math.abs(buf.x0 + 8 - cx) > 48 || Math.abs(buf.z0 + 8 - cz) > 48) return;

        pad(buf, terrain, cx, cz, ground, radius, 32,
                "melmelix:prism_crust", "melmelix:prism_crust", 26);

        short mist = id("melmelix:mist_stone");
        short cap = id("melmelix:glowcap");
        short stem = id("melmelix:fungal_stem");
        short bulb = id("minecraft:shroomlight");
        short moss = id("minecraft:moss_carpet");

        // The three ways out (arrival, the road, and due west).
        double[] gaps = { TrailSites.LR_GAP_ARRIVAL, TrailSites.LR_GAP_ROAD, Math.PI };

        for (int x = buf.x0; x < buf.x0 + 16; x++) {
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double d = Math.hypot(dx, dz);
                double a = Math.atan2(dz, dx);

                // Mist-stone paths: a ring round the tree and a lane out through
                // each gap.
                boolean path = d < 5.5 && d > 3.5;
                for (double gp : gaps) {
                    // along is the distance of the column along the gap heading; off is its
                    // perpendicular distance from that line. off < 1.6 gives a lane about three
                    // blocks wide that starts at 3, outside the ring.
                    double along = dx * Math.cos(gp) + dz * Math.sin(gp);
                    double off = Math.abs(-dx * Math.sin(gp) + dz * Math.cos(gp));
                    path |= along > 3 && along < radius + 1 && off < 1.6;
                }
                // About 8% of path blocks are left out, so the paths look worn.
                if (path && hash(x, z, 1) < 0.92) buf.set(x, ground, z, mist);

                // The rim: fungal walls broken by the three gates.
                if (d >= 20.6 && d < 22.0) {
                    boolean gap = false;
                    // A half-width of about 0.124 rad is roughly 2.6 blocks each way at radius 21,
                    // so each gate is about five blocks wide.
                    for (double gp : gaps) gap |= angDist(a, gp) < 0.12380952380952381;
                    if (!gap) {
                        buf.set(x, ground + 1, z, cap);
                        if (hash(x, z, 2) < 0.35) buf.set(x, ground + 2, z, cap);
                    }
                }

                // The Lantern Tree: a stem capped by a broad hemispheric dome
                // that spills light down onto the camp.
                if (dx >= -1 && dx < 1 && dz >= -1 && dz < 1) {
                    // dx and dz in [-1, 1) select the 2x2 block of columns at the centre.
                    buf.column(x, z, ground + 1, ground + 9, stem);
                }
                if (d < 6.2) {
                    // The dome flattens its hemisphere by 0.45: at d = 0 it rises round(6.2 *
                    // 0.45) = 3, to ground + 13; near the edge it drops to ground + 10.
                    int domeY = ground + 10
                            + (int) Math.round(Math.sqrt(Math.max(0, 6.2 * 6.2 - d * d)) * 0.45);
                    buf.set(x, domeY, z, cap);
                    // Past 4.6 a second layer thickens the brim so the edge hangs down.
                    if (d > 4.6) buf.set(x, domeY - 1, z, cap);
                    if (d > 2.5 && hash(x, z, 3) < 0.28) buf.set(x, domeY - 1, z, bulb);
                }

                // A ring of moss carpet round the tree.
                if (d < 3.4 && d > 1.5 && hash(x, z, 4) < 0.5) buf.set(x, ground + 1, z, moss);
            }
        }

        // Five mushroom-hall huts.
        for (int i = 0; i < HUTS.length; i++) {
            // Huts sit 13 out from the centre. The door angle a + PI points each doorway back
            // toward the tree.
            double a = Math.toRadians(HUTS[i]);
            int hx = cx + (int) Math.round(Math.cos(a) * 13);
            int hz = cz + (int) Math.round(Math.sin(a) * 13);
            // Huts are placed after the per-column pass, so their floors and cleared air override
            // the paths and moss beneath them.
            hut(buf, hx, ground, hz, a + Math.PI, stem, cap, mist, bulb, i);
        }

        // The market: two little stalls under cyan and magenta awnings.
        double[] stalls = { Math.toRadians(-60), Math.toRadians(250) };
        String[] wool = { "minecraft:cyan_wool", "minecraft:magenta_wool" };
        for (int i = 0; i < stalls.length; i++) {
            // Stalls stand 8.5 out, between the path ring and the hut ring.
            int sx = cx + (int) Math.round(Math.cos(stalls[i]) * 8.5);
            int sz = cz + (int) Math.round(Math.sin(stalls[i]) * 8.5);
            short awn = id(wool[i]);
            for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
                buf.set(sx + ox, ground + 4, sz + oz, awn);
                if (Math.abs(ox) == 1 && Math.abs(oz) == 1)
                    buf.column(sx + ox, sz + oz, ground + 1, ground + 3,
                            id("minecraft:mangrove_fence"));
            }
            buf.set(sx, ground + 1, sz, id("minecraft:barrel[facing=up]"));
            buf.set(sx + 1, ground + 1, sz, id("melmelix:spore_gill"));
        }

        // Glowcap posts beside the lane out of each gap.
        for (double gp : gaps) {
            for (int k = 0; k < 2; k++) {
                double along = 9 + k * 8;
                // Posts stand 2.5 to one side of each lane, at 9 and 17 along it.
                int lx = cx + (int) Math.round(Math.cos(gp) * along - Math.sin(gp) * 2.5);
                int lz = cz + (int) Math.round(Math.sin(gp) * along + Math.cos(gp) * 2.5);
                buf.column(lx, lz, ground + 1, ground + 3, stem);
                buf.set(lx, ground + 4, lz, bulb);
                buf.set(lx, ground + 5, lz, cap);
            }
        }
    }

    static void hut(ChronoBuf buf, int hx, int ground, int hz, double door,
                    short stem, short cap, short mist, short bulb, int i) {
        // Touches an 11x11 box around the hut centre, which can reach into neighbouring cells;
        // whether those writes land depends on buf.set.
        for (int x = hx - 5; x <= hx + 5; x++) for (int z = hz - 5; z <= hz + 5; z++) {
            double dx = x + 0.5 - (hx + 0.5), dz = z + 0.5 - (hz + 0.5);
            double d = Math.hypot(dx, dz);
            // Keeps only the disc of radius 4.6.
            if (d > 4.6) continue;
            double a = Math.atan2(dz, dx);
            buf.set(x, ground, z, mist);
            // Clears six blocks above the floor first, so the walls and cap are built on empty
            // space.
            for (int y = ground + 1; y <= ground + 6; y++) buf.set(x, y, z, AIR);
            // Wall: a stem ring with a doorway facing the door angle.
            if (d >= 3.2) {
                // A half-angle of 0.36 rad is about 1.2 blocks at the wall. Only y = ground + 1
                // and + 2 are skipped, so ground + 3 stays as a lintel.
                boolean doorway = angDist(a, door) < 0.36;
                for (int y = ground + 1; y <= ground + 3; y++) {
                    if (doorway && y <= ground + 2) continue;
                    buf.set(x, y, z, stem);
                }
            }
            // Cap: dome over the wall.
            double rim = 4.6 - d;
            // The dome is flattened by 0.6: at the centre round(4.6 * 0.6) = 3, so the cap sits at
            // ground + 6. The max(1, ...) keeps the edge cap at least at ground + 4, above the
            // wall top.
            int dy = (int) Math.round(Math.sqrt(Math.max(0, 4.6 * 4.6 - d * d)) * 0.6);
            buf.set(x, ground + 3 + Math.max(1, dy), z, cap);
            if (rim > 0.5 && d >= 3.2) buf.set(x, ground + 4, z, cap);
        }
        // A hanging bulb and the hut's furnishings.
        buf.set(hx, ground + 5, hz, bulb);
        // i's parity mirrors the furnishings so neighbouring huts differ.
        buf.set(hx + (i % 2 == 0 ? 1 : -1), ground + 1, hz, id("minecraft:moss_carpet"));
        buf.set(hx, ground + 1, hz + (i % 2 == 0 ? -1 : 1), id("minecraft:barrel[facing=up]"));
    }

    // ── The Cinder Hook ──────────────────────────────────────────────────

    static void cinderhook(ChronoBuf buf, IntBinaryOperator terrain) {
        int[] s = TrailSites.CINDERHOOK;
        int cx = s[0], cz = s[2], ground = s[1], radius = s[3];
        // The camp reaches about 30 blocks out (pad rb), so cells farther than 44 on either axis
        // are skipped.
        if (Math.abs(buf.x0 + 8 - cx) > 44 || Math.abs(buf.z0 + 8 - cz) > 44) return;

        pad(buf, terrain, cx, cz, ground, radius, 30,
                "minecraft:coarse_dirt", "melmelix:haste_sand", 20);

        short plate = id("melmelix:scrap_plate");
        short bars = id("minecraft:iron_bars");
        short slab = id("minecraft:polished_blackstone");
        short soot = id("minecraft:blackstone");
        short stoneC = id("minecraft:weathered_cut_copper");
        short chain = id("minecraft:chain");
        double gate = TrailSites.CH_GATE;

        for (int x = buf.x0; x < buf.x0 + 16; x++) {
            for (int z = buf.z0; z < buf.z0 + 16; z++) {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double d = Math.hypot(dx, dz);
                double a = Math.atan2(dz, dx);

                // Gravel and rooted dirt scattered over the ground.
                if (d < radius - 1 && hash(x, z, 11) < 0.12)
                    buf.set(x, ground, z, id(hash(x, z, 12) < 0.5 ? "minecraft:gravel" : "minecraft:rooted_dirt"));

                // The scrap wall, broken where the road comes in.
                if (d >= 19.4 && d < 20.8) {
                    // A half-width of 0.14 rad is about 2.8 blocks each way at radius 20.
                    boolean g = angDist(a, gate) < 0.13999999999999999;
                    if (!g) {
                        buf.column(x, z, ground + 1, ground + 4, plate);
                        if (hash(x, z, 13) < 0.5) buf.set(x, ground + 5, z, bars);
                    }
                }

                // The road in through the gate, and a ring round the hearth.
                double along = dx * Math.cos(gate) + dz * Math.sin(gate);
                double off = Math.abs(-dx * Math.sin(gate) + dz * Math.cos(gate));
                // A road block and a ring block share one roll, so both are about 15% broken.
                if ((along > 2 && along < radius + 2 && off < 1.6) || (d > 2.5 && d < 4.5)) {
                    if (hash(x, z, 14) < 0.85) buf.set(x, ground, z, slab);
                }

                // The hearth: dark stone around the fire the camp burns.
                if (d < 2.2) buf.set(x, ground, z, soot);
            }
        }
        // The fire itself.
        buf.set(cx, ground + 1, cz, id("minecraft:campfire[lit=true]"));

        // Two fence posts topped with skulls beside the fire.
        buf.column(cx + 2, cz + 2, ground + 1, ground + 4, id("minecraft:spruce_fence"));
        buf.set(cx + 2, ground + 5, cz + 2, id("minecraft:skeleton_skull"));
        buf.column(cx - 2, cz + 2, ground + 1, ground + 3, id("minecraft:spruce_fence"));
        buf.set(cx - 2, ground + 4, cz + 2, id("minecraft:skeleton_skull"));

        // Gate towers flanking the gap.
        for (int side = -1; side <= 1; side += 2) {
            // The offset 4.6 / 20 rad is an arc of 4.6 blocks at radius 20, just outside the
            // 2.8-block gate half-width, so the towers flank the gap rather than blocking it.
            double a = gate + side * 4.6 / 20.0;
            int tx = cx + (int) Math.round(Math.cos(a) * 20);
            int tz = cz + (int) Math.round(Math.sin(a) * 20);
            for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
                // Only the four corner columns are plate; the rest of the 3x3 is cleared, leaving
                // a hollow tower with open sides.
                buf.column(tx + ox, tz + oz, ground + 1, ground + 7,
                        Math.abs(ox) + Math.abs(oz) == 2 ? plate : AIR);
                buf.set(tx + ox, ground + 8, tz + oz,
                        id("minecraft:spruce_slab[type=bottom]"));
                // Bars go on every cell of the 3x3 except the centre.
                if (Math.abs(ox) == 1 || Math.abs(oz) == 1)
                    buf.set(tx + ox, ground + 9, tz + oz, bars);
            }
            buf.set(tx, ground + 10, tz, id("minecraft:lantern[hanging=false]"));
        }

        // Four shacks round the fire.
        // The open side of each shack faces the fire (away from the outward rim).
        double[] shacks = { Math.toRadians(100) + Math.PI / 2, Math.toRadians(170) + Math.PI / 2,
                Math.toRadians(250) + Math.PI / 2, Math.toRadians(310) + Math.PI / 2 };
        for (int i = 0; i < shacks.length; i++) {
            // Shacks sit 12.5 from the fire. Passing shacks[i] + PI as the door angle points the
            // open side inward.
            int hx = cx + (int) Math.round(Math.cos(shacks[i]) * 12.5);
            int hz = cz + (int) Math.round(Math.sin(shacks[i]) * 12.5);
            shack(buf, hx, ground, hz, shacks[i] + Math.PI, plate, stoneC, i);
        }

        // The cage: a ring of bars round an open centre, slab roof, hanging chain.
        int kx = TrailSites.CAGE[0], kz = TrailSites.CAGE[1];
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            if (ox == 0 && oz == 0) buf.column(kx, kz, ground + 1, ground + 3, AIR);
            else buf.column(kx + ox, kz + oz, ground + 1, ground + 3, bars);
            buf.set(kx + ox, ground + 4, kz + oz, id("minecraft:smooth_stone_slab[type=bottom]"));
            buf.set(kx + ox, ground, kz + oz, soot);
        }
        buf.set(kx, ground + 5, kz, chain);

        // The blackstone throne.
        int tx = TrailSites.THRONE[0], tz = TrailSites.THRONE[1];
        for (int ox = -2; ox <= 2; ox++) for (int oz = -2; oz <= 2; oz++) {
            buf.set(tx + ox, ground + 1, tz + oz,
                    id(Math.abs(ox) == 2 || Math.abs(oz) == 2
                            ? "minecraft:polished_blackstone_brick_slab[type=bottom]"
                            : "minecraft:polished_blackstone_bricks"));
        }
        // Picks the dominant axis from the throne toward the fire; the stair facing is then
        // flipped by opposite().
        String face = Math.abs(cx - tx) > Math.abs(cz - tz)
                ? (cx > tx ? "east" : "west") : (cz > tz ? "south" : "north");
        buf.set(tx, ground + 2, tz, id("minecraft:blackstone_stairs[facing=" + opposite(face) + "]"));
        buf.column(tx - 1, tz - 1, ground + 2, ground + 4, plate);
        buf.column(tx + 1, tz - 1, ground + 2, ground + 4, plate);
        buf.set(tx - 1, ground + 5, tz - 1, id("minecraft:skeleton_skull"));
        buf.set(tx + 1, ground + 5, tz - 1, id("minecraft:skeleton_skull"));

        // Scrap field: hash-scattered heaps of old hardware, one or two blocks high.
        String[] junk = { "melmelix:scrap_plate", "minecraft:iron_block", "minecraft:chain",
                "minecraft:damaged_anvil", "minecraft:weathered_copper", "melmelix:ruin_alloy" };
        // The heaps use only k in the hash, never the cell, so every cell computes the same nine
        // heaps and they join up across cells.
        for (int k = 0; k < 9; k++) {
            double a = hash(k, 5, 15) * Math.PI * 2;
            // Radius 6 to 17, inside the wall at 19.4.
            double rr = 6 + hash(k, 6, 16) * 11;
            if (angDist(a, gate) < 0.3) continue;   // keep the road clear
            int jx = cx + (int) Math.round(Math.cos(a) * rr);
            int jz = cz + (int) Math.round(Math.sin(a) * rr);
            // The height is 1 or 2, because hash is below 1.
            int h = 1 + (int) (hash(k, 7, 17) * 2);
            // setIfOpen keeps heaps from replacing anything already placed, such as shacks or the
            // cage.
            for (int y = 1; y <= h; y++) buf.setIfOpen(jx, ground + y, jz, id(junk[(k + y) % junk.length]));
        }
    }

    static String opposite(String facing) {
        // Anything other than west, east or north, including south, maps to north.
        return switch (facing) {
            case "west" -> "east";
            case "east" -> "west";
            case "north" -> "south";
            default -> "north";
        };
    }

    static void shack(ChronoBuf buf, int hx, int ground, int hz, double door,
                      short wall, short roof, int i) {
        // Four walls, a doorway on the door side, a chest just inside opposite it.
        int ddx = (int) Math.round(Math.cos(door) * 2), ddz = (int) Math.round(Math.sin(door) * 2);
        // The doorway goes on the wall of the dominant axis, so it always lands mid-wall and never
        // on a corner.
        boolean alongX = Math.abs(Math.cos(door)) > Math.abs(Math.sin(door));
        for (int ox = -2; ox <= 2; ox++) for (int oz = -2; oz <= 2; oz++) {
            int x = hx + ox, z = hz + oz;
            boolean w = Math.abs(ox) == 2 || Math.abs(oz) == 2;
            for (int y = ground + 1; y <= ground + 3; y++) buf.set(x, y, z, w ? wall : AIR);
            buf.set(x, ground + 4, z, roof);
            buf.set(x, ground, z, id("minecraft:polished_blackstone"));
        }
        int dx = alongX ? Integer.signum(ddx) * 2 : 0;
        int dz = alongX ? 0 : Integer.signum(ddz) * 2;
        // Two blocks open in the door wall; the opposite wall keeps a one-block bars slit at eye
        // height.
        buf.set(hx + dx, ground + 1, hz + dz, AIR);
        buf.set(hx + dx, ground + 2, hz + dz, AIR);
        buf.set(hx - dx, ground + 2, hz - dz, id("minecraft:iron_bars"));   // a looking-out slit
        // The chest sits one block from the centre, on the side away from the door.
        buf.chest(hx - Integer.signum(dx), ground + 1, hz - Integer.signum(dz),
                alongX ? (dx > 0 ? "east" : "west") : (dz > 0 ? "south" : "north"));
        if (i % 2 == 0) buf.set(hx + (alongX ? 0 : 1), ground + 1, hz + (alongX ? 1 : 0),
                id("minecraft:red_carpet"));
    }

    // ── The wreck: the shuttle at the crash site ─────────────────────────

    static void wreck(ChronoBuf buf, IntBinaryOperator terrain) {
        int[] s = TrailSites.WRECK;
        int cx = s[0], cz = s[2], floor = s[1], radius = s[3];
        // The crater and the tunnel mouth can reach farther than the pads above, so the window is
        // 76.
        if (Math.abs(buf.x0 + 8 - cx) > 76 || Math.abs(buf.z0 + 8 - cz) > 76) return;

        short tuff = id("minecraft:tuff");
        short holed = id("minecraft:deepslate");
        short slab = id("minecraft:blackstone");
        short soot = id("minecraft:coal_block");
        short smooth = id("minecraft:smooth_basalt");

        int hx = TrailSites.CRASH_HOLE[0], hz = TrailSites.CRASH_HOLE[1];
        for (int x = buf.x0; x < buf.x0 + 16; x++) for (int z = buf.z0; z < buf.z0 + 16; z++) {
            double d = Math.hypot(x + 0.5 - cx, z + 0.5 - cz);
            // Falls back to 67 when there is no terrain; every height cut below is capped by this
            // value.
            int ground = terrain == null ? 67 : terrain.applyAsInt(x, z);
            // x >> 1 and z >> 1 make the rim wobble (±1.2) in 2x2 patches rather than per block.
            double rr = radius + (hash(x >> 1, z >> 1, 21) - 0.5) * 2.4;

            // The living rock: uneven floor, rubble piled against the hillside.
            if (d < rr) {
                // The cavity height is 3 plus up to 8.5 at the centre, shrinking toward the rim,
                // plus or minus about 1 of noise.
                int h = 3 + (int) Math.round(8.5 * Math.sqrt(Math.max(0, 1 - (d / rr) * (d / rr))))
                        + (int) Math.round((hash(x, z, 22) - 0.5) * 1.6);
                buf.set(x, floor, z, hash(x, z, 23) < 0.7 ? tuff : holed);
                buf.set(x, floor - 1, z, holed);
                // Hollow it out below the hillside.
                for (int y = floor + 1; y <= Math.min(floor + h, ground - 3); y++) buf.set(x, y, z, AIR);
                // Rubble on top.
                if (floor + h + 1 < ground - 2)
                    buf.set(x, floor + h + 1, z, hash(x, z, 24) < 0.6 ? holed : tuff);
            }

            // The tunnel mouth bites into the wall over the road.
            double t = TrailSites.tunnelT(x + 0.5, z + 0.5);
            // Only the part of the tunnel near or past the crater rim is cut; inside the crater
            // the cavity is already open.
            if (t >= 0 && d >= rr - 1.5) {
                int mouthY = TrailSites.WRECK_MOUTH[1] + (t > 0.45 ? 1 : 0);   // one block higher past t 0.45
                buf.set(x, mouthY, z, tuff);
                // Air stops at ground + 1, so the mouth never digs above the surface.
                for (int y = mouthY + 1; y <= mouthY + 4; y++) if (y <= ground + 1) buf.set(x, y, z, AIR);
                if (mouthY + 5 < ground) buf.set(x, mouthY + 5, z, holed);
            }

            // The hole the shuttle punched in its own roof: open to the sky.
            double dh = Math.hypot(x + 0.5 - hx, z + 0.5 - hz);
            // The hole radius varies 1.9 to 3.3 per column, giving a ragged edge.
            double hr = 2.6 + (hash(x, z, 25) - 0.5) * 1.4;
            if (dh < hr) {
                // Opens from floor + 4 up through the surface, punching through the rubble and the
                // roof.
                for (int y = floor + 4; y <= ground + 2; y++) buf.set(x, y, z, AIR);
            } else if (dh < hr + 2.2) {
                // Charred rim around the hole.
                buf.set(x, ground, z, hash(x, z, 26) < 0.5 ? slab : smooth);
                if (hash(x, z, 27) < 0.2) buf.set(x, ground + 1, z, AIR);
            }

            // A scorch mark where she scraped in.
            double ds = Math.hypot(x + 0.5 - (cx - 1), z + 0.5 - (cz + 1));
            // The chance falls by 0.07 per block from the scorch centre, from 0.75 down to about
            // 0.23 at the 7.5 edge.
            if (d < rr && ds < 7.5 && hash(x, z, 28) < 0.75 - ds * 0.07)
                buf.set(x, floor, z, hash(x, z, 29) < 0.3 ? soot : slab);
        }

        // ── The shuttle ──
        shuttle(buf, cx - 2, floor + 1, cz + 2);

        // ── The journalist's camp ──
        camp(buf, cx - 7, floor, cz - 6);

        // ── Wreckage ──
        String[] parts = { "minecraft:iron_block", "minecraft:white_concrete", "minecraft:light_gray_concrete",
                "minecraft:iron_trapdoor[half=bottom]", "minecraft:damaged_anvil",
                "minecraft:lightning_rod[facing=up]", "minecraft:chain[axis=x]", "minecraft:iron_bars",
                "minecraft:orange_concrete", "minecraft:heavy_core" };
        for (int k = 0; k < 16; k++) {
            // Scatter radius 4 to radius - 2. Like the scrap field, this depends only on k, so it
            // agrees across cells.
            double a = hash(k, 1, 31) * Math.PI * 2, rr = 4 + hash(k, 2, 32) * (radius - 6);
            int px = cx + (int) Math.round(Math.cos(a) * rr);
            int pz = cz + (int) Math.round(Math.sin(a) * rr);
            buf.setIfOpen(px, floor + 1, pz, id(parts[k % parts.length]));
        }
        // The crumpled nose cone trailing from the bow.
        for (int ox = 0; ox < 4; ox++) for (int oz = 0; oz < 2; oz++) {
            // The last two columns step one block in z, giving the crumpled kink.
            buf.set(cx + 5 + ox, floor + 1, cz - 7 + oz + (ox > 1 ? 1 : 0),
                    id(ox == 3 ? "minecraft:orange_concrete" : "minecraft:smooth_quartz_slab[type=bottom]"));
        }
        // Two lanterns by the wreck.
        buf.set(cx + 6, floor + 1, cz + 5, id("minecraft:lantern[hanging=false]"));
        buf.set(cx - 9, floor + 1, cz + 2, id("minecraft:lantern[hanging=false]"));
    }

    /**
     * The shuttle itself: a hollow tapered hull. Local space: +x is the bow,
     * +z is starboard. The bow sits one block lower than the rest.
     */
    static void shuttle(ChronoBuf buf, int ox, int oy, int oz) {
        short white = id("minecraft:white_concrete");
        short lgray = id("minecraft:light_gray_concrete");
        short orange = id("minecraft:orange_concrete");
        short glass = id("minecraft:tinted_glass");
        short iron = id("minecraft:iron_block");
        short heat = id("minecraft:black_concrete");

        // The hull: a long tapered slab, hollow inside.
        for (int lx = -6; lx <= 6; lx++) {
            // The bow sinks one block.
            int sink = lx >= 4 ? 1 : 0;
            // half is 2 for most of the hull and 1 for lx 5 and 6, narrowing the bow.
            int half = lx >= 5 ? 1 : 2;          // bow tapers to a point
            int top = lx >= 6 ? 2 : 3;
            for (int lz = -half; lz <= half; lz++) for (int ly = 0; ly <= top; ly++) {
                // Only the full-width section drops its four long edges, rounding the hull.
                boolean corner = Math.abs(lz) == half && (ly == 0 || ly == top) && half == 2;
                if (corner) continue;
                boolean shell = Math.abs(lz) == half || ly == 0 || ly == top || lx == -6 || lx == 6;
                int x = ox + lx, y = oy + ly - sink, z = oz + lz;
                if (!shell) { buf.set(x, y, z, AIR); continue; }
                short mat = white;
                if (ly == 2 && Math.abs(lz) == half) mat = orange;          // the livery band
                else if (lx % 3 == 0) mat = lgray;
                // The later assignments override earlier ones, so cockpit glass beats the band and
                // the burst tail beats everything.
                if (lx >= 3 && lx <= 5 && ly >= 2) mat = glass;             // the cockpit
                // Mixing y into the z argument gives each block of the aft section its own roll.
                if (lx <= -4 && hash(x, z + y, 41) < 0.35) mat = heat;      // scorched aft
                if (lx == -6) mat = Math.abs(lz) <= 1 && ly >= 1 && ly <= 2
                        ? id("minecraft:blackstone") : iron;                // the burst tail
                buf.set(x, y, z, mat);
            }
        }
        // Holes torn in the roof and the sides.
        buf.set(ox - 2, oy + 3, oz + 1, AIR);
        buf.set(ox - 1, oy + 3, oz + 1, AIR);
        buf.set(ox + 1, oy + 2, oz + 2, AIR);
        buf.set(ox, oy + 1, oz - 2, AIR);
        buf.set(ox, oy + 2, oz - 2, AIR);
        // A trapdoor lying off the port side.
        buf.set(ox, oy - 1 + 1, oz - 4, id("minecraft:iron_trapdoor[half=bottom]"));
        // Two engines lying just astern.
        buf.set(ox - 7, oy, oz - 1, id("minecraft:blast_furnace[facing=west]"));
        buf.set(ox - 7, oy, oz + 1, id("minecraft:blast_furnace[facing=west]"));
        // Debris panels strewn off the starboard side.
        for (int lx = -3; lx <= 0; lx++) for (int lz = 3; lz <= 4 + (lx >= -1 ? 0 : 1); lz++) {
            buf.set(ox + lx, oy, oz + lz,
                    id(lz >= 4 && lx == -3 ? "minecraft:orange_concrete"
                            : "minecraft:smooth_quartz_slab[type=bottom]"));
        }
        // Her log: a lectern with the book still on it.
        int[] log = TrailSites.LOG;
        // LOG holds absolute coordinates, not offsets from ox, oy, oz.
        buf.set(log[0], log[1], log[2],
                id("minecraft:lectern[facing=west,has_book=true]"));
        // A seat by the cockpit glass.
        buf.set(ox + 1, oy + 1, oz + 1, id("minecraft:dark_oak_stairs[facing=east]"));
        // A chain and a sea lantern in the aft cabin.
        buf.set(ox - 3, oy + 1, oz, id("minecraft:chain[axis=x]"));
        buf.set(ox - 4, oy + 2, oz - 1, id("minecraft:sea_lantern"));
    }

    /** The journalist's abandoned camp. */
    static void camp(ChronoBuf buf, int x, int floor, int z) {
        // Red carpet for the bed.
        buf.set(x, floor + 1, z, id("minecraft:red_carpet"));
        buf.set(x + 1, floor + 1, z, id("minecraft:red_carpet"));
        // Her toolbox and her field repair desk.
        buf.set(x, floor + 1, z + 2, id("minecraft:barrel[facing=up]"));
        buf.set(x + 1, floor + 1, z + 2, id("minecraft:crafting_table"));
        // The cold fireplace.
        buf.set(x + 3, floor + 1, z, id("minecraft:campfire[lit=false]"));
        buf.column(x - 1, z + 1, floor + 1, floor + 2, id("minecraft:oak_fence"));
        buf.set(x - 1, floor + 3, z + 1, id("minecraft:lantern[hanging=false]"));
    }
}
