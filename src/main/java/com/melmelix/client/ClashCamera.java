package com.melmelix.client;

import com.melmelix.power.ClashOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The duel's broadcast camera: a small montage of anchored shots — over-the-shoulder of the
 * caster, a wide side-on dolly, over-the-shoulder of the rival, or a close orb view — that takes
 * over from the player's own aim for the clash and hands back smoothly when it ends. The shot is
 * consumed by {@link ForgeCamera}; layered handheld noise and the punch rides the
 * {@link ViewportEvent.ComputeCameraAngles} hook, and {@link #flashAlpha(float)} drives the screen flash.
 *
 * <p>Everything here is client-only and gated behind the cinematics option; with it off the class
 * is inert.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClashCamera {

    /** Shot kinds. */
    private static final int OTS_ME = 0;
    private static final int WIDE = 1;
    private static final int OTS_RIVAL = 2;
    private static final int ORB = 3;

    private static final int ENTER = 12;   // ticks to cut in from the first-person view
    private static final int EXIT = 12;    // ticks to hand back
    private static final int BLEND = 8;    // ticks to blend between shots
    private static final int FLASH = 6;    // screen-flash ticks

    private static final RandomSource RNG = RandomSource.create();

    // ---- duel cinematography state (ticked in the client post tick) ----

    private static boolean on; // duel active and option on
    private static boolean exiting; // duel over, easing back to first person
    private static int ticks;
    private static int shot;
    private static int prevShot = -1;
    private static int shotStart;
    private static int shotLen;
    private static int enterStart;
    private static int exitStart;
    private static ForgeCamera.Shot last; // last computed shot (the exit starting point)

    // clash feedback (via punch())
    private static float punch;     // decaying tension punch
    private static float prevPunch;
    private static float lastMine;  // last seen clash progress — press-crossing detector
    private static float flashPower;        // 0..1 of the next flash
    private static int flashAt = -1000;

    private ClashCamera() {
    }

    /** True while a cinematic shot owns the camera (including the exit ease-out). */
    public static boolean playing() {
        return on || exiting;
    }

    /** Feed the camera punch / flash; ignored unless a shot is playing. Keeps the stronger punch. */
    public static void punch(float amount, boolean flash) {
        if (!playing()) {
            return;
        }
        punch = Math.max(punch, amount);
        if (flash) {
            flashAt = ticks;
            flashPower = Mth.clamp(amount, 0.3F, 1.0F);
        }
    }

    /** Opacity of the screen flash this frame, fading out over {@link #FLASH} ticks. */
    public static float flashAlpha(float partialTick) {
        if (!playing()) {
            return 0.0F;
        }
        float age = ticks + partialTick - flashAt;
        if (age < 0.0F || age > FLASH) {
            return 0.0F;
        }
        float k = 1.0F - age / FLASH;
        return k * k * 0.6F * flashPower;
    }

    /** Whether the duel camera should run right now. */
    private static boolean wanted(Minecraft mc) {
        LocalPlayer p = mc.player;
        return p != null && mc.level != null && ClashOptions.cinematics()
                && mc.getCameraEntity() == p && !p.isSpectator()
                && ClientDuels.duelRival(p) != null
                && ClientDuels.orb(p, 1.0F) != null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        prevPunch = punch;
        punch *= 0.78F;
        LocalPlayer me = mc.player;
        if (me == null || mc.level == null) {
            reset();
            return;
        }
        boolean want = wanted(mc);

        if (want && !on) {
            on = true;
            exiting = false;
            shot = OTS_ME;
            prevShot = -1;
            shotStart = ticks;
            enterStart = ticks;
            shotLen = shotLength();
            lastMine = ClientDuels.clashProgress(me, 1.0F);
        } else if (want) {
            if (ticks - shotStart >= shotLen) {
                prevShot = shot;
                // Advances one shot, or two with 20% chance, wrapping mod 4. From WIDE (1) a skip
                // lands on ORB (3), from ORB it wraps to OTS_ME (0). The new shot is never the one
                // that just ended.
                shot = (shot + (RNG.nextFloat() < 0.2F ? 2 : 1)) % 4;
                shotStart = ticks;
                shotLen = shotLength();
            }
            // a punch and flash whenever the clash progress crosses a quarter mark
            float p = ClientDuels.clashProgress(me, 1.0F);
            // Compares quarter bands of the progress, so each crossing fires exactly once per
            // tick. A jump across several marks in one tick still fires only once. Progress going
            // negative also counts, because floor(-0.1 * 4) is -1, not 0.
            if (Mth.floor(p * 4.0F) != Mth.floor(lastMine * 4.0F)) {
                punch(0.7F, true);
            }
            lastMine = p;
        } else if (on) {
            on = false;
            // The exit ease needs a starting shot. If no frame was rendered since the duel began,
            // there is nothing to blend from.
            exiting = last != null; // first person resumes on the next frame if we have nothing
            exitStart = ticks;
        }

        // This runs after the state switch, so a 12-tick exit clears itself here, in the same tick
        // that shot() would already return null.
        if (exiting && ticks - exitStart >= EXIT) {
            exiting = false;
            last = null;
        }
    }

    private static int shotLength() {
        return 30 + RNG.nextInt(21); // 1.5–2.5 s
    }

    private static void reset() {
        on = false;
        exiting = false;
        last = null;
        punch = 0.0F;
        prevPunch = 0.0F;
    }

    /**
     * The camera this frame, or null when the normal first-person path should run. Consumed by
     * {@link ForgeCamera}.
     */
    public static ForgeCamera.Shot shot(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null || !playing()) {
            return null;
        }
        float t = ticks + partialTick;

        if (on) {
            Entity rival = ClientDuels.duelRival(me);
            Vec3 orb = ClientDuels.orb(me, partialTick);
            if (rival == null || orb == null) {
                // hold the last shot rather than snapping to first person
                return last;
            }
            float p = (t - shotStart) / shotLen;
            ForgeCamera.Shot cur = compute(shot, me, rival, partialTick, p);
            ForgeCamera.Shot from = null;
            float blend = 1.0F;
            // prevShot is negative only for the opening shot. That shot blends in from the
            // player's eyes over ENTER ticks, while later cuts blend from the previous shot over
            // BLEND ticks.
            if (prevShot < 0) {
                blend = (t - enterStart) / (float) ENTER;
                from = eyes(me, partialTick);
            } else if (t - shotStart < BLEND) {
                blend = (t - shotStart) / (float) BLEND;
                // The previous shot is evaluated at p = 1, its final resting framing, so the cut
                // starts where that shot visually ended.
                from = compute(prevShot, me, rival, partialTick, 1.0F);
            }
            // The result is stored every frame. The exit ease and the no-rival fallback reuse it
            // as the last thing on screen.
            last = (from == null || blend >= 1.0F) ? cur : blend(from, cur, smooth(blend));
            return last;
        }

        // During exit, last is no longer updated. The ease goes from a frozen shot to the live eye
        // view, so the player's own look input is honoured by the end.
        float p = (t - exitStart) / (float) EXIT;
        if (last == null || p >= 1.0F) {
            return null;
        }
        return blend(last, eyes(me, partialTick), smooth(p));
    }

    /**
     * Build the shot of the given kind, anchor-safe: from its anchor point, the camera either sits
     * at the shot position or — if a wall is in between — is pulled to the ray hit, so no shot ever
     * clips through terrain.
     */
    private static ForgeCamera.Shot compute(int kind, LocalPlayer me, Entity rival, float pt, float p) {
        Vec3 eyeMe = me.getEyePosition(pt);
        Vec3 eyeRival = rival.getEyePosition(pt);
        Vec3 orb = ClientDuels.orb(me, pt);

        Vec3 toRival = eyeRival.subtract(eyeMe).multiply(1.0, 0.0, 1.0);
        // When the duelists stand nearly on top of each other horizontally (squared length below
        // 1e-4), normalize would be unstable. The caster's yaw supplies the axis instead.
        Vec3 axis = toRival.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, me.getYRot())
                : toRival.normalize();   // caster → rival, horizontal
        Vec3 side = new Vec3(-axis.z, 0.0, axis.x); // horizontal, perpendicular to the axis
        double dist = eyeMe.distanceTo(eyeRival);
        float drift = smooth(Mth.clamp(p, 0.0F, 1.0F)); // slow creep over the shot

        Vec3 anchor;
        Vec3 pos;
        Vec3 look;
        switch (kind) {
            case WIDE -> {
                anchor = orb;
                // Wide distance grows with the separation but is held to 4..14 blocks. For
                // example, 10 blocks apart gives 7 + 2.5 = 9.5.
                double w = Mth.clamp(dist * 0.7 + 2.5, 4.0, 14.0);
                // just above the lower of the two feet, so the clash reads at the duelists' elevation
                double feet = Math.min(me.getPosition(pt).y, rival.getPosition(pt).y);
                // drift runs from 0 to 1, so slide runs from -0.75 to +0.75 along the axis.
                double slide = (drift - 0.5) * 1.5; // a metre and a half of dolly across the shot
                pos = new Vec3(orb.x + side.x * w + axis.x * slide, feet + 0.45,
                        orb.z + side.z * w + axis.z * slide);
                look = orb.add(0.0, 0.15, 0.0);
            }
            case OTS_RIVAL -> {
                anchor = eyeRival;
                double s = 2.4 - 0.6 * drift;
                pos = eyeRival.add(axis.scale(s)).add(side.scale(0.8)).add(0.0, 0.25, 0.0);
                look = orb.lerp(eyeMe, 0.6);
            }
            case ORB -> {
                anchor = orb;
                Vec3 along = side.scale(0.8).subtract(axis.scale(0.55)).normalize();
                // Pushes in from 5 to 2.3 blocks as the shot progresses.
                double s = Mth.lerp(drift, 5.0, 2.3);
                pos = orb.add(along.scale(s)).add(0.0, -0.35, 0.0);
                look = orb;
            }
            default -> { // OTS_ME
                anchor = eyeMe;
                double s = 2.4 - 0.6 * drift;
                pos = eyeMe.subtract(axis.scale(s)).add(side.scale(0.8)).add(0.0, 0.25, 0.0);
                look = orb;
            }
        }

        // Every shot is clipped against blocks from its anchor, not from the player. That way the
        // camera stays on the anchor's side of any wall.
        pos = safe(me, anchor, pos);
        Vec3 d = look.subtract(pos);
        // atan2 gives radians measured from +X. The factor converts them to degrees, and
        // subtracting 90 turns the angle into Minecraft yaw, where 0 faces +Z. Pitch is negated
        // because positive Minecraft pitch looks down.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * 57.2957763671875);
        return new ForgeCamera.Shot(pos, yaw, pitch);
    }

    /** Pull {@code to} back to just in front of the first solid block on the way from {@code from}. */
    private static Vec3 safe(Entity me, Vec3 from, Vec3 to) {
        BlockHitResult hit = me.level().clip(new ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, me));
        if (hit.getType() == HitResult.Type.MISS) {
            return to;
        }
        Vec3 back = from.subtract(hit.getLocation());
        double l = back.length();
        // Steps 0.3 back toward the anchor from the hit point. If the hit is within 0.3 of the
        // anchor, the anchor itself is used, so the camera never passes behind it.
        return l < 0.3 ? from : hit.getLocation().add(back.scale(0.3 / l));
    }

    private static ForgeCamera.Shot eyes(LocalPlayer me, float pt) {
        return new ForgeCamera.Shot(me.getEyePosition(pt), me.getViewYRot(pt), me.getViewXRot(pt));
    }

    private static ForgeCamera.Shot blend(ForgeCamera.Shot a, ForgeCamera.Shot b, float k) {
        return new ForgeCamera.Shot(a.pos().lerp(b.pos(), k),
                Mth.rotLerp(k, a.yaw(), b.yaw()), Mth.lerp(k, a.pitch(), b.pitch()));
    }

    /**
     * Smoothstep on a clamped input: it is 0 at 0, 1 at 1, and has zero slope at both ends. Blend
     * factors past 1 therefore settle instead of overshooting.
     */
    private static float smooth(float k) {
        k = Mth.clamp(k, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }

    /**
     * Layered handheld noise plus the press punches, on top of whatever camera ran, while a duel
     * shot is playing.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (!playing() || mc.player == null) {
            return;
        }
        float pt = (float) event.getPartialTick();
        float t = ticks + pt;
        // tension: press lean and pulse during the clash plus a slow build, fading out on exit
        float tension;
        if (on) {
            float rampc = 0.25F + 0.55F * Math.abs(ClientDuels.clashProgress(mc.player, pt))
                    + 0.3F * ClashHud.pressPulse(pt);
            // The slow build reaches its 0.3 cap after 400 ticks of the duel.
            float rampi = Math.min(0.3F, (t - enterStart) / 400.0F * 0.3F);
            tension = rampc + rampi;
        } else {
            tension = 0.25F * (1.0F - Mth.clamp((t - exitStart) / (float) EXIT, 0.0F, 1.0F));
        }
        // Punch is interpolated between ticks so the decay (x0.78 per tick) looks smooth at frame
        // rate. A 0.7 punch adds up to 2.1° of amplitude.
        float amp = 0.35F * tension + 3.0F * Mth.lerp(pt, prevPunch, punch);
        // Sums of sines at unrelated frequencies avoid an obvious repeating wobble. Each axis has
        // its own frequencies and phases, so pitch, yaw and roll stay out of step with each other.
        float np = (Mth.sin(t * 2.3F) * 0.6F + Mth.sin(t * 3.7F + 1.3F) * 0.4F) * amp;
        float ny = (Mth.sin(t * 2.9F + 0.4F) * 0.5F + Mth.sin(t * 4.1F) * 0.3F) * amp;
        float nr = Mth.sin(t * 1.9F + 2.0F) * 0.6F * amp;
        event.setPitch(event.getPitch() + np);
        event.setYaw(event.getYaw() + ny);
        event.setRoll(event.getRoll() + nr);
    }

    /** While handing back to first person, hide the caster the camera flew through. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!exiting || event.getEntity() != mc.player || mc.player == null) {
            return;
        }
        if (mc.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(mc.player.getEyePosition(event.getPartialTick())) < 1.0) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears duel state when the player disconnects, so a new session does not start mid-shot
        // or mid-exit.
        reset();
    }
}
