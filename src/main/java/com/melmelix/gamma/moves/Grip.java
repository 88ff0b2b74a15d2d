package com.melmelix.gamma.moves;

import com.melmelix.gamma.client.BruteAction;
import com.melmelix.mischief.loki.LokiBossEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side grab state: which entity each player is holding. A held entity is
 * moved to the holder's hand every tick, with gravity off and fall distance reset,
 * until it is released.
 */
final class Grip {

    /**
     * One grab: the victim, where it stood when taken, how many ticks the ease-in lasts, and its
     * own gravity flag to restore on release.
     */
    static final class Held {
        final LivingEntity victim;
        final Vec3 from;
        final int lerp;
        final boolean noGravity;
        int ticks;

        Held(final LivingEntity victim, final int lerp) {
            this.victim = victim;
            this.from = victim.position();
            // The drag never jumps the body: settle from wherever it stood until
            // the controller's hand, eased over the first ticks.
            this.lerp = Math.max(1, lerp);
            this.noGravity = victim.isNoGravity();
        }
    }

    /**
     * Both maps are kept in step: HELD by holder UUID, BY_VICTIM by the victim's entity id
     * pointing back at the holder.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    private static final Map<Integer, UUID> BY_VICTIM = new HashMap<>();

    private Grip() {
    }

    static Held take(final ServerPlayer holder, final LivingEntity victim, final int lerp) {
        // A holder grips one entity at a time, so any earlier grip is dropped first, with no throw
        // velocity.
        Grip.release(holder, Vec3.ZERO);
        if (victim instanceof LokiBossEntity loki) {
            loki.gripTake(holder);
        }
        final Held h = new Held(victim, lerp);
        HELD.put(holder.getUUID(), h);
        BY_VICTIM.put(victim.getId(), holder.getUUID());
        victim.setNoGravity(true);
        // Taking a mounted victim dismounts it so its position is set directly rather than by its
        // vehicle.
        victim.stopRiding();
        if (victim instanceof Mob m) {
            m.getNavigation().stop();
        }
        return h;
    }

    static LivingEntity victim(final ServerPlayer holder) {
        final Held h = HELD.get(holder.getUUID());
        return h == null ? null : h.victim;
    }

    static boolean held(final LivingEntity e) {
        return BY_VICTIM.containsKey(e.getId());
    }

    static UUID holderOf(final LivingEntity e) {
        return BY_VICTIM.get(e.getId());
    }

    /** Follows the hand with no extra offset. */
    static boolean follow(final ServerPlayer holder, final BruteAction action,
            final float ticks, final int which, final double chestShare) {
        return follow(holder, action, ticks, which, chestShare, Vec3.ZERO);
    }

    /** Moves the held victim to the holder's hand plus an offset; returns false once
     * the grip is lost. */
    static boolean follow(final ServerPlayer holder, final BruteAction action,
            final float ticks, final int which, final double chestShare, final Vec3 offset) {
        final Held h = HELD.get(holder.getUUID());
        if (h == null) {
            return false;
        }
        final LivingEntity v = h.victim;
        // A victim that died, was removed, changed level or became a spectator ends the grip the
        // normal way, restoring its gravity.
        if (v.isRemoved() || !v.isAlive() || v.level() != holder.level()
                || (v instanceof ServerPlayer sp && sp.isSpectator())) {
            Grip.release(holder, Vec3.ZERO);
            return false;
        }
        // This path leaves gravity as it was set on take and applies no throw velocity.
        if (v instanceof LokiBossEntity loki && !loki.gripHold()) {
            // Loki broke free: the grab is lost.
            HELD.remove(holder.getUUID());
            BY_VICTIM.remove(v.getId());
            v.resetFallDistance();
            return false;
        }
        h.ticks++;
        final Vec3 hand = GammaMoves.socket(holder, action, ticks, which).add(offset);
        // The body hangs below the hand by a share of its height.
        Vec3 at = hand.subtract(0.0, v.getBbHeight() * chestShare, 0.0);
        // Smoothstep ease from the start position: with lerp 4, ticks 1..3 give k 0.25, 0.5, 0.75,
        // which become 0.156, 0.5, 0.844; from tick 4 the body sits exactly at the hand.
        if (h.ticks < h.lerp) {
            double k = (double) h.ticks / h.lerp;
            k = k * k * (3.0 - 2.0 * k);
            at = h.from.lerp(at, k);
        }
        // The victim faces the holder, turned half round from the holder's body yaw.
        final float yaw = Mth.wrapDegrees(holder.yBodyRot + 180.0F);
        v.setDeltaMovement(Vec3.ZERO);
        v.resetFallDistance();
        if (v instanceof ServerPlayer sp) {
            // Players are moved through their connection so the client follows;
            // only re-sent when the position changed or every 10th tick.
            if (sp.position().distanceToSqr(at) > 1e-4 || h.ticks % 10 == 1) {
                sp.connection.teleport(at.x, at.y, at.z, yaw,
                        Mth.clamp(sp.getXRot(), -30.0F, 30.0F));
            }
        } else {
            v.moveTo(at.x, at.y, at.z, yaw, v.getXRot());
            v.setYHeadRot(yaw);
            v.yBodyRot = yaw;
            if (v instanceof Mob m) {
                m.getNavigation().stop();
            }
        }
        return true;
    }

    /** Drop the grip, switch gravity back, and set the throw velocity. */
    static LivingEntity release(final ServerPlayer holder, final Vec3 velocity) {
        final Held h = HELD.remove(holder.getUUID());
        if (h == null) {
            return null;
        }
        final LivingEntity v = h.victim;
        BY_VICTIM.remove(v.getId());
        // Gravity goes back to the victim's own flag from before the grab, not simply on.
        v.setNoGravity(h.noGravity);
        v.resetFallDistance();
        // A removed entity keeps its motion untouched; the maps are cleared either way.
        if (!v.isRemoved()) {
            v.setDeltaMovement(velocity);
            v.hurtMarked = true;
        }
        return v;
    }

    /** Releases a player victim from its holder, cancelling the holder's move. */
    static void releaseVictim(final ServerPlayer victim) {
        final UUID holder = BY_VICTIM.get(victim.getId());
        if (holder == null) {
            return;
        }
        // If the holder is no longer online only the back link is dropped, since HELD is keyed by
        // a holder who cannot be looked up here.
        final ServerPlayer h = victim.server.getPlayerList().getPlayer(holder);
        if (h != null) {
            // The holder's move is cancelled before the release.
            GammaMoves.cancel(h);
            Grip.release(h, Vec3.ZERO);
        } else {
            BY_VICTIM.remove(victim.getId());
        }
    }

    /**
     * Drops all grips without restoring gravity on the victims.
     */
    static void clear() {
        HELD.clear();
        BY_VICTIM.clear();
    }
}
