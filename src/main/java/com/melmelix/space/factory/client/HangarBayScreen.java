/*
 * Shows one snapshot of a hangar bay: the pad, the stored-ship count against the bay's maximum,
 * and up to six stored ships at a time, with the mouse wheel scrolling the list. Layout works the
 * same way as the factory screen: each render clears the button list, and clicks are tested
 * against the buttons drawn in that frame. Every button calls send with an action code (0 store, 1
 * retrieve with that row's ship, 2 hold), which goes to the server and closes the screen. The
 * screen also closes when there is no player or the player is more than 28 blocks from the bay's
 * clamp.
 */
package com.melmelix.space.factory.client;

import com.melmelix.space.factory.HangarStorageNetwork;
import com.melmelix.space.ship.ShipTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The screen of one hangar bay.
 *
 *  - what is on the pad right now, with a Store button (and, when offered, a
 *    Hold button) for the player's own ship;
 *  - how many ships this bay has stored against how many it can hold;
 *  - the stored ships themselves, each with a Retrieve button.
 *
 * Every button sends the matching action to the server through
 * {@link HangarStorageNetwork} and closes the screen.
 */
public class HangarBayScreen extends Screen {
    /**
     * W is the frame width, and ROW is the vertical pitch of each stored-ship row.
     */
    private static final int W = 300;
    private static final int ROW = 22;

    private final HangarStorageNetwork.Bay bay;
    private final List<Btn> buttons = new ArrayList<>();
    /** First stored row shown. */
    private int scroll;

    private record Btn(int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private HangarBayScreen(HangarStorageNetwork.Bay bay) {
        // The title has a cradle variant and numbers bays from 1, so bay() 0 shows as bay 1.
        super(Component.translatable(bay.cradle()
            ? "gui.melmelix.hangar_bay.title_cradle"
            : "gui.melmelix.hangar_bay.title", bay.bay() + 1));
        this.bay = bay;
    }

    /** Opens the screen for a bay snapshot. */
    static void open(HangarStorageNetwork.Bay bay) {
        Minecraft.getInstance().setScreen(new HangarBayScreen(bay));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        LocalPlayer p = Minecraft.getInstance().player;
        double reach = 28.0;
        // Squared comparison: 28 blocks becomes 784.
        if (p == null || p.distanceToSqr(bay.clamp().getCenter()) > reach * reach) onClose();
    }

    private int panelH() {
        // Frame height is 104px of fixed sections plus one ROW per visible stored ship, clamped to
        // 1..6. Empty gives 126 (room for the "none" line), 3 ships give 170, and 10 ships give
        // 236.
        int rows = Math.max(1, Math.min(6, bay.rows().size()));
        return 104 + rows * ROW;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        buttons.clear();

        int h = panelH();
        int x = (width - W) / 2;
        int y = (height - h) / 2;
        g.fill(x - 3, y - 3, x + W + 3, y + h + 3, 0xFF2A3A4E);
        g.fill(x - 2, y - 2, x + W + 2, y + h + 2, 0xFF07101A);
        g.fill(x, y, x + W, y + 14, 0xFF10263E);
        text(g, title.getString(), x + 6, y + 3, W - 12, 0xFF9FD8FF);

        // A running y cursor that each section advances as it draws.
        int row = y + 20;

        // --- the pad ----------------------------------------------------------------------
        text(g, Component.translatable("gui.melmelix.hangar_bay.on_pad").getString(),
            x + 6, row, W - 12, 0xFF7F93A8);
        row += 12;

        g.fill(x + 4, row - 2, x + W - 4, row + 30, 0xFF0D1824);
        // A busy pad takes precedence over showing the docked ship; a negative docked() is treated
        // as an empty pad.
        if (bay.busy()) {
            text(g, Component.translatable("gui.melmelix.hangar_bay.working").getString(),
                x + 10, row + 9, W - 20, 0xFFFFC857);
        } else if (bay.docked() < 0) {
            text(g, Component.translatable("gui.melmelix.hangar_bay.pad_clear").getString(),
                x + 10, row + 9, W - 20, 0xFF8A949E);
        } else {
            String name = name(bay.dockedTier(), bay.dockedName());
            String owner = bay.mine()
                ? Component.translatable("gui.melmelix.hangar_bay.yours", name).getString()
                : Component.translatable("gui.melmelix.hangar_bay.theirs", name,
                    bay.dockedOwner()).getString();
            text(g, owner, x + 10, row + 3, W - 20,
                bay.mine() ? 0xFFFFFFFF : 0xFFB0B8C0);
            // block() is a translation key for why storing is refused, filled with max(); empty
            // means the ship can be stored, which also enables Store.
            if (!bay.block().isEmpty()) {
                // Reason the docked ship can't be stored.
                text(g, Component.translatable(bay.block(), bay.max()).getString(),
                    x + 10, row + 16, W - 150, 0xFFFFC857);
            }

            // Store, and Hold when hold() offers it, appear only for the player's own ship.
            if (bay.mine()) {
                button(g, x + W - 96, row + 3, 86, 24,
                    Component.translatable("gui.melmelix.hangar_bay.store").getString(),
                    bay.block().isEmpty(), 0x2E6FB0, mx, my, () -> send(0, null));
                if (bay.hold()) {
                    // Hold spans x+W-152 to x+W-100, leaving a 4px gap before Store at x+W-96.
                    button(g, x + W - 152, row + 3, 52, 24,
                        Component.translatable("gui.melmelix.hangar_bay.hold").getString(),
                        true, 0x3A5068, mx, my, () -> send(2, null));
                }
            }
        }
        // Moves past the 30px pad box and its margins.
        row += 40;

        // --- stored ships -----------------------------------------------------------------
        text(g, Component.translatable("gui.melmelix.hangar_bay.stored",
            bay.rows().size(), bay.max()).getString(), x + 6, row, W - 12, 0xFF7F93A8);
        row += 12;

        if (bay.rows().isEmpty()) {
            g.fill(x + 4, row - 2, x + W - 4, row + ROW - 2, 0xFF0D1824);
            text(g, Component.translatable("gui.melmelix.hangar_bay.none").getString(),
                x + 10, row + 5, W - 20, 0xFF8A949E);
        }

        // The scroll offset is clamped every frame to 0..size-visible, which undoes wheel
        // overshoot. With 10 ships and scroll 7 it becomes 4, showing ships 5 to 10; an empty list
        // forces 0.
        int visible = Math.min(6, bay.rows().size());
        scroll = Math.max(0, Math.min(scroll, bay.rows().size() - visible));
        for (int i = 0; i < visible; i++) {
            var r = bay.rows().get(i + scroll);
            int ry = row + i * ROW;
            // Alternate rows use two shades.
            g.fill(x + 4, ry - 2, x + W - 4, ry + ROW - 4,
                (i & 1) == 0 ? 0xFF0D1824 : 0xFF0A141E);

            text(g, name(r.tier(), r.name()), x + 10, ry + 1, W - 150, 0xFFFFFFFF);
            // Hull and fuel are treated as fractions and shown as rounded percentages: 0.456 shows
            // as 46.
            text(g, Component.translatable("gui.melmelix.hangar_bay.condition",
                Math.round(r.hull() * 100), Math.round(r.fuel() * 100)).getString(),
                x + 10, ry + 10, W - 150, 0xFF8FB3D0);

            // A stored ship can only come out onto a clear pad, and only if it fits this bay.
            boolean canRelease = bay.free() && r.fits();
            // A ship that does not fit is labelled accordingly. One that fits but faces an
            // occupied pad keeps the Retrieve label with the button disabled, and the hint at the
            // bottom explains why.
            String label = !r.fits()
                ? Component.translatable("gui.melmelix.hangar_bay.no_fit").getString()
                : Component.translatable("gui.melmelix.hangar_bay.retrieve").getString();
            // The lambda captures this row, so the click sends that row's ship.
            button(g, x + W - 96, ry, 86, ROW - 6, label,
                canRelease, 0x2E8B57, mx, my, () -> send(1, r));
        }
        // The range counter is 1-based: scroll 4 with 6 visible of 10 reads "5-10 / 10".
        if (bay.rows().size() > visible) {
            text(g, (scroll + 1) + "-" + (scroll + visible) + " / " + bay.rows().size(),
                x + W - 60, y + h - 12, 56, 0xFF7F93A8);
        }

        // This hint ends at x+W-64, left of the counter at x+W-60, so the two bottom-line texts do
        // not overlap.
        if (!bay.free() && !bay.rows().isEmpty() && !bay.busy()) {
            text(g, Component.translatable("gui.melmelix.hangar_bay.clear_first").getString(),
                x + 6, y + h - 12, W - 70, 0xFF8A949E);
        }
    }

    private void send(int action, HangarStorageNetwork.Row row) {
        // Sends station, bay, action code and, for retrieve, the row's ship (null otherwise), then
        // closes without waiting for a reply.
        HangarStorageNetwork.send(bay.station(), bay.bay(), action,
            row == null ? null : row.ship());
        onClose();
    }

    /** A row names itself by the ship's own name, then by its class. */
    private static String name(int tier, String shipName) {
        // Unnamed ships fall back to the translated name of their tier.
        return shipName.isEmpty()
            ? Component.translatable(ShipTier.byOrdinal(tier).langKey()).getString() : shipName;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves one row whatever its magnitude; wheel up (positive dy) moves
        // toward the top. Clamping is left to render, and the event is always consumed.
        scroll -= (int) Math.signum(dy);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Same rule as the factory screen: left button only, and the first enabled button under
        // the cursor wins.
        if (button == 0) {
            for (Btn b : buttons) {
                if (b.enabled() && b.over(mx, my)) {
                    Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    b.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // --- Buttons + text -------------------------------------------------------------------

    private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
                        int face, int mx, int my, Runnable action) {
        Btn b = new Btn(x, y, w, h, enabled, action);
        buttons.add(b);
        boolean hover = enabled && b.over(mx, my);
        // The disabled colour here has no alpha byte; the fills below OR it in.
        int fill = !enabled ? 0x3A424C : hover ? mix(face, 0xFFFFFF, 0.2f) : face;
        g.fill(x, y, x + w, y + h, 0xFF000000 | mix(0x000000, fill, 0.55f));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | fill);
        // The width is clamped to w - 4 because wider labels are scaled to that width, so centring
        // uses the drawn width.
        int tw = Math.min(w - 4, font.width(label));
        text(g, label, x + (w - tw) / 2, y + (h - 8) / 2,
            w - 4, enabled ? 0xFFFFFFFF : 0xFF8A949E);
    }

    /**
     * Text that overflows maxW is scaled down to fit and kept vertically centred on its line.
     */
    private void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        int w = font.width(s);
        if (w <= maxW) {
            g.drawString(font, s, x, y, colour, false);
            return;
        }
        float scale = (float) maxW / w;
        g.pose().pushPose();
        g.pose().translate(x, y + font.lineHeight * (1 - scale) / 2f, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    /**
     * Per-channel linear blend from a to b, returning RGB without alpha.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gg = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (gg << 8) | bl;
    }
}
