package com.melmelix.gamma.climb.client;

import com.melmelix.client.ClientAbilityState;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.client.BruteClips;
import com.melmelix.gamma.client.GammaFormClient;
import com.melmelix.gamma.client.GammaHud;
import com.melmelix.gamma.client.GammaMoveClient;
import com.melmelix.gamma.climb.GammaClimb;
import com.melmelix.gauntlet.GemAbility;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of Gamma's climbing: grabbing walls and ceilings, moving along them, and the scripted mantle and
 * corner moves.
 *
 * <p>Modes: 0 free, 1 on a wall, 2 on a ceiling, 3 mantle script, 4 corner script; 5 is reported to the server
 * when a leap launches off a wall. Walls are probed on a grid of cells beside the body (see {@link #wallBits}),
 * ceilings on a 3x3 grid above it (see {@link #ceilBits}).</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClimbClient {
    /** Base units per tick while held, before pace and size. */
    public static final double UP = 0.28, DOWN = 0.32, SIDE = 0.24;

    public static final double HANG = 0.24;

    /** Speed multiplier while the sprint key is held. */
    public static final double SPRINT = 1.5;

    /** Speed multiplier range across the HUD pace while Gamma sprint is active. */
    public static final double PACE_MIN = 1.3, PACE_MAX = 2.4;

    /** Units: base rise of the lunge's first tick, and the least pace factor a lunge starts at. */
    public static final double LUNGE = 1.0;

    /** Ticks: how long the jump-key lunge lasts. */
    public static final int LUNGE_TICKS = 12;

    /** Degrees above horizontal: past this the look alone asks for a lunge. */
    public static final float LUNGE_PITCH = -35f;

    public static final double SURGE = 0.30;

    /** Units of standoff kept from a surface when pressing against it. */
    public static final double GAP = 0.01;

    /** Units: how far out from the box a held wall is probed. */
    public static final double REACH = 0.45;

    /** Units above the top of the box the wall probe reaches, scaled by body size. */
    public static final double REACH_UP = 0.35;

    /** Ticks of walking into a wall on the ground before it is grabbed. */
    public static final int GRAB_DELAY = 6;

    /** Ticks before another grab after letting go. */
    public static final int COOLDOWN = 8;

    /** Ticks before another grab after a leap or a drop. */
    public static final int LEAP_COOLDOWN = 10;

    /** Units per tick of the mantle's rise, scaled by body size. */
    public static final double MANTLE_UP = 0.45;

    /** Units per tick of the mantle's step inward, scaled by body size. */
    public static final double MANTLE_IN = 0.32;

    public static final double CORNER = 0.28;

    /** Ticks a session may drive its script before the motion is taken as failed. */
    public static final int SCRIPT_MAX = 45;

    /** Units per tick of horizontal push along the look when dropping off a ceiling. */
    public static final double DROP_SHOVE = 0.35;

    /**
     * Each mask picks one row of three cells in the wallBits grid: bits 0-2 the bottom row, 3-5
     * the middle, 6-8 the high row, 9-11 the row probed above the box. 511 is the first three rows
     * together.
     */
    private static final int LOW = 7, MID = 7 << 3, HIGH = 7 << 6, TOP = 7 << 9;

    private static int mode = 0;
    private static Direction face = Direction.NORTH;
    /** Ticks the forward key has pushed into a wall while on the ground. */
    private static int grabPush;
    /** Ticks before another grab is tried. */
    private static int cooldown;
    /** Ticks a ceiling climber has pushed into a wall ahead. */
    private static int intoWall;
    private static boolean jumpWas, flipLock;
    /** Distance climbed so far: the phase of the stride surge. */
    private static double climbed;
    /** Ticks the lunge has left, and the pace factor it started at. */
    private static int lunge;
    private static double lungePace = 1.0;

    /** One leg of a curve script: a direction, a speed per tick, and the distance still to go. */
    private static final class Leg {
        final Vec3 dir;
        final double speed;
        double left;
        Leg(Vec3 dir, double distance, double speed) { this.dir = dir; this.left = distance; this.speed = speed; }
    }
    private static final ArrayDeque<Leg> LEGS = new ArrayDeque<>();
    /** Ticks the current script has run, ticks in a row it barely moved, and the mode it ends in. */
    private static int scriptAge, stuck, endMode;
    private static Direction endFace = Direction.NORTH;
    /** The face held when the current script began. */
    private static Direction fromFace = Direction.NORTH;
    private static Vec3 scriptLast = Vec3.ZERO;
    /** Where the last mantle attempt was made, so it is not retried without moving. */
    private static Vec3 noMantleAt;
    private static double scriptExpect;

    private ClimbClient() {}

    public static boolean climbing() { return mode != 0; }

    /** Installs the climb as the move client's anchor. */
    static void hook() { GammaMoveClient.anchor = ANCHOR; }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer p) || p != Minecraft.getInstance().player) return;
        Input in = event.getInput();
        boolean jump = in.jumping;
        boolean sneak = in.shiftKeyDown;
        int fwd = in.up == in.down ? 0 : (in.up ? 1 : -1);
        int side = in.left == in.right ? 0 : (in.right ? 1 : -1);
        // With a screen open, all climb input counts as released, but the climb itself is kept.
        if (Minecraft.getInstance().screen != null) { fwd = 0; side = 0; jump = false; sneak = false; }

        boolean able = GammaClimb.able(p, GammaFormClient.phase(p)) && !blockedByMove(p);
        if (mode == 0) {
            if (cooldown > 0) cooldown--;
            if (!jump) jumpWas = false;
            // No grab while a move is charging.
            if (able && cooldown == 0 && !sneak && !GammaMoveClient.charging()) tryGrab(p, in, fwd, side, jump);
            if (mode != 0) { // A grab this tick: the input must not also move or jump.
                in.forwardImpulse = 0;
                in.leftImpulse = 0;
                in.jumping = false;
            }
            return;
        }

        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.jumping = false;
        in.shiftKeyDown = false;
        p.setSprinting(false);

        if (!able) { release(p, 0, true); return; }

        // The stall and age checks in tickScript are the only way a script ends before its legs
        // run out.
        if (mode == 3 || mode == 4) { tickScript(p); return; } // Mid-script: no grip test, no steering, no lunge.

        if (sneak) { release(p, 0.12, true); return; }
        if (mode == 2 && dropKey(p, jump)) return;

        boolean pressed = jump && !jumpWas;
        jumpWas = jump;
        // While a move charges on the wall, just hold on.
        if (mode == 1 && GammaMoveClient.charging()) { hold(p); return; }
        boolean sprint = Minecraft.getInstance().options.keySprint.isDown();
        // A lunge restarts only after at least half of the previous one has run. This keeps a held
        // or repeated jump from stacking lunges.
        if (mode == 1 && pressed && !GammaMoveClient.pressing() && lungeWanted(p) && lunge <= LUNGE_TICKS / 2) {
            lunge = LUNGE_TICKS;
            // The lunge follows the current pace, but never below LUNGE.
            lungePace = Math.max(LUNGE, paceFactor(sprint) * 0.8);
            GammaFormClient.jolt(3, 0.12f);
        }
        if (fwd == 0 && side == 0) flipLock = false;

        if (mode == 1) tickWall(p, fwd, side, sprint);
        else if (mode == 2) tickCeiling(p, fwd, side, sprint);
    }

    private static boolean blockedByMove(LocalPlayer p) {
        BruteAction a = GammaActions.current(p);
        return a != BruteAction.NONE && a != BruteAction.LEAP_CHARGE && a != BruteAction.LEAP_AIR
                && a != BruteAction.LEAP_LAND && a != BruteAction.WALL_LEAP_OFF;
    }

    // ----- grab ----------------------------------------------------------------

    private static void tryGrab(LocalPlayer p, Input in, int fwd, int side, boolean jump) {
        AABB b = p.getBoundingBox();
        double k = GammaClimb.size(p);

        // Ceiling first: rising (or jumping) under enough solid cells, with open air below.
        if (!p.onGround() && (jump ? p.getDeltaMovement().y > -0.25 : p.getDeltaMovement().y > 0.02)
                && Integer.bitCount(ceilBits(p, b, 0.3)) >= 3
                && gap(p, b, new Vec3(0, -1, 0), 1.0 * k) >= 1.0 * k - 0.001) {
            grab(p, 2, Direction.DOWN, jump);
            return;
        }
        if (fwd <= 0) { grabPush = 0; return; }

        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 r = new Vec3(-f.z, 0, f.x);
        Vec3 want = f.add(r.scale(side * 0.7)).normalize();

        Direction best = null;
        // A direction must lie within about 66 degrees of the wanted heading, a dot product above
        // 0.4. The loop keeps whichever wall is closest to the heading.
        double bestDot = 0.4;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            double dot = want.x * d.getStepX() + want.z * d.getStepZ();
            if (dot <= bestDot) continue;
            Direction wall = d.getOpposite();
            // On the ground only a wall right against the body counts.
            int bits = wallBits(p, b, wall, p.onGround() ? 0.08 : 0.3, REACH_UP * k);
            // A solid cell in the middle or top row of the box makes the wall grabbable.
            if ((bits & (MID | HIGH)) != 0) { best = wall; bestDot = dot; }
        }
        if (best == null) { grabPush = 0; return; }
        // On the ground the wall has to be walked into for a few ticks first.
        if (p.onGround()) {
            // The counter goes up only on ticks with horizontal collision, so six ticks of pushing
            // into the wall are needed before a grab. It is reset whenever no wall is found or
            // forward is released.
            if (!p.horizontalCollision || ++grabPush < GRAB_DELAY) return;
        }
        grabPush = 0;
        grab(p, 1, best, jump);
    }

    private static void grab(LocalPlayer p, int m, Direction f, boolean jump) {
        LEGS.clear();
        setMode(p, m, f);
        flipLock = false;
        jumpWas = jump; // the jump that grabbed must not count as a fresh press
        intoWall = 0;
        // Damp the incoming motion and stop any upward travel.
        Vec3 v = p.getDeltaMovement();
        // Horizontal speed is cut to a fifth. Vertical speed is kept between -0.05 and 0, so a
        // grab never carries upward motion and never drops fast.
        p.setDeltaMovement(v.x * 0.2, Math.max(-0.05, Math.min(v.y, 0)), v.z * 0.2);
        p.resetFallDistance();
        hold(p);
    }

    // ----- wall ----------------------------------------------------------------

    private static void tickWall(LocalPlayer p, int up, int side, boolean sprint) {
        AABB b = p.getBoundingBox();
        double k = GammaClimb.size(p);
        int bits = wallBits(p, b, face, REACH, REACH_UP * k);
        if (!holds(bits)) { release(p, 0, true); return; }

        Vec3 into = ClimbView.into(face);
        Vec3 right = new Vec3(-into.z, 0, into.x);
        // Speed follows pace, the stride surge and body size.
        double pace = paceFactor(sprint) * surge(BruteClips.ACTION_STRIDE[BruteAction.CLIMB_WALL.ordinal()], k) * k;
        double vu = (up > 0 ? UP : DOWN) * pace;
        double vs = SIDE * pace;
        // Diagonal input is slowed on both axes.
        if (up != 0 && side != 0) { vu *= 0.75; vs *= 0.75; }
        // A lunge takes over upward travel, fading quadratically and capped by the body's height.
        if (lunge > 0) {
            float t = (float) lunge / LUNGE_TICKS;
            lunge--;
            // The burst falls off with the square of the ticks left. At lungePace 1, k 1 and 6 of
            // 12 ticks left it is 0.25. It is capped at 30% of the box height per tick.
            double burst = Math.min(LUNGE * lungePace * k * t * t, b.getYsize() * 0.30);
            // The lunge only replaces upward or idle input, and only when it is faster than the
            // current climb. Holding down always wins over it.
            if (up >= 0 && burst > (up > 0 ? vu : 0)) { up = 1; vu = burst; }
        }
        if (up > 0) {
            // With no solid cell in the high or top rows the wall ends above the hands. A climb up
            // then tries a mantle, and if that fails the climber stays put.
            if ((bits & (HIGH | TOP)) == 0) {
                if (tryMantle(p, b, k)) return;
                up = 0;
            } else if (!free(p, b.expandTowards(0, vu + 0.02, 0))) {
                // Blocked above: flip onto a ceiling wide enough to hold, else climb only up to it.
                if (!flipLock && Integer.bitCount(ceilBits(p, b, vu + 0.1)) >= 3
                        && Integer.bitCount(ceilBits(p, b.move(face.getStepX() * b.getXsize() * 0.5, 0,
                                face.getStepZ() * b.getXsize() * 0.5), vu + 0.3)) >= 3) {
                    setMode(p, 2, Direction.DOWN);
                    flipLock = true;
                    hold(p);
                    return;
                }
                // Near a ceiling too small to flip onto, the upward step is cut to the free gap
                // less the standoff, so it never goes into the block.
                vu = Math.max(0, gap(p, b, new Vec3(0, 1, 0), vu) - GAP);
            }
        } else if (up < 0) {
            if (p.onGround()) { release(p, 0.04, true); return; }
            // Only descend while the wall still holds one step lower.
            int depth = wallBits(p, b.move(0, -vu, 0), face, REACH, REACH_UP * k);
            if (!holds(depth)) up = 0;
        }

        if (side != 0) {
            Vec3 m = right.scale(side);
            Direction md = Direction.getNearest(m.x, 0, m.z);
            // Steer into a perpendicular wall: take it as the new face.
            int ahead = wallBits(p, b, md.getOpposite(), vs + 0.06, REACH_UP * k);
            // Two solid cells in the middle and high rows are needed to change to a perpendicular
            // wall, so a single stray block does not turn the climber.
            if ((ahead & (MID | HIGH)) != 0 && Integer.bitCount(ahead & (MID | HIGH)) >= 2) {
                setMode(p, 1, md.getOpposite());
                hold(p);
                return;
            }
            AABB nb = b.move(m.scale(vs));
            if (holds(wallBits(p, nb, face, REACH, REACH_UP * k))) {
                // Still held after the step: the move stands.
            } else if (!tryCorner(p, b, nb, m.scale(vs), md, k)) {
                side = 0;
            } else {
                return; // Scripted around the corner.
            }
        }

        // Press back in toward the wall while any wall cell is beside the body.
        double vin = (bits & 511) == 0 ? 0 : Mth.clamp((gap(p, b, into, 1.0) - GAP) * 0.8, 0, 0.25);
        Vec3 v = new Vec3(0, up * vu, 0).add(right.scale(side * vs)).add(into.scale(vin));
        climbed += Math.abs(up * vu) + Math.abs(side * vs);
        p.setDeltaMovement(v);
        p.resetFallDistance();
    }

    private static void hold(LocalPlayer p) {
        AABB b = p.getBoundingBox();
        Vec3 into = ClimbView.into(face);
        // On a wall, only press in while a wall cell is actually beside the body.
        boolean beside = !face.getAxis().isHorizontal() || (wallBits(p, b, face, REACH, 0) & (LOW | MID | HIGH)) != 0;
        double vin = beside ? Mth.clamp((gap(p, b, into, 1.0) - GAP) * 0.8, 0, 0.25) : 0;
        p.setDeltaMovement(into.scale(vin));
        p.resetFallDistance();
    }
    // ----- ceiling -------------------------------------------------------------

    private static void tickCeiling(LocalPlayer p, int fwd, int side, boolean sprint) {
        AABB b = p.getBoundingBox();
        double k = GammaClimb.size(p);
        // Landing or losing the ceiling lets go.
        if (p.onGround() || ceilBits(p, b, REACH) == 0) { release(p, 0, true); return; }

        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 r = new Vec3(-f.z, 0, f.x);
        Vec3 m = f.scale(fwd).add(r.scale(side));
        double speed = SIDE * k * paceFactor(sprint) * surge(BruteClips.ACTION_STRIDE[BruteAction.CLIMB_CEILING.ordinal()], k);
        Vec3 mv = m.lengthSqr() < 1.0E-6 ? Vec3.ZERO : m.normalize().scale(speed);
        if (mv != Vec3.ZERO) {
            Direction md = Direction.getNearest(mv.x, 0, mv.z);
            int ahead = wallBits(p, b, md.getOpposite(), speed + 0.06, REACH_UP * k); // the wall in the way of this step
            // Only a wall pushed into for a few ticks in a row flips the climb onto it.
            if (!flipLock && Integer.bitCount(ahead & (MID | HIGH)) >= 2) {
                // Three ticks in a row pushing into a wall are needed before the ceiling turns
                // into a wall climb. Any tick without pushing resets the count.
                if (++intoWall >= 3) {
                    setMode(p, 1, md.getOpposite());
                    flipLock = true;
                    intoWall = 0;
                    hold(p);
                    return;
                }
            } else {
                intoWall = 0;
            }
            AABB nb = b.move(mv);
            if (ceilBits(p, nb, REACH) == 0) {
                // Stepping off the ceiling's edge: go over onto the wall below it if one holds.
                if (holds(wallBits(p, nb, md, REACH, REACH_UP * k))) {
                    p.setDeltaMovement(mv.x, 0, mv.z);
                    setMode(p, 1, md);
                    return;
                }
                // Otherwise slide along whichever axis keeps the ceiling, or stop.
                Vec3 x = new Vec3(mv.x, 0, 0), z = new Vec3(0, 0, mv.z);
                // The x axis is tried before z. A diagonal step at the edge of a ceiling slides
                // along x whenever that keeps the ceiling.
                if (ceilBits(p, b.move(x), REACH) != 0) mv = x;
                else if (ceilBits(p, b.move(z), REACH) != 0) mv = z;
                else mv = Vec3.ZERO;
            }
        }
        // Press up against the ceiling.
        double g = gap(p, b, new Vec3(0, 1, 0), 1.0);
        double vy = Mth.clamp((g - GAP) * 0.8, 0, 0.25);
        climbed += mv.length();

        p.setDeltaMovement(mv.x, vy, mv.z);
        p.resetFallDistance();
    }

    // ----- scripts ---------------------------------------------------------------

    private static boolean tryMantle(LocalPlayer p, AABB b, double k) {
        // A mantle is not retried until the body has moved more than 0.05 from the last failed
        // attempt, since 0.0025 is that distance squared. A successful start clears the mark.
        if (noMantleAt != null && noMantleAt.distanceToSqr(p.position()) < 0.0025) return false;
        noMantleAt = p.position();
        Vec3 into = ClimbView.into(face);
        double w = b.getXsize();
        // How far inward the body may land on top of the wall.
        double[] ins = { w + 0.15, w * 0.75, w * 0.5 };
        double limit = b.getYsize() + REACH_UP * k + 0.5;
        // The rise is searched in eighths from 0.125 up to the body's height plus the reach above
        // it plus half a unit. It stops as soon as the way straight up is blocked, because any
        // higher rise would pass through that block.
        for (double rise = 0.125; rise <= limit; rise += 1.0 / 8.0) {
            AABB upBox = b.move(0, rise, 0);
            // The way straight up must be clear.
            if (!free(p, upBox)) return false;
            for (double inward : ins) {
                AABB over = upBox.move(into.scale(inward));
                // The landing spot must be clear and have ground under it.
                if (!free(p, over) || free(p, over.move(0, -0.30, 0))) continue;
                // The way inward must be clear too.
                if (!free(p, upBox.expandTowards(into.scale(inward)))) continue;
                LEGS.clear();
                // The 0.02 added to the rise lifts the body clear of the ledge top before it steps
                // inward.
                LEGS.add(new Leg(new Vec3(0, 1, 0), rise + 0.02, MANTLE_UP * k));
                LEGS.add(new Leg(into, inward, MANTLE_IN * k));
                noMantleAt = null;
                startScript(p, 3, face, 0, face);
                return true;
            }
        }
        return false;
    }

    private static boolean tryCorner(LocalPlayer p, AABB b, AABB nb, Vec3 step, Direction md, double k) {
        Vec3 into = ClimbView.into(face);
        // Far enough past the old face to bring the body beside the new one.
        double dist = b.getXsize() + 0.01 + 0.08;
        if (!free(p, nb) || !free(p, nb.expandTowards(into.scale(dist)))) return false;
        AABB dest = nb.move(into.scale(dist));
        if (!holds(wallBits(p, dest, md, 0.55, REACH_UP * k))) return false;

        LEGS.clear();
        double sl = step.length();
        // The sideways leg is skipped when the step is too short to normalize. Only the inward leg
        // then runs.
        if (sl > 1.0E-4) LEGS.add(new Leg(step.scale(1 / sl), sl, UP * k));
        LEGS.add(new Leg(into, dist, UP * k));
        // A corner script ends in wall mode on the new face md, while a mantle ends in mode 0.
        startScript(p, 4, md, 1, md);
        return true;
    }

    private static void startScript(LocalPlayer p, int m, Direction f, int then, Direction thenFace) {
        fromFace = face;
        endMode = then;
        endFace = thenFace;
        scriptAge = 0;
        stuck = 0;
        scriptExpect = 0;
        scriptLast = p.position();
        setMode(p, m, f);
        tickScript(p);
    }

    private static void tickScript(LocalPlayer p) {
        scriptAge++;
        // Count ticks in a row where the body moved much less than the script asked.
        double moved = p.position().distanceTo(scriptLast);
        // The stall test is skipped while the last asked step is 0.02 or less, so slow or empty
        // ticks never count toward an abort. Three stalled ticks in a row, or more than SCRIPT_MAX
        // ticks in all, end the script.
        stuck = scriptExpect > 0.02 && moved < scriptExpect * 0.3 ? stuck + 1 : 0;
        scriptLast = p.position();

        Leg leg = LEGS.peek();
        if (stuck >= 3 || scriptAge > SCRIPT_MAX) { abortScript(p); return; }
        if (leg == null) { finishScript(p); return; }

        // The last tick of a leg covers only what is left, so each leg's total stays exact. A leg
        // of 0.7 at 0.32 a tick moves 0.32, 0.32 and then 0.06.
        double s = Math.min(leg.left, leg.speed);
        leg.left -= s;
        // A leg is dropped once less than 1e-4 is left, so rounding never adds a near-zero extra
        // tick.
        if (leg.left <= 1.0E-4) LEGS.poll();
        scriptExpect = s;
        climbed += s;
        p.setDeltaMovement(leg.dir.scale(s));
        p.resetFallDistance();
    }

    private static void finishScript(LocalPlayer p) {
        LEGS.clear();
        if (endMode == 0) {
            // A finished mantle lets go and steps on inward.
            Vec3 into = ClimbView.into(fromFace);
            setMode(p, 0, fromFace);
            cooldown = COOLDOWN;
            p.setDeltaMovement(into.scale(0.12));
        } else {
            setMode(p, endMode, endFace);
            hold(p);
        }
    }

    private static void abortScript(LocalPlayer p) {
        LEGS.clear();
        double k = GammaClimb.size(p);
        if (holds(wallBits(p, p.getBoundingBox(), fromFace, REACH, REACH_UP * k))) { setMode(p, 1, fromFace); hold(p); return; }
        // Only the corner script has a second wall to fall back to. A mantle falls back to its
        // original wall or lets go.
        if (mode == 4 && holds(wallBits(p, p.getBoundingBox(), endFace, REACH, REACH_UP * k))) {
            setMode(p, 1, endFace);
            hold(p);
            return;
        }
        release(p, 0, true);
    }

    private static boolean dropKey(LocalPlayer p, boolean jump) {
        boolean press = jump && !jumpWas;
        jumpWas = jump;
        if (!press) return false;
        Vec3 look = p.getLookAngle();
        Vec3 lookH = new Vec3(look.x, 0, look.z);
        double lh = lookH.length();
        // When the look is almost straight up or down there is no horizontal direction, so the
        // drop falls with no shove.
        Vec3 v = (lh < 0.001 ? Vec3.ZERO : lookH.scale(DROP_SHOVE / lh)).add(0, -0.05, 0);
        release(p, 0, true);
        // No immediate re-grab of the ceiling just dropped from.
        cooldown = LEAP_COOLDOWN;
        p.setDeltaMovement(v);
        p.hasImpulse = true;
        return true;
    }

    static double paceFactor(boolean sprint) {
        double f = sprint ? SPRINT : 1.0;
        if (ClientAbilityState.state(GemAbility.GAMMA_SPRINT) != 0) {
            double pace = Mth.clamp(GammaHud.pace() / 100.0, 0, 1);
            f = Math.max(f, Mth.lerp(pace, PACE_MIN, PACE_MAX));
        }
        return f;
    }

    /**
     * Whether a jump press on a wall asks for a lunge rather than a leap: looking steeply up, or looking
     * mostly toward or along the wall rather than away from it.
     */
    static boolean lungeWanted(LocalPlayer p) {
        if (mode != 1) return false;
        if (p.getXRot() < LUNGE_PITCH) return true;
        Vec3 look = p.getLookAngle();
        double lh = Math.sqrt(look.x * look.x + look.z * look.z);
        if (lh < 0.001) return false;
        double along = (look.x * face.getStepX() + look.z * face.getStepZ()) / lh;
        // The wall's face direction points away from the wall. A look less than 0.2 along it,
        // toward or along the wall, asks for a lunge. Looking more steeply up than LUNGE_PITCH
        // asks for one whatever the heading.
        return along < 0.2;
    }

    /** The look where it points away from the wall, otherwise pushed off along the wall's normal. */
    static Vec3 leapDirection(LocalPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 lookH = new Vec3(look.x, 0, look.z);
        double lh = lookH.length();
        Vec3 out = new Vec3(face.getStepX(), 0, face.getStepZ());
        if (lh < 0.001) return out;
        lookH = lookH.scale(1 / lh);
        double along = lookH.dot(out);
        if (along >= 0.2) return lookH;
        // Looking along or into the wall: leap away from it, bent toward the look.
        Vec3 tangent = lookH.subtract(out.scale(along));
        // The sideways part of the look is kept at 0.6 weight, so the leap still leaves the wall
        // but bends toward the way the player is looking.
        return out.add(tangent.scale(0.6)).normalize();
    }

    static void launched(LocalPlayer p, float charge) {
        if (mode == 0) return;
        Direction from = face;
        LEGS.clear();
        // The mode is set directly here, not through setMode, so the server receives the leap mode
        // 5 and not a mode-0 release.
        mode = 0;
        lunge = 0;
        // No immediate re-grab after leaping off.
        cooldown = LEAP_COOLDOWN;
        ClimbView.local(p, 5, from);
        // Charge is sent as a whole percent, with 0.5 becoming 50.
        PacketDistributor.sendToServer(new GammaClimb.MovePayload(5, from.get3DDataValue(), Math.round(charge * 100)));
        p.resetFallDistance();
    }

    private static final GammaMoveClient.Anchor ANCHOR = new GammaMoveClient.Anchor() {
        @Override public boolean anchored(LocalPlayer p) { return mode == 1; }
        @Override public Vec3 direction(LocalPlayer p) { return leapDirection(p); }
        @Override public void launched(LocalPlayer p, float charge) { ClimbClient.launched(p, charge); }
        @Override public boolean blocks(LocalPlayer p) {
            // Ceilings and scripts never allow a move; a wall blocks it only when the press is taken as a lunge.
            return mode == 2 || mode == 3 || mode == 4
                    || (mode == 1 && !GammaMoveClient.pressing() && lungeWanted(p));
        }
    };

    private static void release(LocalPlayer p, double pushOut, boolean tell) {
        if (mode == 0) return;
        Direction from = face;
        boolean wall = from.getAxis().isHorizontal();
        LEGS.clear();
        lunge = 0;
        mode = 0;
        cooldown = COOLDOWN;
        ClimbView.local(p, 0, from);
        if (tell) PacketDistributor.sendToServer(new GammaClimb.MovePayload(0, from.get3DDataValue(), 0));

        if (wall && pushOut > 0) {
            p.setDeltaMovement(from.getStepX() * pushOut, 0, from.getStepZ() * pushOut);
        }
    }

    /** The server ended the climb: let go without telling it again, and wait a little before grabbing. */
    static void overruled(int serverMode) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        if (serverMode == 0 && mode != 0) {
            release(p, 0, false);
            // This is longer than the usual COOLDOWN so the client does not grab again right away
            // against the server's ruling.
            cooldown = 16;
        }
    }

    private static void setMode(LocalPlayer p, int m, Direction f) {
        // A call with the same mode and face does nothing, so no extra packets are sent. Any real
        // change notifies the server and the local view.
        if (m == mode && f == face) return;
        // A lunge survives only while on a wall, including a turn onto a new face.
        if (m != 1) lunge = 0;
        mode = m;
        face = f;
        ClimbView.local(p, m, f);
        PacketDistributor.sendToServer(new GammaClimb.MovePayload(m, f.get3DDataValue(), 0));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        mode = 0;
        LEGS.clear();
        cooldown = 0;
        jumpWas = false;
        grabPush = 0;
        lunge = 0;
    }

    /**
     * Speed factor that swells and dips with the climb stride: between 0.7 and 1.3 over the distance climbed,
     * or 1 when the stride is unknown.
     */
    private static double surge(double stride, double k) {
        if (stride <= 0) return 1.0;
        // The stride scales with body size, so the phase does too.
        double s = Mth.sin((float) (climbed / (stride * Math.max(k, 0.2)) * Math.PI * 2));
        return 0.7 + 0.6 * s * s;
    }

    /**
     * A wall holds only while a cell in the middle, high or top row is solid. A low row alone,
     * such as a kerb at the feet, is not enough to hang from.
     */
    private static boolean holds(int bits) { return (bits & (MID | HIGH | TOP)) != 0; }
    private static boolean free(LocalPlayer p, AABB box) { return p.level().noBlockCollision(p, box); }

    /** How far the box may travel along dir, up to max, before touching anything. */
    private static double gap(LocalPlayer p, AABB box, Vec3 dir, double max) {
        // Collision with an empty entity list checks only blocks. The length of the resulting move
        // is the free distance, capped at max.
        Vec3 m = Entity.collideBoundingBox(p, dir.scale(max), box, p.level(), List.of());
        return m.length();
    }

    /**
     * Bits for the solid cells of a grid probed beside the box toward the given face: three columns along the
     * wall, three rows over the box's height, and a fourth row of height {@code reachUp} above the box, probed
     * only when the space right above the box is clear. Bit {@code row * 3 + col}, rows from the bottom.
     */
    static int wallBits(LocalPlayer p, AABB b, Direction face, double reach, double reachUp) {
        double x0, x1, z0, z1;
        boolean alongX;
        switch (face) {
            case EAST -> { x0 = b.minX - reach; x1 = b.minX; z0 = b.minZ; z1 = b.maxZ; alongX = false; }
            case WEST -> { x0 = b.maxX; x1 = b.maxX + reach; z0 = b.minZ; z1 = b.maxZ; alongX = false; }
            case SOUTH -> { x0 = b.minX; x1 = b.maxX; z0 = b.minZ - reach; z1 = b.minZ; alongX = true; }
            case NORTH -> { x0 = b.minX; x1 = b.maxX; z0 = b.maxZ; z1 = b.maxZ + reach; alongX = true; }
            default -> { return 0; }
        }
        Vec3 into = ClimbView.into(face);
        Vec3 right = new Vec3(-into.z, 0, into.x);
        // Columns are mirrored where the right-hand axis runs negative, so column 0 is always on
        // the climber's left whatever the face.
        boolean flip = (alongX ? right.x : right.z) < 0;
        double h = b.getYsize();
        // Five heights bound four rows: three thirds of the box, then one slab of height reachUp
        // above it. For a box 1.8 tall starting at y 64 and reachUp 0.35 the bounds are 64, 64.6,
        // 65.2, 65.8 and 66.15.
        double[] ys = { b.minY, b.minY + h / 3, b.minY + h * 2 / 3, b.maxY, b.maxY + reachUp };
        // The fourth row is probed only when reachUp is positive and the slab right above the box
        // is clear, so a block overhead never counts as wall to hold.
        int rows = reachUp > 0 && free(p, new AABB(b.minX, b.maxY, b.minZ, b.maxX, b.maxY + reachUp, b.maxZ)) ? 4 : 3;
        int bits = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 3; col++) {
                int c = flip ? 2 - col : col;
                AABB cell;
                if (alongX) {
                    double w = (x1 - x0) / 3;
                    cell = new AABB(x0 + w * c, ys[row], z0, x0 + w * (c + 1), ys[row + 1], z1);
                } else {
                    double w = (z1 - z0) / 3;
                    cell = new AABB(x0, ys[row], z0 + w * c, x1, ys[row + 1], z0 + w * (c + 1));
                }
                if (!free(p, cell)) bits |= 1 << (row * 3 + col);
            }
        }
        return bits;
    }

    /** Bits for the solid cells of a 3x3 grid of height {@code reach} just above the box. */
    static int ceilBits(LocalPlayer p, AABB b, double reach) {
        double wx = b.getXsize() / 3;
        double wz = b.getZsize() / 3;
        int bits = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                AABB cell = new AABB(b.minX + wx * i, b.maxY, b.minZ + wz * j,
                        b.minX + wx * (i + 1), b.maxY + reach, b.minZ + wz * (j + 1));
                if (!free(p, cell)) bits |= 1 << (i * 3 + j);
            }
        }
        return bits;
    }
}
