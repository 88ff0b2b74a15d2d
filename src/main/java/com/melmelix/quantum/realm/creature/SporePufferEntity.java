/*
 * A hostile mob that chases players in melee. On the server, aiStep adds two extras: random hops
 * while it walks on the ground, and a periodic spore puff. The puff counter drops each tick and is
 * only reset when a puff fires, so once the cooldown has run out the puff goes off on the first
 * tick a target stands within reach. The puff poisons and dizzies every living entity nearby
 * except other puffers.
 */
package com.melmelix.quantum.realm.creature;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A squat fungus of the spore meadows that hops after whoever comes close and, near enough, puffs
 * a cloud of spores that poisons and dizzies everyone around it.
 */
public class SporePufferEntity extends Monster {

    /** Ticks between puffs. */
    private static final int PUFF_EVERY = 80;
    /** Reach of a puff, in blocks. */
    private static final double PUFF_REACH = 3.5;

    /**
     * Starts full, so a freshly spawned puffer waits PUFF_EVERY ticks before it can puff; below
     * zero it simply keeps waiting for a close target.
     */
    private int puff = PUFF_EVERY;

    public SporePufferEntity(EntityType<? extends SporePufferEntity> type, Level level) {
        super(type, level);
        this.xpReward = 4;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // False means it does not keep chasing a target it can no longer see.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, false));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // True makes it only pick players it can see.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The pattern binds the server level needed for particles and the entity search; client
        // copies stop here.
        if (!(level() instanceof ServerLevel sl)) return;
        // Hops while it walks.
        if (onGround() && getDeltaMovement().horizontalDistanceSqr() > 1.0E-4 && random.nextInt(10) == 0) {
            jumpFromGround();
        }
        if (--puff > 0) return;
        LivingEntity target = getTarget();
        // Squares are compared to avoid a square root: 3.5 × 3.5 = 12.25.
        if (target == null || distanceToSqr(target) > PUFF_REACH * PUFF_REACH) return;
        puff = PUFF_EVERY;
        sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.6, getZ(), 40, 1.2, 0.6, 1.2, 0.02);
        playSound(SoundEvents.PUFFER_FISH_BLOW_UP, 1.0f, 0.7f);
        // The search area is the puffer's box grown by 3.5 on each side, so entities near its
        // corners can be hit a little beyond PUFF_REACH from the centre.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(PUFF_REACH))) {
            if (e == this || e instanceof SporePufferEntity) continue;
            // Amplifier 0 is the lowest level; poison lasts 80 ticks and nausea 120, both credited
            // to this puffer.
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0), this);
            e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0), this);
        }
    }
}
