package com.melmelix.ironman.suit.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.BarMeters;
import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.ironman.fab.client.SuitBreakClient;
import com.melmelix.ironman.suit.Mark1Fuel;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(
        modid = "melmelix",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class Mark1ClientSetup {
    /** The HUD fuel bar colour. */
    public static final int FUEL_COLOR = 0xFF9A2E;

    private Mark1ClientSetup() {}

    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        IClientItemExtensions mark1 = new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // The vanilla original model is ignored, and the design builds the model from the
                // slot and the wearer.
                return Mark1Model.DESIGN.armorModel(slot, entity);
            }

            @Override
            public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx, int fallbackColor) {
                // The tint depends only on the stack; the layer and fallbackColor are not used.
                return SuitBreakClient.armourTint(stack);
            }
        };
        event.registerItem(mark1,
                ModItems.MARK1_HELMET.get(), ModItems.MARK1_CHESTPLATE.get(),
                ModItems.MARK1_LEGGINGS.get(), ModItems.MARK1_BOOTS.get());
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every player skin model gets the Mark I core layer.
        for (var skin : event.getSkins()) {
            // Skins whose renderer is not a PlayerRenderer are skipped.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new Mark1CoreLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference builds a missile renderer from each renderer context.
        event.registerEntityRenderer(ModEntities.MARK1_MISSILE.get(), Mark1MissileRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The HUD meter shows the client's Mark I fuel fraction.
            BarMeters.register(HeldAbilities.Kind.MARK1, player -> Mark1Fuel.clientFraction(), FUEL_COLOR);

            // How far the cape sits out over each Mark I piece.
            CapeRenderer.fitOver(ModItems.MARK1_HELMET.get(), 1.0F);
            // The chestplate pushes the cape out furthest at 2.1, the boots at 1.75, and the
            // helmet and leggings stay at 1.0.
            CapeRenderer.fitOver(ModItems.MARK1_CHESTPLATE.get(), 2.1F);
            CapeRenderer.fitOver(ModItems.MARK1_LEGGINGS.get(), 1.0F);
            CapeRenderer.fitOver(ModItems.MARK1_BOOTS.get(), 1.75F);
        });
    }
}
