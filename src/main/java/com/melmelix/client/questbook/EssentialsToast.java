/*
 * Shows an advancement-style toast announcing that an essential has been unlocked. The constructor
 * resolves the entry's optional 3D model and its item icon once, and falls back when either
 * throws. render draws the model through FinishedView, or the item if there is no model. It then
 * draws a title and a line naming the entry, and keeps the toast up for five seconds times the
 * notification display multiplier.
 */
package com.melmelix.client.questbook;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Advancement-styled toast that pops when an essential is unlocked. */
public class EssentialsToast implements Toast {
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("toast/advancement");

    private static final long DISPLAY_TIME = 5000L;
    private static final int TEXT_W = 125;
    private static final float SMALL = 0.75F;

    private final Essentials.Entry entry;
    private final Essentials.Finished look;
    private final ItemStack icon;

    public EssentialsToast(Essentials.Entry entry) {
        this.entry = entry;
        Essentials.Finished f = null;
        // If the finished supplier throws, look stays null and the toast shows the flat item icon
        // instead.
        if (entry.finished() != null) try { f = entry.finished().get(); } catch (RuntimeException ignored) {}
        this.look = f;
        ItemStack i;
        // A throwing icon supplier falls back to a plain book item.
        try { i = entry.icon().get(); } catch (RuntimeException e) { i = new ItemStack(Items.BOOK); }
        this.icon = i;
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        g.blitSprite(BACKGROUND, 0, 0, this.width(), this.height());
        if (look != null) FinishedView.icon(g, look, 6, 6, 20, false);
        else g.renderFakeItem(icon, 8, 8);
        var font = toasts.getMinecraft().font;
        g.drawString(font, Component.translatable("toast.melmelix.essentials"), 30, 7, 0xFFFFFF00, false);
        Component line = Component.translatable("toast.melmelix.essentials.added", Component.translatable(entry.nameKey()));
        int w = font.width(line);
        if (w <= TEXT_W) {
            // One line: nudge it to the toast's vertical centre.
            g.drawString(font, line, 30, 18, 0xFFFFFFFF, false);
        } else {
            // Too long to fit: shrink it (never below SMALL) and wrap it over at most two lines.
            float s = Math.max(SMALL, (float) TEXT_W / w);
            // The wrap width is divided by the scale so the scaled lines still span TEXT_W: for
            // w=200, s=0.75 and lines wrap at 166 unscaled pixels.
            var lines = font.split(line, (int) ((float) TEXT_W / s));
            g.pose().pushPose();
            // At the minimum scale the text starts at 16 instead of 18, leaving room for a second
            // line.
            g.pose().translate(30.0F, (s > SMALL) ? 18.0F : 16.0F, 0.0F);
            g.pose().scale(s, s, 1.0F);
            // Only the first two wrapped lines are drawn, each 9 units lower before scaling.
            for (int i = 0; i < lines.size() && i < 2; i++) g.drawString(font, lines.get(i), 0, i * 9, 0xFFFFFFFF, false);
            g.pose().popPose();
        }
        // With a multiplier of 2, the toast stays for 10000 ms.
        return timeSinceLastVisible >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier() ? Visibility.HIDE : Visibility.SHOW;
    }
}
