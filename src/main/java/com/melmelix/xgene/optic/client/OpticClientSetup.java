package com.melmelix.xgene.optic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.xgene.optic.OpticNetwork;
import com.melmelix.xgene.optic.OpticOutput;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Client-side wiring on the mod bus: packet handlers, the visor render layer and the HUD layers. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OpticClientSetup {
    private OpticClientSetup() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The hooks are installed on the main thread through enqueueWork, not on the parallel
        // setup thread.
        event.enqueueWork(() -> {
            // Until these are set, the common network and output code has no client handlers to
            // call.
            OpticNetwork.clientFx = OpticClient::handle;
            OpticNetwork.clientBolt = OpticClient::bolt;
            OpticNetwork.clientBoom = OpticClient::boom;
            OpticOutput.client = OpticClient::output;
        });
    }

    /** Adds the visor layer to every player skin's renderer. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new OpticVisorLayer(renderer));
            }
        }
    }

    /** The blast view goes below all other layers, the output HUD above all. */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Below all, so the blast view sits under the vanilla HUD; the output HUD sits over
        // everything.
        event.registerBelowAll(MelmeLixMod.id("optic_blast_view"), OpticClient::overlay);
        event.registerAboveAll(MelmeLixMod.id("optic_output"), OpticOutputClient::hud);
    }
}
