package com.melmelix.westview;

import com.melmelix.bossfight.Slayable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The Mind stone at the centre of the Vision fight: a still, weightless mob with 450 health.
 * Only players, or damage that bypasses invulnerability, can hurt it; during the vision's third
 * stage a blow is handed to the vision instead (see {@link #hurt}). Slaying it slays a nearby
 * vision. It is never saved, drops nothing and vanishes at once on death.
 */
public class MindStoneCore extends Mob implements Slayable {

    public static final float HEALTH = 450.0F;

    /** The vision this stone belongs to. */
    private VisionEntity owner;

    public MindStoneCore(EntityType<? extends MindStoneCore> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        this.noPhysics = true;
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** Ties the stone to its vision. */
    void bind(VisionEntity vision) { this.owner = vision; }

    /**
     * Only a player's blow (or damage bypassing invulnerability) counts. While the bound vision is
     * alive and in its third stage, the blow is passed to {@link VisionEntity#stoneStruck} instead
     * of hurting the stone; otherwise the stone takes the damage itself. Damage that bypasses
     * invulnerability always hits the stone.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Player-caused or invulnerability-bypassing damage only; all else is ignored, including
        // from mobs and the environment.
        boolean byPlayer = source.getEntity() instanceof Player || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (!byPlayer || isRemoved()) return false;
        boolean force = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        VisionEntity v = owner;
        // The vision takes the blow only when it exists, is alive and is in its third stage, and
        // the damage doesn't bypass invulnerability.
        if (force || v == null || !v.thirdStage() || !v.isAlive()) {
            // The stone itself is hit: gold dust and an amethyst chime.
            boolean hit = super.hurt(source, amount);
            if (hit && level() instanceof ServerLevel server) {
                server.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.2F), 1.6F),
                        getX(), getY() + 0.4, getZ(), 14, 0.3, 0.3, 0.3, 0.0);
                server.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.4, getZ(), 6, 0.2, 0.2, 0.2, 0.15);
                server.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                        SoundSource.HOSTILE, 2.0F, 0.6F);
            }
            return hit;
        }
        // Third stage: the blow goes to the vision, shown in the vision's glow colour.
        boolean hit = v.stoneStruck(source, amount);
        if (hit && level() instanceof ServerLevel server) {
            // The glow colour is read as an array of at least three floats: red, green, blue.
            float[] c = v.glow();
            server.sendParticles(new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), 1.6F),
                    getX(), getY() + 0.4, getZ(), 14, 0.3, 0.3, 0.3, 0.0);
            server.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.4, getZ(), 6, 0.2, 0.2, 0.2, 0.15);
            server.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.HOSTILE, 2.0F, 0.8F);
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!(level() instanceof ServerLevel server)) return;
        // Shatter: flash, gold dust, breaking glass, a beacon powering down.
        server.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        server.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.2F), 3.0F),
                getX(), getY(), getZ(), 80, 1.0, 1.0, 1.0, 0.0);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 3.0F, 0.5F);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 3.0F, 0.6F);
    }

    @Override
    public boolean slay() {
        // Slaying the stone slays the first vision nearby that lets itself be slain.
        if (!(level() instanceof ServerLevel server)) return false;
        // Only visions within 40 blocks count; the loop stops at the first one whose slay()
        // succeeds.
        for (VisionEntity v : server.getEntitiesOfClass(VisionEntity.class,
                getBoundingBox().inflate(40.0))) {
            if (v.slay()) return true;
        }
        return false;
    }

    @Override
    protected void tickDeath() {
        // Removed on the first death tick instead of playing out the usual death animation.
        if (!level().isClientSide && !isRemoved()) this.remove(Entity.RemovalReason.KILLED);
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) { }

    // Never saved and drops nothing.
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    /**
     * Rendered only within 160 blocks; distance is already squared.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 160.0 * 160.0; }
}
