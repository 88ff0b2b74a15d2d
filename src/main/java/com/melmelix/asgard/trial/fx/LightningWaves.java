package com.melmelix.asgard.trial.fx;

import com.melmelix.asgard.trial.TrialNetwork;
import com.melmelix.bossfight.BossFights;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An expanding ring of lightning that rolls outward across the floor,
 * hitting and launching anything it reaches. Several waves can be cast
 * {@link #GAP} ticks apart. Collision is done server-side; clients get a
 * matching {@link TrialNetwork.Fx} ground ring.
 */
public final class LightningWaves {
    /** Blocks per tick the ring grows. */
    public static final double SPEED = 0.75;
    /**
     * Half-width of the ring's hit band: a target counts when its horizontal distance lies within
     * BAND of the current radius.
     */
    public static final double BAND = 1.3;
    /** Max rise above the cast point a wave still catches. */
    public static final double CLEAR = 1.1;
    /**
     * Ticks between successive waves of one slam.
     */
    public static final int GAP = 16;

    /**
     * One scheduled wave. The hit set holds entity ids, so each entity is struck at most once per
     * wave even while it stays inside the band.
     */
    private static final class Wave {
        final Vec3 at;
        final double reach;
        final int startAt;
        final float damage;
        final Set<Integer> hit = new HashSet<>();

        Wave(Vec3 at, double reach, int startAt, float damage) {
            this.at = at;
            this.reach = reach;
            this.startAt = startAt;
            this.damage = damage;
        }
    }

    private final LivingEntity owner;
    private final Predicate<LivingEntity> foe;
    private final List<Wave> waves = new ArrayList<>();
    private int tickCount;

    public LightningWaves(LivingEntity owner, Predicate<LivingEntity> foe) {
        this.owner = owner;
        this.foe = foe;
    }

    /**
     * Cast {@code n} waves from {@code at} out to {@code reach} blocks,
     * {@link #GAP} ticks apart, and send the matching ground ring to
     * clients (one {@link TrialNetwork.Fx} with the wave count in the
     * color's top byte).
     */
    public void slam(ServerLevel level, Vec3 at, int n, double reach, float damage, int color) {
        for (int i = 0; i < n; i++) {
            int start = tickCount + i * GAP;
            waves.add(new Wave(at, reach, start, damage));
        }
        // Client ring lifetime covers the last wave reaching full reach plus slack. Example: reach
        // 12, n 3 gives 16 + 48 + 2 = 66 ticks.
        int ticks = (int) (reach / SPEED) + n * GAP + 2;
        TrialNetwork.fxNear(level, new TrialNetwork.Fx(
                13, at.x, at.y + 0.1, at.z, ticks,
                (float) reach, (float) SPEED, color | (n << 24)), at.x, at.z);
    }

    public boolean active() {
        return !waves.isEmpty();
    }

    public void tick(ServerLevel level) {
        // The clock advances even with no waves, so later slams schedule against a live tick
        // count.
        tickCount++;
        if (waves.isEmpty()) {
            return;
        }
        for (int i = 0; i < waves.size(); i++) {
            Wave w = waves.get(i);
            // Negative age means this wave is still waiting out its GAP delay.
            int age = tickCount - w.startAt;
            if (age < 0) {
                continue;
            }
            double r = age * SPEED;
            // A wave is kept until the band has fully passed reach, so targets at the rim can
            // still be caught.
            if (r > w.reach + BAND) {
                // Decrementing i after removal keeps the next wave from being skipped.
                waves.remove(i--);
                continue;
            }
            // Hum every 5 ticks, with pitch rising from 0.4 to 0.7 as the ring nears reach.
            if (age % 5 == 0) {
                level.playSound(null, w.at.x, w.at.y, w.at.z,
                        SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.HOSTILE,
                        2.0F, 0.4F + (float) (r / w.reach) * 0.3F);
            }
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(w.at, w.at).inflate(r + BAND, 3.0, r + BAND), foe)) {
                if (w.hit.contains(v.getId())) {
                    continue;
                }
                double d = Math.hypot(v.getX() - w.at.x, v.getZ() - w.at.z);
                // Targets outside the band or higher than CLEAR above the cast point are skipped.
                // Those below it are not excluded here.
                if (Math.abs(d - r) > BAND || v.getY() > w.at.y + CLEAR) {
                    continue;
                }
                w.hit.add(v.getId());
                v.hurt(level.damageSources().lightningBolt(),
                        w.damage * BossFights.offense(BossFights.of(owner), owner, v));
                v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 2));
                // A target at the center has no usable outward direction, so it is pushed straight
                // up instead of normalizing a near-zero vector.
                Vec3 away = d < 0.3 ? new Vec3(0, 1, 0)
                        : new Vec3(v.getX() - w.at.x, 0, v.getZ() - w.at.z).normalize();
                v.push(away.x * 0.5, 0.6, away.z * 0.5);
                // Marks the velocity change so it is sent to the client.
                v.hurtMarked = true;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        v.getX(), v.getY() + 1.0, v.getZ(), 16, 0.4, 0.7, 0.4, 0.12);
                level.playSound(null, v.getX(), v.getY(), v.getZ(),
                        SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.5F, 1.4F);
            }
        }
    }
}
