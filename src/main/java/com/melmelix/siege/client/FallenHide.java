package com.melmelix.siege.client;

import com.melmelix.siege.SiegeNet;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * hides the local player's body and first-person hands while screen effect 6 from {@link SiegeNet} is
 * running. nothing is removed: rendering resumes as soon as the effect's duration has passed
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FallenHide {

    private FallenHide() {
    }

    /** true while effect 6 is live for this client */
    static boolean hiding() {
        // fx is read once into a local so the null check and the three reads all see the same
        // array, even if SiegeNet.fx is replaced meanwhile; slot 0 is the effect id, slot 1 its
        // start in wall-clock millis, slot 2 its length
        long[] fx = SiegeNet.fx;
        return fx != null && fx[0] == 6L
                && System.currentTimeMillis() - fx[1] < fx[2];
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // only the local player's own body is cancelled; other players keep rendering during the
        // effect
        if (event.getEntity() == Minecraft.getInstance().player && hiding()) {
            event.setCanceled(true);
        }
    }

    /**
     * HIGH priority lets the cancel land before normal-priority listeners run for the same frame
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHand(RenderHandEvent event) {
        if (hiding()) {
            event.setCanceled(true);
        }
    }
}
