package com.melmelix.sanctum;

import com.melmelix.registry.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The body a knocked-out player leaves behind while {@link Astral} has them out. It stands where
 * they stood, in their skin, and passes every hit it takes on to them
 * ({@link Astral#bodyHit}). Its owner is synced both by UUID (for the skin) and by entity id
 * (for the client to find the ghost).
 */
public class AstralBodyEntity extends LivingEntity {

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(AstralBodyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(AstralBodyEntity.class, EntityDataSerializers.INT);

    public AstralBodyEntity(EntityType<? extends AstralBodyEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** A body for {@code p}, at their place and facing. */
    public static AstralBodyEntity of(ServerPlayer p) {
        AstralBodyEntity body = new AstralBodyEntity(ModEntities.ASTRAL_BODY.get(), p.level());
        body.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        body.setYHeadRot(p.getYHeadRot());
        body.setYBodyRot(p.yBodyRot);
        body.entityData.set(OWNER, Optional.of(p.getUUID()));
        body.entityData.set(OWNER_ID, p.getId());
        return body;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(OWNER_ID, -1);
    }

    /** The owner's UUID, or null for a body with none. */
    public UUID owner() {
        return entityData.get(OWNER).orElse(null);
    }

    /** The owner's entity id, or -1. */
    public int ownerId() {
        return entityData.get(OWNER_ID);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The body itself never loses health: every hit goes to its owner.
        if (level().isClientSide) return false;
        return Astral.bodyHit(this, source, amount);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Bodies live only as long as the knockout, which is not saved either. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
