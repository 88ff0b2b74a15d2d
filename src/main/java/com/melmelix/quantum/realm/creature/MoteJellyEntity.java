package com.melmelix.quantum.realm.creature;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A drifting jelly of glowing motes. It floats on the air, bobbing and wandering slowly while its
 * bell swells and shrinks; struck, it blinks away to a spot nearby.
 */
public class MoteJellyEntity extends PathfinderMob {
    /** Entity event id for the blink pose; handled before the superclass. */
    public static final byte EV_BLINK = 100;

    // Blink FX state.
    public byte clientAction;
    /** Starts well in the past so the model sees no blink on spawn. */
    public int clientActionAt = -1000;

    /** The bell's size this tick and last, for the renderer to interpolate. */
    private float size = 1f, sizeO = 1f;
    /** The slow drift it is following; a new one is picked now and then. */
    private Vec3 drift = Vec3.ZERO;

    public MoteJellyEntity(EntityType<? extends MoteJellyEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.FLYING_SPEED, 0.1);
    }

    /** The bell's size between ticks: a slow swell around 1. */
    public float sizePhase(float partial) {
        return Mth.lerp(partial, sizeO, size);
    }

    @Override
    public void tick() {
        super.tick();
        sizeO = size;
        size = 1f + 0.08f * Mth.sin((tickCount + getId() * 13) * 0.04f);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) {
            // Now and then a mote drifts off the bell.
            if (random.nextInt(6) == 0) {
                level().addParticle(ParticleTypes.END_ROD, getRandomX(0.6), getY() + random.nextDouble() * 0.6,
                        getRandomZ(0.6), 0, -0.01, 0);
            }
            return;
        }
        // A new heading every few seconds; the bob rides on top of it.
        if (tickCount % 80 == 0 || drift == Vec3.ZERO) {
            double a = random.nextDouble() * Math.PI * 2;
            drift = new Vec3(Math.cos(a) * 0.03, (random.nextDouble() - 0.5) * 0.02, Math.sin(a) * 0.03);
        }
        double bob = Mth.sin((tickCount + getId()) * 0.09f) * 0.01;
        setDeltaMovement(getDeltaMovement().scale(0.8).add(drift.x, drift.y + bob, drift.z));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean did = super.hurt(source, amount);
        if (did && isAlive() && level() instanceof ServerLevel sl) {
            // Blink: the bell stretches and the jelly reappears up to 8 blocks away.
            sl.broadcastEntityEvent(this, EV_BLINK);
            double x = getX() + (random.nextDouble() - 0.5) * 16;
            double y = getY() + (random.nextDouble() - 0.5) * 6;
            double z = getZ() + (random.nextDouble() - 0.5) * 16;
            if (randomTeleport(x, y, z, false)) playSound(CreatureRegistry.JELLY_BLINK.get(), 0.8f, 1.0f);
        }
        return did;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EV_BLINK) {
            this.clientAction = id;
            this.clientActionAt = this.tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return CreatureRegistry.JELLY_HUM.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected float getSoundVolume() {
        return 0.4f;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }
}
