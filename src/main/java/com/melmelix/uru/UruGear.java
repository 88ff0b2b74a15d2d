/*
 * Holds static data for Uru equipment: a deferred armour-material entry, a tool tier, and a
 * builder for the spear's attribute modifiers. The armour material and the tier both read their
 * repair ingredient from the Uru ingot through a supplier. The ingot is therefore only looked up
 * when a repair is checked, not when this class loads.
 */
package com.melmelix.uru;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModItems;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Uru gear: the armour material, the tool tier and the spear's attributes.
 */
public final class UruGear {

    private UruGear() {}

    /**
     * Entries in this register exist only once it has been attached to the mod event bus; until
     * then URU_ARMOR cannot be resolved.
     */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "melmelix");

    /**
     * This factory runs at registration time, not at class initialisation.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> URU_ARMOR =
            ARMOR_MATERIALS.register("uru", () -> {
                EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
                // Player pieces add up to 4 + 7 + 9 + 4 = 24 armour points for a full set.
                defense.put(ArmorItem.Type.BOOTS, 4);
                defense.put(ArmorItem.Type.LEGGINGS, 7);
                defense.put(ArmorItem.Type.CHESTPLATE, 9);
                defense.put(ArmorItem.Type.HELMET, 4);
                // BODY is the animal body-armour slot, so it gets its own value apart from the
                // four player pieces.
                defense.put(ArmorItem.Type.BODY, 12);
                // After the defence map come enchantability 18, the equip sound, the repair
                // ingredient, one texture layer under the mod's namespace, toughness 3.5 and
                // knockback resistance 0.15.
                return new ArmorMaterial(defense, 18, SoundEvents.ARMOR_EQUIP_NETHERITE,
                        () -> Ingredient.of(new ItemLike[]{ModItems.URU_INGOT.get()}),
                        List.of(new ArmorMaterial.Layer(MelmeLixMod.id("uru"))),
                        3.5f, 0.15f);
            });

    /** The Uru tool tier, repaired with Uru ingots. */
    public static final Tier URU = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            2800,        // uses
            10.0f,       // speed
            5.0f,        // attack damage bonus
            18,          // enchantability
            () -> Ingredient.of(new ItemLike[]{ModItems.URU_INGOT.get()}));

    public static final int ARMOR_DURABILITY = 45;

    /** Sword attributes for the Uru spear, plus extra interaction reach in the main hand. */
    public static ItemAttributeModifiers spearAttributes() {
        // The sword helper adds the tier's 5.0 bonus to the 5 given here. A player therefore hits
        // for 1 + 5 + 5 = 11 and attacks 4 - 2.9 = 1.1 times a second. The reach modifier gives
        // 1.5 extra blocks of entity reach, only in the main hand.
        return SwordItem.createAttributes(URU, 5, -2.9f)
                .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
                        new AttributeModifier(MelmeLixMod.id("uru_spear_reach"), 1.5,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
    }
}
