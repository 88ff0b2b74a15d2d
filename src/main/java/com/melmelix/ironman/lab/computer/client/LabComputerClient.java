package com.melmelix.ironman.lab.computer.client;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabNetwork;
import com.melmelix.ironman.lab.computer.LabStatePayload;
import com.melmelix.ironman.lab.gantry.GantryRegistry;
import com.melmelix.ironman.lab.gantry.client.SuitAssemblyGantryRenderer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only mod-bus subscriber, so these registrations never load on a dedicated server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LabComputerClient {
    private LabComputerClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(LabComputerRegistry.COMPUTER_BE.get(), LabComputerRenderer::new);
        event.registerBlockEntityRenderer(GantryRegistry.GANTRY_BE.get(), SuitAssemblyGantryRenderer::new);
        // The seat entity is invisible; a no-op renderer draws nothing for it.
        event.registerEntityRenderer(LabComputerRegistry.SEAT.get(), NoopRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Installs the client handler into the shared network class during setup, so server pushes
        // can reach client screen code without the common code referencing it.
        LabNetwork.clientReceive = LabComputerClient::receive;
    }

    /**
     * Route a server state push to the right surface. A push for the computer whose
     * desktop is open drives that desktop (or closes it if the power just cut);
     * otherwise an open, powered push opens the desktop.
     */
    private static void receive(LabStatePayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Only a desktop for the same block position is driven; a push for a different computer
        // falls through to the open check below.
        if (mc.screen instanceof LabDesktopScreen open
                && open.pos().equals(p.pos())) {
            if (!p.powered()) {
                // The desktop closes before the message is shown, so the no-power notice is
                // displayed after the screen has gone.
                open.onClose();
                // The player can be null outside a world; in that case the desktop is closed
                // silently.
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.translatable("message.melmelix.lab_computer.no_power")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            } else {
                open.update(p);
            }
            // Returning here stops a push for the open computer from also constructing a second
            // desktop screen.
            return;
        }
        // Open only when the push asks for it and the power is on; a push with
        // open == false must not re-open the desktop.
        if (p.open() && p.powered()) {
            mc.setScreen(new LabDesktopScreen(p));
        }
    }
}
