package com.melmelix.serum.armor;

import com.melmelix.MelmeLixMod;
import com.melmelix.herosuit.HeroSuits;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The armour skin of the super soldier serum.
 *
 * <p>The four pieces — {@code super_soldier_helmet/chestplate/leggings/boots} — work as
 * ordinary armour using the {@link HeroSuits#SUPER_SOLDIER} stats. The CHESTPLATE alone
 * provides the magnets.
 */
public final class SuperSoldierArmor {

    private SuperSoldierArmor() {}

    // Taken from the shared SUPER_SOLDIER stats.
    public static final int  DURABILITY    = HeroSuits.SUPER_SOLDIER.durability();
    public static final int  ENCHANTABILITY = HeroSuits.SUPER_SOLDIER.enchantability();

    /** The serum skin material — the super-soldier defense table, toughness and knockback
     *  resistance, with {@link #ENCHANTABILITY}; durability is set on the {@code Item.Properties}
     *  below. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            UruGear.ARMOR_MATERIALS.register("super_soldier", () -> {
                var stats = HeroSuits.SUPER_SOLDIER;
                EnumMap<ArmorItem.Type, Integer> defense = stats.defense();
                // Defense, toughness and knockback come from the shared stats, so changing
                // HeroSuits changes every piece; repairs use iron ingots.
                return new ArmorMaterial(defense, ENCHANTABILITY,
                        SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(Items.IRON_INGOT),
                        List.of(new ArmorMaterial.Layer(
                                MelmeLixMod.id("super_soldier"))),
                        stats.toughness(), stats.knockback());
            });

    // -----------------------------------------------------------------------------------------
    // The four pieces.
    // -----------------------------------------------------------------------------------------

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Each piece is built lazily by create() when the register fires, so MATERIAL must already be
     * registered on the same bus.
     */
    public static final DeferredItem<ArmorItem> HELMET =
            ITEMS.register("super_soldier_helmet", () -> create(ArmorItem.Type.HELMET));
    public static final DeferredItem<ArmorItem> CHESTPLATE =
            ITEMS.register("super_soldier_chestplate", () -> create(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<ArmorItem> LEGGINGS =
            ITEMS.register("super_soldier_leggings", () -> create(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<ArmorItem> BOOTS =
            ITEMS.register("super_soldier_boots", () -> create(ArmorItem.Type.BOOTS));

    /** Registers the items on the mod event bus. */
    public static void register(IEventBus modBus) {
        // This must run during mod construction, before the register event fires, or the four
        // holders never resolve.
        ITEMS.register(modBus);
    }

    /**
     * For example, a boots piece gets the BOOTS multiplier times DURABILITY as its max damage.
     */
    private static ArmorItem create(ArmorItem.Type type) {
        // Per-piece durability is DURABILITY scaled by the type's multiplier (vanilla rule).
        return new ArmorItem(MATERIAL, type, new Item.Properties()
                .durability(type.getDurability(DURABILITY)));
    }

    // -----------------------------------------------------------------------------------------
    // Queries.
    // -----------------------------------------------------------------------------------------

    /** True if {@code stack} is any super-soldier skin piece. */
    public static boolean is(ItemStack stack) {
        // An empty stack is rejected first, so no empty stack ever matches a piece.
        if (stack.isEmpty()) return false;
        var item = stack.getItem();
        // Identity comparison works because each DeferredItem resolves to the single registered
        // instance; calling get() before registration completes would fail.
        return item == HELMET.get() || item == CHESTPLATE.get()
                || item == LEGGINGS.get() || item == BOOTS.get();
    }

    /** All four pieces, in head-to-toe order, for tab registration. */
    public static List<Item> tabItems() {
        // The list is immutable, and it resolves the holders, so it may only be called after item
        // registration.
        return List.of(HELMET.get(), CHESTPLATE.get(), LEGGINGS.get(), BOOTS.get());
    }

    /** True if {@code player} wears the super-soldier CHESTPLATE — the magnet condition. */
    public static boolean hasMagnets(Player player) {
        // A null player counts as having no magnets, rather than throwing.
        return player != null && wearsChest(player);
    }

    /**
     * Only the chest slot is checked, so magnets need the chestplate alone, whatever else is worn.
     */
    private static boolean wearsChest(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.CHEST).getItem()
                == CHESTPLATE.get();
    }
}
