/*
 * Client screen for editing a private copy of a custom suit design, with one tab for materials,
 * paint, colour, core, mask, scale and plates and a second tab for attachments. Each frame, render
 * clears the click registry, refreshes the cached cost and stat totals, draws the top bar, the
 * active tab and the bottom bar, and may draw a modal confirmation on top. Mouse and key handlers
 * route input to the name field, colour wheel, scale slider, paint grid and 3D model, then to the
 * click areas registered by the last frame. Saving sends a snapshot through ClientDesigns and
 * waits for the synced list to echo it back through onSync. tick() closes the screen when the
 * player leaves the lab seat, when the design stays missing from the synced list, and it drops a
 * save that gets no echo in time.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.Composition;
import com.melmelix.ironman.design.DesignRules;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.MaskStyle;
import com.melmelix.ironman.design.Material;
import com.melmelix.ironman.design.PlateGrade;
import com.melmelix.ironman.design.Region;
import com.melmelix.ironman.design.Scale;
import com.melmelix.ironman.design.Section;
import com.melmelix.ironman.design.SuitCosts;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitStats;
import com.melmelix.ironman.design.UruPlating;
import com.melmelix.ironman.design.client.ClientDesignTextures;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.lab.computer.LabSeatEntity;
import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.MarkPunch;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The suit designer: edits a {@link DesignDraft} copied from a custom design,
 * with a 3D preview for navigation and painting, a material list and paint grid
 * per section, and colour, core, mask, scale and plate options. A second tab
 * edits attachments once the design is complete.
 */
public class DesignerScreen extends Screen {
    private static final int TOP = 14;
    private static final int BOTTOM = 40;
    private static final int TAB_DESIGN = 0;
    private static final int TAB_ATTACH = 1;

    /**
     * The screen that leave() switches back to; no other screen is ever opened from here.
     */
    private final Screen parent;

    /** The design being edited: a private copy of the viewed design. */
    private final DesignDraft draft;

    /**
     * 3D preview over the draft; it holds the navigation level (0 suit, 1 region, 2 section), the
     * isolated region and section, and the current view, and it is closed in removed().
     */
    private final ModelView model;

    /**
     * Source of the paint colour; apply reports each colour it actually painted through used().
     */
    private final ColourWheel wheel = new ColourWheel();
    /**
     * Holds the selected tool and face mode, and maps mouse positions to texels for the isolated
     * section.
     */
    private final PaintGrid grid = new PaintGrid();
    /** Fresh every frame; re-registered by whatever is drawing this frame. */
    private final Gui.Clicks clicks = new Gui.Clicks();

    /**
     * Its callback writes the name into the draft and bumps the version; save and cancel call
     * commit() before they read the draft, so typed text reaches it first.
     */
    private final TextField nameField;
    /**
     * Shares the draft and the click registry with this screen and passes its hover hints back by
     * setting hint.
     */
    private final AttachmentsTab attachments;
    /** 0 = design, 1 = attachments. */
    private int tab = 0;
    /**
     * Client ticks since opening; the clock for status expiry, the save timeout and the grace
     * period for a vanished design.
     */
    int ticks;
    /**
     * First visible material row; mouseScrolled moves it freely and materialList clamps it when
     * drawing.
     */
    private int materialScroll;
    /**
     * First visible plate row; clamped in optionsColumn in the same way.
     */
    private int plateScroll;

    /**
     * True from a press that started painting until the release, which then calls
     * draft.endStroke() once for the whole stroke.
     */
    boolean painting;
    private boolean scaleDragging;
    /**
     * Material list bounds from the last frame drawn, used by mouseScrolled to decide whether the
     * wheel scrolls this list.
     */
    private int matX;
    private int matY;
    private int matW;
    private int matH;
    /**
     * Plate list bounds from the last frame drawn, used by mouseScrolled; plateH is set even when
     * the list is too short to draw.
     */
    private int plateX;
    private int plateY;
    private int plateW;
    private int plateH;
    /**
     * Slider track geometry from the last frame, used by mouseClicked to start a drag and by
     * setScaleFromMouse to map x to a scale.
     */
    private int scaleX;
    private int scaleW;
    private int scaleY;

    /** Totals resolved once per {@link DesignDraft#version()} change. */
    private SuitCosts costs;
    private SuitStats stats;
    private double punch;
    /**
     * Translation keys of rule violations for the current totals; save refuses while it is
     * non-empty and bottomBar shows the first one.
     */
    private List<String> problems = List.of();
    private boolean ices;
    private boolean advanced;
    private double uruShare;
    /** The draft version {@link #refreshTotals} last resolved. */
    private int totalsVersion = -1;
    /**
     * System.nanoTime() of the last recompute, used for the 250 ms debounce in refreshTotals.
     */
    private long totalsNanos;

    /** Confirmation dialog, active while {@code confirmText} is set. */
    private String confirmText;
    /**
     * Run after closeConfirm, so it may open another confirmation without that one being cleared.
     */
    private Runnable confirmYes;
    /** What "No" does; null does nothing. */
    private Runnable confirmNo;

    /** One feedback line for the bottom bar. */
    private String status;
    /**
     * Colour for status, shown until statusUntil.
     */
    private int statusColour;
    /**
     * Tick after which bottomBar stops showing status and falls back to the hint or the first
     * problem.
     */
    private int statusUntil;

    /** A save waiting on the server's echo. */
    private SuitDesignData pendingSave;
    /** The stored design at the time the save was sent. */
    private SuitDesignData savedFrom;
    /**
     * Tick the save was sent; tick() drops the pending save once more than 60 ticks have passed
     * without a matching echo.
     */
    private int saveTick;
    /** Whether the current save should switch to the attachments tab once it lands. */
    private boolean finishing;
    /** Latched by {@link #leave()} so the screen is only switched once. */
    private boolean closing;
    /** Set once the player has been seen riding a lab seat. */
    private boolean seated;
    /** First tick the design was missing from the synced list; -1 while present. */
    private int goneSince = -1;
    /**
     * Kept in a field so listen and unlisten get the same object; two separate evaluations of
     * this::onSync are not guaranteed to be one instance.
     */
    private final Runnable listener = this::onSync;

    /**
     * Hover hint for the status line; drawing code sets it during the frame, and bottomBar shows
     * it and then clears it, so it only shows while something sets it again each frame.
     */
    private String hint;

    /**
     * The same colour value that bolt and the uru line in bottomBar use.
     */
    static final int URU = -7946522;

    /**
     * Builds the draft from the design, wires the preview, name field and attachments tab to it,
     * and starts listening for design syncs; removed() stops the listening.
     */
    public DesignerScreen(Screen parent, SuitDesignData design) {
        super(Component.translatable("gui.melmelix.designer.title"));
        this.parent = parent;
        draft = new DesignDraft(design);
        model = new ModelView(draft, ClientDesignTextures.PREVIEW);
        // Each committed name becomes a draft edit, so it counts toward dirty state and the totals
        // version like any other change.
        nameField = new TextField(32, s -> {
            draft.name = s;
            draft.touch();
        });
        nameField.set(design.name());
        attachments = new AttachmentsTab(draft, clicks, s -> hint = s);
        // Registered last, once every field that onSync reads is set.
        ClientDesigns.listen(listener);
    }

    /**
     * Opens only for a design that is in the synced list and is not builtin; any other id leaves
     * the current screen as it is.
     */
    public static void open(Screen parent, UUID id) {
        var design = ClientDesigns.get(id);
        if (design != null && !design.builtin()) {
            Minecraft.getInstance().setScreen(new DesignerScreen(parent, design));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // ticks advances before any check, so the timeouts below compare against the current tick.
        ticks++;
        // Close once the player stops riding the lab seat.
        LocalPlayer riding = Minecraft.getInstance().player;
        boolean inSeat = riding != null && riding.getVehicle() instanceof LabSeatEntity;
        // Before the player is first seen seated, a missing seat does not close the screen; after
        // that, leaving the seat closes it, and a null player always closes it.
        if (inSeat) {
            seated = true;
        } else if (seated || riding == null) {
            leave();
            return;
        }
        // A 20-tick grace period after onSync first found the design missing: with goneSince at
        // 100, the screen closes on tick 121 unless a later sync finds the design again.
        if (goneSince >= 0 && ticks - goneSince > 20) {
            status(Gui.tr("gui.melmelix.designer.gone"), -3653062);
            leave();
            return;
        }
        // Clears the pending save and the finish request, which enables the Save and Finish
        // buttons again and leaves the draft unsaved.
        if (pendingSave != null && ticks - saveTick > 60) {
            pendingSave = null;
            finishing = false;
            status(Gui.tr("gui.melmelix.designer.not_saved"), -3653062);
        }
    }

    /**
     * Called when this screen is replaced; stops listening and releases the preview and attachment
     * resources.
     */
    @Override
    public void removed() {
        ClientDesigns.unlisten(listener);
        model.close();
        attachments.close();
    }

    /** The one way out: guarded so the screen is only switched once. */
    private void leave() {
        if (closing) return;
        closing = true;
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Routes the default close path through leave so the single-switch guard applies to it too.
     */
    @Override
    public void onClose() {
        leave();
    }

    /**
     * Runs on each design sync. A missing design starts the grace timer that tick() checks; a
     * present one cancels it and may settle a pending save.
     */
    private void onSync() {
        var now = ClientDesigns.get(draft.id);
        if (now == null) {
            // Only the first miss records the tick, so repeated syncs while the design is missing
            // do not restart the grace period.
            if (goneSince < 0)
                goneSince = ticks;
            return;
        }
        goneSince = -1;
        // The pending save resolves when the echo is our snapshot, or when the
        // stored design changed from what it was when we saved.
        if (pendingSave != null && (now.equals(pendingSave.toBuilder().imported(false).build())
                || !now.equals(savedFrom))) {
            // The comparison clears the snapshot's imported flag first, so a snapshot marked
            // imported still matches a stored copy that is not; draft.saved() runs only here,
            // after the echo, and never at send time.
            pendingSave = null;
            draft.saved();
            status(Gui.tr(finishing ? "gui.melmelix.designer.finished"
                    : "gui.melmelix.designer.saved"), -13722033);
            // A finishing save moves to the attachments tab only once it has landed, not when it
            // is sent.
            if (finishing) {
                finishing = false;
                tab = 1;
            }
        }
    }

    /**
     * Checks, in order, completeness (only when finishing), rule problems, and whether custom
     * suits are allowed; the first failure sets a status and sends nothing. Otherwise it records
     * the snapshot and the stored copy for onSync to compare, then sends.
     */
    private void save(boolean finish) {
        // Commits first so both the snapshot and the problem check see the name as typed.
        nameField.commit();
        if (finish && !draft.complete()) {
            status(Gui.tr("gui.melmelix.designer.incomplete"), -3653062);
            return;
        }
        // Forced so the problem list reflects the latest edit even inside the debounce window.
        refreshTotals(true);
        if (!problems.isEmpty()) {
            status(Gui.tr(problems.get(0)), -3653062);
            return;
        }
        if (!ClientDesigns.allowCustomSuits()) {
            status(Gui.tr("message.melmelix.suit_design.disabled"), -3653062);
            return;
        }
        pendingSave = draft.snapshot();
        // The stored copy before sending; onSync also ends the wait when the stored design differs
        // from both this copy and the snapshot.
        savedFrom = ClientDesigns.get(draft.id);
        saveTick = ticks;
        finishing = finish;
        ClientDesigns.save(pendingSave);
        status(Gui.tr("gui.melmelix.designer.saving"), -6310968);
    }

    /**
     * Shows text for 80 ticks; a later call replaces an earlier one.
     */
    private void status(String text, int colour) {
        status = text;
        statusColour = colour;
        statusUntil = ticks + 80;
    }

    private void confirm(String text, Runnable yes) {
        confirm(text, yes, null);
    }

    /**
     * Opening a confirmation replaces any that is open; a null no means "No" only closes the
     * dialog.
     */
    private void confirm(String text, Runnable yes, Runnable no) {
        confirmText = text;
        confirmYes = yes;
        confirmNo = no;
    }

    private void closeConfirm() {
        confirmText = null;
        confirmYes = null;
        confirmNo = null;
    }

    /** Commit the name, leave silently when clean, ask when there is work to lose. */
    private void cancel() {
        nameField.commit();
        if (draft.dirty())
            confirm(Gui.tr("gui.melmelix.designer.discard"), this::leave);
        else
            leave();
    }

    /**
     * Recompute costs, stats and problems when the draft version changed.
     * {@code forced} skips the debounce for an edit that must land immediately.
     */
    private void refreshTotals(boolean forced) {
        // Same version: nothing has changed since the last resolve, so the cached totals stand.
        if (totalsVersion == draft.version())
            return;
        long now = System.nanoTime();
        // Debounce to a few recomputes a second unless forced.
        if (!forced && now - totalsNanos < 250_000_000L)
            return;
        // Example: a forced save right after a recompute still runs, while an unforced frame 100
        // ms after a recompute returns and keeps the old totals; totalsVersion is not updated
        // then, so a later frame retries.
        totalsNanos = now;
        totalsVersion = draft.version();
        // Every total comes from one snapshot, so they agree with each other and with what save
        // would send.
        SuitDesignData snapshot = draft.snapshot();
        costs = snapshot.costs();
        stats = snapshot.stats();
        punch = MarkPunch.punch(snapshot.builtinMark(), snapshot.tier(), snapshot.plateGrade());
        ices = snapshot.ices();
        advanced = snapshot.needsAdvancedReactor();
        uruShare = snapshot.uruShare();
        problems = DesignRules.problems(snapshot, ClientDesigns.research());
    }

    // -- painting -----------------------------------------------------------

    /** Apply the current tool to one texel; {@code drag} is true for strokes after the first. */
    private void apply(int layer, int tx, int ty, boolean drag) {
        // Layer 0 selects the outer model layer and any other value the inner one; the texel's
        // section decides whether the tool acts.
        Section s = Section.at(layer == 0 ? SuitBaseModel.Layer.OUTER : SuitBaseModel.Layer.INNER, tx, ty);
        // A texel in no section is ignored, and while a section is isolated so is any texel
        // outside it.
        if (s != null && (model.section() == null || s == model.section())) {
            switch (grid.tool) {
                case PENCIL:
                    // paint returns whether the texel changed; the colour is recorded as used only
                    // when the first texel of a stroke changes, not on drag steps.
                    if (draft.paint(layer, tx, ty, wheel.colour()) && !drag) {
                        wheel.used(wheel.colour());
                    }
                    break;
                case ERASER:
                    // Erasing paints back the texel's base colour rather than clearing it, and it
                    // works on every drag step.
                    draft.paint(layer, tx, ty, draft.baseColour(layer, tx, ty));
                    break;
                case FILL:
                    // Fill and bucket act once per press and ignore drag steps.
                    if (!drag) {
                        draft.fill(layer, tx, ty, wheel.colour());
                        wheel.used(wheel.colour());
                    }
                    break;
                case BUCKET:
                    // The bucket fill is limited to this section, and the current Shift state is
                    // passed along with it.
                    if (!drag && draft.bucket(s, layer, tx, ty, wheel.colour(), hasShiftDown())) {
                        wheel.used(wheel.colour());
                    }
                    break;
                case EYEDROPPER:
                    if (!drag) {
                        int c = draft.pixel(layer, tx, ty);
                        // Only pick up colours that are not (nearly) transparent.
                        if (c >>> 24 > 25) {
                            wheel.set(c);
                            // After a pick the tool goes back to pencil, so the next click paints
                            // with the picked colour.
                            grid.tool = PaintGrid.Tool.PENCIL;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Assign a material; a painted section asks whether to recolour it. */
    private void chooseMaterial(Section s, Composition c) {
        Composition had = draft.compositions.get(s);
        // Choosing the current material again does nothing, not even a version bump.
        if (c.equals(had)) {
            return;
        }
        // An unpainted section takes the material with the recolour flag set, without asking.
        if (!draft.painted(s)) {
            draft.setComposition(s, c, true);
            return;
        }
        // "Yes" applies the material with recolouring and "No" applies it without; closing the
        // dialog with Esc applies neither.
        confirm(Gui.tr("gui.melmelix.designer.recolour"), () -> draft.setComposition(s, c, true),
                () -> draft.setComposition(s, c, false));
    }

    // -- layout -------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Cleared first because every draw call below registers its click areas again; the mouse
        // handlers then use what the last frame drew.
        clicks.clear();
        // Unforced, so while drawing the totals are recomputed at most about four times a second.
        refreshTotals(false);
        int c = EnergyTheme.accent();
        int w = width;
        int h = height;
        g.fill(0, 0, w, h, 0xff000000 | Gui.mix(329740, c, 0.18F));
        // While a confirmation is open, the panels underneath get no hover.
        boolean modal = confirmText != null;
        // Passing -1,-1 makes the panels' hover tests fail, while the dialog buttons below still
        // get the real mx and my.
        int imx = modal ? -1 : mx;
        int imy = modal ? -1 : my;
        topBar(g, w, c, imx, imy);
        // The body runs from just under the 14-pixel top bar to 2 pixels above the 40-pixel bottom
        // bar.
        int by0 = 16;
        int by1 = h - 40 - 2;
        if (tab == 0) {
            design(g, 4, by0, w - 8, by1 - by0, c, imx, imy, ticks + partial);
        } else {
            attachments.draw(g, 4, by0, w - 8, by1 - by0, c, imx, imy, ticks + partial);
        }
        bottomBar(g, w, h, c, imx, imy);
        if (modal) {
            // Covers the whole screen in the click registry after the panels have registered their
            // areas; the two dialog buttons are added after it.
            clicks.block(0, 0, w, h);
            g.pose().pushPose();
            // Raised in z so the dialog draws over what the panels drew.
            g.pose().translate(0.0F, 0.0F, 350.0F);
            // The dialog is at most 260 wide and at least 40 narrower than the screen; the text is
            // wrapped to that width less 12, and only the first two lines are shown.
            int cw = Math.min(260, w - 40);
            int ch = 52;
            int cx = (w - cw) / 2;
            int cy = (h - ch) / 2;
            g.fill(0, 0, w, h, -1879048192);
            g.fill(cx - 1, cy - 1, cx + cw + 1, cy + ch + 1, 0xff000000 | c);
            g.fill(cx, cy, cx + cw, cy + ch, -14407374);
            List<FormattedCharSequence> lines = font.split(Component.literal(confirmText), cw - 12);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.drawString(font, lines.get(i), cx + 6, cy + 6 + i * 10, -2234642, false);
            }
            Gui.button(g, clicks, cx + cw / 2 - 54, cy + ch - 18, 50, 13, Gui.tr("gui.melmelix.designer.yes"),
                    true, 3108816, mx, my, () -> {
                // Copies the action before closeConfirm clears the field, so it can still run and
                // may open a new confirmation.
                Runnable r = confirmYes;
                closeConfirm();
                r.run();
            });
            Gui.button(g, clicks, cx + cw / 2 + 4, cy + ch - 18, 50, 13, Gui.tr("gui.melmelix.designer.no"), true,
                    5923954, mx, my, () -> {
                Runnable r = confirmNo;
                closeConfirm();
                // "No" may have no action attached.
                if (r != null) {
                    r.run();
                }
            });
            g.pose().popPose();
        }
        // Drawn last so tooltips sit over everything else.
        tooltips(g, mx, my);
    }

    /**
     * Draws the title, name field, tab toggles and back button in a 14-pixel strip; the
     * attachments toggle is disabled until the draft is complete.
     */
    private void topBar(GuiGraphics g, int w, int c, int mx, int my) {
        g.fill(0, 0, w, 14, 0xff000000 | Gui.mix(1053722, c, 0.35F));
        g.fill(0, 14, w, 15, 0x80000000 | c);
        Gui.text(g, Gui.tr("gui.melmelix.designer.title"), 4, 3, 70, -1);
        int nx = 76;
        // The name field takes a third of the width, up to 130 pixels, and the tab toggles start 6
        // pixels after it.
        int nw = Math.min(130, w / 3);
        nameField.draw(g, nx, 1, nw, 12, mx, my);
        int tx = nx + nw + 6;
        int tw = 58;
        Gui.toggle(g, clicks, tx, 1, tw, 12, Gui.tr("gui.melmelix.designer.tab.design"), tab == 0, true, c, mx, my,
                () -> tab = 0);
        boolean canAttach = draft.complete();
        Gui.toggle(g, clicks, tx + tw + 2, 1, tw + 10, 12, Gui.tr("gui.melmelix.designer.tab.attach"), tab == 1,
                canAttach, c, mx, my, () -> tab = 1);
        // A disabled toggle takes no click, so hovering it explains why through the hint.
        if (!canAttach && Gui.over(mx, my, tx + tw + 2, 1, tw + 10, 12)) {
            hint = Gui.tr("gui.melmelix.designer.attach_locked");
        }
        // Back goes through cancel, so unsaved work still asks before it is lost.
        Gui.button(g, clicks, w - 44, 1, 42, 12, Gui.tr("gui.melmelix.designer.back"), true, 5923954, mx, my,
                this::cancel);
    }

    /** Three columns: model preview, section editor, options. */
    private void design(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my, float age) {
        int lw = Mth.clamp((int) (w * 0.36F), 150, 280);
        int rw = Mth.clamp((int) (w * 0.3F), 128, 220);
        int mw = w - lw - rw - 8;
        // The side columns take 36% and 30% of the width within fixed bounds; if the middle column
        // would fall under 120, the shortfall is taken half from each side. Example: w=300 gives
        // lw=150 and rw=128, so mw=14 and take=106, giving lw=97, rw=75 and mw=120.
        if (mw < 120) {
            int take = 120 - mw;
            lw -= take / 2;
            rw -= take - take / 2;
            mw = 120;
        }
        modelColumn(g, x, y, lw, h, c, mx, my, age);
        sectionColumn(g, x + lw + 4, y, mw, h, c, mx, my);
        optionsColumn(g, x + lw + mw + 8, y, rw, h, c, mx, my);
    }

    /**
     * Shows a breadcrumb, an up button, the preview, a hover label and the view arrows; the label
     * shows the region at level 0, the section at level 1, and at level 2 the texel only inside
     * the isolated section.
     */
    private void modelColumn(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my, float age) {
        StringBuilder crumb = new StringBuilder(Gui.tr("gui.melmelix.designer.suit"));
        if (model.region() != null) {
            crumb.append(" > ").append(Gui.tr(model.region().nameKey()));
        }
        if (model.section() != null) {
            crumb.append(" > ").append(Gui.tr(model.section().nameKey()));
        }
        Gui.text(g, crumb.toString(), x, y + 2, w - 40, -2234642);
        // Up is enabled only below the top level.
        Gui.button(g, clicks, x + w - 36, y, 36, 11, Gui.tr("gui.melmelix.designer.up"), model.level() > 0,
                5923954, mx, my, model::back);
        int py = y + 13;
        // Leaves 13 pixels above for the breadcrumb row and 14 below for the arrow row.
        int ph = h - 13 - 14;
        model.draw(g, x, py, w, ph, mx, my, age);
        String over = null;
        if (model.level() == 0 && model.hoverRegion() != null) {
            over = Gui.tr(model.hoverRegion().nameKey());
        } else if (model.level() == 1 && model.hoverSection() != null) {
            over = Gui.tr(model.hoverSection().nameKey());
        } else if (model.level() == 2 && model.hover() != null && model.hover().section() == model.section()) {
            over = Gui.tr("gui.melmelix.designer.texel", model.hover().tx(), model.hover().ty());
        }
        g.pose().pushPose();
        // Raised in z so the labels draw over the preview.
        g.pose().translate(0.0F, 0.0F, 320.0F);
        if (over != null) {
            Gui.textC(g, over, x + w / 2, py + 3, w - 8, -4200705);
        }
        if (model.level() == 0) {
            Gui.textC(g, Gui.tr("gui.melmelix.designer.hover_hint"), x + w / 2, py + ph - 10, w - 8, -1866471681);
        }
        g.pose().popPose();
        int ay = y + h - 12;
        Gui.button(g, clicks, x, ay, 16, 12, "<", true, 3108816, mx, my, () -> model.turn(false));
        Gui.button(g, clicks, x + w - 16, ay, 16, 12, ">", true, 3108816, mx, my, () -> model.turn(true));
        Gui.textC(g, Gui.tr(model.view.key()), x + w / 2, ay + 2, w - 36, -2234642);
    }

    /**
     * Without an isolated section it lists the regions with set/total counts, or the sections of
     * the isolated region with their materials; with one it shows the material list, face toggles,
     * tools and paint grid.
     */
    private void sectionColumn(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my) {
        g.fill(x, y, x + w, y + h, -14407374);
        Section s = model.section();
        if (s == null) {
            // No section isolated: list regions, or the sections of the isolated region.
            Region r = model.region();
            String title = r == null ? Gui.tr("gui.melmelix.designer.regions")
                    : Gui.tr("gui.melmelix.designer.sections_of", Gui.tr(r.nameKey()));
            Gui.text(g, title, x + 4, y + 3, w - 8, -6310968);
            int ry = y + 14;
            if (r == null) {
                for (Region region : Region.values()) {
                    boolean hov = model.hoverRegion() == region;
                    Gui.toggle(g, clicks, x + 3, ry, w - 6, 12, Gui.tr(region.nameKey()), hov, true, c, mx, my,
                            () -> model.isolate(region));
                    // Counts the region's sections that have a material; three of four shows
                    // "3/4", and the colour changes only when all are set.
                    int set = 0;
                    int all = 0;
                    for (Section sec : Section.of(region)) {
                        all++;
                        if (draft.compositions.containsKey(sec)) {
                            set++;
                        }
                    }
                    Gui.textR(g, set + "/" + all, x + w - 6, ry + 2, 30, set == all ? -13722033 : -3653062);
                    ry += 13;
                }
            } else {
                for (Section sec : Section.of(r)) {
                    boolean hov = model.hoverSection() == sec;
                    Composition comp = draft.compositions.get(sec);
                    Gui.toggle(g, clicks, x + 3, ry, w - 6, 12, Gui.tr(sec.nameKey()), hov, true, c, mx, my,
                            () -> model.isolate(sec));
                    // "!" marks a section without a material.
                    String m = comp == null ? "!" : Gui.tr(comp.nameKey());
                    Gui.textR(g, m, x + w - 6, ry + 2, w / 2 - 6, comp == null ? -3653062 : -6310968);
                    ry += 13;
                }
            }
            Gui.textC(g,
                    Gui.tr(r == null ? "gui.melmelix.designer.pick_region"
                    : "gui.melmelix.designer.pick_section"), x + w / 2, y + h - 10, w - 8, -6310968);
            return;
        }
        Composition comp = draft.compositions.get(s);
        Gui.text(g, Gui.tr(s.nameKey()), x + 4, y + 3, w - 8, -1);
        String sub = comp == null ? Gui.tr("gui.melmelix.designer.no_material")
                : Gui.tr(comp.nameKey()) + "  T" + Gui.fmt(comp.tier(), 1);
        Gui.text(g, sub, x + 4, y + 13, w - 8, comp == null ? -3653062 : -6310968);
        if (comp != null && comp.iced()) {
            ice(g, x + w - 12, y + 13);
        }
        int listY = y + 24;
        // The material list gets about two fifths of the space below the header, in 10-pixel rows
        // and never fewer than 3. Example: h=300 gives 276*2/5 = 110, so 11 rows.
        int rows = Math.max(3, (h - 24) * 2 / 5 / 10);
        materialList(g, x + 3, listY, w - 6, rows, s, c, mx, my);
        int gy = listY + rows * 10 + 4;
        // Three equal face buttons with 2-pixel gaps; the side button's label is the current view
        // name.
        int bw = (w - 6 - 4) / 3;
        Gui.toggle(g, clicks, x + 3, gy, bw, 11, Gui.tr(model.view.key()), grid.faceMode == PaintGrid.FaceMode.SIDE,
                true, c, mx, my, () -> grid.faceMode = PaintGrid.FaceMode.SIDE);
        Gui.toggle(g, clicks, x + 3 + bw + 2, gy, bw, 11, Gui.tr("gui.melmelix.designer.face.top"),
                grid.faceMode == PaintGrid.FaceMode.TOP, true, c, mx, my, () -> grid.faceMode = PaintGrid.FaceMode.TOP);
        Gui.toggle(g, clicks, x + 3 + 2 * (bw + 2), gy, bw, 11, Gui.tr("gui.melmelix.designer.face.bottom"),
                grid.faceMode == PaintGrid.FaceMode.BOTTOM, true, c, mx, my,
                () -> grid.faceMode = PaintGrid.FaceMode.BOTTOM);
        int ty = gy + 13;
        // One slot per tool, plus mirror and undo.
        int slots = PaintGrid.Tool.values().length + 2;
        // Example: if Tool has five values, slots is 7, and w=160 gives (154-12)/7 = 20 pixels per
        // button.
        int tw = (w - 6 - (slots - 1) * 2) / slots;
        int tx = x + 3;
        for (PaintGrid.Tool tool : PaintGrid.Tool.values()) {
            PaintGrid.Tool t = tool;
            // The bucket button draws an icon in place of a label.
            boolean icon = t == PaintGrid.Tool.BUCKET;
            Gui.toggle(g, clicks, tx, ty, tw, 11, icon ? "" : Gui.tr(t.key()), grid.tool == t, true, c, mx, my,
                    () -> grid.tool = t);
            if (icon) {
                bucketIcon(g, tx + tw / 2 - 4, ty + 2, grid.tool == t);
            }
            if (Gui.over(mx, my, tx, ty, tw, 11)) {
                hint = Gui.tr(t.key() + ".tip");
            }
            tx += tw + 2;
        }
        // Mirror is enabled only when the section has a counterpart other than itself.
        boolean canMirror = s.mirror() != s;
        Gui.button(g, clicks, tx, ty, tw, 11, Gui.tr("gui.melmelix.designer.tool.mirror"), canMirror, 5923954, mx,
                my, () -> {
            draft.mirror(s);
            status(Gui.tr("gui.melmelix.designer.mirrored", Gui.tr(s.mirror().nameKey())), -13722033);
        });
        if (Gui.over(mx, my, tx, ty, tw, 11)) {
            hint = Gui.tr("gui.melmelix.designer.tool.mirror.tip");
        }
        tx += tw + 2;
        Gui.button(g, clicks, tx, ty, tw, 11, Gui.tr("gui.melmelix.designer.tool.undo"), draft.canUndo(), 5923954,
                mx, my, draft::undo);
        int py = ty + 13;
        // The paint grid fills whatever height remains below the tool row.
        grid.draw(g, draft, s, model.view, x + 3, py, w - 6, y + h - py - 3, mx, my);
    }

    /**
     * Draws a small pail out of pixel rectangles; the spill uses the current wheel colour forced
     * to full opacity.
     */
    private void bucketIcon(GuiGraphics g, int x, int y, boolean selected) {
        int rim = selected ? -14802392 : -2234642;
        int body = selected ? -12959412 : -6310968;
        int paint = 0xff000000 | wheel.colour() & 0xffffff;
        g.fill(x + 1, y + 1, x + 6, y + 2, rim);
        g.fill(x + 1, y + 2, x + 6, y + 6, body);
        g.fill(x + 2, y + 6, x + 5, y + 7, body);
        g.fill(x + 2, y, x + 5, y + 1, rim);
        g.fill(x + 6, y + 2, x + 8, y + 3, paint);
        g.fill(x + 7, y + 3, x + 8, y + 6, paint);
        g.fill(x + 6, y + 6, x + 8, y + 7, paint);
    }

    /**
     * Stores its bounds for mouseScrolled, clamps the scroll, then draws one 10-pixel row per
     * visible composition with swatch, tier, ice or uru mark and item costs for this section, and
     * registers a click per row.
     */
    private void materialList(GuiGraphics g, int x, int y, int w, int rows, Section s, int c, int mx, int my) {
        matX = x;
        matY = y;
        matW = w;
        matH = rows * 10;
        g.fill(x, y, x + w, y + matH, -15065564);
        List<Composition> all = Composition.ALL;
        // Keeps the scroll within 0..size-rows; with no more compositions than rows it stays at 0.
        materialScroll = Mth.clamp(materialScroll, 0, Math.max(0, all.size() - rows));
        Composition have = draft.compositions.get(s);
        // Units this section needs at the draft's scale and plate grade; each row shows its cost
        // for that amount.
        int units = SuitCosts.units(s, draft.scale, draft.plateGrade);
        // Clips the rows to the list box.
        g.enableScissor(x, y, x + w, y + matH);
        for (int i = 0; i < rows && i + materialScroll < all.size(); i++) {
            Composition comp = all.get(i + materialScroll);
            int ry = y + i * 10;
            boolean sel = comp.equals(have);
            // The width less 6 keeps the scroll bar out of each row's hover and click area.
            boolean hov = Gui.over(mx, my, x, ry, w - 6, 10);
            if (sel || hov) {
                g.fill(x, ry, x + w - 6, ry + 10, sel ? 0xff000000 | Gui.mix(2369842, c, 0.5F) : -13354170);
            }
            // The swatch reads two entries of the shade array, so it must have at least four.
            int[] shades = comp.shades();
            g.fill(x + 2, ry + 2, x + 5, ry + 8, shades[2]);
            g.fill(x + 5, ry + 2, x + 8, ry + 8, shades[3]);
            int nameW = Math.max(40, w / 2 - 30);
            Gui.text(g, Gui.tr(comp.nameKey()), x + 11, ry + 1, nameW, -1);
            int tx = x + 11 + nameW + 2;
            Gui.text(g, "T" + Gui.fmt(comp.tier(), 1), tx, ry + 1, 20, -6310968);
            tx += 22;
            if (comp.iced()) {
                ice(g, tx, ry + 1);
            } else if (comp.uruFraction() > 0.0) {
                bolt(g, tx, ry + 1);
            }
            tx += 10;
            for (Map.Entry<Material, Integer> e : comp.unitsFor(units).entrySet()) {
                ItemCost cost = e.getKey().costFor(e.getValue());
                Item item = cost.item();
                // An item is drawn only while at least 20 pixels remain before the scroll bar; a
                // cost with no item is skipped.
                if (item != null && tx + 20 <= x + w - 6) {
                    tx += Gui.itemHalf(g, item, cost.count(), tx, ry + 1, -2234642);
                }
            }
            if (hov && comp.uruFraction() > 0.0) {
                hint = Gui.tr("gui.melmelix.designer.uru.tip");
            }
            clicks.add(x, ry, w - 6, 10, true, () -> chooseMaterial(s, comp));
        }
        g.disableScissor();
        // The thumb height is proportional to rows/total, at least 6, and its position maps scroll
        // 0..size-rows onto the track. Example: 40 compositions, 10 rows and a 100-pixel track
        // give a 25-pixel thumb, and scroll 15 puts it at y+75*15/30 = y+37.
        if (all.size() > rows) {
            int trackH = matH;
            int thumbH = Math.max(6, trackH * rows / all.size());
            int thumbY = y + (trackH - thumbH) * materialScroll / (all.size() - rows);
            g.fill(x + w - 5, y, x + w - 1, y + trackH, -13880772);
            g.fill(x + w - 5, thumbY, x + w - 1, thumbY + thumbH, 0xff000000 | c);
        }
    }

    /**
     * Formats the uru share and the plating's resulting magic resist and conduction as whole
     * percentages for the translation.
     */
    static String uruLine(double share) {
        float strength = UruPlating.strength(share);
        return Gui.tr("gui.melmelix.designer.uru", Math.round(share * 100.0),
                Math.round(UruPlating.magicResist(strength) * 100.0F),
                Math.round(UruPlating.conducted(strength) * 100.0F));
    }

    /**
     * Draws a 7-pixel lightning bolt in the uru colour, marking compositions that contain uru.
     */
    static void bolt(GuiGraphics g, int x, int y) {
        g.fill(x + 3, y, x + 6, y + 1, -7946522);
        g.fill(x + 2, y + 1, x + 5, y + 2, -7946522);
        g.fill(x + 1, y + 2, x + 4, y + 3, -7946522);
        g.fill(x + 1, y + 3, x + 6, y + 4, -7946522);
        g.fill(x + 3, y + 4, x + 5, y + 5, -7946522);
        g.fill(x + 2, y + 5, x + 4, y + 6, -7946522);
        g.fill(x + 1, y + 6, x + 3, y + 7, -7946522);
    }

    /**
     * Draws a 7-pixel cross with four diagonal dots, marking iced compositions and the ice note.
     */
    static void ice(GuiGraphics g, int x, int y) {
        int c = -6365953;
        g.fill(x + 3, y, x + 4, y + 7, c);
        g.fill(x, y + 3, x + 7, y + 4, c);
        g.fill(x + 1, y + 1, x + 2, y + 2, c);
        g.fill(x + 5, y + 1, x + 6, y + 2, c);
        g.fill(x + 1, y + 5, x + 2, y + 6, c);
        g.fill(x + 5, y + 5, x + 6, y + 6, c);
    }

    /**
     * Lays out from top to bottom the colour wheel, core shapes, masks with their test button,
     * scale slider, plate grade and plate list; cy tracks the next free y.
     */
    private void optionsColumn(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my) {
        g.fill(x, y, x + w, y + h, -14407374);
        int cy = y + 3;
        Gui.text(g, Gui.tr("gui.melmelix.designer.colour"), x + 4, cy, w - 8, -6310968);
        cy += 10;
        // The wheel diameter is a quarter of the column height, held within 40..72.
        int wheelD = Mth.clamp(h / 4, 40, 72);
        wheel.draw(g, clicks, x + 4, cy, w - 8, wheelD, mx, my);
        // Moves down by the height the wheel reports for this width and diameter.
        cy += ColourWheel.height(w - 8, wheelD) + 4;
        Gui.text(g, Gui.tr("gui.melmelix.designer.core"), x + 4, cy, w - 8, -6310968);
        cy += 10;
        int bw = (w - 8 - 4) / 3;
        CoreShape[] shapes = CoreShape.values();
        for (int i = 0; i < shapes.length; i++) {
            CoreShape shape = shapes[i];
            // Three buttons per row, 12 pixels per row.
            int bx = x + 4 + i % 3 * (bw + 2);
            int by = cy + i / 3 * 12;
            Gui.toggle(g, clicks, bx, by, bw, 11, Gui.tr("suit.melmelix.core." + shape.id()), draft.core == shape,
                    true, c, mx, my, () -> {
                draft.core = shape;
                draft.touch();
            });
        }
        // Reserves two rows of core buttons, which is room for six shapes.
        cy += 26;
        Gui.text(g, Gui.tr("gui.melmelix.designer.mask"), x + 4, cy, w - 8, -6310968);
        cy += 10;
        MaskStyle[] masks = MaskStyle.values();
        for (int i = 0; i < masks.length; i++) {
            MaskStyle style = masks[i];
            int bx = x + 4 + i % 3 * (bw + 2);
            int by = cy + i / 3 * 12;
            Gui.toggle(g, clicks, bx, by, bw, 11, Gui.tr(style.langKey()), draft.mask == style, true, c, mx, my,
                    () -> draft.setMask(style));
        }
        // The mask test button takes the grid slot after the last mask.
        int ti = masks.length;
        int tx = x + 4 + ti % 3 * (bw + 2);
        int ty = cy + ti / 3 * 12;
        // Enabled only for segmented masks.
        Gui.button(g, clicks, tx, ty, bw, 11, Gui.tr("gui.melmelix.designer.mask_test"), draft.mask.segmented(),
                3108816, mx, my, model::cycleMask);
        if (Gui.over(mx, my, tx, ty, bw, 11)) {
            hint = Gui.tr("gui.melmelix.designer.mask_test.hint");
        }
        // Rows for the masks plus the test button, rounded up. Example: 4 masks need 5 slots,
        // (4+3)/3 = 2 rows, so 24 pixels plus 2.
        cy += (masks.length + 1 + 2) / 3 * 12 + 2;
        float k = (float) Scale.costMultiplier(draft.scale);
        float speed = Scale.flightSpeed(draft.scale);
        Gui.text(g,
                Gui.tr("gui.melmelix.designer.scale", Gui.fmt(draft.scale, 2), Gui.fmt(k, 2),
                Math.round(speed * 100.0F)), x + 4, cy, w - 8, -6310968);
        cy += 10;
        scaleX = x + 6;
        scaleW = w - 12;
        scaleY = cy;
        g.fill(scaleX - 2, cy, scaleX + scaleW + 2, cy + 8, -15065564);
        g.fill(scaleX, cy + 3, scaleX + scaleW, cy + 5, -13880772);
        // Scale 1.0 sits at the left end and 1.35 at the right. Example: scaleW=100 and scale
        // 1.175 give (0.175/0.35)*99 = 49.5, so the knob sits 49 pixels in.
        int kx = scaleX + (int) ((draft.scale - 1.0F) / 0.35000002F * (scaleW - 1));
        g.fill(kx - 2, cy, kx + 3, cy + 8, 0xff000000 | c);
        // Scale dragging is handled in mouseClicked; this only claims the area.
        clicks.add(scaleX - 2, cy, scaleW + 4, 8, true, () -> {});
        cy += 11;
        int grade = draft.plateGrade;
        Gui.text(g,
                Gui.tr("gui.melmelix.designer.plate_grade", PlateGrade.roman(grade),
                Gui.fmt(PlateGrade.costFactor(grade), 2)), x + 4, cy, w - 8, -6310968);
        if (Gui.over(mx, my, x + 4, cy, w - 8, 9)) {
            hint = Gui.tr("gui.melmelix.designer.plate_grade.hint",
                    Math.round((PlateGrade.durabilityFactor(grade) - 1.0) * 100.0),
                    Gui.fmt(PlateGrade.attackBonus(grade), 1));
        }
        cy += 10;
        // Five equal buttons with 2-pixel gaps.
        int gw = (w - 8 - 8) / 5;
        for (int gi = 1; gi <= 5; gi++) {
            int pick = gi;
            int gx = x + 4 + (gi - 1) * (gw + 2);
            // Only a real change touches the draft, so clicking the current grade does not bump
            // the version.
            Gui.toggle(g, clicks, gx, cy, gw, 11, PlateGrade.roman(gi), grade == gi, true, c, mx, my, () -> {
                if (draft.plateGrade != pick) {
                    draft.plateGrade = pick;
                    draft.touch();
                }
            });
            if (Gui.over(mx, my, gx, cy, gw, 11)) {
                hint = Gui.tr("gui.melmelix.designer.plate_grade.hint",
                        Math.round((PlateGrade.durabilityFactor(gi) - 1.0) * 100.0),
                        Gui.fmt(PlateGrade.attackBonus(gi), 1));
            }
        }
        cy += 13;
        Gui.text(g, Gui.tr("gui.melmelix.designer.plates"), x + 4, cy, w - 8, -6310968);
        cy += 10;
        plateX = x + 4;
        plateY = cy;
        plateW = w - 8;
        // The plate list fills the rest of the column; under 10 pixels it is not drawn, though its
        // bounds stay set.
        plateH = y + h - 3 - cy;
        if (plateH < 10) {
            return;
        }
        SuitBaseModel.Part[] parts = SuitBaseModel.Part.values();
        int rows = plateH / 10;
        // Same clamp as the material list, over the model's parts.
        plateScroll = Mth.clamp(plateScroll, 0, Math.max(0, parts.length - rows));
        g.fill(plateX, plateY, plateX + plateW, plateY + rows * 10, -15065564);
        for (int i = 0; i < rows && i + plateScroll < parts.length; i++) {
            SuitBaseModel.Part part = parts[i + plateScroll];
            int ry = plateY + i * 10;
            boolean on = draft.params.has(part);
            boolean hov = Gui.over(mx, my, plateX, ry, plateW - 6, 10);
            if (hov) {
                g.fill(plateX, ry, plateX + plateW - 6, ry + 10, -13354170);
            }
            // The box is filled with the accent colour while the part is present.
            g.fill(plateX + 2, ry + 2, plateX + 8, ry + 8, on ? 0xff000000 | c : -13880772);
            Gui.text(g, Gui.tr("gui.melmelix.designer.box." + part.id), plateX + 11, ry + 1, plateW - 18, -2234642);
            if (hov) {
                // The hint names the section the plate belongs to, through sectionId.
                hint = Gui.tr("gui.melmelix.designer.plate_of",
                        Gui.tr("suit.melmelix.section." + sectionId(part)));
            }
            clicks.add(plateX, ry, plateW - 6, 10, true, () -> togglePlate(part));
        }
        if (parts.length > rows) {
            int trackH = rows * 10;
            int thumbH = Math.max(6, trackH * rows / parts.length);
            // Same thumb mapping as the material scroll bar.
            int thumbY = plateY + (trackH - thumbH) * plateScroll / (parts.length - rows);
            g.fill(plateX + plateW - 5, plateY, plateX + plateW - 1, plateY + trackH, -13880772);
            g.fill(plateX + plateW - 5, thumbY, plateX + plateW - 1, thumbY + thumbH, 0xff000000 | c);
        }
    }

    /** Section id for a part's name; arm and leg parts use the right-hand section. */
    private static String sectionId(SuitBaseModel.Part part) {
        String s = part.section.toLowerCase(Locale.ROOT);
        // Example: a part with section "Arm" on an ARM limb gives "arm_r", while the same name on
        // any other limb gives "arm".
        return part.limb != SuitBaseModel.Limb.ARM && part.limb != SuitBaseModel.Limb.LEG ? s : s + "_r";
    }

    /**
     * Rebuilds SuitParams instead of editing it: copies the base dimensions and every part except
     * the toggled one, then adds the toggled part back with 0.4 for HAND or 0.05 otherwise only if
     * it was absent, so a present part is removed and an absent one added.
     */
    private void togglePlate(SuitBaseModel.Part part) {
        SuitParams p = draft.params;
        SuitParams.Builder b = SuitParams.builder(p.head(), p.body(), p.arms(), p.legs(), p.waist(), p.thighs());
        for (Map.Entry<SuitBaseModel.Part, Float> e : p.parts().entrySet()) {
            if (e.getKey() != part) {
                b.part(e.getKey(), e.getValue());
            }
        }
        if (!p.has(part)) {
            b.part(part, part == SuitBaseModel.Part.HAND ? 0.4F : 0.05F);
        }
        // The new params replace the old ones and the version is bumped, so the totals and preview
        // pick up the change.
        draft.params = b.build();
        draft.touch();
    }

    /**
     * Maps mouse x along the track to 0..1, then to a scale of 1.0..1.35 rounded to hundredths.
     * Example: t=0.5 gives 1.175, which rounds to 1.18.
     */
    private void setScaleFromMouse(double mx) {
        float t = Mth.clamp((float) ((mx - scaleX) / (scaleW - 1)), 0.0F, 1.0F);
        float s = Math.round((1.0F + t * 0.35000002F) * 100.0F) / 100.0F;
        // The rounded value is compared before Scale.clamp, and only a change is stored and
        // touched.
        if (s != draft.scale) {
            draft.scale = Scale.clamp(s);
            draft.touch();
        }
    }

    /**
     * Draws three rows in the 40-pixel strip: merged material costs then dyes with a "+N"
     * overflow, a stats line with ice, uru and reactor or completeness notes, and the buttons with
     * the status line. Before the first totals exist it draws only the background.
     */
    private void bottomBar(GuiGraphics g, int w, int h, int c, int mx, int my) {
        int y = h - 40;
        g.fill(0, y, w, h, 0xe0000000 | Gui.mix(658706, c, 0.12F));
        g.fill(0, y, w, y + 1, 0x80000000 | c);
        if (costs == null) {
            return;
        }
        int tx = 4;
        int ty = y + 3;
        Gui.text(g, Gui.tr("gui.melmelix.designer.materials"), tx, ty, 50, -6310968);
        tx += 52;
        // Exoskeleton, plating and attachment costs are shown merged into one list.
        List<ItemCost> items = ItemCost.merge(costs.exoskeleton(), costs.plating(), costs.attachments());
        List<ItemCost> dyes = costs.dyeItems();
        // Items stop 60 pixels short of the right edge, leaving room for the "+N" count.
        int limit = w - 60;
        int shown = 0;
        for (ItemCost cost : items) {
            Item item = cost.item();
            if (item == null || cost.count() <= 0) {
                continue;
            }
            // Stops at the first item that does not fit; later ones are not tried.
            if (tx + 22 > limit) {
                break;
            }
            tx += Gui.itemHalf(g, item, cost.count(), tx, ty, -2234642);
            shown++;
        }
        if (!dyes.isEmpty()) {
            tx += 4;
            Gui.text(g, Gui.tr("gui.melmelix.designer.dyes"), tx, ty, 30, -6310968);
            tx += 28;
            for (ItemCost cost : dyes) {
                Item item = cost.item();
                // Dyes stop at the first one with no item or that does not fit.
                if (item != null && tx + 22 <= limit) {
                    tx += Gui.itemHalf(g, item, cost.count(), tx, ty, -2234642);
                    shown++;
                    continue;
                }
                break;
            }
        }
        // The "+N" count leaves out entries that take no cell: no item, or a material with a zero count.
        int cells = (int) (items.stream().filter(i -> i.item() != null && i.count() > 0).count()
                + dyes.stream().filter(i -> i.item() != null).count());
        // Example: 12 drawable materials and 3 dyes with 9 shown gives "+6".
        if (shown < cells) {
            Gui.text(g, "+" + (cells - shown), tx, ty, 30, -6310968);
        }
        ty = y + 14;
        String st = Gui.tr("gui.melmelix.designer.stats", stats.armour(), Gui.fmt(stats.toughness(), 1),
                stats.durabilityMultiplier(), MarkPunch.fmt(punch), Math.round(stats.flightSpeed() * 100.0F),
                Gui.fmt(stats.tier(), 1)) + "  "
                + Gui.tr("gui.melmelix.designer.stats_grade", PlateGrade.roman(draft.plateGrade)) + "  "
                + Gui.tr("gui.melmelix.designer.stats_fall", Math.round(stats.fallResistance() * 100.0F)) + "  "
                + Gui.tr("gui.melmelix.designer.stats_blast", Math.round(stats.blastResistance() * 100.0F));
        // The stats line is capped at 55% of the screen width so the notes after it keep room.
        int statsW = Math.min(font.width(st), w * 11 / 20);
        Gui.text(g, st, 4, ty, statsW, -2234642);
        int wx = 4 + statsW + 8;
        if (ices) {
            ice(g, wx, ty);
            String t = Gui.tr("gui.melmelix.designer.ices");
            int tw = Math.min(font.width(t), 90);
            Gui.text(g, t, wx + 9, ty, tw, -6365953);
            wx += 9 + tw + 8;
        }
        if (uruShare > 0.0) {
            String t = uruLine(uruShare);
            // The uru text is limited to the space left on the row, never negative.
            int tw = Math.min(font.width(t), Math.max(0, w - 4 - wx));
            Gui.text(g, t, wx, ty, tw, -7946522);
            if (Gui.over(mx, my, wx, ty, tw, 9)) {
                hint = Gui.tr("gui.melmelix.designer.uru.tip");
            }
            wx += tw + 8;
        }
        // The advanced-reactor note takes precedence; otherwise an incomplete draft shows how many
        // sections still lack a material.
        if (advanced) {
            Gui.text(g, Gui.tr("gui.melmelix.designer.advanced"), wx, ty, w - 4 - wx, -2056144);
        } else if (!draft.complete()) {
            Gui.text(g,
                    Gui.tr("gui.melmelix.designer.needs_update",
                    Section.values().length - draft.compositions.size()), wx, ty, w - 4 - wx, -3653062);
        }
        ty = y + 26;
        // Buttons are laid out from right to left, Cancel, Finish, Save, each step moving bx by
        // the button width plus a gap.
        int bx = w - 4;
        Gui.button(g, clicks, bx - 44, ty - 1, 44, 12, Gui.tr("gui.melmelix.designer.cancel"), true, 5923954, mx,
                my, this::cancel);
        bx -= 48;
        // Finish needs a complete draft and no save in flight.
        boolean canFinish = draft.complete() && pendingSave == null;
        Gui.button(g, clicks, bx - 48, ty - 1, 48, 12, Gui.tr("gui.melmelix.designer.finish"), canFinish, 3055183,
                mx, my, () -> save(true));
        if (!canFinish && Gui.over(mx, my, bx - 48, ty - 1, 48, 12)) {
            hint = Gui.tr("gui.melmelix.designer.incomplete");
        }
        bx -= 52;
        // Save is disabled while a save is pending, so only one is ever in flight.
        Gui.button(g, clicks, bx - 44, ty - 1, 44, 12, Gui.tr("gui.melmelix.designer.save"), pendingSave == null,
                3108816, mx, my, () -> save(false));
        bx -= 48;
        // Status line: a recent status, else the hover hint, else the first problem.
        String line;
        int colour;
        if (status != null && ticks < statusUntil) {
            line = status;
            colour = statusColour;
        } else if (hint != null) {
            line = hint;
            colour = -6310968;
        } else if (!problems.isEmpty()) {
            line = Gui.tr(problems.get(0)) + (problems.size() > 1 ? " (+" + (problems.size() - 1) + ")" : "");
            colour = -3653062;
        } else {
            line = "";
            colour = -6310968;
        }
        // Cleared after use, so a hint shows only while something sets it again each frame.
        hint = null;
        Gui.text(g, line, 4, ty, bx - 8, colour);
    }

    /** Item name tooltips over the material row, laid out as in {@link #bottomBar}. */
    private void tooltips(GuiGraphics g, int mx, int my) {
        // No tooltips while the dialog is open.
        if (costs != null && confirmText == null) {
            int y = height - 40 + 3;
            if (my >= y && my < y + 9) {
                // 56 matches where bottomBar starts items: 4 plus the 52-pixel label.
                int tx = 56;
                List<ItemCost> all = new ArrayList<>(ItemCost.merge(costs.exoskeleton(), costs.plating(),
                        costs.attachments()));
                if (!costs.dyeItems().isEmpty()) {
                    // Null marks the gap before the dye label.
                    all.add(null);
                    all.addAll(costs.dyeItems());
                }
                int limit = width - 60;
                boolean dye = false;
                boolean full = false;
                for (ItemCost cost : all) {
                    if (cost == null) {
                        // 32 matches the 4-pixel gap and the 28-pixel dye label in bottomBar.
                        tx += 32;
                        dye = true;
                        continue;
                    }
                    Item item = cost.item();
                    if (dye) {
                        // Like bottomBar, the first dye without an item or that does not fit ends
                        // the row.
                        if (item == null || tx + 22 > limit) {
                            return;
                        }
                    } else {
                        // Material entries without an item or count take no cell; once one does
                        // not fit, the rest are skipped with continue so the loop still reaches
                        // the dyes after the null marker.
                        if (full || item == null || cost.count() <= 0) {
                            continue;
                        }
                        if (tx + 22 > limit) {
                            full = true;
                            continue;
                        }
                    }
                    // Each cell is taken as 9 pixels of icon, the count text and a 3-pixel gap;
                    // this must match the width Gui.itemHalf returns for the hover to line up with
                    // the drawn items.
                    int cw = 9 + font.width(Integer.toString(cost.count())) + 3;
                    if (mx >= tx && mx < tx + cw) {
                        g.renderTooltip(font, new ItemStack(item).getHoverName(), mx, my);
                        return;
                    }
                    tx += cw;
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0)
            return super.mouseClicked(mouseX, mouseY, button);
        if (confirmText != null) {
            // Only the confirmation buttons react while it is open.
            clicks.click(mouseX, mouseY);
            return true;
        }
        if (nameField.mouseClicked(mouseX, mouseY))
            return true;
        if (tab == 0) {
            if (wheel.mouseDown(mouseX, mouseY))
                return true;
            if (Gui.over(mouseX, mouseY, scaleX - 2, scaleY, scaleW + 4, 8)) {
                scaleDragging = true;
                setScaleFromMouse(mouseX);
                return true;
            }
            // The grid is live only while a section is isolated; a click on it is consumed even
            // when no cell is under the mouse.
            if (model.section() != null && grid.over(mouseX, mouseY)) {
                PaintGrid.Cell cell = grid.cellAt(mouseX, mouseY);
                if (cell != null) {
                    painting = true;
                    apply(cell.layer(), cell.tx(), cell.ty(), false);
                }
                return true;
            }
            if (model.over(mouseX, mouseY)) {
                // Clicking the model isolates a region, then a section, then paints.
                SuitGeometry.Hit hit = model.pick(mouseX, mouseY);
                if (hit != null && hit.section() != null) {
                    switch (model.level()) {
                        case 0:
                            Gui.click();
                            model.isolate(hit.section().region);
                            break;
                        case 1:
                            Gui.click();
                            model.isolate(hit.section());
                            break;
                        default:
                            // At level 2 a click on the model starts a stroke, as a grid click
                            // does.
                            painting = true;
                            apply(hit.layer(), hit.tx(), hit.ty(), false);
                            break;
                    }
                }
                // Clicking the model is consumed even when nothing is hit, so it never reaches the
                // click areas behind it.
                return true;
            }
        }
        if (clicks.click(mouseX, mouseY))
            return true;
        if (tab == 1 && attachments.mouseDown(mouseX, mouseY))
            return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button == 0 && tab == 1) {
            attachments.drag(mouseX);
        }
        if (button == 0 && tab == 0) {
            if (wheel.dragging()) {
                wheel.drag(mouseX, mouseY);
                return true;
            }
            if (scaleDragging) {
                setScaleFromMouse(mouseX);
                return true;
            }
            // Only pencil and eraser paint along a drag.
            if (painting && (grid.tool == PaintGrid.Tool.PENCIL || grid.tool == PaintGrid.Tool.ERASER)) {
                // Prefers the grid and falls back to the model, so a stroke can cross from one to
                // the other; a model hit outside any section is dropped by apply.
                PaintGrid.Cell cell = grid.over(mouseX, mouseY) ? grid.cellAt(mouseX, mouseY) : null;
                if (cell != null) {
                    apply(cell.layer(), cell.tx(), cell.ty(), true);
                } else if (model.over(mouseX, mouseY)) {
                    SuitGeometry.Hit hit = model.pick(mouseX, mouseY);
                    if (hit != null) {
                        apply(hit.layer(), hit.tx(), hit.ty(), true);
                    }
                }
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases every drag state regardless of tab, so nothing stays latched if the tab changed
        // mid-drag.
        if (button == 0) {
            attachments.release();
            wheel.release();
            scaleDragging = false;
            if (painting) {
                painting = false;
                // endStroke runs once per stroke, at release.
                draft.endStroke();
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling up gives -1 and moves lists toward the top; the new value is clamped at the
        // next draw.
        int step = vertical > 0.0 ? -1 : 1;
        if (tab == 1)
            return attachments.scroll(mouseX, mouseY, step) || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        if (Gui.over(mouseX, mouseY, matX, matY, matW, matH)) {
            materialScroll += step;
            return true;
        }
        if (Gui.over(mouseX, mouseY, plateX, plateY, plateW, plateH)) {
            plateScroll += step;
            return true;
        }
        if (model.over(mouseX, mouseY)) {
            // Over the preview, the wheel turns the model instead of scrolling a list.
            model.turn(step > 0);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int flags) {
        // The name field sees keys first, so typing there does not trigger the shortcuts below.
        if (nameField.keyPressed(key, scan, flags))
            return true;
        if (confirmText != null) {
            // Esc closes the confirmation; other keys are swallowed.
            if (key == 256)
                closeConfirm();
            return true;
        }
        // Number row selects tools: 1 pencil, 2 eraser, 3 fill, 4 eyedropper, 5 bucket.
        switch (key) {
            case 49 -> grid.tool = PaintGrid.Tool.PENCIL;
            case 50 -> grid.tool = PaintGrid.Tool.ERASER;
            case 51 -> grid.tool = PaintGrid.Tool.FILL;
            case 52 -> grid.tool = PaintGrid.Tool.EYEDROPPER;
            case 53 -> grid.tool = PaintGrid.Tool.BUCKET;
            // Turns the preview one way without touching the draft; the pair below turns it the
            // other way.
            case 65, 263 -> {
                model.turn(false);
                return true;
            }
            case 68, 262 -> {
                model.turn(true);
                return true;
            }
            case 83 -> {
                // Ctrl+S saves.
                if ((flags & 2) != 0) {
                    // Ignored while a save is pending, but still consumed.
                    if (pendingSave == null) {
                        save(false);
                    }
                    return true;
                }
            }
            case 90 -> {
                // Ctrl+Z undoes.
                if ((flags & 2) != 0) {
                    draft.undo();
                    return true;
                }
            }
            case 256 -> {
                // Esc steps out of the model view before it leaves the designer.
                if (tab == 0 && model.back())
                    return true;
                cancel();
                return true;
            }
            // Steps the model view back on the design tab; the key is consumed on either tab.
            case 259, 265 -> {
                if (tab == 0)
                    model.back();
                return true;
            }
            default -> {
            }
        }

        // Swallow the configured sneak key so it does nothing here.
        if (Minecraft.getInstance().options.keyShift.matches(key, scan))
            return true;
        // Tool keys do not return in the switch, so they also reach the sneak check and the
        // default handling.
        return super.keyPressed(key, scan, flags);
    }

    @Override
    public boolean charTyped(char typed, int flags) {
        // Typed characters go to the name field first.
        if (nameField.charTyped(typed))
            return true;
        return super.charTyped(typed, flags);
    }

    /** Esc is handled in {@link #keyPressed}. */
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
