package com.melmelix.mischief.wreck;

import com.melmelix.mischief.chitauri.ChitauriShotEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A Chitauri plasma grenade: lobbed in an arc toward where the player looks, one per use. */
public class PlasmaGrenadeItem extends Item {

    /** Blast damage, throw reach in blocks, flight time in ticks, and ticks between throws. */
    static final float DAMAGE = 10.0F;
    static final double REACH = 14.0;
    static final int FLIGHT = 20;
    static final int COOLDOWN = 20;

    public PlasmaGrenadeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.5));
            ChitauriShotEntity.lob(player, start, start.add(player.getLookAngle().scale(REACH)), DAMAGE, FLIGHT);
            if (!player.isCreative()) stack.shrink(1);
        }
        player.getCooldowns().addCooldown(this, COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
