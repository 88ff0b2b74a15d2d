/*
 * Shows a gallery of seven preset marks: a left column of toggles picks the mark, the centre turns
 * that mark's preset look, and the right panel shows its description, its attachment fits with
 * whether each is researched, a switch to copy the mount, and a Create button. The chosen mark and
 * the mount switch are the only choice state, and choosing another mark by click or arrow key
 * turns the switch off. Click areas are registered anew while each frame renders and hit-tested in
 * mouseClicked. Create passes the choice to the callback and then returns to the parent screen.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.lab.computer.LabSeatEntity;
import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The preset gallery: a list of marks with a slowly-turning holographic preview, a description, and the
 * attachments the preset carries, whose mount may optionally be copied when they are researched.
 */
final class PresetPickerScreen extends Screen {

    /** Height of the header band. */
    private static final int TOP = 14;

    /**
     * Restored by back(), which runs on Cancel, Escape, Create and leaving the seat.
     */
    private final Screen parent;
    private final Create create;
    /**
     * Filled by Gui.button and Gui.toggle during render and cleared at its start, so clicks only
     * reach controls drawn in the latest frame.
     */
    private final Gui.Clicks clicks = new Gui.Clicks();
    private final SuitPreview preview = new SuitPreview();

    /**
     * Ranges over 1 to 7; mark 2 is labelled with the base key rather than the numbered one.
     */
    private int mark = 2;
    /**
     * Reset whenever the mark changes, and forced off in every frame where the current look cannot
     * carry its attachments.
     */
    private boolean withAttachments;
    /**
     * Combined with the partial tick to drive the preview's yaw at 1.2 degrees per tick, one full
     * turn every 300 ticks.
     */
    private int ticks;
    /**
     * Latches once the player has been seen on a lab seat.
     */
    private boolean seated;

    PresetPickerScreen(Screen parent, Create create) {
        super(Component.translatable("gui.melmelix.designer.preset.title"));
        this.parent = parent;
        this.create = create;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        ticks++;
        LocalPlayer player = Minecraft.getInstance().player;
        // The screen closes only after the player has been seated and then is not, or when there
        // is no player; if it opens before the player sits, it stays open.
        boolean onSeat = player != null && player.getVehicle() instanceof LabSeatEntity;
        if (onSeat) seated = true;
        else if (seated || player == null) back();
    }

    private void back() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        clicks.clear();
        int c = EnergyTheme.accent();
        int w = width;
        int h = height;
        g.fill(0, 0, w, h, 0xff000000 | EnergyTheme.mix(0x05080C, EnergyTheme.energy(), 0.14f));

        // Header.
        g.fill(0, 0, w, TOP, 0xff000000 | EnergyTheme.mix(0x10141A, EnergyTheme.energy(), 0.3f));
        g.fill(0, TOP, w, TOP + 1, EnergyTheme.argb(c, 0.6f));
        Gui.text(g, Gui.tr("gui.melmelix.designer.preset.title"), 4, 3, w - 52, 0xff000000 | EnergyTheme.bright());
        Gui.button(g, clicks, w - 44, 1, 42, 12,
                Gui.tr("gui.melmelix.designer.cancel"), true, 0x5A6472, mx, my, this::back);

        int y = TOP + 4;
        int bh = h - y - 4;
        // Side columns scale with width but are clamped; at width 400, lw = round(80) clamps up to
        // 84, rw = round(128) clamps up to 140, leaving vw = 400 - 84 - 140 - 16 = 160 for the
        // preview.
        int lw = Mth.clamp(Math.round(w * 0.20f), 84, 130);
        int rw = Mth.clamp(Math.round(w * 0.32f), 140, 230);
        int vw = w - lw - rw - 16;

        PlayerResearch research = ClientDesigns.research();

        // -- left: one toggle per mark --
        int rowH = Math.min(18, (bh - 12) / 7);
        Gui.text(g, Gui.tr("gui.melmelix.designer.preset.marks"), 4, y, lw, 0xff000000 | EnergyTheme.muted());
        // Rows start 11 below the heading with a one-pixel gap; rowH is capped at 18 and shrinks
        // so seven rows fit, e.g. bh 100 gives (100 - 12) / 7 = 12.
        for (int m = 1; m <= 7; m++) {
            int ry = y + 11 + (m - 1) * (rowH + 1);
            // A copy of m that the lambda can capture, since m itself changes.
            int pick = m;
            String label = Gui.tr(m == 2 ? "gui.melmelix.designer.preset.base"
                    : "gui.melmelix.designer.preset.mark", m);
            Gui.toggle(g, clicks, 4, ry, lw, rowH, label, m == mark, true, c, mx, my, () -> {
                mark = pick;
                withAttachments = false;
            });
        }

        // -- centre: the turning holographic preview --
        int vx = 4 + lw + 6;
        HoloView.field(g, vx, y, vw, bh);
        // May be null; then no preview is drawn and the fit list is empty, but Create stays
        // enabled.
        SuitDesignData look = DefaultDesigns.presetLook(mark);
        if (look != null) {
            preview.draw(g, look, vx, y + 12, vw, bh - 14, (ticks + partial) * 1.2f, ticks + partial);
        }
        g.pose().pushPose();
        // Lifted to z 350 so the mark label draws over the model, which SuitPreview places near z
        // 220.
        g.pose().translate(0, 0, 350);
        Gui.text(g, Gui.tr("gui.melmelix.designer.preset.mark", mark), vx + 4, y + 3,
                vw - 8, 0xff000000 | EnergyTheme.bright());
        g.pose().popPose();

        // -- right: description, copies, the mount switch, Create --
        int px = w - rw - 4;
        g.fill(px, y, px + rw, y + bh, 0xff000000 | EnergyTheme.panel());
        g.fill(px, y, px + 1, y + bh, EnergyTheme.argb(c, 0.8f));
        int ty = y + 4;
        int tw = rw - 10;
        int tx = px + 5;
        // Mark 1 takes its text from a designer key; the other marks reuse the research
        // descriptions.
        String desc = Gui.tr(mark == 1 ? "gui.melmelix.designer.preset.desc1"
                : "gui.melmelix.lab.research.desc.mark" + mark);
        // Description is capped at 3 wrapped lines and the copies note at 2; each call returns the
        // y below its last drawn line.
        ty = lines(g, desc, tx, ty, tw, 0xff000000 | EnergyTheme.text(), 3) + 3;
        ty = lines(g, Gui.tr("gui.melmelix.designer.preset.copies"),
                tx, ty, tw, 0xff000000 | EnergyTheme.muted(), 2) + 4;

        // The Create button pinned to the foot; the mount switch just above it; the fits between.
        int buttons = y + bh - 16;
        // Copying the mount needs a look and research that presetAttachments accepts.
        boolean can = look != null && SuitDesignData.presetAttachments(look, research);
        if (!can) withAttachments = false;
        List<AttachmentFit> fits = look == null ? List.of() : look.fits();
        Gui.text(g, Gui.tr("gui.melmelix.designer.preset.fits", fits.size()), tx, ty, tw,
                0xff000000 | EnergyTheme.bright());
        ty += 10;
        // Listing stops before a line would cross into the switch area 30 above the buttons, so
        // long fit lists are cut off rather than overlapping.
        for (int i = 0; i < fits.size() && ty + 10 <= buttons - 30; i++, ty += 10) {
            AttachmentFit f = fits.get(i);
            Fitting fitting = f.fitting();
            // A fit counts as researched when the player's tier for its id meets the required
            // tier.
            boolean have = research.tier(f.id()) >= f.tier();
            // Falls back to the raw id when the fit has no Fitting.
            String name = (fitting == null ? f.id() : Gui.tr(fitting.nameKey())) + " T" + f.tier();
            Gui.text(g, (have ? "\u2714 " : "\u2718 ") + name, tx, ty, tw,
                    0xff000000 | (have ? EnergyTheme.text() : 0xC8423A));
        }
        int oy = buttons - 30;
        Gui.toggle(g, clicks, tx, oy, tw, 12, Gui.tr("gui.melmelix.designer.preset.with"),
                withAttachments, can, c, mx, my, () -> withAttachments = !withAttachments);
        // With no fits, mark 1 gets its own message and other marks a generic one; with fits, a
        // research hint shows only when copying is blocked.
        String why = fits.isEmpty() ? Gui.tr(mark == 1 ? "gui.melmelix.designer.preset.mark1_only"
                : "gui.melmelix.designer.preset.none")
                : (can ? "" : Gui.tr("gui.melmelix.designer.preset.research"));
        Gui.text(g, why, tx, oy + 14, tw, 0xff000000 | (fits.isEmpty() ? EnergyTheme.muted() : 0xC8423A));

        Gui.button(g, clicks, tx, buttons, tw, 13,
                Gui.tr("gui.melmelix.designer.preset.create"), true, 0x2E9E4F, mx, my, () -> {
                    create.create(mark, withAttachments);
                    back();
                });
    }

    private int lines(GuiGraphics g, String s, int x, int y, int w, int colour, int max) {
        List<FormattedCharSequence> ls = font.split(Component.literal(s), w);
        for (int i = 0; i < Math.min(max, ls.size()); i++, y += 10) {
            g.drawString(font, ls.get(i), x, y, colour, false);
        }
        return y;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button reaches the registered controls.
        if (button == 0 && clicks.click(mx, my)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape goes back to the parent here, since shouldCloseOnEsc is false.
        if (key == InputConstants.KEY_ESCAPE) {
            back();
            return true;
        }
        if (key == InputConstants.KEY_UP || key == InputConstants.KEY_DOWN) {
            // Up selects the previous mark, Down the next, clamped to 1..7; the mount switch is
            // reset just as a click would.
            this.mark = Mth.clamp(this.mark + (key == InputConstants.KEY_UP ? -1 : 1), 1, 7);
            this.withAttachments = false;
            return true;
        }
        // Shift is consumed so it reaches nothing else.
        if (Minecraft.getInstance().options.keyShift.matches(key, scan)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** Called with the chosen mark and whether to copy the attachment mount. */
    interface Create {
        void create(int mark, boolean withAttachments);
    }
}
