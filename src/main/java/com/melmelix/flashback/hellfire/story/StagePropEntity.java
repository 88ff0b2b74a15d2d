package com.melmelix.flashback.hellfire.story;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/// A stage prop: one class for several kinds of set piece, without physics,
/// damage or saved data.
///
/// Motion/draw does not live in this entity: the client [StageFx] hook
/// animates each prop from its kind and synced state.
/// [#state]/[#stateAge] give the current state and how long it has held.
public class StagePropEntity extends Entity {
  public static final int RING = 0;
  public static final int CRT = 1;
  public static final int SCREEN = 2;
  public static final int PYRO = 3;
  public static final int POSTER = 4;

  public static final int IDLE = 0, LIT = 1, FALLING = 2, DOWN = 3;

  private static final EntityDataAccessor<Integer> KIND =
      SynchedEntityData.defineId(StagePropEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> STATE =
      SynchedEntityData.defineId(StagePropEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Long> SINCE =
      SynchedEntityData.defineId(StagePropEntity.class, EntityDataSerializers.LONG);
  private static final EntityDataAccessor<Float> W =
      SynchedEntityData.defineId(StagePropEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> H =
      SynchedEntityData.defineId(StagePropEntity.class, EntityDataSerializers.FLOAT);
  /// Client animation freeze, synced from the server.
  private static final EntityDataAccessor<Boolean> FROZEN =
      SynchedEntityData.defineId(StagePropEntity.class, EntityDataSerializers.BOOLEAN);

  /**
   * Negative means no freeze is held; animTime sets it on the first frozen frame.
   */
  private float heldTime = -1f;   // client-only: animation clock at freeze onset

  public StagePropEntity(EntityType<? extends StagePropEntity> type, Level level) {
    super(type, level);
    noPhysics = true;
    setNoGravity(true);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(KIND, 0);
    builder.define(STATE, 0);
    builder.define(SINCE, 0L);
    builder.define(W, 1f);
    builder.define(H, 1f);
    builder.define(FROZEN, false);
  }

  public boolean frozen() { return entityData.get(FROZEN); }
  /// Only writes on change.
  public void setFrozen(boolean frozen) {
    if (frozen != frozen()) entityData.set(FROZEN, frozen);
  }

  /// Animation clock: client ticks plus partial tick normally, held at the
  /// freeze point while frozen.
  public float animTime(float partial) {
    if (frozen()) {
      // The clock is captured once at the freeze onset and held until the freeze ends.
      if (heldTime < 0) heldTime = tickCount + partial;
      return heldTime;
    }
    // Cleared so the next freeze captures a fresh time.
    heldTime = -1f;
    return tickCount + partial;
  }

  /// Sets the prop kind and its size in blocks.
  public StagePropEntity setup(int kind, float width, float height) {
    entityData.set(KIND, kind);
    entityData.set(W, width);
    entityData.set(H, height);
    return this;
  }

  public int kind() { return entityData.get(KIND); }
  public int state() { return entityData.get(STATE); }
  public float width() { return entityData.get(W); }
  public float height() { return entityData.get(H); }
  public float stateAge(float partial) {
    // Counts from SINCE in game ticks, so it keeps running while the prop is frozen.
    return level().getGameTime() - entityData.get(SINCE) + partial;
  }

  public void setState(int state) {
    entityData.set(STATE, state);
    // Both fields are written every call, so setting the same state again restarts stateAge.
    entityData.set(SINCE, level().getGameTime());
  }

  @Override
  public void tick() {
    super.tick();
    // Client only; the server does no animation for props.
    if (level().isClientSide) StageFx.tick(this);
  }

  /// Client-side per-prop hook, set by client code; the default does nothing.
  public interface Fx { void tick(StagePropEntity e); }
  public static final class StageFx { private StageFx() {}
    /**
     * Replaced by client code; any hook set here runs for every prop each client tick.
     */
    public static Fx fx = e -> {};
    static void tick(StagePropEntity e) { fx.tick(e); }
  }

  @Override
  public boolean hurt(DamageSource src, float dmg) { return false; }

  @Override
  public boolean isPickable() { return false; }

  @Override
  public boolean shouldRenderAtSqrDistance(double dist) { return dist < 260.0 * 260.0; }

  @Override
  public boolean canChangeDimensions(Level from, Level to) { return false; }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {}

  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {}
}
