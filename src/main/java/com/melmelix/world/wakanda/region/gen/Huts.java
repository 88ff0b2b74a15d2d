package com.melmelix.world.wakanda.region.gen;

/** Builds round mud-and-thatch huts and raised granaries. */
public final class Huts {
    private Huts() {
    }

    /** Hut palettes: wall, wall foot, three band colours, floor. */
    public static final String[][] PALETTES = {
            {"mud_bricks", "cobblestone", "orange_terracotta", "white_terracotta", "black_terracotta", "packed_mud"},
            {"packed_mud", "stone_bricks", "red_terracotta", "white_terracotta", "brown_terracotta", "mud_bricks"},
            {"smooth_sandstone", "cobblestone", "orange_terracotta", "brown_terracotta", "white_terracotta", "packed_mud"},
            {"mud_bricks", "mossy_cobblestone", "yellow_terracotta", "black_terracotta", "white_terracotta", "packed_mud"}};

    /** A round hut with its door facing dir: banded walls, shutters, a thatch cone roof and simple furnishings. y is the ground level. */
    public static void round(Out o, Ground g, int cx, int y, int cz, int r, int dir, String[] pal, long seed) {
        Blk wall = Blk.of(pal[0]);
        Blk foot = Blk.of(pal[1]);
        Blk floor = Blk.of(pal[5]);
        Blk[] band = {Blk.of(pal[2]), Blk.of(pal[3]), Blk.of(pal[4])};
        int wallH = 4;
        // The pad spans r + 2 and clears wallH + r + 4 blocks of height, enough for the walls,
        // cone and finial.
        B.pad(o, g, cx - r - 2, cz - r - 2, cx + r + 2, cz + r + 2, y, Kit.PATH, Blk.of("dirt"), wallH + r + 4);
        // yard ring and earth floor
        for (int dx = -r - 2; dx <= r + 2; dx++) {
            for (int dz = -r - 2; dz <= r + 2; dz++) {
                // Cells outside r + 2.2 get grass at the corners of the pad; the ring between r
                // and r + 2.2 is left as path, with about 30% turned to coarse dirt.
                if (!B.inDisc(dx, dz, r + 2.2)) {
                    o.set(cx + dx, y, cz + dz, Kit.GRASS);
                } else if (B.inDisc(dx, dz, r)) {
                    o.set(cx + dx, y, cz + dz, floor);
                } else if (Rng.unit(seed, dx, dz) < 0.3) {
                    o.set(cx + dx, y, cz + dz, Kit.COARSE);
                }
            }
        }
        int ddx = Blk.dx(dir);
        int ddz = Blk.dz(dir);
        // walls with a coloured band, interior cleared
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!B.inDisc(dx, dz, r)) {
                    continue;
                }
                boolean ring = B.onRing(dx, dz, r);
                for (int k = 1; k <= wallH; k++) {
                    Blk b;
                    if (!ring) {
                        b = B.AIR;
                    } else if (k == 1) {
                        b = foot;
                    } else if (k == 3) {
                        // The wall angle maps to about r * 6.3 segments, roughly one per perimeter
                        // block, and the colour cycles every segment; for r = 4 there are 25
                        // segments.
                        int idx = (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (2 * Math.PI) * (r * 6.3));
                        b = band[Math.floorMod(idx, 3)];
                    } else {
                        b = wall;
                    }
                    o.set(cx + dx, y + k, cz + dz, b);
                }
            }
        }
        // roof eave radius
        double er = r + 1.6;
        // door opening with a chiseled lintel and a stair step outside
        int doorX = cx + ddx * r;
        int doorZ = cz + ddz * r;
        o.set(doorX, y + 1, doorZ, B.AIR);
        o.set(doorX, y + 2, doorZ, B.AIR);
        o.set(doorX, y + 3, doorZ, Blk.of("chiseled_sandstone"));
        // The stair faces opposite to dir, set one block outside the doorway at ground level.
        o.set(doorX + ddx, y, doorZ + ddz, Blk.stairs("mud_brick_stairs", dir + 2 & 3));
        // shutters on either side and on the back wall
        int lx = Blk.dx(dir + 1);
        int lz = Blk.dz(dir + 1);
        for (int s = -1; s <= 1; s += 2) {
            int wx = cx + lx * r * s;
            int wz = cz + lz * r * s;
            // Each side shutter faces outward: dir + 1 on the +s side and dir + 3 on the other.
            o.set(wx, y + 2, wz, Blk.of("spruce_trapdoor[facing=" + Blk.FACE[dir + (s > 0 ? 1 : 3) & 3] + ",half=top,open=true]"));
        }
        int back = dir + 2 & 3;
        int bx = cx + Blk.dx(back) * r;
        int bz = cz + Blk.dz(back) * r;
        o.set(bx, y + 3, bz, Blk.of("spruce_trapdoor[facing=" + Blk.FACE[dir] + ",half=top,open=true]"));
        // conical roof: log ring at the eave, hay thatch cone, dried kelp rim and a fence finial
        int eaveY = y + wallH + 1;
        // The log ring is cut hollow by the smaller air disc, leaving a rim about one block wide
        // at the eave.
        B.disc(o, cx, eaveY - 1, cz, r - 0.4, Blk.of("stripped_acacia_log[axis=y]"));
        B.disc(o, cx, eaveY - 1, cz, r - 1.4, B.AIR);
        int h = r + 3;
        B.cone(o, cx, eaveY, cz, er, h, Blk.of("hay_block[axis=y]"));
        B.ring(o, cx, eaveY, cz, er, Blk.of("dried_kelp_block"));
        o.set(cx, eaveY + h + 1, cz, Blk.of("acacia_fence"));
        o.set(cx, eaveY + h + 2, cz, Blk.of("acacia_fence"));
        // four posts on the diagonals just outside the wall
        for (int a = 0; a < 4; a++) {
            int px = cx + (int) Math.round(Math.cos(Math.PI / 4 + a * Math.PI / 2) * (r + 1.1));
            int pz = cz + (int) Math.round(Math.sin(Math.PI / 4 + a * Math.PI / 2) * (r + 1.1));
            for (int k = 1; k < wallH + 1; k++) {
                o.set(px, y + k, pz, Blk.log("stripped_acacia_log", 'y'));
            }
        }
        // furnishings: a bed along one side wall
        Rng rr = new Rng(seed);
        int ux = Blk.dx(dir + 1);
        int uz = Blk.dz(dir + 1);
        int bdx = Blk.dx(back);
        int bdz = Blk.dz(back);
        int in = r - 1;
        String bed = rr.pick(new String[]{"red_bed", "orange_bed", "yellow_bed", "brown_bed"});
        // This clears the back-side corner cell at floor level; the bed itself lies along the +ux
        // wall with its head at ux * in and its foot one step toward the door.
        o.set(cx + bdx * in + ux * (in - 1), y + 1, cz + bdz * in + uz * (in - 1), B.AIR);
        o.set(cx + ux * in, y + 1, cz + uz * in, Blk.of(bed + "[facing=" + Blk.FACE[back] + ",part=head]"));
        o.set(cx + ux * in + ddx, y + 1, cz + uz * in + ddz, Blk.of(bed + "[facing=" + Blk.FACE[back] + ",part=foot]"));
        // pot with a barrel or loom on the other side, smoker or crafting table at the back, carpet and lantern in the middle
        o.set(cx - ux * in, y + 1, cz - uz * in, Blk.of("decorated_pot"));
        o.set(cx - ux * in + bdx, y + 1, cz - uz * in + bdz, Blk.of(rr.chance(0.5) ? "barrel[facing=up]" : "loom"));
        o.set(cx + bdx * in, y + 1, cz + bdz * in, Blk.of(rr.chance(0.5) ? "smoker[facing=" + Blk.FACE[dir] + "]" : "crafting_table"));
        o.set(cx, y + 1, cz, Blk.of(rr.pick(new String[]{"orange_carpet", "red_carpet", "yellow_carpet"})));
        o.set(cx, eaveY + 1, cz, Blk.of("lantern[hanging=true]"));
        o.set(cx, eaveY + 2, cz, Blk.of("chain"));
    }

    /** A raised granary: acacia plank deck on four log legs, mud walls around hay, a hay cone roof, and a ladder with a hatch at the front. */
    public static void granary(Out o, Ground g, int cx, int y, int cz, int dir, long seed) {
        // levelled pad and the four legs
        B.pad(o, g, cx - 3, cz - 3, cx + 3, cz + 3, y, Kit.COARSE, Blk.of("dirt"), 9);
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                for (int k = 1; k <= 2; k++) {
                    o.set(cx + dx * 2, y + k, cz + dz * 2, Blk.log("stripped_acacia_log", 'y'));
                }
            }
        }
        // plank deck, then mud walls around a hay filling
        B.disc(o, cx, y + 3, cz, 2.4, Blk.of("acacia_planks"));
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (B.onRing(dx, dz, 2)) {
                    o.set(cx + dx, y + 4, cz + dz, Blk.of("packed_mud"));
                    o.set(cx + dx, y + 5, cz + dz, Blk.of("mud_bricks"));
                } else if (B.inDisc(dx, dz, 2)) {
                    o.set(cx + dx, y + 4, cz + dz, Blk.of("hay_block")); // loose grain
                    o.set(cx + dx, y + 5, cz + dz, B.AIR);
                }
            }
        }
        // The cone sits directly on the wall top (y + 5) and overhangs the r = 2 wall by about one
        // block.
        B.cone(o, cx, y + 6, cz, 3.2, 4, Blk.of("hay_block"));
        // ladder from the front and an open grain hatch
        int ddx = Blk.dx(dir);
        int ddz = Blk.dz(dir);
        o.set(cx + ddx * 2, y + 4, cz + ddz * 2, Blk.of("spruce_trapdoor[facing=" + Blk.FACE[dir] + ",half=top,open=true]"));
        for (int k = 1; k <= 3; k++) {
            o.set(cx + ddx * 3, y + k, cz + ddz * 3, Blk.of("ladder[facing=" + Blk.FACE[dir] + "]"));
        }
        // The plank block replaces the deck cell under the hatch, and the log column below carries
        // it at the ladder's back.
        o.set(cx + ddx * 2, y + 3, cz + ddz * 2, Blk.of("acacia_planks"));
        for (int k = 1; k <= 2; k++) {
            o.set(cx + ddx * 2, y + k, cz + ddz * 2, Blk.log("stripped_acacia_log", 'y'));
        }
    }
}
