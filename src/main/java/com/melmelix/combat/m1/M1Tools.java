/*
 * Sorts item stacks into weapons and working tools for the M1 code. weapon() matches a fixed set
 * of weapon classes, tags and mod items. isTool() matches digging, shearing and brushing tools by
 * class, tag or item ability, but only after ruling out anything weapon() accepts. toolInHand()
 * applies isTool() to a player's main-hand stack.
 */
package com.melmelix.combat.m1;

import com.melmelix.rider.tools.HellTools;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.vibranium.VibraniumShieldItem;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;

public final class M1Tools {

    private M1Tools() {
    }

    public static boolean toolInHand(Player p) {
        // A null player returns false rather than throwing.
        return p != null && isTool(p.getMainHandItem());
    }

    /** Whether the stack counts as a weapon. */
    public static boolean weapon(ItemStack s) {
        if (s.isEmpty()) {
            return false;
        }
        // Any one match is enough; the checks short-circuit from left to right.
        return s.getItem() instanceof StormbreakerItem
                || VibraniumShieldItem.is(s)
                || s.getItem() instanceof SwordItem
                || s.getItem() instanceof TridentItem
                || s.getItem() instanceof MaceItem
                || s.is(ItemTags.SWORDS)
                || HellTools.isSword(s);
    }

    /** Digging, shearing and brushing tools; weapons and empty stacks never count. */
    public static boolean isTool(ItemStack s) {
        // Weapon checks win: a stack that is in the swords tag and can also perform an axe dig,
        // for example, is not counted as a tool.
        if (s.isEmpty() || weapon(s)) {
            return false;
        }
        return s.getItem() instanceof DiggerItem
                || s.getItem() instanceof ShearsItem
                || s.is(ItemTags.PICKAXES) || s.is(ItemTags.AXES) || s.is(ItemTags.SHOVELS)
                || s.is(ItemTags.HOES) || s.is(Tags.Items.TOOLS_SHEAR) || s.is(Tags.Items.TOOLS_BRUSH)
                || s.canPerformAction(ItemAbilities.PICKAXE_DIG) || s.canPerformAction(ItemAbilities.AXE_DIG)
                || s.canPerformAction(ItemAbilities.SHOVEL_DIG) || s.canPerformAction(ItemAbilities.HOE_DIG)
                || s.canPerformAction(ItemAbilities.SHEARS_DIG)
                || HellTools.isHamaxe(s);
    }
}
