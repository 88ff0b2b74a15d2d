package com.melmelix.mystic.arts;

import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.mystic.Mystic;
import com.melmelix.worthy.Worthiness;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Whip grapple: a caster holds one living target on a line. The target is
 * slowed and reeled in, strong targets fight back and drag the caster, and
 * the hold ends when time runs out, the line snaps, the target is gone, or
 * the caster lets go. State is server-side; clients are told through
 * {@link ArtsNet} effect packets.
 */
public final class WhipGrip {
    /** Reasons a grip ends, sent to clients. */
    public static final int END_LET_GO = 0;
    public static final int END_BROKE_FREE = 1;
    public static final int END_SNAPPED = 2;
    public static final int END_GONE = 3;
    public static final int END_WHIP = 4;

    /** Kinds of tug, sent to clients. */
    public static final int TUG_REEL = 0;
    public static final int TUG_STRAIN = 1;
    public static final int TUG_BACK = 2;
    public static final int TUG_THRASH = 3;

    private static final class Grip {
        final ServerLevel level;
        final int target;
        final float resist;
        final long seed;
        final long since;
        final long until;
        double len;
        long lastTug;
        long nextThrash;
        long nextWear;
        long nextSlow;

        Grip(ServerLevel level, int target, float resist, long seed,
                long since, long until, double len) {
            this.level = level;
            this.target = target;
            this.resist = resist;
            this.seed = seed;
            this.since = since;
            this.until = until;
            this.len = len;
        }
    }

    private static final Map<UUID, Grip> GRIPS = new ConcurrentHashMap<>();

    private WhipGrip() {
    }

    /* -- Resistance -- */

    /**
     * How hard a target fights the lash, from 0 to 0.97. Players in gamma form
     * and gamma beasts resist above the boss baseline; other players resist by
     * their worthiness against the caster's.
     */
    public static float resist(ServerPlayer p, LivingEntity t) {
        float boss = (float) ArtsConfig.d(ArtsConfig.WHIP_GRIP_BOSS_RESIST);
        if (t instanceof Player tp) {
            try {
                if (GammaForm.active(tp)) {
                    return Mth.clamp(boss + 0.07F, 0f, 0.97f);
                }
                // Dividing by the worthiness span, floored at 1 so a zero or negative setting
                // cannot divide by zero, gives the worthiness gap in spans; at 0.4 + 0.5 per span,
                // a target one span more worthy resists 0.9 and an equal one 0.4.
                double span = Math.max(1, ArtsConfig.d(ArtsConfig.WHIP_GRIP_WORTH_SPAN));
                double diff = (Worthiness.get(tp) - Worthiness.get(p)) / span;
                return (float) Mth.clamp(0.4 + 0.5 * diff, 0.05, 0.95);
            } catch (RuntimeException e) {
                return 0.4f;
            }
        }
        // Non-player targets start from their crimson strength, then are lifted to the boss
        // baseline, or 0.07 above it for gamma beasts, and the result never exceeds 0.97.
        float s = CrimsonArt.strength(t);
        if (ArtsTargets.boss(t)) {
            s = Math.max(s, boss);
        }
        if (t instanceof GammaBeastEntity) {
            s = Math.max(s, boss + 0.07f);
        }
        return Mth.clamp(s, 0f, 0.97f);
    }

    public static boolean has(ServerPlayer p) {
        return GRIPS.containsKey(p.getUUID());
    }

    /** Is {@code e} held by any grip in its own level? */
    public static boolean gripped(Entity e) {
        if (GRIPS.isEmpty()) {
            return false;
        }
        // Grips are keyed by holder, so finding a target means a linear scan; the level check
        // keeps an entity id from matching a grip held in another level.
        for (Grip g : GRIPS.values()) {
            if (g.target == e.getId() && g.level == e.level()) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 hand(ServerPlayer p) {
        // The line is anchored 0.35 below the eyes, at about hand height.
        return p.getEyePosition().add(0, -0.35, 0);
    }

    /**
     * The shortest line allowed: the configured minimum plus half the
     * target's width.
     */
    private static double least(LivingEntity t) {
        return ArtsConfig.d(ArtsConfig.WHIP_GRIP_MIN_LENGTH) + t.getBbWidth() * 0.5;
    }

    /* -- Landing and leaving -- */

    /** Starts a grip on {@code t}, replacing any grip the caster already has. */
    static boolean begin(ServerPlayer p, LivingEntity t, long seed) {
        if (!ArtsConfig.b(ArtsConfig.WHIP_GRIP_ENABLED) || !t.isAlive()
                || !WhipArt.out(p)) {
            return false;
        }
        // A caster holds at most one grip, so any old grip is ended first; that also starts the
        // rethrow rest, set inside release.
        release(p, END_LET_GO);
        long now = p.level().getGameTime();
        float r = resist(p, t);
        double max = ArtsConfig.d(ArtsConfig.WHIP_GRIP_MAX_SECONDS);
        // The minimum is capped at the maximum so the interpolation below never lengthens the hold
        // as resistance rises.
        double min = Math.min(max, ArtsConfig.d(ArtsConfig.WHIP_GRIP_MIN_SECONDS));
        // Stronger resistance shortens the hold, eased by the square root.
        long until = now + Math.max(20, Math.round(
                Mth.lerp(Math.sqrt(r), max, min) * 20.0));
        // The starting length is the current gap, but never shorter than the least allowed line.
        double len = Math.max(least(t), ArtsTargets.centre(t).distanceTo(hand(p)));
        Grip g = new Grip(p.serverLevel(), t.getId(), r, seed, now, until, len);
        g.lastTug = now;
        // The first thrash comes 30 to 59 ticks after landing.
        g.nextThrash = now + 30L + p.getRandom().nextInt(30);
        g.nextWear = now + 20L;
        GRIPS.put(p.getUUID(), g);
        Arts.sound(t, ArtsSounds.BIND_LOCK.get(), 0.8f, 1.25f);
        // Resistance is sent in thousandths, so 0.42 goes out as 420.
        ArtsNet.fx(p, 60, t.getId(),
                Math.round(r * 1000f), seed, ArtsTargets.centre(t), null);
        return true;
    }

    /** Resends a live grip to one viewer. */
    static void late(ServerPlayer viewer, ServerPlayer caster) {
        Grip g = GRIPS.get(caster.getUUID());
        if (g != null) {
            ArtsNet.fxTo(viewer, caster, 60, g.target,
                    Math.round(g.resist * 1000f) | 0x100000,
                    g.seed, null, null);
        }
    }

    /**
     * Ends this caster's grip and tells clients why. Returns false when there
     * was no grip.
     */
    public static boolean release(ServerPlayer p, int reason) {
        // Removing before sending ensures the end packet goes out once, even if release is reached
        // twice for the same holder.
        Grip g = GRIPS.remove(p.getUUID());
        if (g == null) {
            return false;
        }
        Entity e = g.level.getEntity(g.target);
        // When the target no longer exists, the end effect plays at the caster.
        Vec3 at = e != null ? ArtsTargets.centre(e) : p.position();
        ArtsNet.fx(p, 62, g.target, reason, g.seed, at, null);
        boolean broke = reason == END_BROKE_FREE || reason == END_SNAPPED;
        Arts.sound(p, at,
                broke ? ArtsSounds.SHIELD_BREAK.get() : ArtsSounds.BIND_RELEASE.get(),
                broke ? 0.8f : 0.7f, broke ? 1.3f : 1.2f);
        // Rethrowing has to wait; a target breaking free also wears the whip.
        WhipCombo.rest(p, ArtsConfig.i(ArtsConfig.WHIP_GRIP_RETHROW_TICKS));
        // Only a target breaking free drains the whip; a snapped line plays the break sound but
        // costs no extra wear.
        if (broke && reason == END_BROKE_FREE) {
            WhipArt.wear(p, ArtsConfig.d(ArtsConfig.WHIP_GRIP_BREAK_DRAIN), false);
        }
        return true;
    }

    /** Drops a holder's grip without an effect packet. */
    static void forget(UUID id) {
        // Used where no client needs telling, so no sound, rest or wear follows.
        GRIPS.remove(id);
    }

    /* -- Holder actions -- */

    /**
     * Lets go once the grip is at least 8 ticks old. Returns whether the
     * caster had a grip.
     */
    static boolean letGo(ServerPlayer p) {
        Grip g = GRIPS.get(p.getUUID());
        if (g == null) {
            return false;
        }
        // Lets under 8 ticks old are ignored but still report a grip, which keeps the same press
        // from both landing and dropping it.
        if (p.level().getGameTime() - g.since >= 8L) {
            release(p, END_LET_GO);
        }
        return true;
    }

    /**
     * Draws the line in, at most once per configured tug interval. A weak
     * target is shortened in and pulled toward the caster; a strong one may
     * fight back, paying out slack and dragging the caster.
     */
    static void tug(ServerPlayer p) {
        Grip g = GRIPS.get(p.getUUID());
        if (g == null) {
            return;
        }
        long now = p.level().getGameTime();
        if (now - g.lastTug < ArtsConfig.i(ArtsConfig.WHIP_GRIP_TUG_TICKS)) {
            return;
        }
        // A missing or dead target does not use up the tug interval; the tick loop ends such
        // grips.
        if (!(g.level.getEntity(g.target) instanceof LivingEntity t) || !t.isAlive()) {
            return;
        }
        g.lastTug = now;
        float r = g.resist;
        Vec3 from = hand(p);
        Vec3 c = ArtsTargets.centre(t);
        Vec3 to = from.subtract(c);
        double d = to.length();
        // Under 1e-3 apart there is no usable direction, so a zero vector stands in and the flat
        // checks below skip all pushes.
        Vec3 dir = d < 1.0E-3 ? Vec3.ZERO : to.scale(1 / d);
        double flat = Math.hypot(dir.x, dir.z);

        int kind;
        boolean fights = r >= ArtsConfig.d(ArtsConfig.WHIP_GRIP_STRUGGLE_AT)
                && p.getRandom().nextFloat() < (r - 0.2f) * 0.6f;
        if (fights) {
            // The target pulls back: the line lengthens, the caster is
            // dragged and the target is pushed away.
            kind = TUG_BACK;
            // Slack is paid out from whichever is longer, the line or the actual gap, plus 0.5 +
            // r.
            g.len = Math.max(g.len, d) + 0.5 + r;
            jerk(p, dir, 0.22 + 0.33 * r);
            if (flat > 1.0E-3) {
                t.setDeltaMovement(t.getDeltaMovement().add(-dir.x * 0.25, 0, -dir.z * 0.25));
                t.hurtMarked = true;
            }
            Arts.sound(t, ArtsSounds.WHIP_CRACK.get(), 0.7f, 0.6f);
        } else {
            // The reel shrinks with resistance, but never below 0.12.
            double reel = Math.max(0.12, ArtsConfig.d(ArtsConfig.WHIP_GRIP_REEL)
                    * Math.pow(1 - r, 1.3));
            kind = reel < 0.5 ? TUG_STRAIN : TUG_REEL;
            double least = least(t);
            // The line only shortens from the lesser of its length and the gap, and never below
            // the least length.
            g.len = Math.max(least, Math.min(g.len, d) - reel);
            if (d > least && flat > 1.0E-3) {
                // Pull speed falls with resistance and is capped by the
                // remaining distance; grounded targets get a small hop.
                double speed = (0.16 + 0.8 * (1 - r))
                        * ArtsConfig.d(ArtsConfig.WHIP_GRIP_PULL);
                // The cap keeps a target near the least length from overshooting past the caster.
                speed = Math.min(speed, 0.2 + (d - least) * 0.45);
                // Existing motion is kept in proportion to resistance, so weak targets lose most
                // of their own momentum.
                Vec3 v = t.getDeltaMovement().scale(r);
                double up = t.onGround()
                        ? 0.1 + 0.22 * (1 - r) : Math.max(v.y, dir.y * speed * 0.6);
                t.setDeltaMovement(v.x + dir.x * speed, up, v.z + dir.z * speed);
                t.hurtMarked = true;
            }
            if (r < 0.5f && t instanceof Mob m) {
                m.getNavigation().stop();
            }
            Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 0.5f, kind == TUG_REEL ? 1.5f : 1.1f);
        }
        ArtsNet.fx(p, 61, g.target, kind, p.getRandom().nextLong(), c, null);
        // Each tug costs more against stronger targets: at r = 0.5 it is twice the base drain.
        WhipArt.wear(p, ArtsConfig.d(ArtsConfig.WHIP_GRIP_TUG_DRAIN) * (1 + 2 * r), false);
    }

    /**
     * Pulls the caster against {@code dir}, scaled by the drag setting; not
     * while riding or flying.
     */
    private static void jerk(ServerPlayer p, Vec3 dir, double k) {
        k *= ArtsConfig.d(ArtsConfig.WHIP_GRIP_DRAG);
        // A zero or negative drag setting turns dragging off.
        if (k <= 0 || p.isPassenger() || p.getAbilities().flying) {
            return;
        }
        p.setDeltaMovement(p.getDeltaMovement().add(-dir.x * k,
                p.onGround() ? 0.06 : 0, -dir.z * k));
        // Marks the motion to be sent to the client; a server-side change to a player's velocity
        // is not applied otherwise.
        p.hurtMarked = true;
    }

    /* -- The tether -- */

    /** Advances every live grip. */
    static void tick(MinecraftServer server) {
        if (GRIPS.isEmpty()) {
            return;
        }
        double snap = ArtsConfig.d(ArtsConfig.WHIP_GRIP_BREAK_DISTANCE);
        // The map is concurrent, so removing through the iterator while releases also remove
        // entries does not throw.
        Iterator<Map.Entry<UUID, Grip>> it = GRIPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Grip> en = it.next();
            Grip g = en.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) {
                // The holder is no longer online.
                it.remove();
                continue;
            }
            long now = g.level.getGameTime();
            Entity e = g.level.getEntity(g.target);

            // The holder left the level, died, put the whip away or can no
            // longer use it.
            if (p.level() != g.level || !p.isAlive() || !WhipArt.out(p)
                    || !Mystic.ring(p) || p.isSpectator()) {
                release(p, END_WHIP);
                continue;
            }
            // Taking the stance lets go.
            if (Mystic.stance(p)) {
                release(p, END_LET_GO);
                continue;
            }
            // canHit decides whether the target still counts; the cast below relies on it
            // rejecting anything not living.
            if (!ArtsTargets.canHit(p, e)) {
                release(p, END_GONE);
                continue;
            }
            LivingEntity t = (LivingEntity) e;
            float r = g.resist;
            Vec3 from = hand(p);
            Vec3 c = ArtsTargets.centre(t);
            Vec3 to = from.subtract(c);
            double d = to.length();

            // The line snaps when the caster gets too far away.
            if (d > snap) {
                release(p, END_SNAPPED);
                continue;
            }
            // When time runs out, a resisting target breaks free.
            if (now >= g.until) {
                // Targets at 0.05 resistance or less, the player floor, count as let go instead of
                // broken free.
                release(p, r > 0.05f
                        ? END_BROKE_FREE : END_LET_GO);
                continue;
            }

            // Non-player targets are slowed while held.
            double slow = ArtsConfig.d(ArtsConfig.WHIP_GRIP_HOLD_SLOW)
                    * (1 - 0.75 * r);
            // Players are left to the slowness effect alone, since their movement is
            // client-driven.
            if (slow > 0 && !(t instanceof Player)) {
                Vec3 v = t.getDeltaMovement();
                t.setDeltaMovement(v.x * (1 - slow), v.y, v.z * (1 - slow));
                if (r < 0.3f && t instanceof Mob m) {
                    m.getNavigation().stop();
                }
            }
            // Resend the grip to clients once a second, flagged as live.
            if ((now - g.since) % 20 == 10) {
                ArtsNet.fx(p, 60, g.target,
                        Math.round(g.resist * 1000f)
                                | 0x100000, g.seed, null, null);
            }
            // A short slowness, refreshed every 5 ticks, deeper on weaker
            // targets.
            if (now >= g.nextSlow) {
                g.nextSlow = now + 5L;
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12,
                        r < 0.3f ? 3 : r < 0.6f ? 2 : 1, false, false, false), p);
            }

            // Past the line's length the target is hauled back toward the
            // caster.
            double over = d - g.len;
            // The 0.2 dead zone stops the pull from jittering at exactly the line length.
            if (over > 0.2 && d > 1.0E-3) {
                Vec3 dir = to.scale(1 / d); // from the target toward the caster
                double give = 1 - r;
                Vec3 v = t.getDeltaMovement();
                // Cancel part of the motion away from the caster, then pull,
                // with the pull capped.
                double away = -v.dot(dir);
                if (away > 0) {
                    v = v.add(dir.scale(away * (0.35 + 0.65 * give)));
                }
                // With over = 2 and r = 0, pull is min(0.8, 0.6) * 1 = 0.6 times the pull setting.
                double pull = Math.min(0.8, over * 0.3) * (0.2 + 0.8 * give)
                        * ArtsConfig.d(ArtsConfig.WHIP_GRIP_PULL);
                t.setDeltaMovement(v.x + dir.x * pull,
                        v.y + Math.max(0, dir.y) * pull * 0.5,
                        v.z + dir.z * pull);
                t.hurtMarked = true;
                if (r >= 0.5f) {
                    // This lets strong targets slowly lengthen the line while pulling against it.
                    g.len += over * 0.35 * r; // it drags slack back out
                    // Strong targets also drag the caster, every other tick.
                    if (over > 0.6 && (now & 1L) == 0) {
                        jerk(p, dir, Math.min(0.35, over * 0.12) * (r - 0.3f));
                    }
                }
            }

            // Strong targets thrash now and then, gaining slack.
            if (r >= ArtsConfig.d(ArtsConfig.WHIP_GRIP_STRUGGLE_AT)
                    && now >= g.nextThrash) {
                // Stronger targets thrash sooner: the base gap runs from 70 ticks at r = 0 to 28
                // at r = 1, plus up to 23 random ticks.
                g.nextThrash = now + Math.round(Mth.lerp(r, 70f, 28f))
                        + p.getRandom().nextInt(24);
                g.len += 0.3 + 0.7 * r;
                if (d > 1.0E-3) {
                    jerk(p, to.scale(1 / d), 0.1 + 0.2 * r);
                }
                Arts.sound(t, ArtsSounds.WHIP_HIT.get(), 0.6f, 0.6f);
                ArtsNet.fx(p, 61, g.target, TUG_THRASH,
                        p.getRandom().nextLong(), c, null);
            }

            // Holding wears the whip once a second.
            if (now >= g.nextWear) {
                g.nextWear = now + 20L;
                WhipArt.wear(p, ArtsConfig.d(ArtsConfig.WHIP_GRIP_DRAIN) * (1 + 2 * r), false);
            }
        }
    }
}
