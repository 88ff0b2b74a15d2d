/*
 * An item whose server-side use either sends a player home from the helicarrier or calls a Pickup
 * in the overworld. use() tries each branch in a fixed order (helicarrier, active mischief trip,
 * refusal checks, then Pickup.start), and the first branch that applies decides the result. Each
 * outcome sets its own cooldown, action-bar message and sound. The private refusal check turns the
 * player's state into a message key, or null when a pickup may go ahead.
 */
package com.melmelix.initiative;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.courier.CourierEvent;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.mischief.MischiefTrip;
import com.melmelix.quest.StoryMode;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Signal remote. On the helicarrier it sends the player home; in the
 * overworld it calls a {@link Pickup}, unless one of the refusal checks
 * applies (each with its own message).
 */
public class SignalRemoteItem extends Item {

    /** Cooldown after a successful call, in ticks (30 s). */
    public static final int COOLDOWN = 600;

    public SignalRemoteItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player playerIn, InteractionHand hand) {
        ItemStack stack = playerIn.getItemInHand(hand);
        if (!(playerIn instanceof ServerPlayer player)) {
            // On the client the use only reports success. All cooldowns, messages and calls happen
            // on the ServerPlayer.
            return InteractionResultHolder.success(stack);
        }
        // On the helicarrier the remote sends the player home.
        if (Helicarrier.isLevel(level)) {
            // A player held by a cutscene or riding something gets the busy message. No cooldown
            // is added, so they can retry at once.
            if (Cutscenes.isHeld(player) || player.isPassenger()) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.remote.busy").withStyle(ChatFormatting.GRAY), true);
                return InteractionResultHolder.fail(stack);
            }
            // Going home uses a short 80-tick cooldown, much shorter than the COOLDOWN set after a
            // successful pickup call.
            player.getCooldowns().addCooldown(this, 80);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.7F, 1.4F);
            HubArrival.home(player);
            return InteractionResultHolder.consume(stack);
        }
        // An active mischief trip takes the call first.
        if (MischiefTrip.remote(player)) {
            // When the trip takes the call, it gets the same 80-tick cooldown and the pickup
            // checks below are skipped.
            player.getCooldowns().addCooldown(this, 80);
            return InteractionResultHolder.consume(stack);
        }
        String refusal = refusal(player);
        if (refusal != null) {
            player.displayClientMessage(Component.translatable(refusal)
                    .withStyle(ChatFormatting.GRAY), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.5F, 1.6F);
            // No refusal adds a cooldown, so the player can use the remote again as soon as the
            // blocking condition clears.
            return InteractionResultHolder.fail(stack);
        }
        // The cooldown and the "sent" message only follow once Pickup.start returns true.
        if (!Pickup.start(player)) {
            // No landing spot found.
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.remote.no_landing").withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // At 20 ticks per second, 600 ticks is 30 seconds before the remote works again.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        player.displayClientMessage(Component.translatable("message.melmelix.remote.sent")
                .withStyle(ChatFormatting.AQUA), true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.7F, 1.8F);
        return InteractionResultHolder.consume(stack);
    }

    /** The refusal message key, or {@code null} when a pickup may be called. */
    private static String refusal(ServerPlayer player) {
        // Checks run top to bottom and the first match wins. For example, a player in the Nether
        // with story mode off gets "erased", not "no_signal".
        if (StoryMode.off(player.server)) return "message.melmelix.remote.erased";
        if (player.level().dimension() != Level.OVERWORLD) return "message.melmelix.remote.no_signal";
        if (!HubArrival.known(player)) return "message.melmelix.remote.no_answer";
        if (Pickup.active(player)) return "message.melmelix.remote.inbound";
        if (Cutscenes.isHeld(player) || player.isPassenger()) return "message.melmelix.remote.busy";
        if (!CourierEvent.onSurface(player, player.serverLevel())) return "message.melmelix.remote.open_sky";
        // Standing on ground or being in water both pass. Only a player in mid-air out of water is
        // told to land first.
        if (!player.onGround() && !player.isInWater()) return "message.melmelix.remote.land_first";
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Two fixed tooltip lines, the second in a darker grey; neither depends on the stack or
        // the flag.
        tooltip.add(Component.translatable("item.melmelix.signal_remote.desc")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.melmelix.signal_remote.desc2")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
