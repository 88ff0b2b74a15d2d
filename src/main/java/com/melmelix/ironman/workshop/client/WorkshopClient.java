/*
 * Client-only mod-bus subscriber. During renderer registration it binds the renderer constructors
 * to the workshop's block entity and entity types. At client setup it assigns client callbacks to
 * static hooks held by common classes, and when layers are added it gives player renderers the arc
 * reactor chest layer.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.ironman.story.IronManClientState;
import com.melmelix.ironman.story.IronManNetwork;
import com.melmelix.ironman.workshop.CaptiveJournalItem;
import com.melmelix.ironman.workshop.GammaUnitBlueprint;
import com.melmelix.ironman.workshop.Workshop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the workshop's renderers, the player layer and the client-side hooks. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WorkshopClient {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private WorkshopClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(Workshop.WORKBENCH_BE.get(), WorkbenchRenderer::new);
        event.registerBlockEntityRenderer(Workshop.CAR_BATTERY_BE.get(), CarBatteryRenderer::new);
        event.registerBlockEntityRenderer(Workshop.MISSILE_BE.get(), MissileRenderer::new);
        event.registerBlockEntityRenderer(Workshop.GANTRY_BE.get(), SuitGantryRenderer::new);
        event.registerEntityRenderer(Workshop.TECHNICIAN.get(), TechnicianRenderer::new);
        event.registerEntityRenderer(Workshop.CAVE_MENTOR.get(), MentorRenderer::new);
        event.registerBlockEntityRenderer(Workshop.MARKER_BE.get(), MarkerRenderer::new);
        event.registerBlockEntityRenderer(Workshop.LAPTOP_BE.get(), LaptopRenderer::new);
        event.registerEntityRenderer(Workshop.INSURGENT.get(), InsurgentRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // These static hooks let common code reach client screens and state; they are set only on
        // the client, in this handler.
        CaptiveJournalItem.openScreen = CaptiveJournalScreen::open;
        GammaUnitBlueprint.appState = GammaUnitCard::receive;
        IronManNetwork.clientReceive = payload -> {
            ClientLevel level = Minecraft.getInstance().level;
            // Payloads are stamped with the current game time, or -1 when no level is loaded.
            IronManClientState.receive(payload, level == null ? -1L : level.getGameTime());
        };
    }

    /** Adds the arc reactor chest layer to every player model. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // The layer is added to each player model variant, but only where the skin's renderer is a
        // PlayerRenderer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin)
                    instanceof PlayerRenderer renderer) {
                renderer.addLayer(new ArcReactorLayer(renderer));
            }
        }
    }
}
