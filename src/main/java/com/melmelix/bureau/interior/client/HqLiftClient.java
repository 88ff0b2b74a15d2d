package com.melmelix.bureau.interior.client;

import com.melmelix.bureau.interior.HqInteriorRegistry;
import com.melmelix.bureau.interior.HqLifts;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client side of the HQ lifts: registers the cabin renderer and binds the hook
 * that turns an {@code OpenPanel} message into the lift screen.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HqLiftClient {

    private HqLiftClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the cabin entity type to its renderer. The constructor receives the renderer
        // context.
        event.registerEntityRenderer(HqInteriorRegistry.LIFT_CABIN.get(), HqLiftCabinRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // This hook stays unset until client setup runs. Before that, OpenPanel has nothing to
        // turn into a screen.
        HqLifts.client = panel -> {
            Minecraft mc = Minecraft.getInstance();
            // Without a player, for example while not in a world, the panel is dropped instead of
            // opening a screen.
            if (mc.player != null) {
                mc.setScreen(new HqLiftScreen(panel));
            }
        };
    }
}
