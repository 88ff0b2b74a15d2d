/*
 * Registers an armor material and three armor pieces (chest, legs, feet) through deferred
 * registers, and gives a slot test for whether an entity wears one of them. The material's
 * defense, enchantability, toughness and knockback, and each piece's durability, come from the
 * shared HeroSuits.XMEN97 stats, while repairs use leather. register must attach ITEMS to the mod
 * event bus before the item holders can be resolved with get(), which both tabItems and wears do.
 */
package com.melmelix.xgene.armor;

import com.melmelix.MelmeLixMod;
import com.melmelix.herosuit.HeroSuits;
import com.melmelix.uru.UruGear;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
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
 * The X-Men '97 armor set: its material, the chestplate, leggings and boots,
 * and the item class they share.
 */
public final class XMen97Armor {

    /**
     * Every piece and every layer renders with this one texture, because getArmorTexture below
     * ignores the slot and the layer.
     */
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/models/armor/xmen97.png");

    /**
     * The supplier runs when the registry fires, so HeroSuits.XMEN97 is read at that point and not
     * when the class loads.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            UruGear.ARMOR_MATERIALS.register("xmen97", () -> {
                final HeroSuits.Stats stats = HeroSuits.XMEN97;
                return new ArmorMaterial(
                        stats.defense(),
                        stats.enchantability(),
                        SoundEvents.ARMOR_EQUIP_LEATHER,
                        () -> Ingredient.of(Items.LEATHER),
                        List.of(new ArmorMaterial.Layer(MelmeLixMod.id("xmen97"))),
                        stats.toughness(),
                        stats.knockback());
            });

    /**
     * Uses the same namespace as MelmeLixMod.id; items registered here must share it with
     * their models and lang keys.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Each piece goes through create with its own armor type, and that type picks its durability.
     */
    public static final DeferredItem<ArmorItem> CHESTPLATE =
            ITEMS.register("xmen97_chestplate", () -> create(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<ArmorItem> LEGGINGS =
            ITEMS.register("xmen97_leggings", () -> create(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<ArmorItem> BOOTS =
            ITEMS.register("xmen97_boots", () -> create(ArmorItem.Type.BOOTS));

    private XMen97Armor() {
    }

    /**
     * Must be called with the mod event bus; until ITEMS is attached there, none of the three item
     * holders gets registered.
     */
    public static void register(final IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * Durability is looked up per armor type, so the chestplate, leggings and boots can each wear
     * out after a different count.
     */
    private static ArmorItem create(final ArmorItem.Type type) {
        return new XMen97ArmorItem(type,
                new Item.Properties().durability(HeroSuits.XMEN97.durability(type)));
    }

    /** The three pieces for the creative tab. */
    public static List<Item> tabItems() {
        return List.of(CHESTPLATE.get(), LEGGINGS.get(), BOOTS.get());
    }

    /**
     * Whether the entity wears this set's piece in the given slot.
     *
     * @param entity the wearer
     * @param slot the slot to check
     * @return true if the slot holds the matching X-Men '97 piece
     */
    public static boolean wears(final LivingEntity entity, final EquipmentSlot slot) {
        // An empty slot gives the air item, which never equals any of the three pieces.
        final Item worn = entity.getItemBySlot(slot).getItem();
        return switch (slot) {
            case CHEST -> worn == CHESTPLATE.get();
            case LEGS -> worn == LEGGINGS.get();
            case FEET -> worn == BOOTS.get();
            // The set has no helmet, so the head and every other slot report false.
            default -> false;
        };
    }

    public static class XMen97ArmorItem extends ArmorItem {

        public XMen97ArmorItem(final ArmorItem.Type type, final Item.Properties props) {
            super(MATERIAL, type, props);
        }

        @Override
        public ResourceLocation getArmorTexture(final ItemStack stack, final Entity entity,
                final EquipmentSlot slot, final ArmorMaterial.Layer layer,
                final boolean innerModel) {
            // Returned for any stack, slot, layer and inner or outer model.
            return TEXTURE;
        }

        /**
         * Returns HeroSuits.clampWear's result for the stack and the requested amount.
         */
        public <T extends LivingEntity> int damageItem(final ItemStack stack, final int amount,
                final T entity, final Consumer<Item> onBroken) {
            // Damage goes through the shared hero-suit wear rules.
            return HeroSuits.clampWear(stack, amount);
        }

        @Override
        public int getBarWidth(final ItemStack stack) {
            // The vanilla width, computed from the stack's damage, is handed to
            // HeroSuits.barWidth, and its result is the width shown.
            return HeroSuits.barWidth(stack, super.getBarWidth(stack));
        }

    }

}
