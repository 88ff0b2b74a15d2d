package com.melmelix.svartalfheim;

import com.melmelix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A dark elf of Svartalfheim. Guards stand watch in the ark's dungeon (see {@link ArkGuards})
 * and stay near their post; summoned soldiers come at Malekith's call and roam to the fight.
 * One of two skins, picked at random and synced for the renderer.
 */
public class DarkElfEntity extends Monster {

    /** Skin variant index. */
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(DarkElfEntity.class, EntityDataSerializers.INT);

    /** How far a guard strays from its post. */
    private static final int POST_RADIUS = 8;

    public DarkElfEntity(EntityType<? extends DarkElfEntity> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /** A guard at its post, facing {@code yaw}. It never despawns and keeps near the post. */
    public static DarkElfEntity create(ServerLevel level, Vec3 at, float yaw) {
        DarkElfEntity e = place(level, at, yaw);
        e.setPersistenceRequired();
        e.restrictTo(BlockPos.containing(at), POST_RADIUS);
        return e;
    }

    /** A soldier summoned into a fight; the caller sets its target and tags. */
    public static DarkElfEntity summoned(ServerLevel level, Vec3 at, float yaw) {
        return place(level, at, yaw);
    }

    private static DarkElfEntity place(ServerLevel level, Vec3 at, float yaw) {
        DarkElfEntity e = new DarkElfEntity(ModEntities.DARK_ELF.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.entityData.set(SKIN, level.getRandom().nextInt(2));
        return e;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, false));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, DarkElfEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN, 0);
    }

    public int skin() { return entityData.get(SKIN); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Skin", skin());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(SKIN, tag.getInt("Skin"));
    }
}
