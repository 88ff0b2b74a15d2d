package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.net.MysticPayloads;
import com.melmelix.mystic.portal.Destination;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The sling ring: a list of saved destinations to manage, or, in pick mode, to
 * open a portal to.
 *
 * <p>The screen does not pause the game ({@link #isPauseScreen} is false).
 */
public class SlingRingScreen extends Screen {

    /** The panel backdrop. */
    private static final ResourceLocation PANEL =
            MelmeLixMod.id("textures/gui/mystic/ring_panel.png");

    /** The panel's size. */
    private static final int W = 240;
    /**
     * The panel texture is drawn at exactly W by H, so changing these means resizing the texture
     * to match.
     */
    private static final int H = 200;

    /** Where the list sits in the panel, and its row layout. */
    private static final int LIST_X = 18;
    private static final int LIST_Y = 34;
    private static final int LIST_W = 204;
    private static final int ROW = 16;
    /**
     * Eight rows of 16 pixels give a 128-pixel hit area starting at LIST_Y; clicks and hover use
     * the same band.
     */
    private static final int ROWS = 8;

    /** Title and accent gold. */
    private static final int GOLD = 0xFFFFB13C;
    /** The entries' text. */
    private static final int PALE = 0xFFF2DDB4;
    /** Hints and coordinates. */
    private static final int DIM = 0xFF9A8460;

    private final boolean pick;
    /**
     * -1 means nothing is selected.
     */
    private int selected = -1;
    private int scroll;

    // Inline name entry for saving or renaming.
    private EditBox nameBox;
    /** What {@link #nameBox} is naming: {@code -2} for a new save, otherwise a row. */
    private int naming = -1;

    private RingButton saveBtn;
    private RingButton renameBtn;
    private RingButton deleteBtn;
    private RingButton upBtn;
    private RingButton openBtn;
    private RingButton cancelBtn;
    private RingButton okBtn;

    /** Set once a destination was sent, so closing does not also send a dismissal. */
    private boolean sent;

    public SlingRingScreen(boolean pick) {
        super(Component.translatable(pick ? "gui.melmelix.sling.pick"
                : "gui.melmelix.sling.title"));
        this.pick = pick;
    }

    private int left() {
        // Centres the panel; for a 400-wide screen the left edge is 80.
        return (width - W) / 2;
    }

    private int top() {
        return (height - H) / 2;
    }

    private List<Destination> list() {
        return MysticClient.destinations;
    }

    // ---- buttons ---------------------------------------------------------------

    @Override
    protected void init() {
        int x = left();
        int y = top() + H - 26;

        // The name box takes the title's place while shown.
        nameBox = new EditBox(font, x + 18, top() + 16, 154, 14,
                Component.translatable("gui.melmelix.sling.name"));
        nameBox.setMaxLength(32);
        nameBox.visible = false;
        addRenderableWidget(nameBox);
        // OK sits at the right end of the list's width, on the title row, beside the name box.
        okBtn = addRenderableWidget(new RingButton(x + 18 + 204 - 46, top() + 16, 46, 14,
                Component.translatable("gui.melmelix.sling.ok"), this::confirmName));
        okBtn.visible = false;

        if (pick) {
            openBtn = addRenderableWidget(new RingButton(x + 18, y, 100, 16,
                    Component.translatable("gui.melmelix.sling.open"), this::openPortal));
            cancelBtn = addRenderableWidget(new RingButton(x + 122, y, 100, 16,
                    Component.translatable("gui.cancel"), this::onClose));
        } else {
            saveBtn = addRenderableWidget(new RingButton(x + 18, y, 60, 16,
                    Component.translatable("gui.melmelix.sling.save"), () -> beginName(-2)));
            renameBtn = addRenderableWidget(new RingButton(x + 81, y, 50, 16,
                    Component.translatable("gui.melmelix.sling.rename"), () -> beginName(selected)));
            deleteBtn = addRenderableWidget(new RingButton(x + 134, y, 50, 16,
                    Component.translatable("gui.melmelix.sling.delete"), this::delete));
            upBtn = addRenderableWidget(new RingButton(x + 187, y, 35, 16,
                    Component.literal("\u25B2"), this::moveUp));
        }
        // Called at the end of init because init runs again on resize, rebuilding the buttons,
        // whose enabled states must then be set again.
        refresh();
    }

    /** Enabled states, re-read after every list change from the server. */
    void refresh() {
        // A list that shrank under the selection moves it to the last row, or to -1 when the list
        // is empty.
        if (selected >= list().size()) {
            selected = list().size() - 1;
        }
        boolean has = selected >= 0;
        if (pick) {
            openBtn.active = has;
        } else {
            // Saving is only offered where the server allows it.
            saveBtn.active = MysticClient.canSaveHere;
            renameBtn.active = has;
            deleteBtn.active = has;
            upBtn.active = selected > 0;
        }
    }

    private void send(int action, int index, String name) {
        PacketDistributor.sendToServer(new MysticPayloads.DestAction(action, index, name));
    }

    private void beginName(int which) {
        naming = which;
        nameBox.visible = true;
        okBtn.visible = true;
        // Renaming starts from the current name; a new save, or an index out of range, starts
        // empty.
        nameBox.setValue(which >= 0 && which < list().size() ? list().get(which).name() : "");
        setFocused(nameBox);
        nameBox.setFocused(true);
    }

    private void confirmName() {
        String name = nameBox.getValue().trim();
        // An empty name cancels.
        if (!name.isEmpty()) {
            if (naming == -2) {
                // Action 1 saves a new destination, so no index is sent.
                send(1, -1, name);
            } else if (naming >= 0) {
                send(2, naming, name);
            }
        }
        naming = -1;
        nameBox.visible = false;
        okBtn.visible = false;
    }

    private void delete() {
        if (selected >= 0) {
            send(3, selected, "");
        }
    }

    private void moveUp() {
        if (selected > 0) {
            // Keep the selection on the moved row.
            send(4, selected, "");
            // The selection moves to where the row is expected to land, without waiting for the
            // server's list.
            selected--;
        }
    }

    private void openPortal() {
        if (selected >= 0) {
            // Set before the screen is closed, so onClose sees it and does not send a dismissal.
            sent = true;
            send(5, selected, "");
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // In pick mode, tell the server the pick was dismissed.
        if (pick && !sent) {
            // Action 6 tells the server the pick was dismissed.
            send(6, -1, "");
        }
        super.onClose();
    }

    // ---- input -----------------------------------------------------------------

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (nameBox.visible && nameBox.isFocused()) {
            // GLFW key codes: 257 is Enter, 335 is keypad Enter, 256 is Escape.
            if (key == 257 || key == 335) { // Enter / num-enter
                confirmName();
                return true;
            }
            if (key == 256) { // first Escape gives up the name box, not the screen
                naming = -1;
                nameBox.visible = false;
                okBtn.visible = false;
                return true;
            }
            nameBox.keyPressed(key, scan, mods);
            // Typing never falls through to the screen's own keys.
            return true;
        }
        // Enter confirms the pick only when a row is selected.
        if (pick && selected >= 0 && (key == 257 || key == 335)) {
            openPortal();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int x = left() + LIST_X;
        int y = top() + LIST_Y;
        if (mx >= x && mx < x + LIST_W && my >= y && my < y + ROWS * ROW) {
            // The row under the cursor, offset by the scroll; for example y+40 with scroll 2 gives
            // row 4.
            int i = (int) ((my - y) / ROW) + scroll;
            // Clicks below the last entry fall through to the widgets.
            if (i < list().size()) {
                boolean again = i == selected;
                selected = i;
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f));
                refresh();
                // Clicking the selected row again opens it in pick mode.
                if (again && pick) {
                    openPortal();
                }
                return true;
            }
        }
        boolean used = super.mouseClicked(mx, my, button);
        // The click focused the Save or Rename button that showed the name box: the box takes the typing.
        if (nameBox.visible && (getFocused() == saveBtn || getFocused() == renameBtn)) setFocused(nameBox);
        return used;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int max = Math.max(0, list().size() - ROWS);
        // Each wheel notch moves one row, kept between 0 and size minus ROWS; the event is always
        // consumed.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
        return true;
    }

    /** Not pausing: see the class comment. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- rendering -------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        g.blit(PANEL, left(), top(), 0.0F, 0.0F, W, H, W, H);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        Font f = font;
        int bx = left();
        int by = top();

        if (!nameBox.visible) {
            // The title, hidden while the name box takes its place.
            g.drawString(f, title, bx + (W - f.width(title)) / 2, by + 18, GOLD, true);
        }

        List<Destination> l = list();
        int x = bx + LIST_X;
        int y = by + LIST_Y;

        if (l.isEmpty()) {
            Component none = Component.translatable("gui.melmelix.sling.none");
            for (FormattedCharSequence line : f.split(none, LIST_W - 8)) {
                g.drawString(f, line, x + 4, y + 6, DIM, false);
                y += 10;
            }
            // Stops early, so no hint line is drawn over an empty list.
            return;
        }

        int end = Math.min(l.size(), scroll + ROWS);
        for (int i = scroll; i < end; i++, y += ROW) {
            Destination d = l.get(i);
            boolean sel = i == selected;
            boolean hover = mx >= x && mx < x + LIST_W && my >= y && my < y + ROW;
            if (sel) {
                // Selected row: tinted fill, underline and a gold edge.
                g.fill(x, y, x + LIST_W, y + ROW - 1, 0xC0301A0A);
                g.fill(x, y + ROW - 2, x + LIST_W, y + ROW - 1, 0x90C8781C);
                g.fill(x, y, x + 2, y + ROW - 1, GOLD);
            } else if (hover) {
                g.fill(x, y, x + LIST_W, y + ROW - 1, 0x80201410);
            }
            g.drawString(f, d.name(), x + 6, y + 4, sel ? 0xFFFFF4DC : (hover ? 0xFFFFEBC8 : PALE), sel);

            // Dimension and coordinates, small and right-aligned.
            String where = shortDim(d.dim()) + "  " + (int) Math.floor(d.x()) + ", "
                    + (int) Math.floor(d.y()) + ", " + (int) Math.floor(d.z());
            g.pose().pushPose();
            // Text is drawn at 0.75 scale, so its width is scaled before right-aligning it 4
            // pixels from the list edge.
            g.pose().translate(x + LIST_W - 4 - f.width(where) * 0.75f, y + 5, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(f, where, 0, 0, sel ? 0xFFD8BE8C : DIM, false);
            g.pose().popPose();
        }

        if (pick) {
            Component hint = Component.translatable("gui.melmelix.sling.pick_hint");
            g.drawString(f, hint, bx + (W - f.width(hint)) / 2, by + H - 38, DIM, false);
        } else if (!MysticClient.canSaveHere) {
            Component hint = Component.translatable("gui.melmelix.sling.cant_save");
            g.drawString(f, hint, bx + (W - f.width(hint)) / 2, by + H - 38, DIM, false);
        }
    }

    /** A flat, custom-drawn button: one fill, one rim, the label centred. */
    static class RingButton extends AbstractButton {

        private final Runnable action;

        RingButton(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            int x = getX();
            int y = getY();
            int w = width;
            int h = height;
            // Inactive buttons never glow, even when hovered or focused.
            boolean hot = active && isHoveredOrFocused();

            // A glow around a hovered or focused button.
            if (hot) {
                g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x50FF9A20);
                g.fill(x - 2, y + 1, x + w + 2, y + h - 1, 0x28FF9A20);
            }

            // Body and rim, by state.
            int fill = !active ? 0x90120C0A : hot ? 0xF0281A10 : 0xE0180F0C;
            int rim = !active ? 0xFF4C3E2C : hot ? GOLD : 0xFF8A6430;
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
            g.fill(x + 1, y, x + w - 1, y + 1, rim);
            g.fill(x + 1, y + h - 1, x + w - 1, y + h, rim);
            g.fill(x, y + 1, x + 1, y + h - 1, rim);
            g.fill(x + w - 1, y + 1, x + w, y + h - 1, rim);

            // A thin highlight along the top edge.
            if (active) {
                g.fill(x + 2, y + 1, x + w - 2, y + 2, hot ? 0x60FFD27A : 0x30FFD27A);
            }

            Font f = Minecraft.getInstance().font;
            int c = !active ? 0xFF6E6252 : hot ? 0xFFFFF6E0 : PALE;
            Component m = getMessage();
            int tw = f.width(m);
            // Labels too wide for the button are cut with an ellipsis.
            if (tw > w - 4) {
                m = Component.literal(f.plainSubstrByWidth(m.getString(), w - 8) + "\u2026");
                tw = f.width(m);
            }
            g.drawString(f, m, x + (w - tw) / 2, y + (h - 8) / 2, c, active);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }

    /** Short display name of a dimension id. */
    private static String shortDim(ResourceLocation id) {
        String path = id.getPath();
        return switch (path) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            // Any other path gets its first letter capitalised and underscores turned into spaces,
            // for example "deep_dark" gives "Deep dark". An empty path would throw here.
            default -> Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
        };
    }
}
