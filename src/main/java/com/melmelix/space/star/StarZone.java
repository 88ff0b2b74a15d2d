package com.melmelix.space.star;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.Galaxy;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Heat field around a sun.
 *
 * <ul>
 *   <li><b>Halo</b> — from {@link #HALO} beyond the atmosphere in to the
 *       atmosphere's rim, heat rises linearly from 0 to {@link #H_SHELL}.</li>
 *   <li><b>Atmosphere</b> — from the rim in to the body's half size, heat
 *       rises linearly from {@link #H_SHELL} to {@link #H_SURFACE}.</li>
 *   <li><b>Inside</b> — within the body's cube, measured in its rotated
 *       frame, heat rises from {@link #H_SURFACE} at the surface to 1 at the
 *       centre.</li>
 * </ul>
 */
public final class StarZone {
    private StarZone() {
    }

    /**
     * Width in blocks of the halo beyond the atmosphere, where heat falls from H_SHELL to 0.
     */
    public static final double HALO = 1200;

    /** A (server) point's verdict. {@code depth} 0 at the surface → 1 at the core. */
    public record Hit(SpaceSystem.Body star, double heat, double depth, boolean inside,
            double cube, Vec3 centre, double half) {
    }

    /**
     * Means no star: heat 0 and the largest cube distance, so callers see it as far outside any
     * body.
     */
    public static final Hit NONE = new Hit(null, 0, 0, false, Double.MAX_VALUE, Vec3.ZERO, 1);

    /** Heat at the atmosphere's rim and at the visible surface. */
    public static final double H_SHELL = 0.20, H_SURFACE = 0.55;

    public static Hit at(Vec3 pos, double t) {
        SpaceSystem.Body b = Galaxy.at(pos).star();
        if (b == null || !b.isSun() || b.hidden()
                || SpaceSystem.size(b) <= 0) return NONE;
        Vec3 c = SpaceSystem.position(b, t);
        Vec3 rel = pos.subtract(c);
        double r = rel.length();
        double atmo = SpaceSystem.atmosphere(b);
        // Beyond the halo's outer edge no field applies.
        if (r >= atmo + HALO) return NONE;
        double half = SpaceSystem.size(b) * 0.5;
        Quaternionf q = SpaceSystem.rotation(b, t);
        // Into the star's own rotated frame, centred on its core.
        Vector3f local = new Quaternionf(q).conjugate()
                .transform(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));
        // Normalised max-norm distance: 0 at the centre, 1 on the cube's surface.
        double cube = Math.max(Math.abs(local.x), Math.max(Math.abs(local.y), Math.abs(local.z))) / half;
        double depth = 0, heat;
        // The cube test uses the rotated box while the shell bands use the radial distance, so a
        // corner can lie outside the cube yet within half size of the centre.
        boolean inside = cube < 1;
        if (inside) {
            depth = 1 - cube;
            heat = H_SURFACE + (1 - H_SURFACE) * depth;
        } else if (r < atmo) {
            // The divisor is at least 1, so an atmosphere no larger than half the body cannot
            // divide by zero or a negative number.
            heat = H_SHELL + (H_SURFACE - H_SHELL) * Mth.clamp((atmo - r) / Math.max(1, atmo - half), 0, 1);
        } else {
            // Falls linearly from H_SHELL at the atmosphere's rim to 0 at HALO blocks beyond it;
            // 600 blocks out gives 0.10.
            heat = H_SHELL * Mth.clamp((atmo + HALO - r) / HALO, 0, 1);
        }
        return new Hit(b, heat, depth, inside, cube, c, half);
    }
}
