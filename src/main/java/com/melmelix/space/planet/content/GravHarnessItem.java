package com.melmelix.space.planet.content;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The grav harness. Held in either hand it holds its wearer up against any world's pull: they
 * fall slowly and take no fall damage.
 */
public class GravHarnessItem extends Item {

    public GravHarnessItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide || !(entity instanceof LivingEntity living)) return;
        if (living.getMainHandItem() != stack && living.getOffhandItem() != stack) return;
        // Refreshed every tick while held, so it ends soon after the harness is put away.
        living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, true, false, true));
        living.resetFallDistance();
    }
}
