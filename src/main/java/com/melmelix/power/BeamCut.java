package com.melmelix.power;

import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.stone.reality.InfernoInversion;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.vibranium.ShieldDefence;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves a straight beam against everything that can cut it: beam clashes,
 * a thrown Stormbreaker, Doom, guarding shields, Inferno Inversion lenses and
 * players' deflect or halt shells. The nearest cut along the beam wins.
 */
public final class BeamCut {

    /**
     * Kind tells callers how to end the beam at the cut point.
     */
    public enum Kind {
        /** The beam scatters at the cut point. */
        SCATTER,
        /** The beam stops dead at the cut point. */
        HALT,
        /** The beam meets another beam. */
        CLASH
    }

    /** Where the beam ends, and why. */
    public record Cut(Vec3 point, Kind kind) {}

    /** Client-side clash lookup; returns null when the entity's beam is not clashing. */
    public static Function<Entity, Vec3> clientClash = e -> null;
    /** Client-side player flags. */
    public static ToIntFunction<Entity> clientFlags = e -> 0;

    /** Player flags: the client mirror on the client, PlayerFx on the server. */
    public static int flags(Player p) {
        // Flags come from the client mirror on the client and from PlayerFx on the server, so both
        // sides judge cuts alike.
        return p.level().isClientSide ? clientFlags.applyAsInt(p)
                : PlayerFx.flags(p);
    }

    /** Optional observer told of every server-side beam. */
    @FunctionalInterface
    public interface Watcher { void beam(Level level, Vec3 from, Vec3 to, Entity source); }
    public static volatile Watcher watcher;

    /** The nearest cut along the beam from {@code from} to {@code to}, or null if nothing cuts it. */
    public static Cut intercept(Level level, Vec3 from, Vec3 to, Entity source) {
        // Read once from the volatile field so a concurrent unset can't cause a null call.
        Watcher w = watcher;
        if (w != null && !level.isClientSide) w.beam(level, from, to, source);
        Vec3 clash = level.isClientSide ? clientClash.apply(source) : BeamDuels.clashPoint(source);
        // A clash overrides every other cut, with no distance comparison.
        if (clash != null) return new Cut(clash, Kind.CLASH);
        // Distances are compared squared; each check below only replaces the best with a strictly
        // nearer hit, so an earlier check wins ties.
        Vec3 best = null; Kind kind = null; double bestD = Double.MAX_VALUE;
        // The 2-block margin lets entities whose boxes sit beside the segment be found.
        AABB path = new AABB(from, to).inflate(2.0);

        for (ThrownStormbreaker axe : level.getEntitiesOfClass(ThrownStormbreaker.class, path,
                a -> a.isAlive() && Weapon.of(a.getItem()) == Weapon.STORMBREAKER)) {
            Vec3 hit = axe.getBoundingBox().inflate(0.5).clip(from, to).orElse(null);
            if (hit != null && hit.distanceToSqr(from) < bestD) { best = hit; kind = Kind.SCATTER; bestD = hit.distanceToSqr(from); }
        }
        DoomEntity doomBy = null;
        Vec3 doomHit = null;
        for (DoomEntity doom : level.getEntitiesOfClass(DoomEntity.class, path, Entity::isAlive)) {
            if (doom == source) continue;   // a Doom's own beam passes it
            Vec3 hit = doom.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
            if (hit != null && hit.distanceToSqr(from) < bestD) {
                best = hit; kind = Kind.HALT; bestD = hit.distanceToSqr(from);
                // Remember which Doom was hit; it is told it absorbed the beam only if it stays nearest.
                doomBy = doom; doomHit = hit;
            }
        }
        // Guarding shields scatter the beam; remember which one was hit.
        LivingEntity shieldBy = null;
        Vec3 shieldHit = null;
        for (LivingEntity holder : level.getEntitiesOfClass(LivingEntity.class,
                path, ShieldDefence::guarding)) {
            Vec3 hit = ShieldDefence.beamHit(holder, from, to, source);
            if (hit != null && hit.distanceToSqr(from) < bestD) {
                best = hit; kind = Kind.SCATTER; bestD = hit.distanceToSqr(from);
                shieldBy = holder; shieldHit = hit;
            }
        }
        // Inferno Inversion lenses halt the beam; remember which one was hit.
        Player lensBy = null;
        Vec3 lensHit = null;
        for (Player p : level.players()) {
            Vec3 hit = InfernoInversion.beamHit(p, from, to, source);
            if (hit != null && hit.distanceToSqr(from) < bestD) {
                best = hit; kind = Kind.HALT; bestD = hit.distanceToSqr(from);
                lensBy = p; lensHit = hit;
            }
        }
        final double haltR = 10.0;
        // Players' shells: deflect scatters, halt stops the beam at its edge.
        for (Player p : level.players()) {
            if (p == source || !p.isAlive() || p.isSpectator()) continue;
            int f = flags(p);
            // 0x100000 marks a deflect shell and 0x200000 a powered one, giving a radius of 2.2
            // instead of 1.3.
            if ((f & 0x100000) != 0) {
                boolean powered = (f & 0x200000) != 0;
                Vec3 hit = sphere(from, to, Deflect.centre(p, powered), powered ? 2.2 : 1.3);
                if (hit != null && hit.distanceToSqr(from) < bestD) { best = hit; kind = Kind.SCATTER; bestD = hit.distanceToSqr(from); }
            }
            // 0x400 marks a halt shell of radius 10; a beam fired from inside it is not stopped.
            if ((f & 0x400) != 0 && p.distanceToSqr(from) > haltR * haltR) {
                Vec3 hit = sphere(from, to, p.position().add(0, p.getBbHeight() / 2, 0), haltR);
                if (hit != null && hit.distanceToSqr(from) < bestD) { best = hit; kind = Kind.HALT; bestD = hit.distanceToSqr(from); }
            }
        }
        if (doomBy != null && best == doomHit && !level.isClientSide) DoomEntity.absorbs(doomBy);
        // Only the lens or shield that actually took the beam reacts.
        if (lensBy != null && best == lensHit && !level.isClientSide) {
            InfernoInversion.beamStruck(lensBy, best, source);
        }
        if (shieldBy != null && best == shieldHit) {
            // The server resolves the hit; the client paints the deflection.
            if (!level.isClientSide) ShieldDefence.beamStruck(shieldBy, best, to.subtract(from), source);
            else ShieldDefence.clientDeflect(shieldBy);
        }
        return best == null ? null : new Cut(best, kind);
    }

    /** Segment a→b against a sphere: the entry point on the segment, or null. */
    public static Vec3 sphere(Vec3 a, Vec3 b, Vec3 centre, double r) {
        // Solves |m + t·d|² = r² for t in 0..1 and takes the smaller root, which is the entry
        // point.
        Vec3 d = b.subtract(a), m = a.subtract(centre);
        double aa = d.dot(d);
        // A zero-length segment has no direction and cannot enter.
        if (aa < 1e-10) return null;
        double bb = m.dot(d), cc = m.dot(m) - r * r;
        if (cc <= 0) return null;   // segment starts inside the sphere
        double disc = bb * bb - aa * cc;
        if (disc < 0) return null;
        // Entry root; for example from (0,0,0) to (10,0,0) against r 1 at (5,0,0), t is 0.4, so
        // the hit is (4,0,0).
        double t = (-bb - Math.sqrt(disc)) / aa;
        return t < 0 || t > 1 ? null : a.add(d.scale(t));
    }

    /**
     * Unit directions for a scatter burst: a ring around the beam, tilted back
     * along it, that slowly turns and wobbles over time. Deterministic in
     * (beamDir, seed, count, time).
     */
    public static Vec3[] scatter(Vec3 beamDir, long seed, int count, float time) {
        Vec3 d = beamDir.normalize();
        // The helper axis is chosen away from the beam so the cross product doesn't vanish for
        // near-vertical beams.
        Vec3 helper = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = d.cross(helper).normalize(), v = d.cross(u).normalize();
        // 0.0174533 converts degrees to radians; seed % 360 can be negative for a negative seed,
        // which only shifts the angle.
        double phase = (seed % 360) * 0.0174533 + time * 0.03;   // seed angle in radians plus a slow spin
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < count; i++) {
            double a = phase + 2 * Math.PI * i / count + 0.15 * Math.sin(time * 0.07 + i * 1.7);
            Vec3 ring = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            // The -0.55 component tilts each ray back toward the shooter, varying by ±0.1 over
            // time.
            out[i] = ring.add(d.scale(-0.55 + 0.1 * Math.sin(time * 0.05 + i))).normalize();
        }
        return out;
    }

    private BeamCut() {}
}
