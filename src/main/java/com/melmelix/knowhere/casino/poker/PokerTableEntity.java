/*
 * An immovable marker entity for one poker table that is never saved. It holds a synced table
 * index and a synced state tag, which the server sets and clients can read. tableId adds
 * PokerTables.ID0 to the index. A main-hand right-click on the server opens TableLobby for that
 * id. Because the marker is not written with its chunk, PokerTables.ensure spawns a new one
 * whenever it finds none.
 */
package com.melmelix.knowhere.casino.poker;

import com.melmelix.knowhere.casino.table.TableLobby;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A casino poker-table marker: a right-click opens that table's lobby. It carries its table index and a
 * synced state tag, stays put, takes no damage and is never saved.
 */
public class PokerTableEntity extends Entity {
    /**
     * The index and state are synced data, so clients see the server's values. Their defaults, set
     * in defineSynchedData, are 0 and an empty tag.
     */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.defineId(PokerTableEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> STATE =
            SynchedEntityData.defineId(PokerTableEntity.class, EntityDataSerializers.COMPOUND_TAG);

    public PokerTableEntity(EntityType<? extends PokerTableEntity> type, Level level) {
        super(type, level);
        // With noPhysics set and the velocity zeroed every tick, the marker stays where ensure
        // placed it.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(INDEX, 0);
        builder.define(STATE, new CompoundTag());
    }

    public int index() {
        return entityData.get(INDEX);
    }

    public void setIndex(int i) {
        entityData.set(INDEX, i);
    }

    public int tableId() {
        // For example, index 2 gives table id 102, which matches the id PokerTables registered
        // with the lobby for that table.
        return PokerTables.ID0 + index();
    }

    /** The synced table state; {@code live} marks a hand in play. */
    public CompoundTag state() {
        return entityData.get(STATE);
    }

    public void setState(CompoundTag tag) {
        // PokerTables.ensure writes an empty tag here to clear a live flag left behind after a
        // session stops.
        entityData.set(STATE, tag);
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is reset every tick, so pushes or knockback never move the marker.
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // The game fires interact once for each hand. Returning PASS for the off hand keeps one
        // click from opening the lobby twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            TableLobby.open(sp, tableId());
        }
        // The result is a success on both sides, so the click counts as handled even though only
        // the server opens the lobby.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isPickable() {
        // The marker is pickable so the crosshair can target it for interact, but it has no
        // collision, so players walk through it.
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // No damage source can hurt or kill the marker.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is widened by 1.5 blocks sideways and 2.5 blocks vertically, so the
        // marker is not culled while that larger area is in view.
        return getBoundingBox().inflate(1.5D, 2.5D, 1.5D);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
