/*
 * Drives a flying boss that does one action per fight call, in priority order. First comes a
 * knockback palm when the target is within 3.5 blocks and the palm is off cooldown. Next is a wave
 * of three clones when due, when none of his clones is alive and when he sees the target.
 * Otherwise he fires a gold bolt on its own timer. The clones list links fight to remove, which
 * discards the tracked clones when he is removed on the server.
 */
package com.melmelix.westview;

import com.melmelix.bossfight.BossFights;
import com.melmelix.registry.ModEntities;
import com.melmelix.sanctum.SorcererClone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class UndeadSorcererEntity extends UndeadEntity {

    public static final int GOLD = 0xFFB030;
    /**
     * Starts at 0, so the first palm can happen at once.
     */
    private int nextPalm;
    private int nextClones = 160;
    private int nextBolt = 40;
    /**
     * Tracks each wave's clones, so a new wave waits until all are dead.
     */
    private final List<SorcererClone> clones = new ArrayList<>();

    public UndeadSorcererEntity(EntityType<? extends UndeadSorcererEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.GREEN);
    }

    public static AttributeSupplier.Builder attributes() {
        return undead(7, 0.41, 9);
    }

    @Override protected boolean flies() { return true; }
    @Override protected double keepAway() { return 7; }
    @Override protected double hoverHeight() { return 2.5; }

    @Override
    protected void fight(Player target) {
        double d = distanceTo(target);
        // Palming ends the call, so there are no clones or bolt that tick. The palm cooldown is a
        // fixed 40 ticks.
        if (d < 3.5 && tickCount >= nextPalm) {
            nextPalm = tickCount + 40;
            palm(target, 5f);
            return;
        }
        // Dead clones are pruned first so that the wave check sees only living ones.
        clones.removeIf(c -> !c.isAlive());
        if (tickCount >= nextClones && clones.isEmpty() && hasLineOfSight(target)) {
            // The next wave comes 420 to 499 ticks later.
            nextClones = tickCount + 420 + random.nextInt(80);
            for (int i = 0; i < 3; i++) {
                SorcererClone clone = new SorcererClone(ModEntities.SORCERER_CLONE.get(), level());
                clone.look((byte) 1);
                // Angles 0, 2π/3 and 4π/3 place the three clones 120 degrees apart around the
                // target.
                clone.circle(target, i * (float) (Math.PI * 2) / 3, false);
                // Each clone gets a quarter of his max health.
                clone.durable(getMaxHealth() * 0.25f);
                level().addFreshEntity(clone);
                clones.add(clone);
                // Register the clone as a minion of the running fight.
                var fight = BossFights.of(this);
                if (fight != null) fight.minion(clone);
            }
            cast(14);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                    SoundSource.HOSTILE, 2f, 0.6f);
            return;
        }
        if (tickCount >= nextBolt && hasLineOfSight(target)) {
            // Bolts come every 34 to 53 ticks, reached only when neither a palm nor a clone wave
            // ran.
            nextBolt = tickCount + 34 + random.nextInt(20);
            cast(10);
            bolt(target, GOLD, 0.4f, 9, 0.9);
        }
    }

    /** Palms an approaching melee player away. */
    private void palm(LivingEntity target, float damage) {
        swing(InteractionHand.MAIN_HAND);
        // Knockback follows only a hit reported by strike.
        if (!strike(target, damage)) return;
        net.minecraft.world.phys.Vec3 away = target.position().subtract(position()).multiply(1, 0, 1);
        // Falls back to +x when the target is directly above or below.
        away = away.lengthSqr() < 1e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : away.normalize();
        // Replaces the target's velocity with a 1.7 horizontal push and 0.5 upward.
        target.setDeltaMovement(away.x * 1.7, 0.5, away.z * 1.7);
        target.hurtMarked = true;
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0.75f, 0.6f, 0.25f), 1.4f),
                    target.getX(), target.getY() + 1, target.getZ(), 20, 0.4, 0.5, 0.4, 0.05);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clone cleanup runs only on the server, before his own removal, so the tracked clones go
        // with him.
        if (!level().isClientSide) {
            for (SorcererClone c : clones) c.discard();
            clones.clear();
        }
        super.remove(reason);
    }
}
