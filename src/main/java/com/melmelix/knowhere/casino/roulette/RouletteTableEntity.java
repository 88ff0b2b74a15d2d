/*
 * A table entity that holds only its position: no synced data and no save data. Scene upkeep
 * spawns it through make at the table spot. Each tick clears its motion, and it cannot be picked
 * or pushed. Its culling box is widened to cover the whole table area, and it renders within 64
 * blocks.
 */
package com.melmelix.knowhere.casino.roulette;

import com.melmelix.knowhere.casino.CasinoSpots;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The placed roulette table - it carries nothing but its transform;
 *  the client renders the wheel. */
public class RouletteTableEntity extends Entity {

    public RouletteTableEntity(EntityType<? extends RouletteTableEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity, so it stays exactly where upkeep puts it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static RouletteTableEntity make(Level level) {
        // TABLE.get() only works once RouletteRegistry has been registered on the mod bus.
        RouletteTableEntity e = new RouletteTableEntity(RouletteRegistry.TABLE.get(), level);
        double[] c = CasinoSpots.ROULETTE_TABLE;
        e.moveTo(c[0], c[1], c[2], 0f, 0f);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Motion is cleared every tick, so nothing can make the entity drift.
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // wide enough to keep the whole table rendered
        double[] c = CasinoSpots.ROULETTE_TABLE;
        // r is the largest distance from the table centre to any edge of a fixed x/z rectangle;
        // for a centre at x -38.5, z 26, the terms are 3.5, 3.5, 2 and 2, so r is 3.5.
        double r = Math.max(Math.max(c[0] - -42.0, -35.0 - c[0]), Math.max(c[2] - 24.0, 28.0 - c[2]));
        return new AABB(getX() - r, getY() - 1.2, getZ() - r, getX() + r, getY() + 1.0, getZ() + r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 4096 is 64 squared, so it renders within 64 blocks.
        return distance < 4096;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // spawned by scene upkeep, never persisted
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
