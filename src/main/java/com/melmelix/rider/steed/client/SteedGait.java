package com.melmelix.rider.steed.client;

import com.melmelix.rider.steed.HellfireSteedEntity;

import net.minecraft.util.Mth;

/**
 * Gait values of a steed for one frame, shared by {@link HellfireSteedModel},
 * {@link HellfireSteedRenderer} and {@link SteedClient}: stride phase and speed, gallop blend,
 * body lift, pitch, post and roll, rearing, wall run and the jump phases. Client-side only.
 */
public final class SteedGait {

    /** Stride phase, walk speed, gallop blend, body lift (blocks, up positive), body pitch (radians),
     *  trot post, roll, rearing and wall run. */
    public float phase, amt, gallop, lift, pitch, post, roll, rear, wall;
    /** Jump phases: gathering, pushing off and airborne. */
    public float gather, push, air;
    /** Jump rise (positive going up, negative coming down) and landing. */
    public float rise, land;

    private SteedGait() {
    }

    private static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    public static SteedGait of(HellfireSteedEntity e, float pt) {
        SteedGait g = new SteedGait();
        g.amt = Mth.clamp(e.walkAnimation.speed(pt), 0f, 1f);
        // The stride phase scales the walk position by 0.8, the same factor the renderer uses.
        float beat = e.walkAnimation.position(pt) * 0.8F;
        g.phase = beat;
        // Gallop blends in from amt 0.3 to 0.75.
        g.gallop = ease((g.amt - 0.3f) / 0.45f);
        g.rear = HellfireSteedModel.rear(e.stomp(pt));
        g.wall = e.wall(pt);
        g.gather = e.jumpGather(pt);
        g.push = e.jumpPush(pt);
        g.air = e.jumpAir(pt);
        g.rise = e.jumpRise(pt);
        g.land = e.jumpLand(pt);
        // Running weight: fades out in the air and while rearing.
        float gr = g.amt * (1f - g.air) * (1f - g.rear);
        // `bob` is in model pixels, down positive: a gallop dip once per stride, a smaller walk bob otherwise.
        float bob = -1.2f * Math.max(0f, Mth.sin(beat + 2f)) * g.gallop * gr
                - 0.4f * Math.abs(Mth.sin(beat)) * (1f - g.gallop) * gr;
        // Jump crouch: down while gathering and landing, up while pushing off.
        float boot = 3.2f * g.gather + 2.6f * g.land - 0.6f * g.push;
        // Converts model pixels, down positive, to blocks, up positive: 16 pixels make one block.
        g.lift = -(bob + boot) / 16f;
        float rising = Math.max(0f, g.rise), falling = Math.max(0f, -g.rise);
        // Gallop rock plus the jump's pitch over gather, push, rise, fall and landing.
        g.pitch = 0.08f * Mth.sin(beat + 1.2f) * g.gallop * gr
                - 0.2f * g.gather
                - 0.32f * g.push
                - 0.18f * g.air * rising
                + 0.22f * g.air * falling
                + 0.06f * g.land;
        // Trot post: one up-down per stride at walking speeds, faded out at a gallop.
        g.post = Math.max(0f, Mth.sin(beat + 0.4f)) * (1f - g.gallop) * gr * Mth.clamp(g.amt * 3f, 0f, 1f);
        // Side-to-side roll at a gallop.
        g.roll = Mth.sin(beat + 1.2f) * g.gallop * gr;
        return g;
    }
}
