package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.client.ClientCinematic;
import com.melmelix.ironman.hulkbuster.HbAim;
import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HulkbusterEntity;
import com.melmelix.ironman.suitfx.hud.HaloHud;
import com.melmelix.ironman.suitfx.hud.HaloPayloads;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.ironman.suitfx.hud.client.HaloKeys;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbAimClient {

    /** A challenger must beat the current soft lock's score by this margin for {@link #SWITCH_TICKS} in a row. */
    static final double SWITCH_MARGIN = 4.0;
    static final int SWITCH_TICKS = 4;
    /** Ticks between repeated aim packets while a target is held. */
    static final int REFRESH = 10;

    // ---- kinetic assist (hard lock only) ------------------------------------------------------
    /** Per-second rate the view converges toward the target. */
    private static final float FOLLOW = 7f;
    /** Per-second rate the assist blend approaches 0/1. */
    private static final float ENVELOPE = FOLLOW;
    /** How much the assist yields to real mouse motion at full mouse activity. */
    private static final float MOUSE_YIELD = 0.85f;
    private static final float MOUSE_FULL = 120f; // deg/s = "fully stirred"
    private static final float MOUSE_DECAY = 5f;  // per second
    /** Radius in degrees of the soft bound around the target, before mouse raising. */
    private static final float NUDGE = 14f;
    /** How fast excess beyond the bound is shed, per second. */
    private static final float CONE_RATE = 9f;

    // ---- lock state ---------------------------------------------------------------------------
    private static LivingEntity target;     // current lock, hard or soft
    private static LivingEntity challenger; // competing pick, soft locks only
    private static boolean hard;
    private static int challengerTicks;
    private static int blind;   // ticks since the target was last in sight
    private static int ticks;   // monotonic client tick counter
    private static int takenAt; // ticks value when current target was taken

    // ---- uplink -------------------------------------------------------------------------------
    private static int sentAt = -100;
    private static int sentId = -2;
    private static boolean sentHard;
    private static boolean keyWas;

    // ---- assist state -------------------------------------------------------------------------
    private static Vec3 vel = Vec3.ZERO;
    private static Entity velOf;
    private static float assist;   // 0..1 envelope
    private static float mouse;    // 0..1 mouse-intent estimate
    private static float lastYaw;
    private static float lastPitch;
    private static boolean haveLast;
    private static long lastFrame;

    private HbAimClient() {}

    // ---- state API (render-side reads) --------------------------------------------------------

    public static LivingEntity target() { return target; }

    /** True only while the lock is hard and a target is held. */
    public static boolean hard() { return hard && target != null; }

    /** Client ticks since the current target was taken. */
    public static int heldTicks() { return target == null ? 0 : ticks - takenAt; }

    // ---- static helpers -----------------------------------------------------------------------

    /** Loose cone test: 70 degrees while hard-locked, otherwise the aim cone plus 10. */
    public static boolean inFront(Player p, LivingEntity e) {
        // The same cone is used while soft-locked, so a target only leaves it through the 1.35
        // leash in onTick.
        return off(p, e) < (hard ? 70.0 : HbAim.cone() + 10.0);
    }

    /**
     * "Where to shoot": the target's body center pushed forward along its tracked velocity by the
     * estimated flight time (distance / 4 ticks, capped at 40), refined over three passes.
     */
    public static Vec3 leadPoint(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (target == null || mc.player == null) return null;

        Vec3 from = mc.player.getEyePosition(pt);
        Vec3 c = target.getPosition(pt).add(0, target.getBbHeight() * 0.5, 0);

        // The smoothed velocity is used only when it was tracked for this same entity; otherwise
        // the targeting motion is used.
        Vec3 v = velOf == target ? vel : HaloTargeting.motion(target);
        Vec3 at = c;
        for (int i = 0; i < 3; i++) {
            // Flight time is distance divided by 4, capped at 40 ticks. At 20 blocks with no
            // motion that is 5 ticks; three passes let the time follow the moved aim point.
            double t = Math.min(40.0, at.distanceTo(from) / 4.0);
            at = c.add(v.scale(t));
        }
        return at;
    }

    // ---- tracking core ------------------------------------------------------------------------

    private static boolean usable(Minecraft mc) {
        return mc.player != null && mc.level != null
                && HulkbusterPilotClient.own() != null
                && !mc.player.isSpectator()
                && !ClientCinematic.active();
    }

    /** Angle (degrees) between the player's view and an entity's body-center; 0 when the view ray
     *  already passes through the entity's body. */
    private static double off(Player p, LivingEntity e) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        // A ray 1.4 times the aim range that hits the padded body counts as dead-on, so large
        // close targets score 0.
        if (HaloTargeting.clipBody(e, 0.6, eye, eye.add(look.scale(HbAim.range() * 1.4))).isPresent()) {
            return 0.0;
        }
        Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
        double len = to.length();
        // With the eye inside the box center the angle is undefined, so it counts as 0.
        if (len < 1e-3) return 0.0;
        // The clamp keeps rounding from pushing the cosine past plus or minus 1, where acos
        // returns NaN.
        return Math.toDegrees(Math.acos(Mth.clamp(to.dot(look) / len, -1.0, 1.0)));
    }

    /** Shared candidate filter for the scan loop: range separately, everything else here. */
    private static boolean candidate(LocalPlayer p, LivingEntity e) {
        return HaloHud.scannable(p, e)
                && !(e instanceof HulkbusterEntity) // no hulkbusters
                && e.getVehicle() != p
                && p.getVehicle() != e
                && !HbHoldClient.held(e)            // a held entity is no target
                && !e.isRemoved();
    }

    /** Unobstructed line from the eye to the entity's body center or its eyes. */
    private static boolean inSight(LocalPlayer p, LivingEntity e) {
        Vec3 eye = p.getEyePosition();
        return clear(p, eye, e.getBoundingBox().getCenter())
                || clear(p, eye, e.getEyePosition());
    }

    private static boolean clear(LocalPlayer p, Vec3 a, Vec3 b) {
        return p.level()
                .clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .getType() == HitResult.Type.MISS;
    }

    private static LivingEntity pick(LocalPlayer p) {
        double range = HbAim.range();
        double cone = HbAim.cone();
        List<LivingEntity> near = p.level()
                .getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range), e -> candidate(p, e));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : near) {
            // The entity box is an inflated cube, so distance from the eye is checked again here
            // to keep a sphere.
            double d = e.getBoundingBox().getCenter().distanceTo(p.getEyePosition());
            if (d > range) continue;
            double a = off(p, e);
            if (a > cone) continue;
            // One degree off the view weighs the same as about 16.7 blocks of distance. This
            // formula must match score().
            double score = a + d * 0.06;
            // The sight raycasts run only for entities that would improve the score, which saves
            // clip calls.
            if (score < bestScore && inSight(p, e)) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private static double score(LocalPlayer p, LivingEntity e) {
        return off(p, e) + e.getBoundingBox().getCenter().distanceTo(p.getEyePosition()) * 0.06;
    }

    private static void take(LivingEntity e) {
        target = e;
        takenAt = ticks;
        challenger = null;
        challengerTicks = 0;
        blind = 0;
    }

    private static void drop() {
        target = null;
        hard = false;
        challenger = null;
        challengerTicks = 0;
        blind = 0;
    }

    // ---- ticking ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The counter keeps counting while paused, so a refresh can be sent right after unpausing.
        ticks++;
        // no lock changes and no uplink traffic while paused
        if (mc.isPaused()) return;

        if (!usable(mc)) {
            // sentId of 0 or more means the server still holds a target, so one forced clear is
            // sent.
            if (target != null || sentId >= 0) {
                drop();
                send(mc, true);
            }
            keyWas = false;
            return;
        }
        LocalPlayer p = mc.player;

        // ---- key edges -> lock state ----
        boolean key = mc.screen == null && HaloKeys.SCAN.isDown();
        boolean press = key && !keyWas;
        keyWas = key;

        if (press) {
            // Queued clicks are drained so they do not trigger a second toggle on later ticks.
            while (HaloKeys.SCAN.consumeClick()) {
                // swallow queued clicks
            }
            // A press with shift held while unlocked does nothing; a press while hard-locked,
            // shift or not, releases.
            if (!hard() && !p.isShiftKeyDown()) {
                if (target != null) {
                    hard = true;
                    // The held time restarts at hardening, so heldTicks counts from the hard lock.
                    takenAt = ticks;
                    p.playSound(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 1.3f);
                    p.playSound(SoundEvents.BEACON_ACTIVATE, 0.4f, 1.7f);
                } else {
                    // no target to harden
                    p.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.6f);
                }
            } else if (hard()) {
                hard = false; // soft lock keeps tracking until LOS/range/cone lets go
                p.playSound(SoundEvents.BEACON_DEACTIVATE, 0.35f, 1.6f);
            }
        }

        // ---- tracking upkeep (cone/range/LOS for both modes) ----
        double range = HbAim.range();
        double cone = HbAim.cone();
        if (target != null) {
            // A target that fails the filter or is in another level counts as lost, and its
            // distance is treated as infinite.
            boolean alive = candidate(p, target) && target.level() == p.level();
            double d = alive ? target.distanceTo(p) : Double.MAX_VALUE;
            boolean seen = alive && inSight(p, target);
            blind = seen ? 0 : blind + 1;

            // hard locks get more range and 60 ticks out of sight; soft locks 6 ticks and a cone leash
            boolean dragged = !alive
                    || d > range * (hard ? 1.3 : 1.1)
                    || blind > (hard ? 60 : 6)
                    || (!hard && off(p, target) > cone * 1.35); // soft: leash with slack
            if (dragged) {
                // The release sound plays only when a hard target was lost, not when it drifted
                // out of range or sight.
                if (hard && !alive) {
                    p.playSound(SoundEvents.BEACON_DEACTIVATE, 0.3f, 1.9f);
                }
                drop();
            }
        }

        // Velocity is tracked only after upkeep, so a dropped target is not sampled.
        if (target != null) trackVelocity(target);

        // ---- soft-lock pick ----
        if (!hard) {
            LivingEntity best = pick(p);
            if (target == null) {
                if (best != null) take(best);
            } else if (best != null && best != target) {
                // hysteresis: a clearly better pick must win SWITCH_TICKS in a row
                boolean better = score(p, best) + SWITCH_MARGIN < score(p, target);
                // The count goes up only when the same challenger wins again; a new winner starts
                // at 1, and a tick with no win resets it to 0.
                challengerTicks = better && best == challenger ? challengerTicks + 1 : (better ? 1 : 0);
                challenger = better ? best : null;
                // take() clears the challenger, so the new target starts with no pending switch.
                if (challengerTicks >= SWITCH_TICKS) take(best);
            } else {
                challenger = null;
                challengerTicks = 0;
            }
        }

        send(mc, false);
    }

    private static void send(Minecraft mc, boolean force) {
        // -1 means no target. sentId starts at -2 so the first send always differs.
        int id = target == null ? -1 : target.getId();
        boolean h = hard();
        // Nothing is recorded as sent without a connection, so the change is sent once one exists.
        if (mc.getConnection() == null) return;
        if (force || id != sentId || h != sentHard || (id >= 0 && ticks - sentAt >= REFRESH)) {
            PacketDistributor.sendToServer(new HbAimNet.AimPayload(id, h));
            sentId = id;
            sentHard = h;
            sentAt = ticks;
        }
        // request a scan of the held target every 5 ticks
        if (id >= 0 && ticks % 5 == 0) {
            PacketDistributor.sendToServer(new HaloPayloads.ScanRequest(id));
        }
    }

    private static void trackVelocity(LivingEntity e) {
        Vec3 raw = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
        // A jump of more than 4 blocks in one tick is read as zero motion, so it does not skew the
        // lead.
        if (raw.lengthSqr() > 4.0 * 4.0) raw = Vec3.ZERO; // over 4 blocks/tick counts as a teleport
        if (velOf != e) {
            velOf = e;
            vel = raw; // new target: no phantom velocity
        } else {
            // An exponential average: each tick moves 30% of the way toward the newest sample.
            vel = vel.add(raw.subtract(vel).scale(0.3));
        }
    }

    // ---- kinetic pointing ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        long nanos = System.nanoTime();
        // dt from the clock, clamped to 0.1 s for long hitches
        float dt = lastFrame == 0L ? 0f : Mth.clamp((nanos - lastFrame) / 1_000_000_000f, 0f, 0.1f);
        lastFrame = nanos;
        if (p == null || mc.level == null || mc.isPaused()) {
            // The next frame rebuilds the last look before estimating mouse speed, so the time
            // away is not read as motion.
            haveLast = false;
            return;
        }

        // mouse-intent estimate from the look change since the end of last frame.
        // Keyboard-only play decays to 0: full authority.
        if (haveLast && dt > 0f) {
            // The yaw difference is wrapped, so crossing ±180 does not count as a large spin.
            float my = Mth.wrapDegrees(p.getYRot() - lastYaw);
            float mp = p.getXRot() - lastPitch;
            float mouseSpeed = (float) Math.sqrt(my * my + mp * mp) / dt;
            float active = Mth.clamp(mouseSpeed / MOUSE_FULL, 0f, 1f);
            // Mouse intent rises at once but decays at 5 per second, so any quick flick yields the
            // aim for a moment.
            mouse = Math.max(active, mouse * (float) Math.exp(-MOUSE_DECAY * dt));
        }

        boolean on = hard() && target.isAlive() && mc.screen == null && usable(mc);
        float aimDt = on ? 1f : 0f;
        // The assist moves toward 1 when on and 0 when off at a time-based rate, the same at any
        // frame rate.
        assist += (aimDt - assist) * (1f - (float) Math.exp(-ENVELOPE * dt));
        // Once the assist falls below 0.01 while off, it snaps to 0, which ends follow() calls.
        if (!on && assist < 0.01f) assist = 0f;

        if (target != null && assist > 0.001f && dt > 0f) {
            float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
            follow(p, target, pt, dt);
        }

        lastYaw = p.getYRot();
        lastPitch = p.getXRot();
        haveLast = true;
    }

    private static void follow(LocalPlayer p, LivingEntity e, float pt, float dt) {
        // This gives a lead of about 2.86 ticks of tracked velocity.
        float lead = Math.min(6f, 2.857143f);
        Vec3 aim = e.getPosition(pt).add(0, e.getBbHeight() * 0.5, 0)
                .add(velOf == e ? vel.scale(lead) : Vec3.ZERO)
                .subtract(p.getEyePosition(pt));
        if (aim.lengthSqr() < 1e-4) return;

        double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // This turns the direction into the game's yaw, where 0 faces +Z, hence the minus 90.
        float wantYaw = (float) (Mth.atan2(aim.z, aim.x) * Mth.RAD_TO_DEG) - 90f;
        float wantPitch = (float) -(Mth.atan2(aim.y, flat) * Mth.RAD_TO_DEG);
        float offYaw = Mth.wrapDegrees(p.getYRot() - wantYaw); // how far the player is FROM the target
        float offPitch = p.getXRot() - wantPitch;

        // mouse-gated convergence toward the target...
        float k = (1f - (float) Math.exp(-FOLLOW * dt)) * assist * (1f - MOUSE_YIELD * mouse);
        float nYaw = offYaw * (1f - k);
        float nPitch = offPitch * (1f - k);

        // ...and a soft circular bound, raised by mouse intent
        float cone = NUDGE * (1f + mouse);
        float offAll = (float) Math.sqrt(nYaw * nYaw + nPitch * nPitch);
        if (offAll > cone) {
            // Only the part outside the bound is pulled back. With mouse at 1 the bound doubles to
            // 28 degrees.
            float back = (offAll - cone) * (1f - (float) Math.exp(-CONE_RATE * dt)) * assist;
            float scale = (offAll - back) / offAll;
            nYaw *= scale;
            nPitch *= scale;
        }
        float dYaw = nYaw - offYaw;
        float dPitch = nPitch - offPitch;
        if (Math.abs(dYaw) < 1e-5f && Math.abs(dPitch) < 1e-5f) return;

        // clamp pitch and shift the previous rotation by the applied delta so interpolation follows
        float pitch = Mth.clamp(p.getXRot() + dPitch, -90f, 90f);
        float applied = pitch - p.getXRot();
        p.setYRot(p.getYRot() + dYaw);
        p.setXRot(pitch);
        // The previous rotation is moved by the same amount, so the frame blend does not snap back
        // to the old view.
        p.yRotO += dYaw;
        // The previous pitch moves by the clamped delta, so it stays in step at the ±90 limit.
        p.xRotO = Mth.clamp(p.xRotO + applied, -90f, 90f);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        drop();
        // drop() leaves the sent state alone, so it is reset here.
        sentId = -2; // forces a resend on the next connection
        velOf = null;
        vel = Vec3.ZERO;
        mouse = 0f;
        assist = 0f;
        haveLast = false;
    }
}
