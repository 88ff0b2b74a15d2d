/*
 * The thunder armor set is registered here: the chestplate, leggings and boots, a cape, and an
 * armor material built from HeroSuits.THUNDER stats. ThunderArmor also provides wear checks that
 * the rest of the storm code uses. register must be given the mod bus so the deferred items and
 * ThunderSuitUp attachments resolve. The material lives in UruGear's register instead. Every fifth
 * server tick a knockback-resistance modifier is added or removed to match stormBonus. That bonus
 * needs a full unspent set plus a held or in-flight storm weapon. ThunderArmorItem keeps mending
 * and repair off the pieces through several separate hooks.
 */
package com.melmelix.storm.armor;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.herosuit.HeroSuits;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.uru.UruGear;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The thunder armor set and its cape. */
@EventBusSubscriber(modid = "melmelix")
public final class ThunderArmor {

    private ThunderArmor() {}

    /**
     * This is read once at class load. create passes it to each armor type, which multiplies it by
     * that piece's base durability.
     */
    public static final int DURABILITY = HeroSuits.THUNDER.durability();

    public static final int ENCHANTABILITY = HeroSuits.THUNDER.enchantability();

    /**
     * This is added flat (ADD_VALUE) to knockback resistance while the storm bonus holds.
     */
    public static final double BONUS_KNOCKBACK = 0.2;

    public static final float COOLDOWN_SCALE = 0.9F;

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/models/armor/thunder.png");

    private static final ResourceLocation BONUS_ID = MelmeLixMod.id("thunder_storm_bonus");

    /** Every storm ability, whichever gem source it comes from. */
    public static final Set<GemAbility> STORM_ABILITIES =
            Collections.unmodifiableSet(
                    EnumSet.of(
                            GemAbility.LIGHTNING_MODE,
                            GemAbility.STORM_BOLTS,
                            GemAbility.ASGARD_BIFROST,
                            GemAbility.THROW_MJOLNIR,
                            GemAbility.RECALL_MJOLNIR,
                            GemAbility.UNWORTHY_PIN,
                            GemAbility.LIGHTNING_FIST,
                            GemAbility.THUNDERCLAP,
                            GemAbility.MJOLNIR_CHARGE,
                            GemAbility.MJOLNIR_SLAM,
                            GemAbility.SUMMON_BIFROST,
                            GemAbility.THROW_STORMBREAKER,
                            GemAbility.RECALL_STORMBREAKER,
                            GemAbility.GOD_SLAM,
                            GemAbility.THUNDER_CLEAVE,
                            GemAbility.AXE_ORBIT,
                            GemAbility.BRANCH_RECALL,
                            GemAbility.LIGHTNING_STRIKE,
                            GemAbility.GOD_OF_THUNDER,
                            GemAbility.STORMBREAKER_GOD,
                            GemAbility.STORMBREAKER_FLIGHT));

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            UruGear.ARMOR_MATERIALS.register(
                    "thunder",
                    () -> {
                        var t = HeroSuits.THUNDER;
                        // The repair ingredient is EMPTY, so no material item matches this armor
                        // in an anvil.
                        return new ArmorMaterial(
                                t.defense(),
                                ENCHANTABILITY,
                                SoundEvents.ARMOR_EQUIP_IRON,
                                () -> Ingredient.EMPTY,
                                List.of(new ArmorMaterial.Layer(MelmeLixMod.id("thunder"))),
                                t.toughness(),
                                t.knockback());
                    });

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * These items exist only after ITEMS is attached to the mod bus in register. Calling get()
     * before then fails.
     */
    public static final DeferredItem<ArmorItem> CHESTPLATE =
            ITEMS.register("thunder_chestplate", () -> create(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<ArmorItem> LEGGINGS =
            ITEMS.register("thunder_leggings", () -> create(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<ArmorItem> BOOTS =
            ITEMS.register("thunder_boots", () -> create(ArmorItem.Type.BOOTS));

    public static final DeferredItem<ThunderCapeItem> CAPE =
            ITEMS.register("thunder_cape", () -> new ThunderCapeItem(new Item.Properties().stacksTo(1)));

    /**
     * Both deferred registers must be attached during mod construction, before registry events
     * fire.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ThunderSuitUp.ATTACHMENTS.register(modBus);
    }

    /**
     * setNoRepair, isValidRepairItem, canGrindstoneRepair and the empty material ingredient
     * together block each repair path.
     */
    private static ArmorItem create(ArmorItem.Type type) {
        // No anvil repair.
        return new ThunderArmorItem(type, new Item.Properties().durability(type.getDurability(DURABILITY)).setNoRepair());
    }

    /** The three armor pieces and the cape, for the creative tab. */
    public static List<Item> tabItems() {
        return List.of(CHESTPLATE.get(), LEGGINGS.get(), BOOTS.get(), CAPE.get());
    }

    /** Is this one of the storm suit's own pieces - the chestplate, leggings or boots. */
    public static boolean is(ItemStack stack) {
        Item item = stack.getItem();
        // The cape is deliberately not counted as a suit piece.
        return item == CHESTPLATE.get() || item == LEGGINGS.get() || item == BOOTS.get();
    }

    /** Does the storm suit's piece for this slot sit in it. */
    public static boolean wears(LivingEntity entity, EquipmentSlot slot) {
        Item item = entity.getItemBySlot(slot).getItem();
        // Any slot other than chest, legs or feet, such as HEAD or a hand, is never a suit slot.
        return switch (slot) {
            case CHEST -> item == CHESTPLATE.get();
            case LEGS -> item == LEGGINGS.get();
            case FEET -> item == BOOTS.get();
            default -> false;
        };
    }

    /** Is the whole storm suit upon this wearer - all three pieces. */
    public static boolean fullSet(Player p) {
        return p.getItemBySlot(EquipmentSlot.CHEST).getItem() == CHESTPLATE.get()
                && p.getItemBySlot(EquipmentSlot.LEGS).getItem() == LEGGINGS.get()
                && p.getItemBySlot(EquipmentSlot.FEET).getItem() == BOOTS.get();
    }

    /** Is any piece of the suit spent. */
    public static boolean anySpent(Player p) {
        for (EquipmentSlot slot :
                new EquipmentSlot[] {
                    EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
                }) {
            ItemStack s = p.getItemBySlot(slot);
            // The is(s) check skips foreign items in these slots, so only suit pieces are asked
            // whether they are spent.
            if (is(s) && HeroSuits.spent(s)) return true;
        }
        return false;
    }

    /**
     * Does the suit's storm bonus apply: a full, unspent set whose wearer holds Mjölnir or
     * Stormbreaker, or has a thrown Stormbreaker in flight.
     */
    public static boolean stormBonus(Player p) {
        // A null player is false. The cheap slot checks run before the weapon and in-flight
        // lookups, which short-circuit.
        return p != null
                && fullSet(p)
                && !anySpent(p)
                && (StormArts.holds(p, Weapon.MJOLNIR)
                        || StormArts.holds(p, Weapon.STORMBREAKER)
                        || ThrownStormbreaker.inFlightFor(p));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // This runs only on the server and only on every fifth tick, so the bonus can lag a state
        // change by up to four ticks.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 0) return;
        AttributeInstance kb = p.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb == null) return;
        boolean on = stormBonus(p);
        // hasModifier guards both branches, so the modifier is neither added twice (which the
        // attribute rejects) nor removed needlessly. It is transient and not saved, so this tick
        // restores it after rejoining.
        if (on && !kb.hasModifier(BONUS_ID)) {
            kb.addTransientModifier(
                    new AttributeModifier(BONUS_ID, BONUS_KNOCKBACK, AttributeModifier.Operation.ADD_VALUE));
        } else if (!on && kb.hasModifier(BONUS_ID)) {
            kb.removeModifier(BONUS_ID);
        }
    }

    /** The storm's armor: caps wear, refuses mending and any repair. */
    public static class ThunderArmorItem extends ArmorItem {

        public ThunderArmorItem(ArmorItem.Type type, Item.Properties properties) {
            super(MATERIAL, type, properties);
        }

        @Override
        public ResourceLocation getArmorTexture(
                ItemStack stack,
                Entity entity,
                EquipmentSlot slot,
                ArmorMaterial.Layer layer,
                boolean innerModel) {
            // Every piece and layer uses one texture, overriding the material's layer id.
            return TEXTURE;
        }

        public <T extends LivingEntity> int damageItem(
                ItemStack stack, int amount, T entity, Consumer<Item> onBroken) {
            // The wear actually applied is whatever HeroSuits.clampWear returns for this stack and
            // requested amount.
            return HeroSuits.clampWear(stack, amount);
        }

        @Override
        public int getBarWidth(ItemStack stack) {
            return HeroSuits.barWidth(stack, super.getBarWidth(stack));
        }

        public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
            return false;
        }

        @Override
        public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
            // Only mending is excluded; every other enchantment defers to the vanilla check.
            return !enchantment.is(Enchantments.MENDING) && super.supportsEnchantment(stack, enchantment);
        }

        // Books can't add mending either.
        @Override
        public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
            // A book with no stored enchantments falls back to EMPTY, so it counts as
            // mending-free.
            boolean booked = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY)
                    .keySet()
                    .stream()
                    .anyMatch(e -> e.is(Enchantments.MENDING));
            return !booked && super.isBookEnchantable(stack, book);
        }

        // Strips mending that got onto the piece anyway.
        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            super.inventoryTick(stack, level, entity, slot, selected);
            // The check runs on the server every 40 ticks of the holder's tick count, not of the
            // item's.
            if (level.isClientSide || entity.tickCount % 40 != 0) return;
            // This is a cheap early exit before scanning the enchantment keys.
            if (!stack.isEnchanted()) return;
            boolean stillMending = stack.getEnchantments().keySet().stream().anyMatch(e -> e.is(Enchantments.MENDING));
            if (stillMending) {
                // updateEnchantments rewrites the stack's enchantment component with only mending
                // removed, leaving other enchantments and levels as they were.
                EnchantmentHelper.updateEnchantments(
                        stack, m -> m.removeIf(e -> e.is(Enchantments.MENDING)));
            }
        }

        /** Not grindstone repairable. */
        public boolean canGrindstoneRepair(ItemStack stack) {
            return false;
        }

        @Override
        public void appendHoverText(
                ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            // The two set lines are appended after vanilla's lines, so enchantments and durability
            // show first.
            super.appendHoverText(stack, context, tooltip, flag);
            tooltip.add(Component.translatable("tooltip.melmelix.thunder.set").withStyle(ChatFormatting.GRAY));
            tooltip.add(
                    Component.translatable("tooltip.melmelix.thunder.bonus").withStyle(ChatFormatting.BLUE));
        }
    }
}
