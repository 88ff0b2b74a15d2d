/*
 * Runs one crystal that a Malekith boss spawns through create and then steers each tick through
 * driftTo and setBeaming. Slot, beaming, merged and boss id are synced to clients; the client only
 * spins the crystal and sprays dust coloured by the kind of boss. On the server the crystal
 * ignores damage unless the boss has opened its beam, and it fades once the boss stops calling
 * driftTo for more than 60 ticks. When it dies it bursts and calls crystalBroken on the boss,
 * looked up again by entity id.
 */
package com.melmelix.chambers;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModEntities;
import com.melmelix.soulstone.forms.SoulMalekithEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aether-crystal: a floating crystal bound to a Malekith boss. It only takes damage while it is
 * beaming, fades away when the boss stops driving it, and reports to the boss when it breaks.
 * Merged crystals get extra health.
 */
public class AetherCrystalEntity extends Mob {
    /**
     * Base max health; a merged crystal reaches MERGED_HEALTH through a modifier that adds the
     * difference, 750 - 500 = 250.
     */
    public static final float HEALTH = 500.0f;
    public static final float MERGED_HEALTH = 750.0f;

    /**
     * These four values are synced so the client can read slot, beam state, merged flag and boss
     * id for rendering and particle colour.
     */
    private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.defineId(AetherCrystalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BEAMING = SynchedEntityData.defineId(AetherCrystalEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MERGED = SynchedEntityData.defineId(AetherCrystalEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the boss's runtime entity id rather than a UUID, so lookups only resolve while the
     * boss is loaded in the same level; -1 means none.
     */
    private static final EntityDataAccessor<Integer> BOSS = SynchedEntityData.defineId(AetherCrystalEntity.class, EntityDataSerializers.INT);

    /** Server-side: whether damage lands (beam open). */
    private boolean vulnerable;
    /**
     * Ticks since the boss last drove this crystal; only driftTo clears it, and tick fades the
     * crystal once it passes 60.
     */
    private int orphaned;

    public AetherCrystalEntity(EntityType<? extends AetherCrystalEntity> type, Level level) {
        super(type, level);
        // No gravity, no physics and no AI: the crystal moves only when driftTo sets its position.
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setNoAi(true);
        this.xpReward = 0; //no experience
    }

    /**
     * Builds a crystal but does not add it to the level; the caller must spawn it.
     */
    public static AetherCrystalEntity create(Level level, MalekithEntity owner, int slot, boolean merged, Vec3 pos) {
        AetherCrystalEntity crystal = new AetherCrystalEntity(ModEntities.AETHER_CRYSTAL.get(), level);
        crystal.entityData.set(SLOT, slot);
        crystal.entityData.set(MERGED, merged);
        crystal.entityData.set(BOSS, owner.getId());
        crystal.addTag("melmelix_malekith_minion");
        // The modifier is added before setHealth so the crystal starts full at 750, not 500.
        if (merged) {
            AttributeInstance inst = crystal.getAttribute(Attributes.MAX_HEALTH);
            if (inst != null) {
                inst.addOrReplacePermanentModifier(new AttributeModifier(
                        MelmeLixMod.id("merged_crystal"), MERGED_HEALTH - HEALTH, AttributeModifier.Operation.ADD_VALUE));
            }
        }
        crystal.setHealth(crystal.getMaxHealth());
        crystal.moveTo(pos.x, pos.y, pos.z, 0, 0);
        return crystal;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                //never knocked back.
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults for a crystal built without create: slot 0, not beaming, not merged, no boss.
        builder.define(SLOT, 0);
        builder.define(BEAMING, false);
        builder.define(MERGED, false);
        builder.define(BOSS, -1);
    }

    public int slot() {
        return entityData.get(SLOT);
    }

    public boolean merged() {
        return entityData.get(MERGED);
    }

    public boolean beaming() {
        return entityData.get(BEAMING);
    }

    public int bossId() {
        return entityData.get(BOSS);
    }

    /** Particle colour used when the boss is the soul form. */
    private static final Vector3f SOUL_ORANGE = new Vector3f(1.0f, 0.55f, 0.12f);

    /**
     * Resolves the boss by id on every call, so the colour falls back to red if the boss is
     * unloaded or gone.
     */
    private boolean soul() {
        return level().getEntity(bossId()) instanceof SoulMalekithEntity;
    }

    /** Toggles the beam; the crystal only takes damage while beaming. */
    public void setBeaming(boolean beaming) {
        this.entityData.set(BEAMING, beaming);
        // Vulnerability is a plain server field, not synced or saved, so only this method opens or
        // closes the crystal to damage.
        this.vulnerable = beaming;
    }

    /** Moves the crystal toward a point by at most {@code step} blocks and keeps it from fading. */
    public void driftTo(Vec3 pos, double step) {
        // Moves at most step blocks toward pos, e.g. 4 blocks away with step 0.5 scales delta by
        // 0.125 and moves 0.5 blocks.
        Vec3 delta = pos.subtract(position());
        double dist = delta.length();
        // Within 0.05 blocks it snaps onto the target, so dist is never tiny when it divides
        // below.
        if (dist < 0.05) {
            setPos(pos);
        } else {
            setPos(position().add(delta.scale(Math.min(step, dist) / dist)));
        }
        setDeltaMovement(Vec3.ZERO);
        // Each call is a heartbeat from the boss; skipping calls for over 60 ticks lets the
        // crystal fade.
        this.orphaned = 0;
    }

    /** How damaged this crystal is, 0..1. */
    public float broken() {
        // For example 250 health of 500 gives 0.5; hurt adds this to the break sound's pitch, so
        // it climbs from 0.6 toward 1.6 as the crystal cracks.
        return 1f - getHealth() / getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        //crystals turn, slowly.
        this.setYRot(this.getYRot() + 2f);
        // The client only draws dust, on about one tick in three, in a column about 1.6 blocks
        // wide and 3 tall.
        if (level().isClientSide) {
            if (random.nextInt(3) == 0) {
                level().addParticle(new DustParticleOptions(soul() ? SOUL_ORANGE : new Vector3f(0.85f, 0.06f, 0.10f), 1.2f),
                        getX() + (random.nextDouble() - 0.5) * 1.6,
                        getY() + random.nextDouble() * 3.0,
                        getZ() + (random.nextDouble() - 0.5) * 1.6,
                        0, 0.02, 0);
            }
            return;
        }
        // Pre-increment: on the 61st tick without a driftTo call the crystal fades.
        if (++orphaned > 60) { //not driven by the boss for this long
            fade();
        }
    }

    /** Nothing is holding this crystal: it scatters into particles and goes. */
    public void fade() {
        // Particles are sent only from the server; on the client fade just discards.
        if (level() instanceof ServerLevel server) {
            server.sendParticles(new DustParticleOptions(soul() ? SOUL_ORANGE : new Vector3f(0.85f, 0.06f, 0.10f), 2.0f),
                    getX(), getY() + 1.5, getZ(), 40, 0.6, 1.2, 0.6, 0.0);
        }
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        //damage that bypasses invulnerability always goes through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Runs before the client check, so damage from this tag reaches super.hurt on either
            // side.
            return super.hurt(source, amount);
        }
        if (level().isClientSide) {
            return false;
        }
        // A closed beam, or a hit from an entity that MalekithEntity.ally accepts, is refused with
        // a low amethyst sound and no damage.
        if (!vulnerable || (source.getEntity() != null && MalekithEntity.ally(source.getEntity()))) {
            //closed beam or the boss's own side: the hit glances off.
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 1.2f, 0.5f);
            return false;
        }
        this.invulnerableTime = 0; //a rapid run of blows must not glance off
        // Returns whether the base damage logic took the hit; only then does the crack sound play.
        boolean took = super.hurt(source, amount);
        if (took) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.HOSTILE, 1.5f, 0.6f + broken());
        }
        return took;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The boss is told only on the server and only if the id still resolves to a
        // MalekithEntity.
        if (level() instanceof ServerLevel server) {
            server.sendParticles(new DustParticleOptions(soul() ? SOUL_ORANGE : new Vector3f(1.0f, 0.10f, 0.12f), 3.0f),
                    getX(), getY() + 1.5, getZ(), 120, 1.0, 1.5, 1.0, 0.2);
            server.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3.0f, 0.4f);
            server.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_HURT, SoundSource.HOSTILE, 1.5f, 0.6f);
            var boss = server.getEntity(bossId());
            if (boss instanceof MalekithEntity malekith) {
                malekith.crystalBroken(this);
            }
        }
    }

    /** Never lingers as a corpse. */
    @Override
    protected void tickDeath() {
        // Removes the entity on the first death tick instead of running the normal death
        // animation.
        discard();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false; //drifting things do not fall.
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    /**
     * Never written to disk, so a reload does not bring back crystals whose boss id would then be
     * stale.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GLASS_BREAK;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
}
