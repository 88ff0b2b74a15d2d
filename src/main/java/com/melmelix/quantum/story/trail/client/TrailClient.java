/*
 * Registers client-only rendering and UI hooks for the Pym trail content, on the mod event bus.
 * During renderer registration three trail entity types get a shared WildRenderer, built from each
 * creature's baked model layer, texture and glow texture. During client setup the item's static
 * openScreen hook is pointed at a lambda that opens the Pym log screen.
 */
package com.melmelix.quantum.story.trail.client;

import com.melmelix.quantum.realm.creature.client.LumariModel;
import com.melmelix.quantum.realm.creature.client.ScrapjawModel;
import com.melmelix.quantum.realm.creature.client.SpindlefolkModel;
import com.melmelix.quantum.realm.creature.client.WildRenderer;
import com.melmelix.quantum.story.trail.PymLogItem;
import com.melmelix.quantum.story.trail.TrailRegistry;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TrailClient {

    private TrailClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // All three registrations pass the same arguments in the same order and differ only in the
        // model, its resources and the first float (0.35, 0.45, 0.6); the second float is 1 for
        // each.
        event.registerEntityRenderer(TrailRegistry.TRAIL_LUMARI.get(),
                c -> new WildRenderer<>(c,
                        new LumariModel(c.bakeLayer(LumariModel.LAYER)),
                        LumariModel.TEXTURE, LumariModel.GLOW, 0.35f, 1f));
        event.registerEntityRenderer(TrailRegistry.TRAIL_SPINDLE.get(),
                c -> new WildRenderer<>(c,
                        new SpindlefolkModel(c.bakeLayer(SpindlefolkModel.LAYER)),
                        SpindlefolkModel.TEXTURE, SpindlefolkModel.GLOW, 0.45f, 1f));
        event.registerEntityRenderer(TrailRegistry.TRAIL_SCRAPJAW.get(),
                c -> new WildRenderer<>(c,
                        new ScrapjawModel(c.bakeLayer(ScrapjawModel.LAYER)),
                        ScrapjawModel.TEXTURE, ScrapjawModel.GLOW, 0.6f, 1f));
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The lambda is stored on the item class rather than called now, so whatever invokes
        // PymLogItem.openScreen later opens a fresh PymLogScreen without that code naming any
        // client screen class.
        PymLogItem.openScreen = () -> Minecraft.getInstance().setScreen(new PymLogScreen());
    }
}
