package com.melmelix.rider.moves;

import com.melmelix.gauntlet.GemAbility;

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
 * A server-authoritative Rider move. A move is {@link #start started} by an
 * action request and its {@link Run} ticks server-side.
 */
public abstract class RiderMove {
    public final GemAbility ability;
    /**
     * Ticks an input may go unseen before a hold counts as lost, per its name; no use is shown
     * here.
     */
    public static final int HOLD_LOST = 8;

    protected RiderMove(GemAbility ability) {
        this.ability = ability;
    }

    public abstract int cooldown();

    public abstract Run start(ServerPlayer player);

    public boolean cancelsM1() {
        return false;
    }

    /** Whether this move is held rather than tapped. */
    public boolean hold() {
        return false;
    }

    /** May this move be used while riding? */
    public boolean usableMounted() {
        return true;
    }

    /** Bar state drawn while this move runs. */
    public int barState(Run run) {
        return 1;
    }

    /** Bar state drawn while idle. */
    public int idleState(ServerPlayer p) {
        return 0;
    }

    /** Tell the caster why a move didn't happen, on the action bar. */
    public static void refuse(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(
                "message.melmelix.rider.move." + key).withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * One in-flight move. Ticks server-side; ends itself (returns false) or
     * is ended via {@link #end}.
     */
    public abstract static class Run {
        public final RiderMove move;
        public final ServerPlayer p;

        /**
         * Age starts at -1 so the first tick, after incrementing, sees 0.
         */
        public int age = -1;
        public int stage;
        public int stageAge;
        public int data;
        public Vec3 point;
        public float yaw;
        public float pitch;
        public LivingEntity target;
        public int cooldown;
        /** Set by {@link #press()}. */
        public boolean pressed;
        /**
         * Keyed by entity id, so hits on entities sharing a removed id can be confused.
         */
        private final Map<Integer, Integer> hitWindow = new HashMap<>();
        private int window;
        /** Whether the run's state changed and needs syncing. */
        boolean dirty = true;

        protected Run(RiderMove move, ServerPlayer p) {
            this.move = move;
            this.p = p;
            // Aim is captured at start; later look changes apply only through turnToward.
            this.yaw = p.getYRot();
            this.pitch = p.getXRot();
            // Cooldown is copied per run, so a run may change its own without affecting the move.
            cooldown = move.cooldown();
        }

        protected abstract boolean tick();

        protected boolean recovering() {
            return false;
        }

        protected void end(boolean interrupted) {
        }

        /** Whether the input is still held. */
        public boolean held = true;
        /** Whether the input has been released. */
        public boolean released;
        /** Ticks since {@link #held} was last set true. */
        public int lastHeld;

        /** Called while the input is held. Default no-op. */
        protected void holding() {
        }

        /** Called when the input is released. Default no-op. */
        protected void released() {
        }

        protected void press() {
            pressed = true;
        }

        public boolean exclusive() {
            return true;
        }

        public ServerLevel level() {
            return p.serverLevel();
        }

        public void stage(int s) {
            stage = s;
            stageAge = 0;
            dirty = true;
        }

        public void sync() {
            dirty = true;
        }

        public Vec3 fwd() {
            float r = yaw * Mth.DEG_TO_RAD;
            // Yaw 0 faces +Z, the game's convention; yaw 90 gives (-1, 0, 0).
            return new Vec3(-Mth.sin(r), 0.0D, Mth.cos(r));
        }

        public Vec3 aim() {
            return Vec3.directionFromRotation(pitch, yaw);
        }

        public Vec3 right() {
            Vec3 f = fwd();
            // Rotating forward by 90 degrees; with forward +Z, right is -X.
            return new Vec3(-f.z, 0.0D, f.x);
        }

        /** A point at (forward, up, right) offsets from the held position. */
        public Vec3 at(double forward, double up, double toRight) {
            return p.position().add(fwd().scale(forward)).add(right().scale(toRight)).add(0.0D, up, 0.0D);
        }

        /** Slew the held yaw/pitch toward the live look at {@code maxDeg}/tick. */
        public void turnToward(float maxDeg) {
            float dy = Mth.wrapDegrees(p.getYRot() - yaw);
            // Wrapping the difference makes the turn take the short way across the 180/-180 seam.
            yaw = Mth.wrapDegrees(yaw + Mth.clamp(dy, -maxDeg, maxDeg));
            float dp = p.getXRot() - pitch;
            // Pitch clamps to 89 degrees so aim never points straight up or down, where yaw
            // becomes undefined.
            pitch = Mth.clamp(pitch + Mth.clamp(dp, -maxDeg, maxDeg), -89.0F, 89.0F);
        }

        /** Damp sideways drift, leave vertical motion as it is. */
        public void root() {
            Vec3 v = p.getDeltaMovement();
            // 0.0025 squared is 0.05 blocks per tick; slower drift is left alone to avoid a resync
            // every tick.
            if (v.horizontalDistanceSqr() > 0.0025D) {
                p.setDeltaMovement(v.x * 0.2D, v.y, v.z * 0.2D);
                // Flagging the player makes the server send the changed velocity to the client.
                p.hurtMarked = true;
            }
        }

        /** Drive the player (server-authoritative), with fall distance reset. */
        public void drive(Vec3 v) {
            p.setDeltaMovement(v);
            p.hurtMarked = true;
            // Reset so a driven dash or drop does not accumulate fall damage.
            p.resetFallDistance();
        }

        /** Start a new multi-hit window. */
        public void newWindow() {
            window++;
        }

        /** Whether this hit is the first on the entity within the current
         *  window. */
        public boolean firstHit(Entity e) {
            Integer w = hitWindow.put(e.getId(), window);
            // A stale entry from an earlier window counts as new, so newWindow re-arms every
            // target without clearing the map.
            return w == null || w != window;
        }

        public void fx(int kind, Vec3 a, Vec3 b, float size) {
            RiderFx.send(level(), kind, p.getId(), a, b, size);
        }

        public boolean targetValid(double range) {
            // Range is compared squared to avoid a square root; hit rules are delegated to
            // RiderDamage.valid.
            return target != null
                    && target.isAlive()
                    && !target.isRemoved()
                    && target.level() == p.level()
                    && target.distanceToSqr(p) <= range * range
                    && RiderDamage.valid(p, target);
        }
    }
}
