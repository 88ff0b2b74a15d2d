package com.melmelix.ironman.suit;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.workshop.ArcReactors;
import com.melmelix.registry.ModItems;
import com.melmelix.uru.UruGear;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Mark I armor set, repaired with iron ingots.
 */
public final class Mark1Armor {
    /** Base durability shared by the four pieces (scaled per slot). */
    public static final int DURABILITY = 20;

    /** Knockback resistance of the material. */
    public static final float KNOCKBACK_RESISTANCE = 0.05F;

    /** The armor material the suit's pieces are made from. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = UruGear.ARMOR_MATERIALS.register("mark1", () -> {
        // Defense per slot.
        var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
        // BODY is filled in as well because the material takes a value for every type.
        defense.put(ArmorItem.Type.BOOTS, 2);
        defense.put(ArmorItem.Type.LEGGINGS, 5);
        defense.put(ArmorItem.Type.CHESTPLATE, 7);
        defense.put(ArmorItem.Type.HELMET, 2);
        defense.put(ArmorItem.Type.BODY, 7);
        return new ArmorMaterial(
                defense,
                6,                               // enchantability
                SoundEvents.ARMOR_EQUIP_NETHERITE,
                () -> Ingredient.of(Items.IRON_INGOT), // repaired with iron ingots
                List.of(new ArmorMaterial.Layer(MelmeLixMod.id("mark1"))),
                1.0F,                            // toughness
                KNOCKBACK_RESISTANCE);
    });

    /** The slot order the state queries walk. */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private Mark1Armor() {
    }

    /** Loads the class so the material gets registered. */
    public static void init() {
    }

    /** Builds one armor piece of the given slot type. */
    public static ArmorItem create(ArmorItem.Type type) {
        // Durability is DURABILITY times the type's own multiplier.
        return new ArmorItem(MATERIAL, type,
                new Item.Properties().durability(type.getDurability(DURABILITY)));
    }

    /** Is this stack one of the set's pieces? */
    public static boolean is(ItemStack stack) {
        // An empty stack is never a piece, whatever its item reports.
        if (stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        return item == ModItems.MARK1_HELMET.get()
                || item == ModItems.MARK1_CHESTPLATE.get()
                || item == ModItems.MARK1_LEGGINGS.get()
                || item == ModItems.MARK1_BOOTS.get();
    }

    /** How many of the four slots hold a set piece. */
    public static int pieces(LivingEntity entity) {
        int n = 0;
        for (EquipmentSlot slot : SLOTS) {
            if (is(entity.getItemBySlot(slot))) {
                n++;
            }
        }
        return n;
    }

    /** Is the full set worn? */
    public static boolean fullSet(LivingEntity entity) {
        // Null counts as no set, so callers can pass an absent entity.
        return entity != null && pieces(entity) == SLOTS.length;
    }

    /** Is this a player with arc-reactor power (see {@code ArcReactors})? */
    public static boolean powered(LivingEntity entity) {
        return entity instanceof Player player && ArcReactors.powered(player);
    }

    /** The worn Mark I chestplate, or an empty stack. */
    public static ItemStack chest(LivingEntity entity) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        // Any other chest item, including an empty slot, yields ItemStack.EMPTY, never null.
        return chest.getItem() == ModItems.MARK1_CHESTPLATE.get() ? chest : ItemStack.EMPTY;
    }
}
