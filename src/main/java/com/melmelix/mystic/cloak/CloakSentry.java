package com.melmelix.mystic.cloak;

import com.melmelix.mystic.Mystic;
import com.melmelix.storm.StormArts;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class CloakSentry {
    private CloakSentry() {}

    private static final Map<UUID, CloakSentryEntity> ACTIVE = new ConcurrentHashMap<>();

    /** Entity UUIDs currently held by a sentry, mapped to the game time the hold ends. */
    private static final Map<UUID, Long> HELD = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> RETARGET = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> ANCHOR = new ConcurrentHashMap<>();

    /** Client-side {player id -> sentry entity id}. */
    private static final Map<Integer, Integer> CLIENT = new ConcurrentHashMap<>();

    // --- accessors ---------------------------------------------------------

    /**
     * True while this player's sentry is out. Works on both sides: the server answers from its sentry
     * table, the client from the {@link #clientDetach mirrored} entity id.
     */
    public static boolean detached(Player p) {
        if (p == null) return false;
        if (p.level().isClientSide) {
            Integer id = CLIENT.get(p.getId());
            if (id == null) return false;
            net.minecraft.world.entity.Entity e = p.level().getEntity(id);
            // The client mirror can point at a stale or reused entity id, so the entity is checked
            // to still be a live sentry owned by this player before it counts.
            if (!(e instanceof CloakSentryEntity c) || e.isRemoved() || c.ownerId() != p.getId()) {
                // The two-argument remove drops only this exact pairing, so a newer sentry id
                // stored for the same player in the meantime is kept.
                CLIENT.remove(p.getId(), id);
                return false;
            }
            return true;
        }
        CloakSentryEntity e = ACTIVE.get(p.getUUID());
        return e != null && !e.isRemoved();
    }

    /** Client packet path. */
    public static void clientDetach(int owner, int entity) {
        CLIENT.put(owner, entity);
    }

    public static void clientAttach(int owner, int entity) {
        // Removes only when the stored id matches, so an attach packet for an old sentry cannot
        // clear the mirror of a newer one.
        CLIENT.remove(owner, entity);
    }

    public static void clientClear() {
        CLIENT.clear();
    }

    /** True for any entity currently wrapped in a sentry. */
    public static boolean held(net.minecraft.world.entity.Entity e) {
        // The empty check is a cheap fast path; this runs for every incoming damage event.
        return !HELD.isEmpty() && HELD.containsKey(e.getUUID());
    }

    static CloakSentryEntity of(ServerPlayer p) {
        CloakSentryEntity e = ACTIVE.get(p.getUUID());
        return e == null || e.isRemoved() ? null : e;
    }

    // --- toggle ------------------------------------------------------------

    /**
     * Summon the sentry, or recall a deployed one. Returns false when the sentry can't be summoned.
     */
    public static boolean toggle(ServerPlayer p) {
        if (!Mystic.flightAllowed(p)) return false;

        CloakSentryEntity e = of(p);
        if (e != null) {
            // Already homing or wrapped: nothing more to do.
            int st = e.state();
            // States 6 to 10 are the homing and wrap states; a second toggle must not restart an
            // arc already under way.
            if (st == 6 || st == 7 || st == 8 || st == 9 || st == 10) return true;
            recall(p, e, 6);
            return true;
        }

        // No summoning during a wrap escape.
        if (CloakEscape.escaping(p)) return false;

        // A grounded flight is ended; an airborne one blocks the summon.
        if (CloakFlight.mode(p) != 0 && p.onGround()) {
            CloakFlight.stop(p, false);
        }
        if (CloakFlight.mode(p) != 0) {
            p.displayClientMessage(Component.translatable("message.melmelix.cloak_sentry.flying"), true);
            return false;
        }

        deploy(p);
        return true;
    }

    private static CloakSentryEntity spawn(ServerPlayer p, int state) {
        var e = CloakRegistry.CLOAK_SENTRY.get().create(p.serverLevel());
        if (e == null) return null;
        e.setPos(p.getX(), p.getY(), p.getZ());
        e.setYRot(p.yBodyRot);
        e.setOwner(p.getId());
        // Only the ride-along state 9 carries the owner as its target id; every other spawn state
        // starts with no target (-1).
        e.setState(state, state == 9 ? p.getId() : -1);
        e.setHoldYaw(p.yBodyRot);
        p.serverLevel().addFreshEntity(e);
        // Registered after the entity is added, so of(p) finds it from the next call on.
        ACTIVE.put(p.getUUID(), e);

        CloakBlock.stop(p);
        return e;
    }

    static void deploy(ServerPlayer p) {
        CloakFlight.forceOff(p);
        if (spawn(p, 0) != null) {
            sound(p, SoundEvents.PHANTOM_FLAP, 0.8f, 0.6f);
            sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.3f);
        }
    }

    /**
     * Wrap-escape start: home a deployed sentry back to the owner, or summon it straight into the wrap.
     */
    static boolean escapeWrap(ServerPlayer p) {
        CloakSentryEntity e = of(p);
        if (e != null) {
            // Let go of any held target first.
            release(e);
            int st = e.state();
            // States 8 and 9 are already heading for or riding the owner, so no new arc is
            // planned.
            if (st == 9 || st == 8) return true;
            // A wrap interrupts anything the sentry was doing; it homes back to the owner.
            e.replans = 0;
            plan(e, p, 8, 99);
            sound(e, SoundEvents.PHANTOM_FLAP, 0.8f, 1.0f);
            sound(e, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.5f);
            return true;
        }

        // Not out: summon it straight into the wrap.
        e = spawn(p, 9);
        if (e != null) sound(p, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 1.0f, 0.8f);
        return e != null;
    }

    /** Wrap escape finished: the sentry boards the owner. */
    static void escapeDone(ServerPlayer p) {
        CloakSentryEntity e = of(p);
        if (e != null) e.setState(10, p.getId());
    }

    /** Send the sentry to catch the owner. Returns false when none is out. */
    static boolean catchOwner(ServerPlayer p) {
        CloakSentryEntity e = of(p);
        if (e == null) return false;
        int st = e.state();
        // Already catching or wrapped.
        if (st == 7 || st == 8 || st == 9 || st == 10) return true;
        recall(p, e, 7);
        return true;
    }

    private static void recall(ServerPlayer p, CloakSentryEntity e, int how) {
        // Whatever was held is let go first.
        release(e);
        e.replans = 0;
        int most = 99;
        // Example: ground 10 ticks below gives most = 9; 2 or fewer ticks still gives 2.
        if (falling(p, e.ownerVel)) {
            // Mid-drop recalls have to arrive before the ground, not after. Cap the
            // arrival at the tick just before the owner lands.
            most = Math.max(2, groundTicks(p, e.ownerVel.y) - 1);
        }
        plan(e, p, how, most);
        sound(e, SoundEvents.PHANTOM_FLAP, 0.7f, 1.1f);
        sound(e, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, how == 7 ? 1.7f : 1.4f);
    }

    private static void plan(CloakSentryEntity e, ServerPlayer p, int how, int most) {
        double[] offset = {e.getX() - p.getX(), e.getY() - p.getY(), e.getZ() - p.getZ()};
        double[] c = new double[6];
        CloakSwoop.shape(offset, p.yBodyRot, c);
        // The last argument is true for catch (7) and wrap (8) and false only for a plain return
        // (6).
        int n = CloakSwoop.ticks(offset, c, CloakConfig.recallSpeed(), how != 6);
        // Clamped to at least 2 ticks and at most the given limit; for example, a 30-tick arc with
        // most = 9 becomes 9.
        n = Math.max(2, Math.min(n, most));
        e.setHome(offset, c, n);
        e.setState(how, -1);
    }

    private static boolean falling(ServerPlayer p, Vec3 vel) {
        return !p.onGround() && !p.isInWater() && vel.y < -0.2;
    }

    /** Ticks until the owner reaches the ground below; 999 when no ground is within reach. */
    private static int groundTicks(ServerPlayer p, double vy) {
        Vec3 from = p.position();
        HitResult h = p.level().clip(new ClipContext(
                from, from.add(0, -80, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        // 999 stands for no ground within the 80-block probe and never limits an arc.
        if (h.getType() == HitResult.Type.MISS) return 999;
        return CloakSwoop.fallTicks(vy, from.y - h.getLocation().y, 999);
    }

    // --- homing ------------------------------------------------------------

    /**
     * Shared body of the homing states (return, catching, wrap). The sentry follows a fitted arc
     * expressed relative to the owner's current position, and re-plans a shorter arc when a falling
     * owner would reach the ground first.
     */
    private static void home(CloakSentryEntity e, ServerPlayer p, int st, int t) {
        int n = e.homeTicks();
        boolean falling = falling(p, e.ownerVel);
        // Keeps refreshing the flight protection while the owner drops or is being caught.
        if (falling || st == 7) CloakFlight.protect(p, 12);

        // Pre-landing guard: arrive at once if the owner is about to land, otherwise re-plan with
        // fewer ticks when the current arc would finish after the owner lands.
        if (falling && t < n) {
            int g = groundTicks(p, e.ownerVel.y); // ticks until the owner reaches the ground below
            // One tick or less from the ground is too late for any arc, so it arrives now.
            if (g <= 1) { arrive(e, p, st); return; }
            // Re-plans only when the remaining ticks (n - t) would run past the landing; example:
            // n = 20, t = 5, g = 8 gives 15 > 8, so the new arc is 7 ticks. The 3-re-plan cap
            // stops it shortening forever.
            if (n - t > g && e.replans < 3) {
                e.replans++;
                plan(e, p, st, g - 1); // arrive sooner, keep homing
                return;
            }
        }

        // Advance one tick along the planned arc.
        double[] p0 = new double[3], c = new double[6], at = new double[3];
        e.homeShape(p0, c);
        // t / n is the arc progress from 0 to 1, eased before sampling.
        CloakSwoop.at(p0, c, CloakSwoop.ease(t / (double) n), at);

        // Place it at the owner's current position plus the arc offset.
        Vec3 to = p.position().add(at[0], at[1], at[2]);
        Vec3 d = to.subtract(e.position());
        e.setPos(to.x, to.y, to.z);
        // Below this horizontal movement the heading is left alone, so it doesn't spin on
        // near-zero steps.
        if (d.horizontalDistanceSqr() > 1.0e-3) {
            e.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        }

        if (t == n / 2 && n >= 6) sound(e, SoundEvents.PHANTOM_FLAP, 0.6f, 1.35f);

        // Tick 80 is a hard stop, so homing ends even if n was larger.
        if (t >= n || t > 80) arrive(e, p, st);
    }

    // --- tick --------------------------------------------------------------

    static void tick(CloakSentryEntity e) {
        net.minecraft.world.entity.Entity o = e.level().getEntity(e.ownerId());
        ServerPlayer p = o instanceof ServerPlayer sp ? sp : null;
        // A sentry that is no longer the owner's registered one, for example one left over after a
        // new summon, ends itself.
        if (p == null || !p.isAlive() || p.level() != e.level()
                || !Mystic.cloak(p) || ACTIVE.get(p.getUUID()) != e) {
            end(e, p);
            return;
        }

        // Smoothed owner velocity.
        Vec3 pp = p.position();
        // Exponential smoothing: 40% of the old velocity plus 60% of this tick's movement. The
        // first tick after spawn reads zero.
        e.ownerVel = e.lastOwner == null ? Vec3.ZERO
                : e.ownerVel.scale(0.4).add(pp.subtract(e.lastOwner).scale(0.6));
        e.lastOwner = pp;

        int st = e.state();
        int t = e.stateTicks();

        // Flight no longer allowed: recall the sentry unless it is already homing or wrapped.
        if (!Mystic.flightAllowed(p)
                && (st == 1 || st == 2
                    || st == 3 || st == 4
                    || st == 5 || st == 0)) {
            recall(p, e, 6);
            return;
        }

        // Too far from the owner: snap back to the resting spot.
        if (e.distanceToSqr(p) > 96.0 * 96.0) {
            Vec3 s = spot(p);
            e.setPos(s.x, s.y, s.z);
        }

        LivingEntity target = e.targetId() >= 0
                && e.level().getEntity(e.targetId()) instanceof LivingEntity le ? le : null;

        switch (st) {
            case 0 -> {
                // Settle in beside the owner.
                Vec3 s = spot(p);
                ease(e, s, 0.22, 0.6, p.yBodyRot);
                // 10 ticks of settling before it starts scanning.
                if (t >= 10) e.setState(1, -1);
            }
            case 1 -> {
                // Rest beside the owner and scan for threats every few ticks.
                ease(e, spot(p), 0.30, 3.0, p.yBodyRot);
                // The threat scan runs every 4th tick to keep the entity query cheap.
                if (t % 4 == 0) {
                    LivingEntity t2 = threat(p);
                    if (t2 != null) {
                        e.setState(2, t2.getId());
                        sound(e, SoundEvents.PHANTOM_FLAP, 0.8f, 0.8f);
                    }
                }
            }
            case 2 -> {
                // Chase the target until close enough to seize it.
                double leash = CloakConfig.sentryLeash();
                if (target == null || !target.isAlive() || target.level() != e.level()
                        || held(target) || target.distanceToSqr(p) > leash * leash || t > 100) {
                    e.setState(5, -1);
                    break;
                }
                // Speed ramps up each tick, capped by the configured sentry speed.
                Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
                // The speed ramps 0.30, 0.40, 0.50 ... per tick; for example, t = 5 gives 0.80,
                // then it is capped by the configured speed.
                double v = Math.min(CloakConfig.sentrySpeed(), 0.30 + t * 0.10);
                fly(e, aim, v);
                // The seize distance grows with the target's half-width, so wide mobs are caught
                // at their edge.
                if (e.position().distanceTo(aim) < 0.9 + target.getBbWidth() * 0.5) {
                    seize(e, p, target);
                }
            }
            case 3 -> {
                // Hold until the time runs out or the target strays past 1.5x the leash.
                double leash = CloakConfig.sentryLeash() * 1.5;
                if (target == null || !target.isAlive() || target.level() != e.level()
                        || target.distanceToSqr(p) > leash * leash
                        || e.level().getGameTime() >= e.holdUntil) {
                    release(e);
                    // The released target id is kept so state 4 can keep riding it.
                    e.setState(4, target == null ? -1 : target.getId());
                    break;
                }
                e.setPos(target.getX(), target.getY(), target.getZ());
                hold(e, target);
            }
            case 4 -> {
                // Stay on the released target for a short beat before flying back.
                if (target != null && target.isAlive()) e.setPos(target.getX(), target.getY(), target.getZ());
                if (t >= 10) {
                    e.setState(5, -1);
                    sound(e, SoundEvents.PHANTOM_FLAP, 0.6f, 1.2f);
                }
            }
            case 5 -> {
                // Fly back to the resting spot, picking up new threats on the way.
                Vec3 s = spot(p);
                // The owner's speed is added to the cap so it can catch a moving owner; the
                // 0.10-per-tick ramp still limits the early ticks.
                fly(e, s, Math.min(CloakConfig.sentrySpeed() + speed(e), 0.30 + t * 0.10));
                if (e.position().distanceTo(s) < 0.6) e.setState(1, -1);
                else if (t % 4 == 0 && t > 6) {
                    LivingEntity t2 = threat(p);
                    if (t2 != null) e.setState(2, t2.getId());
                }
            }
            case 6, 7, 8 -> home(e, p, st, t);
            case 9 -> {
                // Rides on the owner during the wrap.
                e.setPos(p.getX(), p.getY(), p.getZ());
                e.setYRot(p.yBodyRot);
            }
            case 10 -> {
                // Boards the owner, then ends.
                e.setPos(p.getX(), p.getY(), p.getZ());
                if (t >= 10) {
                    end(e, p);
                    sound(p, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 0.8f, 1.0f);
                }
            }
            default -> end(e, p);
        }
    }

    /** The loiter/cooldown resting point beside and behind the owner, with a slight bob. */
    private static Vec3 spot(ServerPlayer p) {
        double yr = Math.toRadians(p.yBodyRot);
        // With these unit vectors the spot sits 1.15 blocks to the body-left, 0.65 behind and 0.25
        // up, bobbing 0.06 with a period of about 52 ticks.
        double lx = Math.cos(yr), lz = Math.sin(yr);  // body-left
        double bx = Math.sin(yr), bz = -Math.cos(yr); // behind
        double bob = 0.060 * Math.sin(p.level().getGameTime() * 0.12);
        return new Vec3(p.getX() + lx * 1.15 + bx * 0.65,
                p.getY() + 0.25 + bob,
                p.getZ() + lz * 1.15 + bz * 0.65);
    }

    /** The owner's smoothed speed. */
    private static double speed(CloakSentryEntity e) {
        return e.ownerVel.length();
    }

    private static void ease(CloakSentryEntity e, Vec3 to, double share, double maxStep, float yaw) {
        Vec3 d = to.subtract(e.position());
        double l = d.length();
        Vec3 step = d.scale(share);
        // Moves a share of the distance per tick, but never more than maxStep; the 1e-6 floor
        // avoids dividing by zero when already there.
        if (step.length() > maxStep) step = d.scale(maxStep / Math.max(1e-6, l));
        e.setPos(e.getX() + step.x, e.getY() + step.y, e.getZ() + step.z);
        e.setYRot(yaw);
    }

    private static void fly(CloakSentryEntity e, Vec3 to, double v) {
        Vec3 d = to.subtract(e.position());
        double l = d.length();
        // Snaps onto the target when it is within one step, so it never overshoots.
        Vec3 n = l <= v ? to : e.position().add(d.scale(v / l));
        e.setPos(n.x, n.y, n.z);
        if (d.horizontalDistanceSqr() > 1.0e-3) {
            e.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        }
    }

    private static void arrive(CloakSentryEntity e, ServerPlayer p, int how) {
        if (how == 8) {
            // Wrap homing done: it rides on the owner.
            e.setPos(p.getX(), p.getY(), p.getZ());
            e.setState(9, p.getId());
            e.setHoldYaw(p.yBodyRot);
            sound(p, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 1.0f, 0.8f);
            return;
        }
        end(e, p);
        // An equip thud plus a bell note as it snaps back on.
        sound(p, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 0.9f, 1.0f);
        sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.5f);
        // Catching always hands the owner to flight; a plain return only does so for a falling owner.
        if (how == 7
                || (!p.onGround() && (p.fallDistance > 2.5f || e.ownerVel.y < -0.6))) {
            CloakFlight.caught(p);
        }
    }

    private static void end(CloakSentryEntity e, ServerPlayer p) {
        release(e);
        // Removes only if this sentry is still the registered one; a newer one is left in place.
        if (p != null) ACTIVE.remove(p.getUUID(), e);
        else ACTIVE.values().remove(e);
        e.discard();
    }

    // --- acquisition filter ------------------------------------------------

    /**
     * The filter every target path runs through: a living entity that is not the owner, a spectator,
     * an armor stand, a fellow passenger, an ally or another sentry. Players only when configured.
     */
    static boolean canHit(ServerPlayer p, net.minecraft.world.entity.Entity e) {
        if (!(e instanceof LivingEntity le) || !le.isAlive() || e == p || e.isSpectator()) return false;
        if (e instanceof ArmorStand || e.isPassengerOfSameVehicle(p)) return false;
        if (p.isAlliedTo(e)) return false;
        if (e instanceof CloakSentryEntity) return false;
        if (e instanceof Player other) {
            // Players only when enabled in the config, harmable by the owner, and not in creative.
            return CloakConfig.sentryPlayers() && p.canHarmPlayer(other) && !other.isCreative();
        }
        return true;
    }

    /** Boss check for the hold rules: entity tag first, then StormArts. */
    static boolean boss(LivingEntity e) {
        if (e.getType().is(Tags.EntityTypes.BOSSES)) return true;
        // Any runtime failure from the StormArts check counts as not a boss, so seizing never
        // throws.
        try {
            return StormArts.boss(e);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static LivingEntity threat(ServerPlayer p) {
        double r = CloakConfig.sentryRange();
        long now = p.level().getGameTime();
        LivingEntity hurtBy = p.getLastHurtByMob();
        // The owner's attacker counts only within 100 ticks of the last hit.
        boolean recent = hurtBy != null && p.tickCount - p.getLastHurtByMobTimestamp() < 100;

        List<LivingEntity> list = p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(r),
                le -> canHit(p, le) && !held(le)
                        && RETARGET.getOrDefault(le.getUUID(), 0L) <= now
                        && (le instanceof Mob m && m.getTarget() == p
                        || recent && le == hurtBy
                        || le instanceof Player pl && pl.getLastHurtMob() == p
                        && pl.tickCount - pl.getLastHurtMobTimestamp() < 100));

        LivingEntity best = null;
        // Starts at r squared, so mobs in the corners of the inflated box but beyond range r are
        // never picked.
        double bd = r * r;
        for (LivingEntity le : list) {
            double d = le.distanceToSqr(p);
            if (d <= bd) {
                bd = d;
                best = le;
            }
        }
        return best;
    }

    // --- hold / release ----------------------------------------------------

    private static void seize(CloakSentryEntity e, ServerPlayer p, LivingEntity t) {
        boolean boss = boss(t);
        long now = e.level().getGameTime();
        int ticks = CloakConfig.wrapTicks();
        // Example: 60 wrap ticks with a 0.25 share gives 15; the hold is never under 5 ticks.
        if (boss) ticks = Math.max(5, (int) (ticks * CloakConfig.bossWrapShare())); // boss seize = share of a wrap
        e.boss = boss;
        e.holdUntil = now + ticks;
        e.setPos(t.getX(), t.getY(), t.getZ());
        e.setHoldYaw(t.yBodyRot);
        e.setState(3, t.getId());

        // The anchor must exist before the first hold() so the XZ weld has a point.
        ANCHOR.put(t.getUUID(), t.position());
        HELD.put(t.getUUID(), now + ticks);
        if (t instanceof Mob m) {
            m.getNavigation().stop();
        }
        sound(t, SoundEvents.PHANTOM_FLAP, 1.0f, 0.6f);
        sound(t, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 0.7f); // the wrap closing
        sound(t, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.1f);     // the thread draws taut
    }

    private static void hold(CloakSentryEntity e, LivingEntity t) {
        if (e.boss) {
            // Bosses are only slowed, not anchored.
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 3, false, false, false));
            return;
        }

        if (t instanceof Mob m) {
            // Mobs re-path from their own goals every tick; without this they walk out of the wrap.
            m.getNavigation().stop();
            m.setJumping(false);
            m.setTarget(null);
        }
        // Heavy slowness while bound.
        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 6, 6, false, false, false));
        // Drop horizontal motion and any upward push.
        Vec3 v = t.getDeltaMovement();
        t.setDeltaMovement(0, Math.min(v.y, 0), 0);
        // Weld it to the seize point in XZ; Y is left alone so it can still fall.
        Vec3 a = ANCHOR.get(t.getUUID());
        if (a != null) {
            double dx = t.getX() - a.x, dz = t.getZ() - a.z;
            // 0.04 is 0.2 blocks squared; smaller drift is tolerated to avoid teleporting every
            // tick.
            if (dx * dx + dz * dz > 0.04) t.teleportTo(a.x, t.getY(), a.z);
        }
        t.setSprinting(false);
        t.hurtMarked = true; // so the motion change is synced to the client
    }

    /** Drop the grip and never re-grip the same creature inside the retarget window. */
    private static void release(CloakSentryEntity e) {
        int id = e.targetId();
        // Only state 3 is a live grip; in every other state this does nothing.
        if (id < 0 || e.state() != 3) return;
        net.minecraft.world.entity.Entity te = e.level().getEntity(id);
        // An unloaded target keeps its HELD entry until sweep() clears it.
        if (te == null) return;

        HELD.remove(te.getUUID());
        ANCHOR.remove(te.getUUID());
        RETARGET.put(te.getUUID(), e.level().getGameTime() + CloakConfig.retargetTicks());
        // Boss slowness is not removed here; it runs out on its own timer.
        if (te instanceof LivingEntity le && !e.boss) le.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        sound(te, SoundEvents.PHANTOM_FLAP, 0.8f, 1.0f);
    }

    private static void sound(Entity at, SoundEvent s, float vol, float pitch) {
        at.level().playSound(null, at.getX(), at.getY() + 1.0, at.getZ(), s, SoundSource.PLAYERS, vol, pitch);
    }

    // --- safety ------------------------------------------------------------

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // A held creature can't deal damage, except damage that bypasses invulnerability.
        net.minecraft.world.entity.Entity src = event.getSource().getEntity();
        if (src != null && held(src)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        UUID id = event.getEntity().getUUID();
        HELD.remove(id);
        ANCHOR.remove(id);
        RETARGET.remove(id);

        if (event.getEntity() instanceof ServerPlayer p) {
            // Removed from the table before discard, so tick() won't run end() on it again.
            CloakSentryEntity e = ACTIVE.remove(p.getUUID());
            if (e != null) {
                release(e);
                e.discard(); // despawn with its owner
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CloakSentryEntity e = ACTIVE.remove(event.getEntity().getUUID());
        if (e != null) {
            release(e);
            e.discard();
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The sentry doesn't follow its owner into another dimension; any held target is released.
        CloakSentryEntity e = ACTIVE.remove(event.getEntity().getUUID());
        if (e != null) {
            release(e);
            e.discard();
        }
    }

    static void sweep(long now) {
        // Retarget markers whose window has expired.
        var it = RETARGET.entrySet().iterator();
        while (it.hasNext()) {
            // Strict < here pairs with <= now in threat(), so an entry expires on the same tick it
            // stops blocking.
            if (it.next().getValue() < now) it.remove();
        }
        // Clear holds long past their end that nothing released, so they can't pile up.
        var iter = HELD.entrySet().iterator();
        while (iter.hasNext()) {
            var en = iter.next();
            // A 200-tick grace past the hold end before a stray entry is cleared.
            if (en.getValue() + 200 < now) {
                ANCHOR.remove(en.getKey());
                iter.remove();
            }
        }
        ACTIVE.values().removeIf(net.minecraft.world.entity.Entity::isRemoved);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Overworld time is the one clock for all dimensions, matching the level times compared in
        // sweep().
        long now = event.getServer().overworld().getGameTime();
        // Cleanup runs once every 200 ticks.
        if (now % 200L != 0L) return;
        sweep(now);
    }
}
