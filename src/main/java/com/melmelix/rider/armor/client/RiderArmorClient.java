/*
 * Supplies the biker pieces' worn models on the client and sets how the cape sits over each piece.
 * When client extensions are registered, one handler is attached to all three items. For the
 * chest, legs or feet it asks SuitOverlays whether the wearer's skin is hidden under that slot,
 * then fetches the matching model from a six-entry cache built on first use. After client setup,
 * queued work passes CapeRenderer a per-piece value for each item.
 */
package com.melmelix.rider.armor.client;

import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.ironman.suit.client.SuitOverlays;
import com.melmelix.rider.armor.RiderArmor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Biker gear on the body: the armor models, picked per slot by whether the wearer's skin shows under the piece (see
 * {@link SuitOverlays#skinHiddenUnder}), plus the cape fit over each piece.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RiderArmorClient {

    private RiderArmorClient() {}

    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // Any other slot keeps the model the game passed in.
                if (slot != EquipmentSlot.CHEST && slot != EquipmentSlot.LEGS && slot != EquipmentSlot.FEET) return original;
                // The result of skinHiddenUnder is inverted, so a true from it selects the model
                // built with skinShows false.
                return model(slot, !SuitOverlays.skinHiddenUnder(entity, slot));
            }
        }, RiderArmor.JACKET.get(), RiderArmor.TROUSERS.get(), RiderArmor.BOOTS.get());
    }

    // jacket, trousers, boots × hidden/shown
    private static final HumanoidModel<?>[][] MODELS = new HumanoidModel[3][2];

    /** Lazily built, one model per piece and skin state. */
    public static HumanoidModel<?> model(EquipmentSlot slot, boolean skinShows) {
        // Anything other than CHEST or LEGS falls to index 2, the boots row; the handler above
        // never passes other slots.
        int i = slot == EquipmentSlot.CHEST ? 0 : slot == EquipmentSlot.LEGS ? 1 : 2;
        int s = skinShows ? 1 : 0;
        // Each of the six slot and skin combinations is built once, then reused on every later
        // call.
        if (MODELS[i][s] == null) {
            net.minecraft.client.model.geom.ModelPart part = switch (i) {
                case 0 -> skinShows ? RiderArmorModels.jacketProud() : RiderArmorModels.jacket();
                case 1 -> skinShows ? RiderArmorModels.trousersProud() : RiderArmorModels.trousers();
                default -> skinShows ? RiderArmorModels.bootsProud() : RiderArmorModels.boots();
            };
            // Only the jacket gets the two hem parts; trousers and boots pass null, which
            // RiderArmorModel treats as having no hem.
            MODELS[i][s] = i == 0
                    ? new RiderArmorModel(part, RiderArmorModels.hemLeft(), RiderArmorModels.hemRight())
                    : new RiderArmorModel(part, null, null);
        }
        return MODELS[i][s];
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers these calls to the main thread after the parallel setup stage, by
        // which point the registered items can be resolved.
        event.enqueueWork(() -> {
            CapeRenderer.fitOver(RiderArmor.JACKET.get(), 0.2F);
            CapeRenderer.fitOver(RiderArmor.TROUSERS.get(), 1.1F);
            CapeRenderer.fitOver(RiderArmor.BOOTS.get(), 1.55F);
        });
    }
}
