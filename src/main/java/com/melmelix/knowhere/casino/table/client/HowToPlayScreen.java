/*
 * Shows a paged, illustrated tutorial for one of three table games inside a fixed-size, centred
 * panel. The constructor fills a page list for the chosen game; each page pairs a translation-key
 * suffix, an art-box height and a drawing lambda. render draws the frame, the current page's art
 * clipped to its box, wrapped translated body text and footer controls. Clickable regions are
 * rebuilt on every render and read by mouseClicked, so a click only acts on what the last frame
 * drew. Buttons, keys and the scroll wheel all change pages through turn, which clamps the index.
 */
package com.melmelix.knowhere.casino.table.client;

import com.melmelix.knowhere.casino.roulette.Roulette;
import com.melmelix.knowhere.casino.table.ChipValues;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

/**
 * Screen with no vanilla widgets; every control is painted by hand and made clickable through the
 * hits list.
 */
public class HowToPlayScreen extends Screen {

    /**
     * Panel size in GUI pixels; init centres a rectangle of this size and all layout is offset
     * from left/top.
     */
    private static final int W = 320;
    private static final int H = 228;

    private static final int GOLD = 0xFFE8C860;
    private static final int GOLD_DIM = 0xFF8A7238;
    private static final int LIGHT = 0xFFEDE6D0;
    private static final int DIM = 0xFF9A9080;
    private static final int PANEL = 0xF0141016;
    private static final int PANEL2 = 0xFF1E1820;

    private static final int FELT = 0xFF1F5E3A;
    private static final int FELT_IN = 0xFF2A7548;
    private static final int RED = 0xFFD8333F;
    private static final int RED_UI = 0xFFE06050;
    private static final int GREEN = 0xFF6FD08A;
    private static final int INK = 0xFF1A1418;
    private static final int CARD = 0xFFF6F1E4;
    private static final int CARD_RED = 0xFFC8202C;
    private static final int BLACK = 0xFF1C1A1E;
    private static final int POCKET_GREEN = 0xFF1E9050;

    /**
     * The id forms the title translation key in the constructor and is the text openNamed matches
     * against.
     */
    public enum Game {
        POKER("poker"), ROULETTE("roulette"), BLACKJACK("blackjack");

        final String id;

        Game(String id) {
            this.id = id;
        }
    }

    /**
     * Rank index 0 draws "A" and 12 draws "K", so a card array entry {9, HT} shows "10" of the
     * second suit.
     */
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    private static final String[] SUITS = {"♠", "♥", "♦", "♣"};
    /**
     * Suit indices into SUITS; card and mini colour HT and D red and the other two ink.
     */
    private static final int S = 0;
    private static final int HT = 1;
    private static final int D = 2;
    private static final int C = 3;

    private final Game game;
    private final Screen parent;
    /**
     * Entity id of the dealer to re-interact with on close, or -1 when there is none.
     */
    private final int dealer;

    /**
     * key is appended to "gui.melmelix.howto." for both the page title and body text; art is the
     * art box height in pixels, and body text starts 6px below it.
     */
    private record Page(String key, int art, Art draw) {
    }

    @FunctionalInterface
    private interface Art {
        /**
         * Receives the art box origin and size; anything drawn outside the box is clipped by the
         * scissor set in render.
         */
        void draw(GuiGraphics g, int x, int y, int w, int h);
    }

    /**
     * Clickable rectangle with x0/y0 inclusive and x1/y1 exclusive, plus the action to run.
     */
    private record Hit(int x0, int y0, int x1, int y1, Runnable run) {
    }

    private final List<Page> pages = new ArrayList<>();
    /**
     * Rebuilt on every render, so it only holds regions drawn in the latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Index into pages, starting at the first page; turn keeps it in range.
     */
    private int page;

    /**
     * Top-left corner of the centred panel, recomputed by init.
     */
    private int left;
    private int top;

    public HowToPlayScreen(Game game, Screen parent) {
        // -1 means no dealer, so closing never re-interacts.
        this(game, parent, -1);
    }

    public HowToPlayScreen(Game game, Screen parent, int dealer) {
        super(Component.translatable("gui.melmelix.howto.title." + game.id));
        this.game = game;
        this.parent = parent;
        this.dealer = dealer;
        // Each builder appends its pages in display order.
        switch (game) {
            case POKER -> poker();
            case ROULETTE -> roulette();
            case BLACKJACK -> blackjack();
        }
    }

    public Screen parent() {
        return parent;
    }

    /**
     * Parses a colon-separated string: the second field picks the game by id and the third field
     * is the dealer id. A missing or unknown game falls back to BLACKJACK, and a missing or
     * non-integer id stays -1. For example "x:poker:42" opens POKER with dealer 42, and "x" opens
     * BLACKJACK with no dealer.
     */
    public static void openNamed(String screen) {
        String[] part = screen.split(":");
        Game g = Game.BLACKJACK;
        for (Game k : Game.values()) {
            // No break is needed because the ids are distinct, so at most one value matches.
            if (part.length > 1 && k.id.equals(part[1])) g = k;
        }
        int id = -1;
        if (part.length > 2) {
            try {
                id = Integer.parseInt(part[2]);
            } catch (NumberFormatException ignored) {
            }
        }
        // Opened with no parent, so onClose clears the screen and may re-interact with the dealer.
        Minecraft.getInstance().setScreen(new HowToPlayScreen(g, null, id));
    }

    /**
     * Seven poker pages; each art height is sized to fit the drawing its lambda makes.
     */
    private void poker() {
        pages.add(new Page("poker.0", 56, (g, x, y, w, h) ->
                buyIn(g, x + w / 2, y + h / 2)));

        pages.add(new Page("poker.1", 62, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            // Glow 0 lifts no card; ranks 11 and 6 draw three "Q" and two "7".
            hand(g, cx - 104, y + 14, new int[][]{{11, S}, {11, HT}, {11, D}, {6, C}, {6, HT}}, 0);
            g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.you"),
                    cx - 52, y + 2, LIGHT);
            // Entries are chip material indices that pile turns into colours.
            pile(g, cx + 50, y + 44, new int[]{0, 1, 1, 2, 2, 3, 0, 1});
            g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.pot"),
                    cx + 64, y + 2, GOLD);
        }));

        pages.add(new Page("poker.2", 54, (g, x, y, w, h) -> {
            // Splits the art width, minus 10px margins on each side, into five columns; with the
            // 300px art width step is 56.
            int step = (w - 20) / 5;
            int y0 = y + 6;
            for (int i = 0; i < 5; i++) {
                int sx = x + 10 + i * step;
                int mx = sx + step / 2;
                g.fill(sx + 2, y0, sx + step - 2, y0 + 44, PANEL2);
                frame(g, sx + 2, y0, sx + step - 2, y0 + 44, GOLD_DIM);
                g.drawString(font, String.valueOf(i + 1), sx + 5, y0 + 3, GOLD, false);
                // Index 4 takes the default branch.
                switch (i) {
                    case 0 -> chip(g, mx - 7, y0 + 18, 0);
                    case 1 -> {
                        for (int k = 0; k < 3; k++) back(g, mx - 16 + k * 8, y0 + 12, 16, 22);
                    }
                    case 2 -> {
                        chip(g, mx - 12, y0 + 22, 1);
                        chip(g, mx - 2, y0 + 16, 2);
                        chip(g, mx - 2, y0 + 24, 1);
                    }
                    case 3 -> {
                        card(g, mx - 16, y0 + 10, 4, C, false);
                        g.drawString(font, "⇄", mx + 9, y0 + 20, GOLD, false);
                    }
                    default -> {
                        card(g, mx - 18, y0 + 8, 0, S, false);
                        card(g, mx - 2, y0 + 12, 0, HT, false);
                    }
                }
            }
        }));

        // The lit flags mark call and raise with the red gradient; the other pills stay dark.
        pages.add(new Page("poker.3", 30, (g, x, y, w, h) ->
                pills(g, x + w / 2, y + 8, new String[]{"fold", "check", "call", "raise", "all_in"},
                        new boolean[]{false, false, true, true, false})));

        pages.add(new Page("poker.4", 62, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            int[][] cards = {{0, S}, {12, D}, {12, C}, {3, HT}, {8, S}};
            for (int i = 0; i < 5; i++) {
                // Cards 3 and 4 sit 10px higher with gold edges, and an arrow under each marks it
                // as lifted.
                boolean lift = i == 3 || i == 4;
                card(g, cx - 70 + i * 26, y + (lift ? 4 : 14), cards[i][0], cards[i][1], lift);
                if (lift) g.drawCenteredString(font, "↑", cx - 70 + i * 26 + 11, y + 37, GOLD);
            }
            pill(g, cx + 66, y + 16, Component.translatable("gui.melmelix.howto.label.draw"), true);
        }));

        // 158 fits five ranking rows 31px apart plus the 4px top inset.
        pages.add(new Page("poker.5", 158, (g, x, y, w, h) ->
                rankings(g, x, y, w)));

        pages.add(new Page("poker.6", 50, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            // Glow 2 gives the first two cards, both "10", the gold edge.
            hand(g, cx - 104, y + 8, new int[][]{{9, HT}, {9, C}, {12, S}, {5, D}, {2, C}}, 2);
            pile(g, cx + 60, y + 40, new int[]{1, 2, 1});
        }));
    }

    private void roulette() {
        pages.add(new Page("roulette.0", 56, (g, x, y, w, h) ->
                buyIn(g, x + w / 2, y + h / 2)));

        pages.add(new Page("roulette.1", 80, (g, x, y, w, h) ->
                wheel(g, x + w / 2, y + h / 2)));

        pages.add(new Page("roulette.2", 64, (g, x, y, w, h) -> {
            // Centres the 116px-wide board, then shifts it 30px left to leave room for the chip
            // selector at bx + 136.
            int bx = x + (w - 116) / 2 - 30;
            board(g, bx, y + 4, 17, -1, -1);
            // cellX and cellY give the top-left of the 17 cell; the chip is offset so it sits over
            // that cell.
            chip(g, cellX(bx, 17) + 1, cellY(y + 4, 17) - 2, 1);
            chip(g, bx + 8 + 96 + 1, y + 4 + 39, 0);

            // Three selectable chips 18px apart; the frame at tx + 15 surrounds the middle chip,
            // whose number is also the only gold one.
            int tx = bx + 136;
            for (int i = 0; i < 3; i++) {
                chip(g, tx + i * 18, y + 14, i);
                g.drawCenteredString(font, String.valueOf(i + 1), tx + i * 18 + 7, y + 32,
                        i == 1 ? GOLD : DIM);
            }
            frame(g, tx + 15, y + 11, tx + 35, y + 31, GOLD);
        }));

        pages.add(new Page("roulette.3", 64, (g, x, y, w, h) -> {
            int bx = x + 20;
            // Highlights cell 17, the second dozen (index 1) and outside code 37 (the red swatch).
            // These use the same gold, blue and green that the legend beside the board uses.
            board(g, bx, y + 4, 17, 1, 37);
            int lx = bx + 132;
            legend(g, lx, y + 6, GOLD, "35 : 1", "gui.melmelix.howto.label.number");
            legend(g, lx, y + 22, 0xFF60A8F0, "2 : 1", "gui.melmelix.howto.label.dozen");
            legend(g, lx, y + 38, GREEN, "1 : 1", "gui.melmelix.howto.label.red");
        }));

        // Two chips placed on red become four, showing the 1:1 payout.
        pages.add(new Page("roulette.4", 44, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            g.fill(cx - 76, y + 10, cx - 50, y + 36, RED);
            g.drawCenteredString(font, Component.translatable("gui.melmelix.roulette.spot.red"),
                    cx - 63, y + 1, LIGHT);
            pile(g, cx - 70, y + 30, new int[]{1, 1});
            g.drawCenteredString(font, "→", cx - 24, y + 18, GOLD);
            pile(g, cx + 6, y + 36, new int[]{1, 1, 1, 1});
            g.drawString(font, "2 → 4", cx + 30, y + 18, GREEN, false);
        }));
    }

    private void blackjack() {
        // Ranks 12 and 8 draw "K" and "9" (19); ranks 9 and 6 draw "10" and "7" (17).
        pages.add(new Page("blackjack.0", 64, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.you"),
                    cx - 64, y + 1, LIGHT);
            card(g, cx - 88, y + 12, 12, S, false);
            card(g, cx - 62, y + 12, 8, HT, false);
            g.drawCenteredString(font, "= 19", cx - 64, y + 46, GREEN);

            g.drawCenteredString(font, "vs", cx, y + 26, DIM);

            g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.dealer"),
                    cx + 64, y + 1, LIGHT);
            card(g, cx + 40, y + 12, 9, D, false);
            card(g, cx + 66, y + 12, 6, C, false);
            g.drawCenteredString(font, "= 17", cx + 64, y + 46, RED_UI);
        }));

        pages.add(new Page("blackjack.1", 58, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            // Ranks 6, 11 and 0 draw "7", "Q" and "A", labelled with the values the page teaches.
            int[][] cards = {{6, C}, {11, HT}, {0, S}};
            String[] vals = {"7", "10", "1 / 11"};
            for (int i = 0; i < 3; i++) {
                card(g, cx - 120 + i * 40, y + 4, cards[i][0], cards[i][1], false);
                g.drawCenteredString(font, vals[i], cx - 109 + i * 40, y + 38, GOLD);
            }
            // "A" of the second suit overlapping "K", the two-card hand labelled blackjack.
            card(g, cx + 40, y + 4, 0, HT, false);
            card(g, cx + 58, y + 8, 12, S, false);
            g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.blackjack"),
                    cx + 62, y + 42, GOLD);
        }));

        pages.add(new Page("blackjack.2", 30, (g, x, y, w, h) ->
                pills(g, x + w / 2, y + 8, new String[]{"hit", "stand", "double"},
                        new boolean[]{true, false, true})));

        pages.add(new Page("blackjack.3", 52, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.dealer"),
                    cx - 40, y + 1, LIGHT);
            card(g, cx - 64, y + 12, 9, D, false);
            // The face-down card turns into the "7" at cx + 46 after the arrow, giving the dealer
            // 17.
            back(g, cx - 38, y + 12, 22, 30);
            g.drawCenteredString(font, "→", cx + 2, y + 22, GOLD);
            card(g, cx + 20, y + 12, 9, D, false);
            card(g, cx + 46, y + 12, 6, S, false);
            g.drawString(font, "17", cx + 74, y + 22, GOLD, false);
        }));

        pages.add(new Page("blackjack.4", 34, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            // Each pair is the count passed into the best_of translation and the multiplier
            // printed under it.
            String[][] m = {{"3", "1.3"}, {"5", "1.5"}, {"8", "1.8"}};
            for (int i = 0; i < 3; i++) {
                // Boxes are 86 wide and 92 apart: the first starts at cx - 135 and the last ends
                // at cx + 135, so the row is centred.
                int bx = cx - 135 + i * 92;
                g.fill(bx - 1, y + 3, bx + 87, y + 31, 0xFF000000);
                g.fillGradient(bx, y + 4, bx + 86, y + 30, 0xFF5E1824, 0xFF3A0E16);
                frame(g, bx, y + 4, bx + 86, y + 30, GOLD);
                g.drawCenteredString(font, Component.translatable("gui.melmelix.blackjack.best_of", m[i][0]),
                        bx + 43, y + 8, LIGHT);
                g.drawCenteredString(font, "×" + m[i][1], bx + 43, y + 19, GOLD);
            }
        }));

        pages.add(new Page("blackjack.5", 46, (g, x, y, w, h) -> {
            int cx = x + w / 2;
            // Ranks 5 and 4 draw "6" and "5", which is the 11 shown next to the double pill.
            card(g, cx - 60, y + 6, 5, C, false);
            card(g, cx - 34, y + 6, 4, HT, false);
            g.drawCenteredString(font, "= 11", cx - 24, y + 38, GOLD);
            pill(g, cx + 34, y + 12, Component.translatable("gui.melmelix.blackjack.double"), true);
        }));
    }

    @Override
    protected void init() {
        // Runs on every screen initialisation, including resizes, so the panel stays centred.
        left = (width - W) / 2;
        top = (height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the tutorial is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Replaces the default background with a flat translucent dark fill.
        g.fill(0, 0, width, height, 0x70000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);

        // Cleared before the close control and buttons re-register, so stale or disabled regions
        // stop being clickable.
        hits.clear();
        int l = left;
        int t = top;

        g.fill(l - 2, t - 2, l + W + 2, t + H + 2, 0xFF000000);
        g.fill(l, t, l + W, t + H, PANEL);
        g.fillGradient(l, t, l + W, t + 26, 0xFF2A1E22, 0xFF161014);
        frame(g, l, t, l + W, t + H, GOLD);
        frame(g, l + 3, t + 3, l + W - 3, t + H - 3, GOLD_DIM);
        // Four 4px gold squares inset one pixel at the panel corners.
        for (int[] c : new int[][]{{l + 1, t + 1}, {l + W - 5, t + 1}, {l + 1, t + H - 5}, {l + W - 5, t + H - 5}})
            g.fill(c[0], c[1], c[0] + 4, c[1] + 4, GOLD);

        g.drawCenteredString(font, title, l + W / 2, t + 6, GOLD);

        // Safe to index because turn clamps page into the list's range.
        Page pg = pages.get(page);
        String base = "gui.melmelix.howto." + pg.key();
        g.drawCenteredString(font, Component.translatable(base + ".title"), l + W / 2, t + 16, LIGHT);

        // The hover test uses the same 9x9 square as the Hit registered for it.
        boolean xh = in(mouseX, mouseY, l + W - 14, t + 5, 9, 9);
        g.drawString(font, "x", l + W - 12, t + 5, xh ? RED_UI : DIM, false);
        hits.add(new Hit(l + W - 14, t + 5, l + W - 5, t + 14, this::onClose));

        int ax = l + 10;
        int ay = t + 30;
        int aw = W - 20;
        int ah = pg.art();
        g.fill(ax, ay, ax + aw, ay + ah, PANEL2);
        frame(g, ax, ay, ax + aw, ay + ah, GOLD_DIM);
        // The scissor sits one pixel inside the frame, so the art can neither cover the border nor
        // spill past the box.
        g.enableScissor(ax + 1, ay + 1, ax + aw - 1, ay + ah - 1);
        pg.draw().draw(g, ax, ay, aw, ah);
        g.disableScissor();

        int ty = ay + ah + 6;
        int bottom = t + H - 30;
        // A missing translation comes back as the key itself, so comparing with the key (and
        // rejecting empty text) skips pages that have no body.
        String text = Component.translatable(base + ".text").getString();
        if (!text.isEmpty() && !text.equals(base + ".text")) {
            // Each newline starts a paragraph; lines beginning "• " lose the marker, wrap 8px
            // narrower and get a gold dot on their first wrapped row only.
            for (String line : text.split("\n")) {
                boolean bullet = line.startsWith("• ");
                int indent = bullet ? 8 : 0;
                List<FormattedCharSequence> wrapped =
                        font.split(Component.literal(bullet ? line.substring(2) : line), (W - 28) - indent);
                // Rows are 10px apart, and drawing stops once a 9px row would pass bottom.
                // Overflowing text is never drawn, so it cannot reach the footer.
                for (int i = 0; i < wrapped.size() && ty + 9 <= bottom; i++, ty += 10) {
                    if (bullet && i == 0)
                        g.drawString(font, "•", l + 14, ty, GOLD, false);
                    g.drawString(font, wrapped.get(i), l + 14 + indent, ty, LIGHT, false);
                }
                // Adds a 2px gap between paragraphs.
                ty += 2;
            }
        }

        int fy = t + H - 24;
        g.fill(l + 6, fy - 4, l + W - 6, fy - 3, GOLD_DIM);
        // Prev is enabled only after the first page and Next only before the last; disabled
        // buttons register no Hit.
        button(g, l + 10, fy, 60, 16, Component.translatable("gui.melmelix.howto.prev"), page > 0, false, mouseX, mouseY, () -> turn(-1));
        button(g, l + W - 70, fy, 60, 16, Component.translatable("gui.melmelix.howto.next"), page < pages.size() - 1, true, mouseX, mouseY, () -> turn(1));
        button(g, l + W / 2 - 30, fy, 60, 16, Component.translatable("gui.melmelix.howto.back"), true, false, mouseX, mouseY, this::onClose);

        int n = pages.size();
        // Dots are 7px apart and end left of the Back button. With 7 pages dx is centre - 85 and
        // the last dot ends at centre - 39, just clear of the button's left edge at centre - 30.
        int dx = l + W / 2 - 36 - n * 7;
        for (int i = 0; i < n; i++)
            g.fill(dx + i * 7, fy + 6, dx + i * 7 + 4, fy + 10, i == page ? GOLD : 0xFF4A4036);
        // The counter starts at centre + 36, right of the Back button, which ends at centre + 30.
        g.drawString(font, (page + 1) + "/" + n, l + W / 2 + 36, fy + 4, DIM, false);
    }

    private void turn(int d) {
        // Clamps to the first and last page. Going back from page 0 yields 0, so nothing changes
        // and no sound plays.
        int next = Math.max(0, Math.min(pages.size() - 1, page + d));
        if (next != page) {
            page = next;
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        }
    }

    @Override
    public void onClose() {
        Minecraft mc = Minecraft.getInstance();
        // Switches screens first; with a null parent this just closes the GUI.
        mc.setScreen(parent);
        // Re-interaction happens only when opened standalone with a dealer id and the level,
        // player and game mode all exist.
        if (parent == null && dealer >= 0 && mc.level != null && mc.player != null && mc.gameMode != null) {
            Entity who = mc.level.getEntity(dealer);
            // 36 is a squared distance, so the dealer must be alive and within 6 blocks.
            if (who != null && who.isAlive() && mc.player.distanceToSqr(who) < 36.0) {
                mc.gameMode.interact(mc.player, who, InteractionHand.MAIN_HAND);
            }
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // These codes go back one page and the next group goes forward; returning true consumes
        // the key. Any other key goes to super, so the base screen's handling still applies.
        if (key == 263 || key == 65) {
            turn(-1);
            return true;
        }
        if (key == 262 || key == 68 || key == 32) {
            turn(1);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // Only the left button is checked. The loop works on a copy, so an action that changes
            // the list cannot disturb it, and the first matching rectangle wins.
            for (Hit h : new ArrayList<>(hits)) {
                if (mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1) {
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    h.run.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (dy != 0) {
            // Positive scroll goes back a page and negative goes forward; a zero vertical scroll
            // falls through to super.
            turn(dy > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /**
     * Draws a 22x30 card; two offset outline fills clip its corners. lift swaps the ink outline
     * for gold.
     */
    private void card(GuiGraphics g, int x, int y, int rank, int suit, boolean lift) {
        int col = (suit == HT || suit == D) ? CARD_RED : INK;
        g.fill(x + 1, y, x + 21, y + 30, lift ? GOLD : INK);
        g.fill(x, y + 1, x + 22, y + 29, lift ? GOLD : INK);
        g.fill(x + 1, y + 1, x + 21, y + 29, CARD);
        g.drawString(font, RANKS[rank], x + 3, y + 3, col, false);
        // The suit glyph is drawn at 1.5x scale around its translated origin; popPose restores the
        // transform for later drawing.
        g.pose().pushPose();
        g.pose().translate(x + 7, y + 14, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(font, SUITS[suit], 0, 0, col, false);
        g.pose().popPose();
    }

    private void back(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, INK);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFE8E0D0);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF6A1424);
        // Dots sit every 4px, and alternate rows shift 2px via ((yy - y) / 4 % 2) to form a
        // diamond pattern.
        for (int yy = y + 4; yy < y + h - 4; yy += 4)
            for (int xx = x + 4 + ((yy - y) / 4 % 2) * 2; xx < x + w - 4; xx += 4)
                g.fill(xx, yy, xx + 1, yy + 1, GOLD_DIM);
    }

    /**
     * Cards step 20px while being 22px wide, so each one overlaps the previous by 2px; the first
     * glow cards get the lifted gold edge.
     */
    private void hand(GuiGraphics g, int x, int y, int[][] cards, int glow) {
        for (int i = 0; i < cards.length; i++)
            card(g, x + i * 20, y, cards[i][0], cards[i][1], i < glow);
    }

    /**
     * Compact 14x18 card with the rank centred over the suit, used by the rankings grid.
     */
    private void mini(GuiGraphics g, int x, int y, int rank, int suit) {
        int col = (suit == HT || suit == D) ? CARD_RED : INK;
        g.fill(x, y, x + 14, y + 18, INK);
        g.fill(x + 1, y + 1, x + 13, y + 17, CARD);
        g.drawCenteredString(font, RANKS[rank], x + 7, y + 1, col);
        g.drawString(font, SUITS[suit], x + 4, y + 9, col, false);
    }

    /**
     * Lays nine hands in two columns: entries 0 to 4 go in the left column, 31px apart, and 5 to 8
     * go in the right.
     */
    private void rankings(GuiGraphics g, int x, int y, int w) {
        String[] names = {"straight_flush", "quads", "full_house", "flush", "straight",
                "trips", "two_pair", "pair", "high"};
        int[][][] hands = {
                {{4, HT}, {5, HT}, {6, HT}, {7, HT}, {8, HT}},
                {{12, S}, {12, HT}, {12, D}, {12, C}, {2, S}},
                {{11, S}, {11, HT}, {11, C}, {6, D}, {6, S}},
                {{1, C}, {5, C}, {8, C}, {10, C}, {12, C}},
                {{3, S}, {4, D}, {5, C}, {6, HT}, {7, S}},
                {{8, S}, {8, D}, {8, C}, {12, HT}, {1, S}},
                {{10, HT}, {10, C}, {3, S}, {3, D}, {0, C}},
                {{9, S}, {9, D}, {12, C}, {5, HT}, {2, S}},
                {{0, D}, {10, S}, {7, C}, {4, HT}, {1, D}},
        };
        int colW = (w - 12) / 2;
        // The loop bound and layout assume names and hands both hold nine entries in matching
        // order.
        for (int i = 0; i < 9; i++) {
            int col = i < 5 ? 0 : 1;
            int row = i < 5 ? i : i - 5;
            int rx = x + 8 + col * colW;
            int ry = y + 4 + row * 31;
            g.drawString(font, (i + 1) + ".", rx, ry, GOLD, false);
            g.drawString(font, Component.translatable("gui.melmelix.poker.hand." + names[i]), rx + 14, ry, i == 0 ? GOLD : LIGHT, false);
            for (int k = 0; k < 5; k++)
                mini(g, rx + 14 + k * 15, ry + 10, hands[i][k][0], hands[i][k][1]);
        }
        // The right column has only four rows, so this label takes the empty fifth row slot, 6px
        // lower.
        g.drawString(font, Component.translatable("gui.melmelix.howto.label.beats"),
                x + 8 + colW, y + 4 + 4 * 31 + 6, DIM, false);
    }

    /**
     * Draws a 14x14 chip with bevelled corners; i % 6 keeps non-negative indices within the first
     * six ChipValues entries.
     */
    private void chip(GuiGraphics g, int x, int y, int i) {
        int face = ChipValues.FACE[i % 6];
        int stripe = ChipValues.STRIPE[i % 6];
        g.fill(x + 2, y, x + 12, y + 14, 0xFF000000);
        g.fill(x, y + 2, x + 14, y + 12, 0xFF000000);
        g.fill(x + 2, y + 1, x + 12, y + 13, face);
        g.fill(x + 1, y + 2, x + 13, y + 12, face);
        g.fill(x + 6, y + 1, x + 8, y + 3, stripe);
        g.fill(x + 6, y + 11, x + 8, y + 13, stripe);
        g.fill(x + 1, y + 6, x + 3, y + 8, stripe);
        g.fill(x + 11, y + 6, x + 13, y + 8, stripe);
        // Masking the stripe colour lowers an opaque colour's alpha to 0x60, giving a translucent
        // centre.
        g.fill(x + 4, y + 4, x + 10, y + 10, stripe & 0x60FFFFFF);
    }

    /**
     * Stacks side-on chips upwards, 4px per chip, with y as the bottom of the first chip.
     */
    private void pile(GuiGraphics g, int x, int y, int[] mats) {
        for (int i = 0; i < mats.length; i++) {
            int face = ChipValues.FACE[mats[i] % 6];
            int stripe = ChipValues.STRIPE[mats[i] % 6];
            // (i * 7) % 3 - 1 cycles through -1, 0, 1 to jitter the stack sideways.
            int cx = x + (i * 7) % 3 - 1;
            int yy = y - i * 4;
            g.fill(cx, yy - 4, cx + 26, yy, 0xFF000000);
            g.fill(cx + 1, yy - 3, cx + 25, yy - 1, face);
            // Stripes start at offsets 3, 9, 15 and 21, each 2px wide.
            for (int s = 3; s < 24; s += 6)
                g.fill(cx + s, yy - 3, cx + s + 2, yy - 1, stripe);
        }
    }

    private void buyIn(GuiGraphics g, int cx, int cy) {
        for (int i = 0; i < 3; i++)
            chip(g, cx - 120 + i * 16, cy - 7, i * 2);
        g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.buy_in"),
                cx - 96, cy + 12, DIM);

        g.drawCenteredString(font, "→", cx - 50, cy - 4, GOLD);
        pile(g, cx - 34, cy + 8, new int[]{0, 0, 2, 2, 4});
        g.drawCenteredString(font, Component.translatable("gui.melmelix.howto.label.chips"),
                cx - 21, cy + 12, DIM);

        g.drawCenteredString(font, "→", cx + 14, cy - 4, GOLD);
        pill(g, cx + 30, cy - 8, Component.translatable("gui.melmelix.table.ready"), true);
    }

    /**
     * Centres a row of pills on cx with 6px gaps; total starts at -gap so no trailing gap is
     * counted. Widths of 40 and 50 give total = -6 + 46 + 56 = 96, so drawing starts at cx - 48.
     */
    private void pills(GuiGraphics g, int cx, int y, String[] ids, boolean[] lit) {
        int gap = 6;
        int total = -gap;
        int[] ws = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ws[i] = font.width(Component.translatable("gui.melmelix.howto.btn." + ids[i])) + 16;
            total += ws[i] + gap;
        }
        int x = cx - total / 2;
        for (int i = 0; i < ids.length; i++) {
            pill(g, x, y, Component.translatable("gui.melmelix.howto.btn." + ids[i]), lit[i]);
            x += ws[i] + gap;
        }
    }

    /**
     * Width is the label width plus 16; lit chooses the red gradient over the dark one.
     */
    private void pill(GuiGraphics g, int x, int y, Component label, boolean lit) {
        int w = font.width(label) + 16;
        int h = 16;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.fill(x, y, x + w, y + h, GOLD);
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1,
                lit ? 0xFF5E1824 : 0xFF2A2226, lit ? 0xFF3A0E16 : 0xFF1A1418);
        g.drawCenteredString(font, label, x + w / 2, y + 4, LIGHT);
    }

    private void wheel(GuiGraphics g, int cx, int cy) {
        int r = 36;
        // Fills the disc with one horizontal span per row, of half-width sqrt(r² - dy²).
        for (int dy = -r; dy <= r; dy++) {
            int hw = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1, 0xFF4A2A16);
        }
        for (int i = 0; i < Roulette.POCKETS; i++) {
            int n = Roulette.WHEEL[i];
            // Pockets go around a 30px ring in Roulette.WHEEL order, starting at the top (-π/2)
            // and advancing clockwise on screen.
            double a = Math.PI * 2 * i / Roulette.POCKETS - Math.PI / 2;
            int px = cx + (int) Math.round(Math.cos(a) * 30);
            int py = cy + (int) Math.round(Math.sin(a) * 30);
            int col = n == 0 ? POCKET_GREEN : Roulette.red(n) ? RED : BLACK;
            g.fill(px - 3, py - 3, px + 3, py + 3, col);
        }
        int hr = 18;
        for (int dy = -hr; dy <= hr; dy++) {
            int hw = (int) Math.round(Math.sqrt(hr * hr - dy * dy));
            g.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1, 0xFF6A4020);
            // Rows beyond 12px from centre get no inner fill, so a radius-12 disc sits inside the
            // radius-18 hub (144 = 12²).
            int iw = dy * dy > 144 ? 0 : (int) Math.round(Math.sqrt(144 - dy * dy));
            g.fill(cx - iw, cy + dy, cx + iw, cy + dy + 1, 0xFF8A5E2A);
        }
        g.fill(cx - 2, cy - 10, cx + 2, cy + 10, GOLD);
        g.fill(cx - 10, cy - 2, cx + 10, cy + 2, GOLD);

        // The ball sits on a 23px ring at the angle of pocket 17's index, inside the pocket ring.
        double a = Math.PI * 2 * Roulette.index(17) / Roulette.POCKETS - Math.PI / 2;
        int bx = cx + (int) Math.round(Math.cos(a) * 23);
        int by = cy + (int) Math.round(Math.sin(a) * 23);
        g.fill(bx - 2, by - 2, bx + 2, by + 2, 0xFFFFFFFF);

        int lx = cx + 58;
        key(g, lx, cy - 20, POCKET_GREEN, "0");
        key(g, lx, cy - 4, RED, "1-36");
        key(g, lx, cy + 12, BLACK, "1-36");
        // The label sits 10px outward from the ball, on whichever side of centre the ball falls.
        g.drawCenteredString(font, "17", bx + (bx < cx ? -10 : 10), by - 4, LIGHT);
    }

    /**
     * 8x8 swatch with a one-pixel border and its label 13px to the right.
     */
    private void key(GuiGraphics g, int x, int y, int col, String label) {
        g.fill(x - 1, y - 1, x + 9, y + 9, GOLD_DIM);
        g.fill(x, y, x + 8, y + 8, col);
        g.drawString(font, label, x + 13, y, LIGHT, false);
    }

    /**
     * The payout text shares the swatch colour; the translated name starts at a fixed 50px offset.
     */
    private void legend(GuiGraphics g, int x, int y, int col, String pays, String what) {
        g.fill(x, y + 1, x + 7, y + 8, col);
        g.drawString(font, pays, x + 11, y, col, false);
        g.drawString(font, Component.translatable(what), x + 50, y, LIGHT, false);
    }

    /**
     * Numbers run in columns of three: column (n - 1) / 3 is 8px wide after the 8px zero cell. For
     * 17, (16 / 3) = 5 gives bx + 48.
     */
    private int cellX(int bx, int n) {
        return bx + 8 + ((n - 1) / 3) * 8;
    }

    /**
     * Lower numbers sit lower: n = 1 lands in the bottom row (+20) and n = 3 in the top. For 17,
     * 16 % 3 = 1 gives by + 10.
     */
    private int cellY(int by, int n) {
        return by + (2 - ((n - 1) % 3)) * 10;
    }

    /**
     * Draws a 116x49 board: the zero cell, 12 number columns ending at bx + 104, three 2:1 boxes,
     * a dozens row and a six-spot bottom row. dozen is an index 0 to 2 and outside is one of the
     * codes in even; any other value (such as -1) highlights nothing, and neither does a number
     * outside 1 to 36.
     */
    private void board(GuiGraphics g, int bx, int by, int number, int dozen, int outside) {
        g.fill(bx - 2, by - 2, bx + 118, by + 51, 0xFF2A1A12);
        g.fill(bx, by, bx + 116, by + 49, FELT);

        g.fill(bx, by, bx + 8, by + 30, POCKET_GREEN);
        frame(g, bx, by, bx + 8, by + 30, 0xFFE8E0D0);

        for (int n = 1; n <= 36; n++) {
            int x = cellX(bx, n);
            int y = cellY(by, n);
            g.fill(x, y, x + 8, y + 10, Roulette.red(n) ? RED : BLACK);
            frame(g, x, y, x + 8, y + 10, 0x80E8E0D0);
        }

        for (int r = 0; r < 3; r++)
            frame(g, bx + 104, by + r * 10, bx + 116, by + r * 10 + 10, 0x80E8E0D0);

        for (int d = 0; d < 3; d++) {
            int x = bx + 8 + d * 32;
            frame(g, x, by + 30, x + 32, by + 39, 0x80E8E0D0);
            if (d == dozen) g.fill(x + 1, by + 31, x + 31, by + 38, 0xA060A8F0);
        }

        // Codes 37 and 38 get red and black swatches; outside is compared with each code to pick
        // the framed spot.
        int[] even = {41, 40, 37, 38, 39, 42};
        for (int i = 0; i < 6; i++) {
            int x = bx + 8 + i * 16;
            frame(g, x, by + 39, x + 16, by + 49, 0x80E8E0D0);
            if (even[i] == 37) g.fill(x + 4, by + 41, x + 12, by + 47, RED);
            else if (even[i] == 38) g.fill(x + 4, by + 41, x + 12, by + 47, BLACK);
            if (even[i] == outside) {
                frame(g, x, by + 39, x + 16, by + 49, GREEN);
                frame(g, x + 1, by + 40, x + 15, by + 48, GREEN);
            }
        }

        if (number >= 1 && number <= 36) {
            int x = cellX(bx, number);
            int y = cellY(by, number);
            frame(g, x - 1, y - 1, x + 9, y + 11, GOLD);
            frame(g, x, y, x + 8, y + 10, GOLD);
        }
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, Component label,
                        boolean enabled, boolean lit, int mx, int my, Runnable run) {
        // Hover only counts for enabled buttons. lit picks the red palette, and disabled buttons
        // get a grey one.
        boolean hover = enabled && in(mx, my, x, y, w, h);
        int edge = !enabled ? 0xFF3A3436 : (hover ? 0xFFFFE9A0 : GOLD);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.fill(x, y, x + w, y + h, edge);
        int top = !enabled ? 0xFF241E22 : lit ? (hover ? 0xFF7A2030 : 0xFF5E1824) : (hover ? 0xFF3A3036 : 0xFF2A2226);
        int bot = !enabled ? 0xFF1A1618 : lit ? 0xFF3A0E16 : 0xFF1A1418;
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, top, bot);
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2,
                !enabled ? DIM : hover ? 0xFFFFFFFF : LIGHT);
        // Registering only enabled buttons means greyed buttons ignore clicks.
        if (enabled) hits.add(new Hit(x, y, x + w, y + h, run));
    }

    /**
     * Draws a one-pixel outline inside the rectangle, with x1 and y1 exclusive.
     */
    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        g.fill(x0, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1, y1, c);
        g.fill(x0, y0, x0 + 1, y1, c);
        g.fill(x1 - 1, y0, x1, y1, c);
    }

    /**
     * Half-open test matching the Hit bounds: the right and bottom edges are outside.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
