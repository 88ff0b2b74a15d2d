/*
 * Shows one item on a table or counter as an entity that is neither saved, pickable nor pushable
 * and moves under no physics. `of` is the only place that sets the item, glass flag, position,
 * life and owner. The item and glass flag live in synced entity data, so clients can render them.
 * Life and owner stay on the server side. Once the server's tick count passes life, `tick`
 * discards the entity, and clients drop it along with the server copy.
 */
package com.melmelix.knowhere.restaurant;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A plate or glass shown in the restaurant, a pure visual: no physics, not
 * pickable or pushable, never saved. The server removes it once its life in
 * ticks has passed; a negative life keeps it.
 */
public class PlateEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(PlateEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> GLASS =
            SynchedEntityData.defineId(PlateEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * -1 means no expiry, so a plate made by the constructor alone stays until removed.
     */
    private int life = -1;
    /**
     * Empty string stands for no owner, and `of` turns a null owner into that.
     */
    private String owner = "";

    public PlateEntity(EntityType<? extends PlateEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public static PlateEntity of(Level level, ItemStack item, Vec3 at,
                                 float yaw, boolean glass, int life, String owner) {
        PlateEntity plate = new PlateEntity(JemiahRegistry.PLATE.get(), level);
        // The copy of one item leaves the caller's stack unchanged, whatever its count.
        plate.entityData.set(ITEM, item.copyWithCount(1));
        plate.entityData.set(GLASS, glass);
        plate.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        plate.life = life;
        plate.owner = owner == null ? "" : owner;
        return plate;
    }

    public ItemStack item() { return entityData.get(ITEM); }

    public boolean glass() { return entityData.get(GLASS); }

    public String owner() { return owner; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(GLASS, false);
    }

    @Override
    public void tick() {
        super.tick();
        // With life 200 the plate goes on the first tick where `tickCount` reaches 201, about 10
        // seconds after spawning.
        if (!level().isClientSide && life >= 0 && tickCount > life) {
            discard();
        }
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
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Nothing is read or written, since `shouldBeSaved` keeps the entity out of saves.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
