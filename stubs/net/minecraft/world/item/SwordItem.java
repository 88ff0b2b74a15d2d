// Stand-in for the host's SwordItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;

public class SwordItem extends TieredItem {
    /**
     * Adds no Tool component, unlike the game, whose swords mine cobwebs faster.
     */
    public SwordItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    public static ItemAttributeModifiers createAttributes(Tier tier, int attackDamage, float attackSpeed) {
        return DiggerItem.createAttributes(tier, (float) attackDamage, attackSpeed);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, net.minecraft.world.entity.LivingEntity target,
            net.minecraft.world.entity.LivingEntity attacker) {
        return true;
    }

    /** A sword breaks no block in creative. */
    @Override
    public boolean canAttackBlock(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
        return !player.isCreative();
    }
}
