package com.melmelix.client;

import com.melmelix.lostintime.client.StoryHoldClient;
import com.melmelix.network.DialogueChoicePayload;
import com.melmelix.network.DialoguePayload;
import com.melmelix.network.DialogueSkipPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** The in-world dialogue screen — a dark panel at the bottom of the screen with the speaker's name and the line. Text types out; a click (or a held skip) finishes it, a click again continues. With options, they're buttons; without, a click just continues.
 *
 *  The text and the option buttons scroll independently within the box. */
public class DialogueScreen extends Screen {

    private static final int WIDTH = 300; // box width (px)
    private final DialoguePayload dialogue;

    public DialogueScreen(DialoguePayload dialogue) {
        super(dialogue.speaker());
        this.dialogue = dialogue;
    }

    /** Open this on the client (from a DialoguePayload). */
    public static void open(DialoguePayload payload) {
        Minecraft.getInstance().setScreen(new DialogueScreen(payload));
    }

    /** Open a named screen (a book, a newspaper, the Bifrost screen, a casino how-to) or close the current one; unknown names do nothing. */
    public static void openNamed(String screen) {
        Minecraft mc = Minecraft.getInstance();
        if (screen.startsWith("tonsberg_book:")) { // tonsberg_book:a:b:c — padded so a short tail still parses; the three parts fill the pages' arguments
            // The padding means a short tail still yields three parts. For example,
            // "tonsberg_book:a" becomes "a:?:?:?", giving a, ?, ?. Any extra parts are ignored.
            String[] at = (screen.substring("tonsberg_book:".length()) + ":?:?:?").split(":");
            java.util.List<Component> pages = new java.util.ArrayList<>();
            for (int i = 1; i <= 6; i++) pages.add(Component.translatable("book.melmelix.tonsberg." + i, at[0], at[1], at[2])); // at[0]/at[1]/at[2] fill %1$s %2$s %3$s
            mc.setScreen(new net.minecraft.client.gui.screens.inventory.BookViewScreen(new net.minecraft.client.gui.screens.inventory.BookViewScreen.BookAccess(pages)));
            return;
        }
        // Checked before the switch because these names carry a variable suffix.
        if (screen.startsWith("casino_howto:")) { com.melmelix.knowhere.casino.table.client.HowToPlayScreen.openNamed(screen); return; } // casino_howto:<id> — the how-to screen reads the key itself
        switch (screen) {
            case "daily_bugle" -> NewspaperScreen.open();
            case "daily_bugle_iron" -> NewspaperScreen.open("iron");
            case "daily_bugle_raid" -> NewspaperScreen.open("raid");
            case "bifrost" -> mc.setScreen(new BifrostScreen());
            case "svartalfheim_book" -> mc.setScreen(new BookViewScreen(new BookViewScreen.BookAccess(java.util.List.of(
                    Component.translatable("book.melmelix.chambers.1"),
                    Component.translatable("book.melmelix.chambers.2"),
                    Component.translatable("book.melmelix.chambers.3"),
                    Component.translatable("book.melmelix.chambers.4"),
                    Component.translatable("book.melmelix.chambers.5")))));
            // Unmatched names fall through the switch and leave the current screen as it is.
            case "close" -> mc.setScreen(null);
        }
    }

    private int age;               // ticks since opening
    private boolean revealed;      // whole line shown
    private int sneakHeld;         // ticks the skip has been held
    private static final int HOLD_NEXT = 6; // ticks of held skip to dismiss a finished line without options
    private static final int MAX_ROWS = 4; // option rows shown at once; more scroll
    private static final int MAX_TEXT_LINES = 6; // text lines shown at once; more scroll
    private static final int ROW = 22; // option row height (px)

    private final List<Button> optionButtons = new java.util.ArrayList<>();
    private int visRows;      // option rows showing
    private int textLines;    // text lines showing
    private double optScroll; // option-list scroll offset (px), independent
    private double textScroll;// text scroll offset (px), independent
    private int dragging;     // 0 none · 1 options bar · 2 text bar (held until release)
    private double dragGrab;  // the point in the thumb you grabbed it (so it doesn't jump)
    private long optActiveAt  = -100_000, textActiveAt = -100_000; // last time each list scrolled (keeps its bar shown ~1s, then fades)
    private boolean textFollow = true; // the text follows the crawl as it types; a manual scroll / drag takes it over

    /** Lay the box out to fit this screen: the text and the options, each capped, and shrunk when the screen is too short —
     *  options first (down to 2 rows), then the text (down to 2 lines), then the options down to a single row. */
    private void layout() {
        // The order of the shrinking loops sets the priority: options give way first, but never
        // below 2 rows while there are at least 2.
        int n = dialogue.options().size();
        int lines = lines().size();
        int rows = Math.min(n, MAX_ROWS);
        int text = Math.min(lines, MAX_TEXT_LINES);
        // Height budget for the rows and text lines, never below 40 px. For example, a 200 px
        // screen gives 126. With 5 options and 8 lines, 4 rows and 6 lines need 88+60 = 148, so
        // the first loop drops the rows to 2 (44+60 = 104).
        int room = Math.max(40, this.height - 74); // the box's height budget
        while (rows * 22 + text * 10 > room && rows > Math.min(n, 2)) rows--;
        while (rows * 22 + text * 10 > room && text > Math.min(lines, 2)) text--;
        while (rows * 22 + text * 10 > room && rows > Math.min(n, 1)) rows--; // last resort: a single option row
        visRows = rows;
        textLines = text;
        // Existing offsets are clamped again because a resize can shrink the maximum scroll below
        // them.
        optScroll = clamp(optScroll, optMax());
        textScroll = clamp(textScroll, textMax());
    }

    /** v kept within [0, max]. */
    private static double clamp(double v, double max) { return Math.max(0, Math.min(max, v)); }

    /**
     * The box is anchored to the bottom: 70 px below the options covers the 22 px header, the 10
     * px gap and the bottom margin. The box therefore grows upward as rows or lines are added.
     */
    private int top() { return this.height - 70 - optionsHeight() - textHeight(); }

    private java.util.List<net.minecraft.util.FormattedCharSequence> lines() {
        return this.font.split(this.dialogue.line(), WIDTH - 20);
    }

    /** The text region's pixel height (10px per wrapped line). */
    private int textHeight() { return textLines * 10; }

    /** The option region's pixel height. */
    private int optionsHeight() { return visRows * 22; }

    /** The option region's screen y — just after the text region, with a little breathing room. */
    private int optTop() { return top() + 22 + textHeight() + 6; }

    /** The option list's largest scroll (0 when it all fits). */
    private int optMax() { return Math.max(0, (dialogue.options().size() - visRows) * 22); }

    /** The text's largest scroll (0 when it fits). */
    private int textMax() { return Math.max(0, (lines().size() - textLines) * 10); }

    /** A wider option row when the list doesn't scroll; narrower while its bar shows, leaving the thumb clear. */
    private int optWidth() { return optMax() > 0 ? WIDTH - 30 : WIDTH - 20; }

    @Override
    protected void init() {
        layout();
        int left = (this.width - WIDTH) / 2;
        // a small X at the box's top-right
        this.addRenderableWidget(Button.builder(Component.literal("x"), b -> onClose())
                .bounds(left + WIDTH - 16, top() + 4, 12, 12)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.melmelix.close")))
                .build());
        // one button per choice, repositioned each frame to scroll
        int y = optTop();
        java.util.List<Component> options = dialogue.options();
        // init() runs again on every resize. Clearing the list keeps earlier buttons out of
        // optionButtons, and resetting lastFocused lets the next frame scroll a focused row into
        // view.
        optionButtons.clear();
        lastFocused = null;
        for (int i = 0; i < options.size(); i++) {
            final int option = i;
            Button b = Button.builder(options.get(i), (x) -> choose(option))
                    .bounds(left + 10, y + i * 22, optWidth(), 20).build();
            optionButtons.add(b);
            // Adding the buttons as widgets only keeps them clickable and focusable without
            // super.render() drawing them unclipped.
            addWidget(b); // not a renderable — render() draws the options itself, clipped to their region
        }
        place();
    }

    /** Move the option buttons to the current scroll and width. */
    private void place() {
        int left = (this.width - WIDTH) / 2;
        int y0 = optTop() - (int) Math.round(optScroll);
        int w = optWidth();
        for (int i = 0; i < optionButtons.size(); i++) {
            Button b = optionButtons.get(i);
            b.setX(left + 10);
            b.setY(y0 + i * 22);
            b.setWidth(w);
        }
    }

    /** Scroll the option list just enough to bring row i into the region, and mark the list as just scrolled. */
    private void ensureVisible(int i) {
        // The viewport height minus the 2 px gap under the last row. Each button is 20 px tall
        // within its 22 px row.
        int view = visRows * 22 - 2;
        if (i * 22 < optScroll) optScroll = i * 22;
        else if (i * 22 + 20 > optScroll + view) optScroll = i * 22 + 20 - view;
        optScroll = clamp(optScroll, optMax());
        optActiveAt = net.minecraft.Util.getMillis();
    }

    private void choose(int option) {
        PacketDistributor.sendToServer(new DialogueChoicePayload(dialogue.entityId(), option));
        onClose();
    }

    @Override
    public void tick() {
        age++;
        // A closeAfter of zero or less never auto-closes.
        if (dialogue.closeAfter() > 0 && age >= dialogue.closeAfter()) { onClose(); return; } // auto-close after its set time
        // a held skip on a skippable line reveals it whole; on a line without options, holding it long enough asks the server to dismiss it
        boolean fastForwarding = !dialogue.unskippable() && CutsceneSkipClient.fastForwarding();
        if (fastForwarding) {
            revealed = true;
            // The hold only counts toward dismissal when there are no options, and it restarts
            // from zero whenever the skip is released.
            if (dialogue.options().isEmpty() && ++sneakHeld >= HOLD_NEXT) {
                PacketDistributor.sendToServer(new DialogueSkipPayload(dialogue.entityId()));
                onClose();
            }
        } else {
            // Releasing the skip resets the count, so a dismissal needs HOLD_NEXT consecutive
            // ticks.
            sneakHeld = 0;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // no dim — the game shows through around the dialogue box
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int left = (this.width - WIDTH) / 2;
        int top = top();
        // one dark backdrop spanning the whole box, with a themed outline (the trim)
        int bottom = top + 22 + textHeight() + 10 + optionsHeight();
        g.fill(left, top, left + WIDTH, bottom, 0xD0100C14);
        g.renderOutline(left, top, WIDTH, bottom - top, 0xFF000000 | DialogueColours.trim(0xB8892E));

        g.drawString(this.font, this.dialogue.speaker(), left + 10, top + 8, 0xFF000000 | DialogueColours.name(0xE8C468));

        int textColour = 0xFF000000 | DialogueColours.text(0xEDE6DA);
        int trim = DialogueColours.trim(0xB8892E);
        // At 3 characters per tick, a 90-character line types out in 30 ticks. partial smooths the
        // crawl between ticks.
        int shown = revealed ? Integer.MAX_VALUE : (int) ((this.age + partial) * 3); // ~3 letters per tick
        List<String> strs = lineStrings();
        // the text panel scrolls independently and follows the crawl while it types
        int textTop = top + 22;
        if (textFollow && !revealed && textMax() > 0) {
            // The crawl counts characters across the lines. The first line whose running total
            // exceeds the shown count is the one being typed, and the last line is used once
            // everything is shown.
            int typed = strs.size() - 1; // the line the crawl is on
            int old = 0;
            for (int i = 0; i < strs.size(); i++) {
                old += strs.get(i).length();
                if (shown < old) { typed = i; break; }
            }
            // Scrolls just far enough for that line's bottom to show. For example, line 7 with a
            // 60 px view gives (7+1)*10-60 = 20. Max() means the view never moves back up.
            textScroll = clamp(Math.max(textScroll, (typed + 1) * 10 - textHeight()), textMax()); // tail the crawl (never yanks back up)
        }
        g.enableScissor(left + 1, textTop, left + WIDTH - 1, textTop + textHeight());
        int y = textTop - (int) Math.round(textScroll);
        int old = 0;
        for (String s : strs) {
            // How much of this line the crawl has reached, from 0 up to its full length.
            int take = Math.max(0, Math.min(s.length(), shown - old));
            old += s.length();
            if (y + 10 > textTop && y < textTop + textHeight()) // only the visible lines
                g.drawString(this.font, s.substring(0, take), left + 10, y, textColour);
            y += 10;
        }
        g.disableScissor();
        if (textMax() > 0) drawBar(g, 2, mouseX, mouseY, trim); // the text list's bar

        // follow the keyboard: scroll the focused option into view when focus moves to it
        net.minecraft.client.gui.components.events.GuiEventListener cur = this.getFocused();
        // Only a change of focus scrolls. Comparing with lastFocused leaves a mouse scroll alone
        // while a row keeps focus.
        if (cur != this.lastFocused) { this.lastFocused = cur; int fi = optionButtons.indexOf(cur); if (fi >= 0) ensureVisible(fi); }
        place();

        // options: clipped to their region; the mouse only counts while it's over the rows. The hovered row, else the focused one, gets the arrows.
        if (!optionButtons.isEmpty()) {
            int oTop = optTop(), oBottom = oTop + visRows * 22 - 2;
            boolean inOpt = mouseY >= oTop && mouseY < oBottom;
            // Outside the option region the buttons get a far-off cursor, so a row clipped by the
            // scissor never shows as hovered.
            int mx = inOpt ? mouseX : -10000, my = inOpt ? mouseY : -10000;
            g.enableScissor(left + 1, oTop, left + WIDTH - 1, oBottom);
            net.minecraft.client.gui.components.Button cursedAt = null, touchedFocus = null;
            for (Button b : optionButtons)
                if (b.getY() + 20 > oTop && b.getY() < oBottom) { // only the visible rows
                    b.render(g, mx, my, partial);
                    if (b.isHovered()) cursedAt = b; else if (b.isFocused()) touchedFocus = b;
                }
            net.minecraft.client.gui.components.Button marked = cursedAt != null ? cursedAt : touchedFocus;
            // the arrows nudge one pixel, stepping every 6 ticks
            int nudge = (int) ((this.age + partial) / 6) % 2;
            if (marked != null) {
                drawArrows(g, marked, trim, nudge);
            }
            g.disableScissor();
            if (optMax() > 0) drawBar(g, 1, mouseX, mouseY, trim); // the option list's bar
        }

        // a 'click to skip' hint, bottom-right, on a skippable line with no options
        if (this.dialogue.options().isEmpty() && !this.dialogue.unskippable()) {
            Component hint = Component.translatable("gui.melmelix.click_to_skip");
            g.pose().pushPose();
            g.pose().translate(left + WIDTH - 5 - this.font.width(hint) * 0.75F, bottom - 8F, 0);
            g.pose().scale(0.75F, 0.75F, 1F);
            g.drawString(this.font, hint, 0, 0, 0xFF8A8580, false);
            g.pose().popPose();
        }

        // The close X is the only renderable widget, so it is drawn last, above the box.
        super.render(g, mouseX, mouseY, partial);
    }

    /** The wrapped lines as plain strings (code points only, styles dropped). */
    private java.util.List<String> lineStrings() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (net.minecraft.util.FormattedCharSequence line : lines()) {
            StringBuilder text = new StringBuilder();
            line.accept((i, s, c) -> { text.appendCodePoint(c); return true; });
            out.add(text.toString());
        }
        return out;
    }

    /** Total letters across the wrapped lines (for knowing when the line has finished typing). */
    private int letters() {
        int n = 0;
        for (String s : lineStrings()) n += s.codePointCount(0, s.length());
        return n;
    }

    /** A list's scrollbar geometry: {top, viewPx, contentPx, maxScroll, x}. idx 1 = options, 2 = text. */
    private int[] bar(int idx) {
        int x = (this.width - WIDTH) / 2 + WIDTH - 8;
        // Returns {top, view, content, maxScroll, x}. The option view and content drop the 2 px
        // gap under the last row.
        return idx == 1 ? new int[]{optTop(), visRows * 22 - 2, dialogue.options().size() * 22 - 2, optMax(), x}
                        : new int[]{top() + 22, textHeight(), lines().size() * 10, textMax(), x};
    }

    /** The thumb's {top ty, height th} along its track for that list. */
    private int[] thumb(int idx) {
        int[] b = bar(idx);
        // Thumb height is view squared over content, kept between 8 px and the whole track. For
        // example, 6 options shown 4 at a time give a view of 4*22-2 = 86 and content of 6*22-2 =
        // 130, so the thumb is 86*86/130 = 56 px. Content is floored at 1 to avoid dividing by
        // zero.
        int th = Math.max(8, Math.min(b[1], b[1] * b[1] / Math.max(1, b[2])));
        double scroll = idx == 1 ? optScroll : textScroll;
        // The thumb travels over the track minus its own height, in proportion to
        // scroll/maxScroll. When the list cannot scroll it sits at the top, with no division by
        // zero.
        int ty = b[0] + (b[3] <= 0 ? 0 : (int) Math.round((b[1] - th) * scroll / b[3]));
        return new int[]{ty, th};
    }

    /** Which bar is at (x,y): 0 none · 1 options · 2 text. Only bars whose list can scroll count. */
    private int barAt(double mx, double my) {
        for (int idx = 1; idx <= 2; idx++) {
            int[] b = bar(idx);
            // The hit zone is one pixel wider on each side than the 4 px track. Lists that cannot
            // scroll never register a hit.
            if (b[3] > 0 && mx >= b[4] - 1 && mx < b[4] + 5 && my >= b[0] && my < b[0] + b[1]) return idx;
        }
        return 0;
    }

    /** An ARGB from a float alpha + a 24-bit rgb. */
    private static int argb(float alpha, int rgb) { return (Math.max(0, Math.min(255, (int) (alpha * 255))) << 24) | (rgb & 0x00FFFFFF); }
    /** A colour with channels scaled by f (0..1). */
    private static int shade(int rgb, float f) {
        int r = (int) (((rgb >> 16) & 0xFF) * f), gr = (int) (((rgb >> 8) & 0xFF) * f), b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (gr << 8) | b;
    }
    /** A colour lifted toward white by f (0..1). */
    private static int lighten(int rgb, float f) {
        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r += (int) ((255 - r) * f); gr += (int) ((255 - gr) * f); b += (int) ((255 - b) * f);
        return (r << 16) | (gr << 8) | b;
    }

    /** Draw a list's scrollbar (1 options / 2 text): full while dragged, hovered or for 1s after a scroll, then fading over 0.3s to a faint track. */
    private void drawBar(GuiGraphics g, int idx, int mouseX, int mouseY, int trim) {
        int[] b = bar(idx);
        int[] t = thumb(idx);
        long since = net.minecraft.Util.getMillis() - (idx == 1 ? optActiveAt : textActiveAt);
        boolean hot = dragging == idx || barAt(mouseX, mouseY) == idx;
        // The bar stays full for 1000 ms after a scroll, then fades linearly over 300 ms. For
        // example, at 1150 ms act is 0.5 and alpha is 0.35+0.65*0.5 = 0.675. Alpha never goes
        // below 0.35.
        float act = hot || since < 1000 ? 1.0F : Math.max(0.0F, 1.0F - (since - 1000) / 300.0F);
        float a = 0.35F + 0.65F * act;
        int x = b[4];
        g.fill(x, b[0], x + 4, b[0] + b[1], argb(a * 0.7F, 0x000000)); // dark track
        // the thumb: a trim body with a raised-highlight bevel and dark grip ridges
        g.fill(x, t[0], x + 4, t[0] + t[1], argb(a, shade(trim, 0.5F)));            // dark body
        g.fill(x, t[0], x + 3, t[0] + t[1] - 1, argb(a, trim));                     // trim
        g.fill(x, t[0], x + 3, t[0] + 1, argb(a, lighten(trim, 0.45F)));            // top highlight
        g.fill(x, t[0], x + 1, t[0] + t[1] - 1, argb(a, lighten(trim, 0.45F)));     // left highlight
        // Grip ridges are drawn only on thumbs of at least 10 px, so the 5 px of ridges fit
        // inside.
        if (t[1] >= 10) {
            int mid = t[0] + t[1] / 2;
            for (int k = -2; k <= 2; k += 2)
                g.fill(x + 1, mid + k, x + 3, mid + k + 1, argb(a, shade(trim, 0.6F))); // grip ridges
        }
    }

    /** The arrows pointing at the marked option: a chevron just outside each end (&lt; and &gt;), nudged in by `nudge`,
     *  each with a darker shadow one pixel down-right. */
    private static void drawArrows(GuiGraphics g, Button b, int trim, int nudge) {
        int cy = b.getY() + 10;
        int lx = b.getX() - 4 + nudge, rx = b.getX() + b.getWidth() + 3 - nudge;
        int shadow = 0xFF000000 | shade(trim, 0.25F);
        int col = 0xFF000000 | trim;
        for (int pass = 0; pass < 2; pass++) {
            int o = pass == 0 ? 1 : 0, c = pass == 0 ? shadow : col;
            for (int i = 0; i < 4; i++) {
                g.fill(lx - i + o, cy - i + o, lx - i + 1 + o, cy + i + 1 + o, c); // &lt;
                g.fill(rx + i + o, cy - i + o, rx + i + 1 + o, cy + i + 1 + o, c); // &gt;
            }
        }
    }

    /** Scroll the dragged bar to the cursor. */
    private void dragTo(double my) {
        int[] b = bar(dragging);
        int th = thumb(dragging)[1];
        // The grab offset is subtracted so the thumb keeps the point under the cursor where it was
        // grabbed. The fraction runs over the free track length, floored at 1 when the thumb fills
        // it.
        double frac = (my - dragGrab - b[0]) / Math.max(1, b[1] - th);
        // Out-of-range fractions from dragging past either end are clamped to [0, maxScroll].
        double v = clamp(frac * b[3], b[3]);
        if (dragging == 1) { optScroll = v; optActiveAt = net.minecraft.Util.getMillis(); place(); }
        else { textScroll = v; textFollow = false; textActiveAt = net.minecraft.Util.getMillis(); } // a manual text scroll takes over from the crawl-tail
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = (this.width - WIDTH) / 2, textTop = top() + 22;
        boolean overText = mouseX >= left && mouseX < left + WIDTH && mouseY >= textTop && mouseY < textTop + textHeight();
        // Over the text, or when only the text can scroll, the wheel moves the text. Otherwise it
        // moves the options. A positive scrollY scrolls up, by one line or one row per notch.
        if (textMax() > 0 && (overText || optMax() == 0)) { // over the text (or no option scroller): scroll it
            textScroll = clamp(textScroll - scrollY * 10, textMax());
            textFollow = false; // a manual scroll takes over from the crawl-tail
            textActiveAt = net.minecraft.Util.getMillis();
            return true;
        }
        if (optMax() > 0) {             // otherwise the option list, if it can scroll
            optScroll = clamp(optScroll - scrollY * 22, optMax());
            optActiveAt = net.minecraft.Util.getMillis();
            place();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging != 0) { dragTo(mouseY); return true; }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the left button, the one that starts a drag, ends it.
        if (dragging != 0 && button == 0) { dragging = 0; return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** True while the line is still being typed out. */
    private boolean typing() { return !revealed && (int) (this.age * 3F) < letters(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int which = button == 0 ? barAt(mouseX, mouseY) : 0;
        if (which != 0) { dragging = which; // a list's scrollbar — grab the thumb, or jump it to where you clicked
            int[] t = thumb(which);
            boolean onThumb = mouseY >= t[0] && mouseY < t[0] + t[1];
            dragGrab = onThumb ? (mouseY - t[0]) : t[1] / 2.0;
            dragTo(mouseY); return true; }
        // Rows are moved to the current scroll before routing, because a scroll since the last
        // frame would otherwise leave the hit boxes where they were drawn, not where they are now.
        place(); // current positions first, so the click isn't routed through stale row positions
        int oTop = optTop(), oBottom = oTop + visRows * 22 - 2;
        boolean inOpt = mouseY >= oTop && mouseY < oBottom;
        for (Button b : optionButtons) b.visible = inOpt; // outside the option region no option takes the click
        boolean hit;
        // The option buttons are hidden only for the length of this one dispatch, so a click
        // outside the option region cannot land on a row that has scrolled out of view but still
        // sits there in screen space. The finally block restores them even if a handler throws,
        // and render() draws them regardless of this flag.
        try { hit = super.mouseClicked(mouseX, mouseY, button); } finally { for (Button b : optionButtons) b.visible = true; } // visibility only gates this click's routing
        // A widget's click must not also reveal or dismiss the line.
        if (hit) return true;       // a widget took it — never also an advance
        int left = (this.width - WIDTH) / 2, top = top();
        int bottom = top + 22 + textHeight() + 10 + optionsHeight();
        // Clicks outside the box, or with other buttons, are not consumed and pass on to the game.
        if (button != 0 || mouseX < left || mouseX >= left + WIDTH || mouseY < top || mouseY >= bottom) return false;
        // Unskippable lines absorb clicks inside the box, so they neither reveal nor dismiss.
        if (this.dialogue.unskippable()) return true; // swallow the click, but never dismiss
        // while the line is still being typed, a click anywhere in the box just fills it
        if (typing()) { revealed = true; return true; }
        // with no options, the click asks the server to dismiss the finished line; with options, it is absorbed and the player picks via the buttons
        if (this.dialogue.options().isEmpty()) {
            PacketDistributor.sendToServer(new DialogueSkipPayload(this.dialogue.entityId()));
            onClose();
        }
        return true;
    }

    /** The last widget that wore focus — compared against getFocused() each frame to scroll a newly-focused option into view. */
    private net.minecraft.client.gui.components.events.GuiEventListener lastFocused;

    /** Don't pause single-player — the world keeps running behind the dialogue. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The screen closes first, then StoryHoldClient is told the box is gone. Every exit path,
        // including choose() and auto-close, goes through here.
        super.onClose();
        StoryHoldClient.boxClosed();
    }
}
