/*
 * A physics-free, gravity-free entity carrying three synced floats that the server writes through
 * size and setStrain and the client reads for its shimmer effect and its culling box. The server
 * tick increments keepAlive and discards the entity once it passes 5. Nothing in this class resets
 * the counter, so unless other code resets it, the entity lasts six server ticks. The entity is
 * never saved, and it removes itself if it is ever loaded, so it cannot outlive a session.
 */
package com.melmelix.ability.stone.space;

import com.melmelix.ability.stone.space.client.SpaceFx;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Invisible carrier for the space cage, with synced {@link #width()},
 * {@link #height()} and {@link #strain()}.
 *
 * <p>A non-saved entity that self-expires: on the server it discards itself once
 * its keep-alive counter runs past a few ticks.
 */
public class SpaceCageEntity extends Entity {

    /**
     * The accessors must be defined against this class so their ids line up with the entries
     * registered in defineSynchedData.
     */
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(SpaceCageEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(SpaceCageEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> STRAIN =
            SynchedEntityData.defineId(SpaceCageEntity.class, EntityDataSerializers.FLOAT);

    /** Server ticks counted toward self-expiry. */
    int keepAlive;

    public SpaceCageEntity(EntityType<? extends SpaceCageEntity> type, Level level) {
        super(type, level);
        // noPhysics lets it sit inside blocks and entities without being pushed out or colliding.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Both values sync to clients and also set the extent of getBoundingBoxForCulling.
     */
    public void size(float width, float height) {
        this.entityData.set(WIDTH, width);
        this.entityData.set(HEIGHT, height);
    }

    public float width() {
        return this.entityData.get(WIDTH);
    }

    public float height() {
        return this.entityData.get(HEIGHT);
    }

    public float strain() {
        return this.entityData.get(STRAIN);
    }

    void setStrain(float strain) {
        this.entityData.set(STRAIN, strain);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults apply until size is called: 2 wide, 3 tall, with strain 0 until setStrain.
        builder.define(WIDTH, 2.0F);
        builder.define(HEIGHT, 3.0F);
        builder.define(STRAIN, 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // Client: shimmer effect every fourth tick.
            if (this.tickCount % 4 == 0) {
                SpaceFx.cageShimmer(this);
            }
            return;
        }
        // Server: discard once the keep-alive counter passes 5.
        if (++this.keepAlive > 5) {
            this.discard();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Any data that does load is thrown away, because the cage is meant to be rebuilt by live
        // code, not restored.
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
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
    public AABB getBoundingBoxForCulling() {
        // For width 2 and height 3 at (0, 64, 0), the box spans x and z from -1 to 1 and y from 64
        // to 67, and the inflate widens that to -2..2 and 63..68.
        float w = this.width() / 2.0f;
        return new AABB(getX() - w, getY(), getZ() - w,
                getX() + w, getY() + this.height(), getZ() + w).inflate(1.0D);
    }
}
