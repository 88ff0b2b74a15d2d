package com.melmelix.ability.stone.space.client;

import com.melmelix.ability.stone.space.GravityWellEntity;
import com.melmelix.ability.stone.space.MiniPortalEntity;
import com.melmelix.ability.stone.space.SpaceCageEntity;
import com.melmelix.client.LowPerf;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side particle effects for the SPACE stone's portal, gravity well and
 * cage. Particle counts go through {@link LowPerf}.
 */
public final class SpaceFx {

    private SpaceFx() {}

    static final int BLUE  = 0x3F8CFF;
    static final int PALE  = 0xBFE6FF;
    static final int DEEP  = 0x123A8C;

    /**
     * Turns an RGB int into a dust colour, shifted by the SPACE stone's
     * colour settings.
     */
    static Vector3f col(int rgb) {
        float[] c = StoneColours.shift(
                GemType.SPACE,
                new float[] {(rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f});
        return new Vector3f(c[0], c[1], c[2]);
    }

    // ----- the portal --------------------------------------------------------

    /**
     * Sparks for the mini portal. Without a hit they form a ring around the
     * portal, perpendicular to its look direction; on a hit they burst at the
     * far end, along with a crit particle unless low-performance mode is on.
     */
    public static void portalSparks(MiniPortalEntity e, boolean leaving) {
        Level level = e.level();
        RandomSource r = level.random;
        Vec3 look = Vec3.directionFromRotation(e.getXRot(), e.getYRot());
        Vec3 across = look.cross(new Vec3(0, 1, 0));
        // When the look is nearly straight up or down the cross product with world up vanishes, so
        // a fixed x axis stands in to keep the ring from collapsing to a point.
        across = across.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : across.normalize();
        // Unit vector perpendicular to both look and across, so across and up span the portal's
        // face.
        Vec3 up = across.cross(look).normalize();
        // Count is scaled by LowPerf; with 0 the loop draws nothing, but the crit spark still
        // follows on a hit.
        int n = LowPerf.particles(leaving ? 8 : 10);
        DustParticleOptions blue = new DustParticleOptions(col(leaving ? PALE : BLUE), leaving ? 0.7f : 0.6f);
        for (int i = 0; i < n; i++) {
            // One full turn (2π) in radians, so sparks land anywhere on the ring.
            double a = r.nextDouble() * Mth.TWO_PI;
            // Ring radius of 0.45 blocks, computed every pass even though only the non-leaving
            // branch places a particle there.
            Vec3 ring = e.position()
                    .add(across.scale(Math.cos(a) * 0.45))
                    .add(up.scale(Math.sin(a) * 0.45));
            if (leaving) {
                // Sparks at the far end of the portal, drifting along the look
                // direction with a little sideways scatter
                Vec3 at = e.position().add(look.scale(e.reach()));
                // Forward drift of 0.05 per tick, plus up to ±0.1 of scatter on each face axis.
                Vec3 v = look.scale(0.05)
                        .add(across.scale((r.nextDouble() - 0.5) * 0.2))
                        .add(up.scale((r.nextDouble() - 0.5) * 0.2));
                level.addParticle(blue, at.x, at.y, at.z, v.x, v.y, v.z);
            } else {
                level.addParticle(blue, ring.x, ring.y, ring.z, 0, 0, 0);
            }
        }
        if (leaving) {
            Vec3 at = e.position().add(look.scale(e.reach()));
            if (!LowPerf.on()) {
                level.addParticle(ParticleTypes.CRIT,
                        at.x, at.y, at.z, look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
            }
        }
    }

    // ----- the gravity well -------------------------------------------------

    /**
     * For the first 40 ticks particles swirl inward toward the well; on tick
     * 40 a ring of dust bursts outward with an explosion particle.
     */
    public static void wellTick(GravityWellEntity e) {
        Level level = e.level();
        RandomSource r = level.random;
        float rad = e.radius();
        int age = e.tickCount;
        // Ticks 0 to 39 swirl, tick 40 bursts, and after that nothing is drawn, so the effect
        // depends on tickCount passing 40 exactly once.
        if (age < 40) {
            int n = LowPerf.particles(5);
            for (int i = 0; i < n; i++) {
                // Falling implodes; it does not erupt
                float a = r.nextFloat() * Mth.TWO_PI;
                // Spawn distance runs from 1.5 out to the radius; a radius below 1.5 makes the
                // span negative and puts particles inside 1.5.
                float d = 1.5f + r.nextFloat() * (rad - 1.5f);
                double x = e.getX() + Mth.cos(a) * d;
                double z = e.getZ() + Mth.sin(a) * d;
                double y = e.getY() + (r.nextFloat() - 0.5f) * d * 0.5f;
                // Pull toward the centre at 9% of the offset per tick, so farther particles move
                // faster.
                Vec3 in = new Vec3(e.getX() - x, e.getY() - y, e.getZ() - z).scale(0.09);
                // The perpendicular (-dz, dx) in the horizontal plane gives a counter-rotating
                // swirl of fixed speed 0.12.
                Vec3 swirl = new Vec3(-(z - e.getZ()), 0, x - e.getX()).normalize().scale(0.12);
                // Every third particle is a reverse portal; the rest alternate between the two
                // blue shades.
                if (i % 3 == 0) {
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, x, y, z, in.x + swirl.x, in.y, in.z + swirl.z);
                } else {
                    DustParticleOptions dark = new DustParticleOptions(col(i % 2 == 0 ? BLUE : DEEP), 1.1f);
                    level.addParticle(dark, x, y, z, in.x + swirl.x, in.y, in.z + swirl.z);
                }
            }
        } else if (age == 40) {
            int n = LowPerf.particles(48);
            DustParticleOptions burst = new DustParticleOptions(col(PALE), 1.4f);
            for (int i = 0; i < n; i++) {
                // Angles spread evenly, so n = 48 gives one particle every 7.5 degrees.
                float a = i * Mth.TWO_PI / n;
                double s = 0.9 + r.nextDouble() * 0.4;
                level.addParticle(burst, e.getX(), e.getY(), e.getZ(),
                        Mth.cos(a) * s, (r.nextDouble() - 0.3) * 0.2, Mth.sin(a) * s);
            }
            level.addParticle(ParticleTypes.EXPLOSION, e.getX(), e.getY(), e.getZ(), 0, 0, 0);
        }
    }

    // ----- the cage ------------------------------------------------------

    /**
     * A faint shimmer on the cage's side walls, thinned to every twelfth tick
     * in low-performance mode.
     */
    public static void cageShimmer(SpaceCageEntity e) {
        // With low-performance mode on, only ticks divisible by 12 draw.
        if (LowPerf.on() && e.tickCount % 12 != 0) { return; }
        Level level = e.level();
        RandomSource r = level.random;
        float hw = e.width() / 2f;
        DustParticleOptions faint = new DustParticleOptions(col(PALE), 0.6f);
        for (int i = 0; i < 2; i++) {
            // A random point on one of the four side faces
            boolean xFace = r.nextBoolean();
            // s pins the point to one wall at ±half width; t slides along that wall.
            double s = (r.nextBoolean() ? 1 : -1) * hw;
            double t = (r.nextDouble() * 2 - 1) * hw;
            double x = e.getX() + (xFace ? s : t);
            double z = e.getZ() + (xFace ? t : s);
            double y = e.getY() + r.nextDouble() * e.height();
            level.addParticle(faint, x, y, z, 0, 0.02, 0);
        }
    }
}
