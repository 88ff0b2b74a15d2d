package com.melmelix.reset;

import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.StoneXp;
import com.melmelix.registry.ModComponents;
import com.melmelix.ronan.CosmiRodItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * "In the Old Universe." — the marker on power that was carried over through a
 * universe reset, and the past-life flag on the player who carried it.
 */
public final class OldUniverse {

    /** Persistent-data flag set on the player whose power was restored after a reset. */
    public static final String PAST_LIFE = "melmelix_past_life";

    private OldUniverse() {}

    // ---- the marker itself ----------------------------------------------------------

    public static boolean is(ItemStack stack) {
        // Only an explicit true counts; a stack without the component, or with it set false, reads
        // as unmarked, and null or empty stacks are never marked.
        return stack != null && !stack.isEmpty()
                && Boolean.TRUE.equals(stack.get(ModComponents.OLD_UNIVERSE.get()));
    }

    /** Does the holder carry a gem of this type that isn't marked as old-universe? */
    public static boolean socketed(ItemStack holder, GemType type) {
        // A gem carried over from the old universe doesn't count as socketed, so carried-over
        // power can't satisfy checks that call this.
        return GauntletData.hasGem(holder, type)
                && !is(GauntletData.getGems(holder).get(type.ordinal()));
    }

    /**
     * True only when every gem type is socketed and unmarked; one old-universe gem makes the whole
     * set fail.
     */
    public static boolean allSixCount(ItemStack holder) {
        for (GemType type : GemType.values()) if (!socketed(holder, type)) return false;
        return true;
    }

    /** The socketed stone this rod is locked to, or null. */
    public static GemType rodStone(ItemStack rod) {
        GemType type = CosmiRodItem.stone(rod);
        // A rod locked to a stone it doesn't hold, or holds only as an old-universe gem, yields
        // null.
        return type != null && socketed(rod, type) ? type : null;
    }

    /** Mark a stack, and — for gem holders — every gem on it. */
    public static void mark(ItemStack stack) {
        // Creative gauntlets are left unmarked.
        if (stack == null || stack.isEmpty() || CreativeGauntletItem.is(stack)) {
            return;
        }
        // A stack with a stone type is marked directly; a gem holder marks each gem and then
        // itself. Stacks that are neither are left as they are.
        if (StoneXp.typeOf(stack) != null) {
            stack.set(ModComponents.OLD_UNIVERSE.get(), true);
        } else if (stack.has(ModComponents.GEM_SLOTS.get())) {
            StoneXp.editGems(stack, gem -> {
                // Returning false for an already marked gem leaves it untouched, so marking twice
                // changes nothing.
                if (is(gem)) return false; // already marked
                gem.set(ModComponents.OLD_UNIVERSE.get(), true);
                return true;
            });
            stack.set(ModComponents.OLD_UNIVERSE.get(), true);
        }
    }

    // ---- the past-life flag ----------------------------------------------------------

    public static boolean pastLife(Player player) {
        // A null player has no past life, so advancementsCount is true for null.
        return player != null && player.getPersistentData().getBoolean(PAST_LIFE);
    }

    /**
     * Package-private: set only by the restore path, and never cleared in this class.
     */
    static void setPastLife(Player player) {
        player.getPersistentData().putBoolean(PAST_LIFE, true);
    }

    /** Advancements count only for players without a past life. */
    public static boolean advancementsCount(Player player) {
        return !pastLife(player);
    }

    /** Tooltip line for marked items. */
    public static void tooltip(ItemStack stack, List<Component> tooltip) {
        if (is(stack)) {
            tooltip.add(Component.translatable("tooltip.melmelix.old_universe")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
    }
}
