package com.melmelix.mischief.nyc;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.nyc.plan.NycGrid;
import com.melmelix.mischief.nyc.plan.NycPlan;
import com.melmelix.mischief.nyc.plan.NycTower;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The fixed city anchor. Holds the local<->world translation, the region and
 * canvas tests, the spawn and landmark positions, and the block lookup for
 * the city's footprint, with an optional {@link Surroundings} source that
 * answers for chunks outside it.
 */
public final class NycCity {
    private NycCity() {}

    /** World origin of the city's local grid; multiples of 16 so chunk grids align. */
    public static final int X0 = 600000, Z_BASE = -600000;
    /**
     * Z0 equals Z_BASE minus twice VERSION_PITCH (-600000 - 32768), and REGION is half the pitch,
     * 8192.
     */
    public static final int VERSION_PITCH = 16384, Z0 = -632768;
    public static final int REGION = VERSION_PITCH / 2;
    public static boolean region(double x, double z) {
        // The x test is symmetric around X0, but z is bounded only above by Z_BASE + REGION and
        // below by a fixed floor, so the region spans many pitch steps southward of the canvas.
        return Math.abs(x - X0) <= REGION && z <= Z_BASE + REGION && z >= -1656768.0;
    }
    public static boolean here(Entity e) {
        return e != null && Kolkata.isLevel(e.level()) && region(e.getX(), e.getZ());
    }
    public static boolean here(Level level, double x, double z) {
        return Kolkata.isLevel(level) && region(x, z);
    }

    /** Whether (x, z) lies on the city's canvas (local x -676..319, z -490..546). */
    public static boolean inSet(double x, double z) {
        double lx = x - X0, lz = z - Z0;
        // Upper bounds are exclusive here (local x below 320, z below 547) so fractional
        // coordinates up to the last block's far edge stay inside.
        return lx >= -676 && lx < 320
                && lz >= -490 && lz < 547;
    }

    /** World-space canvas origin (local 0,0). */
    public static BlockPos origin() { return new BlockPos(X0, 64, Z0); }

    /** World-space bounds of the canvas. */
    public static AABB bounds() {
        // Y spans 44 to 319; the max corner is one past the last canvas block.
        return new AABB(X0 - 676, 44, Z0 - 490,
                X0 + 320, 319, Z0 + 547);
    }

    /** The spawn point (local (-11.5, 73.5), world Y 64.5). */
    public static Vec3 spawnPoint() { return world(-11.5, 64.5, 73.5); }
    public static float spawnYaw() { return 180f; }

    /** World position of a named notable place (NycGrid.landmarks keys). */
    public static Vec3 landmark(String name) {
        double[] p = LANDMARKS.get(name);
        // Returns null for unknown names; callers must check.
        return p == null ? null : world(p[0], p[1], p[2]);
    }

    /** Avenue × street crossing waypoints in world space. */
    public static List<Vec3> streetWaypoints() {
        List<Vec3> out = new ArrayList<>();
        for (int[] st : NycGrid.STREETS)
            for (int[] av : NycGrid.AVENUES)
                if (NycGrid.crosses(av, st))
                    out.add(world(av[0] + 0.5, 64.0, st[0] + 0.5));
        return Collections.unmodifiableList(out);
    }

    /** The reserved tower cell in world space (see {@link NycGrid#RESERVED}). */
    public static AABB reservedTowerSite() {
        int[] r = NycGrid.RESERVED;
        return new AABB(X0 + r[0], 64.0, Z0 + r[1],
                X0 + r[2] + 1, 319.0, Z0 + r[3] + 1);
    }

    /** The tower arena in world space. */
    public static AABB towerArena() {
        int[] a = NycTower.ARENA;
        return new AABB(X0 + a[0], a[1], Z0 + a[2],
                X0 + a[3] + 1, a[4] + 1, Z0 + a[5] + 1);
    }

    /** World position of the particle accelerator. */
    public static BlockPos acceleratorPos() {
        return worldPos(31, 277, 33);
    }

    public static Vec3 world(double lx, double y, double lz) {
        return new Vec3(X0 + lx, y, Z0 + lz);
    }
    public static BlockPos worldPos(int lx, int y, int lz) {
        return new BlockPos(X0 + lx, y, Z0 + lz);
    }

    /** Install the surrounding-terrain source. */
    public static void setSurroundings(Surroundings s) { surroundings = s; }

    /** True if the 16x16 chunk touches the canvas or is covered by surroundings. */
    public static boolean touches(int chunkX, int chunkZ) {
        int x0 = chunkX * 16 - X0, z0 = chunkZ * 16 - Z0;
        // Chunk overlap test: x0..x0+15 must intersect local -676..319, same for z with -490..546;
        // bounds match inSet and at.
        if (x0 + 15 >= -676 && x0 <= 319
                && z0 + 15 >= -490 && z0 <= 546)
            return true;
        // Read once into a local because the field is volatile and may be replaced between the
        // null check and the call.
        Surroundings s = surroundings;
        return s != null && s.touches(chunkX, chunkZ);
    }

    /**
     * World state at (x,y,z): the city on its footprint, otherwise the
     * surroundings' answer, or {@code null} when no surroundings are set.
     */
    public static BlockState at(int x, int y, int z) {
        int lx = x - X0, lz = z - Z0;
        // Integer block coordinates, so the inclusive bounds cover the same blocks as inSet's
        // exclusive ones.
        if (lx >= -676 && lx <= 319
                && lz >= -490 && lz <= 546)
            return NycPalette.state(NycPlan.at(lx, y, lz));
        Surroundings s = surroundings;
        return s == null ? null : s.at(x, y, z);
    }

    /** Named landmark positions (local x/z, world y). */
    private static final Map<String, double[]> LANDMARKS = new LinkedHashMap<>();
    static {
        for (Map.Entry<String, double[]> e : NycGrid.landmarks().entrySet())
            LANDMARKS.put(e.getKey(), e.getValue());
    }

    /** Anything that fills chunks around the canvas. */
    public interface Surroundings {
        boolean touches(int chunkX, int chunkZ);
        BlockState at(int x, int y, int z);
    }
    /**
     * Volatile so a source installed on one thread is seen by world-generation threads.
     */
    private static volatile Surroundings surroundings;
}
