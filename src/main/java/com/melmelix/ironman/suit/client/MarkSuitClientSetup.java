package com.melmelix.ironman.suit.client;

import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.ironman.suit.MarkSuit;

import java.util.List;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-side wiring for the Mark suits: item client extensions, the core
 * layer on every player skin, and per-piece cape fitting.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MarkSuitClientSetup {
    private MarkSuitClientSetup() {}

    /** Registers each suit design's client extensions for all of that suit's pieces. */
    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        // Per-suit design — {@code MarkSuitLooks} picks the design for each suit.
        for (MarkSuit mark : MarkSuit.values()) {
            // All pieces of one suit share one set of client extensions.
            event.registerItem(MarkSuitLooks.design(mark).clientExtensions(),
                    mark.pieces().toArray(new Item[0]));
        }
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only player renderers get the layer; other skin renderers are skipped.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new MarkSuitCoreLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void clientSetup(final FMLClientSetupEvent event) {
        // Cape fitting runs on the main thread through enqueueWork, not on the parallel setup
        // thread.
        event.enqueueWork(() -> {
            for (MarkSuit mark : MarkSuit.values()) {
                // MK-7 needs extra cape fit.
                float bulk = mark == MarkSuit.MARK7 ? 0.4f : 0f;
                List<Item> p = mark.pieces();
                // Pieces are read by index 0 to 3 with fit amounts 0.8, 1.3, 0.6, 0.7, so each
                // suit must list at least four pieces in that order; MK-7 gets 0.4 more on each,
                // e.g. 1.7 for the second piece.
                CapeRenderer.fitOver(p.get(0), 0.8f + bulk);
                CapeRenderer.fitOver(p.get(1), 1.3f + bulk);
                CapeRenderer.fitOver(p.get(2), 0.6f + bulk);
                CapeRenderer.fitOver(p.get(3), 0.7f + bulk);
            }
        });
    }
}
