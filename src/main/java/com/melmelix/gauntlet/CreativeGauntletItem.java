/*
 * A gauntlet variant whose gem contents come from a fixed, lazily built list rather than from data
 * stored on its stack. allGems fills one stack per GemType at that type's ordinal, using gemItem
 * to map each type to its registered item; GauntletData returns this shared list and its entries
 * instead of reading GEM_SLOTS. The static is and held checks let callers detect this item in
 * either hand.
 */
package com.melmelix.gauntlet;

import com.melmelix.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Creative-only gauntlet: always holds all six gems. It deliberately doesn't
 * tick, has no custom entity and does nothing on use.
 */
public class CreativeGauntletItem extends GauntletItem {

    public CreativeGauntletItem(Properties properties) {
        super(properties);
    }

    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof CreativeGauntletItem;
    }

    public static boolean held(Player player) {
        // Main hand is checked first; true if either hand holds one.
        return is(player.getMainHandItem()) || is(player.getOffhandItem());
    }

    /**
     * Cache shared by every caller; null until allGems first runs and never reset afterwards.
     */
    private static NonNullList<ItemStack> gems;

    /** One instance of each gem, in {@link GemType} order, built once and shared. */
    static NonNullList<ItemStack> allGems() {
        if (gems == null) {
            // Presized with EMPTY so each gem can be set directly at its ordinal.
            NonNullList<ItemStack> list = NonNullList.withSize(GemType.COUNT, ItemStack.EMPTY);
            for (GemType type : GemType.values()) {
                list.set(type.ordinal(), new ItemStack(gemItem(type)));
            }
            gems = list;
        }
        return gems;
    }

    private static Item gemItem(GemType type) {
        // A switch expression over the enum with no default, so a GemType without a case here
        // fails to compile.
        return switch (type) {
            case SPACE -> ModItems.SPACE_STONE.get();
            case MIND -> ModItems.MIND_STONE.get();
            case REALITY -> ModItems.REALITY_STONE.get();
            case POWER -> ModItems.POWER_STONE.get();
            case TIME -> ModItems.TIME_STONE.get();
            case SOUL -> ModItems.SOUL_STONE.get();
        };
    }

    /** Untracked: does nothing while in an inventory. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Returning false leaves the dropped item's normal entity update in place.
        return false;
    }

    @Override
    public boolean hasCustomEntity(ItemStack stack) {
        return false;
    }

    /** Inert on use. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Hands back the same held stack as a pass, so nothing is consumed.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        // Three tooltip lines from translation keys, a gray description followed by two dark-gray
        // notes.
        tooltip.add(Component.translatable("tooltip.melmelix.creative_gauntlet")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.creative_gauntlet.untracked")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.gauntlet.keys")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
