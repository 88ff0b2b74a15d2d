/*
 * Registers the three biker armor pieces and their shared armor material, and lets the rest of the
 * mod list them, test whether one is worn, and mend them. Each piece is a BikerArmorItem built on
 * the one MATERIAL holder, with durability scaled from the BIKER suit stats. Its wear and
 * durability bar go through HeroSuits instead of the stock item logic. flameMend is meant to be
 * called repeatedly for a server player and does nothing unless Rider.isFlameOn reports true.
 * register must be given the mod event bus, or the deferred items are never created.
 */
package com.melmelix.rider.armor;

import com.melmelix.MelmeLixMod;
import com.melmelix.herosuit.HeroSuits;
import com.melmelix.uru.UruGear;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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
 * The Rider's biker gear: jacket, trousers and boots in leather, tuned by the BIKER suit stats.
 *
 * <p>While Flame On is lit, each worn piece of the kit mends itself whenever {@link #flameMend} runs.
 */
public final class RiderArmor {

    private RiderArmor() {}

    public static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/models/armor/biker.png");

    /**
     * Both values are read once, from the BIKER stats, when this class initialises.
     */
    public static final int DURABILITY = HeroSuits.BIKER.durability();
    public static final int ENCHANTABILITY = HeroSuits.BIKER.enchantability();

    /** Flame mend, as a fraction of max durability per mend (1/150). */
    public static final float FLAME_MEND = 1 / 150f;

    /**
     * The items go in the "melmelix" namespace; the three holders below resolve only after
     * register has attached this register to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /**
     * The suppliers run at registration time, so create, and the MATERIAL holder it uses, are
     * touched only then and not when the class loads.
     */
    public static final DeferredItem<ArmorItem> JACKET = ITEMS.register("biker_jacket", () -> create(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<ArmorItem> TROUSERS = ITEMS.register("biker_trousers", () -> create(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<ArmorItem> BOOTS = ITEMS.register("biker_boots", () -> create(ArmorItem.Type.BOOTS));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    private static ArmorItem create(ArmorItem.Type type) {
        // Durability is the slot's base durability times DURABILITY, so one multiplier gives the
        // three pieces different maxima; with the vanilla bases, a multiplier of 15 would give the
        // jacket 16 × 15 = 240.
        return new BikerArmorItem(type, new Item.Properties().durability(type.getDurability(DURABILITY)));
    }

    /** jacket, trousers, boots — the tab's order. */
    public static java.util.List<net.minecraft.world.item.Item> tabItems() {
        // The list is immutable and keeps this order.
        return java.util.List.of(JACKET.get(), TROUSERS.get(), BOOTS.get());
    }

    /** Is the given armor item equipped in the matching slot? */
    public static boolean wears(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        // Only the exact registered item counts, and only in its own slot: the jacket worn in LEGS
        // gives false, as does any slot other than chest, legs or feet.
        net.minecraft.world.item.Item item = entity.getItemBySlot(slot).getItem();
        return switch (slot) {
            case CHEST -> item == JACKET.get();
            case LEGS -> item == TROUSERS.get();
            case FEET -> item == BOOTS.get();
            default -> false;
        };
    }

    /** The worn-kit mend, server-side, while Flame On burns. */
    public static void flameMend(ServerPlayer player) {
        // Dead players and players without Flame On are skipped before any stack is read.
        if (!com.melmelix.rider.Rider.isFlameOn(player) || !player.isAlive()) return;
        for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[] {
                net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET }) {
            ItemStack stack = player.getItemBySlot(slot);
            // Items other than the biker pieces are left alone, and so is an undamaged piece.
            if (!(stack.getItem() instanceof BikerArmorItem) || stack.getDamageValue() <= 0) continue;
            // The mend is 1/150 of max durability, rounded up and never below 1: a 240-durability
            // jacket gets ceil(1.6) = 2 per call, and a 100-durability piece gets ceil(0.67) = 1.
            int mend = Math.max(1, net.minecraft.util.Mth.ceil(stack.getMaxDamage() * FLAME_MEND));
            // Clamped at 0, so a piece with 1 damage and a mend of 2 ends fully repaired rather
            // than negative.
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - mend));
        }
    }

    public static class BikerArmorItem extends ArmorItem {
        public BikerArmorItem(Type type, Properties props) {
            // Every biker piece shares the same MATERIAL holder; only the slot type and the
            // durability differ.
            super(MATERIAL, type, props);
        }

        @Override
        public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
            // Every piece and layer, inner or outer, draws the single biker.png texture.
            return TEXTURE;
        }

        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<Item> onBroken) {
            return HeroSuits.clampWear(stack, amount);
        }

        @Override
        public int getBarWidth(ItemStack stack) {
            // The stock bar width is computed first and handed to HeroSuits.barWidth, which
            // decides the final width.
            return HeroSuits.barWidth(stack, super.getBarWidth(stack));
        }
    }

    /** The biker armor material, built from the BIKER suit stats. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = UruGear.ARMOR_MATERIALS.register("biker",
            () -> {
                // Defense, toughness and knockback come from the BIKER stats, and enchantability
                // from the cached ENCHANTABILITY. Repairs take leather, and equipping plays the
                // leather sound.
                HeroSuits.Stats s = HeroSuits.BIKER;
                return new ArmorMaterial(
                        s.defense(),
                        ENCHANTABILITY,
                        SoundEvents.ARMOR_EQUIP_LEATHER,
                        () -> Ingredient.of(Items.LEATHER),
                        List.of(new ArmorMaterial.Layer(MelmeLixMod.id("biker"))),
                        s.toughness(),
                        s.knockback());
            });
}
