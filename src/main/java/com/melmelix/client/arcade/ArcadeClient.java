package com.melmelix.client.arcade;

import com.melmelix.knowhere.arcade.ArcadeBlocks;
import com.melmelix.knowhere.arcade.ArcadeHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the arcade: game bootstrap, the {@code ArcadeHooks.openScreen} bridge (so the
 * common-side code can open the right game screen) and the {@link ArcadeNoteRenderer} registration.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArcadeClient {

    private ArcadeClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Deferred to the main thread via enqueueWork, since setup events may run in parallel.
        event.enqueueWork(() -> {
            ArcadeGames.bootstrap();
            // Installs the bridge only after bootstrap, so common code cannot open a game before
            // the registry is filled.
            ArcadeHooks.openScreen = ArcadeClient::open;
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ArcadeBlocks.NOTE_BE.get(), ArcadeNoteRenderer::new);
    }

    /** Opens the screen for {@code game} at the given cabinet. */
    public static void open(String game, BlockPos cabinet) {
        ArcadeGames.Entry entry = ArcadeGames.get(game);
        Minecraft mc = Minecraft.getInstance();
        // Unknown game or no player -> nothing to open
        if (entry == null || mc.player == null) return;
        mc.setScreen(new ArcadeScreen(entry, cabinet));
    }

}
