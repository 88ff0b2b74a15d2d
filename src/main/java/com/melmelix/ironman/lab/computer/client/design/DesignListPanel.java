package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.design.client.SuitFiles;
import com.melmelix.ironman.fab.FabCosts;
import com.melmelix.ironman.suitfx.flight.SuitFlight;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The model list: the gantry, Hulkbuster and Gamma Unit entries, the saved
 * suits with their +/- and import/export controls, and the selected design's
 * preview and legend on the right. Reads the {@link ClientDesigns} store.
 */
public final class DesignListPanel {

    /**
     * Pitch of a saved-design row, in pixels. Each row is filled ROW - 1 high, so one pixel
     * separates neighbouring rows.
     */
    private static final int ROW = 11;
    /**
     * Height of the gantry/Hulkbuster/Gamma Unit buttons — they hold two lines
     * of caption, so they render taller than a saved design's {@link #ROW}.
     */
    private static final int GANTRY_ROW = 24;

    private final Screen screen;
    private final Gui.Clicks clicks = new Gui.Clicks();
    private final SuitPreview preview = new SuitPreview();
    /**
     * Every edit is passed to rename(), which applies it to the selected design.
     */
    private final TextField nameField = new TextField(32, this::rename);

    private UUID selected;
    private int scroll;
    /** The list is swapped for the folder browser. */
    private boolean importing;
    /** A fresh design is coming; open the editor the moment it syncs back. */
    private boolean awaitingNew;
    /** Last set of ids seen, so a sync can flag which one is new. */
    private Set<UUID> known = new HashSet<>();
    /**
     * The toast's text, its ARGB colour, and how many list() calls it has been showing.
     */
    private String status;
    private int statusColour;
    private int statusAge;
    private String confirmText;
    private Runnable confirmYes;
    private int listX, listY, listW, listH;
    private List<Path> folders = List.of();
    private final Runnable listener = this::onSync;
    private boolean listening;

    // Material icons drawn this frame, kept for their tooltips.
    private final List<int[]> iconRects = new ArrayList<>();
    private final List<Item> iconItems = new ArrayList<>();

    private boolean hulkShown, hulkSelected;
    private Runnable hulkPick = () -> {};
    private boolean gammaShown, gammaSelected;
    private Runnable gammaPick = () -> {};

    // Why Print is disabled and where the button sits. Recorded when the
    // button renders, read when a tooltip asks, so a disabled Print answers why.
    private String printReason;
    private int[] printRect;

    public DesignListPanel(Screen screen) {
        this.screen = screen;
        // The known ids are seeded here, so designs that exist before the panel opens are never
        // treated as new.
        for (SuitDesignData d : ClientDesigns.mine()) known.add(d.id());
    }

    /** Start listening for syncs once; refresh the known ids unless a new design is pending. */
    private void listen() {
        if (!listening) {
            listening = true;
            ClientDesigns.listen(listener);
            // A design may have synced while the listener was detached. Running onSync here still
            // catches it and opens its editor. Otherwise the known ids are rebased, so designs
            // that arrived in the meantime are not mistaken for a fresh one.
            if (awaitingNew) onSync();
            else {
                known.clear();
                for (SuitDesignData d : ClientDesigns.mine()) known.add(d.id());
            }
        }
    }

    /** Detach the sync listener. */
    public void close() {
        listening = false;
        // Marking the panel as not listening lets the next list() call reattach and resync the
        // known ids.
        ClientDesigns.unlisten(listener);
    }

    /**
     * Hulkbuster gantry button: shows it on the list when allowed, highlights
     * it when current, and routes its pick.
     */
    public void hulkbuster(boolean shown, boolean isSelected, Runnable pick) {
        this.hulkShown = shown;
        // A hidden button never counts as selected. This also stops it from suppressing the gantry
        // highlight.
        this.hulkSelected = shown && isSelected;
        this.hulkPick = pick;
    }

    /** Gamma Unit gantry button — same shape as the Hulkbuster's. */
    public void gammaUnit(boolean shown, boolean isSelected, Runnable pick) {
        this.gammaShown = shown;
        this.gammaSelected = shown && isSelected;
        this.gammaPick = pick;
    }

    /** The selected design, or null when nothing's picked or it no longer exists. */
    public UUID selected() {
        return selected != null && ClientDesigns.get(selected) != null ? selected : null;
    }

    /** A sync landed: open a just-created design, or toast a finished import. */
    private void onSync() {
        Set<UUID> now = new HashSet<>();
        UUID fresh = null;
        for (SuitDesignData d : ClientDesigns.mine()) {
            now.add(d.id());
            // If several unknown ids appear in one sync, the last one in mine() order wins.
            if (!known.contains(d.id())) fresh = d.id();
        }
        // The set is replaced outright, so deleted ids drop out and only additions since the
        // previous sync count as fresh.
        known = now;
        if (fresh != null) {
            selected = fresh;
            if (awaitingNew) {
                awaitingNew = false;
                DesignerScreen.open(screen, fresh);
            } else if (importing) {
                importing = false;
                status(Gui.tr("gui.melmelix.lab.suits.imported"), 0xff2e9e4f);
            }
        }
    }

    private void status(String s, int colour) {
        status = s;
        statusColour = colour;
        statusAge = 0;
    }

    private void rename(String name) {
        if (selected != null) ClientDesigns.rename(selected, name);
    }

    /** Draw the list and its +/-/import/export controls, register clicks. */
    public void list(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my,
            boolean gantry, Runnable pickGantry, Runnable pickDesign) {
        clicks.clear();
        listen();
        statusAge++;
        listX = x;
        listY = y;
        listW = w;
        listH = h;

        boolean modal = confirmText != null;
        // While the confirm prompt is open the pointer is handed on as (-1, -1), so nothing behind
        // the prompt shows a hover highlight. The prompt's own Yes/No buttons take the real mx/my.
        int imx = modal ? -1 : mx, imy = modal ? -1 : my;

        Gui.text(g, Gui.tr("gui.melmelix.lab.model.designs"), x + 4, y + 3, w - 32, 0xff9fb3c8);
        boolean allow = ClientDesigns.allowCustomSuits();
        var sel = selected == null ? null : ClientDesigns.get(selected);
        boolean own = sel != null && !sel.builtin();

        int ey = y + 13;
        int bottom = y + h - 15;

        g.enableScissor(x, ey, x + w, bottom);
        if (importing) {
            int ry = ey - scroll;
            Gui.toggle(g, clicks, x + 2, ry, w - 4, 10, Gui.tr("gui.melmelix.lab.suits.import_back"),
                    false, true, c, imx, imy, () -> importing = false);
            ry += ROW;
            if (folders.isEmpty()) {
                Gui.text(g, Gui.tr("gui.melmelix.lab.suits.no_files"), x + 4, ry + 2, w - 8, 0xff9fb3c8);
                ry += ROW;
            }
            for (Path folder : folders) {
                Path f = folder;
                Gui.toggle(g, clicks, x + 2, ry, w - 4, 10, SuitFiles.nameOf(f),
                        false, true, c, imx, imy, () -> upload(f));
                ry += ROW;
            }
            g.disableScissor();
            // The back row plus one row per folder, plus a row for the "no files" line when there
            // are no folders. With no folders this is 2 * 11 = 22; with three folders it is 4 * 11
            // = 44.
            int total = (folders.size() + (folders.isEmpty() ? 2 : 1)) * ROW;
            // Clamps the scroll so the last row can reach the bottom edge but no further. The
            // Math.max keeps it at 0 when the content is shorter than the visible band.
            scroll = Mth.clamp(scroll, 0, Math.max(0, total - (bottom - ey)));
        } else {
            List<SuitDesignData> all = ClientDesigns.all();
            // Each gantry-style button takes GANTRY_ROW plus a 1px gap. For example, the gantry
            // plus Hulkbuster with 5 saved designs gives 25 + 25 + 5 * 11 = 105.
            int total = (GANTRY_ROW + 1) + (hulkShown ? GANTRY_ROW + 1 : 0) + (gammaShown ? GANTRY_ROW + 1 : 0)
                    + all.size() * ROW;
            scroll = Mth.clamp(scroll, 0, Math.max(0, total - (bottom - ey)));
            int ry = ey - scroll;

            // Gantry first, apart from the saved designs.
            boolean over = Gui.over(imx, imy, x + 2, ry, w - 4, GANTRY_ROW) && imy >= ey && imy < bottom;
            // The gantry is not highlighted while the Hulkbuster or Gamma Unit is picked, even if
            // the caller passes true.
            gantry &= !hulkSelected && !gammaSelected; // not highlighted while a gantry suit is picked
            g.fill(x + 2, ry, x + w - 2, ry + GANTRY_ROW,
                    0xff000000 | (gantry ? Gui.mix(0x242932, c, 0.45f) : over ? 0x343b46 : 0x2c323c));
            clicks.add(x + 2, ry, w - 4, GANTRY_ROW, true, () -> { selected = null; pickGantry.run(); });
            // The caption wraps to at most two lines.
            var gf = Gui.font();
            var gl = gf.split(Component.translatable("gui.melmelix.lab.model.gantry"), w - 10);
            // Only the first two wrapped lines are drawn, because GANTRY_ROW has room for two 10px
            // lines.
            for (int i = 0; i < Math.min(2, gl.size()); i++) {
                g.drawString(gf, gl.get(i), x + 5, ry + 3 + i * 10, 0xffffffff, false);
            }
            ry += GANTRY_ROW + 1;

            // Hulkbuster sits above the saved designs.
            if (hulkShown) {
                boolean hOver = Gui.over(imx, imy, x + 2, ry, w - 4, GANTRY_ROW) && imy >= ey && imy < bottom;
                g.fill(x + 2, ry, x + w - 2, ry + GANTRY_ROW,
                        0xff000000 | (hulkSelected ? Gui.mix(0x242932, c, 0.45f) : hOver ? 0x343b46 : 0x2c323c));
                g.fill(x + 2, ry, x + 3, ry + GANTRY_ROW, 0xffc8302e);
                clicks.add(x + 2, ry, w - 4, GANTRY_ROW, true, () -> {
                    selected = null;
                    nameField.unfocus();
                    hulkPick.run();
                });
                var hl = gf.split(Component.translatable("gui.melmelix.lab.model.hulkbuster"), w - 10);
                for (int i = 0; i < Math.min(2, hl.size()); i++) {
                    g.drawString(gf, hl.get(i), x + 5, ry + 3 + i * 10, 0xfff0c860, false);
                }
                ry += GANTRY_ROW + 1;
            }

            // Gamma Unit — same treatment.
            if (gammaShown) {
                boolean gOver = Gui.over(imx, imy, x + 2, ry, w - 4, GANTRY_ROW) && imy >= ey && imy < bottom;
                g.fill(x + 2, ry, x + w - 2, ry + GANTRY_ROW,
                        0xff000000 | (gammaSelected ? Gui.mix(0x242932, c, 0.45f) : gOver ? 0x343b46 : 0x2c323c));
                g.fill(x + 2, ry, x + 3, ry + GANTRY_ROW, 0xff6fd23a);
                clicks.add(x + 2, ry, w - 4, GANTRY_ROW, true, () -> {
                    selected = null;
                    nameField.unfocus();
                    gammaPick.run();
                });
                var gl2 = gf.split(Component.translatable("gui.melmelix.lab.model.gamma_unit"), w - 10);
                for (int i = 0; i < Math.min(2, gl2.size()); i++) {
                    g.drawString(gf, gl2.get(i), x + 5, ry + 3 + i * 10, 0xffb8f08a, false);
                }
                ry += GANTRY_ROW + 1;
            }

            for (SuitDesignData d : all) {
                UUID id = d.id();
                boolean isSel = id.equals(selected);
                // The same in-band check as the gantry rows applies here, over the row's filled
                // height of ROW - 1.
                boolean hov = Gui.over(imx, imy, x + 2, ry, w - 4, ROW - 1) && imy >= ey && imy < bottom;
                g.fill(x + 2, ry, x + w - 2, ry + ROW - 1,
                        0xff000000 | (isSel ? Gui.mix(0x242932, c, 0.45f) : hov ? 0x343b46 : 0x2c323c));
                clicks.add(x + 2, ry, w - 4, ROW - 1, true, () -> {
                    selected = id;
                    nameField.unfocus();
                    pickDesign.run();
                });
                // Leave room for the update flag at the row's end.
                int nameW = w - 10 - (d.needsUpdate() ? 8 : 0);
                Gui.text(g, d.name(), x + 5, ry + 1, nameW, d.builtin() ? 0xffbfe6ff : 0xffffffff);
                if (d.needsUpdate()) {
                    Gui.text(g, "!", x + w - 9, ry + 1, 6, 0xffc8423a);
                }
                ry += ROW;
            }
            g.disableScissor();
        }

        // + new
        Gui.button(g, clicks, x + w - 24, y + 1, 10, 10, "+", true, allow ? 0x2e9e4f : 0x5a6472, imx, imy, () -> {
            if (!allow) {
                status(Gui.tr("message.melmelix.suit_design.disabled"), 0xffc8423a);
                return;
            }
            // No more than 20 of the player's own designs are allowed. Builtins are not counted,
            // because this uses mine() rather than all().
            if (ClientDesigns.mine().size() >= 20) {
                status(Gui.tr("message.melmelix.suit_design.too_many"), 0xffc8423a);
                return;
            }
            importing = false;
            // The default name is numbered from the current count plus one, so it may repeat a
            // name left after a deletion.
            final String name = Gui.tr("gui.melmelix.lab.suits.new_name", ClientDesigns.mine().size() + 1);
            Minecraft.getInstance().setScreen(new PresetPickerScreen(screen,
                    (mark, with) -> {
                        // The flag is set before the request goes out, so the sync that brings the
                        // new design back opens it in the editor instead of only selecting it.
                        awaitingNew = true;
                        ClientDesigns.createPreset(name, mark, with);
                    }));
        });

        // - delete (selected, non-builtin)
        Gui.button(g, clicks, x + w - 12, y + 1, 10, 10, "-", own, 0xb83a34, imx, imy, () -> {
            // The design is captured as it stood when this frame rendered. The delete later acts
            // on that object's id, not on whatever is selected when Yes is pressed.
            confirmText = Gui.tr("gui.melmelix.lab.suits.delete", sel.name());
            confirmYes = () -> {
                ClientDesigns.delete(sel.id());
                // After a delete the selection falls back to the gantry.
                selected = null;
                pickGantry.run();
            };
        });

        // Import / export of design folders.
        int by = y + h - 13;
        Gui.button(g, clicks, x + 2, by, (w - 6) / 2, 11, Gui.tr("gui.melmelix.lab.suits.import"),
                allow, 0x2f6fd0, imx, imy, () -> {
                    // The same button toggles between the folder browser and the list. Each switch
                    // starts scrolled to the top.
                    importing = !importing;
                    scroll = 0;
                    // The folder listing is taken once, when the browser opens, and is not
                    // refreshed while it stays open.
                    if (importing) folders = SuitFiles.list();
                });
        Gui.button(g, clicks, x + 4 + (w - 6) / 2, by, (w - 6) / 2, 11, Gui.tr("gui.melmelix.lab.suits.export"),
                sel != null, 0x2f6fd0, imx, imy, () -> export(sel));
    }

    private void upload(Path folder) {
        try {
            SuitDesignData d = SuitFiles.read(folder);
            ClientDesigns.upload(d);
            status(Gui.tr("gui.melmelix.lab.suits.uploading"), 0xff9fb3c8);
        } catch (IllegalArgumentException e) {
            // The exception's message is used as a translation key for the toast.
            status(Gui.tr(e.getMessage()), 0xffc8423a);
            // A failed read returns to the list. A successful upload keeps the browser open until
            // the sync reports the import.
            importing = false;
        }
    }

    private void export(SuitDesignData d) {
        try {
            Path dir = SuitFiles.export(d);
            status(Gui.tr("gui.melmelix.lab.suits.exported"), 0xff2e9e4f);
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.displayClientMessage(Component.translatable(
                        "gui.melmelix.lab.suits.exported_to",
                        SuitFiles.folder().getParent().getParent().relativize(dir).toString())
                        .withStyle(ChatFormatting.GRAY), false);
            }
        } catch (IOException e) {
            // Only an IOException is turned into a toast. Other failures from export propagate.
            status(Gui.tr("gui.melmelix.lab.suits.export_failed"), 0xffc8423a);
        }
    }

    /** Draw the selected design's preview and legend into the right panel. */
    public void panel(GuiGraphics g, int vx, int vy, int vw, int vh, int px, int pw,
            int c, int mx, int my, float t) {
        var d = ClientDesigns.get(selected);
        if (d == null) return;

        boolean modal = confirmText != null;
        int imx = modal ? -1 : mx, imy = modal ? -1 : my;
        iconRects.clear();
        iconItems.clear();

        // Preview with the name above it and the status toast along the bottom.
        preview.draw(g, d, vx, vy + 10, vw, vh - 10, t * 1.2f, t);
        Gui.text(g, d.name(), vx + 3, vy + 3, vw - 6, 0xffbfe6ff);
        // statusAge only advances in list(), so the toast lasts for 80 calls of list() rather than
        // for a fixed time.
        if (status != null && statusAge < 80) {
            // Toast, lifted above the preview.
            g.pose().pushPose();
            // The z offset of 350 lifts the toast above the 3D preview so the model cannot draw
            // over it.
            g.pose().translate(0, 0, 350);
            g.fill(vx, vy + vh - 11, vx + vw, vy + vh, 0xc0000000);
            Gui.textC(g, status, vx + vw / 2, vy + vh - 9, vw - 4, statusColour);
            g.pose().popPose();
        }

        g.fill(px, vy, px + pw, vy + vh, 0xfff7f8fa);
        int y = vy + 2;
        if (d.builtin()) {
            Gui.text(g, Gui.tr("gui.melmelix.lab.suits.mark", d.builtinMark()), px + 3, y + 1, pw - 6, 0xff1e2228);
        } else {
            // The field is reloaded from the store every frame, so its shown text follows renames
            // that arrive through syncs.
            nameField.set(d.name());
            nameField.draw(g, px + 3, y, pw - 6, 10, imx, imy);
        }
        y += 12;
        g.fill(px + 3, y, px + pw - 3, y + 1, 0xffc9ced6);
        y += 3;

        var costs = d.costs();
        var stats = d.stats();
        int bwid = pw - 8;
        // The Edit and Print buttons sit at fixed offsets from the panel's bottom, 34 and 17
        // pixels up, whatever the legend above them does.
        int b1 = vy + vh - 34;
        int b2 = vy + vh - 17;

        var player = Minecraft.getInstance().player;
        var inv = player == null ? null : player.getInventory();
        var research = ClientDesigns.research();

        // Fittings that still need research before this can be built.
        List<AttachmentFit> unresearched = new ArrayList<>();
        for (AttachmentFit f : d.fits()) {
            if (!research.allows(f)) unresearched.add(f);
        }

        // The missing rows head the bill, followed by the rest in their
        // original order.
        var bill = costs.bill();
        // FabCosts.missing is given the inventory even when it is null, which happens when there
        // is no local player.
        var missing = FabCosts.missing(inv, bill);
        boolean enough = missing.isEmpty();
        var shown = new ArrayList<ItemCost>(bill.size());
        // The short items are copied first in bill order, and the loop below appends the rest. For
        // a bill of A, B, C with only C short, the result is C, A, B.
        if (!enough) {
            for (var e : bill) {
                if (missing.stream().anyMatch(m -> m.itemId().equals(e.itemId()))) shown.add(e);
            }
        }
        // contains() uses ItemCost equality, so an entry equal to one already placed is not added
        // twice.
        for (var e : bill) if (!shown.contains(e)) shown.add(e);

        // What printing this waits on — the research first, then the stock.
        Gui.text(g, Gui.tr("gui.melmelix.lab.suits.to_print"), px + 3, y, pw - 6, 0xff1e2228);
        y += 10;
        if (unresearched.isEmpty()) {
            Gui.text(g, "✔ " + Gui.tr("gui.melmelix.lab.suits.researched"),
                    px + 3, y, pw - 6, 0xff2e9e4f);
            y += 10;
        } else {
            // A long list is cut short of the area kept for the materials below.
            int rowsFit = (b1 - 40 - y) / 10;
            for (int i = 0; i < unresearched.size() && i < rowsFit; i++, y += 10) {
                AttachmentFit f = unresearched.get(i);
                var fitting = f.fitting();
                // A fitting with no definition falls back to its raw id.
                String fname = fitting == null ? f.id() : Gui.tr(fitting.nameKey());
                Gui.text(g, "✘ " + Gui.tr("gui.melmelix.lab.suits.research_line", fname, f.tier()),
                        px + 3, y, pw - 6, 0xffc8423a);
            }
        }

        Gui.text(g, Gui.tr("gui.melmelix.lab.suits.to_build"), px + 3, y, pw - 6, 0xff1e2228);
        y += 10;
        y = icons(g, shown, px + 3, y, pw - 6, 3, inv);

        g.fill(px + 3, y, px + pw - 3, y + 1, 0xffc9ced6);
        y += 3;
        Gui.text(g, Gui.tr("gui.melmelix.lab.suits.armour",
                stats.armour(), Gui.fmt(stats.toughness(), 1)), px + 3, y, pw - 6, 0xff1e2228);
        y += 10;
        // This percentage is flight speed, shown in the durability line. A speed of 1.25 shows as
        // 125.
        int pct = Math.round(stats.flightSpeed() * 100);
        Gui.text(g, Gui.tr("gui.melmelix.lab.suits.durability",
                stats.durabilityMultiplier(), pct), px + 3, y, pw - 6, 0xff1e2228);
        y += 10;
        int fall = Math.round(stats.fallResistance() * 100);
        int blast = Math.round(stats.blastResistance() * 100);
        Gui.text(g, Gui.tr("gui.melmelix.lab.suits.fall",
                fall) + ", " + Gui.tr("gui.melmelix.lab.suits.blast", blast), px + 3, y, pw - 6, 0xff1e2228);
        y += 10;
        // Handling, only when arc thrusters are active.
        if (d.active(Attachment.ARC_THRUSTERS) > 0) {
            Gui.text(g, Gui.tr("gui.melmelix.lab.suits.handling",
                    Math.round(SuitFlight.handling(d) * 100)),
                    px + 3, y, pw - 6, 0xff1e2228);
            y += 10;
        }
        if (d.ices()) {
            DesignerScreen.ice(g, px + 3, y);
            Gui.text(g, Gui.tr("gui.melmelix.designer.ices"), px + 12, y, pw - 15, 0xff2a7fb8);
            y += 10;
        }
        if (d.uruShare() > 0) {
            Gui.text(g, DesignerScreen
                            .uruLine(d.uruShare()), px + 3, y, pw - 6, 0xff3a6e9a);
            y += 10;
        }
        if (d.needsAdvancedReactor()) {
            Gui.text(g, Gui.tr("gui.melmelix.designer.advanced"), px + 3, y, pw - 6, 0xffb07010);
            y += 10;
        }
        if (d.needsUpdate()) {
            Gui.text(g, Gui.tr("gui.melmelix.lab.suits.needs_update"), px + 3, y, pw - 6, 0xffc8423a);
            y += 10;
        }

        // Edit opens the designer for this suit; builtins have no Edit button.
        if (!d.builtin()) {
            Gui.button(g, clicks, px + 4, b1, bwid, 14, Gui.tr("gui.melmelix.lab.suits.edit"),
                    true, 0x2f6fd0, imx, imy, () -> {
                nameField.commit();
                DesignerScreen.open(screen, d.id());
            });
        }
        // Printable when complete, researched, and either builtin or custom suits are allowed.
        boolean printable = d.complete() && (d.builtin() || ClientDesigns.allowCustomSuits())
                && unresearched.isEmpty();
        // What the disabled button has to tell the player.
        printReason = printable ? null
                : !d.complete() ? Gui.tr("gui.melmelix.lab.suits.needs_update")
                : !unresearched.isEmpty() ? Gui.tr("gui.melmelix.lab.suits.print_research")
                : Gui.tr("message.melmelix.suit_design.disabled");
        // The rectangle is recorded each frame, so tooltips() tests the button exactly where it
        // was last drawn.
        printRect = new int[] { px + 4, b2, bwid, 14 };
        Gui.button(g, clicks, px + 4, b2, bwid, 14, Gui.tr("gui.melmelix.lab.model.print"),
                printable, 0x2e9e4f, imx, imy, () -> {
                    if (DesignerHooks.print(d.id())) {
                        status(Gui.tr("gui.melmelix.lab.model.printing"), 0xff2e9e4f);
                    } else {
                        status(Gui.tr("gui.melmelix.designer.print_unavailable"), 0xffc8423a);
                    }
                });

        if (modal) {
            // Lifted above the preview so it can't cover the prompt.
            g.pose().pushPose();
            g.pose().translate(0, 0, 350);
            int cx = vx, cw = px + pw - vx, ch = 40;
            int cy = vy + vh / 2 - ch / 2;
            g.fill(cx, cy, cx + cw, cy + ch, 0xf0242932);
            g.fill(cx, cy, cx + cw, cy + 1, 0xff000000 | c);
            g.fill(cx, cy + ch - 1, cx + cw, cy + ch, 0xff000000 | c);
            Gui.textC(g, confirmText, cx + cw / 2, cy + 6, cw - 8, 0xffdde6ee);
            // The prompt buttons use the real mx/my, since imx/imy are -1 while the prompt is up.
            Gui.button(g, clicks, cx + cw / 2 - 46, cy + 20, 44, 13,
                    Gui.tr("gui.melmelix.designer.yes"), true, 0xb83a34, mx, my, () -> {
                // The prompt is cleared before the action runs, so an action that sets up a new
                // prompt keeps it.
                Runnable r = confirmYes; confirmText = null; confirmYes = null; r.run();
            });
            Gui.button(g, clicks, cx + cw / 2 + 2, cy + 20, 44, 13,
                    Gui.tr("gui.melmelix.designer.no"), true, 0x5a6472, mx, my, () -> {
                confirmText = null; confirmYes = null;
            });
            g.pose().popPose();
        }
    }

    /**
     * The materials needed to print: one small icon per item with its amount
     * as text, "held/needed" when an inventory is known. Wraps onto at most
     * {@code maxRows} rows; what doesn't fit is summarised as "+N", coloured
     * as a warning when any hidden item is short. Returns the y below the icons.
     */
    private int icons(GuiGraphics g, List<ItemCost> items,
            int x, int y, int w, int maxRows, Inventory inv) {
        int cx = x;
        int rows = 1;
        int shown = 0;
        int idx = -1;
        for (var c : items) {
            idx++;
            var item = c.item();
            // Entries with no item or a non-positive count take no cell.
            if (item == null || c.count() <= 0) continue;
            int need = c.count();
            // A value of -1 marks that no inventory is known, and the cell then shows only the
            // amount needed.
            int have = inv == null ? -1 : FabCosts.have(inv, item);
            // The cell width is measured from the label it draws.
            String count = have < 0 ? Integer.toString(need) : Math.min(have, 999) + "/" + need;
            // A cell is the 9px icon plus the label's width plus a 3px gap.
            int cellW = 9 + Gui.font().width(count) + 3;
            if (cx + cellW > x + w) {
                if (rows >= maxRows) {
                    boolean shortHidden = false;
                    // The overflow counts as short if any entry from the first one not drawn
                    // onward has fewer held than needed. This is only checked when an inventory is
                    // known.
                    int hidden = 0;
                    for (int i = idx; i < items.size(); i++) {
                        var rest = items.get(i);
                        if (rest.item() == null || rest.count() <= 0) continue;
                        hidden++;
                        shortHidden |= inv != null && FabCosts.have(inv, rest.item()) < rest.count();
                    }
                    // N counts every remaining entry that would take a cell, from the first one not drawn.
                    Gui.text(g, "+" + hidden, cx, y,
                            x + w - cx, shortHidden ? 0xffc8423a : 0xff1e2228);
                    break;
                }
                rows++;
                cx = x;
                y += 9;
            }
            if (have < 0) Gui.itemHalf(g, item, c.count(), cx, y, 0xff1e2228);
            else Gui.itemHave(g, item, have, c.count(), cx, y);
            iconRects.add(new int[]{cx, y, cellW});
            iconItems.add(item);
            cx += cellW;
            shown++;
        }
        // The returned y is the top of the last icon row plus 10, so the next line clears the
        // icons.
        return y + 10;
    }

    /** Hover captions over the material icons and the disabled print button. */
    public void tooltips(GuiGraphics g, int mx, int my) {
        // No tooltips are shown when nothing valid is selected, so rectangles left from an earlier
        // design are not answered.
        if (selected() == null) return;
        // A disabled print button explains why.
        if (printReason != null && printRect != null
                && Gui.over(mx, my, printRect[0], printRect[1], printRect[2], printRect[3])) {
            g.renderTooltip(Gui.font(), Component.literal(printReason), mx, my);
            // The print tooltip takes priority over icon tooltips, and at most one tooltip is
            // drawn.
            return;
        }
        for (int i = 0; i < iconRects.size(); i++) {
            int[] r = iconRects.get(i);
            if (Gui.over(mx, my, r[0], r[1], r[2], 9)) {
                g.renderTooltip(Gui.font(), new ItemStack(iconItems.get(i)).getHoverName(), mx, my);
                return;
            }
        }
    }

    public boolean mouseClicked(double mx, double my) {
        // While the prompt is open every click is consumed. Misses do nothing and do not fall
        // through to the name field.
        if (confirmText != null) {
            clicks.click(mx, my);
            return true;
        }
        if (nameField.mouseClicked(mx, my)) return true;
        return clicks.click(mx, my);
    }

    public boolean mouseScrolled(double mx, double my, double scrollY) {
        if (Gui.over(mx, my, listX, listY, listW, listH)) {
            // Each wheel notch scrolls by one row in either direction. The next list() call clamps
            // the result.
            scroll += scrollY > 0 ? -ROW : ROW;
            return true;
        }
        return false;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        return nameField.keyPressed(key, scan, mods);
    }

    public boolean charTyped(char c) {
        return nameField.charTyped(c);
    }

    public boolean typing() {
        return nameField.focused();
    }
}
