/*
 * Spawns server-side visual effects: two kinds of Bifrost beam entity, a visual-only lightning
 * bolt, and particle shapes such as rings, lines and long-range bursts for one player. The colour
 * constants are dust tints for use with dust(). spark() gives the electric spark type. Callers
 * pick a ParticleOptions and pass it into ring, line or far. Each method builds its effect and
 * adds or sends it at once, keeping nothing afterwards.
 */
package com.melmelix.pointbreak;

import com.melmelix.registry.ModEntities;
import com.melmelix.storm.BifrostBeamEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Simple effects built from vanilla particles and place-and-forget entities. */
final class PbFx {

    private PbFx() {
    }

    static final Vector3f GOLD = new Vector3f(1.0f, 0.82f, 0.35f);
    static final Vector3f PALE = new Vector3f(0.82f, 0.93f, 1.0f);
    static final Vector3f STEEL = new Vector3f(0.72f, 0.76f, 0.82f);
    static final Vector3f RED = new Vector3f(0.9f, 0.15f, 0.12f);
    /**
     * Six tints running red, orange, yellow, green, blue, violet.
     */
    static final Vector3f[] RAINBOW = {
            new Vector3f(1.0f, 0.3f, 0.3f), new Vector3f(1.0f, 0.68f, 0.25f),
            new Vector3f(1.0f, 0.95f, 0.4f), new Vector3f(0.4f, 1.0f, 0.5f),
            new Vector3f(0.4f, 0.78f, 1.0f), new Vector3f(0.66f, 0.45f, 1.0f)
    };

    /** A Bifrost landing at {@code at}: the beam entity, its sky origin set from {@code yaw}. */
    static void landing(ServerLevel level, Vec3 at, float yaw) {
        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
        beam.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        // The true flag is what separates a landing from strike, which passes false and then calls
        // strikeOnly.
        beam.setup(BifrostBeamEntity.skyOrigin(yaw), true, null, level.dimension(),
                at.x, at.y, at.z);
        level.addFreshEntity(beam);
    }

    /** A Bifrost beam that only strikes. */
    static void strike(ServerLevel level, Vec3 at, float yaw) {
        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
        beam.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        beam.setup(BifrostBeamEntity.skyOrigin(yaw), false, null, level.dimension(),
                at.x, at.y, at.z);
        beam.strikeOnly();
        level.addFreshEntity(beam);
    }

    static void bolt(ServerLevel level, Vec3 at) {
        // create can return null, so the bolt is only placed when one was made.
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        if (lightning != null) {
            lightning.moveTo(at.x, at.y, at.z);
            // Visual-only lightning is drawn without setting fires or damaging entities.
            lightning.setVisualOnly(true);
            level.addFreshEntity(lightning);
        }
    }

    /** A ring of {@code n} particles of radius {@code r} around a point. */
    static void ring(ServerLevel level, Vec3 center, double r, ParticleOptions type,
                     int n, double up) {
        for (int i = 0; i < n; i++) {
            // Angles are evenly spaced: with n = 4, a runs 0, π/2, π, 3π/2, putting particles at
            // four points around the centre, lifted 0.1 above it.
            double a = i * Math.PI * 2.0 / n;
            // The offset arguments reuse cos and sin so they lean along each spoke, with up as the
            // vertical value.
            level.sendParticles(type, center.x + Math.cos(a) * r, center.y + 0.1,
                    center.z + Math.sin(a) * r, 1, Math.cos(a) * 0.05, up, Math.sin(a) * 0.05, 0.02);
        }
    }

    /** A line of particles between two points. */
    static void line(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions type, int n) {
        // The inclusive bound yields n + 1 particles covering both ends: n = 3 gives t of 0, 1/3,
        // 2/3 and 1. Expects n of at least 1, since i / n divides by n.
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.lerp(to, (double) i / n);
            level.sendParticles(type, p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0.0);
        }
    }

    /** Particles at a point, sent only to {@code p} and forced to show at long range. */
    static void far(ServerPlayer p, ParticleOptions type, Vec3 center, int n,
                    double spread, double speed) {
        // The true flag sends the particles beyond the usual range, and spread serves as the
        // offset on all three axes.
        p.serverLevel().sendParticles(p, type, true, center.x, center.y, center.z,
                n, spread, spread, spread, speed);
    }

    static DustParticleOptions dust(Vector3f color, float size) {
        return new DustParticleOptions(color, size);
    }

    static ParticleOptions spark() {
        return ParticleTypes.ELECTRIC_SPARK;
    }
}
