/*
 * Registers an armor material repaired with the chrono alloy and defines a helmet item built on
 * it, plus a check for whether a player has that item on. The material is created through a
 * deferred register when the class loads, which init exists to trigger. The repair ingredient is a
 * supplier, so the alloy item is looked up only when the game asks for it. worn reads a registry
 * holder, so it only works once registration has run.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.MelmeLixMod;
import com.melmelix.uru.UruGear;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Ruined Helmet: its armor material, repaired with chrono alloy, and the helmet item.
 */
public final class RuinedHelmet {
    /**
     * Defense per armor type: the helmet slot gets 2 points, and every type has an entry. The
     * remaining arguments are enchantability 10, the netherite equip sound, one texture layer
     * under the mod's id, toughness 1.0 and no knockback resistance.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            UruGear.ARMOR_MATERIALS.register("ruined_helmet", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 1);
                        map.put(ArmorItem.Type.LEGGINGS, 2);
                        map.put(ArmorItem.Type.CHESTPLATE, 3);
                        map.put(ArmorItem.Type.HELMET, 2);
                        map.put(ArmorItem.Type.BODY, 3);
                    }),
                    10,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(new ItemLike[]{ChronoRegistry.CHRONO_ALLOY.get()}),
                    List.of(new ArmorMaterial.Layer(MelmeLixMod.id("ruined_helmet"))),
                    1.0f, 0.0f));

    private RuinedHelmet() {}

    /** Loads the class so the material gets registered. */
    public static void init() { }

    /** Whether the player is wearing the helmet in the head slot. */
    public static boolean worn(Player player) {
        // A null player, or an empty or different head item, gives false.
        return player != null && player.getItemBySlot(EquipmentSlot.HEAD).is(ChronoRegistry.HELMET_ITEM.get());
    }

    /** The helmet item: fixed material and its tooltip lines. */
    public static final class HelmetItem extends ArmorItem {
        public HelmetItem(Properties properties) {
            // Passes the holder itself rather than its value, and fixes the item to the head slot.
            super(MATERIAL, Type.HELMET, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                    TooltipFlag flag) {
            tooltip.add(Component.translatable("tooltip.melmelix.ruined_helmet").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.melmelix.ruined_helmet.lore")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
