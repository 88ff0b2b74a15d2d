package com.melmelix.client;

import com.melmelix.gauntlet.GemType;
import com.melmelix.ronan.ShockwaveEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side shockwave blast effects: a ring of sparks and dust, a fan of sparks, a dust
 * cloud, a flash on large blasts, and a distance-faded screen shake.
 */
public final class PowerBlastFx {

    private PowerBlastFx() {}

    /** A screen-shake arrival held for up to this many ticks. */
    private static final int SHAKE_TICKS = 18;

    /** Pale tint for the bright dust. */
    private static final Vector3f WHITE = new Vector3f(1.0f, 0.85f, 1.0f);

    /** One arrival: where the blast is, its strength, reach and start time. */
    private record Kick(Vec3 at, float strength, float radius, long time) {}

    /**
     * Shared across all blasts; only touched from client rendering and particle code.
     */
    private static final List<Kick> KICKS = new ArrayList<>();

    public static void burst(ShockwaveEntity shockwave, float reach, float shake) {
        Level level = shockwave.level();
        Vec3 at = shockwave.position();

        // Register a screen shake, dropping expired ones first.
        if (shake > 0f) {
            // Expired arrivals are pruned only when a new shake arrives; shake() skips stale ones
            // on its own.
            KICKS.removeIf(k -> level.getGameTime() - k.time() > SHAKE_TICKS);
            // Caps pending shakes at 24, and extra arrivals beyond that are dropped.
            if (KICKS.size() < 24) {
                // Strength is capped at 1 and the full-strength radius is at least 4 blocks.
                KICKS.add(new Kick(at, Math.min(1f, shake), Math.max(4f, reach),
                        level.getGameTime()));
            }
        }

        // Only the RGB bits are compared, so alpha does not affect this match.
        boolean power = (shockwave.color() & 0x00FFFFFF) == 0xA642FF;

        int ringColour = StoneColours.blastRing(shockwave.color());
        Vector3f tint = new Vector3f(
                ((ringColour >> 16) & 0xFF) / 255f,
                ((ringColour >> 8) & 0xFF) / 255f,
                (ringColour & 0xFF) / 255f);
        DustParticleOptions dust = new DustParticleOptions(tint, 2.2f);
        float[] pale = power
                ? StoneColours.shift(GemType.POWER, new float[]{WHITE.x(), WHITE.y(), WHITE.z()})
                : new float[]{WHITE.x(), WHITE.y(), WHITE.z()};
        DustParticleOptions bright = new DustParticleOptions(
                new Vector3f(pale[0], pale[1], pale[2]), 1.4f);
        RandomSource random = shockwave.getRandom();
        // Particle speed grows with reach: reach 7 gives 0.5, clamped to 0.25..1.6.
        float speed = Mth.clamp(reach / 14f, 0.25f, 1.6f);

        // Expanding ring of end-rod sparks.
        int ring = LowPerf.particles(Math.min(64, 16 + (int) (reach * 3f)));
        for (int i = 0; i < ring; i++) {
            // Even spacing around the circle with up to 0.1 rad jitter keeps the ring from looking
            // gridded.
            double a = (Math.PI * 2 * i / ring) + random.nextDouble() * 0.10;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            level.addParticle(ParticleTypes.END_ROD,
                    at.x + dx * 0.6, at.y + 0.3, at.z + dz * 0.6,
                    dx * speed, 0.02, dz * speed);
            // Dust rim on every other step, slightly wider and lower.
            if (i % 2 == 0) {
                level.addParticle(dust,
                        at.x + dx * 0.8, at.y + 0.2, at.z + dz * 0.8,
                        dx * speed * 0.8, 0.05, dz * speed * 0.8);
            }
        }

        // Sparks streaming out in random directions, biased upwards.
        int sparks = LowPerf.particles(Math.min(48, 10 + (int) (reach * 2f)));
        for (int i = 0; i < sparks; i++) {
            double y = random.nextDouble() * Math.PI * 2;
            // Pitch runs from -0.3π·0.6 to 0.7π·0.6, so most sparks head upward.
            double p = (random.nextDouble() - 0.30) * Math.PI * 0.6;
            double dx = Math.cos(y) * Math.cos(p);
            double dy = Math.sin(p);
            double dz = Math.sin(y) * Math.cos(p);
            double v = speed * (0.6 + random.nextDouble() * 0.6);
            // Every third spark is electric, the rest are firework sparks.
            level.addParticle(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.FIREWORK,
                    at.x, at.y + 0.8, at.z, dx * v, dy * v + 0.10, dz * v);
        }

        // Dust cloud around the blast point, every fourth puff bright.
        int shards = LowPerf.particles(Math.min(40, 8 + (int) (reach * 1.5)));
        // Cloud half-width grows by 0.15 per block of reach from 0.6, capped at 4.
        double reach2 = Math.min(4.0, 0.6 + reach * 0.15);
        for (int i = 0; i < shards; i++) {
            level.addParticle(i % 4 == 0 ? bright : dust,
                    at.x + (random.nextDouble() - 0.5) * reach2 * 2,
                    at.y + 0.5 + random.nextDouble() * reach2,
                    at.z + (random.nextDouble() - 0.5) * reach2 * 2,
                    0, 0.04, 0);
        }

        // A brief flash on large blasts.
        if (reach >= 10f && !LowPerf.on()) {
            level.addParticle(ParticleTypes.FLASH, at.x, at.y + 1.0, at.z, 0, 0, 0);
        }
    }


    /**
     * Current screen-shake strength for a viewer at {@code eye}. Returns 0 when nothing
     * shakes or a different world is loaded.
     */
    public static float shake(Level level, Vec3 eye) {
        if (KICKS.isEmpty() || level == null) {
            return 0f;
        }
        // Only the world you stand in shakes — not a stale entry from another dimension.
        if (Minecraft.getInstance().level != level) {
            KICKS.clear();
            return 0f;
        }
        long now = level.getGameTime();

        float best = 0f;
        for (Kick k : KICKS) {
            long age = now - k.time();
            // Negative age can appear after the game time jumps backwards; such entries are
            // ignored.
            if (age < 0 || age > SHAKE_TICKS) {
                continue;
            }
            // The fade is squared below, so it falls off quickly: halfway through, strength is a
            // quarter.
            float fade = 1f - age / (float) SHAKE_TICKS;
            double d = eye.distanceTo(k.at());
            // Full strength inside the radius, fading with distance beyond it.
            float near = d <= k.radius() ? 1f
                    : (float) Math.max(0, 1.0 - (d - k.radius()) / (k.radius() * 3.0 + 16.0));
            // The strongest single shake wins; overlapping ones do not add up.
            float amount = k.strength() * near * fade * fade;
            if (amount > best) {
                best = amount;
            }
        }
        return best;
    }
}
