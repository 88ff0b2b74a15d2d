package com.melmelix.ironman.bench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * World transform of a bench's working plane: origin + yaw about +Y + tilt about local X,
 * with the plane's half extents and a camera pose (eye, look, fov) in local space.
 */
public record BenchFrame(Vec3 origin, float yaw, float tilt, float halfX, float halfZ,
                         Vec3 eye, Vec3 look, float fov) {

    /**
     * The table frame one block above the bench block, turned by the given yaw.
     * @param centreRight offset of the centre along the yaw's right-hand direction;
     *                    0 = centred on the block.
     */
    public static BenchFrame table(BlockPos main, float yawDeg, double centreRight, float halfX, float halfZ) {
        // The origin is the top face centre of the bench block.
        Vec3 o = new Vec3(main.getX() + 0.5, main.getY() + 1, main.getZ() + 0.5);
        double a = Math.toRadians(yawDeg);
        // Moves along the yaw's local +X: at yaw 0 that is world +X, at yaw 90 it is world -Z.
        o = o.add(Math.cos(a) * centreRight, 0, -Math.sin(a) * centreRight);
        // Frames with halfX above 0.75 get a higher, left-shifted eye and a wider field of view.
        boolean wide = halfX > 0.75f;
        Vec3 eye = new Vec3(wide ? -0.17 : 0, wide ? 0.86 : 0.8, halfZ + 0.02);
        Vec3 look = new Vec3(wide ? -0.17 : 0, 0, -0.05);
        return new BenchFrame(o, yawDeg, 0, halfX, halfZ, eye, look, wide ? 58f : 54f);
    }

    /** Tilt about local X, then yaw about +Y. */
    public Vec3 dirToWorld(double x, double y, double z) {
        double t = Math.toRadians(tilt);
        // A rotation about local X by the tilt angle, applied before the yaw.
        double y1 = y * Math.cos(t) - z * Math.sin(t);
        double z1 = y * Math.sin(t) + z * Math.cos(t);
        double a = Math.toRadians(yaw);
        return new Vec3(x * Math.cos(a) + z1 * Math.sin(a), y1,
                -x * Math.sin(a) + z1 * Math.cos(a));
    }

    /** Local → world position. */
    public Vec3 toWorld(double x, double y, double z) { return origin.add(dirToWorld(x, y, z)); }
    public Vec3 toWorld(Vec3 p) { return toWorld(p.x, p.y, p.z); }

    /** World → local direction; positions first drop the origin. */
    public Vec3 dirToLocal(Vec3 d) {
        double a = Math.toRadians(yaw);
        // The inverse of dirToWorld: first undo the yaw, then undo the tilt.
        double x = d.x * Math.cos(a) - d.z * Math.sin(a);
        double z1 = d.x * Math.sin(a) + d.z * Math.cos(a);
        double t = Math.toRadians(tilt);
        return new Vec3(x, d.y * Math.cos(t) + z1 * Math.sin(t),
                -d.y * Math.sin(t) + z1 * Math.cos(t));
    }
    /**
     * Taking away the origin first makes toLocal undo toWorld for points.
     */
    public Vec3 toLocal(Vec3 world) { return dirToLocal(world.subtract(origin)); }
}
