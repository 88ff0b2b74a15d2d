package com.melmelix.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Keeps the stone's speed modifiers out of the field-of-view change: the FOV
 * modifier is scaled as if the movement speed lacked the stone's modifier and,
 * when it comes from the stone, the Speed effect's modifier. Other speed
 * sources still change the view.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StoneSpeedFov {
    private StoneSpeedFov() {}

    private static final ResourceLocation SPATIAL_SPEED = MelmeLixMod.id("spatial_speed");
    private static final ResourceLocation EFFECT_SPEED = ResourceLocation.withDefaultNamespace("effect.speed");

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFovModifier(ComputeFovModifierEvent event) {
        Player player = event.getPlayer();
        float walking = player.getAbilities().getWalkingSpeed();
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (walking == 0.0F || speed == null) {
            return;
        }
        MobEffectInstance effect = player.getEffect(MobEffects.MOVEMENT_SPEED);
        boolean stone = stoneSpeedEffect(effect);
        // Nothing to undo when the stone's equip modifier is absent and the Speed modifier is
        // either absent or not from the stone.
        if (speed.getModifier(SPATIAL_SPEED) == null && (!stone || speed.getModifier(EFFECT_SPEED) == null)) {
            return; // no stone speed on the attribute
        }
        double full = speed.getValue();
        double baseless = valueWithout(speed, stone);
        // Vanilla's factor: half the speed ratio plus one. For example, speed 0.13 at walking
        // speed 0.1 gives (1.3 + 1) / 2 = 1.15.
        double fullFactor = (full / walking + 1.0) / 2.0;
        double basefulessFactor = (baseless / walking + 1.0) / 2.0;
        // The negated comparison also rejects a NaN factor; without it a zero or negative factor
        // would divide the modifier below.
        if (!(fullFactor > 0.0) || Math.abs(fullFactor - basefulessFactor) < 1.0E-6) {
            return; // no usable factor, or removing the stone changes nothing
        }
        // Scale the modifier by the factor without the stone's speed, then apply
        // the FOV effect scale setting.
        float target = (float) (event.getFovModifier() * basefulessFactor / fullFactor);
        if (Float.isNaN(target) || Float.isInfinite(target)) {
            return; // would poison the lerp: leave the default fov alone
        }
        // The same blend toward 1.0 that the view applies for the FOV effect scale: at scale 0 the
        // modifier is 1.0, at scale 1 it is the target.
        float dialled = (float) Mth.lerp(Minecraft.getInstance().options.fovEffectScale().get(), 1.0, target);
        event.setNewFovModifier(dialled);
    }

    /**
     * True only for the stone's Speed effect: hidden and not ambient, and either
     * infinite at amplifier 3 or amplifier 0 lasting at most 1200 ticks.
     */
    private static boolean stoneSpeedEffect(MobEffectInstance effect) {
        // Visible or ambient Speed comes from potions or beacons, so it always counts toward the
        // view.
        if (effect == null || effect.isVisible() || effect.isAmbient()) {
            return false;
        }
        return effect.isInfiniteDuration()
            ? effect.getAmplifier() == 3
            : effect.getAmplifier() == 0 && effect.getDuration() <= 20 * 60;
    }

    /**
     * The speed value with the stone's modifiers ignored: the resting equip
     * modifier and, when it is the stone's effect, that one too. Summed in
     * vanilla's operation order so vanilla's own factor formula can apply.
     */
    private static double valueWithout(AttributeInstance speed, boolean stoneEffect) {
        double base = speed.getBaseValue();
        // Three passes in the order the attribute uses: flat additions, then multiples of the
        // added base, then multiplied totals.
        for (AttributeModifier modifier : speed.getModifiers()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE && !skip(modifier, stoneEffect)) {
                base += modifier.amount();
            }
        }
        double total = base;
        for (AttributeModifier modifier : speed.getModifiers()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE && !skip(modifier, stoneEffect)) {
                total += base * modifier.amount();
            }
        }
        for (AttributeModifier modifier : speed.getModifiers()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL && !skip(modifier, stoneEffect)) {
                total *= 1.0 + modifier.amount();
            }
        }
        // Clamped to the attribute's range the same way its own value is.
        return speed.getAttribute().value().sanitizeValue(total);
    }

    private static boolean skip(AttributeModifier modifier, boolean stoneEffect) {
        return modifier.id().equals(SPATIAL_SPEED)
            || stoneEffect && modifier.id().equals(EFFECT_SPEED);
    }
}
