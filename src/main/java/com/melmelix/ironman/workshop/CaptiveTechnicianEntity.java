package com.melmelix.ironman.workshop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The technician held captive in the cave's cell. A still prop: it sits where it was put, never
 * moves and takes no damage.
 */
public class CaptiveTechnicianEntity extends PathfinderMob {

    public CaptiveTechnicianEntity(EntityType<? extends CaptiveTechnicianEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setInvulnerable(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** A technician seated in {@code cell}, facing {@code facing}. */
    public static CaptiveTechnicianEntity atRest(ServerLevel level, BlockPos cell, Direction facing) {
        CaptiveTechnicianEntity e = new CaptiveTechnicianEntity(Workshop.TECHNICIAN.get(), level);
        float yaw = facing.toYRot();
        e.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, yaw, 0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        return e;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only the void or a kill command removes it.
        return !isInvulnerableTo(source) && super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
