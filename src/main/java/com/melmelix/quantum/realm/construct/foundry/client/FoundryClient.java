package com.melmelix.quantum.realm.construct.foundry.client;

import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;
import com.melmelix.quantum.realm.construct.foundry.FoundryState;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client wiring: the lift-car renderer and the terminal screens' opener. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FoundryClient {

    private FoundryClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(FoundryRegistry.LIFT_CAR.get(), FoundryLiftCarRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Common code opens terminal screens through this hook; on the client it shows the screen.
        FoundryState.open = (kind, pos) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            mc.setScreen(new TerminalScreen(kind, pos));
        };
    }
}
