package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.anim.HbRig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One fightable Hulkbuster move: a cast on a fresh press, then a tick-driven
 * {@link Run}.
 *
 * <p>Moves lean on {@link HulkbusterHits} for target acquisition, damage,
 * knockback, hit-stop, debris and terrain breaking.
 */
public abstract class HulkbusterMove {
    public final GemAbility ability;

    protected HulkbusterMove(GemAbility ability) {
        this.ability = ability;
    }

    /** Cooldown after use. */
    public abstract int cooldown();

    /** Start a move on a fresh cast. The {@link Run} carries the move's state. */
    public abstract Run start(ServerPlayer p);

    /** Bar state shown while this move runs. */
    public int barState(Run run) {
        return 1;
    }

    /** State shown while the move is idle. */
    public int idleState(ServerPlayer p) {
        return 0;
    }

    protected static void refuse(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable("message.melmelix.hulkbuster." + key)
                .withStyle(ChatFormatting.GRAY), true);
    }

    /** One execution of a move. */
    public abstract static class Run {
        public final HulkbusterMove move;
        public final ServerPlayer p;
        /** Ticks since start; {@code -1} means created but not yet ticked. */
        public int age = -1;
        /** Phase index, so a move can hold, advance, or strike on its own clock. */
        public int stage;
        public int stageAge;
        /** Locked facing: punches follow this, not the view. */
        public float yaw;
        /** The mob the move is aimed at. */
        public LivingEntity target;
        public int cooldown;
        /** Latest controller press and release state, with the age each happened at. */
        public boolean pressed;
        /**
         * -100 keeps "ticks since press" large before any press, so an early check never sees a
         * recent one.
         */
        public int pressedAt = -100;
        public boolean held;
        public int heldAt;
        /** The animation currently played, set through {@link #play}. */
        public HulkbusterAction action = HulkbusterAction.NONE;
        public int actionAt;
        /** The strength passed with the current animation. */
        public float actionStrength = 1f;
        /** Entity id → the hit window it was last hit in. */
        private final Map<Integer, Integer> hitWindow = new HashMap<>();
        /**
         * Only ever incremented, so a stored window number never matches a later window.
         */
        private int window;

        protected Run(HulkbusterMove move, ServerPlayer p) {
            this.move = move;
            this.p = p;
            this.yaw = p.getYRot();
            this.cooldown = move.cooldown();
        }

        /** Advance one server tick; {@code true} when finished. */
        protected abstract boolean tick();

        /** Cleanup when the move ends or is interrupted. */
        protected void end(boolean interrupted) {}

        /** Whether this tick is a recovery. Default: never. */
        protected boolean recovering() {
            return false;
        }

        /** The controller pressed mid-move: record it with the current age. */
        protected void press() {
            pressed = true;
            pressedAt = age;
        }

        /** The controller let go mid-move. Default: nothing. */
        protected void release() {}

        public ServerLevel level() {
            return p.serverLevel();
        }

        /** Advance to another phase, resetting its clock. */
        public void stage(int s) {
            stage = s;
            stageAge = 0;
        }

        /** Start an animation now and send it to the client. */
        public void play(HulkbusterAction a, float strength) {
            action = a;
            actionAt = age;
            actionStrength = strength;
            HulkbusterNet.sendAction(p, a, strength);
        }

        /** Ticks since the current animation began. */
        public int actionTicks() {
            return age - actionAt;
        }

        /* === vectors | coordinates === */

        /** Planar forward from the locked facing. */
        public Vec3 fwd() {
            float r = yaw * Mth.DEG_TO_RAD;
            // Minecraft yaw 0 faces +Z and grows clockwise, hence -sin for X and cos for Z.
            return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
        }

        /** Planar right from the locked facing. */
        public Vec3 right() {
            Vec3 f = fwd();
            // Rotating forward a quarter turn in the XZ plane gives the right-hand direction.
            return new Vec3(-f.z, 0, f.x);
        }

        /** A world point in body-local offsets (forward, up, right) from the rider. */
        public Vec3 at(double forward, double up, double toRight) {
            Vec3 f = fwd();
            Vec3 r = right();
            return p.position().add(f.scale(forward)).add(r.scale(toRight)).add(0, up, 0);
        }

        /** {@code at}, taking a {@link HbRig} offset (forward, up, right). */
        public Vec3 at(float[] rig) {
            return at(rig[0], rig[1], rig[2]);
        }

        /** Where a fist sits: from {@link HbRig} when it has a point for this
         *  action, else a fixed guess. */
        public Vec3 fist(HulkbusterAction a, float ticks, boolean right) {
            float[] f = HbRig.fist(a, ticks, actionStrength, right);
            return f == null ? at(2.0, 3.4, right ? 1.2 : -1.2) : at(f);
        }

        /** Where the gripping hand sits, from {@link HbRig} or a fixed guess. */
        public Vec3 grip(HulkbusterAction a, float ticks) {
            float[] f = HbRig.grip(a, ticks, actionStrength);
            return f == null ? at(2.2, 3.0, 0) : at(f);
        }

        /* === body control === */

        /** Turn the yaw toward the player's view, or toward a live target within
         *  60° of it, by at most {@code maxDeg} per tick. */
        public void track(float maxDeg) {
            float want = p.getYRot();
            if (target != null && target.isAlive()) {
                Vec3 d = target.position().subtract(p.position());
                // A target within half a block horizontally gives no stable bearing, so the view
                // yaw is kept.
                if (d.horizontalDistanceSqr() > 0.25) {
                    // atan2 measures from +X; subtracting 90 converts it to Minecraft's yaw, where
                    // 0 faces +Z.
                    float toT = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
                    if (Math.abs(Mth.wrapDegrees(toT - want)) < 60.0F) want = toT;
                }
            }
            float d = Mth.wrapDegrees(want - yaw);
            // The turn is clamped to maxDeg per tick and rewrapped to keep yaw within [-180, 180).
            yaw = Mth.wrapDegrees(yaw + Mth.clamp(d, -maxDeg, maxDeg));
        }

        /** Cut horizontal drift — a planted blow holds its ground. */
        public void root() {
            Vec3 v = p.getDeltaMovement();
            // 0.0025 is a horizontal speed of 0.05; slower drift is left alone.
            if (v.horizontalDistanceSqr() > 0.0025) {
                p.setDeltaMovement(v.x * 0.2, v.y, v.z * 0.2);
                p.hurtMarked = true;
            }
        }

        /** Set the rider's velocity and reset fall distance. */
        public void drive(Vec3 v) {
            p.setDeltaMovement(v);
            p.hurtMarked = true;
            p.resetFallDistance();
        }

        /** Show the player a message for {@code key}. */
        public void say(String key) {
            HulkbusterMove.refuse(p, key);
        }

        /** Start a fresh hit window, so each entity can be hit once more. */
        public void newWindow() {
            window++;
        }

        /** Whether {@code e} hasn't been hit since the last
         *  {@link #newWindow()}. Marks it as hit. */
        public boolean firstHit(Entity e) {
            Integer w = hitWindow.put(e.getId(), window);
            // put returns the previous window, so one call both tests and marks the entity; w !=
            // window compares unboxed ints.
            return w == null || w != window;
        }

        /** Whether {@link #target} is still a live, valid target within {@code range}. */
        public boolean targetValid(double range) {
            return target != null && target.isAlive() && !target.isRemoved()
                    && target.level() == p.level() && target.distanceToSqr(p) <= range * range
                    && HulkbusterHits.valid(p, target);
        }
    }
}
