/*
 * A particle emitter entity that draws on clients only: the server spawns it and sets its kind,
 * size and variant through synced data, and each client tick uses the kind to choose particles and
 * sounds. Physics, gravity, damage, picking and pushing are all switched off, so the prop only
 * shows effects. Which players receive the entity at all is decided per player by
 * broadcastToPlayer, using the owner and filter fields. Smoke props get a much larger culling box
 * and render distance so they stay visible as landmarks.
 */
package com.melmelix.siege;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * An entity-based Chapter 7 set piece: one generic, client-ticked particle emitter whose look is
 * chosen by its synced kind, size and variant.
 */
public class SiegePropEntity extends Entity {

    /**
     * Values stored in KIND; PAD and LAB_WRECK have no branch in tick, so they reach the default
     * case and emit nothing.
     */
    public static final int SMOKE = 0, SCORCH = 1, SPARKS = 2, REPAIR = 3,
            SHAFT = 4, LAB_WRECK = 5, PAD = 6, FIRE = 7, CORDON = 8;

    /**
     * The synced fields start at the defaults set in defineSynchedData: SMOKE, size 1 and variant
     * 0.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SiegePropEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(SiegePropEntity.class, EntityDataSerializers.FLOAT);
    // variant: REPAIR uses it as the phase offset of its ring (synced)
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(SiegePropEntity.class, EntityDataSerializers.INT);

    /** The visibility filter passed to {@link SiegeQuest#sees} ({@code 0}: always shown). */
    public int filter = 0;
    /** The one player this prop is private to ({@code null}: everyone). */
    public UUID owner;

    public SiegePropEntity(EntityType<? extends SiegePropEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the prop fixed where it was placed, and noCulling keeps
        // it drawn when it is off screen.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, SMOKE);
        builder.define(SIZE, 1f);
        builder.define(VARIANT, 0);
    }

    /**
     * Returns this so a spawn can be chained. Values set on the server are synced to tracking
     * clients, where tick reads them.
     */
    public SiegePropEntity set(int kind, float size, int variant) {
        this.entityData.set(KIND, kind);
        this.entityData.set(SIZE, size);
        this.entityData.set(VARIANT, variant);
        return this;
    }

    public int kind() { return this.entityData.get(KIND); }

    public float size() { return this.entityData.get(SIZE); }

    public int variant() { return this.entityData.get(VARIANT); }

    public void variant(int v) { this.entityData.set(VARIANT, v); }

    @Override
    public void tick() {
        super.tick();
        // The server does no visual work; every particle and sound below is client-local.
        if (!this.level().isClientSide()) {
            return;
        }
        RandomSource rng = this.random;
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        float size = size();
        Level level = this.level();
        switch (kind()) {
            case SMOKE -> {
                // A tall signal-smoke column; larger columns emit more often and drop lava embers.
                if (this.tickCount % (size > 2 ? 2 : 4) == 0) {
                    double spread = 0.6 + size * 0.5;
                    level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true,
                            x + (rng.nextDouble() - 0.5) * spread,
                            y + 0.5,
                            z + (rng.nextDouble() - 0.5) * spread,
                            (rng.nextDouble() - 0.5) * 0.01,
                            0.06 + size * 0.012,
                            (rng.nextDouble() - 0.5) * 0.01);
                }
                if (size > 2 && this.tickCount % 9 == 0) {
                    level.addParticle(ParticleTypes.LAVA, x, y + 0.3, z, 0, 0, 0);
                }
            }
            case SCORCH -> {
                // Scorched ground: stray small flames and a wisp of smoke.
                if (rng.nextInt(14) == 0) {
                    level.addParticle(ParticleTypes.SMALL_FLAME,
                            x + (rng.nextDouble() - 0.5) * size * 2.0,
                            y + 0.95,
                            z + (rng.nextDouble() - 0.5) * size * 2.0,
                            0, 0.01, 0);
                }
                if (rng.nextInt(20) == 0) {
                    level.addParticle(ParticleTypes.SMOKE, x, y + 1.0, z, 0, 0.03, 0);
                }
            }
            case FIRE -> {
                // An open fire: flames, rising smoke and an occasional crackle.
                for (int i = 0; i < 2; i++) {
                    level.addParticle(ParticleTypes.FLAME,
                            x + (rng.nextDouble() - 0.5) * size * 1.4,
                            y + rng.nextDouble() * 0.6,
                            z + (rng.nextDouble() - 0.5) * size * 1.4,
                            0, 0.03 + rng.nextDouble() * 0.03, 0);
                }
                if (this.tickCount % 3 == 0) {
                    level.addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE, true,
                            x, y + 1.2, z, (rng.nextDouble() - 0.5) * 0.02, 0.08,
                            (rng.nextDouble() - 0.5) * 0.02);
                }
                // The crackle plays once every 40 ticks, with its pitch varied between 0.8 and
                // 1.1.
                if (this.tickCount % 40 == 0) {
                    level.playLocalSound(x, y, z, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
                            0.8f, 0.8f + rng.nextFloat() * 0.3f, false);
                }
            }
            case SPARKS -> {
                // Periodic and random bursts of sparks with a fizzle.
                if (this.tickCount % 30 == 0 || rng.nextInt(70) == 0) {
                    // The bound draws a new random number on each pass, so a burst always holds at
                    // least 6 sparks and at most 11.
                    for (int i = 0; i < 6 + rng.nextInt(6); i++) {
                        level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z,
                                (rng.nextDouble() - 0.5) * 0.4, rng.nextDouble() * 0.2,
                                (rng.nextDouble() - 0.5) * 0.4);
                    }
                    level.addParticle(ParticleTypes.LAVA, x, y, z, 0, 0, 0);
                    level.playLocalSound(x, y, z, SoundEvents.REDSTONE_TORCH_BURNOUT,
                            SoundSource.BLOCKS, 0.25f, 1.6f + rng.nextFloat() * 0.3f, false);
                }
            }
            case REPAIR -> {
                // A quiet rotating ring of sparks below the prop.
                if (rng.nextInt(3) == 0) {
                    // The angle grows by 0.05 radians per tick, so one turn takes about 126 ticks.
                    // The variant adds a radian offset so that separate REPAIR props circle out of
                    // step.
                    double a = this.tickCount * 0.05 + variant();
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            x + Math.cos(a) * 0.6, y - 0.6, z + Math.sin(a) * 0.6,
                            (rng.nextDouble() - 0.5) * 0.1, -0.05, (rng.nextDouble() - 0.5) * 0.1);
                }
            }
            case SHAFT -> {
                // A slow column of rising light motes.
                if (rng.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.END_ROD,
                            x + (rng.nextDouble() - 0.5) * 1.6,
                            y + rng.nextDouble() * 3.0,
                            z + (rng.nextDouble() - 0.5) * 1.6,
                            0, 0.02 + rng.nextDouble() * 0.02, 0);
                }
            }
            case CORDON -> {
                // The wall: shimmer along a chord in the cordon's facing.
                if (rng.nextInt(4) == 0) {
                    // Yaw is converted to radians, and t runs from minus size to plus size. The
                    // motes therefore fall on a segment of length 2 times size through the prop,
                    // along the facing. At yaw 0 the segment lies along the x axis.
                    float a = this.getYRot() * Mth.DEG_TO_RAD;
                    double t = (rng.nextDouble() - 0.5) * 2 * size;
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, x + Math.cos(a) * t,
                            y + rng.nextDouble() * 2.5, z + Math.sin(a) * t, 0, 0.01, 0);
                }
            }
            default -> {
            }
        }
    }

    /**
     * This check runs on the server for each player. Filter 0 reaches the default case of
     * SiegeQuest.sees and passes, so an unowned prop with filter 0 is sent to everyone.
     */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Only the owner (if any) sees the prop, and only while the quest filter allows it.
        return (this.owner == null || this.owner.equals(player.getUUID()))
                && SiegeQuest.sees(player, this.filter);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Smoke widens the box by 60 blocks and every other kind by 12, so emitters are still
        // drawn when their own small box is off screen.
        return this.getBoundingBox().inflate(this.kind() == SMOKE ? 60 : 12);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Smoke columns are landmarks and render from much farther away.
        double limit = this.kind() == SMOKE ? 420 : 160;
        // The distance argument is already squared, so it is compared with the limit squared.
        // Smoke stays visible up to 420 blocks (176400) and other kinds up to 160 blocks (25600).
        return distance < limit * limit;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
