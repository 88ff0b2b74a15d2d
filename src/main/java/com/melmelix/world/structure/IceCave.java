/*
 * Describes the ice cave as a function of cave-local position: at() returns the block for any
 * offset from the centre, or null where existing terrain should stay, and it also takes world x
 * and z for its noise. It tests layers in a fixed order: the sealed back wall, then the tunnel
 * carved along PATH, then the ellipsoid cavern with its icicles and floor spikes, then the
 * approach cut, then a rock shell around cavern and tunnel, then the snow and ice hill. box()
 * bounds the region, foundation() fills ice beneath it, and rebuild() reapplies at() in a loaded
 * level.
 */
package com.melmelix.world.structure;

import com.melmelix.world.realm.RealmNoise;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The Tesseract ice cave: a domed cavern inside a snow and ice hill, reached by a sloping tunnel.
 * All coordinates are relative to the cave centre.
 */
public final class IceCave {
    /** Tunnel path from the entrance down to the cavern, in cave-local blocks. */
    static final int[][] PATH = {{42, 0, 4},{29, 0, 5},{20, -2, 7},{15, -7, 14},
            {6, -12, 18},{-4, -17, 15},{-7, -21, 9},{-7, -24, 4}};
    /**
     * Horizontal radius of the tunnel around the PATH line; it decides which blocks are air and
     * also shapes the arched roof.
     */
    static final double TUNNEL_R = 2.7;

    /**
     * Centre of the cavern ellipsoid, in cave-local blocks.
     */
    static final double CX = -7, CY = -20, CZ = -8;
    /**
     * Semi-axes of the cavern: RX along x, RZ along z, RUP upward from CY, so the dome top is at
     * -20 + 9 = -11; below CY, cavern() uses 5 instead of RUP.
     */
    static final double RX = 15, RZ = 12, RUP = 9;
    /**
     * Lowest y of cavern air; cavern() points below it stay solid.
     */
    public static final int FLOOR = -24;
    /**
     * Mean z of the back wall face; at() shifts it per column with noise, so the face is uneven.
     */
    static final double WALL_Z = -13;

    /** Sealed pocket inside the ice wall at the back of the cavern. */
    public static final BlockPos SEAL = new BlockPos(-7, -19, -16);
    /**
     * Where the tunnel enters the cavern: PATH's last point is (-7, -24, 4), one block nearer the
     * cavern centre in z. Floor spikes keep more than 4 blocks away horizontally.
     */
    public static final BlockPos MOUTH = new BlockPos(-7, -24, 5);
    public static final BlockPos ALCOVE = new BlockPos(-7, -24, -17);
    public static final BlockPos ENTRANCE = new BlockPos(29, 0, 5);
    /**
     * Guard posts, one on each of the three middle PATH points, so the mobs stand on the tunnel
     * floor.
     */
    static final int[][] GUARDS = {{15,-7,14}, {6,-12,18}, {-4,-17,15}};

    /**
     * Offsets that box() adds to the centre.
     */
    public static final int MIN_X = -34, MAX_X = 58;
    public static final int MIN_Y = -28, MAX_Y = 23;
    public static final int MIN_Z = -34, MAX_Z = 34;

    private IceCave() {}

    /**
     * For example, a centre at (100, 64, 200) gives a box from (66, 36, 166) to (158, 87, 234).
     */
    public static BoundingBox box(BlockPos c) {
        return new BoundingBox(c.getX() + MIN_X, c.getY() + MIN_Y, c.getZ() + MIN_Z,
                c.getX() + MAX_X, c.getY() + MAX_Y, c.getZ() + MAX_Z);
    }

    public static BlockPos at(BlockPos centre, BlockPos offset) {
        return centre.offset(offset);
    }

    /**
     * atBottomCenterOf adds 0.5 to x and z but not to y, giving a point on the floor of that
     * block.
     */
    public static Vec3 vec(BlockPos centre, BlockPos offset) {
        return Vec3.atBottomCenterOf(centre.offset(offset));
    }

    /** Whether the position lies in the region of the cavern's back ice wall. */
    public static boolean inWall(BlockPos centre, BlockPos p) {
        // Covers dz -22..-12, dx -23..9 (CX ± (RX + 1)) and dy -25..-10 (FLOOR - 1 up to CY + RUP
        // + 1).
        int dx = p.getX() - centre.getX();
        int dy = p.getY() - centre.getY();
        int dz = p.getZ() - centre.getZ();
        return dz <= -12 && dz >= -22
                && Math.abs(dx - CX) <= RX + 1
                && dy >= FLOOR - 1 && dy <= CY + RUP + 1;
    }

    /**
     * Returns {horizontal distance to the nearest PATH segment, tunnel floor y there}. Each
     * segment's projection parameter t is clamped to 0..1, so ends act as points, and the floor y
     * is interpolated along the segment by the same t. No two consecutive PATH points share both x
     * and z, so vx*vx + vz*vz is never zero.
     */
    private static double[] tunnel(double x, double z) {
        int n = PATH.length - 1;
        double[] ds = new double[n], fs = new double[n];
        double best = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double ax = PATH[i][0], az = PATH[i][2], bx = PATH[i+1][0], bz = PATH[i+1][2];
            double vx = bx - ax, vz = bz - az;
            double t = Math.max(0, Math.min(1, ((x-ax)*vx + (z-az)*vz) / (vx*vx + vz*vz)));
            ds[i] = Math.hypot(x - (ax + vx*t), z - (az + vz*t));
            fs[i] = PATH[i][1] + (PATH[i+1][1] - PATH[i][1]) * t;
            best = Math.min(best, ds[i]);
        }
        double sw = 0, sf = 0;
        // Blend the floor heights of nearby segments, weighted by distance.
        for (int i = 0; i < n; i++) if (ds[i] < best + 2) {
            // Adding 0.5 caps a segment at distance 0 at weight 1/0.0625 = 16. Only segments
            // within 2 blocks of the nearest one count, which smooths the floor where segments
            // meet.
            double w = 1 / Math.pow(ds[i] + 0.5, 4); sw += w; sf += w * fs[i];
        }
        return new double[]{best, Math.round(sf / sw)};
    }

    /**
     * 4.6 blocks on the tunnel axis, falling to 4.6 - 1.6 = 3.0 at d = TUNNEL_R.
     */
    private static double roof(double d) {
        return 4.6 - 1.6 * (d / TUNNEL_R) * (d / TUNNEL_R);
    }

    /**
     * Below 1 means inside. For example, (CX, CY - 5, CZ) uses ry = 5 and gives exactly 1, so the
     * lower half would reach y -25 before the FLOOR cut.
     */
    private static double cavern(double x, double y, double z) {
        double ry = y >= CY ? RUP : 5;
        return (x-CX)*(x-CX) / (RX*RX) + (z-CZ)*(z-CZ) / (RZ*RZ)
                + (y-CY)*(y-CY) / (ry*ry);
    }

    /**
     * The noise uses cave-local coordinates, so the pattern moves with the cave.
     */
    private static BlockState rock(int x, int y, int z, int wx, int wz) {
        float m = CraterPiece.noise(x * 3 + y, z * 5 - y, 31);
        if (m < 0.18) return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        if (m < 0.28) return Blocks.POLISHED_TUFF.defaultBlockState();
        if (m < 0.45) return Blocks.BLUE_ICE.defaultBlockState();
        return Blocks.PACKED_ICE.defaultBlockState();
    }

    public static BlockState at(int x, int y, int z, int wx, int wz) {
        // Shape tests use block centres; the seal distance uses integer corners, so sd is 0 only
        // at SEAL itself.
        double bx = x + 0.5, by = y + 0.5, bz = z + 0.5;
        double sdx = x - SEAL.getX(), sdy = y - SEAL.getY(), sdz = z - SEAL.getZ();
        double sd = Math.sqrt(sdx * sdx + sdy * sdy + sdz * sdz);
        double cav = cavern(bx, by, bz);
        boolean inCavern = cav < 1 && y >= FLOOR;
        double face = WALL_Z + (RealmNoise.fbm(wx, y, 4, 2, 32) - 0.5) * 2;
        // This test comes before the tunnel test, so the tunnel cannot cut into the back wall.
        // Beyond the face, the single air block at SEAL sits in a sphere of plain ICE (sd < 3.6),
        // with blue or packed ice outside it.
        if (inCavern && bz < face) {
            if (sd < 0.6) return Blocks.AIR.defaultBlockState();
            if (sd < 3.6) return Blocks.ICE.defaultBlockState();
            float m = CraterPiece.noise(wx, y * 7 + z, 33);
            return m < 0.35 ? Blocks.BLUE_ICE.defaultBlockState()
                    : Blocks.PACKED_ICE.defaultBlockState();
        }

        double[] t = tunnel(bx, bz);
        // The tunnel is air from its floor t[1] up to just below t[1] + roof.
        if (t[0] <= TUNNEL_R && y >= t[1] && y < t[1] + roof(t[0])) return Blocks.AIR.defaultBlockState();

        if (inCavern) {
            // Height of the upper ellipsoid surface over this column; at the centre column it is
            // -11.
            double ceil = CY + RUP * Math.sqrt(Math.max(0, 1 - (bx-CX)*(bx-CX)/(RX*RX)
                    - (bz-CZ)*(bz-CZ)/(RZ*RZ)));
            float h = CraterPiece.noise(wx, wz, 34);
            boolean aisle = Math.abs(bx - CX) <= 6;   // the central aisle keeps low icicles out
            if (h < 0.09) {
                double len = 2 + CraterPiece.noise(wx, wz, 35) * 5;
                // Icicle length grows with noise 35. In the aisle they must also start above CY +
                // 3 = -17, so they never reach head height there.
                if (by > ceil - len && (!aisle || by > CY + 3))
                    return Blocks.PACKED_ICE.defaultBlockState();
            }
            // Floor spikes appear only in the noise's top band, outside the aisle and clear of the
            // tunnel mouth.
            if (h > 0.95 && !aisle && Math.hypot(bx - MOUTH.getX(), bz - MOUTH.getZ()) > 4) {
                double len = 1 + CraterPiece.noise(wx, wz, 36) * 3;
                if (by < FLOOR + len) return Blocks.PACKED_ICE.defaultBlockState();
            }
            return Blocks.AIR.defaultBlockState();
        }

        // Open the approach cut in front of the entrance, with a packed-ice floor.
        if (approach(bx, bz)) {
            // Below the packed-ice floor at y -1, blocks fall through to the shell and hill tests.
            if (y >= 0) return Blocks.AIR.defaultBlockState();
            if (y == -1) return Blocks.PACKED_ICE.defaultBlockState();
        }

        // A cavern() value under 1.45 grows each radius by about sqrt(1.45) ≈ 1.2. The tunnel
        // shell reaches 4 blocks out and from 2 below the floor to 1.5 above the roof, and its
        // above-floor part applies only for x < 33, so it does not roof the approach cut.
        boolean nearCavern = cavern(bx, by, bz) < 1.45 && y >= FLOOR - 2;
        boolean nearTunnel = t[0] <= 4 && y >= t[1] - 2 && y < t[1] + roof(Math.min(t[0], TUNNEL_R)) + 1.5
                && (y < t[1] || x < 33);
        if (!nearCavern && !nearTunnel) {
            // Hill radius in three lobes from sin(3θ), between 25.8 and 30 before the noise term.
            double hr = 30 * (0.86 + 0.14 * Math.sin(Math.atan2(bz, bx) * 3 + 0.4))
                    + (RealmNoise.fbm(wx, wz, 9, 2, 38) - 0.5) * 6;
            double hy = by + 2;
            if (hy > 0) {
                // The hill is a half ellipsoid starting at y -2 with a vertical semi-axis of 21
                // (441). An inner one at hr - 2 and 19 (361) holds the ice, leaving a snow skin
                // about two blocks thick.
                double d = (bx*bx + bz*bz) / (hr*hr) + hy*hy / 441;
                if (d <= 1) {
                    double d2 = (bx*bx + bz*bz) / ((hr-2)*(hr-2)) + hy*hy / 361;
                    if (d2 > 1) return Blocks.SNOW_BLOCK.defaultBlockState();
                    float m = CraterPiece.noise(x * 3 + y, z * 5 - y, 39);
                    return m < 0.30 ? Blocks.BLUE_ICE.defaultBlockState()
                            : Blocks.PACKED_ICE.defaultBlockState();
                }
            }
            // null means the world block here is left unchanged.
            return null;
        }

        // Scattered lanterns in the rock around the cave, kept away from the seal.
        float light = CraterPiece.noise(wx, y * 11 + wz, 37);
        // Lanterns are twice as likely in the cavern shell as in the tunnel shell, and never
        // within 5 blocks of SEAL.
        if (light < (nearCavern ? 0.06 : 0.03) && sd > 5) return Blocks.SEA_LANTERN.defaultBlockState();
        return rock(x, y, z, wx, wz);
    }

    /**
     * A wedge centred on z = 4.5 whose half-width grows from 3 at x = 33 to 3 + 24 × 0.15 = 6.6 at
     * x = 57.
     */
    static boolean approach(double x, double z) {
        return x >= 33 && x <= 57 && Math.abs(z - 4.5) <= 3 + (x - 33) * 0.15;
    }

    /**
     * Fills packed ice downward beneath the hill and the entrance cut until it meets solid
     * terrain, so the structure does not float.
     */
    public static void foundation(LevelAccessor level, BlockPos c, BoundingBox within) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = within.minX(); x <= within.maxX(); x++)
        for (int z = within.minZ(); z <= within.maxZ(); z++) {
            // Adding 0.5 matches at()'s block-centre coordinates, so the hill outline lines up.
            // The radius is one block less than the hill's.
            double dx = x - c.getX() + 0.5, dz = z - c.getZ() + 0.5;
            double hr = 30 * (0.86 + 0.14 * Math.sin(Math.atan2(dz, dx) * 3 + 0.4))
                    + (RealmNoise.fbm(x, z, 9, 2, 38) - 0.5) * 6 - 1;
            boolean hill = dx*dx + dz*dz <= hr*hr;
            // The cut also covers the strip x 26..34, joining the tunnel start to the approach.
            boolean cut = approach(dx, dz) || (dx >= 26 && dx <= 34 && Math.abs(dz - 4.5) <= 4.5);
            if (!hill && !cut) continue;
            // Scans down from 3 blocks below the centre under the hill, or 2 under the cut, for at
            // most about 21 blocks. It stops at the first block at() fills or at any solid, dry,
            // non-replaceable block.
            for (int y = c.getY() - (hill ? 3 : 2); y > c.getY() - 24 && y >= within.minY(); y--) {
                if (at(x - c.getX(), y - c.getY(), z - c.getZ(), x, z) != null) break;
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                if (!s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()) break;
                // Flag 2 sends the change to clients.
                level.setBlock(p, Blocks.PACKED_ICE.defaultBlockState(), 2);
            }
        }
    }

    /** Regenerates the whole cave in place, loading the chunks it covers first. */
    public static void rebuild(ServerLevel level, BlockPos c) {
        BoundingBox b = box(c);
        // Chunk coordinates are block coordinates shifted right by 4; loading each chunk first
        // keeps setBlock from landing in an unloaded chunk.
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++)
        for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) level.getChunk(cx, cz);
        var p = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++)
        for (int z = b.minZ(); z <= b.maxZ(); z++)
        for (int y = b.minY(); y <= b.maxY(); y++) {
            BlockState s = at(x - c.getX(), y - c.getY(), z - c.getZ(), x, z);
            // Block states are shared instances, so != compares states. Flag 18 is 2 | 16: update
            // clients and skip neighbour shape updates. Null positions are left alone.
            if (s != null && level.getBlockState(p.set(x, y, z)) != s) level.setBlock(p, s, 18);
        }
    }
}
