package com.melmelix.ironman.suit;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModItems;
import com.melmelix.uru.UruGear;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The built-in Iron Man marks II..VII. Each mark registers its own armour material and has four pieces
 * (helmet, chestplate, leggings, boots); a full set grants the mark's {@link #strength}
 * (see {@link MarkSuitBody}).
 */
public enum MarkSuit {
    /**
     * Defense values are in the order helmet, chestplate, leggings, boots, matching the puts
     * below.
     */
    MARK2("mark2", new int[] { 3, 8, 6, 3 }, 3.0F, 0.10F, 35, 12, 2.0),
    MARK3("mark3", new int[] { 4, 8, 7, 3 }, 4.0F, 0.15F, 40, 15, 3.0),
    MARK4("mark4", new int[] { 4, 9, 7, 3 }, 4.5F, 0.15F, 43, 15, 3.5),
    MARK5("mark5", new int[] { 4, 9, 7, 4 }, 4.5F, 0.15F, 41, 16, 3.5),
    MARK6("mark6", new int[] { 4, 9, 8, 4 }, 5.0F, 0.20F, 50, 16, 4.0),
    MARK7("mark7", new int[] { 5, 9, 8, 4 }, 5.5F, 0.25F, 54, 17, 5.0);

    public final String id;
    /** Base durability; each piece scales it via {@link net.minecraft.world.item.ArmorItem.Type#getDurability}. */
    public final int durability;
    /** Attack damage granted while the full set is worn. */
    public final double strength;
    public final DeferredHolder<ArmorMaterial, ArmorMaterial> material;

    MarkSuit(final String id, final int[] defense, final float toughness, final float knockback, final int durability,
        final int enchantability, final double strength) {
        this.id = id;
        this.durability = durability;
        this.strength = strength;
        // Registration happens when the enum is first loaded, so init() has to run while
        // ARMOR_MATERIALS still accepts entries.
        this.material = UruGear.ARMOR_MATERIALS.register(id, () -> {
            final EnumMap<ArmorItem.Type, Integer> d = new EnumMap<>(ArmorItem.Type.class);
            d.put(ArmorItem.Type.HELMET, defense[0]);
            d.put(ArmorItem.Type.CHESTPLATE, defense[1]);
            d.put(ArmorItem.Type.LEGGINGS, defense[2]);
            d.put(ArmorItem.Type.BOOTS, defense[3]);
            // BODY reuses the chestplate value.
            d.put(ArmorItem.Type.BODY, defense[1]);
            return new ArmorMaterial(d, enchantability, SoundEvents.ARMOR_EQUIP_NETHERITE,
                () -> Ingredient.of(new ItemLike[] { Items.IRON_INGOT }),
                List.of(new ArmorMaterial.Layer(MelmeLixMod.id(id))), toughness, knockback);
        });
    }

    /**
     * Call during mod setup; the body is empty on purpose.
     */
    public static void init() {
        // no-op: forces enum init and with it the ARMOR_MATERIALS registrations.
    }

    /** Creates an armour piece of this mark for the given slot type. */
    public ArmorItem create(final ArmorItem.Type type) {
        return new ArmorItem(this.material, type,
            new Item.Properties().durability(type.getDurability(this.durability)));
    }

    /** The four pieces of this mark: helmet, chestplate, leggings, boots. */
    public List<Item> pieces() {
        // List order is helmet, chestplate, leggings, boots; chest() relies on index 1 being the
        // chestplate.
        return switch (this) {
            case MARK2 -> List.of((Item) ModItems.MARK2_HELMET.get(), (Item) ModItems.MARK2_CHESTPLATE.get(), (Item) ModItems.MARK2_LEGGINGS.get(), (Item) ModItems.MARK2_BOOTS.get());
            case MARK3 -> List.of((Item) ModItems.MARK3_HELMET.get(), (Item) ModItems.MARK3_CHESTPLATE.get(), (Item) ModItems.MARK3_LEGGINGS.get(), (Item) ModItems.MARK3_BOOTS.get());
            case MARK4 -> List.of((Item) ModItems.MARK4_HELMET.get(), (Item) ModItems.MARK4_CHESTPLATE.get(), (Item) ModItems.MARK4_LEGGINGS.get(), (Item) ModItems.MARK4_BOOTS.get());
            case MARK5 -> List.of((Item) ModItems.MARK5_HELMET.get(), (Item) ModItems.MARK5_CHESTPLATE.get(), (Item) ModItems.MARK5_LEGGINGS.get(), (Item) ModItems.MARK5_BOOTS.get());
            case MARK6 -> List.of((Item) ModItems.MARK6_HELMET.get(), (Item) ModItems.MARK6_CHESTPLATE.get(), (Item) ModItems.MARK6_LEGGINGS.get(), (Item) ModItems.MARK6_BOOTS.get());
            case MARK7 -> List.of((Item) ModItems.MARK7_HELMET.get(), (Item) ModItems.MARK7_CHESTPLATE.get(), (Item) ModItems.MARK7_LEGGINGS.get(), (Item) ModItems.MARK7_BOOTS.get());
        };
    }

    /** Whether the stack is one of this mark's pieces. */
    public boolean is(final ItemStack stack) {
        // Empty stacks never count as a piece.
        return !stack.isEmpty() && pieces().contains(stack.getItem());
    }

    /** Whether the entity wears this mark in every armour slot. */
    public boolean fullSet(final LivingEntity entity) {
        if (entity == null) return false;
        // Any slot that is empty or holds another mark's piece makes the set incomplete.
        for (final EquipmentSlot slot : Mark1Armor.SLOTS) {
            if (!is(entity.getItemBySlot(slot))) return false;
        }
        return true;
    }

    /** Whether the entity wears this mark's chestplate. */
    public boolean chest(final LivingEntity entity) {
        // Compares only the item type, so a damaged or enchanted chestplate still counts.
        return entity.getItemBySlot(EquipmentSlot.CHEST).getItem() == this.pieces().get(1);
    }

    /** Gives the whole set to the player; pieces that don't fit the inventory are dropped. */
    public void giveSet(final ServerPlayer player) {
        for (final Item piece : this.pieces()) {
            final ItemStack stack = new ItemStack(piece);
            // When the inventory has no room, the stack is dropped at the player instead of lost.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /**
     * Returns the first mark owning the stack, or null for non-mark items and empty stacks.
     */
    public static MarkSuit of(final ItemStack stack) {
        for (final MarkSuit m : values()) {
            if (m.is(stack)) return m;
        }
        return null;
    }
}
