package com.melmelix.serum.moves.client;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the moves: double-tap a direction to roll that way or to
 * flip back, press jump in the air for a double jump, and crouch into a
 * roll on landing. This recognizes the gesture, applies the motion locally,
 * plays the animation and tells the server which move was made.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MovesClient {

    private MovesClient() {}

    // How short a press counts as a tap, how soon the next tap must follow
    // to make a double-tap, and the pause between two moves.
    public static final int TAP_TICKS = 5;
    public static final int GAP_TICKS = 7;
    public static final int MOVE_COOLDOWN = 10;

    /** Backward push and lift of the backflip from the ground. */
    public static final double FLIP_BACK = 0.55;
    public static final double FLIP_UP = 0.50;
    /** Lift of the mid-air flip, which has no jump left to build on. */
    public static final double FLIP_UP_AIR = 0.38;
    /** Horizontal impulse a roll adds on top of the current motion. */
    public static final double ROLL_DASH = 0.85;
    /** Upward speed of the hop that launches the roll. */
    public static final double ROLL_LIFT = 0.16;

    /**
     * Horizontal kick a roll-landing gives, along the way the player faces.
     */
    public static final double LAND_PUSH = 0.45;

    /**
     * Cap on the horizontal speed right after a roll's dash, and on the
     * speed the roll holds while it lasts.
     */
    public static final double ROLL_MAX = 1.25;

    /**
     * Not read anywhere in this class.
     */
    public static final float ROLL_FROM = 3.5f;

    private static final int FWD = 0, BACK = 1, LEFT = 2, RIGHT = 3;
    private static final boolean[] WAS = new boolean[4];
    /**
     * -1000 is far enough in the past that no first press can count as a recent tap or double-tap.
     */
    private static final int[] PRESSED_AT = {-1000, -1000, -1000, -1000};
    private static final int[] TAPPED_AT = {-1000, -1000, -1000, -1000};
    private static int tick;
    /**
     * Starts 1000 ticks back so the first move is never held up by MOVE_COOLDOWN.
     */
    private static int lastMove = -1000;
    private static boolean jumpWas;
    private static boolean airJump;
    private static boolean airFlip;
    private static boolean airborne;
    private static boolean groundWas = true;
    private static int lastJumpPress = -1000;
    /**
     * How quickly two jump presses must land to read as the vanilla
     * fly-toggle rather than a request for a second jump. Vanilla creative
     * flight needs a quick double-tap of jump to switch on, which is the
     * same input we would spend on the double jump, so the two have to be
     * told apart by how close those presses land.
     */
    public static final int FLY_TOGGLE_TICKS = 7;

    /** Largest fall distance seen during the current airtime. */
    private static float fell;
    /** Whether a roll tuck is currently riding out, mid-fall. */
    private static boolean landRolled;
    private static int landRolledAt;
    /** Ticks of forced roll left, and the horizontal speed it holds. */
    private static int rollLeft;
    private static double rollKeep;

    /**
     * The lock hook is installed on the first tick with a player, not at class load, and only
     * once.
     */
    private static boolean hooked;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        // Paused ticks return before tick++, so the tap and cooldown windows do not run while
        // paused.
        if (mc.isPaused()) return;

        // Moves stay locked during duels, clash camera shots and cinematics.
        if (!hooked) {
            hooked = true;
            com.melmelix.serum.moves.SoldierMoves.clientLocked = pp ->
                com.melmelix.client.ClientDuels.locked()
                || com.melmelix.client.ClashCamera.playing()
                || com.melmelix.client.ClientCinematic.active();
        }

        tick++;
        boolean screen = mc.screen != null;
        boolean able = com.melmelix.serum.moves.SoldierMoves.able(p)
            && !p.isInWater() && !p.isInLava() && !p.isInPowderSnow
            // No moves while an Iron Man suit is worn.
            && com.melmelix.ironman.fab.SuitRuntime.worn(p).isEmpty();
        boolean ground = p.onGround();
        // Water and climbables reset the air moves as well as the ground does, giving a fresh
        // double jump and flip.
        if (ground || p.isInWater() || p.onClimbable()) {
            airJump = false;
            airFlip = false;
        }

        // A fall longer than the safe fall distance, with crouch held and
        // the shield down, ends in a roll.
        float shld = (float) p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // Crouch held with the shield down is the roll-landing stance; ShieldLandingClient handles
        // the shield-up case.
        boolean shldFall = able && p.isShiftKeyDown()
            && !com.melmelix.serum.moves.SoldierMoves.shieldUp(p);

        // Roll-landing, in the air and watching the drop: the tuck starts
        // when the ground is at most a tick away.
        if (!ground) {
            airborne = true;
            fell = Math.max(fell, p.fallDistance);
            if (!landRolled && shldFall
                    && p.getDeltaMovement().y < -0.1) {
                double drop = com.melmelix.serum.moves.SoldierMoves.dropBelow(p);
                // A negative drop is taken as no ground found below, so no tuck starts early.
                if (drop >= 0.0 && fell + drop > shld
                        && com.melmelix.serum.moves.SoldierMoves.ticksToGround(p) <= 1) {
                    landRolled = true;
                    landRolledAt = tick;
                    com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                        com.melmelix.serum.anim.SoldierMove.ROLL_FORWARD, -3);
                }
            } else if (landRolled) {
                // Unwind the tuck once crouch is released or the ground is
                // more than a few ticks later than expected.
                if (!shldFall || tick - landRolledAt > 3) {
                    landRolled = false;
                    com.melmelix.serum.anim.SoldierAnims.stopLocal(p,
                        com.melmelix.serum.anim.SoldierMove.ROLL_FORWARD);
                }
            }
        } else if (airborne) {
            airborne = false;
            // Include what it has already sunk this tick.
            float total = fell + (float) Math.max(0.0, p.yo - p.getY());

            if (shldFall && total > shld) {
                Vec3 fwd = forward(p);
                Vec3 mo = p.getDeltaMovement();
                p.setDeltaMovement(mo.x + fwd.x * LAND_PUSH,
                    mo.y, mo.z + fwd.z * LAND_PUSH);
                // Already tucked in the air: keep it, otherwise start it now.
                if (!landRolled) com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                    com.melmelix.serum.anim.SoldierMove.ROLL_FORWARD, -3);
            } else if (landRolled) {
                com.melmelix.serum.anim.SoldierAnims.stopLocal(p,
                    com.melmelix.serum.anim.SoldierMove.ROLL_FORWARD);
            }
            // Roll or not, this fall is spent.
            landRolled = false;
            fell = 0.0f;
        }
        // Clears fell on every grounded tick too, so a climb or a ledge step leaves no stale fall
        // behind.
        if (ground) fell = 0.0f;

        // While a roll lasts, keep its horizontal speed from dropping below
        // the speed carried into it.
        if (rollLeft > 0) {
            rollLeft--;
            Vec3 cur = p.getDeltaMovement();
            double ch = Math.sqrt(cur.x * cur.x + cur.z * cur.z);
            // ch near zero would also make the rescale below divide by almost nothing.
            if (!able || p.horizontalCollision || ch < 0.001) {
                // A wall or a halt ends the roll at once.
                rollLeft = 0;
            } else if (ch < rollKeep) {
                // Scales the horizontal motion up to rollKeep and leaves its direction and the
                // vertical speed as they are.
                p.setDeltaMovement(cur.x * rollKeep / ch, cur.y, cur.z * rollKeep / ch);
            }
        }

        // Jump and the four movement keys; nothing counts while a screen is
        // open.
        KeyMapping jumpKey = mc.options.keyJump;
        boolean jump = !screen && jumpKey.isDown();
        boolean[] now = {
            !screen && mc.options.keyUp.isDown(), !screen && mc.options.keyDown.isDown(),
            !screen && mc.options.keyLeft.isDown(), !screen && mc.options.keyRight.isDown()
        };

        // Rising edges this tick decide the move; remember who tapped to arm
        // the double-tap gesture. doubled is the key that just tapped twice.
        int doubled = -1;
        for (int k = 0; k < 4; k++) {
            if (now[k] && !WAS[k]) {
                // TAPPED_AT is set only when a short press is released, so a second press within
                // GAP_TICKS of that release doubles; it is then cleared so a triple tap is not
                // read as two doubles.
                if (tick - TAPPED_AT[k] <= GAP_TICKS) {
                    TAPPED_AT[k] = -1000;
                    doubled = k;
                }
                PRESSED_AT[k] = tick;
            } else if (!now[k] && WAS[k]) {
                // A tap is a short press; a longer hold is movement.
                TAPPED_AT[k] = tick - PRESSED_AT[k] <= TAP_TICKS ? tick : -1000;
            }
            WAS[k] = now[k];
        }

        // Jump edge from the bind being held, or any queued click, collapsed
        // into one press; the click queue is drained either way.
        boolean clicked = false;
        // The click queue is drained even while a screen is open, so those clicks do not fire
        // later.
        while (jumpKey.consumeClick()) {
            clicked = true;
        }
        boolean jumpPressed = !screen && ((jump && !jumpWas) || clicked);
        jumpWas = jump;
        // Track how long since the last jump press and whether the player
        // was in the air last tick, to tell a fly-toggle from a double jump.
        int sincePress = tick - lastJumpPress;
        // sincePress is taken before the update, so it measures the gap back to the previous
        // press.
        if (jumpPressed) lastJumpPress = tick;
        // Uses last tick's state, so the first jump off the ground, which leaves the ground on
        // this same tick, is never read as a double jump.
        boolean wasAirborne = !groundWas;
        groundWas = ground || p.isInWater() || p.onClimbable();

        // Input tracking above still runs when moves are disabled, so the key edges stay in step;
        // armed taps are dropped so none fires once moves come back.
        if (!able || p.input == null) {
            Arrays.fill(TAPPED_AT, -1000);
            return;
        }

        // Two quick jumps from a player who may fly are the vanilla toggle.
        boolean creativeToggle = p.getAbilities().mayfly && sincePress <= FLY_TOGGLE_TICKS;
        if (jumpPressed && wasAirborne && !ground && !airJump && !p.onClimbable()
                && !p.isFallFlying() && !p.getAbilities().flying
                && !creativeToggle && p.tickCount > 20
                && !com.melmelix.serum.moves.agility.client.AgilityClient.claimsJump()) {
            // The mid-air double jump: boosts horizontal speed up to a cap
            // and lifts a little higher than a normal jump.
            airJump = true;
            Vec3 fv = p.getDeltaMovement();
            double boost = 1.8;
            double nx = fv.x * boost, nz = fv.z * boost;
            double mag = Math.sqrt(nx * nx + nz * nz);
            // Horizontal speed is multiplied by 1.8 and then capped at 0.9; 0.3 becomes 0.54, and
            // 0.6 becomes 1.08, which is cut to 0.9.
            if (mag > 0.9) { nx *= 0.9 / mag; nz *= 0.9 / mag; }
            p.setDeltaMovement(nx, jumpSpeed(p, 1.2), nz);
            // Resetting the fall distance means the second jump counts from its own apex.
            p.resetFallDistance();
            fell = 0.0f;
            com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                com.melmelix.serum.anim.SoldierMove.DOUBLE_JUMP, 10);
            send(0);
            return;
        } else if (doubled >= 0 && tick - lastMove >= MOVE_COOLDOWN) {
            Vec3 fwd = forward(p);
            // fwd rotated a quarter turn about the vertical axis; it is taken as LEFT and its
            // reverse as RIGHT.
            Vec3 side = new Vec3(fwd.z, 0, -fwd.x);
            if (doubled == BACK) {
                // Only one backflip per airtime.
                if (!ground && airFlip) return;
                if (!ground) {
                    airFlip = true;
                    p.resetFallDistance();
                    fell = 0.0f;
                }
                p.setDeltaMovement(-fwd.x * FLIP_BACK, ground ? FLIP_UP : FLIP_UP_AIR,
                    -fwd.z * FLIP_BACK);
                com.melmelix.serum.anim.SoldierAnims.playLocal(p,
                    com.melmelix.serum.anim.SoldierMove.BACKFLIP, 14);
                send(1);
            } else if (ground
                    // A forward double-tap doesn't roll while blocking.
                    && !(doubled == FWD
                         && com.melmelix.serum.moves.SoldierMoves.blocking(p))) {
                // Forward is W, strafe is A/D.
                Vec3 dir = doubled == FWD ? fwd : doubled == LEFT ? side : side.reverse();
                // Add the dash to the current motion, capped; the speed
                // carried in is what the roll then holds.
                Vec3 mv0 = p.getDeltaMovement();
                // The speed carried in is capped at ROLL_MAX too, so the hold can never ask for
                // more than the dash cap.
                double keep = Math.min(Math.sqrt(mv0.x * mv0.x + mv0.z * mv0.z), ROLL_MAX);
                double nx = mv0.x + dir.x * ROLL_DASH, nz = mv0.z + dir.z * ROLL_DASH;
                double mag = Math.sqrt(nx * nx + nz * nz);
                if (mag > ROLL_MAX) { nx *= ROLL_MAX / mag; nz *= ROLL_MAX / mag; }
                p.setDeltaMovement(nx, ROLL_LIFT, nz);
                // Fourteen ticks of speed hold, matching the 14 passed to the roll animation
                // below.
                rollLeft = 14;
                rollKeep = keep;
                com.melmelix.serum.anim.SoldierMove move;
                if (doubled == FWD) move = com.melmelix.serum.anim.SoldierMove.ROLL_FORWARD;
                else if (doubled == LEFT) move = com.melmelix.serum.anim.SoldierMove.ROLL_LEFT;
                else move = com.melmelix.serum.anim.SoldierMove.ROLL_RIGHT;
                com.melmelix.serum.anim.SoldierAnims.playLocal(p, move, 14);
                // Move ids sent to the server: 0 double jump, 1 backflip, 2 forward roll, 3 left
                // roll, 4 right roll.
                send(doubled == FWD ? 2
                    : doubled == LEFT ? 3
                    : 4);
            } else {
                return;
            }
            lastMove = tick;
        }
    }

    private static Vec3 forward(LocalPlayer p) {
        float rad = p.getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z; yaw 90 gives (-1, 0, 0), facing -X.
        return new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
    }

    /**
     * The initial vertical speed that lifts the player to {@code share} of
     * the height of one normal jump, counting Jump Boost.
     *
     * Found by simulating the arc and bisecting on the launch speed.
     */
    static double jumpSpeed(LocalPlayer p, double share) {
        double v0 = p.getAttributeValue(Attributes.JUMP_STRENGTH);
        if (p.hasEffect(MobEffects.JUMP)) {
            v0 += 0.1 * (p.getEffect(MobEffects.JUMP).getAmplifier() + 1);
        }
        // The height gets the share, not the launch speed.
        double want = peak(v0) * share;
        // Peak height rises with launch speed, so bisection works. Twice the normal launch speed
        // bounds shares of up to about four times the height; 24 halvings narrow the bracket by a
        // factor of about 16 million.
        double lo = 0.0, hi = v0 * 2.0;
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) * 0.5;
            if (peak(mid) < want) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    private static double peak(double v) {
        double y = 0.0, top = 0.0;
        // Stops once the fall speed passes -0.5, which is well after the apex, or after 80 steps.
        for (int i = 0; i < 80 && v > -0.5; i++) {
            y += v;
            top = Math.max(top, y);
            // y += v, then v = (v - .08)*.98 — vanilla gravity and drag.
            v = (v - 0.08) * 0.98;
        }
        return top;
    }

    private static void send(int id) {
        PacketDistributor.sendToServer(
            new com.melmelix.serum.moves.SoldierMoves.MovePayload(id));
    }

}
