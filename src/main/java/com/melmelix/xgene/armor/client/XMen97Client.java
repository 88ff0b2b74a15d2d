/*
 * Supplies custom humanoid armor models for the three X-Men '97 pieces and tells the cape renderer
 * how far each piece stands off the body. During client extension registration, one
 * IClientItemExtensions is bound to all three items. It asks SuitOverlays whether the wearer's
 * skin is hidden under the slot and picks the flat model if so, otherwise the proud one. The model
 * method builds each model lazily into MODELS, one per slot and variant, and reuses it on later
 * calls.
 */
package com.melmelix.xgene.armor.client;

import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.ironman.suit.client.SuitOverlays;
import com.melmelix.xgene.armor.XMen97Armor;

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
 * Client side of the X-Men '97 armor: a cached model per slot in a flat and a
 * proud variant, and the cape fits for each piece.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class XMen97Client {

    private static final HumanoidModel<?>[][] MODELS = new HumanoidModel<?>[3][2]; // [slot][0 = flat, 1 = proud]

    private XMen97Client() {
    }

    public static HumanoidModel<?> model(final EquipmentSlot slot, final boolean proud) {
        // Only CHEST and LEGS get rows of their own; every other slot falls to row 2, the boots,
        // so callers must filter slots first. Example: LEGS with proud true reads MODELS[1][1],
        // built from leggingsProud.
        final int t = slot == EquipmentSlot.CHEST ? 0 : slot == EquipmentSlot.LEGS ? 1 : 2;
        final int mode = proud ? 1 : 0;
        if (MODELS[t][mode] == null) {
            final ModelPart root = switch (t) {
                case 0 -> proud ? XMen97Models.chestplateProud() : XMen97Models.chestplate();
                case 1 -> proud ? XMen97Models.leggingsProud() : XMen97Models.leggings();
                default -> proud ? XMen97Models.bootsProud() : XMen97Models.boots();
            };
            MODELS[t][mode] = new HumanoidModel<>(root);
        }
        return MODELS[t][mode];
    }

    @SubscribeEvent
    public static void clientExtensions(final RegisterClientExtensionsEvent event) {
        final IClientItemExtensions ext = new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(final LivingEntity wearer,
                    final ItemStack stack, final EquipmentSlot slot, final HumanoidModel<?> original) {
                // Head and hand slots keep the vanilla model.
                if (slot != EquipmentSlot.CHEST && slot != EquipmentSlot.LEGS && slot != EquipmentSlot.FEET) {
                    return original;
                }
                return model(slot, !SuitOverlays.skinHiddenUnder(wearer, slot));
            }
        };
        event.registerItem(ext, XMen97Armor.CHESTPLATE.get(), XMen97Armor.LEGGINGS.get(), XMen97Armor.BOOTS.get());
    }

    @SubscribeEvent
    public static void clientSetup(final FMLClientSetupEvent event) {
        // Tell the cape renderer how far each piece sits out from the body.
        event.enqueueWork(() -> {
            // enqueueWork defers these calls to the main thread; each line pairs a piece's item
            // with its fit offset.
            CapeRenderer.fitOver(XMen97Armor.CHESTPLATE.get(), XMen97Models.CHEST_FIT);
            CapeRenderer.fitOver(XMen97Armor.LEGGINGS.get(), XMen97Models.LEGS_FIT);
            CapeRenderer.fitOver(XMen97Armor.BOOTS.get(), XMen97Models.BOOTS_FIT);
        });
    }
}
