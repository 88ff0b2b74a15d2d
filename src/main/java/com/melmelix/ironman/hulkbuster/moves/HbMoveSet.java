package com.melmelix.ironman.hulkbuster.moves;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Registers the moves of this set and holds the FX kinds and geometry helpers they
 * share.
 */
public final class HbMoveSet {
    private HbMoveSet() {}

    static void register() {
        HulkbusterCombat.register(new JuggernautRush());
        HulkbusterCombat.register(new MeteorPiledriver());
        HulkbusterCombat.register(new SeismicHammer());
        HulkbusterCombat.register(new SiegeBarrage());
        HulkbusterCombat.register(new VeronicaResupply());
        HulkbusterCombat.register(new HulkContainmentProtocol());
    }

    // ── FX kinds passed to HulkbusterMoveFx ──
    public static final int MISSILE_BURST = 40;

    public static final int RETICLE = 41;

    public static final int PALM_CHARGE = 42;

    public static final int PALM_BLAST = 43;

    public static final int TRAIL = 44;

    public static final int COLUMN = 45;

    public static final int BLASTWAVE = 46;

    public static final int REACTOR = 47;

    public static final int ARCS = 48;

    public static final int BEAM = 49;

    public static final int ULT_BLAST = 50;

    public static final int STEAM = 51;

    public static final int TELEGRAPH = 52;

    public static final int LAUNCH = 53;

    public static final int WIND = 54;

    public static final int IGNITE = 55;

    public static final int CANCEL = 56;

    /** The direction flattened to the XZ plane; +Z when it has no horizontal part. */
    public static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Directions with almost no horizontal part fall back to +Z instead of normalizing a
        // near-zero vector.
        return f.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** Yaw that faces a direction (Minecraft atan2 convention). */
    public static float yaw(Vec3 dir) {
        // Radians to degrees, minus 90 so that +Z gives yaw 0, as in Minecraft.
        return (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875) - 90f;
    }

    /**
     * Rotates one direction toward another by at most maxRad, giving a
     * turning arc instead of an instant snap.
     */
    public static Vec3 turn(Vec3 from, Vec3 to, double maxRad) {
        double dot = Mth.clamp(from.dot(to), -1.0, 1.0);
        double ang = Math.acos(dot);
        // A small angle returns the target direction at once, and so does an angle within maxRad.
        if (ang <= maxRad || ang < 1.0e-5) return to;
        // Near 180° the blend between the two directions would cancel to about zero, so the turn
        // goes about the vertical axis toward the side instead.
        if (ang > Math.PI - 0.001) {
            // nearly opposite: turn to one side
            Vec3 side = new Vec3(-from.z, 0, from.x);
            return from.scale(Math.cos(maxRad)).add(side.scale(Math.sin(maxRad))).normalize();
        }
        // This blends linearly before normalizing, so the step only approximates maxRad; it is not
        // an exact slerp.
        double k = maxRad / ang;
        return from.scale(1 - k).add(to.scale(k)).normalize();
    }

    /** Ray cast that stops at the first wall; returns the reachable endpoint. */
    public static Vec3 clip(ServerPlayer p, Vec3 from, Vec3 dir, double range) {
        Vec3 end = from.add(dir.scale(range));
        BlockHitResult r = p.level()
                .clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return r.getType() == HitResult.Type.MISS ? end : r.getLocation();
    }

    /** The first collider straight below a point within depth, or null if none. */
    public static Vec3 groundBelow(ServerLevel level, Vec3 at, double depth) {
        // The cast starts half a block above the point, so a surface level with it is still found.
        BlockHitResult r = level.clip(new ClipContext(
                at.add(0, 0.5, 0),
                at.subtract(0, depth, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        return r.getType() == HitResult.Type.MISS ? null : r.getLocation();
    }

    /**
     * Valid targets inside a cylinder of the given radius around the segment
     * from one point to another, nearest to the start first.
     */
    public static List<LivingEntity> cylinder(
            ServerPlayer p, Vec3 from, Vec3 to, double radius) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        Vec3 dir = len < 1.0e-6 ? new Vec3(0, 0, 1) : d.scale(1 / len);
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : p.level()
                .getEntities(p, new AABB(from, to).inflate(radius + 2), o -> HulkbusterHits.valid(p, o))) {
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 rel = c.subtract(from);
            double along = rel.dot(dir);
            double half = e.getBbWidth() * 0.5;
            // Entities beyond either end of the segment are skipped, with their half-width as
            // slack.
            if (along < -half || along > len + half) continue;
            double off =
                    rel.subtract(dir.scale(Mth.clamp(along, 0, len))).length();
            // Radius is widened by half the width, or by 0.35 of the height if that is larger, so
            // tall entities are caught by their body.
            if (off <= radius + Math.max(half, e.getBbHeight() * 0.35))
                out.add((LivingEntity) e);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return out;
    }

    /** Not heavy, and neither riding nor being ridden. */
    public static boolean carriable(LivingEntity e) {
        return !HulkbusterHits.heavy(e) && !e.isPassenger() && !e.isVehicle();
    }

    /** Monsters, mobs targeting the player, and anything the player last hurt. */
    public static boolean hostile(ServerPlayer p, LivingEntity e) {
        // Operator precedence groups the middle term as one condition: a Mob whose current target
        // is this player.
        return e instanceof Enemy || e instanceof Mob m && m.getTarget() == p || e.getLastHurtByMob() == p;
    }

    /** Sends an FX event of the given kind. */
    public static void fx(ServerLevel level, int kind, Vec3 a, Vec3 b, float size) {
        HulkbusterMoveFx.fx(level, kind, a, b, size);
    }

    /** FX tied to an entity: its id, ticks and extra are packed into the second vector. */
    public static void follow(ServerLevel level, int kind, Vec3 a, Entity e, int ticks, double extra, float size) {
        // The entity id goes through a double, which is exact for any int id.
        HulkbusterMoveFx.fx(level, kind, a, new Vec3(e.getId(), ticks, extra), size);
    }

    /** Plays an HbMoveCues cue. */
    public static void sound(ServerLevel level, Vec3 at, HbMoveCues.Cue cue, float strength) {
        HbMoveCues.play(level, at, cue, strength);
    }
}
