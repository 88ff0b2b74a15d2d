/*
 * Turns the scanner's use into a server-side call to PlanetNav.scan, which reports to the player's
 * action bar. A null result gives a grey nothing-found message; otherwise an aqua message names
 * the site by the translation key built from its id. A beacon sound plays at the player. The
 * cooldown is applied on both sides, so the client greys the item out at once.
 */
package com.melmelix.space.planet.content;

import com.melmelix.space.planet.content.gen.Poi;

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
import net.minecraft.world.level.Level;

/**
 * The deep scanner. Using it on a planet sweeps for the nearest site not yet found and marks it
 * with a waypoint ({@link PlanetNav#scan}).
 */
public class DeepScannerItem extends Item {

    /** Ticks between sweeps. */
    private static final int COOLDOWN = 100;

    public DeepScannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            Poi found = PlanetNav.scan(sp);
            // The true flag sends the message to the action bar rather than to chat.
            sp.displayClientMessage(found == null
                    ? Component.translatable("message.melmelix.deep_scanner.nothing").withStyle(ChatFormatting.GRAY)
                    : Component.translatable("message.melmelix.deep_scanner.found",
                            Component.translatable("poi.melmelix." + found.id())).withStyle(ChatFormatting.AQUA), true);
            level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.8f, 1.8f);
        }
        // 100 ticks is five seconds at the normal 20 ticks a second, and it is set whether or not
        // the scan found anything.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
