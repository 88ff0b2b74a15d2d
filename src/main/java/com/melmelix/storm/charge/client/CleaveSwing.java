package com.melmelix.storm.charge.client;

import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.StormArtsFx;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.godmode.GodOfThunder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared animation state for the Cleave. The swing animation, first-person raise and
 * the storm "slash" all read from this one curve, so they stay in sync.
 *
 * <p>The arc sweeps the axe down-and-across the body in a full twist, then the slash trail
 * finishes the cut past the player.
 */
public final class CleaveSwing {

    private CleaveSwing() {}

    /* Timing (ticks since the swing started). */
    /** Overhead coil ends at tick 6. */
    public static final float COIL_END = 6f;
    /** The cut lasts 3 ticks, ending at tick 9. */
    public static final float SWING = 3f;
    /** Cut follow-through lasts 4 ticks. */
    public static final float FOLLOW = 4f;
    /** Ease back out over 5 ticks, ending at tick 18. */
    public static final float EASE = 5f;
    /**
     * Total swing length: 6 + 3 + 4 + 5 = 18 ticks.
     */
    public static final float END = COIL_END + SWING + FOLLOW + EASE;

    /** Yaw around the player: coil toward one side, completed cut toward the opposite side. */
    static final float PHI_COIL = 1.50f;
    static final float PHI_CUT = -1.25f;
    static final float PHI_FINISH = -1.80f;
    /** Elevation: arms high overhead, then a long diagonal cut down through the target. */
    static final float ELEV_COIL = -2.05f;
    static final float ELEV_LEVEL = -1.45f;
    static final float ELEV_FINISH = -2.15f;
    /** Body twist at the coil and at the finish. */
    static final float TWIST_COIL = 0.80f;
    static final float TWIST_FINISH = -0.95f;
    /** Base radius of the slash. */
    static final float SLASH_R = 2.5f;
    /** God Mode scale for the storm slash. */
    static final float GOD_SCALE = 2.6f;

    /** Eased swing state as {@code {phi, elev, twist, weight, blend, lean}}. */
    static float[] state(float since) {
        // Blend weight ramps in over ticks 0..2 and out over ticks 13..18, e.g. since=1 gives 0.5
        // and since=15.5 gives 0.5.
        float w = Mth.clamp(since / 2f, 0f, 1f) * (1f - Mth.clamp((since - 13f) / 5f, 0f, 1f));
        float phi, elev, weight, roll, lean;
        if (since < COIL_END) {
            float k = smooth(since / COIL_END);
            phi = Mth.lerp(k, 0.20f, PHI_COIL);
            elev = Mth.lerp(k, -1.00f, ELEV_COIL);
            roll = Mth.lerp(k, 0.00f, TWIST_COIL);
            // Weight runs 0 to -1 during the coil, i.e. shifting back.
            weight = -k;
            lean = Mth.lerp(k, 0.0f, -0.08f);
        } else if (since < COIL_END + SWING) {
            float k = (since - COIL_END) / SWING;
            // Smoothstep inlined; k is already within 0..1 in this branch, so no clamp is needed.
            float s = k * k * (3f - 2f * k);
            phi = Mth.lerp(s, PHI_COIL, PHI_CUT);
            // Sweep through level rather than going straight from the overhead coil to the
            // cut's end: the first half drops to level, the second half descends across the body.
            elev = s < 0.5f
                    ? Mth.lerp(smooth(s * 2f), ELEV_COIL, ELEV_LEVEL)
                    : Mth.lerp(smooth(s * 2f - 1f), ELEV_LEVEL, -1.80f);
            // The twist reaches its cut value a little before the swing does.
            roll = Mth.lerp(Math.min(1f, s * 1.25f), TWIST_COIL, -0.8075f);
            weight = Mth.lerp(s, -1f, 1f);
            lean = Mth.lerp(s, -0.08f, 0.22f);
        } else {
            // Clamped so the pose holds at the finish through the ease-out while the blend weight
            // fades it.
            float k = Mth.clamp((since - COIL_END - SWING) / FOLLOW, 0f, 1f);
            // Ease-out quadratic: k=0.5 gives e=0.75, so most of the follow-through happens early.
            float e = 1f - (1f - k) * (1f - k);
            phi = Mth.lerp(e, PHI_CUT, PHI_FINISH);
            elev = Mth.lerp(e, -1.80f, ELEV_FINISH);
            roll = Mth.lerp(e, -0.8075f, TWIST_FINISH);
            weight = 1f;
            lean = Mth.lerp(e, 0.22f, 0.12f);
        }
        // Index order matters: callers read s[0] phi, s[1] elev, s[2] twist, s[3] weight, s[4]
        // blend, s[5] lean.
        return new float[] { phi, elev, roll, weight, w, lean };
    }

    /** Smooth 0..1 step, clamped. */
    private static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * The arm actually swinging the cleave, for the animation AND the slash trail to
     * share so the two always agree. It is whichever arm holds the axe — the main hand,
     * unless the axe is only in the offhand, then that arm swings it.
     *
     * <p>The main hand is checked first and wins when both hands hold an axe; only with no
     * main-hand axe does an offhand axe get the swing.
     */
    static HumanoidArm weaponArm(LivingEntity e) {
        // A Mjolnir in the main hand does not count, so an offhand Stormbreaker still takes the
        // swing.
        if (!axe(e.getMainHandItem())) {
            if (axe(e.getOffhandItem())) {
                return e.getMainArm().getOpposite();
            }
        }
        return e.getMainArm();
    }

    /** True for a Stormbreaker-type item that is not a Mjolnir. */
    private static boolean axe(ItemStack stack) {
        return stack.getItem() instanceof StormbreakerItem
                && !(stack.getItem() instanceof MjolnirItem);
    }

    /**
     * Drive the humanoid model into the cleave-swing pose for a living entity at {@code since}.
     *
     * The body and arms do the swing (yaw + elevation onto the arm bones); the legs carry the
     * step (plant + trail). Every part is blended toward the pose by the state's blend weight.
     */
    static void pose(HumanoidModel<?> model, LivingEntity entity, float since) {
        float[] s = state(since);
        float w = s[4];
        // Outside the swing the model is left exactly as vanilla posed it.
        if (w <= 0f) return;
        boolean right = weaponArm(entity) == HumanoidArm.RIGHT;
        float sign = right ? 1f : -1f; // mirror yaw toward the weapon side
        float phi = s[0] * sign;
        float twist = s[2] * sign;

        // Body takes the coil/cut twist and lean. Blend toward the pose (not add) so there is
        // no residual.
        model.body.yRot = Mth.lerp(w, model.body.yRot, twist);
        model.body.xRot = Mth.lerp(w, model.body.xRot, s[5]);

        // The shoulders follow the body twist.
        model.rightArm.z = Mth.lerp(w, model.rightArm.z, Mth.sin(twist) * 5.0f);
        model.rightArm.x = Mth.lerp(w, model.rightArm.x, -Mth.cos(twist) * 5.0f);
        model.leftArm.z = Mth.lerp(w, model.leftArm.z, -Mth.sin(twist) * 5.0f);
        model.leftArm.x = Mth.lerp(w, model.leftArm.x, Mth.cos(twist) * 5.0f);

        // Both hands grip the shaft, so both arms share the arc with a slight yaw offset.
        blend(model.rightArm, s[1], phi - 0.32f, 0f, w);
        blend(model.leftArm, s[1], phi + 0.32f, 0f, w);

        // Legs: the rear (weapon-side) leg takes the coil weight and drives the cut; the lead
        // (support-side) leg plants. s[3] goes -1 (weight back) → +1 (weight forward).
        ModelPart rear = right ? model.rightLeg : model.leftLeg;
        ModelPart lead = right ? model.leftLeg : model.rightLeg;
        // Maps weight -1..1 onto 0..1: -1 gives 0, 0 gives 0.5, 1 gives 1.
        float f = (s[3] + 1f) * 0.5f; // 0 = back, 1 = forward
        rear.xRot = Mth.lerp(w, rear.xRot, Mth.lerp(f, 0.08f, 0.50f));   // rear trails, then plants
        rear.yRot = Mth.lerp(w, rear.yRot, Mth.lerp(f, 0f, -0.35f * sign)); // turns into the cut
        lead.xRot = Mth.lerp(w, lead.xRot, Mth.lerp(f, -0.32f, -0.48f)); // lead plants, drives
        lead.zRot = Mth.lerp(w, lead.zRot, Mth.lerp(f, 0.06f * sign, 0f));
    }

    private static void blend(ModelPart part, float x, float y, float z, float w) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    /** The animation's pose blend weight, 0..1. */
    static float aim(float since) {
        return state(since)[4];
    }

    /**
     * World position of the axe head for a cleave-swing tick, 1.75 blocks out along the swing
     * (scaled by entity height), using partial-tick body yaw like the slash.
     */
    static Vec3 axeHead(LivingEntity e, float since, float partial) {
        float[] s = state(since);
        return along(e, s[0], s[1], partial, 1.75);
    }

    /**
     * A point {@code reach} from the shoulder along the cleave swing, at yaw {@code phi}
     * toward the weapon side and elevation {@code elev}. Used to place the slash around the
     * player.
     */
    private static Vec3 along(LivingEntity e, float phi, float elev, float partial, double reach) {
        // Uses body yaw rather than head yaw, interpolated by the partial tick.
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        Vec3 side = weaponArm(e) == HumanoidArm.RIGHT ? right : right.scale(-1.0);
        // Elevation -PI/2 gives beta 0, a level reach; ELEV_COIL -2.05 gives beta of about 0.48,
        // pointing upward.
        float beta = -(elev + Mth.HALF_PI);
        // Scales reach and shoulder height for entities other than the 1.8-block player height.
        double sc = e.getBbHeight() / 1.8;
        Vec3 dir = fwd.scale(Mth.cos(phi)).add(side.scale(Mth.sin(phi)))
                .scale(Mth.cos(beta)).add(0.0, Mth.sin(beta), 0.0);
        // Approximate shoulder height: 1.3 blocks at player size.
        Vec3 hand = e.getPosition(partial).add(0.0, 1.3 * sc, 0.0);
        return hand.add(dir.scale(reach * sc));
    }

    /**
     * The slash trail: during the cut a curved ribbon with lightning strands trailing the
     * axe, then an expanding, fading arc in front of the player.
     */
    static void slash(Matrix4f m, VertexConsumer vc, LivingEntity e, float since, float partial,
            Vec3 cam, LightningColours.Palette c, boolean low) {
        // Evaluates to 9, the same tick the cut ends (COIL_END + SWING).
        float coilEnd = EASE + 4f;
        // Drawn only from tick 5.7 to tick 15: the cut from just before tick 6, then the 6-tick
        // linger.
        if (since < 5.7f || since > coilEnd + 4f + 2f) return;
        boolean god = GodOfThunder.CLIENT_STORM.contains(e.getId())
                && GodOfThunder.CLIENT_ON.contains(e.getId());
        float z = god ? GOD_SCALE : 1f;
        float r = SLASH_R * z;
        float innerR = r * (god ? 0.35f : 0.50f);
        // Seeded by entity id and game time, so strands stay stable within a tick and re-roll the
        // next tick.
        RandomSource rnd = RandomSource.create(e.getId() * 4111L + e.level().getGameTime() * 131L);

        if (since <= coilEnd) {
            // The cut sweep. The tail trails the head — a short arc renders as a moving smear.
            float head = state(since)[0];
            // The tail sits up to 2.2 radians behind the head but never past 1.5, just inside the
            // coil side.
            float tail = Math.min(1.5f, head + 2.2f);
            int steps = low ? 10 : 22;
            List<Vec3> outer = new ArrayList<>();
            List<Vec3> in = new ArrayList<>();
            float[] alpha = new float[steps + 1];
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / steps;
                float phi = Mth.lerp(t, head, tail);
                float elev = elevAt(phi);
                outer.add(along(e, phi, elev, partial, r).subtract(cam));
                in.add(along(e, phi, elev, partial, innerR).subtract(cam));
                alpha[i] = 1f - t; // the trail thins away
            }
            ribbon(m, vc, outer, in, alpha, c, god ? 0.60f : 0.50f);

            // Strands from the head along the band.
            int strands = low ? 1 : (god ? 5 : 3);
            for (int p = 0; p < strands; p++) {
                // Spreads strands across 0.72..1.02 of the band; max(1, ...) avoids division by
                // zero with one strand.
                float bias = 0.72f + 0.30f * p / Math.max(1, strands - 1);
                List<Vector3f> path = new ArrayList<>();
                // Strand length is 55..100% of the arc, never below 3 points; it never exceeds
                // steps, so the list index stays in range.
                int under = Math.max(3, Math.round(steps * (0.55f + 0.45f * rnd.nextFloat())));
                for (int i = 0; i <= under; i++) {
                    Vec3 o = outer.get(i);
                    Vec3 b = in.get(i);
                    Vec3 pt = b.add(o.subtract(b).scale(bias));
                    double jitter = 0.06 * z * (1 + (double) i / steps);
                    path.add(new Vector3f(
                            (float) (pt.x + rnd.nextGaussian() * jitter),
                            (float) (pt.y + rnd.nextGaussian() * jitter),
                            (float) (pt.z + rnd.nextGaussian() * jitter)));
                }
                LightningDraw.bolt(m, vc, path, (god ? 0.090f : 0.055f) * (p == 0 ? 1f : 0.7f),
                        0.95f, c.core, c.halo);
            }
            if (god && !low) {
                Vec3 head1 = outer.get(0);
                for (int spur = 0; spur < 4; spur++) {
                    Vec3 o = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.6, rnd.nextGaussian())
                            .normalize().scale(1.0 + rnd.nextDouble() * 2.5);
                    LightningDraw.bolt(m, vc, StormArtsFx.jag(rnd, head1, head1.add(o), 0.25f),
                            0.040f, 0.9f, c.core, c.halo);
                }
            }
            return;
        }
        // From here on the slash is the lingering arc after the cut, age 0..6.
        float age = since - coilEnd;
        float life = 6f; // the cut lingers for 6 ticks
        // Alpha reaches zero at age 6, matching the drawing cutoff at tick 15.
        float fade = Mth.clamp(1f - age / life, 0f, 1f);
        float expand = (god ? 6f : 3f) * age;

        int arc = low ? 10 : 20;
        int strands = low ? 1 : (god ? 4 : 2);
        List<Vec3> outer = new ArrayList<>();
        List<Vec3> inner = new ArrayList<>();
        float[] alpha = new float[arc + 1];
        float span = god ? 1.5f : 1.2f;
        for (int i = 0; i <= arc; i++) {
            float t = (float) i / arc;
            float phi = Mth.lerp(t, -span, span);
            outer.add(along(e, phi, -1.45f, partial, r + expand).subtract(cam));
            inner.add(along(e, phi, -1.45f, partial, r * 0.75f + expand).subtract(cam));
            // Sine profile makes the arc ends transparent and its middle brightest.
            alpha[i] = Mth.sin((float) Math.PI * i / arc) * fade;
        }
        ribbon(m, vc, outer, inner, alpha, c, god ? 0.50f : 0.35f);
        // Forks along the arc, each a jittered bolt — re-rolled every tick so it crackles like
        // a live discharge.
        for (int p = 0; p < strands; p++) {
            List<Vector3f> path = new ArrayList<>();
            for (int i = 0; i <= arc; i++) {
                Vec3 q = outer.get(i);
                double jitter = 0.08 * z;
                path.add(new Vector3f(
                        (float) (q.x + rnd.nextGaussian() * jitter),
                        (float) (q.y + rnd.nextGaussian() * jitter),
                        (float) (q.z + rnd.nextGaussian() * jitter)));
            }
            LightningDraw.bolt(m, vc, path, god ? 0.080f : 0.040f, fade, c.core, c.halo);
        }
    }

    private static float elevAt(float phi) {
        // Maps yaw back onto the elevation curve so the ribbon follows the swing: rising toward
        // the coil on the positive side, descending past level on the negative side.
        if (phi >= 0f) return Mth.lerp(Mth.clamp(phi / PHI_COIL, 0f, 1f), ELEV_LEVEL, ELEV_COIL);
        return Mth.lerp(Mth.clamp(phi / PHI_FINISH, 0f, 1f), ELEV_LEVEL, -1.80f);
    }

    /** A flat band along the arc — visible at the outer edge, fading to nothing at the inner. */
    private static void ribbon(Matrix4f m, VertexConsumer vc, List<Vec3> outer, List<Vec3> inner,
            float[] alpha, LightningColours.Palette c, float alphaMul) {
        for (int i = 0; i + 1 < outer.size(); i++) {
            Vec3 o0 = outer.get(i), o1 = outer.get(i + 1);
            Vec3 i0 = inner.get(i), i1 = inner.get(i + 1);
            float a0 = alphaMul * alpha[i], a1 = alphaMul * alpha[i + 1];
            // Each segment is emitted twice with opposite winding so it shows from both sides; the
            // inner edge is fully transparent.
            vc.addVertex(m, (float) i0.x, (float) i0.y, (float) i0.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
            vc.addVertex(m, (float) i1.x, (float) i1.y, (float) i1.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
            vc.addVertex(m, (float) o1.x, (float) o1.y, (float) o1.z).setColor(c.halo[0], c.halo[1], c.halo[2], a1);
            vc.addVertex(m, (float) o0.x, (float) o0.y, (float) o0.z).setColor(c.halo[0], c.halo[1], c.halo[2], a0);
            vc.addVertex(m, (float) o0.x, (float) o0.y, (float) o0.z).setColor(c.halo[0], c.halo[1], c.halo[2], a0);
            vc.addVertex(m, (float) o1.x, (float) o1.y, (float) o1.z).setColor(c.halo[0], c.halo[1], c.halo[2], a1);
            vc.addVertex(m, (float) i1.x, (float) i1.y, (float) i1.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
            vc.addVertex(m, (float) i0.x, (float) i0.y, (float) i0.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
        }
    }

    // ─────────────────────────── first-person swing ───────────────────────────

    /**
     * Raise and chop the axe in FIRST PERSON, driven by the same {@link #state} curve
     * the third-person swing and the storm slash read.
     *
     * <p>Only applies when the hand holds an axe and is the weapon arm. {@code phi} yaws the
     * item into the arc, {@code elev} raises it, and a roll lays it flat near the middle of
     * the swing. All angles are mirrored for the left arm.
     */
    static void firstPerson(Player player, InteractionHand hand, float since, PoseStack ps) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        // Only the hand that weaponArm picks is animated, so an offhand axe stays still while the
        // main hand also holds one.
        if (!(axe(player.getItemInHand(hand)) && arm == weaponArm(player))) return;
        float[] s = state(since);
        float w = s[4];
        if (w <= 0f) return;
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // All angles scale by the blend weight, so the pose returns to rest as it fades.
        float phi = Mth.clamp(s[0], -1.6f, 1.4f) * Mth.RAD_TO_DEG * w;
        float elev = -(s[1] + Mth.HALF_PI) * Mth.RAD_TO_DEG * w;
        // Lay is largest at phi 0 and floors at a quarter once |phi| reaches 1.6.
        float lay = 65f * w * Mth.clamp(1f - Math.abs(s[0]) / 1.6f, 0.25f, 1f);
        // Rotate about a fixed pivot: translate to it, rotate, translate back.
        float sx = side * 0.45f;
        float sy = -0.62f;
        float sz = -0.35f;
        ps.translate(sx, sy, sz);
        ps.mulPose(Axis.YP.rotationDegrees(-phi * side * 0.80f));
        ps.mulPose(Axis.XP.rotationDegrees(elev * 0.60f));
        ps.mulPose(Axis.ZP.rotationDegrees(lay * side));
        ps.translate(-sx, -sy, -sz);
    }
}
