package com.melmelix.world.asgard.gen;

/**
 * The Star-Forge (Asgard): a domed hall built around a great lava crucible,
 * with three giant anvils, a ring of four pylons and a luminous halo for the
 * star, approached through a fire channel flanked by two archways.
 *
 * <p>All placement is stateless: every block is a pure function of its position.
 */
public final class StarForgePieces {

    /** Forge centre + hall dimensions. */
    public static final int SX = 104, SZ = -72;
    static final int R = 22;          // the hall is a swept dome ~45 across
    static final int WALL = 2;
    static final int WALL_H = 22;
    static final int DOME_H = 16;     // dome rise — low and broad
    public static final int STAR_K = 15;   // dormant star core, mid-hall
    static final double PIT_R = 5.0;  // the great lava crucible
    static final double HALO_R = 9.0; // luminous ring the star hangs inside
    static final int HALO_K = 15;
    public static final double PYLON_D = 13.0; // forge-pylon ring radius
    public static final int PYLON_K = 12;      // its star-stand height

    /** The three anvil bays (degrees from the centre). */
    public static final double[] ANVIL_DEG = {-90, 0, 90};   // the fourth is empty
    static final double ANVIL_D = 15.5; // anvil mass centre from the pit
    static final int ARCH_DZ = 14, ARCH_HW = 2, ARCH_K = 8; // archways either side of the gate channel

    // Outer approach (Room 1): the gate channel reaches back to FURNACE_BACK,
    // the archway fronts sit at FORGE_X1, and the stem runs STEM_DOWN below the floor.
    static final int FORGE_X1 = 76;
    static final int FURNACE_BACK = 72;
    static final int STEM_DOWN = 70;

    private StarForgePieces() {}

    /** The smith standing spots in front of the three anvils as {@code {x, z, yawDegrees}} triples. */
    public static double[][] smithSpots() {
        double[][] out = new double[ANVIL_DEG.length][];
        for (int i = 0; i < ANVIL_DEG.length; i++) {
            double a = Math.toRadians(ANVIL_DEG[i]);
            // The smith stands 12 blocks out along the bay, 3.5 short of the anvil centre at
            // ANVIL_D, which puts the spot on the pit side of the bench row. The floor plus 0.5
            // gives the block centre.
            double x = Math.floor(SX + Math.cos(a) * 12.0) + 0.5;
            double z = Math.floor(SZ + Math.sin(a) * 12.0) + 0.5;
            // MC yaw 0 faces +Z; yaw derived from the bay angle.
            float yaw = (float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a)));
            out[i] = new double[]{x, z, yaw};
        }
        return out;
    }

    /** The four star-stand tips (on the diagonals). */
    public static double[][] pylonTips() {
        double[][] out = new double[4][];
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(45 + i * 90);
            // Tip x and z use the same floor offsets as the pylon posts in inside(), so each tip
            // sits over the gold star-stand block; y = 320 is the floor 307 plus PYLON_K + 1.
            out[i] = new double[]{Math.floor(SX + Math.cos(a) * PYLON_D) + 0.5, 320 + 0.5,
                    Math.floor(SZ + Math.sin(a) * PYLON_D) + 0.5};
        }
        return out;
    }

    /** The Star-Forge HALL — a sunken dome around the great crucible. */
    static final class StarForge extends Piece {
        StarForge() {
            super(61, new Box(SX - R - WALL - 7, 307 - 70,
                    SZ - R - WALL - 1, SX + R + WALL + 1, 307 + WALL_H + DOME_H + 3, SZ + R + WALL + 1));
        }

        @Override
        protected Mat at(int x, int y, int z) {
            int k = y - 307; // hall floor = forge yard (world y 307)
            int dx = x - SX, dz = z - SZ;
            double d = dist(dx, dz);

            // Room 1 — everything outside the hall.
            if (x <= FORGE_X1 + 1 || d > R + WALL + 0.5) return outside(x, k, z, d);

            // The stem below the floor.
            if (k < 0) return stem(d, k);

            if (d > R) return wall(dx, dz, k, d);
            if (k == 0) return floor(dx, dz, d);
            if (k > WALL_H) return dome(dx, dz, k, d);

            Mat m = inside(dx, dz, k, d);
            return m != null ? m : Mat.AIR;
        }

        /** The gate's fire channel + the two outer archways (Room 1). */
        private static Mat outside(int x, int k, int z, double d) {
            int dz = z - SZ;
            // The channel is 3 wide (dz in −1..1): fire in the middle, gold edges, and uru bricks
            // underneath at k = −1; it runs over x in (72, 82].
            if (Math.abs(dz) <= 1 && x > FURNACE_BACK && x <= FORGE_X1 + 6 && k >= -1 && k <= 0)
                return k == -1 ? Mat.URU_BRICKS : (Math.abs(dz) == 1 ? Mat.GOLD_BLOCK : Mat.FORGE_FIRE);

            // Twin arched lanes either side of the channel, beyond the hall's wall;
            // the bottom plate at k=-1 keeps a solid floor under them.
            if (x > FURNACE_BACK + 2 && d > R) {
                for (int s = -1; s <= 1; s += 2) {
                    int az = dz - s * ARCH_DZ;
                    // Each lane is ARCH_HW + 1 = 3 blocks either side of dz = ±14, and rises from
                    // k = −1 to WALL_H − 13 = 9.
                    if (Math.abs(az) > ARCH_HW + 1 || k < -1 || k > WALL_H - 13) continue;
                    if (k == -1) return Mat.URU_BRICKS;                       // base plate
                    if (Math.abs(az) == ARCH_HW + 1 || k == WALL_H - 13)
                        return x <= FORGE_X1 ? Mat.GOLD_BLOCK : (k == 4 ? Mat.FORGE_RUNE : Mat.URU_BRICKS);
                    if (k == 0) return az == 0 ? Mat.GOLD : Mat.DEEPSLATE_TILES;
                    return k >= WALL_H - 15 && Math.abs(az) == ARCH_HW ? Mat.GOLD_BLOCK : Mat.AIR;
                }
                return null;
            }
            return null;
        }

        /** The trunk: one stem, fat where it meets the forge floor. */
        private static Mat stem(double d, int k) {
            int down = -k;
            // The stem radius shrinks 0.42 per block, from 24 at the floor down to a floor of 7
            // once down ≥ 41 (24 − 41·0.42 ≈ 6.8); below STEM_DOWN nothing is placed.
            double r = Math.max(7.0, 24.0 - down * 0.42); // narrows as it descends
            if (d > r + 0.5 || down > STEM_DOWN) return null;
            if (down == 1) return d < 5.5 ? Mat.MAGMA : Mat.URU_BRICKS;   // warm belly under the pit
            // The shell is one block thick; gold blocks land every 9 blocks and plain gold every
            // 3, so down = 9 or 18 always shows a block rather than plain gold.
            if (d > r - 1.0) {                       // the gilded shell
                if (down % 9 == 0) return Mat.GOLD_BLOCK;
                return (down % 3 == 0) ? Mat.GOLD : Mat.GOLD_FLUTED;
            }
            if (down <= 3) return Mat.URU_BRICKS;    // warm footing
            return null;
        }

        private static Mat wall(int dx, int dz, int k, double d) {
            boolean outer = d > R + WALL - 1.0;
            double a = Math.toDegrees(Math.atan2(dz, dx));
            // The two archways cut through the wall on the -X side.
            for (int s = -1; s <= 1; s += 2) {
                int az = dz - s * ARCH_DZ;
                // The opening (|az| ≤ 2, k 1..8) is tested before the frame (|az| ≤ 3, k 0..9), so
                // the frame only keeps the ring left around the opening.
                if (dx < 0 && Math.abs(az) <= ARCH_HW && k >= 1 && k <= ARCH_K)
                    return k >= 7 && Math.abs(az) == ARCH_HW ? Mat.GOLD_BLOCK : Mat.AIR;
                if (dx < 0 && Math.abs(az) <= ARCH_HW + 1 && k >= 0 && k <= ARCH_K + 1)
                    return Mat.GOLD_BLOCK;
            }
            if (k == 0) {
                // The gate channel runs through the wall's footing.
                if (dx < 0 && Math.abs(dz) <= 1)
                    return Math.abs(dz) == 1 ? Mat.GOLD_BLOCK : Mat.FORGE_FIRE;
                return outer ? Mat.GOLD : Mat.URU_BRICKS;
            }
            if (k > WALL_H) {
                // Crenellated band at the dome's spring.
                if (k == WALL_H + 1)
                    return Math.floorMod((int) Math.round(a), 8) < 4 ? Mat.GOLD_BLOCK : null;
                return null;
            }
            // 4-wide ribs every 30° around the drum.
            boolean rib = Math.floorMod((int) Math.round(a), 30) < 4;
            if (rib) return outer ? Mat.GOLD_BLOCK : (k == 6 ? Mat.FORGE_RUNE : Mat.GOLD);
            // A tall tracery window centred in every bay between ribs.
            int off = Math.floorMod((int) Math.round(a), 30);
            double centre = Math.abs(off - 17);
            // The window spans offsets 9..25 in each 30° bay, centred on 17; its top drops one
            // block for every 4° from centre, from k = 18 at centre to 16 at the edges.
            if (k >= 8 && k <= 18 - (int) (centre / 4) && centre <= 8) {   // soaring tracery window
                if (outer) return Mat.BLUE_GLASS;
                return centre >= 7 ? Mat.POLISHED_DEEPSLATE : Mat.AIR;
            }
            if (outer) return k % 7 == 0 ? Mat.GOLD : Mat.CREAM;
            if (k == 6) return Mat.FORGE_RUNE;
            return (k == 5 || k == 7 || k == 22) ? Mat.POLISHED_DEEPSLATE : Mat.URU_BRICKS;
        }

        private static Mat floor(int dx, int dz, double d) {
            // The great crucible — molten eye, gold lip around it.
            if (d < PIT_R) return Mat.FORGE_FIRE;
            if (d < PIT_R + 1.2) return Mat.GOLD_BLOCK;
            // Four gilded quench-channels riding the floor from the crucible.
            Mat ch = channel(dx, dz, d);
            if (ch != null) return ch;
            if (Math.abs(d - (PIT_R + 5)) < 0.5 || Math.abs(d - 20.5) < 0.5) return Mat.GOLD; // anvil rings
            double a = Math.toDegrees(Math.atan2(dz, dx)); // meridians
            if (Math.floorMod((int) Math.round(a), 30) == 15 && d > PIT_R + 5) return Mat.POLISHED_DEEPSLATE;
            return Math.floorMod(dx + dz, 2) == 0 ? Mat.DEEPSLATE_TILES : Mat.URU_BRICKS; // realm tiles
        }

        /**
         * @param dx relative x
         * @param dz relative z
         * @return the quench-channel tile at this floor cell, or {@code null}
         */
        private static Mat channel(int dx, int dz, double d) {
            // The main channel: a molten slot running along -X to the gate.
            if (dx < 0 && Math.abs(dz) <= 1)
                return Math.abs(dz) == 1 ? Mat.GOLD_BLOCK : Mat.FORGE_FIRE;
            for (double deg : ANVIL_DEG) {
                double a = Math.toRadians(deg);
                double along = dx * Math.cos(a) + dz * Math.sin(a);
                double across = -dx * Math.sin(a) + dz * Math.cos(a);
                // Each quench slot runs radially from the pit lip (5) to along < 11, stopping
                // short of the anvil plinth, whose nearest edge is at 15.5 − 2.5 = 13.
                if (along > PIT_R && along < (ANVIL_D - 4.5) && Math.abs(across) < 1.5)
                    return Math.abs(across) < 0.5 ? Mat.FORGE_FIRE : Mat.GOLD_BLOCK; // the quench slot
            }
            return null;
        }

        /** Everything standing on the hall floor: rings, pylons, anvils and lights. */
        private static Mat inside(int dx, int dz, int k, double d) {
            // A rail ring on the crucible's lip, gilded every 45°.
            if (k == 1 && d >= PIT_R && d < PIT_R + 1.2) {
                double a = Math.toDegrees(Math.atan2(dz, dx));
                return Math.floorMod((int) Math.round(a), 45) < 10 ? Mat.GOLD_BLOCK : Mat.DARK_RAIL;
            }
            // The luminous halo the star hangs inside.
            if (k == HALO_K && Math.abs(d - HALO_R) < 0.55) {
                double a = Math.toDegrees(Math.atan2(dz, dx));
                return Math.floorMod((int) Math.round(a), 30) < 5 ? Mat.LIGHT : Mat.GOLD_BLOCK;
            }

            // The forge-pylon ring — four 3x3 stone posts with a gold star-stand above.
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(45 + i * 90);
                // Floor the pylon offsets so they match pylonTips(): 13·cos 45° ≈ 9.19 gives 9,
                // and for the negative diagonal −9.19 gives −10.
                int px = (int) Math.floor(Math.cos(a) * PYLON_D);
                int pz = (int) Math.floor(Math.sin(a) * PYLON_D);
                int ax = Math.abs(dx - px), az = Math.abs(dz - pz);
                if (ax <= 1 && az <= 1 && k <= PYLON_K) {
                    if (k <= 1) return Mat.CHISELED_DEEPSLATE;
                    if (ax + az == 2) return (k % 4 == 2) ? Mat.GOLD : Mat.URU_BRICKS;
                    if (ax + az == 0) return Mat.URU_BRICKS;
                    return (k % 3 == 0) ? Mat.FORGE_RUNE : Mat.POLISHED_DEEPSLATE;
                }
                if (ax == 0 && az == 0 && k == PYLON_K + 1) return Mat.GOLD_BLOCK;
            }

            // Three GIANT anvils, one per bay; the fourth bay stays bare.
            for (int i = 0; i < ANVIL_DEG.length; i++) {
                Mat m = giantAnvil(dx, dz, k, Math.toRadians(ANVIL_DEG[i]));
                if (m != null) return m;
            }

            // Soul braziers on the outer ring and soul lanterns hanging on chains.
            double a = Math.toDegrees(Math.atan2(dz, dx));
            // The +15 shifts the braziers to 45°, 105° and so on, and dx > −12 keeps them out of
            // the gate side.
            if (Math.abs(d - 19) < 0.6 && Math.floorMod((int) Math.round(a) + 15, 60) < 3 && dx > -12 && k <= 2)
                return k == 2 ? Mat.SOUL_CAMPFIRE : (k == 0 ? Mat.GOLD_BLOCK : Mat.URU_BRICKS);
            if (Math.abs(d - 20) < 0.6 && Math.floorMod((int) Math.round(a), 30) < 2 && k >= WALL_H - 6)
                return k == WALL_H - 6 ? Mat.SOUL_LANTERN : Mat.CHAIN;
            return null;
        }

        /**
         * The giant anvil at this bay. Local frame: {@code along} runs tangentially
         * around the ring (the horn at its positive end), {@code across} points
         * radially outward from the pit.
         */
        private static Mat giantAnvil(int dx, int dz, int k, double a) {
            double ox = Math.cos(a) * ANVIL_D, oz = Math.sin(a) * ANVIL_D;
            double rx = dx - ox, rz = dz - oz;
            // Frame derived from the bay's own angle.
            double along = -rx * Math.sin(a) + rz * Math.cos(a);
            double across = rx * Math.cos(a) + rz * Math.sin(a);
            double al = Math.abs(along), ac = Math.abs(across);
            // Cells outside the anvil's box still go to smithBench, because the bench row sits at
            // across ≈ −5, inside the ring and beyond the ±3.5 anvil box.
            if (al > 7.5 || ac > 3.5 || k > 6) return smithBench(along, across, k);
            if (k <= 1) // the stone plinth
                return (al <= 4 && ac <= 2.5) ? (k == 0 ? Mat.CHISELED_DEEPSLATE : Mat.POLISHED_DEEPSLATE) : null;
            if (k <= 3) { // the waist, gilt-banded on top
                if (al > 2.5 || ac > 1.5) return null;
                return k == 3 ? Mat.GOLD : Mat.POLISHED_BLACKSTONE;
            }
            if (k <= 5) { // the body and face
                if (al <= 4 && ac <= 2) return k == 5
                        ? (ac <= 1 && al <= 3 ? Mat.POLISHED_DEEPSLATE : Mat.DEEPSLATE_TILES)
                        : (al > 3.5 ? Mat.GOLD : Mat.POLISHED_BLACKSTONE);
                if (along > 4 && along <= 7.5) { // the great horn, tapered
                    // The horn tapers 0.5 per block: half-width 2 at along = 4, down to 0.25 at
                    // 7.5. Its lower layer (k = 4) stops at along < 6, and only the top layer runs
                    // to the tip.
                    double taper = 2.0 - (along - 4) * 0.5;
                    if (ac <= taper && (k == 5 || along < 6)) return Mat.POLISHED_BLACKSTONE;
                }
                if (along < -4 && along >= -5 && ac <= 1.5) return Mat.POLISHED_BLACKSTONE; // tail
                return null;
            }
            return null; // k6: nothing above the face.
        }

        /** The bench row inside each anvil: anvil, grindstone and blast furnace. */
        private static Mat smithBench(double along, double across, int k) {
            // Only k = 1 and the strip −5.5 ≤ across ≤ −4.5, about 10–11 blocks from the pit
            // centre, carry bench blocks.
            if (k != 1 || across > -4.5 || across < -5.5) return null;
            if (Math.abs(along - 3) < 0.5) return Mat.ANVIL;
            if (Math.abs(along + 3) < 0.5) return Mat.GRINDSTONE;
            if (Math.abs(along + 5) < 0.5) return Mat.BLAST_FURNACE;
            return null;
        }

        /** The low ribbed dome caged in BLACK glass. */
        private static Mat dome(int dx, int dz, int k, double d) {
            int h = k - WALL_H;
            // The outer dome surface is a half-ellipse over radius R + 0.5; at d = 0 it peaks at h
            // = 16, and at d = 11.25 it falls to about 16·√0.74 ≈ 13.8.
            double top = DOME_H * Math.sqrt(Math.max(0, 1 - (d / (R + 0.5)) * (d / (R + 0.5))));
            if (h > top + 0.5) return null;
            // The inner surface uses a smaller radius, R − 0.6, so the band between the two curves
            // is the dome's solid shell; cells under topIn − 0.6 stay air, which keeps the hall
            // open.
            double topIn = DOME_H * Math.sqrt(Math.max(0, 1 - (d / (R - 0.6)) * (d / (R - 0.6))));
            // d ≥ R − 0.6 forces the dome's rim ring to be solid, even where topIn reaches zero
            // and the two ellipses pinch together.
            if (h > topIn - 0.6 || d >= R - 0.6) {
                if (d < 2.5) return Mat.LIGHT;   // a burning eye at the crown
                double a = Math.toDegrees(Math.atan2(dz, dx));
                // h != 1 turns the first course above the wall into solid gold, joining it to the
                // crenellated band that wall() places at k = WALL_H + 1.
                return (Math.floorMod((int) Math.round(a), 30) >= 4 && h != 1)
                        ? Mat.BLACK_GLASS : Mat.GOLD;   // dark panes between gilt ribs
            }
            return Mat.AIR;
        }
    }

}
