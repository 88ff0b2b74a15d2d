package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.bossfight.BossDefense;
import com.melmelix.ironman.hulkbuster.HbAim;
import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterEntity;
import com.melmelix.ironman.hulkbuster.HulkbusterMoves;
import com.melmelix.ironman.hulkbuster.HulkbusterRegistry;
import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;
import com.melmelix.storm.StormArts;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.Tags;

/**
 * The hit-resolution layer shared by every Hulkbuster move: who can be hit, the
 * shapes that find them (sphere / cone / swept volume), the feel pipeline
 * (hit-stop, debris, decals), terrain breaking, and {@link #strike}
 * — the single place a Hulkbuster blow is made.
 */
public final class HulkbusterHits {

    // strike() flags.
    /** Clear the hurt-immunity left by this player's own recent hit, so a combo keeps landing. */
    public static final int COMBO = 1;
    /** A beam: beam damage source, no overdrive build and no hit-stop. */
    public static final int BEAM = 2;
    /** Skip the knockback launch. */
    public static final int NO_KNOCK = 4;
    /** A heavy blow: more overdrive build, one extra tick of hit-stop, longer
     *  stagger on heavy targets and a little extra lift on light ones. */
    public static final int HEAVY = 8;
    /** Skip the hit-stop freeze entirely. */
    public static final int NO_STOP = 16;

    private HulkbusterHits() {}

    /* === targeting === */

    /** Whether {@code e} is a thing the Hulkbuster may hit. */
    public static boolean valid(ServerPlayer p, Entity e) {
        if (!(e instanceof LivingEntity le) || !le.isAlive() || e.isRemoved() || e.isSpectator()
                || e == p || e.getVehicle() == p || p.getVehicle() == e
                || e instanceof HulkbusterEntity) {
            return false; // a suit is never a target
        }
        // Invulnerable creative players are never hit.
        if (e instanceof Player pl && pl.isCreative() && pl.getAbilities().invulnerable) return false;
        return !PowerBlast.spared(e, p);
    }

    /** Valid living targets inside a sphere around {@code c}, nearest first. */
    public static List<LivingEntity> sphere(ServerPlayer p, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // The search box is padded by 2 past the radius so entities whose position lies outside
        // the sphere but whose box reaches into it are still returned; the exact box-distance test
        // follows.
        for (Entity e : p.level().getEntities(p, new AABB(c, c).inflate(r + 2), e -> valid(p, e))) {
            if (dist(e, c) <= r) out.add((LivingEntity) e);
        }
        // Sorting by box distance, not centre distance, so a large mob touching the centre comes
        // before a small one nearer by position.
        out.sort(Comparator.comparingDouble(e -> dist(e, c)));
        return out;
    }

    /** Valid living targets inside a cone from {@code from} along {@code dir}
     *  (a unit vector), {@code range} long, {@code halfDeg} each side. */
    public static List<LivingEntity> cone(ServerPlayer p, Vec3 from, Vec3 dir, double range, double halfDeg) {
        List<LivingEntity> out = new ArrayList<>();
        // Compared against the cosine of the angle rather than the angle itself, so no acos per
        // entity; for halfDeg 30 the bound is about 0.866.
        double cos = Math.cos(Math.toRadians(halfDeg));
        AABB box = new AABB(from, from.add(dir.scale(range)))
                .inflate(range * Math.sin(Math.toRadians(halfDeg)) + 2);
        for (Entity e : p.level().getEntities(p, box, e -> valid(p, e))) {
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 rel = c.subtract(from);
            double along = rel.dot(dir);
            double reach = e.getBbWidth() * 0.5;
            // Half the entity's width is allowed past either end, so a target straddling the apex
            // or the tip still counts.
            if (along < -reach || along > range + reach) continue;
            // Angular test, but anything within a block of the axis passes too.
            double off = rel.subtract(dir.scale(along)).length() - reach;
            // The angle test needs along > 0 so nothing behind the origin passes on angle alone;
            // the 1e-6 floor avoids dividing by zero when the centre sits on the origin.
            if (off <= 1.0 || (along > 0 && along / Math.max(1e-6, rel.length()) >= cos)) out.add((LivingEntity) e);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return out;
    }

    /** Valid living targets swept past by a segment — a fist travelling between
     *  two points — nearest to {@code a} first. */
    public static List<LivingEntity> swept(ServerPlayer p, Vec3 a, Vec3 b, double radius, double yMin) {
        List<LivingEntity> out = new ArrayList<>();
        // The box reaches down to yMin. Below the segment the vertical reach is
        // widened by 0.6 × radius; anything wholly under yMin is never caught.
        AABB box = new AABB(a, b).inflate(radius + 1).setMinY(
                Math.min(yMin, Math.min(a.y, b.y)) - 1);
        Vec3 ab = b.subtract(a);
        // Floored at 1e-6 so a zero-length sweep (a equal to b) degrades to a point test instead
        // of dividing by zero.
        double len2 = Math.max(1e-6, ab.lengthSqr());
        for (Entity e : p.level().getEntities(p, box, e -> valid(p, e))) {
            AABB eb = e.getBoundingBox();
            Vec3 c = eb.getCenter();
            // t is the projection of the entity centre onto the segment, clamped to [0, 1] so the
            // nearest point never leaves the segment ends.
            double t = Math.max(0, Math.min(1, c.subtract(a).dot(ab) / len2));
            Vec3 q = a.add(ab.scale(t));
            double dx = Math.max(Math.max(eb.minX - q.x, 0), q.x - eb.maxX);
            double dz = Math.max(Math.max(eb.minZ - q.z, 0), q.z - eb.maxZ);
            // 99 is any value well past radius, forcing a miss for boxes whose top is below yMin.
            double dy = eb.maxY < q.y ? (eb.maxY >= yMin ? Math.max(0, q.y - eb.maxY - radius * 0.6) : 99)
                    : Math.max(0, eb.minY - q.y);
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= radius) out.add((LivingEntity) e);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(a)));
        return out;
    }

    /** The target a move locks on to: assisted aim, then the aimed entity, then
     *  the best-scoring target in a forward cone. */
    public static LivingEntity acquire(ServerPlayer p, double range, double halfDeg) {
        LivingEntity assisted = HbAim.forMove(p, range, halfDeg);
        if (assisted != null) return assisted;
        LivingEntity aimed = HulkbusterMoves.aimed(p, range);
        if (aimed != null && valid(p, aimed)) return aimed;
        // Fallback: the target in sight with the lowest score, where the score
        // grows with both distance and angle off the flat look direction.
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal component; the raw look vector is used
        // then so normalize never sees zero length.
        flat = flat.lengthSqr() < 1.0e-6 ? look : flat.normalize();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // The cone starts one block above the feet, roughly chest height, while sight is checked
        // from the eye.
        for (LivingEntity e : cone(p, p.position().add(0, 1, 0), flat, range, halfDeg)) {
            if (!lineOfSight(p, eye, e)) continue;
            Vec3 rel = e.position().subtract(p.position());
            // The dot product is clamped to [-1, 1] because rounding can push it just outside and
            // acos would return NaN.
            double ang = Math.acos(Math.max(-1, Math.min(1, rel.normalize().dot(flat))));
            // Angle in radians weighs double: a target 10 blocks away at 0.5 rad scores 10 × 2 =
            // 20, the same as one 20 blocks dead ahead.
            double score = rel.length() * (1.0 + 2.0 * ang);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Clear sight from {@code from} to the target's centre (block-only raycast). */
    public static boolean lineOfSight(ServerPlayer p, Vec3 from, Entity e) {
        BlockHitResult r = p.level().clip(new ClipContext(from, e.getBoundingBox().getCenter(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return r.getType() == HitResult.Type.MISS;
    }

    /** Distance from a point to an entity's bounding box (0 inside). */
    public static double dist(Entity e, Vec3 c) {
        AABB b = e.getBoundingBox();
        double dx = Math.max(Math.max(b.minX - c.x, 0), c.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - c.y, 0), c.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - c.z, 0), c.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /* === strike feel === */

    /** Whether {@code e} is a boss (storm boss, any defense tier, or a boss-tagged type). */
    public static boolean boss(Entity e) {
        return e != null && (StormArts.boss(e)
                || BossDefense.tier(e) != null
                || e.getType().is(Tags.EntityTypes.BOSSES));
    }

    /** Whether {@code e} is too big to lift: a boss, or taller or wider than
     *  the configured lift limits. */
    public static boolean heavy(LivingEntity e) {
        return boss(e)
                || e.getBbHeight() > HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_LIFT_HEIGHT)
                || e.getBbWidth() > HulkbusterMovesConfig.get(HulkbusterMovesConfig.VERONICA_LIFT_WIDTH);
    }

    /** Per-target knockback scale: bosses use the configured boss value; others
     *  scale down with knockback resistance and bulk. */
    public static float knockScale(LivingEntity e) {
        if (boss(e)) return (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.BOSS_KNOCKBACK);
        double res = e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // Bulk follows the bounding volume; resistance is capped at 0.85.
        double bulk = Math.max(1.0, e.getBbWidth() * e.getBbWidth() * e.getBbHeight() / 2.0);
        // Floored at 0.1 so even the bulkiest, most resistant target still moves a little; e.g.
        // width 2, height 4 gives bulk 8 and resistance 0 gives 1/√8 ≈ 0.35.
        return (float) Math.max(0.1, (1.0 - Math.min(0.85, res)) / Math.sqrt(bulk));
    }

    public static DamageSource source(ServerPlayer p, boolean beam) {
        return ModDamage.source(p.level(), beam ? HulkbusterRegistry.BEAM : HulkbusterRegistry.PUNCH, p, p);
    }

    /* === the one strike === */

    /**
     * A Hulkbuster blow on {@code e}. {@code damage} 0 = feel-only (push
     * without hurting). Handles hurt-immunity for combos, overdrive build,
     * hit-stop, stagger and the weight-scaled launch.
     *
     * @return whether the blow registered.
     */
    public static boolean strike(HulkbusterMove.Run run, LivingEntity e, float damage, Vec3 push, int flags) {
        return strike(run.p, e, damage, push, flags);
    }

    public static boolean strike(ServerPlayer p, LivingEntity e, float damage, Vec3 push, int flags) {
        if (!valid(p, e)) return false;
        // A feel-only call with no push has nothing to do and reports no hit.
        if (damage <= 0 && push.lengthSqr() < 1.0e-6) return false;
        boolean combo = (flags & COMBO) != 0;
        // Only immunity caused by this same player within the last 20 ticks is cleared; immunity
        // from other sources is left in place.
        if (combo && e.invulnerableTime > 0 && e.getLastHurtByMob() == p
                && e.tickCount - e.getLastHurtByMobTimestamp() < 20) {
            e.invulnerableTime = 0; // the combo's own previous blow must not block the next
        }
        boolean beam = (flags & BEAM) != 0;
        // A zero-damage blow skips hurt entirely and always counts as landing, so pushes still
        // apply to targets that would refuse damage.
        boolean hurt = damage <= 0 || e.hurt(source(p, beam), damage);
        if (!hurt) return false;

        // Feel-only shoves and beams build no overdrive and get no hit-stop.
        boolean forceField = damage > 0 && !beam;
        int stop = 0;
        if (forceField) {
            boolean heavy = (flags & HEAVY) != 0;
            // Heavy or very strong blows build more overdrive.
            HbOverdrive.build(p, heavy || damage >= 150 ? 0.06f : 0.03f);
            if ((flags & NO_STOP) == 0) stop = HbFeel.stopFor(damage) + (heavy ? 1 : 0);
            // Hit-stop strength scales linearly with damage and saturates at 220 damage.
            if (stop > 0) HbFeel.hitStop(p, e.getBoundingBox().getCenter(), stop, Math.min(1f, damage / 220));
        }
        if ((flags & NO_KNOCK) == 0 && push.lengthSqr() > 1.0e-6) {
            float knock = HbOverdrive.knock(p);
            Vec3 v = push.scale(knock);
            // Weight class shapes the launch: heavy targets slide less and are
            // staggered, colossal ones are only staggered by big hits.
            HbGrapple.Weight w = HbGrapple.weight(e);
            if (w == HbGrapple.Weight.HEAVY) {
                v = new Vec3(v.x * 0.6, Math.min(v.y, 0.25), v.z * 0.6);
                // The stagger length scales with the overdrive knock multiplier, e.g. 16 ticks ×
                // 1.5 = 24 for a heavy blow.
                stagger(e, Math.round((((flags & HEAVY) != 0 ? 16 : 10)) * knock));
            } else if (w == HbGrapple.Weight.COLOSSAL) {
                if (damage >= 100) stagger(e, Math.round(6 * knock));
            } else if ((flags & HEAVY) != 0) {
                v = v.add(0, 0.15, 0);
            }
            // The launch is handed off with the hit-stop length, so it is applied after the freeze
            // rather than now.
            HbFeel.later(e, v, stop);
        }
        return true;
    }

    /** Shove {@code e} right away; see {@link #applyPush}. */
    public static void push(LivingEntity e, Vec3 push) { applyPush(e, push); }

    /** Set a shove's velocity, scaled by config and {@link #knockScale}, with
     *  horizontal speed capped at 3.5 and vertical at 2.2. */
    public static void applyPush(LivingEntity e, Vec3 push) {
        Vec3 v = push.scale(HulkbusterMovesConfig.knockback() * knockScale(e));
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        if (h > 3.5) {
            v = new Vec3(v.x * 3.5 / h, v.y, v.z * 3.5 / h);
        }
        // 30% of the existing velocity is kept so a shove blends with current motion instead of
        // replacing it; the vertical cap applies only upward.
        e.setDeltaMovement(e.getDeltaMovement().scale(0.3).add(v.x, Math.min(2.2, v.y), v.z));
        e.hurtMarked = true;
        e.hasImpulse = true;
    }

    /* === hit feel (delegates) === */

    public static void hitStop(ServerPlayer p, Vec3 at, int ticks, float strength) {
        HbFeel.hitStop(p, at, ticks, strength);
    }

    public static void debris(ServerLevel level, Vec3 ground, Vec3 dir, float amount) {
        HbFeel.debris(level, ground, dir, amount);
    }

    public static void decal(ServerLevel level, Vec3 ground, double radius, double seconds) {
        HbFeel.decal(level, ground, radius, seconds);
    }

    /* === AOE | repulsion === */

    /**
     * Shockwave around {@code at}: each target is hit once per hit window, with
     * damage and lift falling off from the centre and outward push growing
     * towards the edge.
     *
     * @param close   damage point-blank
     * @param far     damage at the edge
     * @param lift    upward launch at the centre
     * @param out     outward launch strength
     * @param height  skip targets standing more than this above {@code at}
     * @return how many connected
     */
    public static int shock(HulkbusterMove.Run run, Vec3 at, double radius,
                             float close, float far, double lift, double out, double height) {
        int n = 0;
        for (LivingEntity e : sphere(run.p, at, radius)) {
            // Targets whose box top is more than 1.5 below the centre are below the shockwave and
            // skipped.
            if (e.getY() > at.y + height || e.getBoundingBox().maxY < at.y - 1.5) continue;
            // Called after the height check, so a target skipped for height is not marked and can
            // still be hit later in the same window.
            if (!run.firstHit(e)) continue;
            // k is 1 at the centre and 0 at the edge, by box distance.
            float k = (float) Math.max(0, 1 - dist(e, at) / radius);
            Vec3 away = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
            // A target right on the centre has no outward direction; the move's forward is used
            // instead.
            away = away.lengthSqr() < 0.01 ? run.fwd() : away.normalize();
            // Targets airborne well above the centre only get a small lift.
            double up = (e.onGround() || e.getY() - at.y < 1.5) ? lift * k * k + 0.15 : 0.10;
            // Outward push goes from 0.4 × k at the centre up to 'out' at the edge, since (1 - k)
            // reaches 1 there.
            Vec3 push = away.scale(out * (0.35 + 0.65 * (1 - k)) + 0.4 * k).add(0, up, 0);
            if (strike(run, e, far + (close - far) * k, push, 0)) {
                n++;
                // Only outer-half hits (k below 0.5) stagger.
                if (k < 0.5f) stagger(e, 10);
            }
        }
        return n;
    }

    /** Heavy slowness for {@code ticks}, with no particles or icon. */
    public static void stagger(LivingEntity e, int ticks) {
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 3, false, false, false));
    }

    /* === closure | terrain === */

    /** Move {@code e} toward {@code to} in small steps, checking collision on
     *  each; stops where it is blocked. Returns where it ended up. */
    public static Vec3 moveTo(Entity e, Vec3 to) {
        Vec3 from = e.position();
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 1.0e-4) return from;
        // Steps are at most 0.4 blocks so a thin wall is not skipped; a 2-block move takes 5
        // steps.
        int steps = Math.max(1, (int) Math.ceil(len / 0.4));
        Vec3 step = d.scale(1.0 / steps);
        Vec3 cur = from;
        AABB box = e.getBoundingBox();
        for (int i = 0; i < steps; i++) {
            Vec3 next = cur.add(step);
            AABB moved = box.move(next.subtract(from));
            // The box is shrunk by 0.02 so merely touching a surface does not count as colliding.
            if (e.level().noCollision(e, moved.deflate(0.02))) { cur = next; continue; }
            // Blocked: slide — take the axis that still fits.
            boolean stepped = false;
            Vec3 up = cur.add(0, step.y, 0);
            // The vertical part of the step is tried first, then the horizontal part; only one is
            // taken per blocked step.
            if (step.y != 0 && e.level().noCollision(e, box.move(up.subtract(from)).deflate(0.02))) {
                cur = up;
                stepped = true;
            } else {
                Vec3 flat = cur.add(step.x, 0, step.z);
                if (e.level().noCollision(e, box.move(flat.subtract(from)).deflate(0.02))) {
                    cur = flat;
                    stepped = true;
                }
            }
            // Neither axis fits, so movement stops here for good.
            if (!stepped) break;
        }
        // Players are moved through their connection so the client follows.
        if (cur.distanceToSqr(from) > 1.0e-6) {
            if (e instanceof ServerPlayer sp) {
                sp.connection.teleport(cur.x, cur.y, cur.z, sp.getYRot(), sp.getXRot());
            } else {
                e.moveTo(cur.x, cur.y, cur.z, e.getYRot(), e.getXRot());
            }
        }
        // Velocity and fall distance are cleared even when nothing moved, so the entity never
        // falls on from the pulled-to spot.
        e.setDeltaMovement(Vec3.ZERO);
        e.hurtMarked = true;
        e.fallDistance = 0;
        return cur;
    }

    /** The ground under {@code at}, or {@code at} itself if the trace is clear. */
    public static Vec3 ground(ServerLevel level, Vec3 at, double depth) {
        // The trace starts half a block up so a point already resting on a surface still hits that
        // surface.
        BlockHitResult r = level.clip(new ClipContext(
                at.add(0, 0.5, 0), at.subtract(0, depth, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return r.getType() == HitResult.Type.MISS ? at : r.getLocation();
    }

    /**
     * Break the ground under a landing into a shallow crater. Only when block
     * damage is enabled and mobGriefing is on; skips air, unbreakable blocks,
     * blocks harder than 3, block entities and protected blocks. Stops after
     * 160 blocks.
     */
    public static void terrain(ServerPlayer p, Vec3 at, double radius, float power) {
        if (!HulkbusterMovesConfig.get(HulkbusterMovesConfig.BLOCK_DAMAGE)) return;
        ServerLevel level = p.serverLevel();
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        int r = (int) Math.ceil(radius);
        // Centred half a block below the landing point so the block underfoot is the top of the
        // crater.
        BlockPos c = BlockPos.containing(at.x, at.y - 0.5, at.z);
        int broken = 0;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > radius) continue;
            // Depth falls off linearly from 2 × power at the centre to 0 at the edge; power 1.5
            // gives 3 extra layers in the middle.
            int depth = (int) Math.round(power * (1 - d / radius) * 2);
            for (int dy = 0; dy <= depth; dy++) {
                BlockPos pos = c.offset(dx, -dy, dz);
                BlockState s = level.getBlockState(pos);
                // A negative destroy speed marks an unbreakable block.
                if (s.isAir() || s.getDestroySpeed(level, pos) < 0
                        || s.getDestroySpeed(level, pos) > 3f
                        || level.getBlockEntity(pos) != null
                        || !StoryProtection.canBreakByEffect(level, pos, p)) continue;
                // Logged before the destroy so the block can be restored later.
                RestoreLog.broken(level, pos, s);
                level.destroyBlock(pos, false, p);
                // Counted after the destroy, so up to 161 blocks break before returning.
                if (++broken > 160) return;
            }
        }
    }
}
