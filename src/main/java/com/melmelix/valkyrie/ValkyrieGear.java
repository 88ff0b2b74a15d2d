/*
 * Registers the valkyrie armor material through the uru gear deferred register and defines a tool
 * tier; both are repaired with uru ingots. The armor material carries the per-piece defense
 * values, enchantability 20, toughness 3.5 and knockback resistance 0.1. armorAttributes repeats
 * the same defense and toughness figures as item modifiers and adds a speed bonus. The spear and
 * dragonfang builders derive their damage from the tier.
 */
package com.melmelix.valkyrie;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModItems;
import com.melmelix.uru.UruGear;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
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
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The valkyrie armor material, the weapon tier, and the attribute modifiers for
 * the valkyrie armor pieces, spear and dragonfang. All are repaired with uru ingots.
 */
public final class ValkyrieGear {
    private ValkyrieGear() {}

    /**
     * The holder can be resolved only after the deferred register has run.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARMOR = UruGear.ARMOR_MATERIALS
            .register("valkyrie", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                        // Boots, leggings, chestplate and helmet give 4, 6, 9 and 4 defense;
                        // armorAttributes uses the same numbers.
                        m.put(ArmorItem.Type.BOOTS, 4);
                        m.put(ArmorItem.Type.LEGGINGS, 6);
                        m.put(ArmorItem.Type.CHESTPLATE, 9);
                        m.put(ArmorItem.Type.HELMET, 4);
                        m.put(ArmorItem.Type.BODY, 12);
                    }),
                    20,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(ModItems.URU_INGOT.get()),
                    List.of(new ArmorMaterial.Layer(MelmeLixMod.id("valkyrie"))),
                    3.5f, 0.1f));

    /** Netherite-grade tool tier. */
    public static final Tier TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2600, 10.0f, 5.0f, 20,
            () -> Ingredient.of(ModItems.URU_INGOT.get()));

    public static final int ARMOR_DURABILITY = 42;

    /**
     * The body is empty; calling it loads the class, so ARMOR registers before the deferred
     * register fires.
     */
    public static void init() {
    }

    public static ItemAttributeModifiers armorAttributes(ArmorItem.Type type) {
        int defense = switch (type) {
            case HELMET -> 4;
            case CHESTPLATE -> 9;
            case LEGGINGS -> 6;
            case BODY -> 12;
            // The default case covers BOOTS, giving 4.
            default -> 4;
        };
        // Each modifier applies only while the piece is worn in its own slot.
        EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(type.getSlot());
        // Gives every piece distinct modifier ids, such as valkyrie_chestplate_armor, so the ids
        // stay unique across pieces.
        String name = "valkyrie_" + type.getName();
        return ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(MelmeLixMod.id(name + "_armor"),
                        defense, AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(
                        MelmeLixMod.id(name + "_toughness"), 3.5, AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(
                        MelmeLixMod.id(name + "_knockback"), 0.1, AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.MOVEMENT_SPEED, new AttributeModifier(
                        MelmeLixMod.id(name + "_speed"), 0.03, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                        slot)
                .build();
    }

    public static ItemAttributeModifiers spearAttributes() {
        // Damage is 6 plus the tier's bonus of 5 plus the player's base 1, for 12. Attack speed is
        // 4 - 2.8 = 1.2 swings per second. Reach gains 1.5 blocks while the spear is held in the
        // main hand.
        return SwordItem.createAttributes(TIER, 6, -2.8f)
                .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
                        MelmeLixMod.id("valkyrie_spear_reach"), 1.5, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
    }

    public static ItemAttributeModifiers dragonfangAttributes() {
        // Same 12 damage as the spear, but faster: 4 - 2.2 = 1.8 swings per second, with no reach
        // bonus.
        return SwordItem.createAttributes(TIER, 6, -2.2f);
    }
}
