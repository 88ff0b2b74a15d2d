/*
 * Extends the vanilla bow so an arrow it fires carries half again its base damage. The parent
 * still builds and sets up the projectile, and this class only rescales the result.
 */
package com.melmelix.uru;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Uru's bow &mdash; a straight +50% on whatever arrow anyone loads, tipped ones included.
 */
public class UruBowItem extends BowItem {

    public static final double DAMAGE = 1.5;

    public UruBowItem(Item.Properties props) {
        super(props);
    }

    @Override
    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack bow, ItemStack ammo, boolean crit) {
        Projectile p = super.createProjectile(level, shooter, bow, ammo, crit);
        // Scaling runs after the parent has set up the arrow, so a base of 2.0 becomes 3.0.
        // Non-arrow projectiles are returned unchanged.
        if (p instanceof AbstractArrow a) a.setBaseDamage(a.getBaseDamage() * DAMAGE);
        return p;
    }

    @Override
    public int getEnchantmentValue() {
        // Same enchantability as the Uru tier and armour material.
        return 18;
    }
}
