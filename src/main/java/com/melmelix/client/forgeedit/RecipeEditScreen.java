/*
 * Edits one forge recipe on the client. The constructor copies an existing recipe (after
 * ForgeRecipes.migrate) or a set of defaults into mutable string models. init builds the fixed
 * controls, and buildLines turns the models into a scrolling list of rows whose widgets write
 * their text straight back into those models. updateWidgets re-derives every enabled state on each
 * change and each tick, and problems() both gates the save button and fills the preview panel.
 * save() assembles a ForgeRecipe and sends it, then tick() waits for the answer counter to advance
 * or for ANSWER_MS to pass before it returns to the parent list or shows the error.
 */
package com.melmelix.client.forgeedit;

import com.melmelix.asgardforge.ForgePlan;
import com.melmelix.forge.recipes.ForgeRecipe;
import com.melmelix.forge.recipes.ForgeRecipe.Forge;
import com.melmelix.forge.recipes.ForgeRecipe.Station;
import com.melmelix.forge.recipes.ForgeRecipes;
import com.melmelix.network.ForgeRecipeEditPayload;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** One recipe, editable: output, optional worthiness gate, and either one cost
 *  list or (Asgard) a chain of stages — each with its own station, its own
 *  time and its own costs.
 *  <p>
 *  {@link #lines} is rebuilt only when its structure changes and is
 *  repositioned every frame; the list's widgets are pruned from
 *  {@code children()} on every rebuild while the text they edit stays in the
 *  models. */
public class RecipeEditScreen extends Screen {
    /**
     * Row heights in pixels for the four Line kinds. buildLines sums them into offsets, so the
     * scroll range follows from them, and the wheel step reuses ITEM_H. Example: one furnace stage
     * with two costs is 24+22+22+14+6 = 88 pixels.
     */
    private static final int ITEM_H = 22, HEAD_H = 24, COOL_H = 14, GAP_H = 6;
    private static final int SUGGEST_H = 18, SUGGEST_MAX = 6, DROP_H = 16;
    /**
     * Serves twice: as the upper bound of a stage's ticks in ticksValid, and as the milliseconds
     * tick() waits for a server answer before it reports that none came.
     */
    private static final int ANSWER_MS = 6000;
    /** Stations a stage can use; the output picker also offers the cooling bath. */
    private static final List<ForgeRecipe.Station> STAGE_STATIONS = List.of(
            Station.FURNACE, Station.ANVIL, Station.ENCHANTING);

    /**
     * renderDrop tells the two station lists apart by identity (== OUTPUT_STATIONS), so this must
     * stay its own list instance for the output picker to show output-station names.
     */
    private static final List<ForgeRecipe.Station> OUTPUT_STATIONS = List.of(
            Station.FURNACE, Station.COOLING_BATH, Station.ANVIL, Station.ENCHANTING);

    private final RecipeListScreen parent;
    private final Forge forge;
    /**
     * Empty for a new recipe. It is sent as the payload id and also decides mjolnir().
     */
    private final String origId;
    /**
     * Locks the output id, the output station and the stage structure. Stage times and costs stay
     * editable.
     */
    private final boolean builtin;
    private Station outputStation;

    /**
     * Kept as typed text so that half-typed or invalid values survive a rebuild. Parsing happens
     * only in count(), number() and worthValue().
     */
    private String output, outCount, worth;
    private boolean needsWorth;
    /**
     * Only used for an Asgard forge, while ings serves every other forge. The constructor keeps
     * both non-empty, but only the one matching the forge is shown or saved.
     */
    private final List<StageModel> stages = new ArrayList<>();
    /** Single-section costs ({@code String[]{item, count}}). */
    private final List<String[]> ings = new ArrayList<>();

    /** Asgard stages as plain data so reshaping the chain is list surgery.
     *  {@code ticks} mirrors the stage's time box as text. */
    private static final class StageModel {
        Station station;
        String ticks;
        final List<String[]> items = new ArrayList<>();
        /**
         * Ticks are stored as text because the time box writes its raw string back here.
         */
        StageModel(Station station, int ticks) {
            this.station = station;
            this.ticks = String.valueOf(ticks);
        }
    }

    /** The top block: output id, output count, worthiness. */
    private EditBox outputBox, countBox, worthBox;

    /**
     * Created in init. updateWidgets returns early until saveBtn exists, because it touches all
     * four of these.
     */
    private Button outStationBtn, worthBtn, addBtn, saveBtn;

    // ===== one row of the scrolling list =====

    private abstract class Line {
        /**
         * The row height, fixed per kind. The offsets of later rows are running sums of it.
         */
        final int h;
        int offset;       // top edge in list space, set by buildLines
        int top;          // screen space, set by layoutLines
        /**
         * buildLines registers exactly these widgets with the screen, and layoutLines shows or
         * hides them together.
         */
        final List<AbstractWidget> widgets = new ArrayList<>();
        /** Which stage this row belongs to, or -1 in single-section mode. */
        final int stage;
        Line(int h, int stage) { this.h = h; this.stage = stage; }
        /** Reposition this line's widgets at {@link #top}. */
        void place() {}
        /**
         * Rows without their own drawing just paint their widgets. Invisible widgets draw nothing.
         */
        void render(GuiGraphics g, int mx, int my, float t) {
            for (AbstractWidget w : widgets) w.render(g, mx, my, t);
        }
    }

    /** A stage's header row: station picker, add-cost button, time box and
     *  remove. One per stage, whatever its station. */
    private final class HeadLine extends Line {
        final StageModel model;
        final Button station, addItem, remove;
        final EditBox time;

        /**
         * Every widget is built with y = 0. place() moves it to the row's screen position each
         * frame.
         */
        HeadLine(StageModel model, int stage) {
            super(HEAD_H, stage);
            this.model = model;
            int removeW = 18, timeW = 42, addW = 44;
            // Width of the label drawn left of the time box, plus a 4-pixel gap.
            int label = font.width(EditorUi.tr("edit.ticks").getString()) + 4;
            // The controls share one row: the station picker takes what the
            // add button, the labelled time box and remove leave over.
            int stationW = Math.max(40, formW - 4 - removeW - 4 - timeW - label - 4 - addW - 4);
            // A pick goes through setStageStation, which rebuilds every line, so this header and
            // its buttons are replaced after any change.
            station = Button.builder(Component.empty(),
                            b -> openDrop(b, STAGE_STATIONS, model.station, st -> setStageStation(model, st)))
                    .bounds(left + 2, 0, stationW, 20).build();
            station.setTooltip(Tooltip.create(EditorUi.tr(
                    builtin ? "edit.stage.locked" : "edit.stage.tooltip")));
            addItem = Button.builder(EditorUi.tr("edit.add_item"),
                            b -> addItem(model.items))
                    .bounds(left + 2 + stationW + 4, 0, addW, 20)
                    .tooltip(Tooltip.create(EditorUi.tr("edit.add_item.tooltip"))).build();
            // Placed just left of the remove button. The gap before it is where render draws the
            // ticks label.
            time = new EditBox(font, left + formW - 4 - removeW - 4 - timeW, 0, timeW, 18,
                    EditorUi.tr("edit.ticks"));
            // Digits only and at most four of them, so the text is at most 9999. ticksValid then
            // enforces the real range, from ForgePlan.minTicks up to ANSWER_MS.
            time.setMaxLength(4);
            time.setFilter(s -> s.matches("\\d*"));
            time.setValue(model.ticks);
            // Writes each edit into the model and turns the text red while it falls outside the
            // valid range.
            time.setResponder(s -> {
                model.ticks = s;
                time.setTextColor(ticksValid(model) ? 0xFFFFFF : 0xFF5555);
            });
            time.setTextColor(ticksValid(model) ? 0xFFFFFF : 0xFF5555);
            // The tooltip is fixed at construction. That is enough because a station change
            // rebuilds this header.
            time.setTooltip(Tooltip.create(model.station == Station.FURNACE
                    ? EditorUi.tr("edit.ticks.tooltip_forge", ForgePlan.minTicks(model.station, mjolnir()), ANSWER_MS)
                    : EditorUi.tr("edit.ticks.tooltip", ForgePlan.minTicks(model.station, mjolnir()), ANSWER_MS)));
            remove = Button.builder(Component.literal("−"), b -> removeStage(model))
                    .bounds(left + formW - 4 - removeW, 0, removeW, 20)
                    .tooltip(Tooltip.create(EditorUi.tr("edit.remove_stage"))).build();
            // Only widgets in this list are registered, placed and drawn. remove is still built so
            // updateWidgets can treat every header alike.
            widgets.add(station);
            widgets.add(addItem);
            widgets.add(time);
            // A chain always has a first stage — never offer to empty the recipe.
            if (stages.size() > 1 && !builtin) widgets.add(remove);
        }

        @Override
        void place() {
            // Vertical offsets that seat the 20-pixel buttons and the 18-pixel box inside the
            // 24-pixel row.
            station.setY(top + 3);
            addItem.setY(top + 3);
            time.setY(top + 4);
            remove.setY(top + 3);
        }

        @Override
        void render(GuiGraphics g, int mx, int my, float t) {
            super.render(g, mx, my, t);
            String label = EditorUi.tr("edit.ticks").getString();
            // Right-aligns the label 3 pixels before the time box, using the label's own measured
            // width.
            g.drawString(font, label, time.getX() - font.width(label) - 3, top + 9, 0xFF8A8A8A);
        }
    }

    /** One ingredient row; the model it edits is {@link #ings} or a stage's list
     *  — rows never know which. Stage rows are indented under their header. */
    private final class ItemLine extends Line {
        final String[] model;
        /**
         * The list holding model, so removeItem can delete the row from ings or from a stage
         * without knowing which it is.
         */
        final List<String[]> owner;
        final EditBox id, count;
        final Button remove;

        ItemLine(String[] model, List<String[]> owner, int stage) {
            super(ITEM_H, stage);
            this.model = model;
            this.owner = owner;
            // Stage rows are indented by 8, and their right edge gives 4 more pixels to the stage
            // box frame.
            int inset = stage >= 0 ? 8 : 0;
            // Example with formW 344: a stage row gets 344-8-20-4-38-4-20-4 = 246 pixels, a
            // single-section row gets 258.
            int boxW = formW - inset - 20 - 4 - 38 - 4 - 20 - (stage >= 0 ? 4 : 0);
            // The id box starts 20 pixels past the inset, which leaves room for the 16-pixel icon
            // render draws. Both responders write into the same array, so edits outlive a rebuild.
            id = idBox(left + inset + 20, 0, boxW, model[0], s -> model[0] = s);
            count = countBoxAt(left + inset + 20 + boxW + 4, 0, model[1], s -> model[1] = s);
            remove = Button.builder(Component.literal("x"), b -> removeItem(this))
                    .bounds(left + formW - 18 - (stage >= 0 ? 4 : 0), 0, 18, 18)
                    .tooltip(Tooltip.create(EditorUi.tr("edit.remove_ingredient"))).build();
            widgets.add(id);
            widgets.add(count);
            widgets.add(remove);
        }

        @Override
        void place() {
            id.setY(top + 2);
            count.setY(top + 2);
            remove.setY(top + 2);
        }

        @Override
        void render(GuiGraphics g, int mx, int my, float t) {
            // The icon sits in the gap before the id box.
            int ix = id.getX() - 19;
            // Resolved on every frame. A blank id gets a faint outline, and an unknown id gets a
            // red one.
            Item item = ForgeRecipe.item(model[0]);
            if (item != null) {
                g.renderItem(new ItemStack(item), ix, top + 3);
            } else {
                g.renderOutline(ix, top + 3, 16, 16, model[0].isBlank() ? 0x40FFFFFF : 0x80FF5555);
            }
            super.render(g, mx, my, t);
        }
    }

    /** The note under a furnace stage that cooling follows it. */
    private final class CoolLine extends Line {
        /**
         * Has no widgets. It only draws its note at the row's top.
         */
        CoolLine(int stage) { super(COOL_H, stage); }

        @Override
        void render(GuiGraphics g, int mx, int my, float t) {
            g.drawString(font, EditorUi.tr("edit.then_cooling"), left + 10, top + 3, 0xFF7FC8FF);
        }
    }

    /** The quiet separation between two stages; draws nothing of its own. */
    private final class GapLine extends Line {
        GapLine(int stage) { super(GAP_H, stage); }
    }

    /**
     * Rows in display order. Their offsets are set by buildLines and their screen tops by
     * layoutLines.
     */
    private final List<Line> lines = new ArrayList<>();
    /** The list's widgets — kept apart from the fixed ones so a rebuild can prune
     *  exactly these and nothing else. */
    private final List<AbstractWidget> listWidgets = new ArrayList<>();
    /**
     * All derived in init from the screen width.
     */
    private int left, contentW, formW, previewX, previewW, listTop, listBottom;
    /**
     * Total height of all rows. Together with the list band it sets maxScroll().
     */
    private int listH;
    /**
     * Pixels scrolled from the top of the list. It is kept within [0, maxScroll()] by clampScroll.
     */
    private double scroll;
    /**
     * True between a press on the scrollbar and its release. While set, mouseDragged scrolls
     * instead of passing the drag on.
     */
    private boolean draggingBar;

    /** An open station dropdown, painted over everything beneath it. */
    private record Drop(Button anchor, List<Station> options, Station chosen,
                        java.util.function.Consumer<Station> pick) {}

    /**
     * Null while no dropdown is open.
     */
    private Drop drop;

    /**
     * The id box whose suggestions are shown, or null. suggestText holds the trimmed, lower-cased
     * text they were computed from, so the registry is rescanned only when either one changes.
     */
    private EditBox suggestFor;
    private String suggestText;
    private final List<ResourceLocation> suggestions = new ArrayList<>();

    /** A widget to focus once the current click or the next tick is done. */
    private GuiEventListener pendingFocus;
    /** Set while a save awaits the server's answer. */
    private boolean waiting;
    /**
     * Snapshot of ForgeEditClient.answers() taken at send time. tick() counts an answer as arrived
     * once the counter exceeds it.
     */
    private int waitingAnswers;
    /**
     * Send time in milliseconds, used for the ANSWER_MS timeout.
     */
    private long waitingSince;
    /**
     * Cleared at each save. While set, it replaces the problem list in the preview panel.
     */
    private Component serverError;
    /** The "id#count" key whose 3D preview threw; it is shown as a flat icon
     *  instead, so the throw happens once. */
    private String brokenPreview;

    /**
     * Builds only the models. Widgets come later, in init.
     */
    RecipeEditScreen(RecipeListScreen parent, Forge defaultForge, ForgeRecipe existing) {
        super(EditorUi.tr(existing == null ? "edit.title_new" : "edit.title"));
        this.parent = parent;
        // An existing recipe stays in its own forge.
        this.forge = existing == null ? defaultForge : existing.forge();
        // A new recipe gets one furnace stage with one blank cost and one blank single-section
        // cost, so whichever section the forge shows has a row. The worthiness text starts at 100
        // so that turning the toggle on shows a valid value.
        if (existing == null) {
            this.origId = "";
            this.builtin = false;
            this.outputStation = Station.ANVIL;
            this.output = "";
            this.outCount = "1";
            this.needsWorth = false;
            this.worth = "100";
            StageModel st = new StageModel(Station.FURNACE, ForgePlan.defaultTicks(Station.FURNACE, false));
            st.items.add(new String[]{"", "1"});
            stages.add(st);
            ings.add(new String[]{"", "1"});
        } else {
            // The recipe is migrated before any field is read, and the editor works on that
            // migrated copy.
            ForgeRecipe r = ForgeRecipes.migrate(existing);
            this.origId = r.id();
            this.builtin = ForgeRecipes.builtin(r.id());
            this.outputStation = r.station();
            this.output = r.output();
            this.outCount = String.valueOf(r.count());
            this.needsWorth = r.needsWorthiness();
            // With the gate off, the box shows 100 instead of the stored value.
            this.worth = String.valueOf(r.needsWorthiness() ? r.worthiness() : 100);
            for (ForgeRecipe.Stage s : r.stages()) {
                StageModel st = new StageModel(s.station(), s.ticks());
                for (ForgeRecipe.Cost c : s.items()) st.items.add(new String[]{c.item(), String.valueOf(c.count())});
                stages.add(st);
            }
            // Non-Asgard costs come from r.costs(). Asgard costs come from the stages read above.
            for (ForgeRecipe.Cost c : r.costs()) ings.add(new String[]{c.item(), String.valueOf(c.count())});
            // Never show a section that offers nothing to click on:
            if (ings.isEmpty()) ings.add(new String[]{"", "1"});
            // A loaded Asgard recipe without stages gets the same default furnace stage as a new
            // one.
            if (stages.isEmpty()) {
                StageModel st = new StageModel(Station.FURNACE, ForgePlan.defaultTicks(Station.FURNACE, false));
                st.items.add(new String[]{"", "1"});
                stages.add(st);
            }
        }
    }

    private boolean asgard() { return forge == Forge.ASGARD; }
    /**
     * Only a recipe whose original id is exactly "mjolnir" passes true to ForgePlan's tick
     * helpers. A new recipe has an empty origId, so it always passes false.
     */
    private boolean mjolnir() { return "mjolnir".equals(origId); }

    @Override
    protected void init() {
        lines.clear();
        listWidgets.clear();
        drop = null;
        clearSuggestions();
        // Example for width 400: contentW 376, left 12, previewW 84 (376 is below 420), formW 280,
        // previewX 304.
        contentW = Math.min(width - 24, 480);
        left = (width - contentW) / 2;
        previewW = contentW >= 420 ? 124 : 84;
        formW = contentW - previewW - 12;
        previewX = left + formW + 12;

        // Leaves 20 pixels at the left for the output icon drawn in render, and room at the right
        // for the count box.
        outputBox = idBox(left + 20, 38, formW - 20 - 42, output, s -> output = s);
        outputBox.setTooltip(Tooltip.create(EditorUi.tr(
                builtin ? "edit.output.locked" : "edit.output.tooltip")));
        addRenderableWidget(outputBox);
        countBox = countBoxAt(left + formW - 38, 38, outCount, s -> outCount = s);
        countBox.setTooltip(Tooltip.create(EditorUi.tr("edit.count.tooltip")));
        addRenderableWidget(countBox);

        // Built for every forge. Outside Asgard, updateWidgets blanks it and keeps it inactive.
        outStationBtn = addRenderableWidget(Button.builder(Component.empty(),
                        b -> openDrop(b, OUTPUT_STATIONS, outputStation, st -> outputStation = st))
                .bounds(left, 72, formW, 20).build());
        if (asgard()) outStationBtn.setTooltip(Tooltip.create(EditorUi.tr(
                builtin ? "edit.output_station.locked" : "edit.output_station.tooltip")));

        // Only the flag flips. The worthiness text is kept and becomes editable again when the
        // gate is turned on.
        worthBtn = addRenderableWidget(Button.builder(Component.empty(), b -> {
            needsWorth = !needsWorth;
            updateWidgets();
        }).bounds(left, 98, formW - 74, 20)
                .tooltip(Tooltip.create(EditorUi.tr("edit.worthiness.tooltip"))).build());
        // Up to seven digits, which allows 9999999. worthValue rejects anything above 1000000.
        worthBox = new EditBox(font, left + formW - 70, 99, 70, 18,
                EditorUi.tr("edit.worthiness"));
        worthBox.setMaxLength(7);
        worthBox.setFilter(s -> s.matches("\\d*"));
        worthBox.setValue(worth);
        worthBox.setResponder(s -> worth = s);
        addRenderableWidget(worthBox);

        // The "+" sits right after the stations title, measured with 20 of 20 so it clears the
        // widest count.
        if (asgard()) {
            int titleW = font.width(EditorUi.tr("edit.stations", 20, 20));
            addBtn = addRenderableWidget(Button.builder(Component.literal("+"), b -> addStage())
                    .bounds(left + titleW + 6, 125, 20, 20)
                    .tooltip(Tooltip.create(EditorUi.tr("edit.add_stage.tooltip", 20))).build());
        } else {
            // Outside Asgard, a single button adds a cost row to ings.
            addBtn = addRenderableWidget(Button.builder(EditorUi.tr("edit.add_ingredient"),
                            b -> addItem(ings))
                    .bounds(left + formW - 74, 125, 74, 20).build());
        }

        // The list band starts below the fixed controls and ends 36 pixels above the bottom for
        // save and cancel. It is at least 22 pixels tall, so one cost row always fits.
        listTop = 150;
        listBottom = Math.max(listTop + 22, height - 36);
        // The rows are registered before the save and cancel buttons exist, so updateWidgets is
        // only called once they do.
        buildLines();

        int cx = width / 2;
        saveBtn = addRenderableWidget(Button.builder(EditorUi.tr("edit.save"), b -> save())
                .bounds(cx - 154, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx + 4, height - 28, 150, 20).build());

        // A resize can shrink the band, so scroll is pulled back into the new range before layout.
        clampScroll();
        layoutLines();
        updateWidgets();
    }

    /**
     * The filter allows only letters, digits and "_.:/-", up to 128 characters. The text turns red
     * whenever ForgeRecipe.item cannot resolve it, both at creation and on each edit.
     */
    private EditBox idBox(int x, int y, int w, String value, java.util.function.Consumer<String> onChange) {
        EditBox box = new EditBox(font, x, y, w, 18, EditorUi.tr("edit.item_id"));
        box.setMaxLength(128);
        box.setFilter(s -> s.matches("[a-zA-Z0-9_.:/\\-]*"));
        box.setValue(value);
        box.setResponder(s -> {
            onChange.accept(s);
            box.setTextColor(ForgeRecipe.item(s) != null ? 0xFFFFFF : 0xFF5555);
        });
        box.setTextColor(ForgeRecipe.item(value) != null ? 0xFFFFFF : 0xFF5555);
        return box;
    }

    /**
     * Two digits at most, so 0 to 99. Anything count() rejects, meaning outside 1 to 64, is shown
     * in red.
     */
    private EditBox countBoxAt(int x, int y, String value, java.util.function.Consumer<String> onChange) {
        EditBox box = new EditBox(font, x, y, 38, 18, EditorUi.tr("edit.count"));
        box.setMaxLength(2);
        box.setFilter(s -> s.matches("\\d*"));
        box.setValue(value);
        box.setResponder(s -> {
            onChange.accept(s);
            box.setTextColor(count(s) > 0 ? 0xFFFFFF : 0xFF5555);
        });
        box.setTextColor(count(value) > 0 ? 0xFFFFFF : 0xFF5555);
        return box;
    }

    // ===== the scrolling section =====

    /** Recreates every row from the models and registers its widgets. */
    private void buildLines() {
        // Unregisters the previous rows' widgets first. Without this they would stay in children()
        // and keep taking clicks. Callers that remove rows also clear focus, since it may point at
        // a discarded widget.
        for (AbstractWidget w : listWidgets) removeWidget(w);
        listWidgets.clear();
        lines.clear();
        // The suggestion popup is anchored to an id box that is about to be discarded.
        if (suggestFor != null) clearSuggestions();
        if (asgard()) {
            // Each stage contributes a header, one row per cost, a cooling note if it is a furnace
            // stage, and then a gap. The stage index lets renderStageBoxes group them.
            for (int i = 0; i < stages.size(); i++) {
                StageModel st = stages.get(i);
                lines.add(new HeadLine(st, i));
                for (String[] item : st.items) lines.add(new ItemLine(item, st.items, i));
                // A furnace stage is followed by its cooling note.
                if (st.station == Station.FURNACE) lines.add(new CoolLine(i));
                lines.add(new GapLine(i));
            }
        } else {
            for (String[] item : ings) lines.add(new ItemLine(item, ings, -1));
        }
        // Offsets are running sums of the heights: 0, 24, 46 for a header followed by two cost
        // rows.
        int y = 0;
        for (Line l : lines) {
            l.offset = y;
            y += l.h;
            for (AbstractWidget w : l.widgets) {
                listWidgets.add(w);
                addWidget(w);
            }
        }
        listH = y;
        // Removing rows can shorten the list below the current scroll.
        clampScroll();
        layoutLines();
    }

    /** Cost rows shown at once, across every stage. */
    private int rows() {
        int n = 0;
        for (StageModel st : stages) n += st.items.size();
        return asgard() ? n : ings.size();
    }

    /**
     * A new stage starts on the anvil with that station's default ticks and no costs. At most 20
     * stages are allowed.
     */
    private void addStage() {
        if (!asgard() || builtin || stages.size() >= 20) return;
        StageModel st = new StageModel(Station.ANVIL, ForgePlan.defaultTicks(Station.ANVIL, mjolnir()));
        stages.add(st);
        buildLines();
        scroll = maxScroll();           // a new stage opens at the bottom
        layoutLines();
        updateWidgets();
    }

    /**
     * At least one stage always stays. Focus is cleared because the removed stage's widgets may
     * hold it.
     */
    private void removeStage(StageModel st) {
        if (builtin || stages.size() <= 1) return;
        stages.remove(st);
        setFocused(null);
        buildLines();
        updateWidgets();
    }

    private void setStageStation(StageModel st, Station to) {
        if (builtin || st.station == to) return;
        // Keep the time untouched unless it was merely the old station's default:
        if (String.valueOf(ForgePlan.defaultTicks(st.station, mjolnir())).equals(st.ticks.trim())) {
            st.ticks = String.valueOf(ForgePlan.defaultTicks(to, mjolnir()));
        }
        st.station = to;
        // The header line is recreated (its controls must match the station)
        // and a furnace stage gains its cooling row.
        buildLines();
        updateWidgets();
    }

    /**
     * At most 27 cost rows in total. After the rebuild, the new row is found by array identity,
     * scrolled into view and queued in pendingFocus, which the click handler or the next tick
     * applies. Example: with a 200-pixel band, a row at offset 220 and height 22 sets scroll to
     * 42.
     */
    private void addItem(List<String[]> owner) {
        if (rows() >= 27) return;
        String[] item = {"", "1"};
        owner.add(item);
        buildLines();
        for (Line l : lines) {
            if (l instanceof ItemLine il && il.model == item) {
                double view = listBottom - listTop;
                if (l.offset + l.h > scroll + view) scroll = l.offset + l.h - view;
                else if (l.offset < scroll) scroll = l.offset;
                clampScroll();
                pendingFocus = il.id;
            }
        }
        layoutLines();
        updateWidgets();
    }

    private void removeItem(ItemLine line) {
        // Single-section mode keeps its last row and only clears it.
        if (!asgard() && ings.size() <= 1) {
            // setValue fires the responders, which write "" and "1" into the model. A stage's last
            // cost, by contrast, is really removed, so a stage can end up with no cost rows.
            line.id.setValue("");
            line.count.setValue("1");
            return;
        }
        line.owner.remove(line.model);
        setFocused(null);
        buildLines();
        updateWidgets();
    }

    /**
     * Example: 300 pixels of rows in a 200-pixel band allow 100 pixels of scroll. A list that fits
     * allows 0.
     */
    private int maxScroll() { return Math.max(0, listH - (listBottom - listTop)); }

    private void clampScroll() { scroll = Mth.clamp(scroll, 0, maxScroll()); }

    /**
     * A row's screen top is its offset minus scroll. A row counts as shown only when it lies
     * wholly inside the band, with 2 pixels of slack. A partly scrolled row therefore draws its
     * icon or label but none of its controls, and mouseClicked skips those controls too.
     */
    private void layoutLines() {
        for (Line l : lines) {
            l.top = listTop + l.offset - (int) scroll;
            l.place();
            boolean shown = l.top >= listTop - 2 && l.top + l.h <= listBottom + 2;
            for (AbstractWidget w : l.widgets) {
                w.visible = shown;
                // The suggestion popup closes when its box scrolls out of view.
                if (!shown && w == suggestFor) clearSuggestions();
            }
        }
    }

    /**
     * Returns the count only when it lies in 1 to 64, and -1 otherwise. Example: "07" gives 7,
     * while "65", blank or non-numeric text gives -1.
     */
    private static int count(String s) {
        try {
            int n = Integer.parseInt(s.trim());
            return n >= 1 && n <= 64 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Raw value, or -1 when the text is no number; callers check the range. */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The valid range runs from ForgePlan.minTicks for the station up to ANSWER_MS. Blank text
     * parses to -1 and fails.
     */
    private boolean ticksValid(StageModel st) {
        int n = number(st.ticks);
        return n >= ForgePlan.minTicks(st.station, mjolnir()) && n <= ANSWER_MS;
    }

    private static int worthValue(String s) {
        int n = number(s);
        return n >= 1 && n <= 1_000_000 ? n : -1;
    }

    /**
     * The count is clamped to 1 through the item's maximum stack size, so the preview still
     * renders while the count text is invalid. Example: "40" for an item that stacks to 16 shows
     * 16.
     */
    private ItemStack outputStack() {
        Item item = ForgeRecipe.item(output);
        if (item == null) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(item);
        int n = count(outCount);
        s.setCount(Math.max(1, Math.min(s.getMaxStackSize(), n < 1 ? 1 : n)));
        return s;
    }

    /** Whether the output item stacks beyond one. */
    private boolean stackable() {
        Item item = ForgeRecipe.item(output);
        return item != null && new ItemStack(item).getMaxStackSize() > 1;
    }

    /** Every ingredient row that counts, stages included. */
    private List<String[]> allItems() {
        if (!asgard()) return ings;
        List<String[]> out = new ArrayList<>();
        for (StageModel st : stages) out.addAll(st.items);
        return out;
    }

    /**
     * Each entry is one translated reason the recipe cannot be saved. An empty list is what
     * enables saving.
     */
    private List<Component> problems() {
        List<Component> out = new ArrayList<>();
        Item item = ForgeRecipe.item(output);
        if (item == null) {
            out.add(EditorUi.tr(output.isBlank() ? "error.output_missing" : "error.output_unknown"));
        } else {
            // The count is checked against the output's maximum stack. Example: "32" for an item
            // that stacks to 16 adds error.count_stack with 16.
            int n = count(outCount), max = new ItemStack(item).getMaxStackSize();
            if (n < 1) out.add(EditorUi.tr("error.count"));
            else if (n > max) out.add(EditorUi.tr("error.count_stack", max));
        }
        if (asgard()) {
            for (int i = 0; i < stages.size(); i++) {
                StageModel st = stages.get(i);
                if (!ticksValid(st)) out.add(EditorUi.tr("error.stage_time_named", i + 1,
                        EditorUi.stationName(st.station),
                        ForgePlan.minTicks(st.station, mjolnir()), ANSWER_MS));
            }
        }
        Map<String, Integer> merged = new LinkedHashMap<>();
        int filled = 0;
        // Blank rows are skipped entirely and are not counted as filled. Unknown ids are reported
        // and left out of the merge.
        for (String[] ing : allItems()) {
            if (ing[0].isBlank()) continue;
            filled++;
            if (ForgeRecipe.item(ing[0]) == null) {
                out.add(EditorUi.tr("error.cost_unknown_named", ing[0]));
                continue;
            }
            // Valid counts are summed under the id as ForgeRecipe.normalize returns it. Example:
            // two rows of 40 with the same normalized id sum to 80, which exceeds 64 and is
            // reported below.
            int n = count(ing[1]);
            if (n < 1) out.add(EditorUi.tr("error.cost_count_named", ing[0]));
            else merged.merge(ForgeRecipe.normalize(ing[0]), n, Integer::sum);
        }
        if (filled == 0) out.add(EditorUi.tr("error.no_costs"));
        // addItem stops at 27 rows, so this can only come from a recipe that was loaded with more.
        if (rows() > 27) out.add(EditorUi.tr("error.too_many"));
        // Rows naming the same item are merged across all stages:
        for (Map.Entry<String, Integer> e : merged.entrySet()) {
            if (e.getValue() > 64) out.add(EditorUi.tr("error.merged_count", e.getKey(), 64));
        }
        // Only checked while the gate is on. Then the value must be 1 to 1000000.
        if (needsWorth && worthValue(worth) < 1) out.add(EditorUi.tr("error.worthiness", 1_000_000));
        return out;
    }

    /**
     * Informational lines that never block saving. Three rows naming the same item produce two
     * merge notes, one for each repeat after the first.
     */
    private List<Component> notes() {
        List<Component> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String[] ing : allItems()) {
            if (!ing[0].isBlank() && ForgeRecipe.item(ing[0]) != null
                    && !seen.add(ForgeRecipe.normalize(ing[0])))
                out.add(EditorUi.tr("note.merged", ForgeRecipe.normalize(ing[0])));
        }
        // Shown only when the output resolves to an item that does not stack, and not for
        // built-ins.
        if (!builtin && !stackable() && ForgeRecipe.item(output) != null)
            out.add(EditorUi.tr("note.single"));
        if (asgard()) {
            // Unparsable times count as 0. The total is also shown in seconds at 20 ticks each.
            // Example: 300 ticks reads "15.0".
            int total = 0;
            for (StageModel st : stages) total += Math.max(0, number(st.ticks));
            out.add(EditorUi.tr("note.total", total, String.format(java.util.Locale.ROOT, "%.1f", total / 20.0)));
        }
        return out;
    }

    /**
     * Recomputes every enabled state, label and colour from the models. Because it runs after each
     * change and on every tick, no widget state has to be kept in sync by hand.
     */
    private void updateWidgets() {
        if (saveBtn == null) return; // not initialised yet
        // Everything editable also requires ForgeEditClient.mayEdit() and no save in flight.
        boolean may = ForgeEditClient.mayEdit() && !waiting;
        if (asgard()) {
            outStationBtn.setMessage(EditorUi.tr("edit.output_station",
                    EditorUi.outputStationName(outputStation)).copy().append(" ▼"));
            // Built-ins keep their output station:
            outStationBtn.active = may && !builtin;
        } else {
            outStationBtn.setMessage(Component.empty());
            outStationBtn.active = false;
        }
        worthBtn.setMessage(EditorUi.tr("edit.worthiness").copy().append(": ")
                .append(needsWorth
                        ? CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN)
                        : CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.RED)));
        worthBtn.active = may;
        worthBox.setEditable(may && needsWorth);
        // The text is grey while the gate is off, red when the value is invalid, and white
        // otherwise.
        worthBox.setTextColor(!needsWorth ? 0x707070 : worthValue(worth) > 0 ? 0xFFFFFF : 0xFF5555);
        // A built-in's count may only change when its output stacks.
        countBox.setEditable(may && (!builtin || stackable()));
        // Built-ins keep their output id:
        outputBox.setEditable(may && !builtin);
        boolean roomForRow = rows() < 27;
        if (asgard()) {
            // Built-ins hide the add-stage button entirely, and it stays inactive once there are
            // 20 stages.
            addBtn.visible = !builtin;
            addBtn.active = may && !builtin && stages.size() < 20;
        } else {
            addBtn.active = may && roomForRow;
            addBtn.setTooltip(Tooltip.create(
                    EditorUi.tr("edit.add_ingredient.tooltip", rows(), 27)));
        }
        for (Line l : lines) {
            if (l instanceof HeadLine h) {
                h.station.setMessage(EditorUi.stationName(h.model.station).copy().append(" ▼"));
                h.station.active = may && !builtin;
                h.addItem.active = may && roomForRow;
                // Stage times stay editable, built-ins included.
                h.time.setEditable(may);
                // Only follows may. Built-ins and single-stage chains never put remove into the
                // row's widgets in the first place.
                h.remove.active = may;
            } else if (l instanceof ItemLine il) {
                il.id.setEditable(may);
                il.count.setEditable(may);
                il.remove.active = may;
            }
        }
        // Also waits for ForgeEditClient.received() and an empty problem list, so the button can
        // only press when save() will go through.
        saveBtn.active = may && ForgeEditClient.received() && problems().isEmpty();
        saveBtn.setMessage(waiting ? EditorUi.tr("edit.saving") : EditorUi.tr("edit.save"));
    }

    public void tick() {
        // The queued widget is focused only if it is still a child. A rebuild in between may have
        // discarded it.
        if (pendingFocus != null) {
            setFocused(children().contains(pendingFocus) ? pendingFocus : null);
            pendingFocus = null;
        }
        if (waiting) {
            // A new answer has arrived. A status ending in ".saved" counts as success, and
            // anything else is shown as an error.
            if (ForgeEditClient.answers() > waitingAnswers) {
                waiting = false;
                String status = ForgeEditClient.status();
                if (status.endsWith(".saved")) {
                    // Back to the list, on the id the server's answer names.
                    String id = ForgeEditClient.focus();
                    minecraft.setScreen(parent);
                    parent.focus(id);
                    return;
                }
                // The status text is used as a translation key. An empty status falls back to the
                // generic failed key.
                serverError = Component.translatable(
                        status.isEmpty() ? "gui.melmelix.forge_editor.status.failed" : status);
            } else if (Util.getMillis() - waitingSince > ANSWER_MS) {
                waiting = false;
                serverError = EditorUi.tr("status.no_answer");
            }
        }
        // Close once the connection is gone.
        if (minecraft != null && minecraft.getConnection() == null) {
            onClose();
            return;
        }
        updateWidgets();
    }

    /**
     * Blank rows are dropped. Counts come from count(), which save() only reaches once problems()
     * has accepted them.
     */
    private static List<ForgeRecipe.Cost> costsOf(List<String[]> rows) {
        List<ForgeRecipe.Cost> out = new ArrayList<>();
        for (String[] ing : rows)
            if (!ing[0].isBlank()) out.add(new ForgeRecipe.Cost(ForgeRecipe.normalize(ing[0]), count(ing[1])));
        return out;
    }

    /**
     * Repeats the save button's conditions, so a stale press does nothing.
     */
    private void save() {
        if (waiting || !ForgeEditClient.mayEdit() || !problems().isEmpty()) return;
        // The output count. problems() has already checked it, and the max with 1 only guards the
        // -1 sentinel.
        int n = Math.max(1, count(outCount));
        ForgeRecipe r;
        // Asgard recipes carry their costs inside the stages and keep the top-level cost list
        // empty. Other forges send one cost list with the station fixed to ANVIL. Worthiness is
        // sent as 0 while the gate is off.
        if (asgard()) {
            List<ForgeRecipe.Stage> st = new ArrayList<>();
            for (StageModel s : stages)
                st.add(new ForgeRecipe.Stage(s.station, costsOf(s.items), number(s.ticks)));
            r = new ForgeRecipe(origId, forge, ForgeRecipe.normalize(output), n,
                    List.of(), outputStation, needsWorth,
                    needsWorth ? worthValue(worth) : 0, st);
        } else {
            r = new ForgeRecipe(origId, forge, ForgeRecipe.normalize(output), n,
                    costsOf(ings), Station.ANVIL, needsWorth, needsWorth ? worthValue(worth) : 0);
        }
        setFocused(null);
        serverError = null;
        // The answer counter is snapshotted before sending, so tick() can tell this answer from
        // earlier ones. If send returns false there is nothing to wait for, and the error shows at
        // once.
        waitingAnswers = ForgeEditClient.answers();
        waitingSince = Util.getMillis();
        // The forge travels as its enum ordinal, next to the original id and the assembled recipe.
        waiting = ForgeEditClient.send(new ForgeRecipeEditPayload(1, origId, forge.ordinal(), r));
        if (!waiting) serverError = EditorUi.tr("status.no_answer");
        updateWidgets();
    }

    /** Open a station dropdown under the button, or close it when it is
     *  already open there. */
    private void openDrop(Button anchor, List<Station> options, Station chosen,
                          java.util.function.Consumer<Station> pick) {
        // Pressing the same anchor again closes its dropdown, and a different anchor replaces it.
        // Suggestions are cleared so that only one popup is open at a time.
        boolean same = drop != null && drop.anchor() == anchor;
        drop = same ? null : new Drop(anchor, options, chosen, pick);
        clearSuggestions();
    }

    /**
     * The dropdown is closed before the pick runs, because the pick can rebuild every line. An
     * index outside the options just closes it.
     */
    private void pickDrop(int i) {
        Drop d = drop;
        drop = null;
        if (d != null && i >= 0 && i < d.options().size()) d.pick().accept(d.options().get(i));
        updateWidgets();
    }

    /**
     * Returns {x, y, width, height}: options × 16 + 2 pixels tall and at least 110 wide. Example:
     * four output stations under a button at y 72, 20 high, give a 66-pixel box at y 92.
     */
    private int[] dropBox() {
        Button a = drop.anchor();
        int h = drop.options().size() * DROP_H + 2;
        int y = a.getY() + a.getHeight();
        if (y + h > height - 2) y = a.getY() - h;   // flip above when below would leave the screen
        return new int[]{a.getX(), y, Math.max(a.getWidth(), 110), h};
    }

    /**
     * Translating by 400 in z draws the box above the item icons and widgets already painted.
     */
    private void renderDrop(GuiGraphics g, int mouseX, int mouseY) {
        if (drop == null) return;
        int[] b = dropBox();
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xF0000000);
        g.renderOutline(b[0], b[1], b[2], b[3], 0xCCFFFFFF);
        for (int i = 0; i < drop.options().size(); i++) {
            int y = b[1] + 1 + i * DROP_H;
            boolean over = mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= y && mouseY < y + DROP_H;
            if (over) g.fill(b[0] + 1, y, b[0] + b[2] - 1, y + DROP_H, 0x40FFFFFF);
            Station st = drop.options().get(i);
            boolean chosen = st == drop.chosen();
            // The two option lists are told apart by identity, which picks the naming function for
            // each entry.
            Component name = drop.options() == OUTPUT_STATIONS
                    ? EditorUi.outputStationName(st) : EditorUi.stationName(st);
            g.drawString(font, (chosen ? "• " : "  ") + name.getString(), b[0] + 5, y + 4,
                    chosen ? 0xFFFFFFFF : 0xFFC0C0C0);
        }
        g.pose().popPose();
    }

    private void clearSuggestions() {
        suggestFor = null;
        suggestText = null;
        suggestions.clear();
    }

    /** Whether the listener is the output box or one of the rows' id boxes. */
    private boolean isIdBox(GuiEventListener l) {
        if (l == outputBox) return true;
        for (Line line : lines) if (line instanceof ItemLine il && l == il.id) return true;
        return false;
    }

    /**
     * Runs every frame. It rescans the item registry only when the focused id box or its trimmed,
     * lower-cased text changes.
     */
    private void updateSuggestions() {
        GuiEventListener f = getFocused();
        if (drop == null && f instanceof EditBox box && isIdBox(box) && box.visible && box.isFocused()
                && !(box == outputBox && builtin)) {   // a built-in's output id is locked
            String text = box.getValue().trim().toLowerCase(java.util.Locale.ROOT);
            if (box != suggestFor || !text.equals(suggestText)) {
                suggestFor = box;
                suggestText = text;
                suggestions.clear();
                // Nothing under two chars, and nothing once the value is a
                // complete namespaced id:
                if (text.length() >= 2 && (ForgeRecipe.item(text) == null || !text.contains(":"))) {
                    String path = text.contains(":") ? text.substring(text.indexOf(':') + 1) : text;
                    // Prefix matches first, then matches anywhere in the id or the name.
                    List<ResourceLocation> starts = new ArrayList<>();
                    List<ResourceLocation> contains = new ArrayList<>();
                    // Walks the registry in its own order. The walk stops at six prefix matches,
                    // and the substring list is capped at six as well. addSuggestion then keeps
                    // six at most, prefix matches first, dropping duplicates and air.
                    for (ResourceLocation rl : BuiltInRegistries.ITEM.keySet()) {
                        if (starts.size() >= SUGGEST_MAX) break;
                        String full = rl.toString();
                        // Text with a colon must prefix the full id. Text without one must prefix
                        // the id's path.
                        if (text.contains(":") ? full.startsWith(text) : rl.getPath().startsWith(path)) {
                            starts.add(rl);
                        } else if (contains.size() < SUGGEST_MAX
                                && (full.contains(text) || nameMatches(rl, text))) {
                            contains.add(rl);
                        }
                    }
                    starts.forEach(this::addSuggestion);
                    contains.forEach(this::addSuggestion);
                }
            }
        } else {
            clearSuggestions();
        }
    }

    private void addSuggestion(ResourceLocation rl) {
        if (suggestions.size() < SUGGEST_MAX && !suggestions.contains(rl)
                && BuiltInRegistries.ITEM.get(rl) != Items.AIR) suggestions.add(rl);
    }

    /** Loose match by the item's display name. */
    private static boolean nameMatches(ResourceLocation rl, String text) {
        Item item = BuiltInRegistries.ITEM.get(rl);
        return item != Items.AIR
                && item.getDescription().getString().toLowerCase(java.util.Locale.ROOT).contains(text);
    }

    /** Geometry of the suggestion dropdown at the focused box — shared by
     *  painting and hit-testing, so they can never disagree. */
    private int[] suggestBox() {
        int h = suggestions.size() * SUGGEST_H + 2;
        int x = suggestFor.getX(), w = Math.max(suggestFor.getWidth(), 180), y = suggestFor.getY() + suggestFor.getHeight() + 1;
        if (y + h > height - 2) y = suggestFor.getY() - h - 1;  // flip above when below would clip
        if (x + w > width - 2) x = width - 2 - w;
        return new int[]{x, y, w, h};
    }

    private boolean overSuggest(double mouseX, double mouseY) {
        if (suggestFor == null || suggestions.isEmpty()) return false;
        int[] b = suggestBox();
        return mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= b[1] && mouseY < b[1] + b[3];
    }

    /**
     * setValue fires the box's responder, so the model gets the chosen id. Focus returns to the
     * box afterwards.
     */
    private void acceptSuggestion(int i) {
        if (suggestFor == null || i < 0 || i >= suggestions.size()) return;
        EditBox box = suggestFor;
        box.setValue(suggestions.get(i).toString());   // responder propagates to its model
        box.moveCursorToEnd(false);
        clearSuggestions();
        setFocused(box);
    }

    /**
     * The first row is drawn brighter because it is the one Tab or Enter accepts.
     */
    private void renderSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        if (suggestFor == null || suggestions.isEmpty()) return;
        int[] b = suggestBox();
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);  // above the widgets
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xF0000000);
        g.renderOutline(b[0], b[1], b[2], b[3], 0xCCFFFFFF);
        for (int i = 0; i < suggestions.size(); i++) {
            int y = b[1] + 1 + i * SUGGEST_H;
            boolean over = mouseX >= b[0] && mouseX < b[0] + b[2]
                    && mouseY >= y && mouseY < y + SUGGEST_H;
            if (over) g.fill(b[0] + 1, y, b[0] + b[2] - 1, y + SUGGEST_H, 0x40FFFFFF);
            ResourceLocation rl = suggestions.get(i);
            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(rl));
            g.renderItem(s, b[0] + 2, y + 1);
            String label = EditorUi.fit(font, s.getHoverName().getString() + "  " + rl, b[2] - 24);
            g.drawString(font, label, b[0] + 21, y + 5, i == 0 ? 0xFFFFFFFF : 0xFFC0C0C0);
        }
        g.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Paints the screen solid black.
        g.fill(0, 0, width, height, 0xFF000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // keep the list widgets in step with the scroll position
        layoutLines();
        updateSuggestions();
        // While a dropdown is open or the pointer is over the suggestions, widgets get a far-off
        // mouse position, so nothing under a popup shows hover.
        boolean overlay = drop != null || overSuggest(mouseX, mouseY);
        int mx = overlay ? -1000 : mouseX, my = overlay ? -1000 : mouseY;
        super.render(g, mx, my, partialTick);
        g.drawCenteredString(font, title, width / 2, 7, -1);
        // A new recipe shows only the forge name. An existing one also shows its id, with the
        // subtitle key chosen by builtin.
        String sub = origId.isEmpty() ? EditorUi.forgeName(forge).getString()
                : EditorUi.tr(builtin ? "edit.subtitle_builtin" : "edit.subtitle", origId).getString()
                        + "  ·  " + EditorUi.forgeName(forge).getString();
        g.drawCenteredString(font, sub, width / 2, 17, 0xFF8A8A8A);

        // fixed region: output + every control above the ingredient list
        g.fill(left, 27, left + contentW, 28, 0xCCFFFFFF);
        g.drawString(font, EditorUi.tr("edit.output"), left, 29, 0xFF8A8A8A);
        g.drawString(font, EditorUi.tr("edit.count"), left + formW - 38, 29, 0xFF8A8A8A);
        // The output icon slot. An unresolved id shows a red outline.
        Item outItem = ForgeRecipe.item(output);
        if (outItem != null) g.renderItem(new ItemStack(outItem), left + 1, 39);
        else g.renderOutline(left + 1, 39, 16, 16, 0x80FF5555);
        // The label is greyed outside Asgard, where the station button is inactive.
        g.drawString(font, EditorUi.tr("edit.output_station.label"), left,
                62, asgard() ? 0xFF8A8A8A : 0xFF555555);
        g.fill(left, 122, left + formW, 123, 0x55FFFFFF);
        g.drawString(font, asgard() ? EditorUi.tr("edit.stations", stages.size(), 20)
                : EditorUi.tr("edit.ingredients", ings.size(), 27), left, 131, -1);
        if (asgard()) {
            String items = EditorUi.tr("edit.items_count", rows(), 27).getString();
            g.drawString(font, items, left + formW - font.width(items), 131, 0xFF8A8A8A);
        }

        // the scrolling lines
        g.fill(left, listTop - 2, left + formW, listTop - 1, 0x55FFFFFF);
        g.fill(left, listBottom + 1, left + formW, listBottom + 2, 0x55FFFFFF);
        // The scissor clips the rows to the list band. Stage boxes are drawn first so the rows sit
        // on top of them.
        g.enableScissor(0, listTop, width, listBottom);
        // The stage boxes first, so every row sits on its own frame:
        if (asgard()) renderStageBoxes(g);
        for (Line l : lines) {
            // Any row overlapping the band is drawn, clipped by the scissor. That is looser than
            // layoutLines' visibility test, so partly visible rows show their icons and labels.
            if (l.top + l.h > listTop && l.top < listBottom) {
                l.render(g, mx, my, partialTick);
                // Single-section rows get hairline dividers; stage rows sit in
                // their stage box instead.
                if (l instanceof ItemLine && !asgard()) {
                    g.fill(left, l.top + l.h - 1, left + formW, l.top + l.h, 0x55FFFFFF);
                }
            }
        }
        g.disableScissor();
        renderScrollbar(g);

        renderPreview(g);
        renderDrop(g, mouseX, mouseY);          // popups above every widget
        renderSuggestions(g, mouseX, mouseY);
    }

    /** One translucent box per stage, around its header, costs and cooling row. */
    private void renderStageBoxes(GuiGraphics g) {
        for (int i = 0; i < stages.size(); i++) {
            int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
            for (Line l : lines) {
                if (l.stage != i || l instanceof GapLine) continue;
                top = Math.min(top, l.top);
                bottom = Math.max(bottom, l.top + l.h);
            }
            if (top == Integer.MAX_VALUE) continue;
            g.fill(left, top, left + formW, bottom, 0x14FFFFFF);
            g.renderOutline(left, top, formW, bottom - top, 0x66FFFFFF);
        }
    }

    /** Large output preview with its name, then problems or notes. */
    private void renderPreview(GuiGraphics g) {
        // The preview square is at most 100 pixels and centred in the column. Example: previewW 84
        // gives size 84 at x, while previewW 124 gives size 100 at x + 12.
        int x = previewX, w = previewW, size = Math.min(w, 100), bx = x + (w - size) / 2, by = 32;
        g.fill(bx, by, bx + size, by + size, 0xFF0C0C0C);
        g.renderOutline(bx, by, size, size, 0x55FFFFFF);
        ItemStack stack = outputStack();
        // A preview that throws once is drawn as a flat icon from then on.
        String key = output + "#" + outCount;
        if (!stack.isEmpty() && !key.equals(brokenPreview)) {
            // A value rising from 0 to 360 every 7.2 seconds.
            float spin = Util.getMillis() % 7200 / 20.0F;
            g.enableScissor(bx + 1, by + 1, bx + size - 1, by + size - 1);
            try {
                EditorUi.preview(g, stack.copyWithCount(1), bx + size / 2, by + size / 2,
                        size * 0.62F, spin);
            } catch (RuntimeException e) {
                brokenPreview = key;
            }
            g.disableScissor();
            if (key.equals(brokenPreview))
                g.renderItem(stack, bx + size / 2 - 8, by + size / 2 - 8);   // flat, but standing
        } else if (!stack.isEmpty()) {
            g.renderItem(stack, bx + size / 2 - 8, by + size / 2 - 8);
        } else {
            g.drawCenteredString(font, "?", bx + size / 2, by + size / 2 - 4, 0xFF555555);
        }

        // The output name is wrapped to the column, prefixed by the count when there is more than
        // one.
        int y = by + size + 5;
        if (!stack.isEmpty()) {
            String name = stack.getHoverName().getString();
            int n = Math.max(1, count(outCount));
            if (n > 1) name = n + "× " + name;
            for (FormattedCharSequence line : font.split(Component.literal(name), w)) {
                g.drawCenteredString(font, line, x + w / 2, y, -1);
                y += 10;
            }
        }
        y += 4;
        // Save feedback, otherwise the problems that block saving:
        List<Component> shown = new ArrayList<>();
        int colour;
        // In order of priority: "saving" while waiting, then the server error, then the problems
        // blocking the save.
        if (waiting) { shown.add(EditorUi.tr("edit.saving")); colour = 0xFF8A8A8A; }
        else if (serverError != null) { shown.add(serverError); colour = 0xFFFF5555; }
        else { shown.addAll(problems()); colour = 0xFFFF5555; }
        int bottom = height - 34;
        y = paragraph(g, shown, x, y, w, bottom, colour);
        // ...and with nothing wrong the notes tell what happens next.
        if (shown.isEmpty() || waiting) {
            List<Component> info = new ArrayList<>(notes());
            if (builtin) info.add(EditorUi.tr("note.builtin"));
            paragraph(g, info, x, y, w, bottom, 0xFF8A8A8A);
        }
    }

    /**
     * Wraps each component to w pixels, 10 pixels per line plus 2 between components. It stops
     * before a line would cross bottom and returns the next free y.
     */
    private int paragraph(GuiGraphics g, List<Component> lines, int x, int y, int w, int bottom, int colour) {
        for (Component c : lines) {
            for (FormattedCharSequence line : font.split(c, w)) {
                if (y + 9 > bottom) return y;
                g.drawString(font, line, x, y, colour);
                y += 10;
            }
            y += 2;
        }
        return y;
    }

    /**
     * The scrollbar sits in the 12-pixel gutter between the form and the preview.
     */
    private int barX() { return left + formW + 3; }

    /**
     * The thumb is proportional to the visible share of the list, clamped between 12 pixels and
     * the band height. Example: a 200-pixel band over 400 pixels of rows gives a 100-pixel thumb.
     */
    private int thumbH() {
        int view = listBottom - listTop;
        return Mth.clamp(view * view / Math.max(1, listH), 12, view);
    }

    private void renderScrollbar(GuiGraphics g) {
        int max = maxScroll();
        if (max <= 0) return;
        int x = barX(), view = listBottom - listTop, th = thumbH();
        // Example: with maxScroll 200, scroll 100, a 200-pixel band and a 100-pixel thumb, the
        // thumb starts 50 pixels below listTop.
        int ty = listTop + (int) ((view - th) * (scroll / max));
        g.fill(x, listTop, x + 3, listBottom, 0x33FFFFFF);
        g.fill(x, ty, x + 3, ty + th, draggingBar ? 0xFFFFFFFF : 0xFFC6C6C6);
    }

    // ===== input: an open dropdown first, then the list, then the fixed region =====

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Refreshes visibility for the current scroll before any hit test.
        layoutLines();
        // An open dropdown takes the click. A click inside picks the row under the pointer, and
        // any other click closes it.
        if (drop != null) {
            int[] b = dropBox();
            if (mouseX >= b[0] && mouseX < b[0] + b[2]
                    && mouseY >= b[1] + 1 && mouseY < b[1] + b[3] - 1) {
                pickDrop((int) ((mouseY - b[1] - 1) / DROP_H));
            } else {
                drop = null;        // any other click just closes it
            }
            return true;
        }
        // A click on the suggestions picks the row under the pointer, using the same geometry they
        // were drawn with.
        if (overSuggest(mouseX, mouseY)) {
            int[] b = suggestBox();
            acceptSuggestion((int) ((mouseY - b[1] - 1) / SUGGEST_H));
            return true;
        }
        // The scrollbar's hit area is 6 pixels wide, slightly wider than the 3-pixel bar, and it
        // only exists while the list can scroll.
        if (button == 0 && maxScroll() > 0
                && mouseX >= barX() - 1 && mouseX < barX() + 5
                && mouseY >= listTop && mouseY < listBottom) {
            draggingBar = true;
            return true;
        }
        boolean inList = mouseY >= listTop && mouseY < listBottom;
        // Iterates a copy, because a click can rebuild the lines and so change children() during
        // the loop.
        for (GuiEventListener l : List.copyOf(children())) {
            // List widgets only take clicks inside the list area and while shown:
            if (l instanceof AbstractWidget w && listWidgets.contains(w) && (!inList || !w.visible)) continue;
            if (l.mouseClicked(mouseX, mouseY, button)) {
                // A focus request queued by the click, as from addItem, wins over the clicked
                // widget. Dragging starts only when the clicked widget keeps focus and is still a
                // child.
                GuiEventListener focus = pendingFocus != null ? pendingFocus : l;
                pendingFocus = null;
                setFocused(children().contains(focus) ? focus : null);
                if (button == 0 && focus == l && children().contains(l)) setDragging(true);
                return true;
            }
        }
        // A click on nothing clears focus.
        setFocused(null);
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingBar) {
            int room = listBottom - listTop - thumbH();
            if (room > 0) {
                // Turns pixels of thumb travel into pixels of scroll. Example: maxScroll 200 over
                // 100 pixels of room moves the list 2 pixels per pixel dragged.
                scroll += dragY * maxScroll() / room;
                clampScroll();
                layoutLines();
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingBar) {
            draggingBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Nothing scrolls underneath an open dropdown.
        if (drop != null) return true;
        // The wheel scrolls only over the list band, and only when there is something to scroll.
        if (maxScroll() > 0 && mouseY >= listTop && mouseY < listBottom) {
            // Each wheel notch moves by ITEM_H, which is one cost row.
            scroll -= scrollY * ITEM_H; // one item row per notch
            clampScroll();
            layoutLines();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape closes an open popup before the screen.
        if (key == InputConstants.KEY_ESCAPE && drop != null) {
            drop = null;
            return true;
        }
        // Escape empties the suggestions but keeps suggestFor and suggestText, so they stay closed
        // until the box or its text changes.
        if (key == InputConstants.KEY_ESCAPE && suggestFor != null && !suggestions.isEmpty()) {
            suggestions.clear();
            return true;
        }
        // Tab/Enter accept the top suggestion — but only while its id box is focused.
        if ((key == InputConstants.KEY_TAB || key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER)
                && suggestFor != null && !suggestions.isEmpty() && suggestFor.isFocused()) {
            acceptSuggestion(0);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the list without sending anything, so unsaved edits are dropped.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
