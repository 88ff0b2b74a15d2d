// Stand-in for the host's MobEffects: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        @Override
        public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (1 + amplifier)));
        }
    }.setDescriptionId("effect.minecraft.absorption"));
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", plain("bad_omen", MobEffectCategory.NEUTRAL));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", plain("blindness", MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> CONFUSION = register("nausea", plain("nausea", MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", plain("strength", MobEffectCategory.BENEFICIAL).addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", plain("resistance", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> DARKNESS = register("darkness", plain("darkness", MobEffectCategory.HARMFUL));
    /**
     * Mining fatigue, haste and luck carry no attribute modifiers here, though in Minecraft they
     * change attack speed or luck.
     */
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", plain("mining_fatigue", MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", plain("haste", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", plain("dolphins_grace", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", plain("fire_resistance", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", plain("health_boost", MobEffectCategory.BENEFICIAL).addAttributeModifier(Attributes.MAX_HEALTH, id("effect.health_boost"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", plain("hero_of_the_village", MobEffectCategory.BENEFICIAL));
    /**
     * Hunger does nothing here; in Minecraft it adds food exhaustion every tick.
     */
    public static final Holder<MobEffect> HUNGER = register("hunger", plain("hunger", MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", plain("invisibility", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> JUMP = register("jump_boost", plain("jump_boost", MobEffectCategory.BENEFICIAL).addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, id("effect.jump_boost"), 1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> LEVITATION = register("levitation", plain("levitation", MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> LUCK = register("luck", plain("luck", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", plain("slowness", MobEffectCategory.HARMFUL).addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", plain("speed", MobEffectCategory.BENEFICIAL).addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", plain("night_vision", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87A363) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0F) entity.hurt(entity.damageSources().magic(), 1.0F);
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = 25 >> amplifier;
            return every <= 0 || duration % every == 0;
        }
    }.setDescriptionId("effect.minecraft.poison"));
    public static final Holder<MobEffect> RAID_OMEN = register("raid_omen", plain("raid_omen", MobEffectCategory.NEUTRAL));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = 50 >> amplifier;
            return every <= 0 || duration % every == 0;
        }
    }.setDescriptionId("effect.minecraft.regeneration"));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", plain("slow_falling", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", plain("water_breathing", MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", plain("weakness", MobEffectCategory.HARMFUL).addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> WITHER = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 0x736156) {
        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            entity.hurt(entity.damageSources().wither(), 1.0F);
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = 40 >> amplifier;
            return every <= 0 || duration % every == 0;
        }
    }.setDescriptionId("effect.minecraft.wither"));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", plain("conduit_power", MobEffectCategory.BENEFICIAL));

    /**
     * Every effect built here is white and has no tick behaviour of its own, unlike Minecraft's
     * effects, which each have their own colour.
     */
    private static MobEffect plain(String id, MobEffectCategory category) {
        return new MobEffect(category, 0xFFFFFF).setDescriptionId("effect.minecraft." + id);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.register(ResourceKey.create(Registries.MOB_EFFECT, id(id)), effect);
    }
}
