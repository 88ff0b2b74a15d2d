package com.melmelix.boss;

import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.npc.Summoned;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The shared base of the flying bosses.
 *
 * <p>A boss that has not been activated only <em>watches</em> nearby players;
 * it acquires no target at all. An active boss orbits its target at its
 * preferred distance and height and runs its own {@link #fight} logic.
 */
public abstract class FlyingBoss extends Monster {

    /** Whether the boss is awake: only active bosses acquire targets. */
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.defineId(FlyingBoss.class, EntityDataSerializers.BOOLEAN);

    /** Set once the boss has been freed. */
    private static final EntityDataAccessor<Boolean> FREE =
            SynchedEntityData.defineId(FlyingBoss.class, EntityDataSerializers.BOOLEAN);

    protected final ServerBossEvent bossBar;

    protected FlyingBoss(EntityType<? extends FlyingBoss> type, Level level, Component name, BossEvent.BossBarColor color) {
        super(type, level);
        // Turns at most 20 degrees per step; hovering in place keeps the move control from turning
        // gravity back on when it has no wanted position.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.bossBar = new TintedBossEvent(name, color, BossEvent.BossBarOverlay.NOTCHED_10);
        // Bosses never despawn on their own; removeWhenFarAway below backs this up.
        this.setPersistenceRequired();
        this.xpReward = 150;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTIVE, false);
        builder.define(FREE, false);
    }

    public boolean isActive() {
        return this.entityData.get(ACTIVE);
    }

    public void setActive(boolean active) {
        this.entityData.set(ACTIVE, active);
        // Only an active boss flies. A dormant one falls under gravity and its bar is hidden.
        this.setNoGravity(active);
        this.bossBar.setVisible(active);
    }

    /**
     * Whether the boss has been freed ({@link com.melmelix.npc.Summoned}).
     * Once set, {@link #shouldBeSaved} is false.
     */
    public boolean free() {
        return this.entityData.get(FREE);
    }

    protected void markFree() {
        com.melmelix.npc.Summoned.markFree(this);
        this.entityData.set(FREE, true);
    }

    /** A freed boss is not saved. */
    @Override
    public boolean shouldBeSaved() {
        // A freed boss is not written to disk, so it is gone after the chunk unloads or the server
        // restarts.
        return !free() && super.shouldBeSaved();
    }

    /** How far the boss flies from its target. */
    protected abstract double preferredDistance();

    /** How high above the player's feet it hovers. */
    protected abstract double preferredHeight();

    /** Whatever this boss does once it is awake and has a target. */
    protected abstract void fight(Player target);

    /** Nearest living player within 64 blocks: spectating or creative players
     *  are never targeted. */
    protected Player findTarget() {
        Player best = null;
        // Squared distances avoid a square root. Only players closer than 64 blocks (4096 squared)
        // can win.
        double bestD = 64.0 * 64.0;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bestD && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Health over max health gives 0..1, e.g. 300 of 1200 shows a quarter-full bar.
        this.bossBar.setProgress(this.getHealth() / this.getMaxHealth());

        if (!isActive()) {
            // Dormant: only watch nearby players.
            Player near = level().getNearestPlayer(this, 8.0);
            if (near != null) {
                this.getLookControl().setLookAt(near, 10.0F, 10.0F);
            }
            return;
        }

        Player target = findTarget();
        if (target == null) {
            // With no valid target the boss holds its current spot at half speed instead of
            // drifting.
            this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.5D);
            return;
        }

        // Hand the target to the attack AI too.
        this.setTarget(target);
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // Every 10 ticks the angle advances 0.6 to 1.0 radians, 0.8 on average, so one lap takes
        // about 8 steps, or 80 ticks.
        if (this.tickCount % 10 == 0) {
            orbit += 0.6F + this.random.nextFloat() * 0.4F;
        }
        double d = preferredDistance();
        // A point on a circle of radius d around the target. The height bobs by up to 1.2 blocks
        // at 0.7 times the angle's rate, so the bob and the lap do not line up.
        Vec3 want = target.position().add(
                Mth.cos(orbit) * d,
                preferredHeight() + Mth.sin(orbit * 0.7F) * 1.2D,
                Mth.sin(orbit) * d);
        this.getMoveControl().setWantedPosition(want.x, want.y, want.z, 1.0D);

        fight(target);
    }

    /**
     * Not saved, so the orbit restarts at angle 0 after a reload.
     */
    private float orbit;

    /** Top flight speed in blocks/tick. */
    public static final double MAX_SPEED = 0.38D;

    @Override
    public void tick() {
        super.tick();
        // Clamp flight speed.
        if (isActive()) {
            // Scaling by MAX_SPEED / s keeps the direction and sets the speed to exactly
            // MAX_SPEED, e.g. 0.76 is halved to 0.38.
            Vec3 v = this.getDeltaMovement();
            double s = v.length();
            if (s > MAX_SPEED) {
                this.setDeltaMovement(v.scale(MAX_SPEED / s));
            }
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The bar is shown only to players who are tracking this entity.
        this.bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossBar.removePlayer(player);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    /** Bosses stay in their dimension. */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the active flag is stored. A freed boss is never saved, so FREE needs no tag.
        tag.putBoolean("Active", isActive());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Goes through setActive, so gravity and bar visibility are restored along with the flag.
        setActive(tag.getBoolean("Active"));
    }
}
