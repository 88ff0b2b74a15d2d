package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.anim.HbPose;
import com.melmelix.ironman.hulkbuster.anim.HbPoses;
import com.melmelix.ironman.hulkbuster.anim.HbRig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the Hulkbuster move classes: effects, sound cues, hit-stop, weight checks,
 * Overdrive queries and rig anchors, all delegating to the existing players.
 */
public final class HbMoveHelpers {
    private HbMoveHelpers() {}

    // Extra fx kinds used by the move classes.
    public static final int PODS = 80, MODULE = 81, EJECT = 82, SHIELD = 83, DUSTFILL = 84,
            WALL = 85, SHELL = 86, SHIELD_HIT = 87;

    /** A move-effect call: kind + origin / second point / scale. */
    public static void fx(ServerLevel level, int kind, Vec3 origin, Vec3 point, float scale) {
        HulkbusterMoveFx.fx(level, kind, origin, point, scale);
    }

    /** An effect tethered to an entity; its id, the ticks and the pad are packed into the second vector. */
    public static void follow(ServerLevel level, int kind, Vec3 origin, Entity e, int ticks, double pad, float scale) {
        // The entity id, tick count and pad go into x, y and z, so the id only passes through a
        // double.
        HulkbusterMoveFx.fx(level, kind, origin, new Vec3(e.getId(), ticks, pad), scale);
    }

    /** Spatial sound cue for a move. */
    public static void sound(ServerLevel level, Vec3 at, HbMoveSounds.Cue cue, float strength) {
        HbMoveSounds.play(level, at, cue, strength);
    }

    /** Hit-stop: briefly halts the impact moment. */
    public static void stop(ServerPlayer p, Vec3 at, int ticks, float strength) {
        HulkbusterHits.hitStop(p, at, ticks, strength);
    }

    /** Whether the player can grab the entity. */
    public static boolean grabbable(ServerPlayer p, LivingEntity e) {
        return e != null && HbGrapple.canGrab(p, e);
    }

    /** Whether the entity is in the colossal weight class. */
    public static boolean colossal(LivingEntity e) {
        return e != null && HbGrapple.weight(e) == HbGrapple.Weight.COLOSSAL;
    }

    public static boolean heavyClass(LivingEntity e) {
        return e != null && HbGrapple.weight(e) == HbGrapple.Weight.HEAVY;
    }

    /** Consumes an Overdrive finisher, if one is available. */
    public static boolean finisher(ServerPlayer p) {
        return HbOverdrive.consumeFinisher(p);
    }

    public static boolean overdrive(ServerPlayer p) {
        return HbOverdrive.active(p);
    }

    /** World position of the rig core for the action at the given animation tick. */
    public static Vec3 core(HulkbusterMove.Run run, HulkbusterAction a, float animTicks) {
        var pose = HbPoses.sample(a, Math.max(0f, animTicks), run.actionStrength, new HbPose());
        // If there is no sampled pose, falls back to a fixed offset in front of the rig.
        return pose == null ? run.at(0.5, 3.4, 0) : run.at(HbRig.core(pose));
    }

    public static Vec3 palm(HulkbusterMove.Run run, HulkbusterAction a, float animTicks, boolean right) {
        float[] f = HbRig.palm(a, Math.max(0f, animTicks), run.actionStrength, run.p.getXRot(), right);
        return f == null ? run.at(2.0, 3.3, right ? 1.3 : -1.3) : run.at(f);
    }

    /**
     * 20 server ticks per second, rounded: 0.58 s gives 12 ticks.
     */
    public static int ticks(float seconds) { return Math.round(seconds * 20f); }

    /**
     * Point defence: deflects projectiles near a point that the player does not own.
     * Returns the number deflected.
     */
    public static int swat(ServerPlayer p, Vec3 at, double radius) {
        int n = 0;
        for (Entity e : p.level().getEntities(p, new AABB(at, at).inflate(radius),
                x -> x instanceof Projectile)) {
            var pr = (Projectile) e;
            // Projectiles owned by the player are left alone, so its own shots pass through.
            if (pr.getOwner() == p) continue;
            Vec3 away = e.position().subtract(at);
            // A projectile at the exact center is sent straight up rather than normalizing a zero
            // vector.
            away = away.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : away.normalize();
            e.setDeltaMovement(away.scale(0.9).add(0, 0.55, 0));
            e.hurtMarked = true;
            n++;
        }
        return n;
    }

    /**
     * t is clamped to 0 to 1, so the result never leaves the a to b range.
     */
    public static double lerp(double a, double b, double t) { return a + (b - a) * Math.max(0, Math.min(1, t)); }
}
