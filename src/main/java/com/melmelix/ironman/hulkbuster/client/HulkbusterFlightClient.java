package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client flight for the Hulkbuster: a double jump tap requests a launch, sprint while flying
 * toggles boost, and the flight velocity model runs locally unless the server drives it.
 * Touching ground after takeoff ends flight.
 */
public final class HulkbusterFlightClient {
    // CAPABILITY
    /** A second jump tap inside this window is a launch request. */
    public static final int DOUBLE_TICKS = 7;
    /** Takeoff ramp length in ticks; free-flight controls unlock after it. */
    public static final int TAKEOFF_TICKS = 6;
    /** Share of the previous tick's speed kept while coasting after landing. */
    public static final double COAST = 0.86;

    // STATE
    private static boolean jumpWas, flying;
    /** Sprint boost while flying. */
    private static boolean boost, sprintWas;
    /**
     * -1000 makes sure the first jump tap can never count as a double tap.
     */
    private static int boostTicks, jumpPressedAt = -1000;

    /** Tick counter for double-tap timing; ticks since flight began. */
    private static int tick, flyTicks;
    /** Tracked flight velocity. */
    private static Vec3 vel = Vec3.ZERO;
    /** Phase of the idle hover bob. */
    private static float bob;

    /**
     * Horizontal speed from the previous ground tick; 0 while airborne resets coasting.
     */
    private static double lastH;

    private HulkbusterFlightClient() {
    }

    public static boolean boosting() {
        // Boost only reads as active while flying, even if the flag is still set.
        return boost && flying;
    }

    public static int boostTicks() {
        return boost ? boostTicks : 0;
    }

    private static void setBoost(boolean on) {
        if (boost == on) return;
        boost = on;
        boostTicks = 0;
        // Sent only on a real change, because of the early return above.
        PacketDistributor.sendToServer(new HbAimNet.BoostPayload(on));
        if (on) HulkbusterPilotClient.jolt(10, 0.5f);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // INPUT
    // ─────────────────────────────────────────────────────────────────────────

    static void flightChanged(boolean now, boolean was) {
        if (!now && boost) { // leaving flight ends the boost
            boost = false;
            boostTicks = 0;
        }
        if (now && !was) {
            flyTicks = 0; // restart the takeoff ramp
            Minecraft mc = Minecraft.getInstance();
            // Seeds the tracked velocity with the current motion so takeoff does not jerk.
            vel = mc.player == null ? Vec3.ZERO : mc.player.getDeltaMovement();
        }
        flying = now;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // TICK
    // ─────────────────────────────────────────────────────────────────────────

    static void tick(Minecraft mc) {
        tick++;
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) { jumpWas = false; flying = false; return; }
        HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
        if (st == null) { jumpWas = false; flying = false; boost = false; return; }

        boolean screen = mc.screen != null;
        boolean jump = !screen && mc.options.keyJump.isDown();
        if (jump && !jumpWas && !st.flying && !p.isPassenger() && !p.isSpectator()) {
            // A second tap within 7 ticks of the first asks for flight; resetting to -1000 stops a
            // third tap from counting too.
            if (tick - jumpPressedAt <= DOUBLE_TICKS) {
                jumpPressedAt = -1000;
                PacketDistributor.sendToServer(new HulkbusterNet.ControlPayload(0)); // request flight
            } else jumpPressedAt = tick;
        }
        jumpWas = jump;

        // no vanilla ability flight outside creative and spectator
        if (p.getAbilities().flying && !p.isCreative() && !p.isSpectator()) p.getAbilities().flying = false;

        if (st.flying) {
            flying = true;
            flyTicks++;
            // flag 4: the server drives the movement, so only track its velocity
            boolean driven = (HulkbusterPilotClient.ownFlags() & 4) != 0;
            boostInput(mc, p, screen, driven);
            if (!driven) fly(mc, p, screen); else vel = p.getDeltaMovement();
            // landed after takeoff: end flight
            if (flyTicks > 8 && p.onGround()) {
                st.flying = false;
                flying = false;
                setBoost(false);
                PacketDistributor.sendToServer(new HulkbusterNet.ControlPayload(1));
            }
        } else {
            flying = false;
            if (boost) setBoost(false);
        }
    }

    // FLIGHT
    private static void boostInput(Minecraft mc, LocalPlayer p, boolean screen, boolean driven) {
        boolean sprintKey = !screen && mc.options.keySprint.isDown();
        boolean press = sprintKey && !sprintWas; // rising edge only
        sprintWas = sprintKey;
        float fwdIn = screen ? 0f : p.input.forwardImpulse;
        if (boost) {
            boostTicks++;
            // any one ends it: server drive, no forward input, a second sprint press, or a wall
            if (driven || fwdIn <= 0f || (press && boostTicks > 6) || (p.horizontalCollision && boostTicks > 4)) {
                if (p.horizontalCollision) HulkbusterPilotClient.jolt(10, 0.7f);
                setBoost(false);
            }
        } else if (!driven && fwdIn > 0f && flyTicks > 10 && (press || p.isSprinting())) {
            setBoost(true);
        }
    }

    /** Steers the local player's velocity while flying. */
    private static void fly(Minecraft mc, LocalPlayer p, boolean screen) {
        // Compare against the expected air drag and gravity; a larger difference means
        // something else (e.g. a wall) changed the motion, so take the real velocity.
        Vec3 cur = p.getDeltaMovement();
        // Vanilla air step: 0.91 horizontal drag, 0.08 gravity, then 0.98 vertical drag.
        Vec3 expect = new Vec3(vel.x * .91, (vel.y - .08) * .98, vel.z * .91);
        // 0.2 is the squared deviation, so about 0.45 blocks per tick.
        if (cur.subtract(expect).lengthSqr() > 0.2) vel = cur;

        float fwdIn = screen ? 0f : p.input.forwardImpulse;
        float sideIn = screen ? 0f : p.input.leftImpulse;
        boolean up = !screen && p.input.jumping;
        boolean down = !screen && p.input.shiftKeyDown;
        boolean sprint = !screen && (p.isSprinting() || mc.options.keySprint.isDown()) && fwdIn > 0f;
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd  = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        double pitch = -Math.sin(p.getXRot() * Mth.DEG_TO_RAD); // positive when looking up

        bob += 0.11f;

        if (boost && flyTicks > 6) {
            // boost follows the look vector, easing in over the first 12 boost ticks
            double top = HulkbusterMovesConfig.get(HulkbusterMovesConfig.BOOST_SPEED);
            Vec3 look = p.getLookAngle();
            Vec3 want = look.scale(top).add(left.scale(sideIn * 0.35));
            double ramp = Math.min(1.0, boostTicks / 12.0);
            // k rises from 0.035 to 0.065 over 12 ticks; vertical tracks a little faster.
            double k = 0.035 + 0.03 * ramp;
            vel = new Vec3(vel.x + (want.x - vel.x) * k, vel.y + (want.y - vel.y) * (k + 0.015),
                    vel.z + (want.z - vel.z) * k);
            if (up) {
                vel = vel.add(0.0, 0.05, 0.0);
            } else if (down) {
                vel = vel.add(0.0, -0.05, 0.0);
            }
            p.setDeltaMovement(vel);
            p.fallDistance = 0.0f;
            // Damps only the tracked velocity after a wall hit, which softens the next tick.
            if (p.horizontalCollision) vel = new Vec3(vel.x * 0.3, vel.y, vel.z * 0.3);
            return;
        }

        // Target speeds in blocks per tick: sprint 1.7, cruise 1.15, idle drift 0.55.
        double top = sprint ? 1.7 : Math.abs(fwdIn) > 0 ? 1.15 : 0.55;
        Vec3 want = fwd.scale(fwdIn * top).add(left.scale(sideIn * Math.min(top, 0.69)));

        double vy;
        if (flyTicks <= TAKEOFF_TICKS) {
            // takeoff: rising lift, damped horizontal input
            double t = flyTicks / (double) TAKEOFF_TICKS;
            // Lift ramps from about 0.30 to 0.55 across the 6 takeoff ticks.
            vy = 0.25 + 0.3 * t;
            want = want.scale(0.3);
        } else if (up || down) {
            vy = vel.y + ((up ? 0.5 : -0.55) - vel.y) * 0.14;
        } else if (fwdIn > 0 && Math.abs(pitch) > 0.15) {
            // climb or dive along the camera pitch, trading horizontal speed
            double climbTarget = Math.abs(pitch) * pitch * top * (pitch > 0 ? 0.8 : 1.0);
            vy = vel.y + (climbTarget - vel.y) * 0.12;
            // At pitch 1, meaning looking straight up, horizontal want falls to 30%.
            want = want.scale(1.0 - pitch * pitch * 0.7);
        } else {
            double target = Math.sin(bob) * 0.02; // idle hover bob
            vy = vel.y + (target - vel.y) * 0.18;
        }

        double k = sprint ? 0.07 : 0.085;
        double iX = vel.x + (want.x - vel.x) * k;
        double iZ = vel.z + (want.z - vel.z) * k;
        double fr = 0.985; // horizontal drag
        vel = new Vec3(iX * fr, vy, iZ * fr);
        p.setDeltaMovement(vel);

        p.fallDistance = 0.0f;
        if (p.horizontalCollision) vel = new Vec3(vel.x * 0.3, vel.y, vel.z * 0.3);
    }

    /**
     * Landing momentum: on the ground with no movement input, the horizontal speed never
     * drops below 0.86 of the previous tick's, so the suit coasts instead of stopping short.
     */
    static void momentum(LocalPlayer p, HulkbusterPilotClient.State st) {
        if (!st.flying && p.onGround() && !p.isPassenger() && HulkbusterPilotClient.ownFlags() == 0) {
            Vec3 v = p.getDeltaMovement();
            double h = Math.sqrt(v.x * v.x + v.z * v.z);
            boolean input = Math.abs(p.input.forwardImpulse) > 0.01f || Math.abs(p.input.leftImpulse) > 0.01f;
            if (!input && h > 0.03 && lastH > 0.05) {
                // h / 0.546 undoes this tick's ground friction before applying the coast factor
                double ceil = Math.min(lastH * 0.86, h / 0.546 * 0.86);
                if (ceil > h) {
                    // Scales x and z together so the direction holds; h > 0.03 rules out dividing
                    // by zero.
                    p.setDeltaMovement(v.x * ceil / h, v.y, v.z * ceil / h);
                    h = ceil;
                }
            }
            lastH = h;
        } else {
            lastH = 0;
        }
    }

    public static boolean flying() {
        return flying;
    }
}
