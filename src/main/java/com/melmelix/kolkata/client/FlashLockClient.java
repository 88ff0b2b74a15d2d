package com.melmelix.kolkata.client;

import com.melmelix.kolkata.Flashlight;
import com.melmelix.kolkata.PerilNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * While the flashlight locks the attack key, sends a flash click to the server once per
 * press and cancels attacks that don't target an entity.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FlashLockClient {

    private FlashLockClient() {
    }

    private static boolean pressed;

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only attacks while the flashlight locks a side are touched; everything else passes
        // through.
        if (!event.isAttack() || mc.player == null || !Flashlight.lockedSide(mc.player)) {
            return;
        }
        // Send the click once per press; the server decides what it means.
        if (!pressed) {
            // Set before sending, so repeated triggers while the key is held send nothing more.
            pressed = true;
            PacketDistributor.sendToServer(PerilNetwork.FlashClick.INSTANCE, new CustomPacketPayload[0]);
        }
        // Entities can still be hit; any other attack is cancelled without a swing.
        if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.ENTITY) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Re-arm once the attack key is released.
        if (pressed && !Minecraft.getInstance().options.keyAttack.isDown()) {
            // Clears only once the key is up, so holding the key never sends a second click.
            pressed = false;
        }
    }
}
