package com.melmelix.ironman.suitfx.flight.client;

import com.melmelix.client.ClientFx;
import com.melmelix.client.flight.BoostHeading;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.client.flight.FlightKeys;
import com.melmelix.client.flight.NoseDiveClient;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.flight.FlightNetwork;
import com.melmelix.ironman.suitfx.flight.FlightPayloads;
import com.melmelix.ironman.suitfx.flight.SuitFlight;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of suit flight: activation input (jump double-tap),
 * local flight movement, barrel rolls and flips, and the flight pose
 * of the humanoid model.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SuitFlightClient {
    /** Max ticks a key may be held to count as a tap. */
    public static final int TAP_TICKS = 5;
    public static final int DOUBLE_TICKS = 6;
    /** Max ticks between a tap and the next press for a barrel roll. */
    public static final int ROLL_TAP = 7;
    public static final double BRAKE_BITE = 0.45;
    public static final double BRAKE_HARD = 0.62;
    public static final double BRAKE_SOFT = 0.86;
    /** Minimum aim swing (degrees) that triggers a flip. */
    public static final float FLIP_DEG = 135.0F;
    public static final int FLIP_WINDOW = 3;
    private static final double DIVE_KEEP = 1.0495;
    private static final double ROLL_DRAG = 0.06;
    private static final double ROLL_DASH = 0.15;
    public static final float BACK_LEAN = 75.0F;
    public static final float ARM_STRAFE = 0.15F;
    public static final float LEG_TRAIL = 0.08F;

    /** Cached observed state of flyers. */
    static final class Synced {
        int flags;
        int prevFlags;
        float ice;
        int hits;
        /** needle snapshot: target arc, needle speed and phase */
        float arc, speed, phase;
        /** server ticks of the snapshot and local arrival tick */
        int ticks, arrived;
        /** local tick of the last observed hit / miss / barrel roll */
        int hitAt = -1000;
        int missAt = -1000;
        int rollAt = -1000;
        int rollSide;
        boolean rollFlip;
    }
    private static final Map<Integer, Synced> STATE = new HashMap<>();
    /** Extra check that hands an entity's arms to another animation. */
    public static Predicate<LivingEntity> armsTaken = e -> false;

    public static void init() {
        FlightNetwork.clientReceive = SuitFlightClient::receive;
        SuitFlight.clientFlags = SuitFlightClient::flags;
        NoseDiveClient.init();
        SuitFlight.clientIce = p -> {
            Synced s = STATE.get(p.getId());
            return s == null ? 0 : s.ice;
        };
    }

    /** Synced data for an entity, or null if none was received. */
    static Synced synced(Entity e) { return STATE.get(e.getId()); }

    /** Ticks since a tick stamped in this same tick clock. */
    static int sinceTick(int at) { return tick - at; }

    public static int flags(Entity e) {
        Synced s = STATE.get(e.getId());
        return s == null ? 0 : s.flags;
    }

    public static boolean flying(Entity e) {
        return (flags(e) & 1) != 0;
    }

    /** True while the observed dive flag (bit 26) is set. */
    public static boolean diving(Entity e) {
        return (flags(e) & (1 << 26)) != 0;
    }

    private static void receive(FlightPayloads.FlightState p) {
        Synced s = STATE.computeIfAbsent(p.entityId(), id -> new Synced());
        // prevFlags must be saved before flags is overwritten below, and the roll edge test reads
        // the old s.flags, so the assignment at 125 has to stay after it.
        s.prevFlags = s.flags;
        // A hit or miss is found only by comparing counters; a first snapshot with a positive
        // count stamps hitAt, because a fresh Synced starts at 0.
        if (p.hits() > s.hits) s.hitAt = tick;
        else if (p.hits() < s.hits) s.missAt = tick;
        // a NEW remote barrel roll appeared in this snapshot
        int rollNow = p.flags() & 0x300000;
        // Only the rising edge of the roll bits starts a remote roll. The local player is skipped
        // because its roll comes from the local rollAt and would otherwise start twice.
        if (rollNow != 0 && (s.flags & 0x300000) == 0
                && p.entityId() != (Minecraft.getInstance().player == null
                        ? -1 : Minecraft.getInstance().player.getId())) {
            s.rollAt = tick;
            s.rollSide = (rollNow & 0x100000) != 0 ? -1 : 1;
            s.rollFlip = (p.flags() & 0x1000000) != 0;
        }
        s.flags = p.flags();
        s.ice = p.ice();
        s.hits = p.hits();
        s.arc = p.arc();
        s.speed = p.speed();
        s.phase = p.phase();
        s.ticks = p.ticks();
        s.arrived = tick;
    }

    /** Server needle angle (degrees), extrapolated forward from the
     *  last snapshot — non-mutating. */
    public static float needle(Entity e, float partial) {
        Synced s = STATE.get(e.getId());
        if (s == null) return 0;
        // The snapshot phase is advanced by its server ticks plus the local ticks since it
        // arrived. For example, phase 10, ticks 2, 3 ticks since arrival, partial 0.5 and speed 4
        // give 10 + 5.5*4 = 32 degrees.
        return Mth.positiveModulo(s.phase
                + (s.ticks + (tick - s.arrived) + partial) * s.speed, 360f);
    }

    // ---------------- client tick: activation + states --------------

    /** Local tick counter — the clock for cooldowns and feedback. */
    private static int tick;
    private static boolean jumpWas;
    private static boolean wasFlying;
    private static boolean brakeWas;
    /** Last boost state pushed to the server. 0 = off, 1 = boosting
     *  (heading octant in bits 2+), 2 = back boost. */
    private static int sentBoost;
    private static int jumpPressedAt = -1000;
    private static int landSentAt = -1000;
    /** Last stick input pushed to the server — sync only on change. */
    private static int sentInput = -1;
    private static double bob;
    /** Observables for the thruster ring HUD: speed vs cruise, and how
     *  far the velocity lags behind the aim (deg). */
    static float speedRatio;
    static float lag;
    /** Smoothed turn load 0..1 (from lag) for the HUD arcs. */
    static float turnLoad;
    /** Barrel-roll state (local tick stamps for animation + cooldown). */
    private static int rollAt = -1000;
    private static int rollSide;
    private static int leftTapAt = -1000, rightTapAt = -1000;
    /** The active roll is a flip (sent as rollSide*2). */
    private static boolean rollFlip;
    private static int leftPressedAt = -1000, rightPressedAt = -1000;
    /** Recent aim yaws (ring of 8) — a large swing within a few ticks
     *  while boosting triggers a flip. */
    private static final float[] AIM_YAW = new float[8];
    /** Tick the current boost started (rush effect). */
    private static int rushAt = -1000;
    private static boolean leftWas, rightWas;
    public static final int RUSH_TICKS = 12;
    private SuitFlightClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The counter advances even with no level, so stamps like -1000 stay far in the past. It
        // is an int and wraps only after about 3.4 years of ticks at 20 per second.
        tick++;
        SuitFlightLoop.manage(mc);
        if (mc.level == null || mc.player == null) {
            // On leaving a world all observed flyers are dropped, since entity ids are not valid
            // across levels.
            STATE.clear();
            jumpWas = false;
            return;
        }
        if (mc.isPaused()) return;
        LocalPlayer p = mc.player;

        boolean screen = mc.screen != null;
        boolean jump = !screen && mc.options.keyJump.isDown();
        boolean frozen = SuitFlight.frozen(p);
        boolean suited = SuitRuntime.powered(p) && SuitFlight.tier(p) > 0;

        if (jump && !jumpWas) {
            if (frozen) {
                PacketDistributor.sendToServer(
                        new FlightPayloads.FlightAction(3,
                                Math.round(needle(p, 0) * 10)));
                Synced s = synced(p);
                // A miss is stamped locally at once when the needle is more than 22 degrees off
                // the arc; a hit keeps the old stamp and waits for the server count.
                if (s != null) s.missAt = SuitFlight.angleGap(
                        needle(p, 0), s.arc) <= 22f ? s.missAt : tick;
            } else if (suited && !p.isPassenger() && !p.isSpectator()) {
                // The second press within DOUBLE_TICKS of the first sends the toggle. Resetting
                // jumpPressedAt keeps a third press from counting as a second double-tap.
                if (tick - jumpPressedAt <= DOUBLE_TICKS) {
                    jumpPressedAt = -1000;
                    PacketDistributor.sendToServer(
                            new FlightPayloads.FlightAction(0, 0));
                } else {
                    jumpPressedAt = tick;
                }
            }
        }
        jumpWas = jump;

        // hero landing: damp horizontal drift and cancel upward motion
        if (SuitFlight.heroLanding(p)) {
            Vec3 dm = p.getDeltaMovement();
            p.setDeltaMovement(dm.x * 0.88,
                    Math.min(0.0, dm.y), dm.z * 0.88);
        }

        // barrel roll = a short tap on left/right, then a press again
        // within ROLL_TAP ticks
        boolean l = !screen && mc.options.keyLeft.isDown();
        boolean r = !screen && mc.options.keyRight.isDown();
        if (l && !leftWas) {
            if (tick - leftTapAt <= ROLL_TAP) {
                leftTapAt = -1000;
                barrelRoll(p, -1);
            }
            leftPressedAt = tick;
        } else if (!l && leftWas) {
            // A release counts as a tap only if the key was held at most TAP_TICKS; a longer hold
            // clears the pending tap, so holding a strafe key never rolls.
            leftTapAt = tick - leftPressedAt <= TAP_TICKS ? tick : -1000;
        }
        if (r && !rightWas) {
            if (tick - rightTapAt <= ROLL_TAP) {
                rightTapAt = -1000;
                barrelRoll(p, 1);
            }
            rightPressedAt = tick;
        } else if (!r && rightWas) {
            rightTapAt = tick - rightPressedAt <= TAP_TICKS ? tick : -1000;
        }
        leftWas = l;
        rightWas = r;

        ThrusterFx.tick(mc);

        // slow memory sweep (never per tick)
        if (mc.level.getGameTime() % 200 == 0) {
            STATE.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            BLEND.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            BLEND_TIME.keySet().retainAll(BLEND.keySet());
        }
    }

    /** Keeps horizontal speed up while diving outside of flight. */
    public static void diveTick(LocalPlayer p) {
        if (!flying(p) && diving(p) && !p.onGround() && !p.isInWater()) {
            Vec3 dm = p.getDeltaMovement();
            // DIVE_KEEP gives about 5% more horizontal speed per tick.
            // It compounds, so one second of 20 ticks gives roughly 2.6 times the speed; ground
            // and water contact end it.
            p.setDeltaMovement(dm.x * DIVE_KEEP, dm.y,
                    dm.z * DIVE_KEEP);
        }
    }

    // ---------------- movement override ----------------------------

    /** Local flight movement; returns false when not flying. */
    public static boolean move(LocalPlayer p) {
        if (!flying(p)) {
            wasFlying = false;
            sentBoost = 0;
            BoostHeading.reset();
            sentInput = -1;
            turnLoad = 0f;
            speedRatio = 0f;
            lag = 0f;
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // The reset runs on the first flying tick. It seeds the aim ring with the current yaw so
        // the first flip check does not see a swing from stale yaws.
        if (!wasFlying) {
            // take-off reset
            wasFlying = true;
            sentBoost = 0;
            brakeWas = false;
            bob = 0;
            BoostHeading.reset();
            Arrays.fill(AIM_YAW, p.getYRot());
            SuitFlightLoop.start(p);
        }
        // The dive's sneak press is read on the tick it was made (recorded in the tick's Pre event).
        NoseDiveClient.input(p);
        // nose dive drives the velocity on its own
        if (NoseDiveClient.diving(p)) {
            Vec3 v = NoseDiveClient.step(p, FlightClient.localVelocity());
            FlightClient.setVelocity(v);
            p.setDeltaMovement(v);
            lag *= 0.8f;
            turnLoad *= 0.85f;
            speedRatio = (float) (v.length() / Math.max(0.05,
                    SuitFlight.cruise(p)));
            BoostHeading.step(false, true);
            // boost is released while diving
            if (sentBoost != 0) {
                sentBoost = 0;
                PacketDistributor.sendToServer(
                        new FlightPayloads.FlightAction(1, 0));
            }
            return true;
        }
        boolean screen = mc.screen != null;
        // The key state must be refreshed before rawForward and rawBackward are read, or W and S
        // would lag by one tick.
        FlightKeys.update(); // before any W/S read
        boolean rawW = !screen && FlightKeys.rawForward();
        boolean rawS = !screen && FlightKeys.rawBackward();
        boolean brake = rawW && rawS;
        boolean fwd = rawW && !rawS;
        boolean back = rawS && !rawW;
        boolean left = FlightKeys.left();
        boolean right = FlightKeys.right();
        boolean up = FlightKeys.up();
        boolean down = FlightKeys.down();
        boolean sprint = !screen && mc.options.keySprint.isDown();
        boolean busy = SuitFlight.handsBusy(p);
        boolean brakes = (flags(p) & 0x40) != 0;

        Vec3 vel = FlightClient.localVelocity();

        // forward+back together: one-shot brake bite (with brakes)
        if (brake && !brakeWas && !busy && brakes && vel.length() > 0.25) {
            vel = vel.scale(BRAKE_BITE);
            PacketDistributor.sendToServer(
                    new FlightPayloads.FlightAction(2, 0));
        }
        brakeWas = brake;

        Vec3 look = p.getLookAngle();
        double speed = vel.length();
        double cruise = SuitFlight.cruise(p);
        double push = SuitFlight.boostPush(p);
        float handling = SuitFlight.handling(p);
        speedRatio = (float) (speed / Math.max(0.05, cruise));
        boolean canBoost = push > 0 && !busy
                && !SuitFlight.frozen(p);
        boolean wantBackBoost = sprint && back && canBoost
                && SuitFlight.backThrusters(p)
                && SuitFlight.tier(p) >= 3;
        boolean wantBoost = sprint && canBoost && !wantBackBoost
                && !brake;
        BoostHeading.step(wantBoost, true);
        float heading = BoostHeading.offset();
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        bob += 0.1;

        if (busy) {
            // station-keeping, quiet hover bob
            Vec3 target = new Vec3(0, Math.sin(bob) * 0.012, 0);
            vel = vel.add(target.subtract(vel).scale(0.18));
            lag *= 0.8f;
            turnLoad *= 0.85f;
        } else if (wantBoost || wantBackBoost) {
            // boost along the look, rotated by the heading offset
            // (back boost: opposite the look)
            Vec3 aim = wantBackBoost ? look.scale(-1)
                    : BoostHeading.rotate(look, heading);
            double pu = wantBackBoost ? push * 0.85 : push;
            // For the first 10 ticks after a flip the push is scaled by 1 + handling; handling
            // 0.5, for example, gives 1.5 times the push.
            if (rollFlip && tick - rollAt < 10) pu *= 1.0 + handling;
            vel = vel.scale(0.96).add(aim.scale(pu));
            // turn the horizontal velocity toward the aim
            double k = SuitFlight.turnRate(handling);
            double hs = vel.horizontalDistance();
            double hl = aim.horizontalDistance();
            if (hl > 1e-6 && hs > 1e-6) {
                Vec3 t = new Vec3(aim.x / hl * hs, 0, aim.z / hl * hs);
                // This blends the horizontal velocity toward the aim direction while keeping its
                // speed; k is the fraction closed each tick.
                vel = vel.add((t.x - vel.x) * k, 0, (t.z - vel.z) * k);
            }
            // aiming down turns the vertical speed downward too
            if (aim.y < 0) vel = vel.add(0, (-Math.abs(vel.y) - vel.y) * k, 0);
            // barrel roll: drag plus a sideways dash (not for flips)
            float rs = rollSin(0f);
            if (rs > 0 && !rollFlip) {
                vel = vel.scale(1.0 - ROLL_DRAG * rs);
                double dash = ROLL_DASH * rs * hs;
                if (hs > 1e-6) {
                    Vec3 across = new Vec3(vel.z / hs, 0, -vel.x / hs)
                            .scale(rollSide);
                    vel = vel.add(across.scale(dash));
                }
            }
            vel = new Vec3(vel.x * 0.99, vel.y * 0.98,
                    vel.z * 0.99);
            double vh = vel.horizontalDistance();
            if (vh > 0.05 && hl > 1e-6) {
                float velYaw = (float) (Mth.atan2(-vel.x, vel.z) * Mth.RAD_TO_DEG);
                float aimYaw = (float) (Mth.atan2(-aim.x, aim.z) * Mth.RAD_TO_DEG);
                // The signed difference is wrapped to -180..180, so a turn across north does not
                // read as a swing of nearly 360 degrees.
                lag = Mth.wrapDegrees(aimYaw - velYaw);
            } else {
                lag *= 0.8f;
            }
            // The lag maps to a load that is full at 60 degrees and is eased 20% per tick. A
            // steady 30 degree lag settles at 0.5.
            turnLoad += (Math.min(1f, Math.abs(lag) / 60f) - turnLoad) * 0.2f;
        } else if (brake) {
            lag *= 0.8f;
            turnLoad *= 0.85f;
            vel = vel.scale(brakes ? BRAKE_HARD : BRAKE_SOFT);
            // nearly stopped: settle into the hover bob
            if (vel.lengthSqr() < 0.0036) {
                vel = new Vec3(vel.x, vel.y + (Math.sin(bob) * 0.025 - vel.y) * 0.3, vel.z);
            }
        } else {
            // planar accel along the inputs (diagonals never exceed a
            // cardinal) and one vertical law: converge on a target
            // when up/down is held, pitch thrust when moving forward,
            // otherwise settle into a hover
            lag *= 0.8f;
            turnLoad *= 0.85f;
            double accel = cruise * 0.099;
            double fwdIn = fwd ? 1 : (back ? -1 : 0);
            double sideIn = left ? 1 : (right ? -1 : 0);
            // With a diagonal input the length is sqrt 2, so each axis becomes about 0.707 and the
            // diagonal thrust equals one cardinal thrust.
            double len = Math.sqrt(fwdIn * fwdIn + sideIn * sideIn);
            if (len > 1) {
                fwdIn /= len;
                sideIn /= len;
            }
            double g = 0.08; // vanilla gravity
            double vy = vel.y;
            if (up || down) {
                double target = (up ? 0.4 : -0.4) * Math.max(1.0, cruise);
                vy += (target - vy) * 0.16;
            } else if (fwdIn != 0) {
                double sp = -Math.sin(p.getXRot() * Mth.DEG_TO_RAD);
                // Gravity is removed and re-added around vanilla's drag of 0.98. The thrust
                // follows sin(pitch) squared and keeps its sign: a 30 degree climb adds 0.25 *
                // accel upward and keeps 0.75 of the forward push.
                vy = (vy - g) * 0.98 + Math.abs(sp) * sp * fwdIn * accel + g;
                vy *= 0.95;
                fwdIn *= 1 - sp * sp; // climb spends the forward thrust
            } else if ((vy - g) * 0.98 < -0.11) {
                // falling: arrest the fall
                vy = (vy - g) * 0.98 + 0.15;
            } else if ((vy - g) * 0.98 > 0.001) {
                // rising: slow down
                vy = (vy - g) * 0.98 - 0.001;
            } else {
                vy = Math.sin(bob) * 0.025;
            }
            Vec3 thrust = forward.scale(fwdIn * accel).add(side.scale(sideIn * accel));
            double k = 0.91;
            vel = new Vec3((vel.x + thrust.x) * k, vy, (vel.z + thrust.z) * k);
        }
        FlightClient.setVelocity(vel);
        p.setDeltaMovement(vel);

        // stick state to the server on change
        int input = FlightClient.localInput();
        // Both input bits mean brake; otherwise back or forward replaces the matching bit from
        // localInput, so the two directions are never sent together.
        if (brake) input |= 0b11;
        else if (back) input = (input & ~0b01) | 0b10;
        else if (fwd) input = (input & ~0b10) | 0b01;
        if (input != sentInput) {
            sentInput = input;
            PacketDistributor.sendToServer(
                    new FlightPayloads.FlightAction(4, input));
        }

        int boostMode = wantBoost ? 1 : (wantBackBoost ? 2 : 0);
        flipCheck(p, boostMode != 0, speed, cruise,
                wantBoost ? heading : 0f);
        // heading octant rides with the forward boost
        int boostSend = boostMode == 1
                ? (boostMode | (BoostHeading.octant() << 2)) : boostMode;
        if (boostSend != sentBoost) {
            boolean was = sentBoost != 0;
            sentBoost = boostSend;
            PacketDistributor.sendToServer(
                    new FlightPayloads.FlightAction(1, boostSend));
            // The rush effect and the boom age reset only when going from no boost to boost, not
            // on a change of octant.
            if (boostMode != 0 && !was) {
                FlightClient.boomAge = 0;
                rushAt = tick;
            }
        }

        // landing request: descending into the ground without boost
        if (down && boostMode == 0 && vel.y <= 0
                && p.verticalCollision && tick - landSentAt > 10
                && !NoseDiveClient.recentlyLanded()) {
            landSentAt = tick;
            PacketDistributor.sendToServer(
                    new FlightPayloads.FlightAction(0, 0));
        }
        return true;
    }

    // ---------------- barrel roll (input + render) ------------------

    /** Double-tap roll, only while boosting. */
    private static void barrelRoll(LocalPlayer p, int side) {
        if (sentBoost == 0) return;
        roll(p, side, false);
        // Only a plain roll that really started this tick is passed to BoostHeading.
        if (rollAt == tick && !rollFlip)
            BoostHeading.rolled(side);
    }

    /** Starts a roll or flip if flying, free, off cooldown and moving
     *  fast enough, and tells the server. */
    private static void roll(LocalPlayer p, int side, boolean flip) {
        if (!flying(p) || SuitFlight.frozen(p) || SuitFlight.handsBusy(p)
                || tick - rollAt < (flip || rollFlip ? 14
                        : SuitFlight.rollCooldown(p))) return;
        Vec3 v = FlightClient.localVelocity();
        if (v.length() < SuitFlight.cruise(p) * 0.3) return;
        rollAt = tick;
        rollSide = side;
        rollFlip = flip;
        // flip = |param| == 2
        PacketDistributor.sendToServer(
                new FlightPayloads.FlightAction(5, flip ? side * 2 : side));
    }

    /** A swing of more than FLIP_DEG in the aim yaw within FLIP_WINDOW
     *  ticks while boosting forward fast triggers a flip, which also
     *  brakes the horizontal velocity. */
    private static void flipCheck(LocalPlayer p, boolean boosting,
            double speed, double cruise, float heading) {
        float yaw = p.getYRot() + heading;
        // The ring index wraps by masking with 7, which holds only while AIM_YAW has a length of
        // 8, a power of two.
        int slot = tick & 7;
        // Reads the yaw FLIP_WINDOW ticks back before this tick's slot is overwritten; with a ring
        // of 8 and a window of 3, slot (tick-3)&7 is never the slot written now, so the swing
        // spans exactly three ticks.
        float oldest = AIM_YAW[(tick - FLIP_WINDOW) & 7];
        AIM_YAW[slot] = yaw;
        if (!boosting || speed < cruise * 0.5 || tick - rollAt < 14) return;
        float swing = Mth.wrapDegrees(yaw - oldest);
        Vec3 v = FlightClient.localVelocity();
        // horizontal only — how much the velocity follows the old aim
        float oy = oldest * Mth.DEG_TO_RAD;
        // This is the cosine between the horizontal velocity and the old aim. Near standstill it
        // counts as 1, so a swing from rest can still flip; above 0.5 means the velocity was
        // within about 60 degrees of the old aim.
        double along = v.horizontalDistanceSqr() < 1e-4 ? 1
                : (v.x * -Mth.sin(oy) + v.z * Mth.cos(oy))
                        / v.horizontalDistance();
        if (Math.abs(swing) > FLIP_DEG && along > 0.5) {
            roll(p, swing > 0 ? 1 : -1, true);
            // roll may refuse on cooldown, speed or state; rollAt == tick together with rollFlip
            // shows that this flip really started now, so the brake only applies then.
            if (rollFlip && rollAt == tick) {
                Vec3 braked = new Vec3(v.x * 0.25, v.y, v.z * 0.25);
                FlightClient.setVelocity(braked);
                p.setDeltaMovement(braked);
            }
            // Refilling the ring with the new yaw stops the same swing from triggering again on
            // the following ticks.
            Arrays.fill(AIM_YAW, yaw);
        }
    }

    // ---------------- observers -------------------------------------

    /** Roll angle in degrees for any entity (local player included). */
    public static float rollDegrees(Entity e, float partial) {
        int at;
        int side;
        if (e == Minecraft.getInstance().player) {
            at = rollAt;
            side = rollSide;
        } else {
            Synced s = STATE.get(e.getId());
            if (s == null) return 0;
            at = s.rollAt;
            side = s.rollSide;
        }
        return side * 360f * rollProgress(at, partial);
    }

    /** 0..1 smoothstep progress of a roll that started at tick `at`. */
    private static float rollProgress(int at, float partial) {
        float t = (tick - at + partial) / 10f;
        // Outside 0..1 this returns 0, so rolling() also reads false once the 10 ticks are over.
        if (t <= 0 || t >= 1) return 0; // finished: clean zero return
        return t * t * (3 - 2 * t);
    }

    /** Sine hump of the local roll: 0 at the ends, 1 mid-roll. */
    private static float rollSin(float partial) {
        float t = (tick - rollAt + partial) / 10f;
        return (t <= 0 || t >= 1) ? 0 : Mth.sin(t * Mth.PI);
    }

    /** Is this entity in the first 10 ticks of a flip? */
    public static boolean flipping(Entity e) {
        if (e == Minecraft.getInstance().player) {
            return rollFlip && tick - rollAt < 10;
        }
        Synced s = STATE.get(e.getId());
        return s != null && s.rollFlip && tick - s.rollAt < 10;
    }

    /** Camera roll (degrees) following the local roll. */
    public static float cameraRollDegrees(float partial) {
        // The camera peaks at 108 degrees mid-roll and returns to 0 at both ends.
        return rollSide * 108f * rollSin(partial);
    }

    /** Camera follow rate. */
    public static float chaseRate() {
        return 9f;
    }

    /** Boost rush effect: 1 at boost start, fading to 0 over
     *  RUSH_TICKS. */
    public static float rush(float partial) {
        float t = (tick - rushAt + partial) / RUSH_TICKS;
        return (t <= 0 || t >= 1) ? 0 : 1f - t;
    }

    /** Is this entity mid-roll? */
    public static boolean rolling(Entity e) {
        return rollDegrees(e, 0.5f) != 0;
    }

    // ---------------- humanoid flight posture -----------------------

    /** Per-entity eased weights, time-corrected at frame rate. */
    private static final java.util.Map<Integer, float[]> BLEND =
            new java.util.HashMap<>();
    private static final java.util.Map<Integer, long[]> BLEND_TIME =
            new java.util.HashMap<>();
    /** Channels (index into the blend arrays). */
    private static final int B_HOVER = 0, B_FLY = 1, B_HERO = 2,
            B_BOOST = 3, B_FLIGHT = 4, B_DIVE = 5, B_BACK = 6,
            B_VERT = 7, B_OFF = 8, B_COUNT = 9;

    /** Arm pitch when hovering backward while rising. */
    public static final float BACK_HOVER_ARM_UP = 0.45f;
    /** Arm pitch when hovering backward while descending. */
    public static final float BACK_HOVER_ARM_DOWN = -1.45f;
    public static final float BACK_BOOST_ARM = -1.2f;
    public static final float BACK_BOOST_ARM_UP = 0.3f;
    public static final float BACK_BOOST_ARM_DOWN = -2.2f;

    public static final float VERT_RATE = 4f;

    /** Hero landing pose weight. */
    public static float heroBlend(LivingEntity e) {
        float[] b = BLEND.get(e.getId());
        // The length check is extra: arrays in BLEND are always made with B_COUNT slots.
        return b == null || b.length < 3 ? 0 : b[B_HERO];
    }

    /** Boost pose weight. */
    public static float boostBlend(LivingEntity e) {
        float[] b = BLEND.get(e.getId());
        return b == null ? 0 : b[B_BOOST];
    }

    /** Smoothstep of a 0..1 blend (clamped). */
    private static float curve(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Signed angle (deg) between a yaw and the horizontal velocity;
     *  0 when nearly still. */
    private static float lagOf(Vec3 v, float yawDeg) {
        if (v.horizontalDistanceSqr() < 0.0025) return 0f; // dead <0.05
        float velYaw = (float)
                (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG);
        return Mth.wrapDegrees(yawDeg - velYaw);
    }

    /** Flight limb pose: hero landing, hover lean, boost and dive
     *  poses, blended by the eased channels. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity,
            float age) {
        if (!(entity instanceof Player p)) return;

        float hero = blend(entity, B_HERO,
                SuitFlight.heroLanding(p)
                || NoseDiveClient.landing(p));
        // While a hero landing is blending in, the flight channels are eased out and the later
        // poses are skipped; only the hero channel and those two advance this frame.
        if (hero > 0.001f) {
            blend(entity, B_HOVER, false);
            blend(entity, B_FLY, false);
            set(model.body, hero, 0.4f, 0, 0);
            set(model.head, hero, -0.15f, 0, 0);
            set(model.rightLeg, hero, -1.3f, 0, 0.05f);
            set(model.leftLeg, hero, 0.95f, -0.1f, -0.05f);
            set(model.rightArm, hero, -0.25f, 0, 0.12f);
            set(model.leftArm, hero, -0.35f, 0, -1.35f);
            // The hat layer has to copy the head after the head is posed, or it would keep the old
            // angles.
            model.hat.copyFrom(model.head);
            return;
        }

        float[] b = blends(p);
        float flight = curve(b[B_FLIGHT]);
        float boost = curve(b[B_BOOST]);
        float dive = curve(b[B_DIVE]);
        float hover = flight * (1f - boost);
        float k = Math.max(flight, dive);
        // Nothing is posed while both flight and dive have eased out, so vanilla poses stay as
        // they are.
        if (k <= 0.001f) return;
        // the arms yield to held items, other animations and the
        // ClientFx bits 0, 23 and 27
        boolean armsFree = !SuitFlight.handsBusy(p)
                && !armsTaken.test(entity)
                && !ClientFx.has(entity, 1)
                && !ClientFx.has(entity, 8388608)
                && !ClientFx.has(entity, 134217728)
                && free(model.rightArmPose)
                && free(model.leftArmPose);

        Vec3 v = FlightClient.velocityOf(p);
        float partial = Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        float viewYaw = p.getViewYRot(partial);
        float vyaw = viewYaw * Mth.DEG_TO_RAD;
        double cr = Math.max(0.05, SuitFlight.cruise(p));
        double hv = v.horizontalDistance();
        // velocity in view frame (f = surge, r = lateral), per cruise
        float f = (float) ((v.x * -Mth.sin(vyaw) + v.z * Mth.cos(vyaw)) / cr);
        // f and r are the velocity parts along the view's forward and its lateral axis, divided by
        // cruise, so 1 means cruise speed.
        float r = (float) ((v.x * -Mth.cos(vyaw) + v.z * -Mth.sin(vyaw)) / cr);
        float velN = (float) (hv / cr);

        float sway = Mth.sin(age * 0.11f) * 0.03f;
        // The lean reaches full strength at half cruise, since it is capped at 2 * velN.
        float hx = hover * Math.min(2f * velN, 1f);
        float strafe = Mth.clamp(r, -2f, 2f) * hx;
        float forward = Mth.clamp(f, -2f, 2f) * hx; // + = forward lean
        float adz = Math.abs(forward);
        float armX = -0.08f + 0.2f * forward;
        float armOut = 0.15f + 0.1f * adz;
        float armStrafe = -ARM_STRAFE * strafe;
        float legRX = 0.05f + 0.25f * forward;
        float legLX = 0.05f + 0.18f * forward;
        float legOut = 0.03f + 0.03f * adz;
        float legStrafe = 0.08f * strafe;
        // signed vertical axis: up > 0 rising, down > 0 descending
        float vert = vertBlend(entity, v);
        float up = Math.max(vert, 0f), down = Math.max(-vert, 0f);
        // hovering backward: arms and legs follow the vertical axis
        float backH = Mth.clamp(-forward, 0f, 1f);
        if (backH > 0) {
            float ax = Mth.lerp(down,
                    Mth.lerp(up, armX, BACK_HOVER_ARM_UP),
                    BACK_HOVER_ARM_DOWN);
            armX = Mth.lerp(backH, armX, ax);
            armOut += backH * (0.05f * up + 0.12f * down);
            legRX += backH * (0.12f * up - 0.22f * down);
            legLX += backH * (0.1f * up - 0.18f * down);
        }
        armX *= hover;
        armOut *= hover;
        armStrafe *= hover;
        legRX *= hover;
        legLX *= hover;
        legOut *= hover;
        legStrafe *= hover;
        float backK = boost * curve(b[B_BACK]);
        // In the mix, back counts only when the back weight is over half the boost weight; the lag
        // is then taken against the view turned by 180 degrees.
        boolean back = backK > 0.5f * boost;
        // lag of the velocity behind the boost direction
        float lagRad = lagOf(v, back ? viewYaw + 180f
                : viewYaw + headingOffset(p, partial))
                * Mth.DEG_TO_RAD;
        float bx = (float)
                Math.min(hv, 1.0) * boost * lagRad / 2.5f;
        armX += 0.26f * boost;
        armOut += 0.17f * boost;
        legRX += 0.26f * boost + 0.3f * bx;
        legLX += 0.26f * boost - 0.3f * bx;
        float armRX = armX + bx, armLX = armX - bx;
        // back boost: arms and legs follow the vertical axis
        if (backK > 0f) {
            float arm = Mth.lerp(down,
                    Mth.lerp(up, BACK_BOOST_ARM, BACK_BOOST_ARM_UP),
                    BACK_BOOST_ARM_DOWN);
            armRX = Mth.lerp(backK, armRX, arm);
            armLX = Mth.lerp(backK, armLX, arm);
            armOut = Mth.lerp(backK, armOut, 0.25f + 0.1f * down);
            legRX = Mth.lerp(backK, legRX,
                    -0.3f + 0.15f * up + (-0.25f) * down);
            legLX = Mth.lerp(backK, legLX,
                    -0.25f + 0.12f * up + (-0.2f) * down);
            legOut = Mth.lerp(backK, legOut, 0.04f);
        }
        // dive: limbs spread with a log-scaled speed factor
        float m = (float) (Math.log1p(3.0 * v.length()) / 3.0);
        // The dive spread grows with horizontal speed over 3 and with sinking speed over 2. Rising
        // adds nothing because the vertical part is clamped to 0 or below.
        float dx = dive * Mth.clamp((float) (hv / 3.0
                - Math.min(v.y / 2.0, 0.0)), 0f, 1f);
        armRX = Mth.lerp(dx, armRX, 0.6f * m);
        armLX = Mth.lerp(dx, armLX, 0.6f * m);
        armOut = Mth.lerp(dx, armOut, 0.6f * m);
        legRX = Mth.lerp(dx, legRX, 0.65f * m);
        legLX = Mth.lerp(dx, legLX, 0.5f * m);
        legOut = Mth.lerp(dx, legOut, 0.2f * m);

        set(model.rightLeg, k, legRX + sway * hover, 0, legOut + legStrafe);
        set(model.leftLeg, k, legLX - sway * hover, 0, -legOut + legStrafe);
        if (armsFree) {
            set(model.rightArm, k, armRX + sway, 0, armOut + armStrafe);
            set(model.leftArm, k, armLX - sway, 0, -armOut + armStrafe);
        }
        // nose dive: final pass over the limbs
        NoseDiveClient.straighten(model, p, armsFree);
    }

    private static boolean free(HumanoidModel.ArmPose pose) {
        return pose == HumanoidModel.ArmPose.EMPTY
                || pose == HumanoidModel.ArmPose.ITEM;
    }

    private static void set(ModelPart part, float k,
            float x, float y, float z) {
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }

    private static float blend(LivingEntity e, int which, boolean on,
            float rate) {
        return ease(e, which, on ? 1f : 0f, rate);
    }

    /** Time-corrected slew of one channel toward a target (rate per
     *  second, frame-rate independent, snaps when close). */
    private static float ease(LivingEntity e, int which, float target,
            float rate) {
        float[] b = BLEND.computeIfAbsent(e.getId(), id -> new float[B_COUNT]);
        long[] t = BLEND_TIME.computeIfAbsent(e.getId(), id -> {
            long[] a = new long[B_COUNT];
            Arrays.fill(a, System.nanoTime());
            return a;
        });
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a channel left idle for a long time does not jump in one
        // frame; a rate times dt at or above 1 snaps to the target.
        float dt = Math.min(0.1f, (now - t[which]) / 1e9f);
        t[which] = now;
        b[which] += (target - b[which]) * Math.min(1f, dt * rate);
        // The snap keeps values from creeping forever and makes tests like hero > 0.001 turn
        // false.
        if (Math.abs(target - b[which]) < 0.002f) b[which] = target;
        return b[which];
    }

    private static float blend(LivingEntity e, int which, boolean on) {
        return blend(e, which, on, 7f);
    }

    /** Boost heading offset (degrees): the local player's directly,
     *  other players' from the synced octant, eased per entity. */
    public static float headingOffset(net.minecraft.world.entity.player
            .Player p, float partial) {
        if (p
                == net.minecraft.client.Minecraft.getInstance().player)
            return BoostHeading.offset(partial);
        int f = flags(p);
        boolean on = (f & 1) != 0
                && (f & 2) != 0
                && (f & 0x200) == 0;
        float t = on ? BoostHeading.octantDegrees((f >> 27) & 0b111) : 0f;
        float[] b = BLEND.computeIfAbsent(p.getId(), id -> new float[B_COUNT]);
        float cur = b[B_OFF];
        // A target of 180 degrees or more has no preferred side, so it goes to the side the
        // current value is on. Other targets are unwrapped next to the current value so the ease
        // takes the short way round.
        if (Math.abs(t) >= 180f) t = cur >= 0 ? 180f : -180f;
        else t = cur + Mth.wrapDegrees(t - cur);
        float v = ease(p, B_OFF, t, 6f);
        // re-wrap so the slew never accumulates unbounded turns
        if (v > 180f || v < -180f) {
            v = Mth.wrapDegrees(v);
            BLEND.get(p.getId())[B_OFF] = v;
        }
        return v;
    }

    /** Updates the flight, boost, dive and back-boost channels and
     *  returns the entity's blend array. */
    private static float[] blends(Player p) {
        boolean on = flying(p);
        boolean boost = on && SuitFlight.boosting(p);
        boolean dive = !on && diving(p) && !p.onGround();
        blend(p, B_FLIGHT, on, 2f);
        blend(p, B_BOOST, boost, 2.5f);
        blend(p, B_DIVE, dive, 2.5f);
        blend(p, B_BACK, boost && SuitFlight.boostingBack(p), 2.5f);
        // Never null here: the blend calls above always create the entry.
        return BLEND.get(p.getId());
    }

    /** Eased signed vertical axis (-1..1) from the velocity. */
    private static float vertBlend(LivingEntity e, Vec3 v) {
        // The ratio is vy over speed, with the speed floored at 0.3 and doubled, then clamped. For
        // example, vy 0.2 at speed 0.3 gives 1.33, clamped to 1.
        float target = (float) Mth.clamp(
                v.y / Math.max(0.3, v.length()) * 2.0, -1.0, 1.0);
        return ease(e, B_VERT, target, 4f);
    }

    /**
     * Body orientation targets for the flight pose.
     * @return {tiltDeg, yawDeg, bankDeg, layFactor}
     */
    public static float[] bodyTargets(Player p, Vec3 v,
            float viewYaw, float viewPitch, double cruise) {
        float[] b = blends(p);
        float flight = curve(b[B_FLIGHT]);
        float boost = curve(b[B_BOOST]);
        float dive = curve(b[B_DIVE]);
        float hover = flight * (1f - boost);
        double hv = v.horizontalDistance();
        float vy = viewYaw * Mth.DEG_TO_RAD;
        double cr = Math.max(0.05, cruise);
        float f = (float) ((v.x * -Mth.sin(vy) + v.z * Mth.cos(vy)) / cr);
        float r = (float) ((v.x * -Mth.cos(vy) + v.z * -Mth.sin(vy)) / cr);
        float velN = (float) (hv / cr);
        // hover: lean into the movement
        float x = 30f * hover * Math.min(1.5f * velN, 1f);
        float tiltHover = x * Mth.clamp(f, -2f, 2f); // forward tilt
        float bankHover = x * Mth.clamp(r, -2f, 2f); // sideways lean
        float off = headingOffset(p, Minecraft.getInstance()
                .getTimer().getGameTimeDeltaPartialTick(false));
        float velYaw = hv > 0.05
                ? (float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG)
                : viewYaw + off * boost;
        float velPitch = v.lengthSqr() > 1e-4
                ? (float) (Mth.atan2(v.y, hv) * Mth.RAD_TO_DEG)
                : -viewPitch;
        float backK = curve(b[B_BACK]);
        boolean back = backK > 0.5f;
        // boost: tilt with the view pitch, bank against the lag
        float lagDeg = lagOf(v, viewYaw + off);
        float x2 = (float) Math.min(hv / 2.0, 1.0) / 2f;
        // A level view (pitch 0) gives a tilt of 80 degrees. The lag then takes off up to half its
        // size at full speed, with speed capped at 2.
        float tiltBoost = Mth.clamp(80f + viewPitch, 10f, 170f)
                - Math.abs(lagDeg) * x2;
        float bankBoost = Mth.clamp(-lagDeg * x2, -60f, 60f);
        if (backK > 0) {
            // back boost: lean back, following the climb
            float lagBack = lagOf(v, viewYaw + 180f);
            float climb = hv > 0.05 || Math.abs(v.y) > 0.05
                    ? velPitch * Math.min(1f, velN) : 0f;
            tiltBoost = Mth.lerp(backK, tiltBoost,
                    -Mth.clamp(75f + climb, 20f, 150f));
            bankBoost = Mth.lerp(backK, bankBoost,
                    Mth.clamp(lagBack * x2, -30f, 30f));
        }
        // dive: tilt follows the velocity pitch
        float tiltDive = Mth.clamp(60f - velPitch, 30f, 160f);
        float tilt = Mth.lerp(boost, tiltHover, tiltBoost);
        float bank = Mth.lerp(boost, bankHover, bankBoost);
        // Without the parentheses this is read as (boost && !back) || dive.
        float yaw = boost > 0.5f && !back || dive > 0.5f ? velYaw : viewYaw;
        tilt = Mth.lerp(dive, tilt, tiltDive);
        bank = Mth.lerp(dive, bank, 0f);
        // Laying starts above 0.2 of cruise speed and is full from 1.2.
        float lay = Math.max(boost, dive) * Mth.clamp(velN - 0.2f, 0f, 1f);
        float nose = NoseDiveClient.poseBlend(p);
        if (nose > 0f) {
            tilt = Mth.lerp(nose, tilt, 180f);
            bank = Mth.lerp(nose, bank, 0f);
            yaw = nose > 0.5f ? viewYaw : yaw;
            lay = Math.max(lay, nose);
        }
        return new float[]{tilt, yaw, bank, lay};
    }
} // SuitFlightClient
