package com.melmelix.ability.stone.space;

import com.melmelix.ability.stone.space.client.SpaceFx;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A short-lived portal for a portal punch: it opens, lands the punch on its target at
 * {@link #HIT_AGE}, and disappears after {@link #LIFE} ticks.
 */
public class MiniPortalEntity extends Entity {

    /** Lifetime in ticks. */
    public static final int LIFE = 11;

    /** Tick at which the punch lands on the target. */
    public static final int HIT_AGE = 4;

    /**
     * Entity id, not UUID, so the client can resolve the owner for the effects; -1 means unset.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(MiniPortalEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> REACH =
            SynchedEntityData.defineId(MiniPortalEntity.class, EntityDataSerializers.FLOAT);

    /**
     * These exist only on the server and are not saved; they are null unless setup was called.
     */
    private ServerPlayer owner;
    private LivingEntity target;

    public MiniPortalEntity(EntityType<? extends MiniPortalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Binds the portal to its caster and target; the reach is at least 0.6. */
    void setup(ServerPlayer owner, LivingEntity target, float reach) {
        this.owner = owner;
        this.target = target;
        this.entityData.set(OWNER, owner.getId());
        // The floor keeps the punch visual from collapsing for very short reaches.
        this.entityData.set(REACH, Math.max(0.6f, reach));
    }

    public int ownerId() {
        return this.entityData.get(OWNER);
    }

    /** The synced reach of the portal. */
    public float reach() {
        return this.entityData.get(REACH);
    }

    /**
     * Opening scale: grows over the first 2 ticks, holds, then closes over the last 3.
     */
    public float open(float partial) {
        float t = this.tickCount + partial;
        if (t < 2) return t / 2f;
        // Between ticks 2 and 8 it is fully open; from 8 to LIFE it closes, for example t = 9.5
        // gives 0.5.
        return t > 8 ? Math.max(0, (LIFE - t) / 3f) : 1f;
    }

    /** Stretch curve: eases in until the punch lands, then fades back out. */
    public float stretch(float partial) {
        float t = this.tickCount + partial;
        if (t < 1f) return 0f;
        if (t <= HIT_AGE) {
            // k runs from 0 at t = 1 to 1 at HIT_AGE, so the squared value rises slowly and then
            // quickly.
            float k = (t - 1f) / (HIT_AGE - 1f);
            return k * k;
        }
        // Fades to 0 five ticks after the hit, at t = 9, before the portal closes.
        return Math.max(0f, 1f - (t - HIT_AGE) / 5f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(REACH, 1.2f);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // Sparks when the portal opens and when the punch lands.
            if (this.tickCount == 1 || this.tickCount == HIT_AGE) {
                SpaceFx.portalSparks(this, this.tickCount == HIT_AGE);
            }
            return;
        }
        // The punch lands once, server side only, at the portal's position.
        if (this.tickCount == HIT_AGE) PortalPunch.land(this.owner, this.target, this.position());
        if (this.tickCount >= LIFE) this.discard();
    }

    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(2.0);
    }
}
