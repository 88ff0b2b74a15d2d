/*
 * Keeps the medic's pose as one int in the entity's synced data, so a value set on the server
 * through setLook reaches clients, where look reads it back; the pose starts as KNEEL, and the
 * constants name the poses.
 */
package com.melmelix.flashback.hellfire.story;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The motorcade's medic: a story figure with a synced pose value.
 */
public class MedicEntity extends StoryPerson {

    /** Kneeling. */
    public static final int KNEEL = 0;

    /** Giving CPR. */
    public static final int CPR = 1;

    /** Standing. */
    public static final int STAND = 2;

    /** Talking on a radio. */
    public static final int RADIO = 3;

    /**
     * Defined once per class and shared by every medic, so all instances read and write the same
     * synced slot.
     */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData
            .defineId(MedicEntity.class, EntityDataSerializers.INT);

    public MedicEntity(EntityType<? extends MedicEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The synced slot has to be defined here, after the parent's entries, before look or
        // setLook can use it.
        builder.define(LOOK, KNEEL);
    }

    public int look() { return entityData.get(LOOK); }

    public void setLook(int look) { entityData.set(LOOK, look); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
