package com.melmelix.mystic.cloak.client;

import com.melmelix.client.flight.FlightClient;
import com.melmelix.mystic.cloak.CloakConfig;
import com.melmelix.mystic.cloak.CloakFlight;
import com.melmelix.mystic.cloak.CloakNet;
import com.melmelix.mystic.cloak.CloakSentry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Cloak's flight model.
 *
 * <p>Modes: 0 off, 1 hover, 2 cruise, 3 glide. A double tap of jump takes off; while flying, a
 * single tap switches between hover and cruise and a double tap toggles gliding.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CloakControl {

    private CloakControl() {}

    private static int mode = 0;
    private static boolean fast;
    /**
     * The velocity we drive; pushed into the player each flying tick and kept across ticks.
     */
    private static Vec3 vel = Vec3.ZERO;
    /**
     * The motion we last set, compared next tick to detect an outside push; null means no baseline
     * yet.
     */
    private static Vec3 lastSet;
    private static int tick;

    /**
     * 999 means no takeoff is running; only values below takeoffTicks drive the rise.
     */
    private static int takeoffT = 999;
    private static int bobT;

    // Double-tap detection.
    private static int jumpHeld;
    /**
     * -100 is far enough back that the first press can never count as a double tap.
     */
    private static int lastPress = -100;
    private static int lastTap = -100;
    /**
     * -1 means no single tap is waiting; otherwise the tick of a tap that may still turn into a
     * double tap.
     */
    private static int pendingTap = -1;
    private static boolean jumpWas;

    /** Whether we switched the player's gravity off and still owe it back. */
    private static boolean gravityOff;

    /** Height the takeoff started from. */
    private static double takeoffY;

    /** Height the hover holds and bobs around. */
    private static double holdY;

    /**
     * -1 matches no mode, so the next send always goes out.
     */
    private static int sentMode = -1;
    private static boolean sentFast;

    private static float fov = 1.0f;

    /** Ticks after a catch during which a fast fall is braked harder. */
    private static final int FRIGHT_TICKS = 14;

    /**
     * Starts past FRIGHT_TICKS so the harder brake is off until caught() is called.
     */
    private static int caughtT = 999;

    static int mode() { return mode; }
    public static Vec3 velocity() { return vel; }

    /** Take over a flight mode the server forced on us. */
    static void adopt(int m) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Adopting the current mode does nothing and leaves the velocity alone.
        if (m == mode) return;

        if (m == 0) {
            end(p);
        } else {
            // A fresh engagement begins from wherever the body is.
            if (mode == 0 && p != null) {
                // Only from mode 0 is the body's motion taken on; a switch between air modes keeps
                // our velocity.
                vel = p.getDeltaMovement();
                holdY = p.getY();
            }
            mode = m;
            fast = false;
        }
        // Marked as already sent, so the server's own state isn't echoed back.
        sentMode = m;
        sentFast = false;
    }

    /** Restart the catch timer that briefly brakes a fall harder. */
    static void caught() {
        caughtT = 0;
    }

    static void reset() {
        caughtT = 999;
        mode = 0;
        fast = false;
        vel = Vec3.ZERO;
        lastSet = null;
        sentMode = -1;
        gravityOff = false;
        takeoffT = 999;
        pendingTap = -1;
    }

    /** Leave the air. */
    private static void end(LocalPlayer p) {
        mode = 0;
        fast = false;
        pendingTap = -1;
        // Gravity and momentum are only handed back if we took them; otherwise the body's motion
        // is left alone.
        if (p != null && gravityOff) {
            p.setNoGravity(false);
            // Hand the body its own momentum back.
            p.setDeltaMovement(vel);
        }
        gravityOff = false;
        lastSet = null;
    }

    /** Send only on a change, or when there are flags to report. */
    private static void send(int flags) {
        // Flags mark one-off events such as takeoff (1) or landing (4), so they always go out even
        // with no mode change.
        if (mode != sentMode || fast != sentFast || flags != 0) {
            sentMode = mode;
            sentFast = fast;
            PacketDistributor.sendToServer(new CloakNet.Req(mode, fast, flags));
        }
    }

    private static boolean canFly(LocalPlayer p) {
        return CloakFlight.allowed(p)
                && !p.isPassenger() && !p.isFallFlying() && !p.isInWater() && !p.isInLava()
                && !p.isSleeping() && !FlightClient.flying(p)
                && (!p.isCreative() || CloakConfig.creativeTakesDoubleTap());
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer p)) return;
        Minecraft mc = Minecraft.getInstance();
        tick++;

        boolean jump = mc.options.keyJump.isDown() && mc.screen == null;
        boolean press = jump && !jumpWas;
        boolean release = !jump && jumpWas;
        jumpWas = jump;
        int held = jumpHeld;
        // held keeps the length of the hold that just ended, read on release to tell a tap from a
        // hold.
        jumpHeld = jump ? jumpHeld + 1 : 0;

        int dt = CloakConfig.doubleTapTicks();

        // Not flying: all we watch for is the double-tap that starts it.
        if (mode == 0) {
            // Give gravity back if flight was ended from outside.
            if (gravityOff) end(p);

            if (press) {
                // Two presses within doubleTapTicks take off; e.g. with dt 7, presses on ticks 100
                // and 106 start flight.
                if (tick - lastPress <= dt && CloakFlight.wearing(p) && canFly(p)) {
                    lastPress = -100;
                    // The press that took off must not count as a tap when it is released.
                    jumpHeld = CloakConfig.tapTicks() + 1;
                    start(p);
                } else {
                    lastPress = tick;
                }
            }
            return;
        }

        // Anything that ends flight drops us out of the air.
        if (!CloakFlight.wearing(p) || p.isPassenger() || p.isSleeping() || p.isInWater() || p.isInLava()
                || p.isSpectator() || p.isDeadOrDying() || (p.onGround() && CloakSentry.detached(p))) {
            end(p);
            send(0);
            return;
        }

        // Where flight is no longer allowed, we can only glide.
        if (mode != 3 && !CloakFlight.allowed(p)) {
            // Forced into a glide rather than ended, so a player who loses permission mid-air
            // still comes down gently.
            mode = 3;
            fast = false;
        }

            // A quick double tap toggles between gliding and hovering.
            if (release && held <= CloakConfig.tapTicks()) {
                if (tick - lastTap <= dt) {
                    lastTap = -100; pendingTap = -1;
                    // Leaving a glide for hover also needs canFly; otherwise the second tap does
                    // nothing.
                    if (mode == 3) { if (canFly(p)) { mode = 1; holdY = p.getY(); } }
                    else { mode = 3; fast = false; }
                } else {
                    lastTap = tick;
                    pendingTap = tick;
                }
            }
            // A single tap acts only once dt ticks pass with no second tap, so a double tap never
            // also switches hover and cruise.
            if (pendingTap >= 0 && tick - pendingTap > dt) {
                pendingTap = -1;
                // A single tap switches between hover and cruise.
                if (mode == 1) { mode = 2; }
                else if (mode == 2) { mode = 1; fast = false; holdY = p.getY(); }
            }

        fly(p, mc, jump);
        send(0);
    }

    private static void start(LocalPlayer p) {
        boolean ground = p.onGround();
        mode = 1;
        fast = false;
        vel = p.getDeltaMovement();
        holdY = p.getY();
        if (ground) {
            takeoffT = 0;
            takeoffY = p.getY();
            // From the ground, half the horizontal speed is kept and vertical motion cleared; the
            // takeoff then eases up by itself.
            vel = new Vec3(vel.x * 0.5, 0, vel.z * 0.5);
        } else {
            // Already aloft: no takeoff, just a reaction.
            takeoffT = 999;
            CloakRenderer.react(p.getId(), 1, tick);
        }
        bobT = 0;
        // Flag 1 tells the server this start was a takeoff from the ground.
        send(ground ? 1 : 0);
        CloakRenderer.state(p.getId(), mode, ground ? 1 : 0);
    }

    private static void fly(LocalPlayer p, Minecraft mc, boolean jump) {
        // Vanilla flight stays off; we drive the motion ourselves.
        p.getAbilities().flying = false;
        // No gravity, no fall distance build-up, no sprinting.
        p.setNoGravity(true);
        gravityOff = true;
        p.fallDistance = 0.0f;
        p.setSprinting(false);

        // ── Knockback: an outside push nudges the current velocity; it does NOT hijack heading.
        Vec3 dm = p.getDeltaMovement();
        if (lastSet != null) {
            Vec3 shove = dm.subtract(lastSet);
            // Only changes between 0.06 and 4 blocks per tick count as a push; smaller ones are
            // drift and larger ones treated as teleports.
            if (shove.lengthSqr() > 0.06 * 0.06 && shove.lengthSqr() < 4.0 * 4.0) {
                // Only 60% of the push is taken in, and it adds to our velocity rather than
                // replacing the heading.
                vel = vel.add(shove.scale(0.6));
                CloakRenderer.react(p.getId(), 1, tick);
            }
        }

        boolean screen = mc.screen != null;
        // With a screen open all input reads as zero, so the flight eases toward rest instead of
        // keeping stale keys.
        float f = screen ? 0.0f : p.input.forwardImpulse;
        float s = screen ? 0.0f : p.input.leftImpulse;
        boolean up = jump;
        boolean down = !screen && mc.options.keyShift.isDown();
        boolean sprint = !screen && mc.options.keySprint.isDown();

        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));

        // Per-tick easing rates that cover 95% of a change within the configured times.
        double acc = 1.0 - Math.pow(0.05, 1.0 / Math.max(1.0, CloakConfig.accelSeconds() * 20.0));
        double brk = 1.0 - Math.pow(0.05, 1.0 / Math.max(1.0, CloakConfig.brakeSeconds() * 20.0));
        double vs = CloakConfig.verticalSpeed();

        // ── Take off: a smooth rise to the target, no bounce.
        int tT = CloakConfig.takeoffTicks();
        if (takeoffT < tT) {
            takeoffT++;
            float e = (float) takeoffT / tT;
            e = e * e * (3f - 2f * e); // smoothstep
            // Ease up to the takeoff height, with the rise speed clamped.
            double ty = takeoffY + CloakConfig.takeoffHeight() * e;
            // The rise is clamped to -0.2..0.5 per tick, and horizontal speed falls to 80% each
            // tick of the takeoff.
            vel = new Vec3(vel.x * 0.8, Mth.clamp(ty - p.getY(), -0.2, 0.5), vel.z * 0.8);
            // Kept in step so the hover holds where the takeoff ends rather than dropping back.
            holdY = p.getY() + vel.y;
            push(p);
            return;
        }

        // ── Hang in the air ────────────────────────────────────────────────────────
        if (mode == 1) {
            // Sprint forward from hover switches to cruise, and this same tick runs the cruise
            // branch below.
            if (sprint && f > 0) { mode = 2; }
            else {
                Vec3 h = forward.scale(f).add(side.scale(s));
                if (h.lengthSqr() > 1.0e-4) h = h.normalize().scale(CloakConfig.hoverDrift());
                // Vertical: jump climbs, shift sinks, otherwise a slow bob around the station we took.
                double ty;
                if (up)        { ty = vs; holdY = p.getY(); }
                else if (down) { ty = -vs; holdY = p.getY(); }
                else {
                    bobT++;
                    // Sine period ≈ 2π/0.105 ≈ 60 ticks; the swing is half of hoverBob either way.
                    double bob = CloakConfig.hoverBob() * 0.5 * Math.sin(bobT * 0.105);
                    // 30% of the gap to the station each tick, capped to 0.12 blocks per tick.
                    ty = Mth.clamp((holdY + bob - p.getY()) * 0.3, -0.12, 0.12);
                }
                Vec3 target = new Vec3(h.x, ty, h.z);
                ease(target, acc, brk);
                land(p, down);
                push(p);
                return;
            }
        }

        // ── Cruise / Full Speed ────────────────────────────────────────────────────
        if (mode == 2) {
            fast = sprint && f > 0;
            double speed = fast ? CloakConfig.fastSpeed() : CloakConfig.normalSpeed();

            Vec3 look = p.getLookAngle();
            // Forward follows the full look including pitch; backward and sideways stay level.
            Vec3 d = look.scale(Math.max(0, f)).add(forward.scale(Math.min(0, f))).add(side.scale(s));
            Vec3 target = Vec3.ZERO;
            if (d.lengthSqr() > 1.0e-4) {
                d = d.normalize();
                // Going backward or only sideways is capped at 70% of normal speed.
                target = d.scale(f > 0 ? speed : CloakConfig.normalSpeed() * 0.7);
            }
            // Jump climbs, shift sinks.
            if (up) target = target.add(0, vs, 0);
            else if (down) target = target.add(0, -vs, 0);

            ease(target, acc, brk);
            // Cruise drags the hover station with it, so a switch to hover holds the current
            // height.
            holdY = p.getY();
            land(p, down);
            push(p);
            return;
        }

        // ── Glide — keep the way we were going and ease down.
        Vec3 h = new Vec3(vel.x, 0, vel.z);
        double hs = h.length();
        if (f > 0) {
            // Forward slowly bends the heading toward the view and builds speed.
            double want = Math.max(hs, 0.30);   // an idle throttle still gets you somewhere
            // With no horizontal speed, forward gives the starting heading.
            Vec3 dir = hs > 1.0e-4 ? h.scale(1.0 / hs) : forward;
            // Turns 8% of the way toward the view each tick, so the heading bends slowly.
            dir = dir.add(forward.subtract(dir).scale(0.08)).normalize();
            hs += (want - hs) * 0.04;
            h = dir.scale(hs);
        } else if (f < 0) {
            h = h.scale(0.94);
        } else {
            h = h.scale(0.995);
        }
        // The glide sinks slowly; shift sinks faster.
        double sink = CloakConfig.glideSink() * (down ? 2.5 : 1.0);
        caughtT++;
        // Right after a catch, a fall faster than the sink rate is braked harder.
        double vy = vel.y + (-sink - vel.y) * (caughtT < FRIGHT_TICKS && vel.y < -sink ? 0.35 : 0.15);
        vel = new Vec3(h.x, vy, h.z);
        if (p.onGround()) {
            end(p);
            // Show the landing right away and tell the server.
            CloakRenderer.state(p.getId(), 0, 4);
            // Cleared so send(4) always goes out, even if the server already knows mode 0.
            sentMode = -1;
            send(4);
            return;
        }
        push(p);
    }

    /** Ease vel toward target, braking faster than we accelerate. */
    private static void ease(Vec3 target, double acc, double brk) {
        double tl = target.length(), vl = vel.length();
        // The 0.01 dead band keeps near-equal speeds on the acceleration rate.
        double k = tl < vl - 0.01 ? brk : acc;
        // Above cruise speed, speeding up runs at 55% of the rate.
        if (tl > CloakConfig.normalSpeed() * 1.05 && tl > vl) k *= 0.55; // slower build-up above cruise speed
        vel = vel.add(target.subtract(vel).scale(k));
    }

    private static void land(LocalPlayer p, boolean down) {
        // Touching ground alone lands only when sinking or holding shift, so flying low along the
        // ground is still possible.
        if (p.onGround() && (down || vel.y < -0.02)) {
            vel = new Vec3(vel.x * 0.3, 0, vel.z * 0.3);
            end(p);
            CloakRenderer.state(p.getId(), 0, 4);
            sentMode = -1;
            send(4);
        }
    }

    private static void push(LocalPlayer p) {
        // A landing in this tick has already ended flight; its motion is left to the body.
        if (mode == 0) return;
        p.setDeltaMovement(vel);
        lastSet = vel;
    }

    /**
     * After the move has resolved: on a collision, drop only the components the body couldn't
     * take this tick and keep the rest.
     */
    @SubscribeEvent
    public static void onTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof LocalPlayer p)) return;
        if (mode == 0) return;
        p.getAbilities().flying = false; // keep vanilla flight off
        Vec3 dm = p.getDeltaMovement();
        // Per axis, take the actual motion only where it was cut to under half of ours.
        double x = Math.abs(dm.x) < Math.abs(vel.x) * 0.5 ? dm.x : vel.x;
        double y = Math.abs(dm.y) < Math.abs(vel.y) * 0.5 ? dm.y : vel.y;
        double z = Math.abs(dm.z) < Math.abs(vel.z) * 0.5 ? dm.z : vel.z;
        if (p.horizontalCollision || p.verticalCollision) {
            vel = new Vec3(x, y, z);
        }
        // The resolved motion is the baseline for next tick's knockback check, so a collision cut
        // is not taken for a push.
        lastSet = p.getDeltaMovement();
    }

    /** Widen the FOV with speed while cruising. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getPlayer() != mc.player) return;
        float want = mode == 2
                ? 1.0f + 0.12f * (float) Mth.clamp(vel.length() / CloakConfig.fastSpeed(), 0, 1) : 1.0f;
        // Moves 10% toward the target each frame, so the FOV widens and narrows smoothly.
        fov += (want - fov) * 0.10f;
        // Near 1 nothing is applied, which leaves other FOV changes alone once we settle.
        if (Math.abs(fov - 1.0f) > 0.002f) event.setNewFovModifier(event.getNewFovModifier() * fov);
    }
}
