/*
 * Draws a toast with a translated title and an objective line beside a quest icon. An objective
 * too wide for the text area is shrunk and wrapped. The toast is kept on screen until the display
 * time, scaled by the toast component's notification multiplier, has passed.
 */
package com.melmelix.client.questbook;

import com.melmelix.MelmeLixMod;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The “Quest Updated!” toast, showing the current objective below its title.
 */
public class QuestToast implements Toast {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("toast/advancement");
    private static final ResourceLocation ICON =
            MelmeLixMod.id("textures/gui/quest_book/icon.png");
    /**
     * Milliseconds, compared against the time since the toast became visible.
     */
    private static final long DISPLAY_TIME = 5000L;
    private static final int TEXT_W = 125;
    private static final float SMALL = 0.75f;

    private final Component objective;

    public QuestToast(Component objective) {
        this.objective = objective;
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        g.blitSprite(BACKGROUND, 0, 0, width(), height());
        g.blit(ICON, 8, 8, 0, 0, 16, 16, 16, 16);

        Font font = toasts.getMinecraft().font;
        g.drawString(font, Component.translatable("toast.melmelix.quest_updated"), 30, 7, 0xFFFFFF00, false);

        // A null or empty objective measures 0, so only the title is drawn.
        int w = objective == null ? 0 : font.width(objective);
        if (w > 0 && w <= TEXT_W) {
            g.drawString(font, objective, 30, 18, 0xFFFFFFFF, false);
        } else if (w > 0) {
            // Too long for one line: shrink it (down to SMALL) and wrap to at most two lines.
            float scale = Math.max(SMALL, (float) TEXT_W / w);
            java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                    font.split(objective, (int) (TEXT_W / scale));

            g.pose().pushPose();
            // At the smallest scale two lines are needed, so the text starts two pixels higher.
            g.pose().translate(30, scale > SMALL ? 18 : 16, 0);
            g.pose().scale(scale, scale, 1f);
            for (int i = 0; i < lines.size() && i < 2; i++) {
                g.drawString(font, lines.get(i), 0, i * 9, 0xFFFFFFFF, false);
            }
            g.pose().popPose();
        }

        return timeSinceLastVisible >= DISPLAY_TIME * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE
                : Visibility.SHOW;
    }

}
