/*
 * Client-side wiring for the shipyard. When renderers are registered, it binds the fabricator
 * block entity to ModuleFabricatorRenderer. During client setup, it first points ShipyardNetwork's
 * client bay hook at ShipyardClientState.receive. It then queues the rest onto the main thread:
 * the station computer's shipyard tab, the module bench looks, and two item model properties for
 * each module type's item.
 */
package com.melmelix.space.shipyard.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.shipyard.ModuleType;
import com.melmelix.space.shipyard.ShipModule;
import com.melmelix.space.shipyard.ShipyardNetwork;
import com.melmelix.space.shipyard.ShipyardRegistry;
import com.melmelix.space.station.client.StationComputerTabs;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the shipyard: fabricator renderer, station computer tab,
 * module bench looks and module item properties.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ShipyardClient {

    private ShipyardClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                ShipyardRegistry.FABRICATOR_BE.get(), ModuleFabricatorRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Assigned directly rather than queued, so incoming bay data has a receiver as soon as
        // setup runs.
        ShipyardNetwork.clientBay = ShipyardClientState::receive;
        // enqueueWork defers this block to the main thread, after the parallel setup phase.
        event.enqueueWork(() -> {
            StationComputerTabs.register("shipyard",
                    Component.translatable("gui.melmelix.station.tab.shipyard"),
                    32, null, ShipyardTab::new);
            ModuleBenchLook.register();
            // Item model predicates: module tier and weapon kind, each / 10.
            for (ModuleType t : ModuleType.values()) {
                net.minecraft.client.renderer.item.ItemProperties.register(
                        ShipyardRegistry.item(t),
                        MelmeLixMod.id("module_tier"),
                        (stack, level, entity, seed) -> {
                            ShipModule m = ShipModule.of(stack);
                            // The tier is scaled by 1/10, so tier 3 reads 0.3. A stack without a
                            // module reads 0.1, the same as tier 1.
                            return m == null ? 0.1f : m.tier() / 10f;
                        });
                net.minecraft.client.renderer.item.ItemProperties.register(
                        ShipyardRegistry.item(t),
                        MelmeLixMod.id("weapon_kind"),
                        (stack, level, entity, seed) -> {
                            ShipModule m = ShipModule.of(stack);
                            // The kind ordinal is scaled by 1/10, so ordinal 2 reads 0.2. A stack
                            // without a module reads 0, the same as the first kind.
                            return m == null ? 0f
                                    : m.kind().ordinal() / 10f;
                        });
            }
        });
    }
}
