/*
 * Hooks the Hell Chain into the client at mod-bus time. When renderers are built, each player skin
 * model's renderer gets a ChainLayer. When client extensions register, the chain item gets a
 * lazily built shared item renderer and a main-arm hand transform handled by ChainHand. Client
 * setup routes ChainNet's payload callbacks into ChainClientState and WhipClient, subscribes the
 * whip, lasso, effect, hand and sound handlers to the game event bus, counts render frames for
 * ChainClientState, and empties the per-session caches when the player logs out.
 */
package com.melmelix.rider.chain.client;

import com.melmelix.rider.chain.ChainNet;
import com.melmelix.rider.chain.ChainRegistry;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Hell Chain. Client only.
 *
 * <p>Adds the chain render layer to player renderers, registers the item's client
 * extensions and wires the client-side listeners.</p>
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ChainClient {

    /**
     * Shared item renderer, built on the first getCustomRenderer call and reused for every later
     * call; it stays null until then.
     */
    private static BlockEntityWithoutLevelRenderer renderer;

    private ChainClient() {
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            // getSkin may return a renderer that is not a PlayerRenderer; the pattern match skips
            // it, so only player renderers gain the chain layer.
            if (event.getSkin(model) instanceof PlayerRenderer player) {
                player.addLayer(new ChainLayer(player));
            }
        }
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new HellChainItemRenderer();
                }
                return renderer;
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                    HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProcess,
                    float swingProcess) {

                // Only the main arm gets the Chain's own transform; the other arm keeps
                // whatever the game renders for it.
                if (arm != player.getMainArm()) {
                    return false;
                }
                // ChainHand.mainHand supplies the return value, so it alone decides whether the
                // default hand transform still applies on the main arm.
                return ChainHand.mainHand(poseStack, player, arm, equipProcess, swingProcess);
            }
        }, ChainRegistry.HELL_CHAIN.get());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Assigning these fields routes incoming state, lasso and whip payloads to the client
        // handlers. For example, onState records the entity's start tick or drops its lasso entry.
        ChainNet.onState = ChainClientState::onState;
        ChainNet.onLasso = ChainClientState::onLasso;
        ChainNet.onWhip = WhipClient::onWhip;
        WhipClient.setup();
        // LOW priority runs this input listener after the normal-priority listeners on the same
        // event.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOW, WhipClient::onInput);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WhipClient::onTick);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WhipClient::onRenderPre);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(WhipClient::onRenderPost);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ChainFx::onStage);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ChainHand::onHand);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ChainSounds::onTick);
        // Advances ChainClientState.frame once per rendered frame. hand() treats a recorded point
        // as fresh while its frame is at least frame - 1, so a point recorded at frame 10 is used
        // through frame 11 and ignored from frame 12.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RenderFrameEvent.Pre e) ->
                        com.melmelix.rider.chain.client.ChainClientState.frame += 1);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.LOW, LassoFlow::onInput);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(LassoFlow::onFrame);
        // On logout every client cache is emptied, so entity ids from the next session cannot
        // match stale lasso, hand or manifest entries from the last one.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
                    ChainClientState.clear();
                    ChainRope.clear();
                    ChainWrapFit.clear();
                    ChainSounds.clear();
                    WhipClient.clear();
                    com.melmelix.rider.client.RiderPose.clear();
                });
    }

}
