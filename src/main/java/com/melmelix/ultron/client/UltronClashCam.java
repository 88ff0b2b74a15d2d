/*
 * Drives a scripted client camera during clashes: each client tick reads the clash kind, beat and
 * boss from UltronState and picks a framing, and shot() turns that framing into a camera position
 * and rotation for the partial tick, or returns null when the normal view applies. Tick and render
 * share static state: the tick counter, the current and previous framing with the tick of the last
 * cut, the clash start and end ticks, and the last shot returned. Changes between the player's
 * eyes, the previous framing and the current one are smoothstep blends, and after a clash the
 * stored shot is held and then eased back to the eyes. The FOV handler reads the same state to
 * narrow the view. Camera positions are raycast from an anchor so they stop short of blocks.
 */
package com.melmelix.ultron.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.power.ClashOptions;
import com.melmelix.ultron.UltronState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client camera for clashes. It cuts between a wide shot, an over-the-shoulder shot
 * and a low contact shot, and when the clash ends it holds the last shot briefly
 * before easing back to the player's eyes.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class UltronClashCam {
    private UltronClashCam() {}

    /**
     * Durations in client ticks; HOLD + EXIT (24) is the whole play-out after a clash ends.
     */
    private static final int ENTER = 8, BLEND = 8, HOLD = 14, EXIT = 10, CUT = 44;

    /**
     * kind is the clash kind being filmed, 0 when idle; framing is 0 wide, 1 close, 2 contact;
     * lastWide remembers the last non-contact framing. endAt starts at -1000 so playing() is false
     * before any clash.
     */
    private static int kind, ticks, start, endAt = -1000, cutAt, framing, prevFraming = -1, result = -1, bossId, lastWide;
    /**
     * Last shot returned by shot(), replayed during the play-out; null means nothing to play out.
     */
    private static ForgeCamera.Shot last;

    /**
     * True while filming, or for 24 ticks after endAt.
     */
    public static boolean playing() { return kind != 0 || ticks - endAt < HOLD + EXIT; }
    private static boolean wanted(final int kind) {
        return kind != 0 && kind != 6
            && kind != 7 && ClashOptions.cinematics();
    }

    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Counted even without a world, so all stored tick marks stay comparable with ticks.
        ++ticks;
        if (mc.player == null || mc.level == null) {
            kind = 0; last = null; endAt = -1000; return;
        }
        final int clashKind = UltronState.clashKind;
        if (wanted(clashKind)) {
            if (kind == 0) {
                // Only set on entry; a switch straight from one wanted kind to another keeps the
                // old start, so no new entry blend.
                start = ticks; cutAt = ticks; prevFraming = -1;
                // kind 2 opens on the close frame
                framing = clashKind == 2 ? 1 : 0;
            }
            // beat 1 forces the wide frame, beats 2 and 4 the contact shot; after a
            // contact shot the camera returns to the last wide or close frame
            int want = framing;
            final int beat = UltronState.clashBeat;
            if (beat == 1) want = 0;
            else if (beat == 2 || beat == 4) want = 2;
            else if (framing == 2) want = lastWide;
            // kinds 1 and 8 alternate between wide and close every CUT ticks
            else if ((clashKind == 1 || clashKind == 8) && ticks - cutAt >= CUT) want = 1 - framing;
            // On a cut, lastWide is only updated when leaving wide or close, so a contact shot
            // returns to whichever of those came before it.
            if (want != framing) { if (framing != 2) lastWide = framing; prevFraming = framing; framing = want; cutAt = ticks; }
            kind = clashKind; bossId = UltronState.clashBoss;
        } else if (kind != 0) {
            // Recording endAt here starts the play-out; result picks the FOV punch strength.
            kind = 0; endAt = ticks; result = UltronState.clashResult;
        }
    }

    public static ForgeCamera.Shot shot(final float partial) {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer me = mc.player;
        // Null hands the view back to the normal camera, including when another entity is the
        // camera.
        if (me == null || mc.level == null || mc.getCameraEntity() != me || !playing()) return null;
        final Entity boss = mc.level.getEntity(bossId);
        final float now = ticks + partial;
        if (kind == 0 || boss == null) {
            if (last == null) return null;
            // A boss that is missing mid-clash gets its own play-out: endAt restarts when it is
            // older than this clash or its window has run out.
            if (kind != 0 && (endAt < start || ticks - endAt >= HOLD + EXIT)) endAt = ticks;
            final float t = now - endAt;
            if (t < HOLD) return hold(me, boss, partial, last, t);
            // Linear 0..1 across EXIT ticks after the hold; e.g. t = 19 gives out = 0.5, which
            // smooth() leaves at 0.5.
            final float out = (t - HOLD) / EXIT;
            if (out >= 1F) { last = null; return null; }
            return blend(last, eyes(me, partial), smooth(out));
        }

        final float cut = now - cutAt;
        // The last argument is elapsed ticks / 60, the slow clock for wide drift and close
        // ease-in.
        ForgeCamera.Shot shot = frame(framing, me, boss, partial, (now - start) / 60F);
        // cuts into or out of the contact shot blend quickly
        final float span = framing == 2 || prevFraming == 2 ? 3F : BLEND;
        if (prevFraming >= 0 && cut < span) {
            shot = blend(frame(prevFraming, me, boss, partial, (now - start) / 60F), shot, smooth(cut / span));
        }
        final float in = (now - start) / ENTER;
        // Stored before the entry blend, so the play-out replays the framed shot rather than a mix
        // with the eyes.
        last = shot;
        return in < 1F ? blend(eyes(me, partial), shot, smooth(in)) : shot;
    }

    private static ForgeCamera.Shot hold(final LocalPlayer me, final Entity boss, final float partial,
                                         final ForgeCamera.Shot from, final float t) {
        final Vec3 focus = boss != null
            ? me.getEyePosition(partial).lerp(boss.getPosition(partial).add(0D, 1.6D, 0D), 0.5D)
            : from.pos();
        // Drifts at most 18% of the way toward the focus over the hold, keeping the last yaw and
        // pitch.
        final Vec3 aim = from.pos().lerp(focus, 0.18D * smooth(t / HOLD));
        return new ForgeCamera.Shot(safe(me, focus, aim), from.yaw(), from.pitch());
    }

    /** Narrows the field of view on impact beats and while the last shot plays out. */
    @SubscribeEvent
    public static void onFov(final ViewportEvent.ComputeFov event) {
        if (last == null || !event.usedConfiguredFov()) return;
        // Ticks since the clash ended; it exceeds the play-out window while a clash runs unless it
        // ended recently.
        final float t = ticks + (float) event.getPartialTick() - endAt;
        if (kind != 0 && (UltronState.clashBeat == 2
                || UltronState.clashBeat == 4)) {
            // f falls from 1 to 0 over seven ticks of beat age; e.g. beat 2 at age 3.5 gives f =
            // 0.5 and FOV × 0.9.
            final float f = 1F - Math.min(1F, ((float) UltronState.clashBeatAge + (float) event.getPartialTick())
                / 7F);
            event.setFOV(event.getFOV() * (1D - (UltronState.clashBeat == 2 ? 0.20D : 0.09D) * f));
            return;
        }
        if (t < 0F || t >= HOLD + EXIT) return;
        // Ramps in over the first three ticks, stays full for the rest of the hold, then falls
        // linearly over EXIT; clamped below.
        final float fade = t < HOLD ? Math.min(1F, t / 3F) : 1F - (t - HOLD) / EXIT;
        // results 0 and 1 narrow harder than the rest
        final float punch = result == 1 || result == 0 ? 0.16F : 0.08F;
        event.setFOV(event.getFOV() * (1D - punch * Mth.clamp(fade, 0F, 1F)));
    }

    private static ForgeCamera.Shot frame(final int mode, final LocalPlayer me, final Entity boss,
                                          final float partial, final float t) {
        final Vec3 myEye = me.getEyePosition(partial);
        final Vec3 bossEye = boss.getPosition(partial).add(0D, boss.getBbHeight() * 0.7D, 0D);
        // Horizontal vector from the player's eye to a point 0.7 of the boss's height up; gap is
        // its length, at least 1.
        Vec3 side = bossEye.subtract(myEye).multiply(1D, 0D, 1D);
        final double gap = Math.max(1D, side.length());
        // When the two stand almost on top of each other the player's own look direction gives the
        // axis instead.
        side = side.lengthSqr() < 1.0E-4 ? me.getLookAngle().multiply(1D, 0D, 1D).normalize() : side.normalize();
        // The horizontal axis rotated a quarter turn, used as the sideways offset for every
        // framing.
        final Vec3 right = new Vec3(-side.z, 0D, side.x);
        final Vec3 midpoint = myEye.lerp(bossEye, 0.5D);

        if (mode == 2) {
            // contact shot: low and off to the side of the meeting point, looking at it
            final Vec3 point = myEye.add(0D, -0.4D, 0D).lerp(bossEye, 0.5D);
            // Sideways distance grows with the gap, e.g. gap 4 puts it 2.6 blocks out.
            final Vec3 at = point.add(right.scale(2.0D + gap * 0.15D)).add(side.scale(-0.5D)).add(0D, -0.7D, 0D);
            final Vec3 eye = safe(me, point, at);
            final Vec3 look = point.add(0D, 0.3D, 0D).subtract(eye);
            return new ForgeCamera.Shot(eye, (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90F,
                (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG));
        }

        Vec3 pos, look;
        if (mode == 0) {
            // wide: off to the side of the midpoint, drifting along the line between them
            final double back = 3.6D + gap * 0.55D;
            final double drift = Mth.sin(t * 1.4F) * 0.9D;
            pos = midpoint.add(right.scale(back)).add(side.scale(drift)).add(0D, -0.35D, 0D);
            look = midpoint;
        } else {
            // close: behind the player's shoulder, easing in, looking at the boss
            pos = myEye.subtract(side.scale(2.1D)).add(right.scale(0.85D)).add(0D, 0.25D, 0D);
            // The 60-tick clock makes this reach its 0.6-block cap after 72 ticks.
            pos = pos.add(side.scale(Math.min(0.6D, t * 0.5D)));
            look = bossEye;
        }
        // The wide shot raycasts from the midpoint, the close shot from the player's eye.
        final Vec3 eye = safe(me, mode == 0 ? midpoint : myEye, pos);
        final Vec3 toward = look.subtract(eye);
        // Minecraft yaw is the atan2 heading minus 90 degrees; pitch is negated because positive
        // pitch looks down.
        final float yaw = (float) (Mth.atan2(toward.z, toward.x) * Mth.RAD_TO_DEG) - 90F;
        final float pitch = (float) -(Mth.atan2(toward.y, toward.horizontalDistance()) * Mth.RAD_TO_DEG);
        return new ForgeCamera.Shot(eye, yaw, pitch);
    }

    /**
     * Casts from the anchor to the wanted position against visual block shapes, ignoring fluids.
     */
    private static Vec3 safe(final Entity me, final Vec3 from, final Vec3 to) {
        final BlockHitResult hit = me.level().clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, me));
        if (hit.getType() == HitResult.Type.MISS) return to;
        final Vec3 back = from.subtract(to);
        // On a hit, steps 0.3 back from the hit toward the anchor; when anchor and target coincide
        // the hit point itself is used.
        return hit.getLocation().add(back.lengthSqr() < 1.0E-6 ? Vec3.ZERO : back.normalize().scale(0.3D));
    }

    private static ForgeCamera.Shot eyes(final LocalPlayer me, final float partial) {
        return new ForgeCamera.Shot(me.getEyePosition(partial), me.getViewYRot(partial), me.getViewXRot(partial));
    }

    private static ForgeCamera.Shot blend(final ForgeCamera.Shot a, final ForgeCamera.Shot b, final float t) {
        // rotLerp takes the short way round the yaw wrap; pitch needs no wrap and is lerped
        // directly.
        return new ForgeCamera.Shot(a.pos().lerp(b.pos(), t), Mth.rotLerp(t, a.yaw(), b.yaw()), Mth.lerp(t, a.pitch(), b.pitch()));
    }

    /**
     * Smoothstep of t clamped to 0..1, flat at both ends; e.g. 0.25 gives 0.15625.
     */
    private static float smooth(final float t) {
        final float c = Mth.clamp(t, 0F, 1F);
        return c * c * (3F - 2F * c);
    }
}
