/*
 * Fires a salvaged rifle: on the server, each use spawns one straight bolt from just ahead of the
 * eye toward a point 32 blocks along the look and wears the stack by one point of durability,
 * while both sides start the cooldown.
 */
package com.melmelix.mischief.wreck;

import com.melmelix.mischief.chitauri.ChitauriShotEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A salvaged Chitauri rifle: each use fires one straight bolt along the look, wearing it down. */
public class ChitauriRifleItem extends Item {

    /** Bolt damage and speed (blocks a tick), and ticks between shots. */
    static final float DAMAGE = 6.0F;
    static final double SPEED = 2.4;
    static final int COOLDOWN = 8;

    public ChitauriRifleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            Vec3 look = player.getLookAngle();
            // The muzzle sits 0.6 blocks out along the look and 0.1 blocks below eye level.
            Vec3 start = player.getEyePosition().add(look.scale(0.6)).subtract(0, 0.1, 0);
            ChitauriShotEntity.fire(player, start, start.add(look.scale(32)), ChitauriShotEntity.BOLT,
                    DAMAGE, SPEED, 0.0);
            // The slot is taken from the hand used, so the break effect plays for the right hand.
            stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        // This runs outside the server check, so the client's cooldown starts at the same time as
        // the server's.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
