package com.melmelix.gamma.client;

import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.GammaMove;
import com.melmelix.gamma.GammaNet;
import com.melmelix.gamma.climb.GammaClimb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gamma client-side jump handling, steered from the tick's own {@link Input}: tap Jump to jump,
 * hold it to charge a leap and release to launch (a charge scales the burst). Also runs the
 * coyote carry ({@link #carry}) that keeps walking pace off a ledge and a short slide on landing.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class GammaMoveClient {

    /** Hold ≥5t = charging. */
    public static final int TAP_TICKS = 5;

    // Airborne carry: per-tick keep factor, measured against vanilla's 0.91 air drag.
    public static final double AIR_KEEP = 0.992;
    public static final double AIR_DRAG = 0.91;

    // Landing slide: each tick the carried speed is multiplied by a keep factor that eases
    // from LAND_KEEP toward the floor's own drag (friction × 0.91) over LAND_EASE ticks.
    public static final double LAND_KEEP = 0.84;  // keep factor right after landing
    public static final int LAND_EASE = 8;        // ticks to ease from LAND_KEEP to the floor's drag
    public static final double LEAP_CARRY = 0.9;  // share of last tick's travel added to a leap
    private static final double CARRY_MIN = 0.12; // below this speed there is no carry

    /**
     * Optional hook that lets a leap kick off something the player is anchored to.
     */
    public interface Anchor {
        /** The player has something to leap from. */
        boolean anchored(LocalPlayer p);

        /** Direction to launch in; null or zero falls back to where the player faces. */
        Vec3 direction(LocalPlayer p);

        /** Called after a leap off the anchor. */
        void launched(LocalPlayer p, float charge);

        /** True while leaps must stand down entirely. */
        default boolean blocks(LocalPlayer p) { return false; }
    }

    /** Installed by whichever mod provides an anchor; null = no anchored leaps. */
    public static Anchor anchor;

    // ---- charge state ----
    private static boolean pressing;   // Jump held since a grounded press
    private static boolean started;    // charge engaged (held TAP_TICKS)
    private static boolean wasDown;
    private static int held;
    private static int offGround;      // consecutive ticks off the ground while pressing
    private static final int OFF_GROUND_GRACE = 6;
    private static boolean airborne;   // a launched leap that hasn't landed yet
    private static int airTicks;
    private static float airCharge;
    private static Vec3 lastPos;

    private static Vec3 lastTravel = Vec3.ZERO;  // horizontal travel since the previous input read
    private static boolean inAir;                // the airborne carry is armed
    private static boolean launchedNow;          // a leap fired this tick — that motion is already set
    private static double airCap;                // the horizontal speed this airtime is limited to
    private static double glideCap;              // landing slide speed cap
    private static int glideTicks;               // ticks sliding on the floor since leaving the air

    private GammaMoveClient() {}

    public static boolean charging() { return pressing && started; }

    public static boolean pressing() { return pressing; }

    /** Accumulated charge 0..1 once the charge has engaged, else 0. */
    public static float charge() { return charging() ? GammaMove.chargeAt(held - TAP_TICKS) : 0f; }

    private static boolean anchored(LocalPlayer p) { return anchor != null && anchor.anchored(p); }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!(event.getEntity() instanceof LocalPlayer p) || p != mc.player) return;
        Input in = event.getInput();

        // Horizontal travel since the last read; jumps over 8 blocks (teleports) count as none.
        Vec3 pos = p.position();
        Vec3 travel = lastPos == null ? Vec3.ZERO : pos.subtract(lastPos);
        lastPos = pos;
        // Squared length 64 is 8 blocks; a larger jump is treated as a teleport so it never feeds
        // the carry or a leap's carried travel.
        lastTravel = travel.horizontalDistanceSqr() > 64 ? Vec3.ZERO : new Vec3(travel.x, 0, travel.z);
        // Cleared every read so only a launch fired later in this same call makes carry() stand
        // down.
        launchedNow = false;

        // While a screen is open Jump keeps its last state, so typing in a chat or menu never starts
        // or releases a charge.
        boolean down = mc.screen == null ? mc.options.keyJump.isDown() : wasDown;
        // No leaps while swimming, in lava, flying, gliding, riding, or while the anchor blocks them.
        boolean able = GammaForm.active(p) && p.isAlive() && !p.isSpectator() && !p.isPassenger()
                && !p.getAbilities().flying && !p.isInWater() && !p.isInLava() && !p.isFallFlying()
                && (anchor == null || !anchor.blocks(p));
        // Losing capability drops all charge, leap and carry state at once; wasDown is still
        // updated so a Jump held through the lockout cannot count as a fresh press afterwards.
        if (!able) {
            // 2 = cancel a started charge
            if (pressing && started) PacketDistributor.sendToServer(
                    new GammaNet.LeapPayload(2, 0f));
            pressing = false;
            started = false;
            wasDown = down;
            inAir = false;
            glideCap = 0;
            airborne = false;
            return;
        }

        // A heavy action takes over the body: a pending or airborne leap stands down.
        if ((airborne || pressing) && barMove(GammaActions.current(p))) {
            airborne = false;
            if (pressing) { pressing = false; started = false; }
        }

        // Track the leap until it lands, then play the landing action.
        if (airborne) {
            airTicks++;
            // The first three ticks are ignored so the launch tick, when the player may still read
            // as on the ground, does not count as a landing.
            if (airTicks > 3 && p.onGround()) {
                airborne = false;
                GammaActions.playLocal(p, BruteAction.LEAP_LAND, airCharge);
            } else if (airTicks > 200 || anchored(p)) {
                // Give up after 200 ticks, or once anchored again.
                airborne = false;
            }
        }

        // Being anchored counts as grounded for starting a charge.
        boolean grounded = p.onGround() || anchored(p);

        if (pressing) {
            if (down) {
                held++;
                // Vanilla jumping is suppressed on every held tick; only a release before
                // TAP_TICKS hands the jump back to vanilla.
                in.jumping = false;   // holding to charge, not to jump
                // The server hears of a charge only once it engages; a tap shorter than TAP_TICKS
                // sends nothing unless it fires off an anchor.
                if (held >= TAP_TICKS && !started) {
                    started = true;
                    // 0 = charge start
                    PacketDistributor.sendToServer(new GammaNet.LeapPayload(0, 0f));
                    GammaActions.playLocal(p, BruteAction.LEAP_CHARGE, 0f);
                }
                // Leaving the ground for too long while charging voids the charge.
                offGround = grounded ? 0 : offGround + 1;
                if (offGround > OFF_GROUND_GRACE) {
                    if (started) PacketDistributor.sendToServer(new GammaNet.LeapPayload(2, 0f));
                    pressing = false;
                    started = false;
                }
            } else {
                if (!started) {
                    // An anchored tap sends a charge start before launch() so the server always
                    // sees a start ahead of the launch packet.
                    if (anchored(p)) {
                        // A quick tap still fires an uncharged leap off the anchor.
                        PacketDistributor.sendToServer(new GammaNet.LeapPayload(0, 0f));
                        launch(p, null, 0f);
                    } else if (p.onGround()) {
                        // A tap released in mid-air does nothing; it does not queue a jump for
                        // landing.
                        in.jumping = true;   // tap Jump = normal jump
                    }
                } else {
                    // Charge counts from engagement: held 5 gives chargeAt(0), held 15 gives
                    // chargeAt(10).
                    launch(p, null, GammaMove.chargeAt(held - TAP_TICKS));
                }
                pressing = false;
                started = false;
            }
        } else if (down && !wasDown && grounded) {
            pressing = true;
            started = false;
            held = 1;
            offGround = 0;
            in.jumping = false;   // the first held tick must not jump
        }
        wasDown = down;

        // Runs last so it sees launchedNow and the pressing state set above.
        carry(p, in);
    }

    /**
     * The coyote carry: walking off a ledge keeps the last tick's pace, which decays by
     * {@link #AIR_KEEP} per tick in the air; landing starts a short slide that eases toward the
     * floor's own friction and stops at walls or after 40 ticks.
     */
    private static void carry(LocalPlayer p, Input in) {
        // A fresh launch, an anchor, climbing or a scripted action own the motion; the carry
        // disarms and the slide is dropped.
        if (launchedNow || anchored(p) || GammaClimb.climbing(p) || scripted(p)) {
            inAir = false;
            glideCap = 0;
            return;
        }
        Vec3 v = p.getDeltaMovement();
        double h = v.horizontalDistance();
        double run = lastTravel.length();
        if (!p.onGround()) {
            if (!inAir) {
                inAir = true;
                glideCap = 0;     // fresh airtime — no tail from an earlier slide
                // The cap starts at the pace walked just before leaving the ground and shrinks by
                // AIR_KEEP each airborne tick.
                airCap = run;
                // Walked off: keep the last tick's pace if it beats the current velocity.
                if (run > CARRY_MIN && run > h) {
                    setHorizontal(p, v, lastTravel.scale(1.0 / run), run);
                }
            } else if (h > 1e-4 && airCap > CARRY_MIN) {
                // Undo part of the air drag, but never exceed the decaying cap (or the current speed).
                double want = Math.min(h * AIR_KEEP / AIR_DRAG, Math.max(airCap, h));
                setHorizontal(p, v, new Vec3(v.x / h, 0, v.z / h), want);
            }
            airCap *= AIR_KEEP;
            return;
        }
        if (inAir) {
            inAir = false;   // just landed: start the slide from the real travel pace
            // The slide starts from the pace actually travelled on the last airborne tick, not
            // from velocity.
            glideCap = run;
            glideTicks = 0;
        }
        // The slide ends below CARRY_MIN, on hitting a wall, or after 40 ticks; clearing glideCap
        // keeps it off until the next landing.
        if (glideCap <= CARRY_MIN || p.horizontalCollision || glideTicks > 40) {
            glideCap = 0;
            return;
        }
        // Ease the keep factor toward this floor's own drag (friction × 0.91).
        BlockPos under = p.getBlockPosBelowThatAffectsMyMovement();
        // The floor friction is floored at 0.05 so the cube in the walking-push term below cannot
        // blow up.
        float bf = Math.max(0.05f, p.level().getBlockState(under).getFriction(p.level(), under, p));
        double fr = bf * AIR_DRAG;
        // For glideTicks 0 keep is 0.84, and from LAND_EASE on it is the floor's drag; on friction
        // 0.6 that is 0.546, reached after 8 ticks.
        double keep = Mth.lerp(Math.min(1.0, glideTicks / (double) LAND_EASE), LAND_KEEP, fr);
        // Subtract the speed vanilla's walking input already adds on this floor.
        double push = p.getSpeed() * (0.21600002 / (bf * bf * bf))
                * Math.min(1.0, Math.sqrt(in.forwardImpulse * in.forwardImpulse + in.leftImpulse * in.leftImpulse));
        double want = glideCap - push;
        // The slide only raises speed, never slows the player below current motion.
        if (want > h) {
            // Keep the current heading, else the last real motion.
            Vec3 dir = h > 1e-4 ? new Vec3(v.x / h, 0, v.z / h)
                    : run > 1e-4 ? lastTravel.scale(1.0 / run) : Vec3.ZERO;
            setHorizontal(p, v, dir, want);
        }
        glideCap *= keep;
        glideTicks++;
    }

    private static void setHorizontal(LocalPlayer p, Vec3 v, Vec3 dir, double speed) {
        p.setDeltaMovement(dir.x * speed, v.y, dir.z * speed);
    }

    /** Heavy actions that own the posture: a leap stands down for them. */
    private static boolean barMove(BruteAction a) {
        return a == BruteAction.THUNDERCLAP_CHARGE || a == BruteAction.THUNDERCLAP
                || a == BruteAction.MASS_PUNCH_WINDUP || a == BruteAction.MASS_PUNCH_DASH
                || a == BruteAction.MASS_PUNCH_HIT || a == BruteAction.PUNY_GOD
                || a == BruteAction.CRUSH_ONE_HAND || a == BruteAction.HURL_PLAYERS
                || a == BruteAction.CRUSH_TOSS_CHARGE || a == BruteAction.CRUSH_TOSS
                || a == BruteAction.APEX_TRANSFORM;
    }

    /** Any non-leap action is scripted: no carry while it plays. */
    private static boolean scripted(LocalPlayer p) {
        BruteAction a = GammaActions.current(p);
        return a != BruteAction.NONE && a != BruteAction.LEAP_CHARGE && a != BruteAction.LEAP_AIR
                && a != BruteAction.LEAP_LAND && a != BruteAction.WALL_LEAP_OFF;
    }

    /** Fire the leap: applied locally this tick and reported to the server. */
    public static void launch(LocalPlayer p, Vec3 dir, float charge) {
        // Charge is clamped to 0..1 before it scales the leap and is sent to the server.
        float c = Mth.clamp(charge, 0f, 1f);
        boolean wall = anchored(p);
        Vec3 d = dir;
        if (d == null && wall) d = anchor.direction(p);
        if (d == null || d.horizontalDistanceSqr() < 1.0e-6) {
            // No usable direction → launch toward where the player faces.
            float yaw = p.getYRot() * Mth.DEG_TO_RAD;
            d = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        // The direction is flattened and normalized so only the forward factor sets horizontal
        // launch speed.
        d = new Vec3(d.x, 0, d.z).normalize();

        // Apex form leaps further and higher.
        boolean apex = GammaForm.isApex(p);
        // At full charge a normal leap has forward 2.7 and up 2.9; apex form gives 3.375 and 3.48.
        double fwd = (1.0 + 1.7 * c) * (apex ? 1.25 : 1.0);
        double up  = (1.3 + 1.6 * c) * (apex ? 1.20 : 1.0);
        // Carry part of the incoming walk; a leap off an anchor carries none.
        Vec3 v = p.getDeltaMovement();
        Vec3 carry = wall ? Vec3.ZERO : lastTravel.scale(LEAP_CARRY);

        // Cap the total speed at 7: the horizontal part shrinks first, then the vertical is clamped.
        double hx = d.x * fwd + carry.x;
        double hz = d.z * fwd + carry.z;
        // A downward velocity is dropped before adding the lift, so a falling player still gets
        // the full upward burst.
        double vy = Math.max(v.y, 0) + up;
        double total = Math.sqrt(hx * hx + hz * hz + vy * vy);
        if (total > 7.0) {
            // Vertical speed is kept first: horizontal shrinks to what √(49 − vy²) allows, and vy
            // is then capped at 7 on its own.
            double hMax = Math.sqrt(Math.max(0, 49.0 - vy * vy));
            double hh = Math.sqrt(hx * hx + hz * hz);
            if (hh > hMax && hh > 1.0e-6) {
                hx *= hMax / hh;
                hz *= hMax / hh;
            }
            vy = Math.min(vy, 7.0);
        }
        p.setDeltaMovement(hx, vy, hz);
        launchedNow = true;   // the carry must not touch this tick's launch
        // hasImpulse marks the velocity change for syncing the set motion to the server.
        p.hasImpulse = true;
        p.resetFallDistance();

        // 3 = launch off an anchor, 1 = normal launch
        PacketDistributor.sendToServer(new GammaNet.LeapPayload(
                wall ? 3 : 1, c));
        GammaActions.playLocal(p, wall ? BruteAction.WALL_LEAP_OFF : BruteAction.LEAP_AIR, c);
        GammaFormClient.jolt(6, 0.2f + 0.4f * c);

        airborne = true;
        airTicks = 0;
        airCharge = c;
        if (wall && anchor != null) anchor.launched(p, c);
    }

    /** Drop held state when leaving the world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pressing = false;
        started = false;
        wasDown = false;
        airborne = false;
        // Clearing lastPos makes the first read in the next world count zero travel, not the jump
        // between worlds.
        lastPos = null;
        inAir = false;
        glideCap = 0;
    }
}
