/*
 * A see-through eel that swims only in water. The constructor swaps in smooth swimming move and
 * look controls, registerGoals makes it wander by swimming and flee faster when hurt, and
 * createNavigation keeps its paths inside water. travel applies its own damped swim step in water
 * and falls back to normal physics everywhere else.
 */
package com.melmelix.quantum.realm.creature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A see-through eel of the probability sea: it winds slowly through the water and darts off when struck. */
public class GlassEelEntity extends WaterAnimal {

    public GlassEelEntity(EntityType<? extends GlassEelEntity> type, Level level) {
        super(type, level);
        this.moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.02F, 0.1F, true);
        this.lookControl = new SmoothSwimmingLookControl(this, 10);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Priority 0 outranks the swimming goal, so a hit interrupts wandering and it flees at 1.6
        // times its speed.
        this.goalSelector.addGoal(0, new PanicGoal(this, 1.6D));
        this.goalSelector.addGoal(4, new RandomSwimmingGoal(this, 1.0D, 20));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    @Override
    public void travel(Vec3 input) {
        // Swims under its own control in water; out of it, it falls and flops like anything else.
        if (isControlledByLocalInstance() && isInWater()) {
            // Input scaled by speed is added to the velocity, the move runs with collisions, and
            // scaling by 0.9 each tick bleeds speed off, so without input the eel drifts to a stop
            // instead of gliding on forever.
            moveRelative(getSpeed(), input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.9));
        } else {
            super.travel(input);
        }
    }
}
