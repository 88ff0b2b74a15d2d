package com.melmelix.rider.moves.kit2.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.client.RiderMoveClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

/** Paints the remaining shell count and a small shell icon on the HellShotgun's slot while the local
 *  player's hellfire shotgun move is active; paints nothing otherwise. */
public final class ShotgunDecorator implements IItemDecorator {

    /** The move's data counts shots; each shot uses this many shells. */
    private static final int SHELLS_PER_SHOT = 2;

    /** Shell count to paint for this stack, or -1 for nothing. */
    public static int shells(ItemStack stack) {
        // Without a local player, for example before a world is joined, shells returns -1 and
        // nothing is painted.
        Player p = Minecraft.getInstance().player;
        if (p == null || !com.melmelix.rider.moves.kit2.HellShotgun.owns(p, stack)) return -1;
        RiderMoveClient.Active a = RiderMoveClient.recent(p);
        if (a == null || a.ended() || a.ability() != GemAbility.HELLFIRE_SHOTGUN) return -1;
        // A negative shot count is clamped to 0. For example, 3 shots remaining show as 6 shells.
        return java.lang.Math.max(0, a.data()) * SHELLS_PER_SHOT;
    }

    @Override
    public boolean render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        int n = shells(stack);
        if (n < 0) return false;                       // nothing to paint
        String s = Integer.toString(n);
        // The right edge of the number sits at x + 17, so wider numbers grow leftward toward the
        // icon.
        int tx = x + 17 - font.width(s), ty = y + 9;   // right-aligned in the slot
        // Small shell icon left of the number: bright colours while shells remain, dim when empty.
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);                 // above the item model
        int sx = tx - 4, sy = ty;
        boolean live = n > 0;
        g.fill(sx - 1, sy - 1, sx + 3, sy + 7, 0xC0140806);                     // dark backdrop
        g.fill(sx, sy, sx + 2, sy + 4, live ? 0xFFB2281A : 0xFF4A1410);          // casing
        g.fill(sx, sy, sx + 1, sy + 4, live ? 0xFFD8492A : 0xFF5E1A14);          // highlight
        g.fill(sx, sy + 4, sx + 2, sy + 6, live ? 0xFFD9A441 : 0xFF6B5532);      // brass cap
        g.drawString(font, s, tx, ty, live ? 0xFFFFE6B0 : 0xFFFF5040, true);
        g.pose().popPose();
        // Returning false leaves the other decorators, such as the durability bar, still drawn.
        return false;
    }
}
