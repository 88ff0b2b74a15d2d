/*
 * A single projectile entity whose synced kind value picks its gravity, its damage type, its trail
 * and its impact effects. On the server, fire builds, configures and spawns a shot, and at works
 * out a led, adjusted direction before handing off to fire. When a shot hits something, the server
 * applies the damage, then burst plays particles and a sound, then the shot is discarded.
 * Meanwhile tick draws the trail on clients and removes stray shots on the server. Shots are never
 * written to save data.
 */
package com.melmelix.mischief.loki;

import com.melmelix.pointbreak.jotun.JotunRegistry;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Loki's projectiles — three kinds off one entity, told apart by a
 * synced kind: the slowly dropping DAGGER, the floating magic BOLT
 * and the blue SPECTRAL shard. Each kind has its own gravity, trail,
 * burst and sound.
 */
public class LokiShotEntity extends ThrowableItemProjectile {
    /**
     * Values stored in KIND. Any value other than BOLT or SPECTRAL falls into the dagger branches
     * everywhere: slow gravity, projectile damage, green dust and the trident sound.
     */
    public static final int DAGGER = 0;
    public static final int BOLT = 1;
    public static final int SPECTRAL = 2;

    /**
     * Synced so that clients can pick the trail colour. It defaults to DAGGER and is set only in
     * fire.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(LokiShotEntity.class, EntityDataSerializers.INT);

    static final Vector3f GREEN = new Vector3f(0.30f, 0.95f, 0.42f);
    static final Vector3f BLUE = new Vector3f(0.35f, 0.65f, 1.0f);

    /**
     * Server-only and not synced. Shots created without fire keep this default of 5.
     */
    private float damage = 5.0f;

    public LokiShotEntity(EntityType<? extends LokiShotEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return JotunRegistry.DAGGER.get();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, DAGGER);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    @Override
    protected double getDefaultGravity() {
        // Reads the synced kind on each call, so a kind set after construction still applies.
        int k = kind();
        // The bolt floats; the spectral falls fastest; daggers drop slowly.
        return k == BOLT ? 0.0 : (k == SPECTRAL ? 0.03 : 0.006);
    }

    /** Server-side: fire from {@code from} along {@code dir}. */
    public static LokiShotEntity fire(LivingEntity owner, int kind, Vec3 from, Vec3 dir,
                                      float speed, float damage, float inaccuracy) {
        LokiShotEntity e = new LokiShotEntity(LokiRegistry.SHOT.get(), owner.level());
        // The kind is set before the shot is spawned, so the entity enters the level already
        // carrying it.
        e.entityData.set(KIND, kind);
        // The item drives the sprite.
        e.setItem(new ItemStack(JotunRegistry.DAGGER.get()));
        e.setOwner(owner);
        e.damage = damage;
        e.setPos(from.x, from.y, from.z);
        // shoot normalises the direction and scales it by speed, adding random spread from
        // inaccuracy, so dir may have any length.
        e.shoot(dir.x, dir.y, dir.z, speed, inaccuracy);
        owner.level().addFreshEntity(e);
        return e;
    }

    /**
     * Aim at a target: lead the motion, compensate a little with height
     * for the daggers' drop, optionally fan the throw {@code spreadDeg}
     * degrees about the vertical.
     */
    public static LokiShotEntity at(LivingEntity owner, int kind, Vec3 from, LivingEntity target,
                                    float speed, float damage, float spreadDeg) {
        // Aims at 55% of the target's height.
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // Estimated flight time in ticks, assuming straight travel at speed. For example, 12
        // blocks at speed 1.5 gives t = 8.
        double t = aim.distanceTo(from) / speed;
        // Leads by 70% of the target's horizontal motion over t; vertical motion is ignored. At
        // 0.2 blocks per tick in x and t = 8, the aim shifts 1.12 blocks.
        aim = aim.add(target.getDeltaMovement().multiply(t * 0.7, 0, t * 0.7));
        Vec3 d = aim.subtract(from);
        // The constant 0.003 is half the dagger gravity of 0.006, which matches a drop of ½·g·t².
        // At t = 8 this raises the aim by 0.192 blocks.
        if (kind == DAGGER) d = d.add(0, 0.003 * t * t, 0); // eye for the drop
        if (spreadDeg != 0.0f) {
            double a = Math.toRadians(spreadDeg);
            double c = Math.cos(a), s = Math.sin(a);
            // Rotates the horizontal part about the vertical axis and keeps y. At 90°, (x, z) =
            // (1, 0) becomes (0, 1).
            d = new Vec3(d.x * c - d.z * s, d.y, d.x * s + d.z * c);
        }
        // The spread here is fixed at 0.4, whatever the caller passes.
        return fire(owner, kind, from, d, speed, damage, 0.4f);
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // Other shots and entities accepted by LokiBossEntity.allied are skipped. Spectator and
        // creative players are skipped, as is anything not living.
        if (!super.canHitEntity(e)) return false;
        if (e instanceof LokiShotEntity || LokiBossEntity.allied(e)) return false;
        if (e instanceof Player p) return !p.isSpectator() && !p.isCreative();
        return e instanceof LivingEntity;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Clients stop after the base handling; damage, effects and removal happen only on the
        // server.
        if (level().isClientSide) return;
        if (hit.getEntity() instanceof LivingEntity t) {
            Entity owner = getOwner();
            if (kind() == BOLT) {
                t.hurt(damageSources().indirectMagic(this, owner), damage);
                Vec3 v = getDeltaMovement().normalize();
                // knockback pushes away from the given x and z, so the negated heading shoves the
                // target along the bolt's path.
                t.knockback(0.35, -v.x, -v.z); // the bolt shoves
            } else {
                // The attacker is passed only when the owner is living; otherwise it is null.
                t.hurt(damageSources().mobProjectile(this,
                        owner instanceof LivingEntity l ? l : null), damage);
            }
        }
        // Runs even when the hit entity is not living, so every entity hit ends the shot.
        burst();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (!level().isClientSide) {
            burst();
            discard();
        }
    }

    private void burst() {
        // On clients this returns at once; the server sends the particles out to clients instead.
        if (!(this.level() instanceof ServerLevel level)) return;
        int k = kind();
        if (k == BOLT) {
            level.sendParticles(new DustParticleOptions(GREEN, 1.4f), getX(), getY(), getZ(),
                    12, 0.2, 0.2, 0.2, 0.04);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 4, 0.1, 0.1, 0.1, 0.05);
        } else {
            level.sendParticles(new DustParticleOptions(k == SPECTRAL ? BLUE : GREEN, 0.9f),
                    getX(), getY(), getZ(), 10, 0.15, 0.15, 0.15, 0.02);
            if (k == SPECTRAL) {
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()),
                        getX(), getY(), getZ(), 8, 0.2, 0.1, 0.2, 0.1);
            }
        }
        // With no excluded player, everyone nearby hears it. The bolt plays at pitch 0.6, the
        // others between 1.5 and 1.8, and the spectral shard is quieter at 0.45.
        level.playSound(null, getX(), getY(), getZ(),
                k == BOLT ? SoundEvents.AMETHYST_BLOCK_CHIME
                        : (k == SPECTRAL ? SoundEvents.GLASS_BREAK : SoundEvents.TRIDENT_HIT),
                SoundSource.HOSTILE, k == SPECTRAL ? 0.45f : 0.6f,
                k == BOLT ? 0.6f : 1.5f + random.nextFloat() * 0.3f);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // The trail appears only once tickCount exceeds 1.
            if (this.tickCount > 1) {
                int k = kind();
                if (k == BOLT) {
                    level().addParticle(new DustParticleOptions(GREEN, 1.1f),
                            getX(), getY(), getZ(), 0, 0, 0);
                    // END_ROD sparks are added only on even ticks, half as often as the dust.
                    if (this.tickCount % 2 == 0) {
                        level().addParticle(ParticleTypes.END_ROD,
                                getX(), getY(), getZ(), 0, 0, 0);
                    }
                } else {
                    // Dagger trail: green; spectral: powder blue.
                    level().addParticle(new DustParticleOptions(
                            k == SPECTRAL ? BLUE : GREEN, 0.6f),
                            getX(), getY(), getZ(), 0, 0, 0);
                }
            }
        } else if (this.tickCount > 100) {
            // On the server, a shot that hits nothing is removed after 100 ticks, which is 5
            // seconds at 20 ticks per second.
            discard();
        }
    }

    @Override
    public boolean isNoGravity() {
        return kind() == BOLT; // the bolt glides; gravity otherwise
    }

    @Override
    public boolean shouldBeSaved() {
        // Shots are never saved, so any still in flight are lost when their chunk unloads.
        return false;
    }
}
