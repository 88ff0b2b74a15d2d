package com.melmelix.mystic.arts;

import com.melmelix.mystic.spell.CastContext;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Magick Bolt — the barrage verb. A bolt starts on the ground in front of the caster and lands on the
 * target (or where the look ray ends) after a travel delay; by tier it then chains to nearby targets.
 * The server schedules the strikes and deals the damage; clients draw the flight from the broadcast seed.
 */
public final class BoltArt implements SpellEffect {
    public static final BoltArt INSTANCE = new BoltArt();
    private BoltArt() {}

    /** One server-side arc: where it strikes, when, and the seed the client replays the flight from. */
    private static final class Arc {
        final UUID owner; final ServerLevel level; final int target;
        final Vec3 to; final long at; final int tier; final int hop; final float damage;
        final long seed; final Set<Integer> struck;
        /** How far the target may stand horizontally from the landing point and still be struck. */
        final double follow;
        Arc(UUID owner, ServerLevel level, int target, Vec3 to, long at, int tier,
            int hop, float damage, long seed, Set<Integer> struck, int travel) {
            this.owner = owner; this.level = level; this.target = target; this.to = to;
            this.at = at; this.tier = tier; this.hop = hop; this.damage = damage; this.seed = seed; this.struck = struck;
            this.follow = followReach(travel);
        }
    }
    /**
     * Plain list, touched from the server tick and casts; tick queues new chain arcs in a separate
     * list because adding while iterating would break the iterator.
     */
    private static final List<Arc> ARCS = new ArrayList<>();

    /**
     * Maps any tier to an index of 0 to 2 for the per-tier config arrays.
     */
    private static int tier(int t) { return Mth.clamp(t, 1, 3) - 1; }

    public static double range(int tier) { return ArtsConfig.d(ArtsConfig.BAL_RANGE[tier(tier)]); }

    /** Ticks of airtime for a throw of {@code dist} — at least 2 (so the cast is never instant), at most 60. */
    public static int travel(double dist) {
        // Speed is floored at 0.2 so a zero or negative setting cannot divide by zero; e.g. 10
        // blocks at speed 1 gives 12 ticks.
        return Math.min(60, 2 + (int) Math.ceil(dist / Math.max(0.2, ArtsConfig.d(ArtsConfig.BAL_SPEED))));
    }

    /** How far a bolt may miss horizontally and still strike its target; grows with the airtime. */
    public static double followReach(int travel) { return 5.0 + 0.2 * Math.max(0, travel); }

    /** The ground under {@code at}: a ray from 0.6 above it down to 12 below. Returns {@code at} if no
     * floor is found. */
    static Vec3 ground(Entity by, Vec3 at) {
        Vec3 top = at.add(0, 0.6, 0);
        BlockHitResult hit = by.level().clip(new ClipContext(
                top, at.add(0, -12, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, by));
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    @Override
    public boolean cast(ServerPlayer p, SpellDef def, CastContext ctx) {
        int tier = Mth.clamp(ctx.tier(), 1, 3);
        double range = range(tier);
        LivingEntity t = ArtsTargets.hint(p, ctx.targetHint(), range, 8.0 + ArtsConfig.d(ArtsConfig.BOLT_AIM_ASSIST));
        if (t == null) t = ArtsTargets.ray(p, range, 0.7);

        // Start the bolt on the ground just ahead of the caster, along the flattened look direction.
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking straight up or down the flattened look has no length, so the body yaw sets
        // the direction.
        flat = flat.lengthSqr() < 1.0E-6 ? Vec3.directionFromRotation(0, p.getYRot()) : flat.normalize();
        Vec3 from = ground(p, p.position().add(flat.scale(0.9)).add(0, 0.3, 0));

        launch(p, from, p.getEyePosition(), look, t, tier, ctx.seed(), 1.0f, true);
        Arts.sound(p, ArtsSounds.BOLT_FORM.get(), 1f, 0.75f + p.getRandom().nextFloat() * 0.1f);
        return true;
    }

    /**
     * Aim + launch a bolt from {@code from} toward {@code t} (or along the look {@code dir} if none),
     * with {@code scale} on the damage (1.0 = full; 0 or less schedules no strike). {@code hands} is
     * flagged in the packet. The server schedules the strike; clients draw the flight from the packet.
     */
    static void launch(ServerPlayer p, Vec3 from, Vec3 eye, Vec3 dir, LivingEntity t,
                       int tier, long seed, float scale, boolean hands) {
        Vec3 to = t != null
                ? ground(p, t.position().add(0, 0.2, 0))
                : ground(p, ArtsTargets.blockEnd(p, eye, dir, range(tier)));
        int travel = travel(to.distanceTo(from));
        if (scale > 0.0f) {
            ARCS.add(new Arc(p.getUUID(), p.serverLevel(), t == null ? -1 : t.getId(), to,
                    p.level().getGameTime() + travel, tier, 0,
                    (float) ArtsConfig.d(ArtsConfig.BAL_DAMAGE[tier(tier)]) * scale, seed, new HashSet<>(), travel));
        }
        // Bits 0 to 5 hold the tier, 6 to 12 the travel (60 fits), and bit 13 the hands flag; tier
        // 2 with 12 ticks packs to 770.
        int packed = tier | (travel << 6) | (hands ? 1 << 13 : 0);
        ArtsNet.fx(p, 32, t == null ? -1 : t.getId(), packed, seed, from, to.subtract(from));
    }

    /** Drop a player's in-flight arcs. */
    static void forget(ServerPlayer p) {
        ARCS.removeIf(a -> a.owner.equals(p.getUUID()));
    }

    /** Per-tick: strike the arcs whose travel time is up; a landed arc may fork to its nearest unstruck
     * neighbour and continue, up to the tier's chain count. */
    static void tick(MinecraftServer server) {
        if (ARCS.isEmpty()) return;
        List<Arc> next = null;
        Iterator<Arc> it = ARCS.iterator();
        while (it.hasNext()) {
            Arc a = it.next();
            // Arcs not yet due stay in the list untouched.
            if (a.level.getGameTime() < a.at) continue;
            it.remove();
            ServerPlayer owner = server.getPlayerList().getPlayer(a.owner);
            // An arc whose owner has left or changed level is dropped without striking.
            if (owner == null || owner.level() != a.level) continue;
            Arc chain = erupt(owner, a);
            if (chain != null) {
                if (next == null) next = new ArrayList<>();
                next.add(chain);
            }
        }
        if (next != null) ARCS.addAll(next);
    }

    /** One arc lands: strike the target it had committed to, or, with no target or a vanished one,
     * everything in the splash zone. Every struck mob is marked for the chain, and one event is
     * broadcast at {@code at}. If something was struck and jumps remain, returns the next arc. */
    private static Arc erupt(ServerPlayer owner, Arc a) {
        // A negative target means the bolt was thrown with no target, which sends the landing to
        // the splash branch.
        Entity e = a.target < 0 ? null : a.level.getEntity(a.target);
        LivingEntity struck = null;
        Vec3 at = a.to;
        // The committed target is struck only if it can still be hit and stands within follow reach
        // of the landing point.
        if (e instanceof LivingEntity le && ArtsTargets.canHit(owner, e)
                && horizontal(e.position(), a.to) <= a.follow) {
            struck = le;
            at = ground(owner, le.position().add(0, 0.2, 0));
            hit(owner, le, a.damage, at);
        } else if (a.target < 0 || e == null) {
            // Splash zone: damage everything not yet struck around the landing, at reduced damage.
            double r = ArtsConfig.d(ArtsConfig.BAL_GROUND_RADIUS);
            if (r > 0) {
                double best = Double.MAX_VALUE;
                for (Entity x : a.level.getEntities(owner, new AABB(at, at).inflate(r, r + 1, r),
                        x -> ArtsTargets.canHit(owner, x) && !a.struck.contains(x.getId()))) {
                    hit(owner, (LivingEntity) x, a.damage * 0.7f, at);
                    a.struck.add(x.getId());
                    double d = x.distanceToSqr(at);
                    // The splash victim nearest the landing becomes the chain's starting point.
                    if (d < best) { best = d; struck = (LivingEntity) x; }
                }
            }
        }
        // else: the target is still there but escaped the reach or can no longer be hit — no damage.
        if (struck != null) a.struck.add(struck.getId());

        IkonnArt.strikeArea(a.level, at, Math.max(1.0, ArtsConfig.d(ArtsConfig.BAL_GROUND_RADIUS)), owner);

        // Announce the landing; the pitch climbs with the chain hop.
        ArtsNet.fx(owner, 33, struck == null ? -1 : struck.getId(),
                a.tier | (Math.min(15, a.hop) << 2), a.seed, at, null);
        Arts.sound(owner, at, ArtsSounds.BOLT_HIT.get(), 1f, 0.7f + a.hop * 0.08f + owner.getRandom().nextFloat() * 0.1f);

        // The hop count is checked against the tier's chain count, so a count of 0 never chains.
        if (struck == null || a.hop >= ArtsConfig.i(ArtsConfig.BAL_CHAINS[tier(a.tier)])) return null;
        double radius = ArtsConfig.d(ArtsConfig.BAL_CHAIN_RADIUS[tier(a.tier)]);
        LivingEntity nextTarget = null;
        double best = radius * radius;
        for (Entity x : a.level.getEntities(owner, struck.getBoundingBox().inflate(radius),
                x -> ArtsTargets.canHit(owner, x) && !a.struck.contains(x.getId()))) {
            double d = x.distanceToSqr(struck);
            // Less-than-or-equal lets a candidate exactly at the radius be chosen.
            if (d <= best && struck.hasLineOfSight(x)) { best = d; nextTarget = (LivingEntity) x; }
        }
        if (nextTarget == null) return null;
        Vec3 to = ground(owner, nextTarget.position().add(0, 0.2, 0));
        int travel = travel(to.distanceTo(at));
        // A distinct seed per hop, so the client replays each hop differently but in step with the
        // server.
        long seed = a.seed * 31L + a.hop + 1;
        // Announce the next hop of the chain.
        ArtsNet.fx(owner, 32, nextTarget.getId(),
                a.tier | (Math.min(15, a.hop + 1) << 2) | (travel << 6),
                seed, at, to.subtract(at));
        return new Arc(a.owner, a.level, nextTarget.getId(), to, a.level.getGameTime() + travel,
                a.tier, a.hop + 1, a.damage * (float) ArtsConfig.d(ArtsConfig.BAL_FALLOFF), seed, a.struck, travel);
    }

    /** Horizontal distance between two points (rising/falling up to the mob is fine — only bending out counts). */
    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /** One magick strike: damage, then on a hit an up-knock for non-bosses and a light ignite for
     * non-player, non-fire-immune targets. */
    private static void hit(ServerPlayer owner, LivingEntity le, float damage, Vec3 from) {
        if (damage <= 0) return;
        // Knock-up and ignite happen only when hurt reports the damage landed, so invulnerable
        // targets are left unmoved.
        if (le.hurt(ArtsTargets.magic(owner), damage)) {
            double up = ArtsConfig.d(ArtsConfig.BAL_KNOCKUP);
            if (up > 0 && !ArtsTargets.boss(le)) {
                Vec3 v = le.getDeltaMovement();
                // Halve horizontal motion, cancel any fall and lift to at least `up`.
                le.setDeltaMovement(v.x * 0.5, Math.max(v.y, up), v.z * 0.5);
                le.hurtMarked = true;
            }
            int fire = ArtsConfig.i(ArtsConfig.BAL_FIRE_TICKS);
            if (fire > 0 && !(le instanceof Player) && !le.fireImmune()) {
                le.setRemainingFireTicks(Math.max(le.getRemainingFireTicks(), fire));
            }
        }
    }
}
