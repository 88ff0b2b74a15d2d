package com.melmelix.serum.moves;

import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.vibranium.ThrownVibraniumShield;
import com.melmelix.vibranium.VibraniumShieldItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The shield bridge for the serum moves.
 *
 * <p>A shield may be carried in a hand or kept in the inventory; either way the move
 * needs it in a hand. {@link #ready} therefore both finds a usable shield and draws one
 * from the inventory.
 */
public final class SerumShield {
    /**
     * Static helpers only; never instantiated.
     */
    private SerumShield() {}

    /** The hand holding an intact shield, or {@code null}. */
    public static InteractionHand hand(Player player) {
        // Main hand is checked before the offhand, so a shield in each hand resolves to the main
        // hand. A broken shield does not count, so a player holding only broken shields gets null.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (VibraniumShieldItem.is(stack) && !VibraniumShieldItem.broken(stack)) {
                return hand;
            }
        }
        return null;
    }

    /** The held shield stack, or empty. */
    public static ItemStack stack(Player player) {
        InteractionHand hand = hand(player);
        // Re-reads the stack from the hand found above, so it is empty whenever no intact shield
        // is held.
        return hand == null ? ItemStack.EMPTY : player.getItemInHand(hand);
    }

    /**
     * True if the player has a shield in hand, drawing one from the inventory first when
     * they are not holding it. Called server-side before triggering.
     */
    public static boolean ready(ServerPlayer player) {
        if (hand(player) != null) return true;
        // The second hand lookup confirms the drawn stack really landed in a hand rather than
        // trusting draw's return alone.
        if (draw(player)) return hand(player) != null;
        return false;
    }

    /**
     * Draws an intact shield from the inventory into a hand: into an empty hand if one
     * is free, otherwise into the offhand with the displaced item taking the shield's
     * inventory slot (a swap, so nothing is destroyed). Skips the selected hotbar slot.
     *
     * @return {@code true} if a shield was drawn
     */
    public static boolean draw(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Scans only the main inventory list, so armour and offhand slots are never taken as the
        // source.
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            if (!VibraniumShieldItem.is(stack) || VibraniumShieldItem.broken(stack)) continue;
            // The selected slot is the main-hand stack itself; drawing it would move the held item
            // rather than a stored shield.
            if (i == inv.selected) continue; // don't pull back the item in hand

            // Prefer an empty hand (offhand first); otherwise swap into the offhand.
            if (player.getOffhandItem().isEmpty()) {
                // Emptying the slot before setting the hand keeps one stack from sitting in two
                // places at once.
                inv.items.set(i, ItemStack.EMPTY);
                player.setItemInHand(InteractionHand.OFF_HAND, stack);
            } else if (player.getMainHandItem().isEmpty()) {
                inv.items.set(i, ItemStack.EMPTY);
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            } else {
                // Both hands full — park the offhand item where the shield was (swap).
                ItemStack displaced = player.getOffhandItem();
                player.setItemInHand(InteractionHand.OFF_HAND, stack);
                inv.items.set(i, displaced);
            }
            // Pushes the inventory edits to the client so the moved stacks show at once.
            player.inventoryMenu.broadcastChanges();
            player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.7f, 1.2f);
            // Stops at the first usable shield, so at most one shield is drawn per call.
            return true;
        }
        return false;
    }

    /** Tells the player the move needs a shield. */
    public static void tellNeeded(ServerPlayer player) {
        player.displayClientMessage(
            Component.translatable("message.melmelix.serum.needs_shield").withStyle(ChatFormatting.GRAY),
            true);
    }

    /**
     * Throws the held shield at a target: turns the player toward it, launches the
     * shield, and restores the look angle.
     *
     * @return the thrown shield, or {@code null} if no shield is held or none was found
     */
    public static ThrownVibraniumShield throwAt(ServerPlayer player, LivingEntity target) {
        InteractionHand hand = hand(player);
        if (hand == null) return null;
        // Aims at the target's bounding-box centre from the eyes, so the throw tracks the body
        // rather than the feet.
        Vec3 to = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        // Minecraft yaw is 0 facing +Z and grows toward -X, hence atan2(-x, z). Example: a target
        // due east (+X) gives -90°.
        float yaw = (float) (Math.atan2(-to.x, to.z) * (180.0 / Math.PI));
        // Pitch is negative when looking up, so the angle is negated. A target level with the eyes
        // gives 0°.
        float pitch = (float) (-Math.atan2(to.y, to.horizontalDistance()) * (180.0 / Math.PI));
        float oldYaw = player.getYRot(), oldPitch = player.getXRot();
        player.setYRot(yaw);
        player.setXRot(pitch);
        // The launch reads the player's rotation, so the aim must be set before it and restored
        // only after.
        ThrownVibraniumShield.launch(player, hand);
        player.setYRot(oldYaw);
        player.setXRot(oldPitch);
        SoldierAnims.play(player, SoldierMove.THROW, 10);
        // The shield just spawned is found as a live shield with tickCount 0 within 3 blocks. If
        // another shield spawned the same tick nearby, the first match may be that one instead.
        List<ThrownVibraniumShield> near = player.level().getEntitiesOfClass(ThrownVibraniumShield.class,
            player.getBoundingBox().inflate(3.0), e -> e.isAlive() && e.tickCount == 0);
        return near.isEmpty() ? null : near.get(0);
    }
}
