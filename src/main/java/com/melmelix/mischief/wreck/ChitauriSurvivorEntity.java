/*
 * Gives a Chitauri mob an optional home position at a wreck site, set by home() and restored from
 * save data. Every 40 ticks the server AI step sends an idle, powered survivor back when it strays
 * more than 10 blocks horizontally from home. On death it rolls gear that depends on its kind,
 * plus a separate alloy chance, with better odds for a recent kill.
 */
package com.melmelix.mischief.wreck;

import com.melmelix.mischief.chitauri.ChitauriEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A Chitauri survivor tied to a wreck site: when idle it walks back to its home,
 * and on death it may drop wreck gear.
 */
public class ChitauriSurvivorEntity extends ChitauriEntity {

    /**
     * Meaningful only while hasHome is true; otherwise they stay zero and are ignored.
     */
    private int homeX, homeY, homeZ;
    private boolean hasHome;

    public ChitauriSurvivorEntity(EntityType<? extends ChitauriSurvivorEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    /** Sets the wreck position this survivor returns to. */
    public ChitauriSurvivorEntity home(int x, int y, int z) {
        // Returns this so it can be chained after construction; readAdditionalSaveData also calls
        // it to restore a saved home.
        this.homeX = x; this.homeY = y; this.homeZ = z; this.hasHome = true;
        return this;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Idle survivors more than 10 blocks from home walk back to it.
        if (!hasHome || !powered() || getTarget() != null || tickCount % 40 != (getId() & 31)) return;
        double dx = homeX + 0.5 - getX(), dz = homeZ + 0.5 - getZ();
        // Compares squared horizontal distance with 100, avoiding a square root; height
        // differences are ignored.
        if (dx * dx + dz * dz > 10 * 10) {
            getNavigation().moveTo(homeX + 0.5, homeY, homeZ + 0.5, 0.9);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource src, boolean recent) {
        super.dropCustomDeathLoot(level, src, recent);
        // A recent kill adds 0.25 to each gear chance, so a trooper's rifle goes from 0.35 to
        // 0.60; the alloy gets 0.4 of it, 0.2 to 0.3.
        float bonus = recent ? 0.25F : 0F;
        switch (kind()) {
            case TROOPER -> {
                if (random.nextFloat() < 0.35F + bonus) {
                    ItemStack r = new ItemStack(WreckRegistry.RIFLE.get());
                    r.setDamageValue(random.nextInt(120));   // a looted rifle is already worn
                    spawnAtLocation(r);
                }
            }
            case BRUTE -> {
                if (random.nextFloat() < 0.45F + bonus) {
                    ItemStack b = new ItemStack(WreckRegistry.BLADE.get());
                    // Math.max keeps the nextInt bound positive when the blade's max damage is
                    // below 2.
                    b.setDamageValue(random.nextInt(Math.max(1, b.getMaxDamage() / 2)));
                    spawnAtLocation(b);
                }
            }
            case GRENADIER -> {
                // Drops a stack of 1 to 3 grenades.
                if (random.nextFloat() < 0.6F + bonus)
                    spawnAtLocation(new ItemStack(WreckRegistry.GRENADE.get(), 1 + random.nextInt(3)));
            }
            default -> { }
        }
        if (random.nextFloat() < 0.2F + bonus * 0.4F)
            spawnAtLocation(new ItemStack(WreckRegistry.CHITAURI_ALLOY.get()));
    }

    /** Removed on peaceful difficulty. */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return super.shouldBeSaved() && isAlive() && !isRemoved();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Keys are written only with a home, so the contains check on load leaves a homeless
        // survivor homeless.
        if (hasHome) {
            tag.putInt("WreckX", homeX); tag.putInt("WreckY", homeY); tag.putInt("WreckZ", homeZ);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("WreckX")) home(tag.getInt("WreckX"), tag.getInt("WreckY"), tag.getInt("WreckZ"));
    }
}
