/*
 * Gives the player a full Arc Generator kit and then uses up one box. contents() builds the kit as
 * an ordered list: the blueprint, the pattern blocks with counts taken from ArcPattern, and fixed
 * amounts of extra materials. use() does its work on the server only. It splits each entry into
 * stacks no larger than the item's max stack size and puts them in the inventory, dropping
 * whatever does not fit. Then it plays two sounds, shows a message and consumes one box.
 */
package com.melmelix.ironman.lab.generator;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.workshop.Workshop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A kit item that, when used, hands the player a Generator Blueprint, the blocks the
 * Arc Generator pattern needs, and a set of extra materials, then consumes itself.
 */
public class StarkPackageItem extends Item {

    /**
     * Totals for the extra materials, not per-stack sizes; use() splits any total above the item's
     * max stack size.
     */
    public static final int RED_DYE = 4;
    public static final int CHIPS = 8;
    public static final int IRON = 12;
    public static final int WIRING = 5;
    public static final int PANES = 12;

    public StarkPackageItem(Properties properties) {
        super(properties);
    }

    /** The kit, in unbox order. */
    public static List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        out.add(new ItemStack(ArcGenerators.BLUEPRINT_ITEM.get()));
        // Block counts come from ArcPattern.count for each pattern letter, so the kit follows the
        // pattern instead of fixed numbers.
        out.add(new ItemStack(ArcGenerators.PALLADIUM_BLOCK_ITEM.get(), ArcPattern.count('P')));
        out.add(new ItemStack(Items.DEEPSLATE, ArcPattern.count('D')));
        out.add(new ItemStack(Items.LIGHTNING_ROD, ArcPattern.count('L')));
        out.add(new ItemStack(ArcGenerators.RED_IRON_BLOCK_ITEM.get(), ArcPattern.count('R')));
        out.add(new ItemStack(Items.BLUE_STAINED_GLASS, ArcPattern.count('G')));
        out.add(new ItemStack(Workshop.CAR_BATTERY_ITEM.get(), 4));
        Item chip = BuiltInRegistries.ITEM.get(MelmeLixMod.id("electronic_chip"));
        // An unregistered id resolves to air in the item registry, so the chips are left out
        // rather than adding an empty stack.
        if (chip != Items.AIR) out.add(new ItemStack(chip, CHIPS));
        out.add(new ItemStack(Items.IRON_INGOT, IRON));
        out.add(new ItemStack(Workshop.COPPER_WIRING.get(), WIRING));
        out.add(new ItemStack(Items.GLASS_PANE, PANES));
        out.add(new ItemStack(Items.RED_DYE, RED_DYE));
        return out;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack box = player.getItemInHand(hand);
        // On the client nothing is handed out; the result below still reports success there, so
        // the use animation plays.
        if (!level.isClientSide) {
            for (ItemStack s : contents()) {
                int left = s.getCount();
                while (left > 0) { // a box can carry more than one stack of a material
                    // Example: a total of 80 with a max stack size of 64 gives a stack of 64, then
                    // one of 16.
                    int n = Math.min(left, s.getMaxStackSize());
                    ItemStack part = s.copyWithCount(n);
                    // Inventory.add shrinks the stack by what it stored, so a partial fit leaves
                    // the remainder in part; that remainder, or the whole stack on failure, is
                    // dropped at the player.
                    if (!player.getInventory().add(part) || !part.isEmpty()) {
                        player.drop(part, false);
                    }
                    left -= n;
                }
            }
            // A null player means no listener is excluded, so the opener hears the sounds too.
            level.playSound(null, player.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 1.0F, 0.6F);
            // The true flag shows the message in the action bar rather than in chat.
            player.displayClientMessage(
                    Component.translatable("message.melmelix.stark_package.opened").withStyle(ChatFormatting.GOLD),
                    true);
            // Consumed only after every entry is handed out, so one box always yields the whole
            // kit.
            box.consume(1, player);
        }
        return InteractionResultHolder.sidedSuccess(box, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        // One gray translated line, the same for every stack and tooltip flag.
        lines.add(Component.translatable("item.melmelix.stark_package.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
