package com.melmelix.space.site;

import com.melmelix.space.SpaceSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Where Asgard sits on the space host, and the registry of gravity zones that,
 * together with Asgard, decide where free flight is possible.
 */
public final class SpaceSites {

    private SpaceSites() {}

    // ---- asgard ---------------------------------------------------------------

    /** The key of the old asgard dimension; {@link #resolve} maps it to the space host. */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> ASGARD_LEGACY =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                    com.melmelix.MelmeLixMod.id("asgard"));

    public static final double ASGARD_X = 0.0;
    public static final double ASGARD_Z = 0.0;
    /** Radius of Asgard's column around its centre. */
    public static final double ASGARD_R = 3360;
    /** Vertical extent of Asgard's box. */
    public static final double ASGARD_BOTTOM = -128;
    public static final double ASGARD_TOP = 1024;
    /** Distance outside the box over which {@link #asgardNearness} falls to 0. */
    public static final double ASGARD_FADE = 9000;
    /** Asgard's landing height. */
    public static final double ASGARD_Y = 260.0;

    public static boolean isHost(Level level) {
        return level != null && level.dimension() == SpaceSystem.SPACE;
    }

    /** Inside Asgard's column, between its bottom and top. */
    public static boolean inAsgardBox(double x, double y, double z) {
        double dx = x - ASGARD_X, dz = z - ASGARD_Z;
        return y >= ASGARD_BOTTOM && y <= ASGARD_TOP
                && dx * dx + dz * dz <= ASGARD_R * ASGARD_R;
    }

    /** Inside Asgard's column at any height. */
    public static boolean inAsgardColumn(double x, double z) {
        double dx = x - ASGARD_X, dz = z - ASGARD_Z;
        return dx * dx + dz * dz <= ASGARD_R * ASGARD_R;
    }

    public static boolean inAsgard(Level level, double x, double y, double z) {
        return isHost(level) && inAsgardBox(x, y, z);
    }

    public static boolean inAsgard(Level level, Vec3 p) {
        return p != null && inAsgard(level, p.x, p.y, p.z);
    }

    public static boolean inAsgard(Level level, BlockPos p) {
        // The centre of the block is tested, so a block counts as inside only if its middle is
        // inside.
        return p != null && inAsgard(level, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }

    public static boolean inAsgard(Entity e) {
        return e != null && inAsgard(e.level(), e.getX(), e.getY(), e.getZ());
    }

    public static boolean inSite(Level level, double x, double y, double z) {
        return inAsgard(level, x, y, z);
    }

    // ---- the registry ---------------------------------------------------------

    public interface GravityZone {
        boolean weighs(double x, double y, double z);
    }

    /**
     * This is a copy-on-write list, so zones can be added while another thread is iterating over
     * it.
     */
    public static final java.util.List<GravityZone> GRAVITY = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static boolean weighted(double x, double y, double z) {
        // The zones are checked in order, and the first one that reports weight ends the search.
        for (GravityZone g : GRAVITY) if (g.weighs(x, y, z)) return true;
        return false;
    }

    /**
     * Free flight: on the space host, outside Asgard's box and outside every
     * gravity zone.
     */
    public static boolean open(Level level, double x, double y, double z) {
        // Free flight requires all three things at once: being on the host, being outside Asgard's
        // box, and being outside every gravity zone.
        return isHost(level) && !inAsgardBox(x, y, z) && !weighted(x, y, z);
    }

    public static boolean open(Level level, Vec3 p) {
        return p != null && open(level, p.x, p.y, p.z);
    }

    public static boolean open(Entity e) {
        return e != null && open(e.level(), e.getX(), e.getY(), e.getZ());
    }

    public static ServerLevel asgard(net.minecraft.server.MinecraftServer server) {
        // Asgard now lives in the space host, so this returns the space level, or null if there is
        // no server.
        return server == null ? null : server.getLevel(SpaceSystem.SPACE);
    }

    /** Closeness to Asgard: 1 inside its box, easing smoothly down to 0 at
     *  {@link #ASGARD_FADE} beyond it. */
    public static double asgardNearness(double x, double y, double z) {
        double dx = x - ASGARD_X, dz = z - ASGARD_Z;
        // This is the horizontal distance outside the column, which is 0 anywhere inside it.
        double out = Math.max(0, Math.sqrt(dx * dx + dz * dz) - ASGARD_R);
        // This is the vertical distance outside the box, whether above the top or below the
        // bottom.
        double up = y > ASGARD_TOP ? y - ASGARD_TOP : y < ASGARD_BOTTOM ? ASGARD_BOTTOM - y : 0;
        // Both overhangs are combined into a straight-line distance and scaled by the fade length.
        // For example, 4500 blocks out gives d = 0.5 and a nearness of 0.5.
        double d = Math.sqrt(out * out + up * up) / ASGARD_FADE;
        if (d >= 1) return 0;
        double s = 1 - d;
        // This is the smoothstep curve: 0 at d = 1, 1 at the edge of the box, and flat at both
        // ends.
        return s * s * (3 - 2 * s); // smoothstep: 0 at d=1, 1 at the disc, flat at both ends
    }

    /** Maps the old asgard dimension to the space host; other keys pass through. */
    public static net.minecraft.resources.ResourceKey<Level> resolve(
            net.minecraft.resources.ResourceKey<Level> key) {
        return ASGARD_LEGACY.equals(key) ? SpaceSystem.SPACE : key;
    }

    /** Whether the key is the old asgard dimension's. */
    public static boolean isAsgardKey(net.minecraft.resources.ResourceKey<Level> key) {
        return ASGARD_LEGACY.equals(key);
    }
}
