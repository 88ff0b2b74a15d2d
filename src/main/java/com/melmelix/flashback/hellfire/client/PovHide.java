package com.melmelix.flashback.hellfire.client;

import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.flashback.Flashback;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * While a scene camera plays in a flashback level, the local player's model is
 * hidden whenever the camera sits inside it, so the view isn't blocked by the
 * player's own body. Once the camera moves away, the model is drawn again.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PovHide {
    private PovHide() {
    }

    /**
     * High priority runs before normal-priority listeners, which then don't see the cancelled
     * render.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if ((event.getEntity() != mc.player) || (mc.level == null) || !Flashback.isLevel(mc.level)
                || !SceneCamClient.playing() || (mc.gameRenderer == null))
            return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // the camera sits inside a slightly enlarged copy of the player's box
        if (mc.player.getBoundingBox().inflate(0.7, 0.3, 0.7).contains(cam))
            event.setCanceled(true);
    }

    /** Block screen overlays other than water are hidden for the local player while a scene plays. */
    @SubscribeEvent
    public static void onScreenEffect(RenderBlockScreenEffectEvent event) {
        // The water overlay is kept, so underwater shots still look underwater.
        if ((event.getOverlayType() != RenderBlockScreenEffectEvent.OverlayType.WATER)
                && (event.getPlayer() == Minecraft.getInstance().player)
                && SceneCamClient.playing())
            event.setCanceled(true);
    }
}
