package com.melmelix.siege;

import com.melmelix.siege.plan.HallPlan;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.city.WakandaCity;
import com.melmelix.world.wakanda.city.gen.CityPlan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where the sieges stand, read off the generator's plan of the city at this
 * world's seed and cached until the seed or the dimension's offset changes.
 *
 * <ul>
 *   <li>the <b>hall</b>;</li>
 *   <li>the <b>plaza</b>;</li>
 *   <li>the <b>cordon</b>: 46 blocks out from the plaza toward the memorial.</li>
 * </ul>
 */
public final class SiegeSites
{
    private SiegeSites() {}

    /**
     * The hall, the plaza and the memorial, each as world X, ground height
     * and world Z.
     */
    public record Sites(int hallX, int hallG, int hallZ,
                        int plazaX, int plazaG, int plazaZ,
                        int memX, int memG, int memZ)
    {
        /** The cordon's X and Z, followed by the unit direction from the plaza toward the memorial. */
        public double[] cordonXZ()
        {
            // Offsets share the same dimension offset, so they are taken between world positions
            // unchanged.
            double dx = memX - plazaX;
            double dz = memZ - plazaZ;
            // Clamping the length to at least 1 keeps a plaza that coincides with the memorial
            // from dividing by zero; the direction is then (0, 0) and the cordon sits on the
            // plaza.
            var len = Math.max(1.0, Math.hypot(dx, dz));
            // Example: plaza (0, 0), memorial (30, 40) gives length 50, cordon (27.6, 36.8),
            // direction (0.6, 0.8).
            return new double[]{plazaX + dx / len * 46.0, plazaZ + dz / len * 46.0, dx / len, dz / len};
        }
    }

    /** The seed the cached sites were read for. */
    private static volatile long cachedSeed;
    /** The dimension's offset the cached sites were read for. */
    private static volatile int cachedDx;
    /**
     * The four cache fields are read and written only while holding the class lock in
     * {@link #of}, so the check never sees sites from one key next to offsets from another.
     */
    private static volatile int cachedDz;
    private static volatile Sites cached;

    /** The surface level, or {@code null} when there is none or it is not the surface. */
    public static ServerLevel wakanda(MinecraftServer server)
    {
        var o = WakandaPlace.surface(server);
        return o != null && WakandaPlace.isSurface(o) ? o : null;
    }

    /** The sites for this level, read once per seed and offset. */
    public static synchronized Sites of(ServerLevel level)
    {
        var seed = level.getSeed();
        // Sites are in world coordinates: plan coordinates plus the dimension's offset.
        var ddx = WakandaPlace.dx(level);
        var ddz = WakandaPlace.dz(level);
        var s = cached;
        // A hit needs the seed and both offsets to match; a level with a different offset rebuilds
        // and replaces the single cached entry.
        if (s != null && cachedSeed == seed && cachedDx == ddx && cachedDz == ddz) return s;
        var plan = WakandaCity.plan(WakandaMap.get(seed));
        var hall = plan.zone(CityPlan.ZoneKind.HALL);
        var plaza = plan.zone(CityPlan.ZoneKind.PLAZA);
        var mem = plan.zone(CityPlan.ZoneKind.MEMORIAL);
        // Zone centres are doubles and are rounded to whole blocks before the ground height is
        // looked up.
        var hx = (int) Math.round(hall.x());
        var hz = (int) Math.round(hall.z());
        var px = (int) Math.round(plaza.x());
        var pz = (int) Math.round(plaza.z());
        var mx = (int) Math.round(mem.x());
        var mz = (int) Math.round(mem.z());
        // Ground heights come from the plan at plan coordinates; only X and Z get the offset.
        s = new Sites(
                hx + ddx, plan.groundY(hx, hz),
                hz + ddz, px + ddx,
                plan.groundY(px, pz), pz + ddz,
                mx + ddx, plan.groundY(mx, mz),
                mz + ddz);
        cachedDx = ddx;
        cachedDz = ddz;
        // The sites are published before the seed is stored.
        cached = s;
        cachedSeed = seed;
        return s;
    }

    /** The hall's block. */
    public static BlockPos hall(ServerLevel level)
    {
        var s = of(level);
        return new BlockPos(s.hallX, s.hallG, s.hallZ);
    }

    /** The plaza's block. */
    public static BlockPos plaza(ServerLevel level)
    {
        var s = of(level);
        return new BlockPos(s.plazaX, s.plazaG, s.plazaZ);
    }

    public static Vec3 jetPad(ServerLevel level)
    {
        return Aftermath.pad(level);
    }

    /** The yaw from the jet's pad toward the plaza. */
    public static float jetYaw(ServerLevel level)
    {
        var s = of(level);
        var pad = jetPad(level);
        // atan2 gives the angle from +X; subtracting 90 turns it into Minecraft's yaw, where 0
        // faces +Z.
        return (float) (Math.toDegrees(Math.atan2(s.plazaZ - pad.z, s.plazaX - pad.x)) - 90.0);
    }

    /** A point given relative to the hall. */
    public static Vec3 hallSpot(ServerLevel level, double[] frame)
    {
        var s = of(level);
        // frame holds X, Y and Z offsets from the hall block and must have at least three entries.
        return new Vec3(s.hallX + frame[0], s.hallG + frame[1], s.hallZ + frame[2]);
    }

    public static BlockPos altar(ServerLevel level)
    {
        var s = of(level);
        return new BlockPos(s.hallX + HallPlan.ALTAR[0], s.hallG + HallPlan.ALTAR[1], s.hallZ + HallPlan.ALTAR[2]);
    }

    /** Whether a point lies inside the hall's box. */
    public static boolean inHall(ServerLevel level, Vec3 at)
    {
        var s = of(level);
        // Measured from the hall block's centre: 26 blocks either way on X, 14 on Z, and heights
        // strictly between ground minus 10 and ground plus 21.
        return Math.abs(at.x - s.hallX - 0.5) < 26.0 && Math.abs(at.z - s.hallZ - 0.5) < 14.0 && at.y > s.hallG - 9 - 1
                && at.y < s.hallG + 21;
    }

    public static Vec3 cordon(ServerLevel level)
    {
        var c = of(level).cordonXZ();
        return new Vec3(c[0], surfaceOrPlan(level, c[0], c[1]), c[1]);
    }

    /** The live surface where the chunk is loaded, else the map's base height. */
    public static double surfaceOrPlan(ServerLevel level, double x, double z)
    {
        var bx = (int) Math.floor(x);
        var bz = (int) Math.floor(z);
        // Checking hasChunk first keeps the heightmap lookup from loading or generating the chunk.
        if (level.getChunkSource().hasChunk(bx >> 4, bz >> 4)) return surface(level, x, z);
        // The map is in plan coordinates, so the offset is taken off; the +1 gives the first block
        // above the base, matching what the heightmap returns.
        return Wakanda.map(level)
                .baseHeightPeek(bx - WakandaPlace.dx(level), bz - WakandaPlace.dz(level)) + 1;
    }

    public static double surface(ServerLevel level, double x, double z)
    {
        // Returns the first free height above the highest motion-blocking block, ignoring leaves.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
    }
}
