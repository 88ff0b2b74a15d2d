/*
 * Builds on the vanilla wolf, keeping its body, but replaces its goals with a hunter's set and
 * raises its stats. It also returns PASS from every interaction and accepts no food. attributes()
 * starts from Wolf.createAttributes(), so every attribute a wolf needs is present, and then
 * overrides four of them.
 */
package com.melmelix.chambers;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An Aether Hound: a wolf made of the Aether that Malekith calls into his fight. Always hostile —
 * it hunts the nearest player and can't be tamed, fed or bred.
 */
public class AetherHoundEntity extends Wolf {

    public AetherHoundEntity(EntityType<? extends AetherHoundEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Wolf.createAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /** A hunter's goals only; none of the tame wolf's. */
    @Override
    protected void registerGoals() {
        // Lower numbers win when goals compete for the same controls, so staying afloat comes
        // before leaping, fighting or wandering.
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.4F));
        // The mob chases at 1.2 times its base speed, and true keeps it on a target it can no
        // longer see.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        // Striking back at whatever hurt it outranks the player search below.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true here means a player must be in line of sight before it becomes a target.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** No taming, feeding or dyeing. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Returning PASS means the wolf's own interaction handling never runs, so bones, food and
        // dye do nothing here.
        return InteractionResult.PASS;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Because no stack counts as food, the wolf's food checks never match for this mob.
        return false;
    }
}
