package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Portal's trace: a pixel ring drawn around a centre over the given
 * number of ticks, its radius growing from R0 to R1 as a glowing head sweeps
 * one full turn.
 */
final class PortalTraceFx extends ArtsFx.Effect {

    // pixel size and the ring radius at start and end of the trace
    static final float PX = 0.0625F;
    public static final float R0 = 0.55F;
    public static final float R1 = 0.90F;

    private final Vec3 centre;
    private final float yaw;
    private final int ticks;
    private final long seed;

    PortalTraceFx(int caster, float born, Vec3 centre, float yaw, int ticks, long seed) {
        super(caster, born);
        this.centre = centre;
        this.yaw = yaw;
        // A floor of 1 keeps the divisions by ticks in progress and draw finite.
        this.ticks = Math.max(1, ticks);
        this.seed = seed;
    }

    /** A cancelled trace dissolves into a quick burst. */
    void disperse() {
        ArtsFx.burst(centre, 12, 0.16F, 0.10F, 0);
        dead = true;
    }

    /** Trace progress in [0, 1]: elapsed fraction of the ticks, eased by a 0.9 power. */
    private float progress(float now) {
        // A power of 0.9 makes early progress run slightly ahead of linear: a 0.5 fraction gives
        // about 0.54.
        return (float) Math.pow(Mth.clamp((now - born) / ticks, 0.0F, 1.0F), 0.9);
    }

    /** The ring plane basis: horizontal across the yaw, and up. @return {across, up} */
    private Vector3f[] axes() {
        float r = yaw * ((float) Math.PI / 180F);
        // Horizontal unit vector fixed by yaw in degrees; the ring stands vertical, spanned by
        // this vector and world up.
        Vector3f across = new Vector3f(-Mth.cos(r), 0.0F, -Mth.sin(r));
        return new Vector3f[]{across, new Vector3f(0.0F, 1.0F, 0.0F)};
    }

    /** The tip of the trace: starts at the top of the ring and sweeps one turn as progress goes 0 to 1. */
    private Vec3 head(float now) {
        float p = progress(now);
        float rad = Mth.lerp(p, R0, R1);
        // Angle falls from π/2 to -3π/2, so the head starts at the top and ends back there.
        float th = ((float) Math.PI / 2F) - 2F * (float) Math.PI * p; // from 90° down through one full turn
        Vector3f[] ax = axes();
        return centre.add(ax[0].x * Mth.cos(th) * rad, Mth.sin(th) * rad,
                ax[0].z * Mth.cos(th) * rad);
    }

    @Override
    void tick(float now) {
        float t = now - born;
        // Stays alive 8 ticks past completion, which covers the six-tick fade in draw.
        if (t > ticks + 8) {
            dead = true;
            return;
        }
        // sparks fly off the head while the trace is still being drawn
        if (t <= ticks) {
            float p = progress(now);
            float th = ((float) Math.PI / 2F) - 2F * (float) Math.PI * p;
            Vector3f[] ax = axes();
            // tangent of the ring at the head
            Vec3 tan = new Vec3(ax[0].x * Mth.sin(th), -Mth.cos(th), ax[0].z * Mth.sin(th));
            Vec3 h = head(now);
            int n = LowPerf.on() ? 1 : 3;
            for (int i = 0; i < n; i++) {
                Vec3 v = tan.scale(-0.03 - ArtsFx.rng().nextFloat() * 0.07)
                        .add(ArtsFx.rng().nextGaussian() * 0.025, ArtsFx.rng().nextGaussian() * 0.025 + 0.02,
                                ArtsFx.rng().nextGaussian() * 0.025);
                ArtsFx.Spark s = ArtsFx.spark(h, v, 12 + ArtsFx.rng().nextInt(12), 0.035F + ArtsFx.rng().nextFloat() * 0.02F, 5);
                s.grav = 0.02F;
                s.drag = 0.96F;
                s.heat = 0.8F;
                s.bounce = true;
            }
        }
    }

    @Override
    Vec3 at() {
        return centre;
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        float t = now - born;
        float p = progress(now);
        // fades out over six ticks once the trace is complete
        float fade = 1.0F - ArtsDraw.smooth((t - ticks) / 6.0F);
        if (fade <= 0.01F)
            return;
        Vector3f[] ax = axes();
        Vector3f o = c.rel(centre);
        float rad = Mth.lerp(p, R0, R1);
        // the ring itself: only the part already swept is drawn, brightest
        // just behind the head, with random flickering pixels
        float rpx = rad / PX;
        float cad = ArtsDraw.cadence(now);
        ArtsDraw.pixelRing(c.pixels(), c, o, ax[0], ax[1], PX,
                rpx - R0, rpx + R0, 1.0F, 1.0F, fade, (i, j, rr, a) -> {
                    // Maps the pixel angle a into a clockwise sweep from the top in [0, 2π),
                    // matching head's direction; the double modulo keeps negative values in range.
                    float ah = (((float) Math.PI / 2F - a) % ((float) Math.PI * 2F)
                            + (float) Math.PI * 2F) % ((float) Math.PI * 2F);
                    float s = ah / ((float) Math.PI * 2F);
                    // Pixels not yet swept are culled by returning a negative value.
                    if (s > p) return -1.0F;
                    float behind = (p - s) * 2F * (float) Math.PI * rad; // blocks from head
                    // Flicker reseeds every two cadence steps, so about 10% of pixels flash to
                    // full each time.
                    float flick = ArtsDraw.hash(seed + (long) (cad * 0.5F), i * 131 + j);
                    if (flick > 0.90F) return 1.0F;
                    return behind < 0.15F ? 1.0F : behind < 0.45F ? 0.86F
                            : Math.max(0.42F, 0.7F - behind * 0.08F) + flick * 0.15F;
                });
        ArtsDraw.Shower trail = new ArtsDraw.Shower();
        trail.count = 150;
        trail.a0 = (float) Math.PI / 2F;
        trail.sweep = 2F * (float) Math.PI * p;
        // head flare limited to the arc swept so far
        trail.headOnly = Math.min(0.5F, 2F * (float) Math.PI * p);
        trail.toss = -1.0F;
        trail.speed = 0.06F;
        trail.speedVar = 0.20F;
        trail.out = 0.09F;
        trail.depth = 0.05F;
        trail.life = 4.0F;
        trail.lifeVar = 7.0F;
        trail.k = t <= ticks ? 1.0F : fade;
        ArtsDraw.shower(c.pixels(), c, o, ax[0], ax[1], rad, 1.0F, seed ^ 0x7A11L, now, trail);
        // a shower over the swept arc whose count grows linearly with progress (60 to 300)
        if (p > 0.04F) {
            ArtsDraw.Shower arc = new ArtsDraw.Shower();
            // At p 0.5 the count is 180; at completion it is 300.
            arc.count = (int) (60.0F + 240.0F * p);
            arc.a0 = (float) Math.PI / 2F;
            arc.sweep = 2F * (float) Math.PI * p;
            arc.speed = 0.04F + 0.06F * p;
            arc.speedVar = 0.10F + 0.10F * p;
            arc.out = 0.05F;
            arc.life = 4.0F;
            arc.lifeVar = 6.0F;
            arc.k = fade * (0.55F + 0.45F * p);
            ArtsDraw.shower(c.pixels(), c, o, ax[0], ax[1], rad, 1.0F, seed, now, arc);
        }
        // the head: needles, a soft gold glow and a hot spark sprite
        if (t <= ticks + 1) {
            Vector3f h = c.rel(head(now));
            ArtsDraw.needles(c.pixels(), c, h, 16, 0.03F, 0.34F,
                    seed + (long) cad * 31L, 0.014F, 1.0F, 1.0F);
            ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, h, 0.42F, 0, 1, 0.0F,
                    ArtsDraw.col(ArtsDraw.GOLD, 0.55F));
            ArtsDraw.sprite(c.glow(ArtsDraw.SPARKS), c, h, 0.07F, 3, 8, 0.0F,
                    ArtsDraw.col(ArtsDraw.HOT, 1.0F));
        }
    }
}
