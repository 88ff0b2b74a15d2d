package com.melmelix.ironman.story;

import com.melmelix.guns.Guns;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.ironman.cave.CaveWatch;
import com.melmelix.ironman.raid.RaidQuest;
import com.melmelix.registry.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A rifleman that keeps its distance, strafes around its target and fires
 * {@link BulletEntity} shots at it.
 * <p>
 * Without a raid owner it targets the nearest player; with one it fights for a raid,
 * going after the owner, its last attacker or nearby villagers.
 */
public class InsurgentEntity extends Monster {
    /** Bullet damage in points. */
    public static final float RIFLE_DAMAGE = 4.0f;

    /**
     * Tick count of the earliest next shot; 40 gives a two-second grace after spawn or load, since
     * it is not saved.
     */
    private int nextShot = 40;

    /** The raid's quest owner; null when not part of a raid. */
    private UUID raidOwner;
    /** Cached raid aim, re-picked every 10 ticks or when it dies. */
    private LivingEntity raidAim;
    /** Cave stand-in: targets nothing, shoots nothing, takes no damage. */
    private boolean warden;

    public InsurgentEntity(EntityType<? extends InsurgentEntity> type, Level level) {
        super(type, level);
        // spawns holding the insurgent rifle, which it never drops
        setItemSlot(EquipmentSlot.MAINHAND,
                Guns.issue(ModItems.INSURGENT_RIFLE.get(), random));
        // A drop chance of zero means the rifle never drops on death.
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        // Persistence plus removeWhenFarAway returning false keeps raid members from despawning
        // while the raid still counts them.
        setPersistenceRequired();
        xpReward = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // movement and shooting are driven from customServerAiStep
    }

    public void setRaidOwner(UUID owner) { this.raidOwner = owner; }
    public UUID raidOwner() { return raidOwner; }

    public void setWarden(boolean on) { warden = on; }
    public boolean warden() { return warden; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (warden) {
            // a warden takes no damage; player hits are reported to the cave watch
            if (source.getEntity() instanceof ServerPlayer p) CaveWatch.struck(p, this);
            // Returning false tells callers no damage landed, so knockback and hurt effects are
            // skipped as well.
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean shouldBeSaved() {
        // wardens are never written to disk
        return !warden && super.shouldBeSaved();
    }

    /** Raid target: the owner within 48 blocks, else the last attacker within 40, else the nearest villager within 24. */
    private LivingEntity raidTarget() {
        // A null raid owner is not expected here; this runs only when raidOwner is set.
        Player owner = level().getPlayerByUUID(raidOwner);
        if (owner != null && owner.isAlive() && !owner.isSpectator() && !owner.isCreative()
                && owner.distanceToSqr(this) < 48 * 48) return owner;
        LivingEntity hurt = getLastHurtByMob();
        if (hurt != null && hurt.isAlive() && hurt.distanceToSqr(this) < 40 * 40
                && !(hurt instanceof Player hp && (hp.isCreative() || hp.isSpectator()))) return hurt;
        LivingEntity best = null;
        // Starting at 24 squared means only villagers strictly closer than 24 blocks qualify,
        // matching the horizontal inflate below.
        double bd = 24 * 24;
        for (AbstractVillager v : level()
                .getEntitiesOfClass(AbstractVillager.class,
                        getBoundingBox().inflate(24, 8, 24))) {
            double d = v.distanceToSqr(this);
            if (d < bd && v.isAlive()) { bd = d; best = v; }
        }
        return best;
    }

    private Player nearest() {
        Player best = null;
        // Same cutoff as FOLLOW_RANGE: players 40 or more blocks away are ignored.
        double bd = 40 * 40;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative()) { bd = d; best = p; }
        }
        return best;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (warden) {
            setAggressive(false); setTarget(null); return;
        }
        // once the raid no longer tracks this entity, it leaves
        if (raidOwner != null && tickCount % 100 == 13
                && level() instanceof ServerLevel sl
                && !RaidQuest.tracks(sl, raidOwner, getUUID())) { discard(); return; }
        // Re-picks every 10 ticks, or at once when the cached aim has died, so the rifle never
        // keeps tracking a corpse.
        if (raidOwner != null && (tickCount % 10 == 0
                || (raidAim != null && !raidAim.isAlive()))) raidAim = raidTarget();
        LivingEntity target = raidOwner != null ? raidAim : nearest();
        setAggressive(target != null);
        // Without a working gun, movement and attacks are handed to Guns.unarmed, and none of the
        // rifle logic below runs.
        if (!Guns.armed(this)) {
            Guns.unarmed(this, target);
            return;
        }
        if (target == null) return;
        setTarget(target);
        getLookControl().setLookAt(target, 30f, 30f);
        double d = distanceTo(target);
        boolean sees = hasLineOfSight(target);

        // close in when far or out of sight, back off when too near, otherwise strafe
        if (tickCount % 15 == 0) {
            // Distances are in blocks: past 14, or without sight, it closes in; under 5 it backs
            // off by 5; otherwise it strafes a 3-block step.
            if (d > 14 || !sees) {
                getNavigation().moveTo(target, 1.1);
            } else if (d < 5) {
                // If the positions coincide, normalize yields a zero vector and the move target is
                // its own spot.
                Vec3 away = position().subtract(target.position()).normalize().scale(5);
                getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 1.1);
            } else {
                double a = random.nextDouble() * Math.PI * 2;
                getNavigation().moveTo(getX() + Math.cos(a) * 3, getY(), getZ() + Math.sin(a) * 3, 0.9);
            }
        }

        if (sees && tickCount >= nextShot && d < 30) {
            // The next shot is 30 to 59 ticks away, so about 1.5 to 3 seconds between shots.
            nextShot = tickCount + 30 + random.nextInt(30);
            // The muzzle is 0.9 blocks ahead of the eyes and 0.25 blocks lower; the shot aims at
            // 60% of the target's height.
            Vec3 muzzle = getEyePosition().add(getLookAngle().scale(0.9)).subtract(0, 0.25, 0);
            BulletEntity.fire(this, muzzle,
                    target.position().add(0, target.getBbHeight() * 0.6, 0),
                    0, RIFLE_DAMAGE, 2.4, 2.4);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (raidOwner != null) tag.putUUID("raid_owner", raidOwner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Clears the owner when the tag is absent, so a reloaded non-raid insurgent falls back to
        // hunting the nearest player.
        raidOwner = tag.hasUUID("raid_owner") ? tag.getUUID("raid_owner") : null;
        // a loaded shield rifle is swapped back for the insurgent rifle
        if (getMainHandItem().is(ModItems.SHIELD_RIFLE.get()))
            setItemSlot(EquipmentSlot.MAINHAND,
                    Guns.issue(ModItems.INSURGENT_RIFLE.get(), random));
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
