// Stand-in for the host's BowItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Draws even with no arrows held, unlike the game.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        float charge = (getUseDuration(stack, entity) - timeLeft) / 20.0F;
        float power = Math.min(1.0F, (charge * charge + charge * 2.0F) / 3.0F);
        if (power < 0.1F || level.isClientSide) {
            return;
        }
        // A new arrow each shot; the game takes one from the inventory and wears the bow.
        Projectile projectile = createProjectile(level, entity, stack, new ItemStack(Items.ARROW), power >= 1.0F);
        if (projectile != null) {
            projectile.shootFromRotation(entity, entity.getXRot(), entity.getYRot(), 0.0F, power * 3.0F, 1.0F);
            level.addFreshEntity(projectile);
        }
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
