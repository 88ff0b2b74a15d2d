/*
 * Defines the pen animal that CivWorld.keep spawns at a site's puffnut markers and counts by
 * site() and slot() to decide which pens still need one. Setup binds a puffnut to a site id, a pen
 * slot and a home radius, and marks it persistent. The same three values survive saving through
 * the CivSite, CivSlot and CivHome tags. A puffnut with a site stays loaded whatever the player
 * distance.
 */
package com.melmelix.space.civ;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The settlements' pen animal. A puffnut belonging to a site is bound to
 * its pen slot and home position and is never despawned.
 */
public class PuffnutEntity extends PathfinderMob {

    /**
     * An empty site means the puffnut is unbound; keep's site filter never matches it, and it
     * follows normal despawning.
     */
    private String site = "";
    /**
     * -1 marks no slot; keep skips any slot outside its pen marker list, so such a puffnut never
     * fills a pen.
     */
    private int slot = -1;

    public PuffnutEntity(EntityType<? extends PuffnutEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 8)
            .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence, so floating and panicking override following a glimcap or
        // wandering.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PanicGoal(this, 1.6));
        // Follows players holding a glimcap.
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.TemptGoal(this, 1.1,
            s -> s.is(CivRegistry.GLIMCAP.get()), false));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6f));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    public String site() { return site; }
    public int slot() { return slot; }

    /**
     * keep calls this right after moveTo; a null site is stored as empty so the equals check in
     * keep stays valid.
     */
    public void setup(String site, int slot, BlockPos home) {
        this.site = site == null ? "" : site;
        this.slot = slot;
        if (home != null) restrictTo(home, 4);
        setPersistenceRequired();
    }

    // --- sound -------------------------------------------------------------

    @Override protected net.minecraft.sounds.SoundEvent getAmbientSound() { return CivRegistry.PUFFNUT_SOUND.get(); }
    @Override protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) {
        return CivRegistry.PUFFNUT_SOUND.get();
    }
    @Override protected float getSoundVolume() { return 0.7F; }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Site-bound puffnuts never despawn by distance; unbound ones defer to the mob default.
        return site.isEmpty() && super.removeWhenFarAway(distance);
    }

    // --- persistence -------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("CivSite", site);
        tag.putInt("CivSlot", slot);
        if (getRestrictCenter() != BlockPos.ZERO) {
            tag.put("CivHome", NbtUtils.writeBlockPos(getRestrictCenter()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        site = tag.getString("CivSite");
        // A missing slot falls back to -1, the unbound default, matching the empty string
        // getString gives for a missing site.
        slot = tag.contains("CivSlot") ? tag.getInt("CivSlot") : -1;
        BlockPos home = NbtUtils.readBlockPos(tag, "CivHome").orElse(null);
        // Only the centre is saved, so the radius of 4 is reapplied here.
        if (home != null) restrictTo(home, 4);
    }
}
