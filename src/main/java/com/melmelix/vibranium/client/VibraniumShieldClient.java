/*
 * Wires up the shield's client side on the mod event bus. It lazily creates the custom item
 * renderer and registers the vanilla "blocking" item property. It adds the back holster layer to
 * every player renderer and registers the thrown entity's renderer. It also plugs client handlers
 * into the static hooks that ShieldNetwork and ShieldCharge call, so holster and charge updates
 * reach ShieldHolsterLayer and ShieldChargeClient.
 */
package com.melmelix.vibranium.client;

import com.melmelix.serum.client.SerumClient;
import com.melmelix.vibranium.ShieldCharge;
import com.melmelix.vibranium.ShieldNetwork;
import com.melmelix.vibranium.VibraniumShields;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Subscribed on the mod bus, on the physical client only, so these lifecycle and registration
 * events reach it.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VibraniumShieldClient {

    private VibraniumShieldClient() {}

    /** The item is drawn by VibraniumShieldRenderer, created on first use. */
    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        // The extension instance keeps one renderer for the item and builds it on the first
        // request.
        event.registerItem(new IClientItemExtensions() {
            private VibraniumShieldRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Creation is deferred until the renderer is first asked for, not done at
                // registration time.
                if (renderer == null) {
                    renderer = new VibraniumShieldRenderer();
                }
                return renderer;
            }
        }, VibraniumShields.VIBRANIUM_SHIELD.get());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs this on the main thread after parallel setup. Using the vanilla
        // "blocking" key lets the item model's blocking overrides switch on the value from
        // blockingProperty.
        event.enqueueWork(() -> ItemProperties.register(
                VibraniumShields.VIBRANIUM_SHIELD.get(),
                ResourceLocation.withDefaultNamespace("blocking"),
                (stack, level, entity, seed) -> VibraniumShieldRenderer.blockingProperty(stack, entity)
        ));
        // These are plain static field writes that run when the setup event is handled. Until then
        // the hooks keep whatever values they held before.
        ShieldNetwork.clientHolster = ShieldHolsterLayer::accept;
        ShieldNetwork.clientCharge = ShieldChargeClient::accept;
        ShieldCharge.clientCombat = SerumClient::active;
    }

    /**
     * Adds the holster layer to every player skin renderer.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin model has its own renderer, for example the wide and slim arms, so each one
        // gets its own layer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Skins whose renderer is not a PlayerRenderer are skipped.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new ShieldHolsterLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The thrown entity type must be resolved here, after registration, and it gets a fresh
        // renderer per context.
        event.registerEntityRenderer(VibraniumShields.THROWN.get(), ThrownVibraniumShieldRenderer::new);
    }
}
