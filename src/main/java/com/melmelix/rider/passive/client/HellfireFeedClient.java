package com.melmelix.rider.passive.client;

import com.melmelix.rider.passive.RiderPassives;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client side of fire immunity: hides the fire screen overlay and thins the lava fog while immune. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HellfireFeedClient {

    private HellfireFeedClient() {}

    /** Cancels the on-fire screen overlay while fire immune. */
    @SubscribeEvent
    public static void onOverlay(RenderBlockScreenEffectEvent event) {
        if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.FIRE
                && RiderPassives.fireImmune(event.getPlayer()))
            event.setCanceled(true);
    }

    /** In lava, pushes the fog out to at least 5 blocks for a fire-immune, non-spectator camera entity. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.LAVA) return;
        if (!(event.getCamera().getEntity() instanceof Player p) || p.isSpectator()) return;
        if (!RiderPassives.fireImmune(p)) return;
        // Cancelling the event makes these near and far distances take effect.
        event.setNearPlaneDistance(0f);
        // A fog distance already beyond 5 blocks is kept as it is.
        event.setFarPlaneDistance(Math.max(event.getFarPlaneDistance(), 5f));
        event.setCanceled(true);
    }
}
