package com.melmelix.flashback.hellfire;

/**
 * Block layout of the city around the {@link ArenaPlan} ring: lots inside the ring, a fixed street grid around it and
 * procedural buildings filling the blocks in between. Every function is pure and deterministic from its inputs and
 * returns a numeric block code; helpers use -1 for "nothing here".
 */
public final class CityPlan {
    /** Bounds of the inner ring area. */
    public static final int RING_X = 104, RING_N = -150, RING_S = 196;

    private CityPlan() {
    }

    // -------------------------------- street grid ---------------------------------

    static final int[] XS_ALL = {-234, -172, -110, 110, 172, 234}, XS_OUT = {-55, 0, 55};
    static final int[] ZS_ALL = {-280, -218, -156, 202, 264}, ZS_SIDE = {-96, -36, 24, 84, 144};
    static final int HALF = 6, LAMP = 16;

    /** Block code at a position: ground below y 63, then ring lots, streets and buildings. */
    public static int at(int x, int y, int z) {
        // Everything below the street level of 63 is solid ground: y 62 is the top layer (73) and
        // deeper rows are 4. Buildings, lots and streets therefore only decide cells from y 63 up.
        if (y < 63) return y == 62 ? 73 : 4;
        if (inRing(x, z)) return lot(x, y, z);
        int street = street(x, y, z);
        if (street != -1) return street;
        return block(x, y, z);
    }

    /** Inside the ring area. */
    public static boolean inRing(int x, int z) {
        // The bounds are strict, so x = ±104, z = -150 and z = 196 already fall outside the ring
        // and are handled by the street and building code.
        return Math.abs(x) < RING_X && z > RING_N && z < RING_S;
    }

    /** Ring lot cell, with a light on an 8-block grid at y 67 wherever the cell is otherwise empty. */
    static int lot(int x, int y, int z) {
        int canon = lotCell(x, y, z);
        // floorMod keeps the 8-block grid continuous across negative coordinates: x = -4 gives 4,
        // the same as x = 4.
        if (canon == 0 && y == 67 && Math.floorMod(x, 8) == 4 && Math.floorMod(z, 8) == 4)
            return 34;
        return canon;
    }

    static int lotCell(int x, int y, int z) {
        // The order sets priority: a billboard cell overrides a truck, and a truck overrides the
        // plaza and the lot floor.
        int sign = board(x, y, z);
        if (sign != -1) return sign;
        int serve = semis(x, y, z);
        if (serve != -1) return serve;
        double r = ArenaPlan.dist(x + 0.5, z + 0.5);
        if (r < 32.0) { // round plaza: banded floor and a ring of posts every 18 along its edge
            if (y == 63) return Math.floorMod((int) Math.floor(r), 3) == 0 ? 76 : 75;
            if (r >= 29 && r < 30 && Math.floorMod((int) Math.floor(ArenaPlan.along(x + 0.5, z + 0.5)), 18) == 0)
                return y <= 67 ? 67 : y == 68 ? 68 : 0;
            return 0;
        }
        int px = Math.abs(x);
        // East and west lots mirror each other through |x|. The different salts (7 west, 3 east)
        // keep them from drawing the same parked cars.
        if (px >= 62) return rows(px - 62, z, y, x < 0 ? 7 : 3); // west / east lots
        // Depth into the north lot starts at 0 for z = -124 and grows northward.
        if (z < -123) return rows(-124 - z, x, y, 11); // north lot
        if (y == 63) { // south: floor with markers on two lines every 9 blocks
            // Markers (40) sit only where x is a multiple of 9, on the two lines z 181 and z 193.
            // The rest of the south floor is 39.
            if (z > 179 && Math.floorMod(x, 9) == 0) return z == 181 || z == 193 ? 40 : 39;
            return 39;
        }
        if (z > 112 && px == 52 && Math.floorMod(z, 24) == 6) return lotLight(y);
        return 0;
    }

    /** Parking lot strip: e0 is the depth into the strip, along the position along it; rows of parked cars. */
    static int rows(int e0, int along, int y, int salt) {
        if (e0 >= 37) { // outer band: edge lines on the floor and a tree-like shape every 10 blocks
            if (y == 63) return e0 == 37 || e0 == 41 ? 75 : 106;
            // lz runs from -5 to 4 within each 10-block period, and dc is 0 on the band centre at
            // depth 39, where the trunk stands.
            int lz = Math.floorMod(along, 10) - 5, dc = e0 - 39;
            if (dc == 0 && lz == 0 && y <= 67) return 97;
            int h = y - 66;
            int m = Math.abs(dc) + Math.abs(lz);
            // Canopy: layers 0 and 1 are a diamond of radius 3 clipped to |lz| <= 2, layer 2 has
            // radius 1, and layer 3 is the single top cell.
            if (h == 0 || h == 1 ? Math.abs(lz) <= 2 && m <= 3 : h == 2 ? m <= 1 : h == 3 && m == 0) return 98;
            return 0;
        }
        boolean gap = Math.floorMod(along, 40) < 7; // aisle across the rows
        // Four 5-deep parking rows start at depths 3, 15, 20 and 32. Any other depth gives -1 and
        // is open floor or a lamp line.
        int cy0 = e0 >= 3 && e0 <= 7 ? 3 : e0 >= 15 && e0 <= 19 ? 15 : e0 >= 20 && e0 <= 24 ? 20 : e0 >= 32 && e0 <= 36 ? 32 : -1;
        if (cy0 >= 0 && !gap) {
            if (y == 63) return Math.floorMod(along, 3) == 0 ? 40 : 39;
            // Each car slot is 3 blocks along the strip. Its first block has along3 = -1 and stays
            // empty, so cars stand 2 wide with a 1-block gap between them.
            int cz0 = Math.floorDiv(along, 3), along3 = Math.floorMod(along, 3) - 1;
            int h = ArenaPlan.hash(cz0 * 31 + cy0, salt * 977 + 13);
            // The low byte decides occupancy: 158 of 256 values, about 62% of slots, hold a car.
            if (along3 >= 0 && (h & 0xFF) < 158) {
                boolean body = cy0 == 15 || cy0 == 32;
                // Rows 15 and 32 occupy depths cy0..cy0+3, and rows 3 and 20 occupy cy0+1..cy0+4.
                // Either way c comes out in 0..3.
                if (body ? e0 > cy0 + 3 : e0 < cy0 + 1) return 0;
                // Rows 15 and 32 park facing the other way from rows 3 and 20.
                int c = (body ? e0 - cy0 : cy0 + 4 - e0);
                // The unsigned shift keeps the value non-negative, so the colour is always 0..7.
                return car(c, y, (h >>> 8) % 8);
            }
            return 0;
        }
        if (y == 63) return 39;
        if (e0 == 11 || e0 == 28) { // lamps every 24 blocks along two lines
            if (Math.floorMod(along, 24) == 12) return lotLight(y);
        }
        return 0;
    }

    /** Car cell: coloured body at y 64, windows over positions 1 and 2 at y 65. */
    static int car(int c, int y, int colour) {
        if (y == 64) return 110 + colour;
        if (y == 65 && (c == 1 || c == 2)) return 84;
        return 0;
    }

    static int lotLight(int y) {
        if (y <= 71) return 80;
        return y == 72 ? 83 : 0;
    }

    // -------------------------- semi trucks --------------------------

    /** {x, z, facing, colour}: facing rotates the local truck orientation onto the world. */
    static final int[][] SEMIS = {{-58, 183, 0, 0}, {-22, 189, 0, 1}, {8, 183, 0, 2}, {30, 189, 0, 3}, {-56, -146, 0, 1}, {12, -146, 0, 0}, {48, 194, 3, 2}};

    /** Truck cell; local trucks are 18 long (lx) and 3 wide (lz). */
    static int semis(int x, int y, int z) {
        // No truck part reaches above y 68, which is the top of the cab at ly 5 and the trailer at
        // ly 4, so higher cells skip the loop.
        if (y > 68) return -1;
        for (int[] b : SEMIS) {
            int lx, lz;
            switch (b[2]) {
                case 0 -> {
                    // Facing 0 puts the truck on x in [b0, b0+17] with the cab (lx 0..3) at the
                    // high-x end. Facing 1 mirrors this onto [b0-17, b0].
                    lx = b[0] + 17 - x;
                    lz = z - b[1];
                }
                case 1 -> {
                    lx = x - (b[0] - 17);
                    lz = z - b[1];
                }
                case 2 -> {
                    // Facings 2 and 3 run the truck along z, and the width lz spans x = b0..b0+2.
                    lx = b[1] + 17 - z;
                    lz = x - b[0];
                }
                default -> {
                    lx = z - (b[1] - 17);
                    lz = x - b[0];
                }
            }
            // The first truck whose box contains the cell wins, so the listed trucks must not
            // overlap.
            if (lx < 0 || lx > 17 || lz < 0 || lz > 2) continue;
            return semi(lx, lz, y, b[3]);
        }
        return -1;
    }

    static int semi(int lx, int lz, int y, int v) {
        // Returning -1 at the floor lets the lot floor show under the truck.
        if (y == 63) return -1;
        int ly = y - 63;
        boolean trim = lz != 1;
        if (lx <= 3) { // cab
            // v & 3 keeps the index within the four cab colours.
            int b = 110 + new int[]{0, 3, 1, 6}[v & 3];
            if (ly == 1) return (lx == 0 || lx == 3) && trim ? 66 : b;
            if (ly == 2) return b;
            if (ly == 3 && lx >= 1) return lx == 1 ? 84 : b;
            if (ly == 4 && lx >= 2) return b;
            return 0;
        }
        // lx 4 is the gap between cab and trailer: only a centre coupling block at ly 1.
        if (lx == 4) return ly == 1 && lz == 1 ? 72 : 0;
        if (ly == 1) return lx >= 15 && trim ? 66 : lx == 6 && trim ? 72 : 0;
        if (ly >= 2 && ly <= 4) { // trailer
            if (v == 2) return 105;
            if (ly == 3 && (lz != 1 || lx == 17))
                return v == 1 ? 19 : v == 3 ? 17 : 43;
            return v == 3 ? 74 : 64;
        }
        return 0;
    }

    // -------------------------------- billboards --------------------------------

    /** 16x8 billboard images, one letter per colour code (see {@link #designCode}). */
    static final String[][] DESIGNS = {
            {"YYKKYYYYYYYYYYYY", "YKKYYYYYYYYRRYYY", "KKYYYAAAAYYRRYYY", "KYYYYAKKAYRRRRYY", "YYYYYAAAAYRRRRYY", "YYYYYAAAAYYRRYYY", "YYYKKYYYYYYYYYYY", "YYKKYYYYYYYYYYYY"},
            {"RRRRRRRRRRRRRRRR", "RRRRRRRRRRRRKKRR", "WWRRRRRRRRRRKKRR", "RWWWWRRRRRRKKKKR", "RRRRWWWWRRRKKKKR", "RRRRRRRWWWWKKKKR", "RRRRRRRRRRWKKKKW", "RRRRRRRRRRRRRRRR"},
            {"OOOOOOOOOOOOOOOO", "OOOOOONNNNOOOOOO", "OOOOONNNNNNOOOOO", "OWWOOGGGGGGOOWWO", "OWWOOKKKKKKOOWWO", "OOOOOYYYYYYOOOOO", "OOOOONNNNNNOOOOO", "OOOOOOOOOOOOOOOO"},
            {"BBBBBBBBBBBBBBBB", "BBLBBBBWWBBBBLBB", "BLBBBBWWBBBBBBLB", "BLBBBWWWWWBBBBLB", "BLBBBBBWWBBBBBLB", "BBLBBBWWBBBBBLBB", "BBBBBWWBBBBBBBBB", "BBBBBBBBBBBBBBBB"},
            {"KKKKKKKKKKKKKKKK", "KKKKAAAAKKKKYYYK", "KKKAAKKAAKKKYYYK", "KKKAKKKKAKKKKKKK", "KKKAKKKKAKKYYYYK", "KKKAAKKAAKKYYYYK", "KKKKAAAAKKKKKKKK", "KKKKKKKKKKKKKKKK"},
    };

    static int designCode(char ch) {
        return switch (ch) {
            case 'Y' -> 17;
            case 'W' -> 18;
            case 'K' -> 20;
            case 'R' -> 16;
            case 'B' -> 19;
            case 'O' -> 100;
            case 'G' -> 99;
            case 'N' -> 101;
            case 'L' -> 102;
            default -> 74;
        };
    }

    /**
     * Billboard cell: an 8-tall image above a striped bottom row at y0, and two posts one block behind it from
     * postFrom up to y0 + 7. u runs along the board.
     */
    static int boardCell(int x, int y, int z, int cx, int cz, int facing, int w, int y0, int postFrom, int design) {
        // t 0 is the board face and t 1 the post row one block behind it. Any other t is off the
        // board.
        int half = w / 2, u, t;
        switch (facing) {
            case 0 -> {
                u = (cx + half - 1) - x;
                t = cz - z;
            }
            case 1 -> {
                u = (cz + half - 1) - z;
                t = cx - x;
            }
            case 3 -> {
                u = z - (cz - half);
                t = x - cx;
            }
            default -> {
                u = x - (cx - half);
                t = z - cz;
            }
        }
        if (u < 0 || u >= w || t < 0 || t > 1) return -1;
        int ry = y - y0;
        if (t == 0) {
            // ry 0 is the striped bottom row, and ry 1..8 are image rows read top-down: ry 8 takes
            // row 0.
            if (ry < 0 || ry > 8) return -1;
            if (ry == 0) return (u & 1) == 0 ? 103 : 20;
            String[] d = DESIGNS[Math.floorMod(design, DESIGNS.length)];
            // Scales any width onto the 16 image columns. With w 14, u 13 maps to 13*16/14 = 14.
            int col = Math.min(15, u * 16 / w);
            int row = 8 - ry;
            return designCode(d[row].charAt(col));
        }
        // The posts stand at u 2 and u w-3, three blocks in from each end.
        boolean frame = u == 2 || u == w - 3;
        if (frame && y >= postFrom && y <= y0 + 7) return 80;
        return -1;
    }

    /** Free-standing billboards in the ring lots. */
    static int board(int x, int y, int z) {
        if (y <= 63) return -1;
        for (int[] b : BOARDS) {
            // A cheap box test before the full cell calculation, sized by the board width.
            if (Math.abs(x - b[0]) > b[3] || Math.abs(z - b[1]) > b[3]) continue;
            // Free-standing boards have their striped row at y 71, the image at 72..79 and posts
            // from y 64 up to y 78.
            int h = boardCell(x, y, z, b[0], b[1], b[2], b[3], 71, 64, b[4]);
            if (h != -1) return h;
        }
        return -1;
    }

    /** {cx, cz, facing, width, design}. */
    static final int[][] BOARDS = {{90, -70, 3, 16, 0}, {-90, 74, 1, 16, 1}, {90, 120, 3, 16, 2}, {-90, -122, 1, 16, 3}, {-30, -138, 2, 16, 4}, {34, -138, 2, 14, 1}};

    // ---------------------------- streets ---------------------------

    /** Offset from the centre of an x street in [-HALF, HALF], or MIN_VALUE; XS_OUT only applies on the outer N/S strips. */
    static int xOff(int x, int z) {
        // XS_OUT streets exist only more than 12 blocks north or south of the ring.
        boolean side = z < RING_N - 12 || z > RING_S + 12;
        int off = Integer.MIN_VALUE;
        // Bands are 13 wide (±HALF). Offsets ±4 are road and ±5..6 sidewalk. Later centres
        // overwrite earlier ones, but no two listed centres are close enough to overlap.
        for (int cx : XS_ALL) if (Math.abs(x - cx) <= HALF) off = x - cx;
        if (side) for (int cx : XS_OUT) if (Math.abs(x - cx) <= HALF) off = x - cx;
        return off;
    }

    static int zOff(int x, int z) {
        boolean side = Math.abs(x) > RING_X + 12;
        int off = Integer.MIN_VALUE;
        for (int cz : ZS_ALL) if (Math.abs(z - cz) <= HALF) off = z - cz;
        if (side) for (int cz : ZS_SIDE) if (Math.abs(z - cz) <= HALF) off = z - cz;
        return off;
    }

    static boolean onRoad(int off) {
        return off != Integer.MIN_VALUE && Math.abs(off) <= 4;
    }

    /** Street cell, or -1 when the position is off every street band. */
    static int street(int x, int y, int z) {
        int ox = xOff(x, z), oz = zOff(x, z);
        // -1 lets the caller fall through to buildings.
        if (ox == Integer.MIN_VALUE && oz == Integer.MIN_VALUE) return -1;
        boolean roadX = onRoad(ox), roadZ = onRoad(oz);
        if (y == 63) {
            if (roadX && roadZ) return 77; // intersection
            if (roadX) return roadCell(ox, z, oz);
            if (roadZ) return roadCell(oz, x, ox);
            return 79; // sidewalk
        }
        int l = lamp(x, y, z, ox, oz);
        if (l != -1) return l;
        // Kerb cars are placed only on stretches with no crossing band, so they never block
        // intersections or crosswalks.
        if (roadX && oz == Integer.MIN_VALUE) {
            int c = kerbCar(ox, z, y, x);
            if (c != -1) return c;
        } else if (roadZ && ox == Integer.MIN_VALUE) {
            int c = kerbCar(oz, x, y, z);
            if (c != -1) return c;
        }
        return 0;
    }

    /** Road surface: crosswalk stripes where a sidewalk of the crossing street meets it, a dashed centre line elsewhere. */
    static int roadCell(int off, int s, int crossOff) {
        // Reached only when the crossing offset is sidewalk (5..6), which gives zebra stripes on
        // even offsets.
        if (crossOff != Integer.MIN_VALUE) return Math.floorMod(off, 2) == 0 ? 40 : 77;
        // Centre dashes are 4 blocks on and 4 off along the street.
        if (off == 0) return Math.floorMod(s, 8) < 4 ? 78 : 77;
        return 77;
    }

    static int lamp(int x, int y, int z, int ox, int oz) {
        if (y < 64 || y > 70) return -1;
        int h = lampOn(ox, z, y, true, x);
        if (h != -1) return h;
        return lampOn(oz, x, y, false, z);
    }

    /**
     * Street lamp: pole at offset +/-6 with an arm over offsets 5 and 4, every 32 blocks along the street with the
     * two sides shifted by 16; skipped where the pole would stand in a crossing street band.
     */
    static int lampOn(int off, int s, int y, boolean xStreet, int cross) {
        // Only offsets 4..6 (head, arm, pole) can hold a lamp.
        if (off == Integer.MIN_VALUE || Math.abs(off) < 4) return -1;
        int side = off > 0 ? 1 : -1;
        int phase = side > 0 ? 0 : LAMP;
        // The +side has poles where s is a multiple of 32, and the −side where s ≡ 16 (mod 32), so
        // the two sides alternate.
        if (Math.floorMod(s - phase, 2 * LAMP) != 0) return -1;
        // cross - off is the street centre line. Adding ±6 gives the world position of this lamp's
        // pole.
        int poleOff = side * 6, px = xStreet ? cross - off + poleOff : s;
        int pz = xStreet ? s : cross - off + poleOff;
        if (xStreet ? (onRoad(zOff(px, pz)) || zOff(px, pz) != Integer.MIN_VALUE)
                : (onRoad(xOff(px, pz)) || xOff(px, pz) != Integer.MIN_VALUE)) return -1;
        int a = Math.abs(off);
        if (a == 6) return y <= 69 ? 80 : 81; // pole
        if (a == 5) return y == 70 ? 81 : -1; // arm
        if (a == 4) return y == 70 ? 81 : y == 69 ? 82 : -1; // lamp head
        return -1;
    }

    /** Cars parked along the kerb lanes (offsets 3 and 4), 3 in 8 seven-block segments occupied. */
    static int kerbCar(int off, int s, int y, int cross) {
        int a = Math.abs(off);
        if (a < 3 || a > 4 || y > 65) return -1;
        // Each 7-block segment holds a car in positions 1..4. c is reversed on the positive side
        // so both sides' cars face the same way relative to the kerb.
        int seg = Math.floorDiv(s, 7), in = Math.floorMod(s, 7);
        int h = ArenaPlan.hash(seg * 7 + (off > 0 ? 1 : 0), cross - off);
        // (h & 7) < 3 makes 3 segments in 8 occupied.
        if ((h & 7) >= 3 || in < 1 || in > 4) return -1;
        return car(off > 0 ? 4 - in : in - 1, y, (h >>> 4) % 8);
    }

    // --------------------------- buildings ---------------------------

    /** Free span around v between the street bands, within [-300, 300]. */
    static int[] span(int v, int[] all, int[] extra, boolean useExtra) {
        // Example: v = 0 against XS_ALL gives lo = -110+7 = -103 and hi = 110-7 = 103.
        int lo = -300, hi = 300;
        for (int pass = 0; pass < 2; pass++) {
            int[] list = pass == 0 ? all : extra;
            if (pass == 1 && !useExtra) break;
            for (int c : list) {
                if (c + HALF < v) lo = Math.max(lo, c + HALF + 1);
                if (c - HALF > v) hi = Math.min(hi, c - HALF - 1);
            }
        }
        return new int[]{lo, hi};
    }

    /** Building footprint, roof height, material, seed, billboard facing (-1 none) and whether the lot is empty. */
    record Bldg(int x0, int x1, int z0, int z1, int top, int mat, int id, int face, boolean empty) {
    }

    /**
     * Building containing (x, z): blocks are cut into 10-19 wide lots along their long axis and halved across deep
     * ones; null for the 1-wide gaps between lots. Heights grow with distance from the centre.
     */
    static Bldg building(int x, int z) {
        boolean side = z < RING_N - 12 || z > RING_S + 12;
        boolean sideX = Math.abs(x) > RING_X + 12;
        int[] sx = span(x, XS_ALL, XS_OUT, side), sz = span(z, ZS_ALL, ZS_SIDE, sideX);
        int bx0 = sx[0], bx1 = sx[1], bz0 = sz[0], bz1 = sz[1];
        boolean longX = bx1 - bx0 >= bz1 - bz0; // lots are cut along the long axis
        int a0 = longX ? bx0 : bz0, a1 = longX ? bx1 : bz1, av = longX ? x : z;
        int b0 = longX ? bz0 : bx0, b1 = longX ? bz1 : bx1, bv = longX ? z : x;
        int blockId = ArenaPlan.hash(bx0 * 3 + 1, bz0 * 5 + 2);
        int la0 = a0, la1 = a1;
        // Lots of seeded width; a remainder under 8 is merged into the last lot.
        int k = 0;
        // Walks lots from a0 until the one containing av. Widths come from a per-block hash, so
        // every cell of a block sees the same cut.
        for (int p = a0, w; p <= a1; p += w, k++) {
            w = 10 + (ArenaPlan.hash(blockId, k) & 0x7FFF) % 10;
            // Example: a 25-block span cuts a 12-wide lot and leaves 13, which is not under 8, so
            // it stays as its own lot. If only 7 were left, the last lot would take them.
            if (a1 - (p + w - 1) < 8) w = a1 - p + 1;
            if (av <= p + w - 1) {
                la0 = p;
                la1 = p + w - 1;
                break;
            }
        }
        int lb0 = b0, lb1 = b1;
        // Blocks 30 or more deep are split in two, with the middle row left as a gap.
        if (b1 - b0 >= 5 * HALF) {
            int mid = (b0 + b1) / 2;
            if (bv == mid) return null;
            if (bv < mid) lb1 = mid - 1;
            else lb0 = mid + 1;
        }
        // Every lot but the last gives up its final column as the gap.
        if (la1 < a1) la1--; // 1-wide gap between neighbours
        if (av > la1) return null; // the gap itself
        int id = ArenaPlan.hash(la0 * 7 + 3, lb0 * 11 + 5);
        int x0 = longX ? la0 : lb0, x1 = longX ? la1 : lb1, z0 = longX ? lb0 : la0, z1 = longX ? lb1 : la1;
        // Elliptical distance centred at z 30, with z weighted by 0.7.
        double r = Math.sqrt((double) x * x + (double) (z - 30) * (z - 30) * 0.7);
        int h = (id >>> 3) & 0xFFFF;
        // Base height is 18..45 plus 0.28 per block beyond distance 150. One lot in six gains
        // 26..59 more.
        int height = 18 + (h % 28) + (int) Math.max(0, (r - 150) * 0.28);
        if ((id >>> 19) % 6 == 0) height += 26 + (id >>> 23) % 34;
        // The cap keeps top at or below 170, which is why line 453 excludes only capped buildings.
        height = Math.min(height, 107);
        int face = -1; // lots fronting the ring face inward
        // 117 = 110+HALF+1, the first lot past the x street at 110. Likewise -163 and 209 sit just
        // outside the z streets at -156 and 202.
        if (!side && x > 0 && x0 == RING_X + 13) face = 3;
        else if (!side && x < 0 && x1 == -RING_X - 13) face = 1;
        else if (z < 0 && z1 == RING_N - 13 && Math.abs(x) < RING_X) face = 2;
        else if (z > 0 && z0 == RING_S + 13 && Math.abs(x) < RING_X) face = 0;
        // One lot in thirteen is left as an empty paved lot. Lots facing the ring never are.
        boolean empty = (id >>> 27) % 13 == 0 && face < 0;
        return new Bldg(x0, x1, z0, z1, 63 + height, Math.floorMod(id >>> 5, 10), id, face, empty);
    }

    static int block(int x, int y, int z) {
        Bldg b = building(x, z);
        if (b == null) return y == 63 ? 96 : 0;
        if (b.empty) return y == 63 ? (Math.floorMod(x + z, 4) == 0 ? 40 : 39) : 0;
        if (y == 63) return 96;
        int wall = 120 + b.mat;
        boolean ex = x == b.x0 || x == b.x1, ez = z == b.z0 || z == b.z1;
        boolean perim = ex || ez;
        if (y > b.top) return roof(x, y, z, b, perim, wall);
        if (y == b.top) return perim ? wall : 85;
        if (!perim) return 0;
        if (ex && ez) return wall; // corner column
        int u = ex ? z - b.z0 : x - b.x0, len = ex ? b.z1 - b.z0 : b.x1 - b.x0;
        int face = ex ? (x == b.x0 ? 3 : 1) : (z == b.z0 ? 0 : 2);
        // ly 0..2 is the storefront and ly 3 the sign band.
        int ly = y - 63 - 1; // 0..3: ground floor with a sign band on top
        if (ly < 4) {
            if (ly == 3) return signColour(b.id + face * 17 + u / 8);
            int m = Math.floorMod(u, 4);
            if (m == 0 || u >= len - 1) return wall; // pier every 4 blocks
            return (ArenaPlan.hash(b.id + face, u / 4) & 3) == 0 ? 86 : 91;
        }
        // Example: y = 69 gives ly 5, so floor 1 and fy 1, which is a window row.
        int floor = ly / 4, fy = ly % 4; // 4-tall floors: sill (0) and lintel (3) rows are solid
        if (fy == 0 || fy == 3 || y >= b.top - 1) return wall;
        if (Math.floorMod(u, 3) == 0 || u >= len - 1) return wall; // mullion every third block
        // Per window cell: lit in about 29% of cells, otherwise a dark pane.
        int wh = ArenaPlan.hash(b.id * 13 + face, floor * 64 + u / 3), kind = wh & 0xFF;
        if (kind < 74) {
            int fill = (wh >>> 8) & 0xF;
            // The lit shade splits fill 0..15 as 9, 4 and 3 sixteenths.
            return fill < 9 ? 88 : fill < 13 ? 89 : 90;
        }
        boolean modern = b.mat == 5 || b.mat == 8 || b.mat == 9;
        return modern ? 87 : 86;
    }

    /** Sign band colour. */
    static int signColour(int h) {
        int[] c = {16, 17, 19, 99, 100, 18};
        return c[Math.floorMod(ArenaPlan.hash(h, 91), c.length)];
    }

    static int roof(int x, int y, int z, Bldg b, boolean perim, int wall) {
        int ry = y - b.top; // 1 = parapet on the rim
        if (ry == 1 && perim) return wall;
        int w = b.x1 - b.x0 + 1, d = b.z1 - b.z0 + 1;
        // Rooftop billboard on two lots in three that face the ring, unless the roof is at y 170 or above.
        if (b.face >= 0 && (b.id >>> 12) % 3 != 0 && b.top < 170) {
            int len = (b.face == 1 || b.face == 3) ? d : w; // frontage for this facing
            // A board needs a frontage of at least 12, which gives widths 10..16.
            int bw = Math.min(16, len - 2);
            if (bw >= 10) {
                int cx, cz;
                switch (b.face) { // board centred on the frontage, bottom row at roof + 4
                    case 3 -> {
                        cx = b.x0 + 1;
                        cz = (b.z0 + b.z1 + 1) / 2;
                    }
                    case 1 -> {
                        cx = b.x1 - 1;
                        cz = (b.z0 + b.z1 + 1) / 2;
                    }
                    case 2 -> {
                        cx = (b.x0 + b.x1 + 1) / 2;
                        cz = b.z1 - 1;
                    }
                    default -> {
                        cx = (b.x0 + b.x1 + 1) / 2;
                        cz = b.z0 + 1;
                    }
                }
                int hit = boardCell(x, y, z, cx, cz, b.face, bw, b.top + 4, b.top + 1, b.id >>> 14);
                if (hit != -1) return hit;
            }
        }
        int cx = (b.x0 + b.x1) / 2, cz = (b.z0 + b.z1) / 2, dx = x - cx, dz = z - cz;
        int height = b.top - 63;
        if (height > 70) { // spire on the tallest buildings
            // The spire is 9 blocks of 33 topped by 95 at ry 10, centred on the roof.
            if (dx == 0 && dz == 0) return ry <= 9 ? 33 : ry == 10 ? 95 : 0;
        } else if ((b.id >>> 9) % 3 == 0 && w >= 9 && d >= 9) { // rooftop structure on a third of the rest
            int ax = Math.abs(dx), az = Math.abs(dz);
            if (ax <= 1 && az <= 1) {
                if (ry <= 2) return ax == 1 && az == 1 ? 93 : 0; // corner legs
                if (ry <= 5) return 92;
                if (ry == 6) return 94;
            }
        }
        int ux = x - (b.x0 + 2), uz = z - (b.z0 + 2);
        if (ry == 1 && ux >= 0 && ux <= 1 && uz >= 0 && uz <= 2 && w >= 8 && d >= 8)
            return 74; // small rooftop unit
        return 0;
    }

}
