package com.melmelix.lostintime.client;

import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.flashback.FlashbackState;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * While a Cinema scene is playing during a flashback session, hides the local player's model and hand, unless
 * the scene camera is following the local player.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SceneSelfHide {
    private SceneSelfHide() {}

    /**
     * Hiding applies only when a flashback session is active and a scene is playing. If there is
     * no player, hiding still applies, because no entity can be followed then.
     */
    private static boolean hiding() {
        final Minecraft mc = Minecraft.getInstance();
        return FlashbackState.inSession && SceneCamClient.playing()
                && (mc.player == null || SceneCamClient.following() != mc.player.getId());
    }

    /**
     * HIGH priority cancels the render before normal-priority listeners would draw anything for
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(final RenderPlayerEvent.Pre event) {
        // Only the local player is skipped; other players still render.
        if (hiding() && event.getEntity() == Minecraft.getInstance().player) event.setCanceled(true);
    }

    /** Also hides the first-person hand. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHand(final RenderHandEvent event) {
        if (hiding()) event.setCanceled(true);
    }
}
