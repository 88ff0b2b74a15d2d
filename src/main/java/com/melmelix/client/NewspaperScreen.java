/*
 * Shows a newspaper page beside a story box: the page holds the masthead, byline, edition and up
 * to two headline lines, and the box reveals four translated paragraphs like a typewriter.
 * Everything is laid out in a 340-unit-wide space that is scaled to fit and centred. Drawing
 * happens inside that transform, while hit tests map the mouse back through left(), top() and
 * scale(). init() must run before render because it wraps the text with the screen's font. A click
 * or key press sets skipped to reveal everything, and the wheel moves scroll. Closing sends the
 * edition to the server while connected.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.network.NewspaperClosedPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class NewspaperScreen extends Screen {

    /**
     * Texture for the default, empty edition; render uses PAGE_RAID only for edition "raid" and
     * PAGE_IRON for any other non-empty edition.
     */
    private static final ResourceLocation PAGE =
            MelmeLixMod.id("textures/gui/daily_bugle.png");
    private static final ResourceLocation PAGE_IRON =
            MelmeLixMod.id("textures/gui/daily_bugle_iron.png");
    private static final ResourceLocation PAGE_RAID =
            MelmeLixMod.id("textures/gui/daily_bugle_raid.png");

    /**
     * Page size in layout units; the texture is blitted whole at this size, and scale() fits this
     * height to the window.
     */
    static final int PW = 160, PH = 208;
    static final int MARGIN = 6;
    /**
     * Top of a 20-unit band in which the masthead is vertically centred at whatever scale
     * drawPrint picks.
     */
    static final int MAST_Y = 7;
    static final int BYLINE_Y = 34;
    /**
     * First headline row; drawPrint draws rows while y is at most 58, so only rows 48 and 58
     * appear.
     */
    static final int HEAD_Y = 48;

    private static final int GAP = 8;             // space between the page and the story box
    /**
     * With PAD on both sides the story wraps at 172 - 16 = 156 units.
     */
    private static final int BOX_W = 172;
    private static final int PAD = 8;
    private static final int LINE_H = 10;
    private static final int PARAGRAPHS = 4;

    /**
     * Reveal speed in letters per tick: a 200-letter paragraph takes 160 ticks, then
     * PARAGRAPH_PAUSE adds 24 more ticks before the next one starts.
     */
    private static final float LETTERS_PER_TICK = 1.25F;
    private static final int PARAGRAPH_PAUSE = 24;
    /**
     * Length of the ease-in for the page; the story box uses the same length, starting 160 ms
     * later.
     */
    private static final long FADE_MS = 420L;

    /**
     * Plain RGB colours; callers OR an alpha byte into the top bits.
     */
    private static final int INK = 0x2B2219;
    private static final int INK_SOFT = 0x5A4A38;

    /**
     * Fade timings are measured in milliseconds from construction, unlike the typewriter, which
     * counts ticks.
     */
    private final long opened = Util.getMillis();
    private final String edition;

    /**
     * Tick count since opening; drives the typewriter clock and the cursor blink.
     */
    private int age;

    /** The story: four paragraphs of plain prose, never clipped - scrolled. */
    private final java.util.List<java.util.List<String>> story = new ArrayList<>();
    private java.util.List<FormattedCharSequence> headline = java.util.List.of();

    /**
     * Once set it is never cleared, so the full text stays shown.
     */
    private boolean skipped;
    /** The story scrollbox, following the typewriter while it is still typing,
     *  free wherever the player scrolls once it is set. */
    private double scroll;
    /**
     * While true, drawStory pins scroll to maxScroll each frame so the newest line stays visible.
     */
    private boolean follow = true;
    /**
     * Recomputed every frame in drawStory; mouseScrolled works against the last frame's value.
     */
    private int maxScroll;

    private static final int TEXT_TOP = 20;
    private static final int TEXT_BOTTOM = 200;

    public NewspaperScreen(String edition) {
        super(Component.translatable("screen.melmelix.daily_bugle.masthead"));
        // A null edition becomes "", which selects the unprefixed translation keys and the default
        // page.
        this.edition = edition == null ? "" : edition;
    }

    public static void open() {
        open("");
    }

    public static void open(String edition) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new NewspaperScreen(edition));
        mc.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /**
     * Builds a translation key: with edition "raid", key("headline") gives
     * "screen.melmelix.daily_bugle.raid.headline"; with an empty edition it gives
     * "screen.melmelix.daily_bugle.headline".
     */
    private String key(String part) {
        return "screen.melmelix.daily_bugle."
                + (edition.isEmpty() ? "" : edition + ".") + part;
    }

    @Override
    protected void init() {
        // A wide split and no clip: the story is real prose, read by scrolling.
        story.clear();
        int w = BOX_W - PAD * 2;
        for (int i = 1; i <= PARAGRAPHS; i++) {
            java.util.List<String> lines = new ArrayList<>();
            // Each translated paragraph is split to the box's text width and kept as plain
            // strings, so drawStory can count and cut letters.
            for (var t : font.getSplitter().splitLines(
                    Component.translatable(key("story." + i)), w, Style.EMPTY)) {
                lines.add(t.getString());
            }
            story.add(lines);
        }
        // The bold headline is wrapped to the page width inside both margins (148 units).
        headline = font.split(Component.translatable(key("headline"))
                .withStyle(s -> s.withBold(true)), PW - 2 * MARGIN);
    }

    @Override
    public void tick() {
        // Runs once per game tick; drawStory adds the partial tick so the reveal stays smooth
        // between ticks.
        age++;
    }

    // ------------------------------------------------------------ placement

    private int layoutW() {
        return PW + GAP + BOX_W;              // 340 laid out, scaled to fit:
                                              // margins stay around the spread
    }

    private float scale() {
        // Never enlarges, and leaves 8 px on each side. For a 300x400 window: 284/340 ≈ 0.835
        // against 384/208 > 1, so the scale is 0.835.
        return Math.min(1.0F, Math.min((float) (width - 16) / layoutW(),
                (height - 16) / (float) PH));
    }

    private float left() {
        return (width - layoutW() * scale()) / 2.0F;
    }

    private float top() {
        return (height - PH * scale()) / 2.0F;
    }

    private float opening() {
        // Ease-out cubic from 0 to 1 over FADE_MS; halfway, t = 0.5 gives 1 - 0.125 = 0.875.
        float t = Mth.clamp((Util.getMillis() - opened) / (float) FADE_MS, 0, 1);
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /** The X that closes the screen, top right of the story box. */
    private static int[] closeBox() {
        // Returns {x, y, size} in layout units: x = 160 + 8 + 172 - 4 - 9 = 327, y = 4, a 9-unit
        // square.
        return new int[]{PW + GAP + BOX_W - 4 - 9, 4, 9};
    }

    private boolean overClose(double mouseX, double mouseY) {
        float s = scale();
        // Undoes the centring and the scale; the hit area adds 2 units around the box, so x covers
        // 325 to 337.
        double lx = (mouseX - left()) / s, ly = (mouseY - top()) / s;
        int[] c = closeBox();
        return lx >= c[0] - 2 && lx < c[0] + c[2] + 2
                && ly >= c[1] - 2 && ly < c[1] + c[2] + 2;
    }

    // --------------------------------------------------------------- render

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The backdrop darkens up to alpha 0x90 as the opening curve rises.
        int a = (int) (opening() * 0x90);
        g.fillGradient(0, 0, width, height, (a << 24) | 0x100C08, (a << 24) | 0x080604);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        float open = opening();
        float s = scale();
        g.pose().pushPose();
        // The page starts 26 screen pixels low and rises into place as open reaches 1.
        g.pose().translate(left(), top() + (1 - open) * 26.0F, 0.0F);
        g.pose().scale(s, s, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The tint alpha fades the blit; it is reset straight after so later fills are not faded
        // twice.
        g.setColor(1, 1, 1, open);
        g.blit(edition.isEmpty() ? PAGE
                : "raid".equals(edition) ? PAGE_RAID : PAGE_IRON,
                0, 0, 0, 0, PW, PH, PW, PH);
        g.setColor(1, 1, 1, 1);

        // The printing fades in with the page (alpha tracks the opening curve).
        int alpha = Math.max(8, (int) (open * 255)) << 24;
        drawPrint(g, alpha);

        // The story box and its contents open shortly after the page, beside it.
        float boxOpen = Mth.clamp((Util.getMillis() - opened - 160) / (float) FADE_MS, 0, 1);
        int bx = PW + GAP;
        // The box fill peaks at alpha 216, and nothing in the box is drawn until that alpha
        // exceeds 4.
        int boxAlpha = (int) (boxOpen * 216);
        if (boxAlpha > 4) {
            g.fill(bx, 0, bx + BOX_W, PH, (boxAlpha << 24) | 0x14100C);
            g.renderOutline(bx, 0, BOX_W, PH,
                    (Math.max(8, (int) (boxOpen * 255)) << 24) | DialogueColours.trim(0xB8A27A));
            // The slide is passed on because the scissor rectangle is computed in screen space.
            drawStory(g, bx, partial, Math.max(8, (int) (boxOpen * 255)) << 24, (1 - open) * 26.0F);
            drawClose(g, mouseX, mouseY, Math.max(8, (int) (boxOpen * 255)) << 24);
        }
        RenderSystem.disableBlend();
        g.pose().popPose();

        // The tooltip is drawn after the pose is popped, so it uses raw mouse coordinates, and
        // only once the box is fully in.
        if (overClose(mouseX, mouseY) && boxOpen >= 1) {
            g.renderTooltip(font, Component.translatable("gui.melmelix.close"),
                    mouseX, mouseY);
        }
    }

    private void drawPrint(GuiGraphics g, int alpha) {
        // Mast, inside the x6..x154 margin pair.
        Component mast = Component.translatable("screen.melmelix.daily_bugle.masthead");
        int mw = font.width(mast);
        // Chooses the masthead scale: 2 if it fits within 148 units, else 1.5, else shrink to fit.
        // For mw = 90: 180 > 148 but 135 ≤ 148, so 1.5.
        float ms = mw * 2.0F <= PW - 2 * MARGIN ? 2.0F
                : mw * 1.5F <= PW - 2 * MARGIN ? 1.5F
                : (PW - 2 * MARGIN) / (float) Math.max(1, mw);
        g.pose().pushPose();
        // The text is centred horizontally, and vertically in the 20-unit band by its 8·ms height;
        // at scale 2 that is a 2-unit offset.
        g.pose().translate((PW - mw * ms) / 2.0F,
                MAST_Y + (20.0F - 8.0F * ms) / 2.0F, 0.0F);
        g.pose().scale(ms, ms, 1.0F);
        g.drawString(font, mast, 0, 0, alpha | 0x2B2219, false);
        g.pose().popPose();

        g.drawString(font, Component.translatable("screen.melmelix.daily_bugle.author"),
                MARGIN + 1, BYLINE_Y, alpha | INK_SOFT, false);
        Component ed = Component.translatable(key("edition"));
        // The edition label is right-aligned so it ends one unit inside the right margin.
        g.drawString(font, ed, PW - MARGIN - 1 - font.width(ed), BYLINE_Y,
                alpha | INK_SOFT, false);

        // Headline: centred, at most two lines.
        int y = HEAD_Y;
        for (FormattedCharSequence line : headline) {
            if (y > 58) break;
            g.drawString(font, line, PW / 2 - font.width(line) / 2, y, alpha | INK, false);
            y += LINE_H;
        }
    }

    private void drawStory(GuiGraphics g, int bx, float partial, int alpha, float slide) {
        // Wrapped-prose reveal: lines stream in at a constant letter rate, the
        // paragraph gap holds the page for a beat between thoughts. Skip pours
        // the lot.
        float clock = skipped ? 8.5070587E37F : Math.max(0, age + partial - 10);
        java.util.List<String> shown = new ArrayList<>();
        boolean typing = false;
        for (var paragraph : story) {
            int letters = 0;
            for (String l : paragraph) letters += l.length();
            // Letters available to this paragraph; clock is reduced below by each earlier
            // paragraph's time, so later paragraphs get only the remainder.
            int take = skipped ? Integer.MAX_VALUE
                    : (int) (clock * LETTERS_PER_TICK);
            // A blank line separates paragraphs.
            if (!shown.isEmpty()) shown.add("");
            int used = 0;
            for (String l : paragraph) {
                // Letters shown from this line: with take 30 and lines of 20 and 25 letters, the
                // first line shows fully and the second shows 10.
                int n = Mth.clamp(take - used, 0, l.length());
                used += l.length();
                if (n <= 0) break;
                shown.add(l.substring(0, n));
            }
            // A paragraph still typing stops the loop, and typing enables the cursor.
            if (take < letters) { typing = true; break; }
            // Removes this paragraph's typing time plus the pause; a negative result means the
            // pause is still running.
            clock -= letters / LETTERS_PER_TICK + PARAGRAPH_PAUSE;
            if (clock < 0) break;      // later paragraphs have not begun yet
        }
        // A blank separator with nothing after it (the next paragraph has not started) is dropped,
        // so scroll height does not count it.
        while (!shown.isEmpty() && shown.get(shown.size() - 1).isEmpty()) {
            shown.remove(shown.size() - 1);
        }

        // The visible band runs from y 20 to 200, which is 180 units.
        int view = 180;
        int content = shown.size() * 10;
        maxScroll = Math.max(0, content - view);
        if (follow) scroll = maxScroll;
        scroll = Mth.clamp(scroll, 0, maxScroll);
        int off = (int) Math.round(scroll);

        // Scissor in SCREEN space (the slide offsets the page): integer outward
        // rounding so nothing shears into the frame at fractional GUI scales.
        float s = scale();
        // Outward rounding with floor and ceil keeps the clip from cutting into glyph edges.
        int sx0 = Mth.floor(left() + (bx + 1) * s);
        int sx1 = Mth.ceil(left() + (bx + BOX_W - 1) * s);
        int sy0 = Mth.floor(top() + slide + 20 * s);
        int sy1 = Mth.ceil(top() + slide + 200 * s);
        // The box sits inside the pushed page transform, so reset the matrix
        // for the scissor alone: its rect is already in screen space.
        g.pose().pushPose();
        g.pose().last().pose().identity();
        g.enableScissor(sx0, sy0, sx1, sy1);
        g.pose().popPose();
        // Lines are drawn from the band's top, shifted up by the rounded scroll offset.
        int y = 20 - off;
        int ink = DialogueColours.text(0xEDE3CF);
        boolean shadow = DialogueColours.needsShadow(ink, 0x14100C);
        for (String line : shown) {
            // Only lines that overlap the band are drawn; the scissor trims partial ones.
            if (y + LINE_H > 20 && y < 200) {
                g.drawString(font, line, bx + PAD, y, alpha | ink, shadow);
            }
            y += LINE_H;
        }
        // The cursor blinks every 6 ticks; after the loop, y is one row past the last line, so y -
        // LINE_H is that line's top.
        if (typing && age / 6 % 2 == 0 && !shown.isEmpty()) {
            String last = shown.get(shown.size() - 1);
            int cx = bx + PAD + font.width(last) + 1;
            g.fill(cx, y - LINE_H + 7, cx + 4, y - LINE_H + 8,
                    alpha | DialogueColours.text(0xCDBB98));
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int tx = bx + BOX_W - 5;
            // The track's alpha is masked to at most 0x50, making it fainter than the thumb.
            g.fill(tx, 20, tx + 2, 200, (alpha & 0x50000000) | 0x6A5A40);
            // Thumb length is proportional to view/content: with 360 units of content it is
            // 180·180/360 = 90, and never under 12.
            int thumb = Math.max(12, view * view / Math.max(1, content));
            int ty = 20 + (int) ((view - thumb) * (scroll / maxScroll));
            g.fill(tx, ty, tx + 2, ty + thumb,
                    alpha | DialogueColours.trim(0xB8A27A));
        }
    }

    private boolean overText(double mouseX, double mouseY) {
        float s = scale();
        double lx = (mouseX - left()) / s, ly = (mouseY - top()) / s;
        // True over the story box but not over the close hit area, so a click on the X never
        // counts as a skip.
        return lx >= PW + GAP && lx < PW + GAP + BOX_W && ly >= 0 && ly < PH
                && !overClose(mouseX, mouseY);
    }

    private void drawClose(GuiGraphics g, int mouseX, int mouseY, int alpha) {
        int[] c = closeBox();
        boolean hot = overClose(mouseX, mouseY);
        int col = alpha | (hot ? 0xFFF2D6 : DialogueColours.trim(0xB8A27A));
        if (hot) {
            g.fill(c[0] - 2, c[1] - 2, c[0] + c[2] + 2, c[1] + c[2] + 2, (alpha & 0x60000000) | 0x6A5A40);
        }
        // Draws the X as two diagonals of single-unit fills, one from each top corner.
        for (int i = 0; i < c[2]; i++) {
            g.fill(c[0] + i, c[1] + i, c[0] + i + 1, c[1] + i + 1, col);
            g.fill(c[0] + c[2] - 1 - i, c[1] + i, c[0] + c[2] - i, c[1] + i + 1, col);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click closes; any button over the text reveals everything, and every click
        // is consumed.
        if (button == 0 && overClose(mouseX, mouseY)) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8F));
            onClose();
        } else if (overText(mouseX, mouseY)) {
            skipped = true;   // click or key pours the text; scrolling reads it
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes; anything else pours the rest.
        if (keyCode == 256) return super.keyPressed(keyCode, scanCode, modifiers);
        skipped = true;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0 && scrollY != 0) {
            // Each wheel notch moves 20 units; reaching the bottom turns follow back on, so the
            // box again tracks new lines.
            scroll = Mth.clamp(scroll - scrollY * LINE_H * 2, 0, maxScroll);
            follow = scroll >= maxScroll;
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The server is notified only when a connection exists, so closing without one sends
        // nothing.
        super.onClose();
        // Tell the server this edition was closed, only while connected.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new NewspaperClosedPayload(edition));
        }
    }
}
