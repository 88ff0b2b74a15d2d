package com.melmelix.quantum.realm.creature;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A wide ray that rides the winds of the gale reaches: it never lands, gliding in long banking
 * circles and rising or sinking slowly with the air.
 */
public class GaleRayEntity extends PathfinderMob {

    /** Forward glide speed, blocks per tick. */
    private static final double GLIDE = 0.22;

    /** Turn rate in degrees per tick, changed now and then; the sign picks the bank. */
    private float turn = 1.5f;
    /** The height it drifts towards. */
    private double cruise = Double.NaN;

    public GaleRayEntity(EntityType<? extends GaleRayEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.3);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        if (Double.isNaN(cruise)) cruise = getY();
        // Every ten seconds or so it changes bank and picks a new height within 12 blocks.
        if (random.nextInt(200) == 0) {
            turn = (1f + random.nextFloat() * 2f) * (random.nextBoolean() ? 1f : -1f);
            cruise = getY() + (random.nextDouble() - 0.5) * 24;
        }
        // Pull up well clear of anything solid below.
        if (!level().getBlockState(blockPosition().below(2)).isAir()) cruise = Math.max(cruise, getY() + 4);
        setYRot(getYRot() + turn);
        yBodyRot = getYRot();
        float rad = getYRot() * Mth.DEG_TO_RAD;
        double climb = Mth.clamp((cruise - getY()) * 0.02, -0.06, 0.06);
        setDeltaMovement(new Vec3(-Mth.sin(rad) * GLIDE, climb, Mth.cos(rad) * GLIDE));
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }
}
