/*
 * Computes the rider's body pose for the stare and the Penance by editing the pose array o in
 * place, blending from the values already there toward aimed targets. pose decodes length and
 * flags from c.data and hands the Penance to its own routine. Both routines turn the
 * shoulder-to-target direction into angles in the body-yaw frame, then mix timeline curves into
 * arm, torso, head and other slots. weight fades the clip out over the end of its timeline, and
 * roots reports true only before the clip ends and at stage 0.
 */
package com.melmelix.rider.judgement.client;

import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.judgement.PenanceTimeline;
import com.melmelix.rider.judgement.StareTimeline;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Rider pose clip for the stare and the Penance. data: the low 16 bits hold the length
 * in ticks; above them the flags, bit 0 the long form, bit 2 the Penance.
 *
 * Stare: the right arm reaches from the shoulder toward the victim's face, with a short
 * wind-up at the start, a struggle shake while holding, and a shove near the end.
 */
final class StarePose implements RiderPose.Clip {
    @Override
    public void pose(float[] o, RiderPose.Ctx c) {
        // Length has a floor of 1 so the fallback progress c.ticks / length never divides by zero.
        int length = Math.max(1, c.data & 0xffff);
        // The unsigned shift brings the flag bits down without sign extension.
        int flags = c.data >>> 16;
        boolean longForm = (flags & 1) != 0;
        StareClient.Stare s = StareClient.of(c.player);
        if ((flags & 4) != 0) {
            penance(o, c, s, length);
            return;
        }
        // Without a tracked stare, progress falls back to ticks over length; for example, 30 of
        // 120 gives 0.25.
        float t = s != null ? s.u(c.partial) : c.ticks / length;
        float ang = c.age;

        // the right arm's aim from the shoulder to the victim's face, in the body-yaw
        // frame (x = -sin(yaw), z = cos(yaw)). Default: ahead.
        float rx = -1.6f, rz = 0f;
        // An explicit target takes precedence over the stare's victim.
        Entity v = c.target != null ? c.target : (s != null ? s.victimEntity() : null);
        if (v != null) {
            float yr = c.bodyYaw * Mth.DEG_TO_RAD;
            Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            // The shoulder sits 1.38 above the feet and 0.31 to the body's right.
            Vec3 shoulder = c.player.getPosition(c.partial).add(0, 1.38, 0).add(right.scale(0.31));
            Vec3 gaze = v.getPosition(c.partial).add(0, v.getEyeHeight() * 0.95, 0);
            Vec3 d = gaze.subtract(shoulder);
            double len = d.length();
            if (len > 1e-3) {
                double dx = d.dot(right) / len, dz = d.dot(fwd) / len, dy = d.y / len;
                // dz has a floor of 0.2 so a target beside or behind the rider still gives a
                // forward reach; ll renormalises after that floor.
                if (dz < 0.2) dz = 0.2;
                double ll = Math.sqrt(dx * dx + dz * dz + dy * dy);
                // A target level and straight ahead (dz = 1, dy = 0) gives atan2(-1, 0) ≈ -1.57,
                // close to the -1.6 default.
                rx = (float) Math.atan2(-dz / ll, -dy / ll);
                // The sideways angle is scaled by 0.8 and capped at ±0.6 radians.
                rz = (float) Mth.clamp(Math.atan2(dx, dz) * 0.8, -0.6, 0.6);
            }
        }

        float reach = StareTimeline.reach(t);  // arm raised toward the victim
        float pull = StareTimeline.pull(t);     // drawing back
        // struggle, halved while the stare is anchored
        float strain = StareTimeline.struggle(t) * (s != null && s.anchored() ? 0.5f : 1f);
        // a brief wind-up at the very start
        float offset = StareTimeline.smooth(0f, 0.035f, t)
                * (1f - StareTimeline.smooth(0.035f, 0.1f, t));
        // the shove near the end
        float shotKick = t >= 0.8f
                ? StareTimeline.smooth(0.8f, 0.83f, t) * (1f - StareTimeline.smooth(0.86f, 0.95f, t))
                : 0f;
        float kick = StareTimeline.pulse(t, longForm);
        // lockIn ramps up over 0.3–0.4 and is suppressed while the shove plays.
        float lockIn = StareTimeline.smooth(0.3f, 0.4f, t) * (1f - shotKick);
        // the strain: a small secondary shake riding the hold
        float shake = strain * (0.06f * Mth.sin(ang * 2.3f) + 0.04f * Mth.sin(ang * 3.9f + 0.7f));
        // Nested blend: the wind-up first eases the incoming angle toward 0.35, then reach blends
        // that toward the aim minus the pull draw-back; reach 0 keeps the prior angle and reach 1
        // reaches the aim.
        float arm = Mth.lerp(reach, Mth.lerp(offset, o[4], 0.35f), rx - 0.08f * pull);
        o[4] = arm - 0.25f * shotKick + shake;
        o[5] = Mth.lerp(reach, o[5], -0.12f + 0.1f * pull);
        o[6] = Mth.lerp(reach, o[6], rz + 0.05f) + shake * 0.6f;
        o[18] += 2.4f * pull * reach - 2.2f * shotKick + 1.4f * offset;
        o[16] += -0.4f * pull * reach;
        float coil = -0.30f * offset    // the wind-up
                + 0.28f * reach * (1f - pull)   // reaching out
                + 0.12f * pull * reach;         // pulling back
        o[3] += coil;
        float lean = 0.08f * offset + 0.14f * reach * (1f - pull)
                - 0.06f * pull * (1f - shotKick)
                + 0.24f * shotKick + 0.035f * kick; // the shove + the pulse
        o[2] += lean;
        o[16] -= Mth.sin(coil) * 1.5f;
        o[19] -= Mth.sin(coil) * 1.5f;
        o[21] -= Mth.sin(coil) * 4f;
        o[18] += Mth.sin(coil) * 4f;
        // The head follows with the larger of 60% of reach and lockIn.
        float head = Math.max(reach * 0.6f, lockIn);
        o[7] = Mth.lerp(head, o[7], 0.18f + 0.02f * Mth.sin(ang * 5.1f) * lockIn);
        o[8] = Mth.lerp(head, o[8], -0.10f);
        o[9] = Mth.lerp(head, o[9], -0.42f - 0.05f * kick);
        o[1] = Mth.lerp(Math.max(reach, lockIn), o[1], -coil * 0.6f);
        o[0] = Mth.lerp(Math.max(reach, lockIn), o[0], 0.12f - lean * 0.8f + 0.06f * lockIn);

        o[29] += -1.6f * lockIn - 0.8f * shotKick;

        // Applied only when not mounted, driven by the larger of reach (reduced by up to 30% by
        // pull) and 40% of the wind-up.
        if (!c.mounted) {
            float apply = Math.max(reach * (1f - 0.3f * pull), offset * 0.4f);
            o[13] += -0.42f * apply;
            o[10] += 0.30f * apply + 0.10f * pull;
            o[15] -= 0.06f * apply;
            o[12] += 0.06f * apply;
            float s2 = Mth.sin(lean);
            o[23] += 9f * s2;
            o[25] += 9f * s2;
        }
    }

    /** The Penance: both arms reach for the sides of the victim's body and the head
     *  follows the victim's face. */
    private static void penance(float[] o, RiderPose.Ctx c, StareClient.Stare s, int length) {
        float t = s != null ? s.u(c.partial) : c.ticks / length;
        float ang = c.age;
        // each arm aims at its side of the victim's body, from its own shoulder
        Entity v = c.target != null ? c.target : (s != null ? s.victimEntity() : null);
        // With no victim, both arms default to reaching ahead, slightly splayed.
        float[] at = {-1.5f, -0.12f}, bt = {-1.5f, 0.12f}; // x incline, z angle
        float head = 0f;
        if (v != null) {
            float yr = c.bodyYaw * Mth.DEG_TO_RAD;
            Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 origin = c.player.getPosition(c.partial);
            Vec3 tp = v.getPosition(c.partial);
            // The aim height is the lower of 80% of eye height and 78% of box height; the side
            // offset is capped at 0.55.
            double bh = Math.min(v.getEyeHeight() * 0.8, v.getBbHeight() * 0.78);
            double bw = Math.min(0.55, v.getBbWidth() * 0.45);
            // side +1 uses the right shoulder and fills at, while -1 uses the left shoulder and
            // fills bt.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 shoulder = origin.add(0, 1.38, 0).add(right.scale(0.31 * side));
                Vec3 d = tp.add(0, bh, 0).add(right.scale(bw * side)).subtract(shoulder);
                double len = d.length();
                if (len > 1e-3) {
                    // The forward component has a floor of 0.25 here and the sideways angle below
                    // is capped at ±0.5, tighter than the stare's limits.
                    double dx = d.dot(right) / len, dz = Math.max(0.25, d.dot(fwd) / len),
                            dy = d.y / len;
                    double ll = Math.sqrt(dx * dx + dz * dz + dy * dy);
                    float[] a = side > 0 ? at : bt;
                    a[0] = (float) Math.atan2(-dz / ll, -dy / ll);
                    a[1] = (float) Mth.clamp(Math.atan2(dx, dz) * 0.8, -0.5, 0.5);
                }
            }
            Vec3 look = v.getEyePosition(c.partial).subtract(c.player.getEyePosition(c.partial));
            // Head pitch comes from the eye offset; a victim whose eyes are 1 block higher at 2
            // blocks away gives -atan(0.5) ≈ -0.46, and the result is capped at ±0.6.
            head = (float) Mth.clamp(-Math.atan2(look.y, Math.max(0.2, look.horizontalDistance())), -0.6, 0.6);
        }
        float reach = PenanceTimeline.reach(t);
        float drive = PenanceTimeline.haul(t);
        float strain = PenanceTimeline.struggle(t) * (s != null && s.anchored() ? 0.5f : 1f);
        // The wind-up rises over t 0–0.02 and falls by 0.055.
        float coil = PenanceTimeline.smooth(0f, 0.02f, t)
                * (1f - PenanceTimeline.smooth(0.02f, 0.055f, t));
        // the held stare
        float pray = PenanceTimeline.smooth(0.14f, 0.22f, t)
                * (1f - PenanceTimeline.smooth(0.88f, 0.92999995f, t));
        // the fury phase
        float flail = PenanceTimeline.smooth(0.36f, 0.72f, t)
                * (1f - PenanceTimeline.smooth(0.8f, 0.88f, t));
        // the verdict at the end
        float judged = PenanceTimeline.smooth(0.87f, 0.90999997f, t);
        float shake = strain * (0.05f * Mth.sin(ang * 2.3f) + 0.035f * Mth.sin(ang * 3.9f + 0.7f))
                + flail * 0.014f * Mth.sin(ang * 5.3f);
        o[4] = Mth.lerp(reach, Mth.lerp(coil, o[4], 0.45f), at[0] - 0.06f * drive) + shake;
        // The left arm takes the shake at -0.8 so the two arms shake against each other.
        o[7] = Mth.lerp(reach, Mth.lerp(coil, o[7], 0.45f), bt[0] - 0.06f * drive) - shake * 0.8f;
        o[5] = Mth.lerp(reach, o[5], -0.10f);
        o[8] = Mth.lerp(reach, o[8], 0.10f);
        o[6] = Mth.lerp(reach, o[6], at[1] + 0.04f) + shake * 0.5f;
        o[9] = Mth.lerp(reach, o[9], bt[1] - 0.04f) + shake * 0.5f;
        o[18] += 1.9f * drive * reach + 1.5f * coil;
        o[21] += 1.9f * drive * reach + 1.5f * coil;
        o[16] += -0.5f * coil;
        o[19] += 0.5f * coil;
        float lean = -0.10f * coil + 0.20f * reach * (1f - drive) - 0.05f * drive * (1f - pray)
                + 0.13f * pray - 0.06f * judged + 0.01f * flail * Mth.sin(ang * 4.1f);
        o[2] += lean;
        o[3] += strain * 0.05f * Mth.sin(ang * 1.7f);
        // The head blends toward its target by the larger of reach and the held-stare curve.
        float look = Math.max(reach, pray);
        o[1] = Mth.lerp(look, o[1], 0f);
        o[0] = Mth.lerp(look, o[0], head - lean * 0.8f + 0.10f * pray - 0.12f * judged);

        o[29] += -1.7f * pray;

        if (!c.mounted) {
            float apply = Math.max(reach * (1f - 0.25f * drive), coil * 0.4f);
            o[13] += -0.38f * apply;
            o[10] += 0.30f * apply + 0.08f * drive;
            o[15] -= 0.07f * apply;
            o[12] += 0.07f * apply;
            float s2 = Mth.sin(lean);
            o[23] += 9f * s2;
            o[25] += 9f * s2;
        }
    }

    @Override
    public float weight(RiderPose.Ctx c) {
        // The clip has no weight once it has ended.
        if (c.ended) return 0f;
        int length = Math.max(1, c.data & 0xffff);
        float t = c.ticks / length;
        // >>> binds tighter than &, so this tests the Penance flag; the clip fades out over the
        // last 6% of a Penance or the last 10% of a stare, using ticks over length.
        return 1f - ((c.data >>> 16 & 4) != 0
                ? PenanceTimeline.smooth(0.94f, 1f, t)
                : StareTimeline.smooth(0.9f, 1f, t));
    }

    @Override
    public float fadeIn() {
        return 0.04f;
    }

    @Override
    public float fadeOut() {
        return 0.20f;
    }

    @Override
    public boolean roots(RiderPose.Ctx c) {
        // True only while the clip is running and at stage 0.
        return !c.ended && c.stage == 0;
    }
}
