/*
 * Keeps per-player guard state by UUID and turns incoming damage into guard, parry, catch and
 * brace outcomes. Input calls set to record whether guard is wanted. Each tick, tick raises the
 * guard once canGuard allows it, drops it when the player gets busy or grapples, drives the brace
 * slide and fires the delayed catch shove. The damage hook, incoming, scales each hit and stamps
 * the tick fields that tick, braced and the counter queries later compare against p.tickCount.
 * Only set and incoming create a record, and clear forgets it.
 */
package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HbRepulsors;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.hulkbuster.HulkbusterMoves;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Guard / Catch / Brace for the Hulkbuster.
 * <p><b>Guard</b>: while held, frontal hits are reduced; in the first ticks after raising it a
 * hit is a <b>parry</b>, which takes even less and opens a longer counter window.</p>
 * <p><b>Catch</b>: a heavy melee attacker coming from above while guarding is caught instead of
 * hitting for full; the body is shoved off after a hold and the catch feeds Overdrive.</p>
 * <p><b>Brace</b>: heavy melee hits push the player into a short slide away from the impact.</p>
 */
public final class HbGuard {
    private HbGuard() {}

    /**
     * Share of the hit the player still takes. For a 100 hit that is 40 from the front, 80 from
     * the flank or behind, 10 on a parry and 25 on a catch.
     */
    public static final float GUARD_TAKEN = 0.40f;
    public static final float GUARD_SIDE = 0.80f; // flank / behind
    public static final float PARRY_TAKEN = 0.10f;
    public static final float CATCH_TAKEN = 0.25f;
    /**
     * The parry lasts while tickCount - since < 7, i.e. a guard raised at tick 100 parries on
     * ticks 100 through 106.
     */
    public static final int PARRY_TICKS = 7; // 0.35s
    /**
     * A guarded frontal melee hit opens 14 ticks of counter; a parry doubles that to 28.
     */
    public static final int COUNTER_WINDOW = 14; // ~0.7s
    /**
     * canGuard refuses a new raise until 6 ticks after the last drop.
     */
    public static final int GUARD_COOLDOWN = 6; // hysteresis
    public static final float COUNTER_DAMAGE = 160f;
    public static final float CATCH_DAMAGE = 80f;
    /**
     * Minimum hit amount for both a catch and a brace slide.
     */
    public static final float BRACE_FROM = 25f;

    /**
     * since, downAt, catchAt and slideAt are the ticks of raise, drop, catch and slide.
     * counterUntil is the last tick of the counter window. counterTarget and catcher hold entity
     * ids, with -1 for none. The -100 defaults keep every window closed for a fresh record.
     */
    private static final class State {
        boolean want;
        boolean up;
        int since = -100, downAt = -100, counterUntil = -100, lastHit = -100;
        int counterTarget = -1, catchAt = -100, catcher = -1;
        int slideAt = -100;
        Vec3 slide = Vec3.ZERO;
    }

    /**
     * Entries persist until clear; the query methods use get, so a player without an entry simply
     * reads as not guarding.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static boolean guarding(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.up;
    }

    public static boolean parryOpen(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.up && p.tickCount - s.since < PARRY_TICKS;
    }

    public static boolean counterOpen(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Does not require the guard to be up, because a catch lowers the guard yet opens a
        // window.
        return s != null && p.tickCount <= s.counterUntil;
    }

    /** The parry's counter target, if still sensible. */
    static LivingEntity counterTarget(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Resolves the stored id in the player's level and yields null if the entity is gone,
        // dead, fails HulkbusterHits.valid, or is 10 or more blocks away (squared distance 100).
        Entity e = s == null || s.counterTarget < 0 ? null : p.serverLevel().getEntity(s.counterTarget);
        return e instanceof LivingEntity le && le.isAlive() && HulkbusterHits.valid(p, le)
                && le.distanceToSqr(p) < 100 ? le : null;
    }

    static void counterUsed(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null) {
            // Spending the counter closes its window and lowers the guard without touching the
            // pose.
            s.counterUntil = -100;
            drop(p, s, false);
        }
    }

    /** Blocks moves during a catch; any move but Titan's Wrath drops the guard. */
    static boolean blocksMoves(ServerPlayer p, HulkbusterMove move) {
        State s = STATES.get(p.getUUID());
        if (s == null) return false;
        // For the first CATCH_LEN - 4 ticks after a catch every move is refused. After that a
        // raised guard is dropped for any move except TitansWrath.
        if (p.tickCount - s.catchAt < CATCH_LEN - 4) return true;
        if (s.up && !(move instanceof TitansWrath)) drop(p, s, false);
        return false;
    }

    /** Input entry: records whether guard is held; releasing drops the guard. */
    public static void set(ServerPlayer p, boolean down) {
        State s = state(p);
        s.want = down;
        // Pressing only records the wish; the actual raise waits for tick and canGuard. Releasing
        // passes pose=true so the GUARD animation may be cleared.
        if (!down) drop(p, s, true);
    }

    private static boolean canGuard(ServerPlayer p, State s) {
        // Besides the busy checks, the guard stays down within GUARD_COOLDOWN of a drop, for the
        // whole catch, and until 4 ticks before a brace slide ends.
        return HulkbusterPilot.piloting(p) && p.isAlive() && !HulkbusterCombat.busy(p)
                && !HbGrapple.holding(p) && !HbGrapple.clashing(p) && !HulkbusterFlight.leaping(p)
                && !HbRepulsors.beaming(p)
                && p.tickCount - s.downAt >= GUARD_COOLDOWN
                && p.tickCount - s.catchAt >= CATCH_LEN && p.tickCount - s.slideAt >= SLIDE_LEN - 4;
    }

    private static void raise(ServerPlayer p, State s) {
        s.up = true;
        // Start of the parry window read by parryOpen and incoming.
        s.since = p.tickCount;
        HulkbusterMoves.action(p, HulkbusterAction.GUARD, 1f);
        ServerLevel level = p.serverLevel();
        HbFeel.cue(level, p.position().add(0, 3.2, 0), 10, 1f, 1f);
        HbOverdrive.sync(p, true);
    }

    private static void drop(ServerPlayer p, State s, boolean pose) {
        // Returning when already down keeps downAt, and thus the cooldown, from being pushed
        // forward.
        if (!s.up) return;
        s.up = false;
        s.downAt = p.tickCount;
        if (pose && !HulkbusterCombat.busy(p) && HulkbusterPilot.piloting(p)) {
            int[] last = HulkbusterMoves.lastAction(p);
            // Clears the animation only if GUARD is still the last recorded action, so a newer
            // action is not cut off.
            if (last != null && last[1] == HulkbusterAction.GUARD.ordinal())
                HulkbusterMoves.action(p, HulkbusterAction.NONE, 0f);
        }
        HbOverdrive.sync(p, true);
    }

    // =====================================================================
    //  Per-tick upkeep + slide/catch driver
    // =====================================================================

    public static void tick(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Players who never pressed guard nor took a hit have nothing to update.
        if (s == null) return;
        // A forced drop leaves want set, so a held guard comes back by itself once canGuard passes
        // again.
        if (s.want && !s.up && canGuard(p, s)) raise(p, s);
        else if (s.up && (HulkbusterCombat.busy(p) || HbGrapple.holding(p) || HbGrapple.clashing(p)))
            drop(p, s, false);

        ServerLevel level = p.serverLevel();
        // Brace slide: horizontal velocity follows the slide vector, fading over 10 ticks, with slide dust.
        int sl = p.tickCount - s.slideAt;
        if (sl >= 0 && sl < 10 && s.slide.lengthSqr() > 1e-4) {
            // Linear fade: sl=0 gives the full slide vector, sl=5 half, sl=9 a tenth.
            double k = 1.0 - sl / 10.0;
            Vec3 v = p.getDeltaMovement();
            // horizontal motion is replaced by the slide; vertical motion may only fall
            p.setDeltaMovement(s.slide.x * k, Math.min(v.y, 0), s.slide.z * k);
            // Marks the changed velocity to be sent to the client.
            p.hurtMarked = true;
            // Dust every other tick, only while grounded, trailing behind along the slide.
            if (sl % 2 == 0 && p.onGround()) {
                Vec3 feet = p.position();
                HulkbusterMoveFx.fx(level, 69, feet,
                        feet.subtract(s.slide.scale(2.0 * k + 0.5)), (float) (0.6 + k));
            }
        }
        // Catch: at CATCH_SHOVE the caught body is hurled outward.
        if (s.catcher >= 0 && p.tickCount - s.catchAt == CATCH_SHOVE) {
            Entity e = level.getEntity(s.catcher);
            // The caught body becomes the counter target even if the checks below stop the shove.
            s.counterTarget = s.catcher;
            s.catcher = -1;
            Vec3 up = p.position().add(0, 5.0, 0);
            // Shoved only if alive, within 12 blocks (squared 144) and valid. Otherwise the
            // effects play 5 blocks above the player.
            if (e instanceof LivingEntity le && le.isAlive() && le.distanceToSqr(p) < 144
                    && HulkbusterHits.valid(p, le)) {
                Vec3 away = le.position().subtract(p.position());
                away = new Vec3(away.x, 0, away.z);
                // Bodies almost on top of the player get no horizontal push, only the 0.8 lift.
                away = away.lengthSqr() < 0.01 ? Vec3.ZERO : away.normalize();
                // Scaled by the configured damage multiplier: at 1.0 this deals 80.
                HulkbusterHits.strike(p, le, CATCH_DAMAGE * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE),
                        away.scale(1.8).add(0, 0.8, 0), 8);
                HulkbusterHits.stagger(le, 40);
                up = le.getBoundingBox().getCenter();
            }
            HbFeel.cue(level, up, 1, 1.2f, 0.9f);
            HbFeel.cue(level, up, 3, 1.2f, 0.8f);
            HulkbusterMoveFx.impact(level, up, new Vec3(0, 1, 0), 1.4f);
            HulkbusterMoveFx.fx(level, 2, p.position(), new Vec3(0, -1, 0), 0.8f);
            // the catch opens a counter window
            s.counterUntil = p.tickCount + 28;
        }
    }

    // =====================================================================
    //  Damage hook
    // =====================================================================

    /** Redirects incoming damage (guard/parry/catch/brace). Returns the amount actually taken. */
    public static float incoming(ServerPlayer p, DamageSource src, float amount) {
        if (amount <= 0) return amount;
        // Only positive hits create a record; zero or negative amounts returned above unchanged.
        State s = state(p);
        ServerLevel level = p.serverLevel();
        Entity attacker = src.getEntity(), direct = src.getDirectEntity();
        Vec3 from = src.getSourcePosition();
        // from can still be null when the source has neither a position nor an attacker. Null
        // counts as frontal and disables the brace.
        if (from == null && attacker != null) from = attacker.position();
        // A projectile's direct entity is not its shooter, so ranged hits are not melee.
        boolean melee = attacker instanceof LivingEntity && direct == attacker;
        boolean hulk = attacker instanceof LivingEntity la && attacker != p
                && (HbGrapple.hulkClass(la) || HbGrapple.weight(la) != HbGrapple.Weight.LIGHT);

        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal facing, so +Z is used.
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        final Vec3 flatF = flat;
        Vec3 to = from == null ? flat : new Vec3(from.x - p.getX(), 0, from.z - p.getZ());
        // Frontal means within about 78 degrees of facing (dot > 0.2). A source within 1 block
        // horizontally also counts.
        boolean front = from == null || to.lengthSqr() < 1 || to.normalize().dot(flatF) > 0.2;
        // Catch only applies to heavy melee attackers that come from above (higher, falling or taller).
        boolean above = attacker != null && melee && hulk && (attacker.getY() > p.getY() + 2.0
                || attacker.getDeltaMovement().y < -0.25 && attacker.getY() > p.getY() + 0.5
                || attacker.getBbHeight() > p.getBbHeight() * 1.25f);

        Vec3 chest = p.position().add(0, 3.2, 0), dir = from == null ? flatF : from.subtract(chest).normalize();
        float out = amount;
        if (s.up) {
            boolean parry = p.tickCount - s.since < PARRY_TICKS && front;
            // A catch takes precedence over a parry and cannot repeat until the previous catch's
            // CATCH_LEN has passed.
            if (above && front && amount >= BRACE_FROM && p.tickCount - s.catchAt >= CATCH_LEN) {
                // Catch: takes the body, drops the guard; the shove follows at CATCH_SHOVE.
                out = amount * CATCH_TAKEN;
                s.catchAt = p.tickCount;
                s.catcher = attacker.getId();
                // Lowered directly rather than through drop, so the CATCH_SLAM action set next is
                // not cleared.
                s.up = false;
                s.downAt = p.tickCount;
                HulkbusterMoves.action(p, HulkbusterAction.CATCH_SLAM, 1f);
                Vec3 over = p.position().add(0, 5, 0);
                HbFeel.cue(level, over, 11, 1.4f, 0.8f);
                HbFeel.cue(level, over, 18, 1.2f, 1.0f);
                HulkbusterMoveFx.impact(level, over, new Vec3(0, -1, 0), 1.5f);
                Vec3 feet = HulkbusterHits.ground(level, p.position().add(0, 0.5, 0), 3.0);
                HulkbusterMoveFx.fx(level, 22, feet, new Vec3(4, 2, 8), 0.7f);
                HbFeel.decal(level, feet, 2.6, 6.0);
                HbFeel.debris(level, feet, Vec3.ZERO, 1.2f);
                HbFeel.hitStop(p, over, 4, 0.8f);
                HbOverdrive.build(p, 0.10f);
                HbOverdrive.sync(p, true);
                // Early return: a caught hit gets no guard reduction and no brace slide.
                return out;
            }
            // Example: 50 from behind while guarding leaves 40 taken, with no effects or counter.
            out = amount * (parry ? PARRY_TAKEN : front ? GUARD_TAKEN : GUARD_SIDE);
            if (front) {
                HulkbusterMoves.action(p, HulkbusterAction.GUARD,
                        parry ? 1.9f : Math.min(1.9f, 1.3f + amount / 120f));
                HbFeel.cue(level, chest, parry ? 12 : 11, parry ? 1.3f : 1.0f, 1.0f);
                HulkbusterMoveFx.fx(level, 66, chest.add(dir.scale(1.6)), dir, parry ? 1.6f : 1.0f);
                HbOverdrive.build(p, 0.05f);
                if (melee && attacker instanceof LivingEntity la) {
                    // Only melee opens a counter; ranged hits are reduced without one.
                    s.counterUntil = p.tickCount + (parry ? COUNTER_WINDOW * 2 : COUNTER_WINDOW);
                    s.counterTarget = la.getId();
                    if (parry && HulkbusterHits.valid(p, la)) {
                        HulkbusterHits.stagger(la, 30);
                        HulkbusterHits.applyPush(la, new Vec3(dir.x, 0, dir.z).scale(0.9).add(0, 0.2, 0));
                        HbFeel.hitStop(p, chest, 3, 0.6f);
                    }
                }
                s.lastHit = p.tickCount;
            }
        } else {
            // Unguarded hits still build a little Overdrive.
            HbOverdrive.build(p, 0.02f);
        }

        // Brace: a heavy melee hit slides the player away from the impact.
        if (melee && hulk && amount >= BRACE_FROM && from != null
                && p.tickCount - s.slideAt > SLIDE_LEN) {
            Vec3 back = new Vec3(p.getX() - from.x, 0, p.getZ() - from.z);
            // If the source sits on the player, the slide goes straight back from the facing.
            back = back.lengthSqr() < 0.01 ? flatF.scale(-1) : back.normalize();
            // Example: 100 damage gives min(1.5, 1.2) = 1.2, or 0.72 while guarding; hits of 160
            // and up cap at 1.5.
            double power = Math.min(1.5, 0.7 + amount / 200.0) * (s.up ? 0.6 : 1.0);
            s.slideAt = p.tickCount;
            s.slide = back.scale(power);
            HbFeel.cue(level, p.position(), 22, 1.2f, 1.0f);
            HulkbusterMoveFx.sound(level, chest, HulkbusterSounds.Cue.STRAIN, 0.8f);
            // The slide pose plays only when nothing else is animating, but tick still applies the
            // slide velocity.
            if (!s.up && !HulkbusterCombat.busy(p) && !HbGrapple.holding(p) && !HbGrapple.clashing(p))
                HulkbusterMoves.action(p, HulkbusterAction.BRACE_SLIDE, (float) Math.min(1.0, power));
            HbFeel.hitStop(p, chest, 3, 0.7f);
        }
        return out;
    }

    /**
     * Converted from seconds at class load, so they are fixed before any method reads them.
     */
    private static final int SLIDE_LEN = TitansWrath.ticks(HulkbusterAction.BRACE_SLIDE.seconds);
    private static final int CATCH_SHOVE = TitansWrath.ticks(0.58f);
    private static final int CATCH_LEN = TitansWrath.ticks(HulkbusterAction.CATCH_SLAM.seconds);

    /** True while guarding, during a brace slide or during a catch. */
    public static boolean braced(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s != null && (s.up || p.tickCount - s.slideAt < SLIDE_LEN || p.tickCount - s.catchAt < CATCH_LEN);
    }

    public static void clear(ServerPlayer p) {
        // Drops every timer and the want flag; the next set or incoming starts from a fresh State.
        STATES.remove(p.getUUID());
    }
}
