/*
 * Wires the fabricated suit items into the client on the mod event bus. Each armour piece takes
 * its model, textures and tint from its stack's design through look, which resolves them on every
 * call. Player renderers get two extra layers. Setup connects FabLooks to the network, sets the
 * item texture callback and registers the mark property and cape fits on the main thread. The
 * nested class on the game bus empties the client caches at logout.
 */
package com.melmelix.ironman.fab.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.FabRegistry;
import com.melmelix.ironman.suit.client.SuitDesign;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FabClient {

    private FabClient() {}

    /**
     * Keyed off the stack's design, which is what makes the one item render as any
     * registered design. The model, textures and tint are resolved on every call.
     */
    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        // One shared anonymous extension serves all four pieces, so nothing here may depend on
        // which item it was called for.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // The original model is ignored; the slot and the entity go to the design's own
                // armour model.
                return look(stack).armorModel(slot, entity);
            }

            @Override
            public ResourceLocation getArmorTexture(
                    ItemStack stack, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
                SuitDesign look = look(stack);
                // The layer argument plays no part; only inner picks between the two textures.
                return inner ? look.innerTexture : look.outerTexture;
            }

            @Override
            public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity,
                                              ArmorMaterial.Layer layer, int layerIdx, int fallback) {
                // The fallback is ignored: a broken piece gets 0xFFFF6A66, anything else opaque
                // white.
                return SuitBreakClient.armourTint(stack);
            }
        }, FabRegistry.HELMET.get(), FabRegistry.CHESTPLATE.get(),
           FabRegistry.LEGGINGS.get(), FabRegistry.BOOTS.get());
    }

    /** The look of the stack's design, never null. */
    public static SuitDesign look(ItemStack stack) {
        // A stack without suit data gives a null id, which FabLooks.look turns into mark 0, then
        // design(null) returns null, so the Mark 2 look is used.
        CustomSuitData data = CustomSuitItem.data(stack);
        return FabLooks.look(data == null ? null : data.designId());
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only player renderers get the layers, once for each skin model the event reports.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new CustomSuitCoreLayer(renderer));
                // Added after the core layer, so it is drawn after it in the layer list.
                renderer.addLayer(new ExoWornLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // This must come before any look answer arrives, or FabNetwork has no receiver to hand it
        // to.
        FabLooks.init();
        // The same choice as getArmorTexture, so both paths show the same textures.
        CustomSuitItem.texture = (stack, inner) -> {
            SuitDesign look = look(stack);
            return inner ? look.innerTexture : look.outerTexture;
        };
        // Deferred to the main thread, because item property registration is not made for the
        // parallel setup phase.
        event.enqueueWork(() -> {
            for (Item item : new Item[] {
                    FabRegistry.HELMET.get(), FabRegistry.CHESTPLATE.get(),
                    FabRegistry.LEGGINGS.get(), FabRegistry.BOOTS.get() }) {

                // the built-in mark of the stack's design, 0 for none
                ItemProperties.register(item, MelmeLixMod.id("mark"),
                        (stack, level, entity, seed) -> {
                            CustomSuitData d = CustomSuitItem.data(stack);
                            // The mark number goes to the model overrides as a float, and stacks
                            // with no data read as 0.
                            return d == null ? 0f : d.builtinMark();
                        });
            }

            CapeRenderer.fitOver(FabRegistry.HELMET.get(),     0.8f);
            CapeRenderer.fitOver(FabRegistry.CHESTPLATE.get(), 1.3f);
            CapeRenderer.fitOver(FabRegistry.LEGGINGS.get(),   0.6f);
            CapeRenderer.fitOver(FabRegistry.BOOTS.get(),      0.7f);
        });
    }

    /** The forgetting on logout, on the game bus. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class FabClientEvents {

        private FabClientEvents() {}

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // FabLooks frees textures and models only for designs that are not the player's own
            // before it empties its maps.
            FabLooks.clear();
            FabGantryRender.clear();
            SuitHides.clear();
        }
    }
}
