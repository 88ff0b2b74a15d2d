/*
 * Defines a ranked Chitauri war soldier whose rank setter scales health, armour and size. Its
 * targeting mixes the base class's choice with a rival Chitauri from the opposite side, cached in
 * foe and refreshed by pickTarget through scan. Overseers keep a boss bar that is updated each
 * server AI step, has its viewers resynced once a second, and is cleared on removal. Death loot
 * depends on rank, the recent flag and the soldier kind, and only the rank is saved to NBT.
 */
package com.melmelix.space.chitauri;

import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.wreck.WreckRegistry;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A Chitauri legionary with a war rank: soldier, elite or overseer. Higher
 * ranks raise health, armour and scale. Rogue (unlinked) ones are allied to
 * players and hunt the linked Chitauri instead.
 */
public class WarSoldierEntity extends ChitauriEntity {

    /**
     * Rank codes for rank(int); any value other than SOLDIER or OVERSEER falls into the elite
     * branches of its ternaries, since only those two are tested there.
     */
    public static final int SOLDIER = 0;
    public static final int ELITE = 1;
    public static final int OVERSEER = 2;

    private int rank;
    @Nullable
    private LivingEntity foe;
    /**
     * Tick of the last rival scan; starting at -100 makes the first pickTarget call scan at once,
     * because tickCount minus it is already at least 10.
     */
    private int foeAt = -100;
    /**
     * Boss bar, created lazily and only for overseers in customServerAiStep.
     */
    @Nullable
    private ServerBossEvent bar;

    public WarSoldierEntity(EntityType<? extends WarSoldierEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return ChitauriEntity.attributes();
    }

    @Override
    public boolean rogue() {
        // Rogue status comes from the entity type: only the UNLINKED registered type counts as
        // rogue.
        return getType() == PrimeRegistry.UNLINKED.get();
    }

    public int rank() {
        return rank;
    }

    /**
     * Each call multiplies the current base health and scale, so repeated calls compound the
     * boost.
     */
    public WarSoldierEntity rank(int r) {
        this.rank = r;
        if (r == SOLDIER) return this;
        double hp = getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        // Overseer health is six times base but at least 420: base 40 gives max(420, 240) = 420,
        // base 100 gives 600. Elite gets 1.7 times, so 40 becomes 68.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(r == OVERSEER ? Math.max(420, hp * 6) : hp * 1.7);
        getAttribute(Attributes.ARMOR).setBaseValue(r == OVERSEER ? 14 : 10);
        getAttribute(Attributes.SCALE).setBaseValue(
                getAttribute(Attributes.SCALE).getBaseValue() * (r == OVERSEER ? 1.5 : 1.1));
        if (r == OVERSEER) {
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
            setCustomName(Component.translatable("entity.melmelix.chitauri_legionary.overseer"));
            this.xpReward = 120;
        }
        // Refills current health to the new maximum; without it the soldier would keep its
        // pre-rank health.
        setHealth(getMaxHealth());
        return this;
    }

    @Override
    @Nullable
    protected LivingEntity pickTarget() {
        // Rescan for a rival Chitauri every 10 ticks, or sooner if the current one is gone.
        if (tickCount - foeAt >= 10 || (foe != null && (!foe.isAlive() || foe.isRemoved()))) {
            foeAt = tickCount;
            foe = scan();
        }
        if (rogue()) return foe;       // rogues only fight the other side
        // Non-rogues prefer the base class target and fall back to the rival only when that target
        // is null.
        LivingEntity p = super.pickTarget();
        if (p == null) return foe;
        // The rival wins when its squared distance is under 0.6 of the base target's: a target 10
        // blocks away (100) loses to a rival nearer than about 7.7 blocks (60).
        if (foe != null && foe.distanceToSqr(this) < p.distanceToSqr(this) * 0.6) return foe;
        return p;
    }

    @Nullable
    private LivingEntity scan() {
        // Keeps the nearest living, powered Chitauri whose rogue status differs from this one,
        // which also skips this entity itself. The search box is 34 wide and 12 tall, but bd
        // starts at 34 squared, so box corners beyond 34 blocks in a straight line are ignored.
        boolean mine = rogue();
        ChitauriEntity best = null;
        double bd = 34 * 34;
        for (ChitauriEntity c : level().getEntitiesOfClass(ChitauriEntity.class,
                getBoundingBox().inflate(34, 12, 34))) {
            if (c.rogue() == mine || !c.isAlive() || !c.powered()) continue;
            double d = c.distanceToSqr(this);
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        // Rogues count players as allies.
        return (rogue() && other instanceof Player) || super.isAlliedTo(other);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (rank == OVERSEER) {
            if (bar == null) {
                bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE,
                        BossEvent.BossBarOverlay.NOTCHED_10);
            }
            // Progress is the health fraction, refreshed every AI step so the bar follows damage
            // at once.
            bar.setProgress(getHealth() / getMaxHealth());
            // Every 20 ticks the viewers are resynced: players who left this level are dropped
            // first, then each player in the level is added within 60 blocks or removed beyond it.
            if (tickCount % 20 == 0 && level() instanceof ServerLevel sl) {
                // Iterates a copy because removePlayer changes the bar's player set during the
                // loop.
                for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
                    if (p.level() != sl) bar.removePlayer(p);
                }
                for (ServerPlayer p : sl.players()) {
                    if (p.distanceToSqr(this) < 60 * 60) bar.addPlayer(p);
                    else bar.removePlayer(p);
                }
            }
        }
        // Despawn when no player is within 128 blocks.
        if (tickCount % 100 == 99 && level().getNearestPlayer(this, 128) == null) discard();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        super.dropCustomDeathLoot(level, source, recent);
        // Rogues drop only the base class loot.
        if (rogue()) return;
        // Overseers get a fixed bundle and skip the random drops below; nextInt(4) yields 0 to 3,
        // so alloy and shard counts range from 4 to 7.
        if (rank == OVERSEER) {
            spawnAtLocation(new ItemStack(PrimeRegistry.CIPHER.get()));
            spawnAtLocation(new ItemStack(PrimeRegistry.POWER_CORE.get(), 2));
            spawnAtLocation(new ItemStack(WreckRegistry.CHITAURI_ALLOY.get(), 4 + random.nextInt(4)));
            spawnAtLocation(new ItemStack(PrimeRegistry.DATA_SHARD.get(), 4 + random.nextInt(4)));
            return;
        }
        // Bonuses stack: an elite with recent set gets 0.45, giving alloy at 0.75 and a shard at
        // 0.85, while a plain soldier without it stays at 0.30 and 0.40.
        float bonus = (recent ? 0.15f : 0f) + (rank == ELITE ? 0.3f : 0f);
        if (random.nextFloat() < 0.30f + bonus)
            spawnAtLocation(new ItemStack(WreckRegistry.CHITAURI_ALLOY.get(), rank == ELITE ? 2 : 1));
        if (random.nextFloat() < 0.40f + bonus)
            spawnAtLocation(new ItemStack(PrimeRegistry.DATA_SHARD.get()));
        if (rank == ELITE && random.nextFloat() < 0.08f)
            spawnAtLocation(new ItemStack(PrimeRegistry.POWER_CORE.get()));
        // Rare weapon drop, only on a recent player kill.
        if (recent && random.nextFloat() < 0.05f) {
            switch (kind()) {
                case TROOPER -> {
                    var rifle = new ItemStack(WreckRegistry.RIFLE.get());
                    // The rifle drops already worn, with damage from 0 to 119.
                    rifle.setDamageValue(random.nextInt(120));
                    spawnAtLocation(rifle);
                }
                case BRUTE -> spawnAtLocation(new ItemStack(WreckRegistry.BLADE.get()));
                case GRENADIER -> spawnAtLocation(new ItemStack(
                        WreckRegistry.GRENADE.get(), 1 + random.nextInt(2)));
                default -> { }
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        // Read before super.die, which sets dead, so later die calls see it true and skip the
        // report.
        boolean first = !dead;
        super.die(source);
        // Report a fallen overseer to the war once, on the first death call.
        if (first && rank == OVERSEER && level() instanceof ServerLevel sl) {
            PrimeWar.overseerDown(sl, this);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Clears all viewers so the bar does not stay on players' screens after the entity is
        // gone.
        if (bar != null) bar.removeAllPlayers();
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // Peaceful difficulty keeps it; despawning relies on the 128-block player check in
        // customServerAiStep.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stored under WarRank so loot, the boss bar and the overseer report still work after a
        // reload.
        tag.putInt("WarRank", rank);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Assigning the field directly, not calling rank(int), keeps restored attributes from
        // being scaled a second time.
        super.readAdditionalSaveData(tag);
        // Attributes are restored by the base entity; only the rank field is read back.
        this.rank = tag.getInt("WarRank");
    }
}
