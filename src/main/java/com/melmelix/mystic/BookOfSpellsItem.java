package com.melmelix.mystic;

import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Book of Spells. Held, it teaches the spells of its chapters; used, it opens the grimoire.
 */
public class BookOfSpellsItem extends Item {
    private final Set<String> chapters;

    public BookOfSpellsItem(Properties properties, Set<String> chapters) {
        super(properties);
        this.chapters = chapters;
    }

    /** Whether the player holds, in either hand, a book that teaches {@code chapter}. */
    public static boolean teaches(Player player, String chapter) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof BookOfSpellsItem book
                    && book.chapters.contains(chapter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The grimoire is a client screen; the server only agrees to the use.
        if (level.isClientSide) {
            MysticSide.openGrimoire.run();
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
