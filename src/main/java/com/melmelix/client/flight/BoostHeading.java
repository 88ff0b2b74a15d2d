/*
 * Keeps a yaw offset in degrees that eases each tick toward a target heading, which is picked from
 * the side and forward/back keys while boosting. step reads the key state that FlightKeys last
 * computed, picks the target, then moves the offset toward it. rolled marks a held side as spent,
 * so that side stops steering until its key is pressed again. Callers read the offset directly or
 * interpolated between the last two ticks, and rotate turns a look vector about the vertical axis
 * by such an offset.
 */
package com.melmelix.client.flight;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BoostHeading {
    public static final int HOLD_TICKS = 6;
    public static final float TURN_SHARE = 0.3F;
    public static final float TURN_MAX = 16.0F;

    private static int tick;
    /**
     * Tick on which each side key last went from up to down; a side steers only once it has been
     * held HOLD_TICKS ticks past that point.
     */
    private static int leftAt = -1000, rightAt = -1000;
    private static boolean leftWas, rightWas, leftUsed, rightUsed;

    private static float off;
    private static float offO;

    private static float target;

    private BoostHeading() {}

    public static void step(boolean boosting, boolean turnBack) {
        tick++;
        boolean l = FlightKeys.left(), r = FlightKeys.right();
        if (l && !leftWas) {
            leftAt = tick;
            leftUsed = false;
        }
        if (r && !rightWas) {
            rightAt = tick;
            rightUsed = false;
        }
        leftWas = l;
        rightWas = r;

        int side = 0;
        if (boosting) {
            // Example: left pressed at tick 10 steers from tick 16 on. FlightKeys never reports
            // left and right together, so the order of these checks has no effect.
            if (l && !leftUsed && tick - leftAt >= HOLD_TICKS) side = -1;
            else if (r && !rightUsed && tick - rightAt >= HOLD_TICKS) side = 1;
        }

        boolean w = FlightKeys.rawForward(), s = FlightKeys.rawBackward();

        if (boosting && turnBack && s && !w) {
            // Backward alone turns fully around; with a side held it is 135 degrees, for example
            // left gives -135.
            target = side == 0 ? 180.0F : side * 135.0F;
        } else if (side != 0) {
            // A held side gives 90 degrees on its own, or 45 when raw forward is also down.
            target = (w ? 45.0F : 90.0F) * side;
        } else {
            target = 0.0F;
        }

        offO = off;
        // A target of 180 has no shortest direction, so the offset heads for whichever ±180 end
        // matches its own sign. Example: off=-30 gives diff=-150, and the step is clamped to -16.
        float diff = Math.abs(target) >= 180.0F
                ? (off >= 0 ? 180.0F : -180.0F) - off
                : Mth.wrapDegrees(target - off);
        // Within half a degree the offset snaps onto the target; otherwise it moves 30% of the gap
        // per tick, at most 16 degrees.
        if (Math.abs(diff) < 0.5F) off += diff;
        else off += Mth.clamp(diff * TURN_SHARE, -TURN_MAX, TURN_MAX);
        if (off > 180.0F) {
            off -= 360.0F;
            // offO shifts by the same 360 so the gap between the previous and current values still
            // matches the real turn.
            offO -= 360.0F;
        } else if (off < -180.0F) {
            off += 360.0F;
            offO += 360.0F;
        }
    }

    public static void rolled(int side) {
        // Setting leftWas as well stops a key that is still held from counting as a new press on
        // the next step.
        if (side < 0) leftUsed = leftWas = true;
        else rightUsed = rightWas = true;
    }

    public static void reset() {
        // Press ticks and the used flags survive this; clearing leftWas/rightWas makes a key held
        // across a reset count as a fresh press.
        offO = off = target = 0.0F;
        leftWas = rightWas = false;
    }

    public static float offset() {
        return off;
    }

    public static float offset(float partial) {
        return Mth.rotLerp(partial, offO, off);
    }

    public static int octant() {
        // Index 0 to 7 of the target in 45-degree steps, for example -135 rounds to -3, which
        // gives 5.
        return Math.floorMod(Math.round(target / 45.0F), 8);
    }

    public static float octantDegrees(int octant) {
        int o = Math.floorMod(octant, 8);
        // Inverse mapping into the range -135 to 180: 5 gives -135 and 4 gives 180.
        return o <= 4 ? o * 45.0F : (o - 8) * 45.0F;
    }

    public static Vec3 rotate(Vec3 look, float offsetDeg) {
        // Zero returns the same instance. Otherwise x and z are rotated about the Y axis and y is
        // kept.
        if (offsetDeg == 0.0F) return look;
        float o = offsetDeg * Mth.DEG_TO_RAD, c = Mth.cos(o), s = Mth.sin(o);
        return new Vec3(look.x * c - look.z * s, look.y, look.z * c + look.x * s);
    }
}
