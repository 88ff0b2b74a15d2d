package com.melmelix.knowhere;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Items;

/**
 * Food properties for the Knowhere dishes; each one grants a status effect
 * when eaten.
 */
public final class KnowhereFoods {

    private KnowhereFoods() {}

    /** Kree stew: Strength for 30 seconds; leaves a bowl. */
    public static FoodProperties kreeStew() {
        // 600 ticks is 30 s at 20 ticks per second; amplifier 0 is level I.
        return new FoodProperties.Builder()
                .nutrition(10).saturationModifier(0.8F)
                .usingConvertsTo(Items.BOWL)
                .effect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 0), 1.0F)
                .build();
    }

    /** Raw martian meat: 30% chance of Nausea for 10 seconds. */
    public static FoodProperties martianMeat() {
        // Chance 0.3 applies the 200-tick Nausea on about 30% of meals; other recipes use 1.0 for
        // always.
        return new FoodProperties.Builder()
                .nutrition(3).saturationModifier(0.3F)
                .effect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0), 0.3F)
                .build();
    }

    /** Cooked martian meat: Jump Boost for 30 seconds. */
    public static FoodProperties cookedMartianMeat() {
        return new FoodProperties.Builder()
                .nutrition(8).saturationModifier(0.8F)
                .effect(new MobEffectInstance(MobEffects.JUMP, 600, 0), 1.0F)
                .build();
    }

    /** Xandarian noodles: Speed for 45 seconds; leaves a bowl. */
    public static FoodProperties xandarianNoodles() {
        return new FoodProperties.Builder()
                .nutrition(8).saturationModifier(0.6F)
                .usingConvertsTo(Items.BOWL)
                .effect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 900, 0), 1.0F)
                .build();
    }

    /** Knowhere skewer: eaten fast, Haste for 30 seconds. */
    public static FoodProperties knowhereSkewer() {
        // fast() shortens the eating time; nutrition and effect are as for a normal food.
        return new FoodProperties.Builder()
                .nutrition(6).saturationModifier(0.7F)
                .fast()
                .effect(new MobEffectInstance(MobEffects.DIG_SPEED, 600, 0), 1.0F)
                .build();
    }

    /** Celestial marrow broth: always edible, Regeneration for 10 seconds and
     *  Night Vision for a minute; leaves a bowl. */
    public static FoodProperties celestialMarrowBroth() {
        // alwaysEdible() allows eating on a full hunger bar; both effects are rolled apart, each
        // at chance 1.0.
        return new FoodProperties.Builder()
                .nutrition(6).saturationModifier(1.0F)
                .usingConvertsTo(Items.BOWL)
                .alwaysEdible()
                .effect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0), 1.0F)
                .effect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0), 1.0F)
                .build();
    }

    /** Groot sprout salad: Absorption for a minute; leaves a bowl. */
    public static FoodProperties grootSproutSalad() {
        // 1200 ticks is 60 s; the bowl is given back after eating, as for the other bowl foods.
        return new FoodProperties.Builder()
                .nutrition(5).saturationModifier(0.6F)
                .usingConvertsTo(Items.BOWL)
                .effect(new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0F)
                .build();
    }
}
