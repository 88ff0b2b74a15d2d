package com.melmelix.item;

import com.melmelix.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A dropped item too precious and too heavy to treat like the rest: the stones, the Asgardian
 * weapons, the Cosmi-Rod, the vibranium shield. It never despawns, nothing harms it, water does
 * not carry it and blows do not move it. A forged item resting on the forge's mould is marked as
 * the forge's display.
 */
public class HeavyItemEntity extends ItemEntity {

    private static final EntityDataAccessor<Boolean> FORGE_DISPLAY =
            SynchedEntityData.defineId(HeavyItemEntity.class, EntityDataSerializers.BOOLEAN);

    public HeavyItemEntity(EntityType<? extends HeavyItemEntity> type, Level level) {
        super(type, level);
    }

    /** Drops {@code stack} as a heavy item at {@code at}, already added to the level. */
    public static HeavyItemEntity dropNear(Level level, Vec3 at, ItemStack stack) {
        HeavyItemEntity e = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level);
        e.setItem(stack);
        e.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0f);
        e.setUnlimitedLifetime();
        e.setPickUpDelay(10);
        level.addFreshEntity(e);
        return e;
    }

    /**
     * A heavy item standing in for the item entity the world was about to add for {@code stack};
     * null when {@code original} already is one.
     */
    public static Entity replacing(Level level, Entity original, ItemStack stack) {
        if (original instanceof HeavyItemEntity) return null;
        HeavyItemEntity e = new HeavyItemEntity(ModEntities.HEAVY_ITEM.get(), level);
        e.setItem(stack.copy());
        e.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), 0f);
        e.setDeltaMovement(original.getDeltaMovement());
        e.setUnlimitedLifetime();
        // A thrown item keeps its thrower and pickup delay.
        if (original instanceof ItemEntity item) {
            e.setThrower(item.getOwner());
            e.setPickUpDelay(10);
        }
        return e;
    }

    /** Marks the item as the forge's finished work on display. */
    public void setForgeDisplay(boolean display) {
        entityData.set(FORGE_DISPLAY, display);
    }

    /** Whether the item rests on the forge as its display. */
    public boolean forgeDisplay() {
        return entityData.get(FORGE_DISPLAY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FORGE_DISPLAY, false);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("ForgeDisplay", forgeDisplay());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setForgeDisplay(tag.getBoolean("ForgeDisplay"));
    }
}
