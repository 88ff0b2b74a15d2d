/*
 * Builds the mastery lines added to a stone's tooltip from the stone's XP. It shows either a
 * mastered line or an XP count with a 30-cell bar and the next rung. It then walks the type's
 * MasteryTrack ladder, listing unlocked entries and only a few locked ones. Type-specific lines
 * follow for POWER, MIND, SPACE and SOUL.
 */
package com.melmelix.mastery;

import com.melmelix.gauntlet.GemType;
import com.melmelix.power.PowerUp;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The mastery section of a stone's tooltip: XP progress, the next unlock,
 * and the stone's unlocked and upcoming abilities and passives.
 */
public final class MasteryTooltip {

    private static final int BAR_CELLS = 30;
    /** How many future unlocks to tease before saying how many remain unseen. */
    private static final int LOCKED_SHOWN = 3;

    private MasteryTooltip() {}

    /**
     * Formats with grouping commas under the root locale, so 6000 shows as "6,000" whatever the
     * player's locale.
     */
    private static String num(int n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    public static void append(ItemStack stack, GemType type, List<Component> tooltip) {
        // No server is passed, so StoneXp.startingXp returns 0 and an unstamped stone reads as 0
        // here, never as its legacy XP.
        int xp = StoneXp.get(stack, null);
        int colour = type.shownColor();

        // The bar: earned cells in the stone's colour, the rest in dark gray.
        if (xp >= MasteryTrack.MAX) {
            tooltip.add(Component.translatable("tooltip.melmelix.mastery.mastered")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.translatable("tooltip.melmelix.mastery.xp",
                    num(xp), num(MasteryTrack.MAX)).withStyle(ChatFormatting.GRAY));
            // The int product is divided as a float and then rounded. For example, xp 1500 gives
            // 30 * 1500 / 6000 = 7.5, which rounds to 8 filled cells. At xp 5900 it gives 29.5,
            // which rounds to 30, and the gray part is then empty.
            int filled = Math.round(BAR_CELLS * xp / (float) MasteryTrack.MAX);
            MutableComponent bar = Component.literal("|".repeat(filled)).withColor(colour);
            bar.append(Component.literal("|".repeat(BAR_CELLS - filled))
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(bar);
            MasteryTrack.Unlock next = MasteryTrack.next(type, xp);
            if (next != null) {
                tooltip.add(Component.translatable("tooltip.melmelix.mastery.next",
                        next.displayName(), num(next.xp())).withStyle(ChatFormatting.GRAY));
            }
        }

        // Unlocked entries in the stone's colour; only the first few locked ones are listed.
        int locked = 0;
        // Rungs are visited in climbing XP order, so the first locked ones met are the nearest
        // upcoming unlocks.
        for (MasteryTrack.Unlock u : MasteryTrack.track(type)) {
            String kind = u.isPassive()
                    ? "tooltip.melmelix.mastery.passive"
                    : "tooltip.melmelix.gem_ability";
            // Combo abilities also name the other stone they require.
            Component name = u.ability() != null && u.ability().requires() != null
                    && u.ability().requires() != type
                    ? Component.translatable("tooltip.melmelix.mastery.combo",
                            u.displayName(),
                            Component.translatable(
                                    "item.melmelix." + u.ability().requires().id() + "_stone"))
                    : u.displayName();
            if (u.xp() <= xp) {
                tooltip.add(Component.translatable(kind, name).withColor(colour));
            } else if (locked++ < LOCKED_SHOWN) {
                tooltip.add(Component.translatable(
                        "tooltip.melmelix.mastery.locked",
                        name, num(u.xp()))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        if (locked > LOCKED_SHOWN) {
            tooltip.add(Component.translatable(
                    "tooltip.melmelix.mastery.more", locked - LOCKED_SHOWN)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        if (type == GemType.POWER) {
            int[] need = PowerUp.LEVEL_XP;
            // Starts at level 0 and steps up while the next level's XP is met, so reach is the
            // highest level earned. need[0] itself is never checked.
            int reach = 0;
            while (reach < need.length - 1 && xp >= need[reach + 1]) reach++;
            // Names the current and next level with the next level's XP while one remains.
            // Otherwise it shows the all-levels line.
            tooltip.add(reach + 1 < need.length
                    ? Component.translatable("tooltip.melmelix.mastery.power_up",
                            reach, reach + 1, num(need[reach + 1])).withColor(colour)
                    : Component.translatable("tooltip.melmelix.mastery.power_up.all")
                            .withColor(colour));
        }

        // Always shown for MIND. The key and colour switch once the stone reaches MAX.
        if (type == GemType.MIND) {
            tooltip.add(Component.translatable(
                    xp >= MasteryTrack.MAX
                            ? "tooltip.melmelix.mastery.mind_masters"
                            : "tooltip.melmelix.mastery.mind_masters.locked",
                    num(MasteryTrack.MAX))
                    .withStyle(xp >= MasteryTrack.MAX
                            ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_GRAY));
        }

        // Shown only until the SPACE stone is mastered.
        if (type == GemType.SPACE && xp < MasteryTrack.MAX) {
            tooltip.add(Component.translatable("tooltip.melmelix.mastery.moon",
                    num(MasteryTrack.MAX)).withStyle(ChatFormatting.DARK_GRAY));
        }

        // Once Soul Harvest is unlocked, show the stored SOUL charge against
        // the cap the stone's XP allows.
        if (type == GemType.SOUL
                && xp >= MasteryTrack.threshold(StonePassive.SOUL_HARVEST)) {
            // For example, xp 2000 gives 100 + 50 * (2000 / 750 = 2) = 200.
            int cap = SoulCharge.capFor(xp);
            // The stone's stored charge, already clamped to 0..500 by SoulCharge.of, is capped
            // again at this XP's ceiling. A charge stored above the ceiling therefore shows as the
            // ceiling.
            tooltip.add(Component.translatable("tooltip.melmelix.mastery.soul_charge",
                    Math.min(cap, SoulCharge.of(stack)), cap)
                    .withColor(colour));
        }
    }
}
