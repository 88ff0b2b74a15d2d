/*
 * Runs at the start of each client tick. When the local player is using an unbroken vibranium
 * shield and presses attack, it sends a throw request to the server, releases the shield and
 * starts a 16-tick local cooldown. A throw animation plays for soldiers.
 */
package com.melmelix.vibranium.client;

import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.moves.SoldierMoves;
import com.melmelix.vibranium.ShieldCharge;
import com.melmelix.vibranium.ShieldNetwork;
import com.melmelix.vibranium.ThrownVibraniumShield;
import com.melmelix.vibranium.VibraniumShieldItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Throws the shield when attack is pressed while the shield is being used.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShieldThrowClient {

    private ShieldThrowClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing happens unless the player exists, no screen is open and an item is currently in
        // use.
        if (player == null || mc.level == null || mc.screen != null || mc.gameMode == null || !player.isUsingItem()) {
            return;
        }
        ItemStack use = player.getUseItem();
        if (!VibraniumShieldItem.is(use)) {
            return;
        }
        boolean fire = false;
        // All queued attack clicks are drained, so several presses within one tick give at most
        // one throw.
        while (mc.options.keyAttack.consumeClick()) {
            fire = true;
        }
        // With a broken shield the clicks are still consumed, so attack does nothing while it is
        // raised.
        if (!fire || VibraniumShieldItem.broken(use)) {
            return;
        }
        // A cooldown, a charge on either side, or a locked move blocks the throw.
        if (player.getCooldowns().isOnCooldown(use.getItem()) || ShieldCharge.charging(player) || ShieldChargeClient.charging() || SoldierMoves.locked(player)) {
            return;
        }

        // The request goes out before the local use is released.
        PacketDistributor.sendToServer(ShieldNetwork.Throw.INSTANCE);
        mc.gameMode.releaseUsingItem(player);

        // 16 ticks is 0.8 seconds at 20 ticks per second.
        player.getCooldowns().addCooldown(use.getItem(), 16);
        if (ThrownVibraniumShield.soldier(player)) {
            SoldierAnims.playLocal(player, SoldierMove.THROW, 12);
        }
    }
}
