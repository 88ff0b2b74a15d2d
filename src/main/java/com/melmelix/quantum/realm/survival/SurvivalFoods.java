/*
 * Builds vanilla food property constants and one custom item for the Realm's survival stage. Each
 * constant starts from a shared builder that sets nutrition and saturation, then may add flags
 * (fast eating, always edible, a bowl left behind) and chance-based potion effects before being
 * built once at class load. The nested item adds a server-side oxygen refill on top of vanilla
 * eating.
 */
package com.melmelix.quantum.realm.survival;

import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.quantum.realm.air.OxygenHerbs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Survival-stage foods of the Realm, defined as vanilla {@link FoodProperties}
 * (nutrition, saturation and vanilla potion effects), plus the
 * oxygen-restoring {@link BrothItem}.
 */
public final class SurvivalFoods {

    /**
     * Only static constants and a nested type live here, so instances are never needed.
     */
    private SurvivalFoods() {}

    /**
     * Every constant passes through this helper, so nutrition and saturation are always set before
     * effects or flags are chained; the saturation modifier is a multiplier, not the points
     * restored, so COOKED_HAUNCH gives 8 × 0.8 × 2 = 12.8 saturation under vanilla's formula.
     */
    private static FoodProperties.Builder nutritionBuilder(int nutrition, float saturation) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation);
    }

    // --- basic, raw and cooked foods ---

    public static final FoodProperties EMBER_TUBER =
            nutritionBuilder(1, 0.3F).build();

    /**
     * Durations are in ticks at 20 per second, so 5 * 20 is 100 ticks, five seconds; amplifier 0
     * is level I, and 0.25F is the chance the effect is applied on each eat.
     */
    public static final FoodProperties BAKED_TUBER =
            nutritionBuilder(5, 0.6F)
                    .effect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 5 * 20, 0), 0.25F)
                    .build();

    /**
     * fast() shortens the eating animation, so the item is consumed sooner than the default.
     */
    public static final FoodProperties STARPOD =
            nutritionBuilder(2, 0.3F).fast().build();

    /**
     * Raw meats carry a 30% chance of Hunger for 300 ticks, while their cooked forms below carry
     * no effect.
     */
    public static final FoodProperties RAW_HAUNCH =
            nutritionBuilder(3, 0.3F)
                    .effect(new MobEffectInstance(MobEffects.HUNGER, 15 * 20, 0), 0.3F)
                    .build();

    public static final FoodProperties COOKED_HAUNCH =
            nutritionBuilder(8, 0.8F).build();

    public static final FoodProperties RAW_DRUMSTICK =
            nutritionBuilder(2, 0.3F)
                    .effect(new MobEffectInstance(MobEffects.HUNGER, 15 * 20, 0), 0.3F)
                    .build();

    public static final FoodProperties ROAST_DRUMSTICK =
            nutritionBuilder(6, 0.6F).build();

    public static final FoodProperties RAW_SHELLMEAT =
            nutritionBuilder(2, 0.1F)
                    .effect(new MobEffectInstance(MobEffects.CONFUSION, 10 * 20, 0), 0.3F)
                    .build();

    public static final FoodProperties COOKED_SHELLMEAT =
            nutritionBuilder(6, 0.7F).build();

    public static final FoodProperties RAW_FILLET =
            nutritionBuilder(2, 0.1F).build();

    public static final FoodProperties COOKED_FILLET =
            nutritionBuilder(5, 0.6F).build();

    // --- prepared foods: stews and potions-in-a-bowl ---

    public static final FoodProperties SPORE_BREAD =
            nutritionBuilder(5, 0.7F)
                    .effect(new MobEffectInstance(MobEffects.NIGHT_VISION, 45 * 20, 0), 1.0F)
                    .build();

    /**
     * usingConvertsTo(Items.BOWL) hands back an empty bowl once the stew is eaten.
     */
    public static final FoodProperties GRAZER_STEW =
            nutritionBuilder(10, 0.9F).usingConvertsTo(Items.BOWL)
                    .effect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60 * 20, 0), 1.0F)
                    .build();

    /**
     * Both effects use probability 1.0F, so each bite always grants both, with separate durations
     * of 1800 and 600 ticks.
     */
    public static final FoodProperties TIDEFIN_SKEWER =
            nutritionBuilder(6, 0.7F).fast()
                    .effect(new MobEffectInstance(MobEffects.WATER_BREATHING, 90 * 20, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 30 * 20, 0), 1.0F)
                    .build();

    /**
     * alwaysEdible() allows eating even when the hunger bar is full, so the effect can be gained
     * at any time.
     */
    public static final FoodProperties STARPOD_JELLY =
            nutritionBuilder(4, 0.5F).alwaysEdible().usingConvertsTo(Items.BOWL)
                    .effect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60 * 20, 0), 1.0F)
                    .build();

    public static final FoodProperties EMBER_HASH =
            nutritionBuilder(8, 0.7F)
                    .effect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 120 * 20, 0), 1.0F)
                    .build();

    /**
     * Food-as-air: vanilla refills hunger/saturation on eating, and on the server
     * this item additionally restores twice an oxygen herb's units of oxygen.
     */
    public static final class BrothItem extends Item {
        public BrothItem(Properties props) {
            super(props);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            // The oxygen refill runs only on the logical server and only for players; client calls
            // and non-player entities skip it and get just the vanilla behaviour.
            if (!level.isClientSide && entity instanceof ServerPlayer sp) {
                // With a herb value of 3 units, for example, one serving restores 6.
                SpaceOxygen.restore(sp, OxygenHerbs.restoreUnits() * 2);
            }
            // The super call still applies vanilla eating (nutrition, effects, stack use), so
            // oxygen comes in addition to food rather than replacing it.
            return super.finishUsingItem(stack, level, entity);
        }
    }

    public static final FoodProperties BREATHROOT_BROTH =
            nutritionBuilder(5, 0.6F).alwaysEdible().usingConvertsTo(Items.BOWL)
                    .effect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60 * 20, 0), 1.0F)
                    .build();

    /**
     * 120 * 20 gives 2400 ticks, two minutes, of Health Boost at level I.
     */
    public static final FoodProperties STRIDER_PLATTER =
            nutritionBuilder(12, 0.9F)
                    .effect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 120 * 20, 0), 1.0F)
                    .build();

    /**
     * Both effects are always applied together, with Absorption lasting 1200 ticks and
     * Regeneration only 100.
     */
    public static final FoodProperties SHELLMEAT_CHOWDER =
            nutritionBuilder(9, 0.8F).usingConvertsTo(Items.BOWL)
                    .effect(new MobEffectInstance(MobEffects.ABSORPTION, 60 * 20, 0), 1.0F)
                    .effect(new MobEffectInstance(MobEffects.REGENERATION, 5 * 20, 0), 1.0F)
                    .build();

    public static final FoodProperties POLLEN_TRAIL_MIX =
            nutritionBuilder(4, 0.4F).fast()
                    .effect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60 * 20, 0), 1.0F)
                    .build();
}
