package com.melmelix.options.client;

import com.melmelix.options.BoolOpt;
import com.melmelix.options.ButtonOpt;
import com.melmelix.options.ChoiceOpt;
import com.melmelix.options.ColorOpt;
import com.melmelix.options.HeaderEntry;
import com.melmelix.options.IntOpt;
import com.melmelix.options.Opt;
import com.melmelix.options.OptionEntry;
import com.melmelix.options.OptionScope;
import com.melmelix.options.OptionSection;
import com.melmelix.options.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The options screen: a scrolling list of sections with one row per entry (label, tooltip and
 * value control), a search box that filters the list, and client and world reset actions that
 * each ask for confirmation.
 */
public class OptionsScreen extends Screen {

    private static final int TEXT = 0xFFFFFFFF;
    private static final int GREY = 0xFF8A8A8A;
    private static final int LINE = 0x55FFFFFF;
    private static final int SECTION_LINE = 0xCCFFFFFF; // rule between sections
    private static final int ROW_H = 24;
    private static final int SECTION_H = 28;
    /** Grouping header height; smaller than ROW_H. */
    private static final int HEADER_H = 20;

    /** Search box position and height. */
    private static final int SEARCH_Y = 24;
    private static final int SEARCH_H = 18;
    /** Colour of the matched part of a label. */
    private static final ChatFormatting MARK = ChatFormatting.YELLOW;

    /**
     * Scroll position shared for the whole session: once you scroll this mod's rows to
     * an option and back out, the return trip starts at that same spot.
     * Only scrolling the unfiltered list updates it; a result list never overwrites it.
     */
    private static double lastScroll = 0;

    private final Screen parent;
    private final List<Row> rows = new ArrayList<>();
    private final List<AbstractWidget> listWidgets = new ArrayList<>();

    private int listTop;
    private int listBottom;
    private int left;
    private int contentW;
    private int contentH;
    private double scroll;
    private boolean draggingBar;

    private EditBox search;
    private String query = "";
    /** The normalized needle: lowercase and trimmed, what we actually match with. */
    private String q = "";
    /** Scroll position stashed while a result list is on screen. */
    private double savedScroll;

    public OptionsScreen(Screen parent) {
        super(Component.translatable("gui.melmelix.options.title"));
        this.parent = parent;
        // Start where the user left off within this session; clamped later to the
        // actual contents.
        this.scroll = lastScroll;
    }

    @Override
    protected void init() {
        // The list viewport starts below the search box; the bottom leaves room for
        // the Done button.
        this.listTop = 50;
        this.listBottom = Math.max(listTop + 40, this.height - 36);
        this.contentW = Math.min(this.width - 40, 360);
        this.left = (this.width - contentW) / 2;

        this.search = new EditBox(this.font, left, SEARCH_Y, contentW, SEARCH_H,
                Component.translatable("option.melmelix.search.hint"));
        this.search.setMaxLength(48);
        this.search.setHint(Component.translatable("option.melmelix.search.hint").withStyle(ChatFormatting.DARK_GRAY));
        this.search.setValue(query);
        this.search.setResponder(this::onSearchChanged);
        addRenderableWidget(this.search);

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(this.width / 2 - 100, this.height - 28, 200, 20).build());
        rebuild();
    }

    // ---- building ----

    /** Rebuild the row list (and its widgets) from the registry. */
    private void rebuild() {
        // Widgets about to be removed must not keep focus; otherwise key input would keep going to
        // a widget no longer in the screen's children.
        if (getFocused() instanceof AbstractWidget fw && listWidgets.contains(fw)) setFocused(null);
        for (AbstractWidget w : listWidgets) removeWidget(w);
        rows.clear();
        listWidgets.clear();
        int y = 0;
        if (searching()) {
            y = buildResults();
        } else {
            for (OptionSection section : Options.sections()) {
                List<OptionEntry> entries = Options.entries(section);
                if (entries.isEmpty()) continue;
                y = place(new SectionRow(section), y);
                for (OptionEntry e : entries) {
                    Row row = makeRow(e);
                    if (row != null) y = place(row, y);
                }
            }
            // Resets are the last thing in the list, after every section, under
            // their own header. Client first, then the world reset.
            y = place(new ResetHeaderRow(), y);
            // Fixed order: false builds the client reset row, true the world reset row.
            for (boolean world : new boolean[] {false, true}) y = place(new ResetRow(world), y);
        }
        // Six pixels of padding below the last row so its bottom rule is not flush with the
        // viewport edge.
        this.contentH = y + 6;
        // Clamp before layout: the new content may be shorter than the old scroll position.
        clampScroll();
        layout();
    }

    private int place(Row row, int y) {
        // Offsets are cumulative content coordinates from zero; layout() subtracts scroll to get
        // screen positions.
        row.offset = y;
        rows.add(row);
        for (AbstractWidget w : row.widgets) {
            listWidgets.add(w);
            // addWidget registers input only, not rendering; rows draw their own widgets inside
            // the scissor clip, so they never draw outside the viewport.
            addWidget(w);
        }
        return y + row.height;
    }

    private boolean searching() {
        return !q.isEmpty();
    }

    private void onSearchChanged(String text) {
        boolean was = searching();
        query = text;
        q = text.trim().toLowerCase(Locale.ROOT);
        // The stash happens only on the empty-to-non-empty transition, so refining a query keeps
        // the original spot rather than the result-list scroll.
        if (!was && searching()) {
            savedScroll = scroll;
            scroll = 0; // results start at the top
        } else if (was && !searching()) {
            scroll = savedScroll; // back out to where you were
        }
        rebuild();
    }

    private boolean hit(String text) {
        // Substring match anywhere in the text, unlike wordHit; empty or null text never matches,
        // even with a non-empty needle.
        return text != null && !text.isEmpty() && text.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Index of the first hit of the needle at the start of a word, so it does not match
     * inside longer words. Returns -1 when there is none, or when lowercasing changed
     * the text's length (the index would not fit the original).
     */
    private int wordHit(String text) {
        if (text == null || q.isEmpty()) return -1;
        String lower = text.toLowerCase(Locale.ROOT);
        // Some characters change length when lowercased, so an index into the lowercase copy could
        // point at the wrong place in the original.
        if (lower.length() != text.length()) return -1;
        int at = lower.indexOf(q);
        while (at >= 0) {
            boolean left = at == 0 || !Character.isLetterOrDigit(lower.charAt(at - 1));
            if (left) return at;
            // Searching again from at + 1 finds overlapping later hits until one sits at a word
            // start.
            at = lower.indexOf(q, at + 1);
        }
        return -1;
    }

    /** A ~40-char window around the hit: descriptions are sentences, not something to show whole. */
    private static String snippet(String text, int at) {
        // The window begins 14 characters before the hit so a little leading context shows; for a
        // hit at 100 in a 200-char text, start is 86 and end 126.
        int start = Math.max(0, at - 14);
        int end = Math.min(text.length(), start + 40);
        // Near the end the window shifts left to keep 40 characters: a hit at 190 in a 200-char
        // text gives start 160, end 200.
        start = Math.max(0, Math.min(start, end - 40));
        // Ellipses mark only the sides that were actually cut.
        return (start > 0 ? "..." : "") + text.substring(start, end).trim() + (end < text.length() ? "..." : "");
    }

    private static String translated(String key) {
        // Missing keys yield an empty string rather than the raw key, so untranslated tooltips
        // never match a search.
        return I18n.exists(key) ? I18n.get(key) : "";
    }

    /**
     * File a matched entry: a name hit is a normal result row; a description-only
     * hit gets a windowed snippet and a taller row, and goes into the description list.
     */
    private void file(Row row, String name, String tooltip, int tooltipAt, List<Row> names, List<Row> tips) {
        // A name hit wins: a row is filed into one list only, never both.
        if (hit(name)) names.add(row);
        else if (tooltipAt >= 0) {
            row.snippet = snippet(tooltip, tooltipAt);
            // Ten extra pixels make room for the snippet line drawn at top + 23.
            row.height += 10;
            tips.add(row);
        }
    }

    /**
     * Flat result list: matching sections, then settings whose name matches, then
     * settings whose description has a word hit, under their own label.
     * @return the total content height
     */
    private int buildResults() {
        List<Row> sections = new ArrayList<>();
        List<Row> names = new ArrayList<>();
        List<Row> tips = new ArrayList<>();
        for (OptionSection section : Options.sections()) {
            List<OptionEntry> entries = Options.entries(section);
            if (entries.isEmpty()) continue;
            String sectionName = I18n.get(section.langKey());
            if (hit(sectionName)) sections.add(new SectionRow(section));
            for (OptionEntry e : entries) {
                if (e instanceof HeaderEntry) continue; // headers are layout, not settings
                String name = I18n.get(e.langKey());
                String tooltip = translated(e.tooltipKey());
                int tooltipAt = wordHit(tooltip);
                // Rows are built only for matches, so non-matching entries create no widgets.
                if (!hit(name) && tooltipAt < 0) continue;
                Row row = makeRow(e);
                if (row == null) continue;
                // A non-null sectionLabel is what switches renderName to the two-line result
                // layout.
                row.sectionLabel = sectionName; // label the result with its section
                file(row, name, tooltip, tooltipAt, names, tips);
            }
        }
        // The reset buttons are searchable too.
        String resetName = I18n.get("option.melmelix.section.reset");
        // A ResetHeaderRow here acts as a link back to the reset section, like SectionRow hits.
        if (hit(resetName)) sections.add(new ResetHeaderRow());
        for (boolean world : new boolean[] {false, true}) {
            ResetRow row = new ResetRow(world);
            row.sectionLabel = resetName;
            String tooltip = translated(row.key() + ".tooltip");
            file(row, I18n.get(row.key()), tooltip, wordHit(tooltip), names, tips);
        }
        // Sections first, then name hits, then description hits under their own label.
        int y = 0;
        // Sections are placed before name hits; description hits come last, after their label.
        for (List<Row> group : List.of(sections, names)) {
            for (Row row : group) y = place(row, y);
        }
        // The descriptions label appears only when at least one description hit exists.
        if (!tips.isEmpty()) {
            y = place(new LabelRow(Component.translatable("option.melmelix.search.descriptions")), y);
            for (Row row : tips) y = place(row, y);
        }
        return y;
    }

    // ---- helpers rows use ----

    /** A label with the first hit of the needle drawn in the MARK colour. */
    private MutableComponent mark(String text, ChatFormatting... style) {
        // With an empty needle nothing is marked; lower stays null and markAt gets -1.
        String lower = q.isEmpty() ? null : text.toLowerCase(Locale.ROOT);
        // Only index when the lowercase mapping kept the length (see wordHit)
        return markAt(text, lower != null && lower.length() == text.length() ? lower.indexOf(q) : -1, style);
    }

    private MutableComponent markAt(String text, int at, ChatFormatting... style) {
        // Also guards a hit that would run past the end of the text, such as after fit() cut the
        // string.
        if (at < 0 || at + q.length() > text.length()) return Component.literal(text).withStyle(style);
        return Component.literal(text.substring(0, at)).withStyle(style)
                .append(Component.literal(text.substring(at, at + q.length())).withStyle(style).withStyle(MARK))
                .append(Component.literal(text.substring(at + q.length())).withStyle(style));
    }

    /** Tooltip hit as a WORD: the needle must not be marked inside longer words. */
    private MutableComponent markTooltip(String text) {
        return markAt(text, wordHit(text), ChatFormatting.GRAY);
    }

    /** Truncate with an ellipsis to `room` pixels, so controls never run under adjacent text. */
    private String fit(String text, int room) {
        if (font.width(text) <= room) return text;
        // The ellipsis width is taken from the room first, so the result never exceeds room;
        // negative room clamps to zero.
        return font.plainSubstrByWidth(text, Math.max(0, room - font.width("..."))) + "...";
    }

    /** Leave the filtered list and scroll so the target section lands on screen. */
    private void jumpTo(Object section) {
        // setValue fires the responder, which rebuilds the unfiltered list and restores
        // savedScroll; the loop below then overrides that scroll.
        search.setValue(""); // clears query + list via the responder
        for (Row row : rows) {
            // A null section means the reset header is the target.
            boolean target = section == null
                    ? row instanceof ResetHeaderRow
                    : row instanceof SectionRow s && s.section == section;
            if (target) {
                // The row's content offset puts its top edge at the viewport top, subject to
                // clamping.
                scroll = row.offset;
                clampScroll();
                layout();
                return;
            }
        }
    }

    private Row makeRow(OptionEntry e) {
        if (e instanceof BoolOpt b) return new BoolRow(b);
        if (e instanceof ColorOpt c) return new ColorRow(c);
        if (e instanceof IntOpt i) return new IntRow(i);
        if (e instanceof ChoiceOpt c) return new ChoiceRow(c);
        if (e instanceof ButtonOpt b) return new ButtonRow(b);
        if (e instanceof HeaderEntry h) return new HeaderRow(h);
        return null;
    }

    /** max scroll */
    private int maxScroll() {
        // Zero when the content fits the viewport, which also disables the scrollbar and wheel
        // handling.
        return Math.max(0, contentH - (listBottom - listTop));
    }

    private void clampScroll() {
        this.scroll = Mth.clamp(scroll, 0, maxScroll());
        // Result-list scroll positions are transient; they never clobber the
        // remembered spot.
        if (!searching()) lastScroll = scroll;
    }

    /** Position every row's widgets for the current scroll offset; only the visible ones are shown. */
    private void layout() {
        for (Row row : rows) {
            // Scroll is truncated to whole pixels for positioning.
            int top = listTop + row.offset - (int) scroll;
            row.top = top;
            // Partly visible rows count as shown; the scissor clip trims their overflow.
            boolean shown = top + row.height > listTop && top < listBottom;
            row.layout(top);
            for (AbstractWidget w : row.widgets) w.visible = shown; // also culls input; the clip only culls drawing
            row.update();
        }
    }

    // ---- rendering ----

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xFF000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout runs every frame so values changed elsewhere and widget positions stay in step
        // before drawing.
        layout();
        // super.render draws only renderables, here the search box and Done button; list widgets
        // are drawn by rows inside the clip.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, this.title, this.width / 2, 12, TEXT);

        // Viewport edges as thin lines: crisp against the black, no bevel band.
        g.fill(left, listTop - 5, left + contentW, listTop - 4, SECTION_LINE);
        g.fill(left, listBottom + 1, left + contentW, listBottom + 2, SECTION_LINE);

        if (searching() && rows.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("option.melmelix.search.none"),
                    this.width / 2, listTop + 10, GREY);
        }

        // Clip the list to the viewport. enableScissor takes absolute screen
        // coordinates (x1, y1, x2, y2).
        g.enableScissor(0, listTop, this.width, listBottom);
        Row hovered = null;
        boolean inList = mouseY >= listTop && mouseY < listBottom && mouseX >= left && mouseX < left + contentW;
        for (Row row : rows) {
            // Rows entirely outside the viewport draw nothing.
            if (row.top + row.height <= listTop || row.top >= listBottom) continue;
            row.render(g, mouseX, mouseY, partialTick);
            // Hover needs the pointer inside the viewport and content width, so rows clipped out
            // never show tooltips.
            if (inList && mouseY >= row.top && mouseY < row.top + row.height) hovered = row;
        }
        g.disableScissor();

        renderScrollbar(g);

        // The tooltip is drawn after disableScissor so it is not clipped to the list.
        if (hovered != null) {
            List<FormattedCharSequence> tip = hovered.tooltip();
            if (tip != null && !tip.isEmpty()) g.renderTooltip(this.font, tip, mouseX, mouseY);
        }
    }

    /** x of the slim scrollbar, just right of the rows. */
    private int barX() {
        return left + contentW + 6;
    }

    private void renderScrollbar(GuiGraphics g) {
        int max = maxScroll();
        if (max <= 0) return;
        int x = barX();
        int viewH = listBottom - listTop;
        int thumbH = thumbH();
        // The thumb moves in proportion to scroll: with viewH 200, thumbH 50 and scroll at half of
        // max, the thumb sits 75 px below listTop.
        int thumbY = listTop + (int) ((viewH - thumbH) * (scroll / max));
        g.fill(x, listTop, x + 3, listBottom, 0x33FFFFFF);
        g.fill(x, thumbY, x + 3, thumbY + thumbH, draggingBar ? TEXT : 0xFFC6C6C6);
    }

    private int thumbH() {
        int viewH = listBottom - listTop;
        // Thumb size matches the visible fraction: viewH 200 over contentH 800 gives 50, floored
        // at 16 and capped at viewH; Math.max avoids division by zero.
        return Mth.clamp(viewH * viewH / Math.max(1, contentH), 16, viewH);
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        layout(); // current row positions before hit-testing
        // The hit area is two pixels wider on each side of the three-pixel bar, making it easier
        // to grab.
        if (button == 0 && maxScroll() > 0 && mouseX >= barX() - 2 && mouseX < barX() + 5
                && mouseY >= listTop && mouseY < listBottom) {
            draggingBar = true;
            // Dragging the bar takes focus away from any box, which commits a focused number
            // field.
            setFocused(null);
            return true;
        }
        // List widgets outside the viewport must not receive clicks.
        boolean inList = mouseY >= listTop && mouseY < listBottom;
        for (GuiEventListener l : children()) {
            // Clicks above or below the viewport skip list widgets, which may still be visible
            // while partly scrolled out.
            if (!inList && l instanceof AbstractWidget w && listWidgets.contains(w)) continue;
            if (l.mouseClicked(mouseX, mouseY, button)) {
                setFocused(l);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        // A click on empty space drops focus, committing any number box being edited.
        setFocused(null);
        // Section rows in result lists act as links back to their section.
        if (button == 0 && searching() && inList && mouseX >= left && mouseX < left + contentW) {
            for (Row row : rows) {
                if (mouseY >= row.top && mouseY < row.top + row.height) {
                    if (row instanceof SectionRow s) {
                        jumpTo(s.section);
                        return true;
                    }
                    if (row instanceof ResetHeaderRow) {
                        jumpTo(null);
                        return true;
                    }
                    // Only the row under the pointer is tested; the first matching row ends the
                    // search.
                    break; // other rows are not links
                }
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape clears a non-empty search before it closes the screen.
        if (keyCode == 256 && !query.isEmpty()) {
            search.setValue(""); // the responder clears the query and rebuilds the list
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Search is always live: typing with focus on a button or row (say, right
        // after opening the screen) funnels into the box instead of being eaten.
        if (search != null && !(getFocused() instanceof EditBox) && !Character.isISOControl(codePoint)) {
            setFocused(search);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingBar) {
            int viewH = listBottom - listTop;
            int room = viewH - thumbH();
            if (room > 0) {
                // Pointer movement maps to scroll by the ratio of content travel to thumb travel;
                // with maxScroll 600 and room 150, dragging 10 px scrolls 40.
                scroll += dragY * maxScroll() / room;
                clampScroll();
                layout();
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
        if (maxScroll() > 0) {
            // Each wheel notch moves 18 pixels; positive scrollY scrolls up.
            this.scroll -= scrollY * 18;
            clampScroll();
            layout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the game keeps running behind the options screen
    }

    @Override
    public void onClose() {
        // Drop focus while this screen is still current, so a focused number box
        // commits its value.
        setFocused(null);
        // The screen change is skipped when another screen has already replaced this one.
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(parent);
    }

    // ---- rows ----

    /** Why entry `e` is uneditable right now, or null. `current` is the effective value we show. */
    private static Component blocked(OptionEntry e, Object current) {
        // Scope checks come first, so a world option outside a world reports no world rather than
        // a lock.
        if (e.scope == OptionScope.WORLD) { // world options need a world and edit rights
            if (!OptionsClient.inWorld()) return Component.translatable("option.melmelix.no_world");
            if (!OptionsClient.mayEdit()) return Component.translatable("option.melmelix.operator_only");
        }
        if (e instanceof Opt<?> opt) {
            // The lock test uses the effective value shown, not a proposed new value.
            if (lockedNow(opt, current)) return Component.translatable(opt.lockedKey());
            if (e.scope == OptionScope.WORLD && OptionsClient.pending(opt))
                return Component.translatable("option.melmelix.pending");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean lockedNow(Opt<T> opt, Object current) {
        // The cast is unchecked; current must be of the option's value type, or null for button
        // rows.
        return opt.locked((T) current);
    }

    /** Apply a change: confirm first if the option wants it, then route and write. */
    private <T> void change(Opt<T> opt, T next) {
        T current = opt.get();
        // Unchanged or null values are dropped so no request or confirmation is issued.
        if (next == null || next.equals(current)) return;
        // Rechecked at change time because state may have changed since the row last updated.
        if (!opt.valid(next) || blocked(opt, current) != null) return;
        if (opt.needsConfirmation(next)) {
            // The confirm callback returns to this screen whether accepted or cancelled.
            Screen back = this;
            minecraft.setScreen(new ConfirmScreen(result -> {
                // Only client-scoped options write locally; world options go out as a request
                // flagged with whether the user confirmed.
                if (result) commit(opt, next, true);
                minecraft.setScreen(back);
            }, Component.translatable(opt.confirmTitleKey()).withStyle(ChatFormatting.GOLD),
                    Component.translatable(opt.confirmMessageKey())));
        } else commit(opt, next, false);
    }

    private static <T> void commit(Opt<T> opt, T value, boolean confirmed) {
        if (opt.scope == OptionScope.CLIENT) OptionsClient.setLocal(opt, value);
        else OptionsClient.request(opt, value, confirmed);
    }

    /** One row of the list: its height, its widgets and its offset within the content. */
    private abstract class Row {
        int height;
        final List<AbstractWidget> widgets = new ArrayList<>();
        int offset;
        /** On-screen top edge this frame (set by layout()); draw positions derive from it. */
        int top;
        /** Result-list rows show their parent section's name under the matched setting. */
        String sectionLabel;
        /** A description excerpt (description hits), drawn under the name. */
        String snippet;

        Row(int height) {
            this.height = height;
        }

        /** Draws the name; result rows carry their section label (and snippet) under it. */
        void renderName(GuiGraphics g, String name, int room, int color) {
            if (sectionLabel == null) {
                g.drawString(font, mark(fit(name, room)), left + 4, top + (height - 8) / 2, color);
            } else {
                g.drawString(font, mark(fit(name, room)), left + 4, top + 3, color);
                g.drawString(font, mark(fit(sectionLabel, room)), left + 4, top + 13, GREY);
                if (snippet != null) {
                    String cut = fit(snippet, contentW - 8); // full row width
                    g.drawString(font, markAt(cut, wordHit(cut)), left + 4, top + 23, GREY);
                }
            }
        }

        /** Place this row's widgets for the given top edge. */
        void layout(int top) {}

        /** Sync dynamic state (current value, active state) from the config. */
        void update() {}

        /** Draws the row. */
        abstract void render(GuiGraphics g, int mouseX, int mouseY, float partialTick);

        /** Tooltip lines, or null. */
        List<FormattedCharSequence> tooltip() {
            return null;
        }

        /** Render the row's widgets; called from render() to draw controls over the row. */
        void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            for (AbstractWidget w : widgets) w.render(g, mouseX, mouseY, partialTick);
        }
    }

    /** Section title in bold with a rule below it. */
    private final class SectionRow extends Row {
        private final OptionSection section;

        SectionRow(OptionSection section) {
            super(SECTION_H);
            this.section = section;
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The title sits 14 px above the row bottom, leaving room for the rule at height - 2.
            int y = top + height - 14;
            // Room subtracts the show hint and op tag widths so neither overlaps the title.
            int room = contentW - (searching() ? showHintW() : 0) - (section.opOnly ? opTagW() : 0);
            Component name = mark(fit(I18n.get(section.langKey()), room), ChatFormatting.BOLD);
            g.drawString(font, name, left, y, TEXT);
            if (section.opOnly) {
                g.drawString(font, Component.translatable("option.melmelix.section.op_tag"),
                        left + font.width(name) + 6, y, GREY);
            }
            if (searching()) renderShowHint(g, this, mouseX, mouseY);
            g.fill(left, top + height - 2, left + contentW, top + height - 1, SECTION_LINE);
        }

        private int opTagW() {
            return font.width(Component.translatable("option.melmelix.section.op_tag")) + 6;
        }

        @Override
        List<FormattedCharSequence> tooltip() {
            String key = section.langKey() + ".tooltip";
            // Tooltips wrap at 220 px; sections without a tooltip translation show none.
            return I18n.exists(key) ? font.split(mark(I18n.get(key)), 220) : null;
        }
    }

    /** Width reserved for the "show" hint on section rows in a result list. */
    private int showHintW() {
        return font.width(Component.translatable("option.melmelix.search.show")) + 8;
    }

    /** Draws the "show" hint at the right of a section row in a result list, brighter when hovered. */
    private void renderShowHint(GuiGraphics g, Row row, int mouseX, int mouseY) {
        Component hint = Component.translatable("option.melmelix.search.show");
        boolean hover = mouseX >= left && mouseX < left + contentW
                && mouseY >= row.top && mouseY < row.top + row.height
                && mouseY >= listTop && mouseY < listBottom;
        g.drawString(font, hint, left + contentW - font.width(hint), row.top + row.height - 14,
                hover ? TEXT : GREY);
    }

    /** Grouping header: a quiet underlined heading. */
    private final class HeaderRow extends Row {
        private final HeaderEntry entry;

        HeaderRow(HeaderEntry entry) {
            super(HEADER_H);
            this.entry = entry;
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            g.drawString(font, Component.translatable(entry.langKey()).withStyle(ChatFormatting.UNDERLINE),
                    left + 4, top + 7, GREY);
            g.fill(left, top + height - 1, left + contentW, top + height, LINE);
        }
    }

    /** Search-result group label (no rule: it sits right over the previous group). */
    private final class LabelRow extends Row {
        private final Component text;

        LabelRow(Component text) {
            super(HEADER_H);
            this.text = text;
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            g.drawString(font, text, left + 4, top + 8, GREY);
        }
    }

    /** Header of the reset section, which follows every other section. */
    private final class ResetHeaderRow extends Row {
        ResetHeaderRow() {
            super(SECTION_H);
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int y = top + height - 14;
            int room = contentW - (searching() ? showHintW() : 0);
            g.drawString(font, mark(fit(I18n.get("option.melmelix.section.reset"), room), ChatFormatting.BOLD),
                    left, y, TEXT);
            if (searching()) renderShowHint(g, this, mouseX, mouseY);
            g.fill(left, top + height - 2, left + contentW, top + height - 1, SECTION_LINE);
        }
    }

    /** A reset action: label on the left, one button that asks for confirmation. */
    private final class ResetRow extends Row {
        private final boolean world;
        private final Button button;

        ResetRow(boolean world) {
            super(ROW_H);
            this.world = world;
            this.button = Button.builder(Component.translatable("option.melmelix.reset.button"),
                    b -> confirm()).bounds(0, 0, 90, 20).build();
            widgets.add(button);
        }

        private String key() {
            return world ? "option.melmelix.reset_world" : "option.melmelix.reset_client";
        }

        /** World reset needs a world and edit rights; client reset is always allowed. */
        private Component blockedReason() {
            if (!world) return null;
            if (!OptionsClient.inWorld()) return Component.translatable("option.melmelix.no_world");
            return OptionsClient.mayEdit() ? null : Component.translatable("option.melmelix.operator_only");
        }

        private void confirm() {
            if (blockedReason() != null) return;
            Screen back = OptionsScreen.this;
            minecraft.setScreen(new ConfirmScreen(result -> {
                if (result) {
                    if (world) OptionsClient.requestResetWorld();
                    else OptionsClient.resetClient();
                }
                minecraft.setScreen(back);
            }, Component.translatable(key() + ".confirm.title").withStyle(ChatFormatting.GOLD),
                    Component.translatable(key() + ".confirm.message")));
        }

        @Override
        void layout(int top) {
            button.setX(left + contentW - 92);
            button.setY(top + 2);
        }

        @Override
        void update() {
            button.active = blockedReason() == null;
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Room stops eight pixels short of the button so the label never runs under it.
            renderName(g, I18n.get(key()), button.getX() - left - 8, blockedReason() == null ? TEXT : GREY);
            renderWidgets(g, mouseX, mouseY, partialTick);
            g.fill(left, top + height - 1, left + contentW, top + height, LINE);
        }

        @Override
        List<FormattedCharSequence> tooltip() {
            List<FormattedCharSequence> lines = new ArrayList<>(font.split(
                    markTooltip(translated(key() + ".tooltip")), 240));
            Component why = blockedReason();
            if (why != null) lines.addAll(font.split(why.copy().withStyle(ChatFormatting.RED), 240));
            return lines;
        }
    }

    /** Common shape for label + control rows: name left, control right, shared info footer. */
    private abstract class EntryRow extends Row {
        final OptionEntry entry;
        /** Width of the control, for right-alignment in the row. */
        final int controlW;

        EntryRow(OptionEntry entry, int controlW) {
            super(ROW_H);
            this.entry = entry;
            this.controlW = controlW;
        }

        int controlX() {
            return left + contentW - controlW - 2;
        }

        abstract Object current();

        Component blockedReason() {
            return OptionsScreen.blocked(entry, current());
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean usable = blockedReason() == null;
            renderName(g, I18n.get(entry.langKey()),
                    (controlX() - left - 8) - extraTextW(), usable ? TEXT : GREY);
            renderExtra(g);
            renderWidgets(g, mouseX, mouseY, partialTick);
            g.fill(left, top + height - 1, left + contentW, top + height, LINE);
        }

        /** Reserve this much width left of the control for renderExtra. */
        int extraTextW() {
            return 0;
        }

        /** Paint extra text just left of the control (hex value, etc), before the widgets are drawn. */
        void renderExtra(GuiGraphics g) {}

        @Override
        List<FormattedCharSequence> tooltip() {
            List<FormattedCharSequence> lines = new ArrayList<>();
            lines.addAll(font.split(mark(I18n.get(entry.langKey()), ChatFormatting.WHITE), 240));
            if (I18n.exists(entry.tooltipKey())) {
                lines.addAll(font.split(markTooltip(I18n.get(entry.tooltipKey())), 240));
            }
            addInfo(lines);
            Component why = blockedReason();
            if (why != null) lines.addAll(font.split(why.copy().withStyle(ChatFormatting.RED), 240));
            return lines;
        }

        /** Type-specific footer lines (range, default, ...). */
        void addInfo(List<FormattedCharSequence> lines) {}
    }

    private final class BoolRow extends EntryRow {
        private final BoolOpt opt;
        private final Button button;

        BoolRow(BoolOpt opt) {
            super(opt, 60);
            this.opt = opt;
            this.button = Button.builder(CommonComponents.OPTION_OFF,
                    b -> change(opt, !opt.get())).bounds(0, 0, controlW, 20).build();
            widgets.add(button);
        }

        @Override
        Object current() {
            return opt.get();
        }

        @Override
        void layout(int top) {
            button.setX(controlX());
            button.setY(top + 2);
        }

        @Override
        void update() {
            boolean waiting = opt.scope == OptionScope.WORLD && OptionsClient.pending(opt);
            // While a world change is pending the button shows "..." rather than a possibly stale
            // value.
            button.setMessage(waiting ? Component.literal("...")
                    : (opt.get() ? CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN)
                            : CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.RED)));
            button.active = blockedReason() == null;
        }
    }

    private final class ChoiceRow extends EntryRow {
        private final ChoiceOpt opt;
        private final Button button;

        ChoiceRow(ChoiceOpt opt) {
            super(opt, 70);
            this.opt = opt;
            this.button = Button.builder(Component.empty(),
                    b -> change(opt, opt.next(opt.get()))).bounds(0, 0, controlW, 20).build();
            widgets.add(button);
        }

        @Override
        Object current() {
            return opt.get();
        }

        @Override
        void layout(int top) {
            button.setX(controlX());
            button.setY(top + 2);
        }

        @Override
        void update() {
            boolean waiting = opt.scope == OptionScope.WORLD && OptionsClient.pending(opt);
            button.setMessage(waiting ? Component.literal("...") : Component.translatable(opt.choiceKey(opt.get())));
            button.active = blockedReason() == null;
        }
    }

    /** Integer entry edited in a text box. */
    private final class IntRow extends EntryRow {
        private final IntOpt opt;
        private final NumberBox box;
        /** The config value the box is displaying (skip re-seeding an active box). */
        private Integer shown;

        IntRow(IntOpt opt) {
            super(opt, 64);
            this.opt = opt;
            this.box = new NumberBox(this);
            // Eleven characters fit a minus sign and ten digits, the widest int.
            box.setMaxLength(11); // sign + 10 digits
            // The filter allows an empty or lone minus so editing can pass through those states;
            // fromText decides validity.
            box.setFilter(s -> s.matches("-?\\d*")); // optional minus sign, then digits
            // Red text flags input fromText rejects; the filter alone lets through values it
            // cannot parse.
            box.setResponder(s -> box.setTextColor(opt.fromText(s) != null ? 0xFFFFFF : 0xFF5555));
            widgets.add(box);
        }

        @Override
        Object current() {
            return opt.get();
        }

        @Override
        void layout(int top) {
            box.setX(controlX() + 1);
            box.setY(top + 3);
        }

        @Override
        void update() {
            Integer v = opt.get();
            boolean usable = blockedReason() == null;
            box.setEditable(usable);
            // A focused box is never re-seeded, so typing is not overwritten by config refreshes.
            if (!box.isFocused() && !v.equals(shown)) {
                shown = v;
                box.setValue(String.valueOf(v));
            }
        }

        /** Commit the box: valid text becomes the value; anything else reverts. */
        void commit() {
            Integer v = opt.fromText(box.getValue());
            if (v == null) { // invalid input reverts to the last committed value
                // Clearing shown forces the next update() to re-seed the box with the current
                // value.
                shown = null;
                return;
            }
            if (!v.equals(opt.get())) change(opt, v);
            // Cleared even on success so the box shows what the config actually holds after
            // routing, which may differ.
            shown = null;
        }

        @Override
        void addInfo(List<FormattedCharSequence> lines) {
            lines.add(Component.translatable("option.melmelix.range", opt.min, opt.max)
                    .withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        }
    }

    /** Number field that commits when it loses focus or Enter is pressed (not on every keystroke). */
    private final class NumberBox extends EditBox {
        private final IntRow row;

        NumberBox(IntRow row) {
            super(OptionsScreen.this.font, 0, 0, 62, 18, Component.translatable(row.entry.langKey()));
            this.row = row;
        }

        @Override
        public void setFocused(boolean focused) {
            boolean was = isFocused();
            super.setFocused(focused);
            // Commit on focus loss, but only while this screen is current: during
            // teardown the box is also unfocused when its widget is removed.
            if (was && !focused && minecraft != null && minecraft.screen == OptionsScreen.this) row.commit();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // 257 and 335 are the GLFW codes for Enter and keypad Enter.
            if (isFocused() && (keyCode == 257 || keyCode == 335)) { // enter / keypad enter
                row.commit();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
    }

    private final class ColorRow extends EntryRow {
        private final ColorOpt opt;
        private final Button button;

        ColorRow(ColorOpt opt) {
            super(opt, 40);
            this.opt = opt;
            this.button = Button.builder(Component.empty(),
                    b -> minecraft.setScreen(new ColorPickerScreen(OptionsScreen.this,
                            Component.translatable(opt.langKey()), opt.get(), opt.defaultValue,
                            (rgb) -> change(opt, rgb)))).bounds(0, 0, controlW, 20).build();
            widgets.add(button);
        }

        @Override
        Object current() {
            return opt.get();
        }

        @Override
        void layout(int top) {
            button.setX(controlX());
            button.setY(top + 2);
        }

        @Override
        void update() {
            button.active = blockedReason() == null;
        }

        @Override
        int extraTextW() {
            return font.width("#000000") + 6;
        }

        @Override
        void renderExtra(GuiGraphics g) {
            String hex = ColorOpt.hex(opt.get());
            g.drawString(font, hex, controlX() - font.width(hex) - 6, top + (height - 8) / 2, GREY);
        }

        @Override
        void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            super.renderWidgets(g, mouseX, mouseY, partialTick);
            int x = button.getX() + 5;
            int y = button.getY() + 4;
            int w = button.getWidth() - 10;
            int h = button.getHeight() - 8;
            // A one-pixel black frame is drawn beneath the swatch so very dark colours stay
            // visible against the button.
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000); // border so black colors show
            int rgb = opt.get();
            // Inactive buttons show the colour at a third of its brightness; the alpha byte is
            // forced opaque.
            g.fill(x, y, x + w, y + h, 0xFF000000 | (button.active ? rgb : darken(rgb)));
        }

        @Override
        void addInfo(List<FormattedCharSequence> lines) {
            lines.add(Component.translatable("option.melmelix.default", ColorOpt.hex(opt.defaultValue))
                    .withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        }
    }

    private static int darken(int rgb) {
        // Each channel is divided by three on its own, so no channel carries into another.
        int r = ((rgb >> 16) & 0xFF) / 3;
        int gr = ((rgb >> 8) & 0xFF) / 3;
        int b = (rgb & 0xFF) / 3;
        return (r << 16) | (gr << 8) | b;
    }

    private final class ButtonRow extends EntryRow {
        private final ButtonOpt opt;
        private final Button button;

        ButtonRow(ButtonOpt opt) {
            super(opt, 90);
            this.opt = opt;
            // Fall back to a generic label when the button key has no translation.
            Component label = I18n.exists(opt.buttonKey())
                    ? Component.translatable(opt.buttonKey()) : Component.translatable("option.melmelix.open");
            this.button = Button.builder(label,
                    b -> {
                        Function<Screen, Screen> factory = OptionsClient.buttonScreen(opt);
                        if (factory != null) {
                            Screen next = factory.apply(OptionsScreen.this);
                            // A factory may decline by returning null, leaving this screen open.
                            if (next != null) minecraft.setScreen(next);
                        }
                    }).bounds(0, 0, controlW, 20).build();
            widgets.add(button);
        }

        @Override
        Object current() {
            return null; // buttons have no value
        }

        @Override
        Component blockedReason() {
            // Buttons have no value, so null is passed as current to the lock check.
            Component why = OptionsScreen.blocked(opt, null);
            // Without a registered screen factory the button has nothing to open.
            if (why == null && OptionsClient.buttonScreen(opt) == null)
                return Component.translatable("option.melmelix.unavailable");
            return why;
        }

        @Override
        void layout(int top) {
            button.setX(controlX());
            button.setY(top + 2);
        }

        @Override
        void update() {
            button.active = blockedReason() == null;
        }
    }
}
