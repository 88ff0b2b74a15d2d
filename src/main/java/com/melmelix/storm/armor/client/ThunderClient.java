/*
 * Supplies the client-side look of the storm armour: cached humanoid models for chest, legs and
 * feet, each in two variants. An item extension registered for the three armour items picks the
 * model per slot, choosing the variant by whether the skin under that slot is hidden. Setup work
 * then registers cape fit values for each of the three pieces.
 */
package com.melmelix.storm.armor.client;

import com.melmelix.storm.armor.ThunderArmor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Listens on the mod bus, and only on the physical client, because the model and renderer classes
 * do not exist on a dedicated server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ThunderClient {

    /**
     * Rows are chest, legs and boots; column 0 is the normal model and column 1 the proud one.
     * Cells are built lazily and kept for the rest of the session.
     */
    private static final HumanoidModel<?>[][] MODELS = new HumanoidModel[3][2];

    private ThunderClient() {}

    /** Cached armour model for the slot; {@code proud} picks the variant used when the skin underneath shows. */
    public static net.minecraft.client.model.HumanoidModel<?> model(
            net.minecraft.world.entity.EquipmentSlot slot, boolean proud) {
        // Any slot other than CHEST or LEGS falls into row 2, so an unexpected slot still gets the
        // boots model.
        int s = slot == net.minecraft.world.entity.EquipmentSlot.CHEST ? 0
                : slot == net.minecraft.world.entity.EquipmentSlot.LEGS ? 1 : 2;
        int p = proud ? 1 : 0;
        // Each baked part is built on the first request for its slot and variant, and every later
        // call returns the same instance.
        if (MODELS[s][p] == null) {
            ModelPart baked;
            switch (s) {
                case 0 -> baked = proud ? ThunderModels.chestplateProud() : ThunderModels.chestplate();
                case 1 -> baked = proud ? ThunderModels.leggingsProud() : ThunderModels.leggings();
                default -> baked = proud ? ThunderModels.bootsProud() : ThunderModels.boots();
            }
            MODELS[s][p] = new HumanoidModel<>(baked);
        }
        return MODELS[s][p];
    }

    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        IClientItemExtensions ext = new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                    EquipmentSlot slot, HumanoidModel<?> original) {
                // Slots other than the three armour slots keep the original model.
                if (slot != EquipmentSlot.CHEST && slot != EquipmentSlot.LEGS && slot != EquipmentSlot.FEET) {
                    return original;
                }
                // The proud variant is used when the skin under the slot is not hidden, so the
                // boolean is negated here.
                return ThunderClient.model(slot, !com.melmelix.ironman.suit.client.SuitOverlays.skinHiddenUnder(entity, slot));
            }
        };
        // One extension instance serves all three pieces; the cape item is not registered here.
        event.registerItem(ext, ThunderArmor.CHESTPLATE.get(), ThunderArmor.LEGGINGS.get(), ThunderArmor.BOOTS.get());
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the fit registration on the main thread after the parallel setup phase,
        // with values of 0.75, 0.60 and 0.50 for the three pieces.
        event.enqueueWork(() -> {
            // Cape fit over each storm armour piece.
            com.melmelix.client.cape.CapeRenderer.fitOver(
                    ThunderArmor.CHESTPLATE.get(), 0.75f);
            com.melmelix.client.cape.CapeRenderer.fitOver(
                    ThunderArmor.LEGGINGS.get(), 0.60f);
            com.melmelix.client.cape.CapeRenderer.fitOver(
                    ThunderArmor.BOOTS.get(), 0.50f);
        });
    }
}
