package com.melmelix.herosuit;

import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.rider.armor.RiderArmor;
import com.melmelix.serum.armor.SuperSoldierArmor;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.xgene.armor.XMen97Armor;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Shared rules for the hero suits: armour stats per hero, the "spent"
 * state (one durability point left), the per-hit wear cap, and the
 * tooltip, anvil and break-message handling that goes with them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HeroSuits {

    private HeroSuits() {}

    /**
     * Armour stats for one hero's suit. {@code durability} is the
     * multiplier each armour type scales into its own durability.
     */
    public record Stats(int durability, int boots, int legs, int chest,
                        int helmet, float toughness, float knockback,
                        int enchantability) {

        /** The factor the shared pool is scaled by. */
        public static final int SET_FACTOR = 55;

        /**
         * Shared pool size: the multiplier times 55, so a durability of 40 gives 2200.
         */
        public int pool() { return durability * SET_FACTOR; }
        public int armour() { return boots + legs + chest + helmet; }
        /** Toughness summed over the four pieces. */
        public float totalToughness() { return toughness * 4; }
        /** Knockback resistance summed over the four pieces. */
        public float totalKnockback() { return knockback * 4; }

        /**
         * BODY reuses the chest value, so a body-slot lookup never comes back empty.
         */
        public EnumMap<ArmorItem.Type, Integer> defense() {
            EnumMap<ArmorItem.Type, Integer> map =
                    new EnumMap<>(ArmorItem.Type.class);
            map.put(ArmorItem.Type.BOOTS, boots);
            map.put(ArmorItem.Type.LEGGINGS, legs);
            map.put(ArmorItem.Type.CHESTPLATE, chest);
            map.put(ArmorItem.Type.HELMET, helmet);
            map.put(ArmorItem.Type.BODY, chest);
            return map;
        }

        /**
         * Each armour type scales the same multiplier into its own durability through
         * getDurability.
         */
        public int durability(ArmorItem.Type type) {
            return type.getDurability(durability);
        }
    }

    /**
     * The trailing fields are toughness and knockback per piece, then enchantability; the totals
     * multiply these by four.
     */
    public static final Stats SUPER_SOLDIER =
            new Stats(40, 3, 6, 7, 2, 1.0f, 0.0f, 15);
    /** Same stats as the Super Soldier suit. */
    public static final Stats XMEN97 = SUPER_SOLDIER;
    public static final Stats ANT_MAN =
            new Stats(40, 3, 6, 8, 3, 3.0f, 0.15f, 0);
    public static final Stats BLACK_PANTHER =
            new Stats(42, 3, 6, 7, 2, 1.0f, 0.025f, 0);
    public static final Stats BIKER =
            new Stats(42, 3, 6, 7, 2, 1.5f, 0.05f, 15);
    public static final Stats THUNDER =
            new Stats(46, 3, 7, 8, 3, 3.0f, 0.1f, 12);

    /** Melee damage bonus granted by power strength. */
    public static final double POWER_STRENGTH = 3.0;
    /** Most damage a single hit counts for in suit wear. */
    public static final float WEAR_CAP = 60.0F;

    // ====================================================================
    // Wear and the spent state
    // ====================================================================

    /** One durability point to go: the piece is spent. */
    public static boolean spent(ItemStack stack) {
        // Spent means exactly one point short of breaking; null, empty and undamageable stacks are
        // never spent.
        return stack != null && !stack.isEmpty() && stack.isDamageableItem()
                && stack.getDamageValue() >= stack.getMaxDamage() - 1;
    }

    /** Durability left before the piece is spent (0 for undamageable items). */
    public static int left(ItemStack stack) {
        // The max guards damage values already past the spent line, so the result never drops
        // below 0.
        return stack.isDamageableItem()
                ? Math.max(0, stack.getMaxDamage() - 1 - stack.getDamageValue())
                : 0;
    }

    /** Caps positive wear at what's left before the piece is spent;
     *  other amounts pass through untouched. */
    public static int clampWear(ItemStack stack, int amount) {
        // Zero and negative amounts, and undamageable stacks, skip the cap so repairs and no-ops
        // pass through unchanged.
        if (amount > 0 && stack.isDamageableItem()) {
            // Example: max 100 at damage 97 leaves 2, so a wear of 5 is cut to 2; at damage 99 it
            // is cut to 0.
            return Math.max(0, Math.min(amount,
                    stack.getMaxDamage() - 1 - stack.getDamageValue()));
        }
        return amount;
    }

    /** A spent piece's durability bar shows as empty. */
    public static int barWidth(ItemStack stack, int normal) {
        return spent(stack) ? 0 : normal;
    }

    /** Pool wear for one hit: damage capped at 60, rounded down to a
     *  multiple of 4, and at least 4 for any positive damage. */
    public static int poolWear(float damage) {
        // The negated comparison also returns 0 for NaN, which a plain damage <= 0 check would let
        // through.
        if (!(damage > 0)) return 0;
        // Examples: 2.5 gives 4, 37 gives 36, and anything from 60 up gives 60.
        return 4 * Math.max(1, (int) (Math.min(damage, 60f) / 4f));
    }

    // ====================================================================
    // Hero pieces
    // ====================================================================

    /** Whether the stack is a hero suit piece. */
    public static boolean heroPiece(ItemStack stack) {
        // Super Soldier pieces count as hero pieces for wear and rendering, yet they are not
        // undying, so they never lose modifiers or show the spent line.
        return undying(stack) || SuperSoldierArmor.is(stack);
    }

    /** Thunder, Biker and X-Men 97 pieces: these lose their modifiers
     *  once spent. */
    public static boolean undying(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item instanceof ThunderArmor.ThunderArmorItem
                || item instanceof RiderArmor.BikerArmorItem
                || item instanceof XMen97Armor.XMen97ArmorItem;
    }

    /**
     * True only when an undying piece in the slot is spent; spent Super Soldier pieces are ignored
     * here.
     */
    public static boolean spentIn(Player player, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        return undying(stack) && spent(stack);
    }

    /** Caps the damage a hit counts for in armour wear at 60 while any
     *  hero piece is worn. */
    public static float armourWear(Player player, float damage) {
        // Damage of 60 or less, and NaN, is returned unchanged without scanning the slots.
        if (!(damage > 60f)) return damage;
        // ARMOUR is declared further down, but as a static field it is initialised when the class
        // loads, before any call.
        for (EquipmentSlot slot : ARMOUR) {
            if (heroPiece(player.getItemBySlot(slot))) return 60f;
        }
        return damage;
    }

    // ====================================================================
    // The spent suit
    // ====================================================================

    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Translation key of the repair hint for the stack, or null. */
    private static String repairKey(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof ThunderArmor.ThunderArmorItem) {
            return "tooltip.melmelix.hero_suit.repair.thunder";
        }
        if (item instanceof RiderArmor.BikerArmorItem) {
            return "tooltip.melmelix.hero_suit.repair.biker";
        }
        if (item instanceof XMen97Armor.XMen97ArmorItem) {
            return "tooltip.melmelix.hero_suit.repair.xmen97";
        }
        // The belt is checked after the armour types, so an armour piece gets its own hint first.
        if (QuantumBelt.is(stack)) {
            return "tooltip.melmelix.hero_suit.repair.ant_man";
        }
        return null;
    }

    /** Kill every modifier on a spent stack. */
    @SubscribeEvent
    public static void onAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Clearing every modifier leaves a spent piece giving no armour, toughness or knockback
        // until it is repaired.
        if (undying(stack) && spent(stack)) {
            event.clearModifiers();
        }
    }

    /** Spent → a red bold line; repairable pieces → the repair hint
     *  (dark grey). */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        boolean belt = QuantumBelt.is(stack);
        if (!undying(stack) && !belt) return;

        List<Component> lines = event.getToolTip();
        // Insert after the name line, or at index 0 when the list is empty, so add never goes out
        // of range.
        int at = Math.min(1, lines.size());   // after the name line
        if (spent(stack)) {
            // at is incremented so the repair hint lands under the spent line rather than above
            // it.
            lines.add(at++, Component.translatable(
                            "tooltip.melmelix.hero_suit.spent")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
        String key = repairKey(stack);
        if (key != null) {
            lines.add(at, Component.translatable(key)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** Thunder pieces can't be combined with another of the same item
     *  on the anvil. */
    @SubscribeEvent
    public static void onAnvil(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        // The anvil rule applies only when the left item is Thunder armour and the right stack is
        // the same item.
        if (left.getItem() instanceof ThunderArmor.ThunderArmorItem
                && event.getRight().is(left.getItem())) {
            event.setCanceled(true);
        }
    }

    // ====================================================================
    // The break message
    // ====================================================================

    /** Per player, a bitmask of the armour slots holding a spent piece —
     *  compared every half second so the message fires once per piece
     *  going spent. */
    private static final Map<UUID, Integer> SPENT = new HashMap<>();

    /**
     * Runs on the server only, every 10 ticks; the staggered once-a-second work falls on every
     * other check.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 10 != 0) return;

        // once a second
        if (player.tickCount % 20 == 0) {
            RiderArmor.flameMend(player);
        }

        int mask = 0;
        for (int i = 0; i < ARMOUR.length; i++) {
            // Bit i matches ARMOUR[i]: head 1, chest 2, legs 4, feet 8.
            if (spentIn(player, ARMOUR[i])) mask |= 1 << i;
        }
        int was = SPENT.getOrDefault(player.getUUID(), 0);
        // An unchanged mask means no new message, which keeps a worn spent piece from repeating
        // every check.
        if (mask == was) return;

        // A zero mask is removed instead of stored, which keeps the map from holding players with
        // nothing spent.
        if (mask == 0) SPENT.remove(player.getUUID());
        else SPENT.put(player.getUUID(), mask);

        // Example: was 0b0010 and mask 0b0110 give fresh 0b0100, so only the legs are announced.
        int fresh = mask & ~was;          // newly spent slots
        for (int i = 0; i < ARMOUR.length; i++) {
            if ((fresh & (1 << i)) == 0) continue;
            ItemStack stack = player.getItemBySlot(ARMOUR[i]);
            // Passing a null player sends the sound to everyone nearby, the wearer included.
            player.level().playSound(null, player.getX(),
                    player.getY() + 1, player.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.PLAYERS,
                    0.8f, 0.6f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.hero_suit.spent",
                    stack.getHoverName()).withStyle(ChatFormatting.RED),
                    true);
            // The mask was already saved, so any other slots that went spent in the same check are
            // never announced.
            break;    // one message per check
        }
    }

    /** Forget the player's spent slots on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the static map would keep an entry for every player who ever logged out
        // while a piece was spent.
        SPENT.remove(event.getEntity().getUUID());
    }
}
