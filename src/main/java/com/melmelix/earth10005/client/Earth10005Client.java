/*
 * Registers the client side of Earth-10005 on the mod event bus, on the client only. It sets up
 * renderers for three entity types, a cape fit and worn mask textures during client setup, an eyes
 * layer on player renderers, and the sky effects for the earth_10005 dimension.
 */
package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.earth10005.LatverianMask;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Earth10005Client {

    private Earth10005Client() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.DOOM.get(), DoomRenderer::new);
        event.registerEntityRenderer(ModEntities.DOOM_RIFT.get(), DoomRiftRenderer::new);
        event.registerEntityRenderer(ModEntities.SENTINEL_WRECK.get(),
                SentinelRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Deferred to the main thread rather than run on a parallel setup thread.
        event.enqueueWork(() -> {
            CapeRenderer.fitOver(ModItems.LATVERIAN_MASK.get(), 0.30f);
            // Copies the model's texture locations into static fields on the mask class; they hold
            // these values only once client setup has run.
            LatverianMask.wornTexture = LatverianMaskModel.TEXTURE;
            LatverianMask.wornTextureDoom = LatverianMaskModel.TEXTURE_DOOM;
        });
    }

    /** Adds the mask eyes layer to every player renderer. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin model type has its own renderer, and the instanceof check skips any that is
        // not a PlayerRenderer.
        for (PlayerSkin.Model type : event.getSkins()) {
            if (event.getSkin(type) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new MaskEyesLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent event) {
        // Keyed by the earth_10005 id, which a dimension type names as its effects to get this
        // sky.
        event.register(MelmeLixMod.id("earth_10005"), new Earth10005Sky());
    }
}
