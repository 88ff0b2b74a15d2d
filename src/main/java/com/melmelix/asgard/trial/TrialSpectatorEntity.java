package com.melmelix.asgard.trial;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A spectator seated in the arena's crowd.
 *
 * <p>Inert by construction: no AI, no gravity, no physics, no damage, not
 * pushable or pickable, and never saved. Its skin, mood and cheers are synced
 * to the client for rendering.</p>
 */
public class TrialSpectatorEntity extends Mob {

    /**
     * Cheer count rather than a flag: each call to {@link #cheer()} bumps it once,
     * the client reacts to the change, and nothing ever has to clear it.
     */
    private static final EntityDataAccessor<Integer> CHEER =
            SynchedEntityData.defineId(TrialSpectatorEntity.class, EntityDataSerializers.INT);

    /** Skin variant index. */
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(TrialSpectatorEntity.class, EntityDataSerializers.INT);

    /** Current mood, one of the {@code MOOD_} constants. */
    private static final EntityDataAccessor<Integer> MOOD =
            SynchedEntityData.defineId(TrialSpectatorEntity.class, EntityDataSerializers.INT);

    /**
     * Mood value 1 is unused by these constants.
     */
    public static final int MOOD_IDLE = 0;
    public static final int MOOD_ROAR = 2;
    public static final int MOOD_AWE  = 3;
    public static final int MOOD_BOW  = 4;

    public TrialSpectatorEntity(EntityType<? extends TrialSpectatorEntity> type, Level level) {
        super(type, level);
        // These flags keep the spectator fixed where it is seated: no AI, no gravity, no collision
        // physics.
        setNoAi(true);
        setInvulnerable(true);
        setSilent(true);
        noPhysics = true;
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Seat one at {@code at}, facing {@code yaw}, with the given skin. */
    public static TrialSpectatorEntity create(Level level, Vec3 at, float yaw, int skin) {
        TrialSpectatorEntity e = new TrialSpectatorEntity(TrialRegistry.SPECTATOR.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        // Set after construction, once defineSynchedData has registered SKIN; the default is 0.
        e.entityData.set(SKIN, skin);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHEER, 0);
        builder.define(SKIN, 0);
        builder.define(MOOD, MOOD_IDLE);
    }

    /** Starts one cheer by bumping the synced cheer count. */
    public void cheer() {
        entityData.set(CHEER, entityData.get(CHEER) + 1);
    }

    public int cheerBeat() { return entityData.get(CHEER); }

    /** The age at which the latest cheer was first seen here, or {@code -1000} if
     *  none has been seen since the first reading. */
    private int seenBeat = -1;
    /**
     * cheerAt keeps the age of the newest seen cheer, or -1000 if none has been seen; seenBeat
     * starts at -1 so the first call only records the count.
     */
    private float cheerAt = -1000f;
    public float cheerSeen(float age) {
        int b = cheerBeat();
        if (b != seenBeat) {
            // A rise of several cheers between two readings gives a single cheer time.
            if (seenBeat >= 0) cheerAt = age;   // the first reading only records the count,
            seenBeat = b;                        // so cheers from before it are not replayed
        }
        return cheerAt;
    }

    public int skin() { return entityData.get(SKIN); }

    public int mood() { return entityData.get(MOOD); }

    public void setMood(int mood) {
        // Writes only on a real change, so repeated crowd() calls do not mark the data dirty and
        // resync it.
        if (entityData.get(MOOD) != mood) entityData.set(MOOD, mood);
    }

    /** Takes no damage from any source. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // Nothing is pushed by a spectator.
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Spectators are not written to disk, so the crowd has to be created again whenever it is
     * needed.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Without this, a mob far from players could despawn and leave holes in the crowd.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
