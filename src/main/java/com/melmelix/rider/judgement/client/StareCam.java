package com.melmelix.rider.judgement.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.rider.judgement.JudgementConfig;
import com.melmelix.rider.judgement.PenanceTimeline;
import com.melmelix.rider.judgement.StareTimeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The stare's scripted camera. A penance stare gets a sequence of shots driven
 * by its timeline; other stares get a simple over-the-shoulder shot. Each shot
 * is blended in and out of the player's own view and kept out of solid blocks.
 */
public final class StareCam {
    private StareCam() {}

    public static ForgeCamera.Shot shot(float partial) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        // Null means no scripted shot; the player's own camera stays in use.
        if (me == null || mc.level == null || !StareClient.any()) return null;
        StareClient.Stare s = StareClient.of(me);
        if (s == null || !JudgementConfig.get(JudgementConfig.CAMERA, true)) return null;
        return s.penance() ? penance(mc, me, s, partial) : legacy(mc, me, s, partial);
    }

    private static ForgeCamera.Shot penance(Minecraft mc, LocalPlayer me, StareClient.Stare s, float partial) {
        float p = s.u(partial);
        float w = PenanceTimeline.smooth(0f, 0.05f, p)
            * (p < 0.972f ? 1f : 0f) * s.fade(partial);
        if (w <= 0.001f) return null;
        // Victim geometry must be current for this partial tick before the shots are built.
        s.track(partial);

        Vec3 eye = me.getEyePosition(partial);
        // Aim at the victim's eye, or at a point ahead of the player if it is unknown.
        Vec3 vEye = s.victimEye != null ? s.victimEye : eye.add(me.getViewVector(partial).scale(1.4));
        Vec3 line = vEye.subtract(eye);
        // The distance is floored at 0.6 so the close-up shots keep a usable length when the pair
        // nearly overlap.
        double gap = Math.max(0.6, line.length());
        Vec3 dir = line.lengthSqr() < 1.0E-4 ? me.getViewVector(partial) : line.normalize();
        Vec3 fwd = new Vec3(dir.x, 0, dir.z);
        // With no horizontal direction, the player's yaw supplies one.
        fwd = fwd.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, me.getViewYRot(partial)) : fwd.normalize();
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
        Vec3 mid = eye.add(vEye).scale(0.5);

        // Opening shot: from the side of the pair, low, drifting closer.
        float q = PenanceTimeline.smooth(0f, 0.20f, p);
        Vec3 posA = mid.add(side.scale(Mth.lerp(q, 2.3, 1.7) + s.victimW * 0.30))
            .add(0, Mth.lerp(q, -0.25, -0.05), 0)
            .add(fwd.scale(-0.10));
        Vec3 atA = mid.add(0, -0.08, 0);

        // Cast shot: the camera pushes in toward a socket just ahead of the player's eye.
        float push = PenanceTimeline.smooth(0.23f, 0.308f, p);
        Vec3 look = me.getViewVector(partial);
        Vec3 r = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish; the pair's side axis is used
        // instead, flipped to point the same way.
        r = r.lengthSqr() < 1.0E-4 ? side.scale(-1) : r.normalize();
        Vec3 up = r.cross(look).normalize();
        // socket = eye + look*0.25 + r*0.128 + up*0.114
        Vec3 socket = eye.add(look.scale(0.25)).add(r.scale(0.128)).add(up.scale(0.114));
        double back = Mth.lerp(push, Math.min(gap * 0.8, 1.05), 0.36);
        Vec3 posB = socket.add(look.scale(back)).add(side.scale(0.20 * (1 - push)))
            .add(0, 0.05 * (1 - push), 0);
        Vec3 atB = eye.add(look.scale(0.25)).add(0, -0.01, 0).lerp(socket,
            PenanceTimeline.smooth(0f, 0.60f, push));

        // Close-up on the victim's face, pulling back as the timeline advances.
        float pull = PenanceTimeline.smooth(0.80f, 0.90f, p);
        double near = Math.max(0.42, s.victimW * 0.50 + 0.20);
        Vec3 posC = vEye.subtract(dir.scale(Mth.lerp(pull, near, Math.max(near + 0.25, gap * 0.72))))
            .add(side.scale(Mth.lerp(pull, 0.05, 0.30)))
            .add(0, Mth.lerp(pull, 0.0, 0.08), 0);
        Vec3 atC = vEye.add(0, -0.02, 0);

        // Final wide shot from the side and above, looking between victim and player.
        Vec3 vMid = s.victimFeet != null ? s.victimFeet.add(0, s.victimH * 0.5, 0) : vEye;
        Vec3 posD = mid.add(side.scale(2.9 + s.victimW * 0.4)).add(0, 0.5, 0)
            .add(fwd.scale(-0.50));
        Vec3 atD = vMid.add(eye.subtract(vMid).scale(0.30));

        Vec3 pos, at;
        // Shots A and B run before p = 0.79 and C and D after, so the cut to the close-up is a
        // hard switch.
        if (p < 0.79f) {
            float k1 = PenanceTimeline.smooth(0.185f, 0.255f, p); // opening -> cast
            pos = posA.lerp(posB, k1);
            at = atA.lerp(atB, k1);
            // A sine hump of 0.22 blocks lifts the camera mid-transition, and adds nothing at
            // either end.
            if (k1 > 0f && k1 < 1f) pos = pos.add(0, 0.22 * Math.sin(Math.PI * k1), 0); // the whip
        } else {
            float k2 = PenanceTimeline.smooth(0.895f, 0.95f, p); // close-up -> wide
            pos = posC.lerp(posD, k2);
            at = atC.lerp(atD, k2);
        }

        // Keep the camera out of walls between the pair and the shot.
        BlockHitResult hit = mc.level.clip(new ClipContext(mid, pos, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, me));
        if (hit.getType() != HitResult.Type.MISS) {
            // Backed off 0.25 toward the pair so the near plane does not clip into the block face.
            pos = hit.getLocation().add(mid.subtract(pos).normalize().scale(0.25));
        }
        return blend(me, eye, pos, at, w, partial);
    }

    /** Aims the shot at its target and blends it in from the player's own view by w. */
    private static ForgeCamera.Shot blend(LocalPlayer me, Vec3 eye, Vec3 pos, Vec3 at, float w, float partial) {
        Vec3 look = at.subtract(pos);
        float yaw = (float) (Mth.atan2(-look.x, look.z) * (180f / (float) Math.PI));
        float pitch = (float) (-Mth.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) * (180f / (float) Math.PI));
        // At full weight the player's view plays no part.
        if (w >= 0.999f) return new ForgeCamera.Shot(pos, yaw, pitch);
        float e = w * w * (3f - 2f * w); // smoothstep
        float yaw0 = me.getViewYRot(partial), pitch0 = me.getViewXRot(partial);
        // Yaw blends along the shortest arc via wrapDegrees, so crossing ±180 does not spin the
        // camera the long way round.
        return new ForgeCamera.Shot(eye.lerp(pos, e), yaw0 + Mth.wrapDegrees(yaw - yaw0) * e, Mth.lerp(e, pitch0, pitch));
    }

    private static ForgeCamera.Shot legacy(Minecraft mc, LocalPlayer me, StareClient.Stare s, float partial) {
        float p = s.u(partial);
        float w = StareTimeline.camera(p) * s.fade(partial);
        if (w <= 0.001f) return null;

        Vec3 eye = me.getEyePosition(partial);
        Entity victim = s.victimEntity();
        // Without a victim entity the shot falls back to the player's look direction.
        Vec3 dir = victim != null ? victim.getEyePosition(partial).subtract(eye) : me.getViewVector(partial);
        Vec3 fwd = new Vec3(dir.x, 0, dir.z);
        fwd = fwd.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, me.getViewYRot(partial)) : fwd.normalize();
        Vec3 side = new Vec3(fwd.z, 0, -fwd.x);

        // Over the shoulder, moving closer and lower as the stare goes on.
        float k = StareTimeline.smooth(0.48f, 0.80f, p);
        double dolly = Mth.lerp(k, 0.60, 0.38);
        double off = Mth.lerp(k, 1.75, 1.05);
        Vec3 want = eye.add(fwd.scale(dolly)).add(side.scale(off))
            .add(0, Mth.lerp(k, 0.05, -0.10), 0);

        // Never end up in a wall - clamp the pull to the nearest solid face.
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, want, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, me));
        if (hit.getType() != HitResult.Type.MISS) {
            // Same 0.25 backoff, here toward the player's eye.
            want = hit.getLocation().add(eye.subtract(want).normalize().scale(0.25));
        }
        return blend(me, eye, want, eye.add(fwd.scale(0.20)).add(0, -0.04, 0), w, partial);
    }
}
