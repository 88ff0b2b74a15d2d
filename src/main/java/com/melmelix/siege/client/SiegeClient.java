/*
 * on the client mod bus, gives the game one renderer constructor per siege entity type and adds
 * the siege overlay as a GUI layer, both while the client sets up rendering.
 */
package com.melmelix.siege.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.siege.SiegeRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * renderers for the siege's own entity types and the siege GUI overlay. the client half of SiegeRegistry.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SiegeClient {

    private SiegeClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // the constructor receives the provider context, which SiegeActorRenderer uses to bake
        // both the wide and slim player layers.
        event.registerEntityRenderer(SiegeRegistry.ACTOR.get(), SiegeActorRenderer::new);
        event.registerEntityRenderer(SiegeRegistry.PROP.get(), SiegePropRenderer::new);
        event.registerEntityRenderer(SiegeRegistry.JET.get(), SiegeJetRenderer::new);
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        net.minecraft.client.gui.LayeredDraw.Layer layer = new SiegeOverlay();
        // placed above the vanilla camera overlays so it draws over them, under the id
        // siege_overlay in the mod's namespace.
        event.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CAMERA_OVERLAYS,
                MelmeLixMod.id("siege_overlay"), layer);
    }
}
