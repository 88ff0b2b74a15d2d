/*
 * Draws a parchment book screen with several page modes and routes mouse and key input to the mode
 * that is showing. The fields `abilitiesOpen`, `line`, `chapter` and `npcOpen` pick the mode.
 * `render` checks them in order: the abilities half (delegated to `AbilityBookView`), the home
 * page (no line), the chapter map (a line but no chapter), then the quest graph of an open
 * chapter. Progress is read from `QuestBookClient` on every frame, and only item stacks and the
 * gauntlet icon are cached. The click, drag, scroll and key handlers recompute the same boxes the
 * renderers draw (`gearBox`, `turnBox`, `homeRowY`, `nodeBox`, `openBox`), so the layout and the
 * hit tests must change together. Backspace or the corner "<" steps back one level.
 */
package com.melmelix.client.questbook;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.party.PartyScreen;
import com.melmelix.gauntlet.GemType;
import com.melmelix.quest.NpcBook;
import com.melmelix.quest.QuestBook;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Every page position below is an offset from the book's top-left corner, which
 * `bookLeft`/`bookTop` compute fresh on every call, so resizing the window needs no extra
 * bookkeeping.
 */
public class QuestBookScreen extends Screen {
    private static final ResourceLocation BOOK =
            MelmeLixMod.id("textures/gui/quest_book/book.png");
    /**
     * Centring uses BH, but `render` blits TEX_H rows, so the last 8 rows of the art hang below
     * the centred box.
     */
    static final int BW = 296, BH = 188, TEX_H = 196;     // the art is 296x196
    static final int L_X0 = 14, L_X1 = 140;               // left page, relative to the book corner
    static final int R_X0 = 156, R_X1 = 264;              // right page
    /**
     * P_Y1 is also the bottom limit that `write` stops at and the depth the chapter map may reach
     * before it scrolls.
     */
    static final int P_Y0 = 12, P_Y1 = 176;               // content band
    // Quest graph viewport on the left page.
    private static final int VP_X0 = 11, VP_X1 = 143, VP_Y0 = 27, VP_Y1 = 178;
    /**
     * A quest's fractional col/row are multiplied by COL_W/ROW_H to place it in pixels. NODE is
     * the quest tile side and also the height of each home-page questline row.
     */
    private static final int COL_W = 40, ROW_H = 30, NODE = 22;
    /**
     * Four 26 px columns take 104 px, which fits inside the right page's 108 px band (R_X1 -
     * R_X0).
     */
    private static final int TROPHY = 26, TROPHY_COLS = 4;

    // Parchment inks.
    static final int INK = 0x3B2A1A;
    /**
     * Like INK above, these inks are plain 24-bit RGB: `fill` calls OR in 0xFF000000 to make them
     * opaque, while `drawString` receives them unchanged.
     */
    static final int INK_SOFT = 0x7A6650;
    static final int INK_FAINT = 0xA8957A;
    static final int GOLD = 0xB07A08;
    static final int GOLD_LINE = 0xC9A13A;
    static final int DONE = 0x8C7B62;
    static final int GREEN = 0x3C7A2E;

    /**
     * The screen restored by `onClose`, so closing the book returns there instead of to the game.
     */
    private final Screen parent;
    /**
     * Null means the home page. When set, the chapter map shows, unless a chapter is open as well.
     */
    private QuestBook.Line line;
    /**
     * Only set through `openChapter`, which is reached only from the chapter map, so a non-null
     * chapter always comes with a non-null line.
     */
    private QuestBook.Chapter chapter;
    private static final ResourceLocation UNKNOWN_LINE_ICON =
            MelmeLixMod.id("textures/gui/quest_book/unknown_line.png");

    /**
     * Global quest index (from `QuestBook.index`) of the quest clicked in the graph, or -1. It
     * drives the detail page whenever nothing is hovered.
     */
    private int selected = -1;
    /**
     * Pixel offsets added to every node position in the graph. They are kept in range by
     * `clampPan` after each change.
     */
    private double panX, panY;
    /**
     * Set by a press inside the graph viewport. `dragDist` accumulates |dx|+|dy| so a release
     * under 3 px counts as a click rather than a pan.
     */
    private boolean dragging;
    private double dragDist;

    /**
     * Stacks built once per id string by `icon`, so repeated frames reuse the same ItemStack.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();
    /**
     * Cached gauntlet stack, rebuilt only when the stone bitmask differs from `gauntletStones` or
     * the cache is still empty.
     */
    private ItemStack gauntlet = ItemStack.EMPTY;
    private int gauntletStones = -1;

    /**
     * Owns its own pages, scrolling and dragging. This screen only forwards input to it while
     * `abilitiesOpen` is true.
     */
    private final AbilityBookView abilities = new AbilityBookView();
    /**
     * Pixel scroll of the home page's right side, and its limit, recomputed by `renderHome` on
     * each frame it draws trophies.
     */
    private int rightScroll, rightMax;

    public QuestBookScreen(Screen parent) {
        super(Component.translatable("gui.melmelix.quest_book.title"));
        this.parent = parent;
    }

    /**
     * Clamped at 0 so a narrow window pins the book to the left edge: a width of 250 gives
     * (250-296)/2 = -23, which becomes 0.
     */
    private int bookLeft() { return Math.max(0, (width - BW) / 2); }
    private int bookTop() { return Math.max(0, (height - BH) / 2); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Hands control back to the screen that opened the book instead of dropping to the game.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * `computeIfAbsent` resolves each id once. An id that fails to parse, and a registry lookup
     * that yields null or air, both fall back to a plain book, so a bad icon id never draws as an
     * empty slot.
     */
    private ItemStack icon(String id) {
        return icons.computeIfAbsent(id, k -> {
            ResourceLocation rl = ResourceLocation.tryParse(k);
            Item item = rl == null ? Items.BOOK : BuiltInRegistries.ITEM.get(rl);
            // Missing items resolve to air; substitute the plain book
            return new ItemStack(item == null || item == Items.AIR ? Items.BOOK : item);
        });
    }

    /** The gauntlet icon with the player's collected stones in its gem slots. */
    private ItemStack gauntletIcon() {
        // A bitmask with one bit per GemType ordinal; it is compared with the cached mask to skip
        // rebuilding the stack every frame.
        int stones = QuestBookClient.stones();
        if (stones != gauntletStones || gauntlet.isEmpty()) {
            gauntletStones = stones;
            ItemStack g = new ItemStack(ModItems.GAUNTLET.get());
            NonNullList<ItemStack> gems = NonNullList.withSize(GemType.COUNT, ItemStack.EMPTY);
            for (GemType t : GemType.values()) {
                // For example, stones 0b101 fills the gem slots at ordinals 0 and 2 with the
                // matching "<id>_stone" item and leaves the rest empty.
                if ((stones & (1 << t.ordinal())) != 0) {
                    gems.set(t.ordinal(), icon("melmelix:" + t.id() + "_stone"));
                }
            }
            // The gem list is attached as the GEM_SLOTS container component of the freshly created
            // gauntlet stack.
            g.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(gems));
            gauntlet = g;
        }
        return gauntlet;
    }

    /** Renders at 16px; lit in colour, unlit as black silhouettes. Ids of the form
     *  "gui:<path>[@size]" draw a quest-book texture (32px unless a size is given) scaled
     *  down to 16px. */
    private void drawIcon(GuiGraphics g, String id, int x, int y, boolean lit) {
        // For "gui:foo@64" the path becomes "foo" and the size 64, so the whole 64x64 texture is
        // drawn into a 16x16 square. A non-numeric suffix keeps size 32 but is still cut from the
        // path.
        if (id != null && id.startsWith("gui:")) {
            String path = id.substring(4);
            int size = 32;
            int at = path.indexOf('@');
            if (at >= 0) {
                try { size = Integer.parseInt(path.substring(at + 1)); } catch (NumberFormatException ignored) {}
                path = path.substring(0, at);
            }
            ResourceLocation tex = MelmeLixMod.id("textures/gui/quest_book/" + path + ".png");
            RenderSystem.enableBlend();
            // A black shader colour turns the blit into a silhouette. The flush pushes the queued
            // geometry out while that colour is still set, and only then is white restored.
            if (!lit) RenderSystem.setShaderColor(0, 0, 0, 1);
            g.blit(tex, x, y, 16, 16, 0, 0, size, size, size, size);
            if (!lit) { g.flush(); RenderSystem.setShaderColor(1, 1, 1, 1); }
            RenderSystem.disableBlend();
            return;
        }
        // Item ids go through the cached stacks: lit draws the item normally, unlit draws it
        // through the same black-tint trick.
        if (lit) g.renderItem(icon(id), x, y);
        else silhouette(g, icon(id), x, y);
    }

    /** Draws a stack as a flat black silhouette — unencountered things reveal only their shape. */
    private static void silhouette(GuiGraphics g, ItemStack stack, int x, int y) {
        // Tint, draw, flush, then reset. Without the flush the batched item could be drawn after
        // the colour is back to white.
        RenderSystem.setShaderColor(0, 0, 0, 1);
        g.renderItem(stack, x, y);
        g.flush();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The base screen paints first, so the book and everything after it sit on top.
        super.render(g, mouseX, mouseY, partial);
        int x0 = bookLeft();
        int y0 = bookTop();
        RenderSystem.enableBlend();
        // Blits the full 296x196 art at the clamped corner. Blending is needed for its transparent
        // edges.
        g.blit(BOOK, x0, y0, 0, 0, BW, TEX_H, BW, TEX_H);
        RenderSystem.disableBlend();

        // Each page renderer returns the tooltip for what the mouse is over, and it is drawn last
        // so it covers the pages.
        List<Component> tip = null;
        // The turn-back control is offered only on the abilities' own home page. Deeper ability
        // pages go back through their own controls or backspace.
        if (abilitiesOpen) {
            tip = abilities.render(g, font, x0, y0, mouseX, mouseY);
            if (abilities.atHome()) turnControl(g, x0, y0, mouseX, mouseY, false);
        } else if (line == null) {
            tip = renderHome(g, x0, y0, mouseX, mouseY);
            turnControl(g, x0, y0, mouseX, mouseY, true);
        } else if (chapter == null) {
            tip = renderChapters(g, x0, y0, mouseX, mouseY);
        } else {
            tip = renderLine(g, x0, y0, mouseX, mouseY);
        }
        // The gear is drawn on every page. When hovered, its tooltip replaces whatever the page
        // returned.
        if (partyGear(g, x0, y0, mouseX, mouseY)) {
            tip = List.of(Component.translatable("gui.melmelix.party.settings"));
        }
        // Tooltips are skipped when a page returns null or an empty list.
        if (tip != null && !tip.isEmpty()) g.renderComponentTooltip(font, tip, mouseX, mouseY);
    }

    // --- Party settings gear: leads to the party UI ----------------------------------------

    private static final ResourceLocation GEAR =
            MelmeLixMod.id("textures/gui/options_gear.png");

    /** Above the book's top-right corner when there is room, else just inside it. */
    private int[] gearBox(int x0, int y0) {
        // With y0 = 20 the gear sits at y 5, above the book. With y0 = 0 there is no room, so it
        // moves to y 1, just inside the book's top edge.
        return new int[] { x0 + BW - 22, y0 >= 15 ? y0 - 15 : y0 + 1 };
    }

    /** Draws (and hit-tests) the gear; the texture's right half is its hover state. */
    private boolean partyGear(GuiGraphics g, int x0, int y0, int mx, int my) {
        int[] b = gearBox(x0, y0);
        boolean hover = inRect(mx, my, b[0], b[1], 14, 14);
        RenderSystem.enableBlend();
        // The gear texture is 28x14. The u offset 14 selects the right half while hovered.
        g.blit(GEAR, b[0], b[1], hover ? 14 : 0, 0, 14, 14, 28, 14);
        RenderSystem.disableBlend();
        return hover;
    }

    // --- The page turn: quests <-> powers, named by where it leads ------------------------

    private boolean abilitiesOpen;
    /**
     * The person whose entry replaces the trophies on the home page's right side; null shows the
     * trophy and people list.
     */
    private NpcBook.Npc npcOpen;
    private final NpcSection npcs = new NpcSection();

    /** A corner action box at the page foot: right page toward the abilities, left page back to quests. */
    private int[] turnBox(int x0, int y0, boolean toAbilities) {
        // The box width is the label width plus 4 px of padding. The abilities turn is
        // right-aligned to R_X1 and the quests turn starts at L_X0, both in a 10 px strip ending
        // at the page foot.
        Component label = turnLabel(toAbilities);
        int w = font.width(label) + 4;
        return toAbilities ? new int[] { x0 + R_X1 - w, y0 + P_Y1 - 10, w, 10 }
                : new int[] { x0 + L_X0, y0 + P_Y1 - 10, w, 10 };
    }

    private static Component turnLabel(boolean toAbilities) {
        return Component.translatable(toAbilities ? "abilitybook.melmelix.turn_to_abilities"
                : "abilitybook.melmelix.turn_to_quests");
    }

    /**
     * Draws the same box `turnClicked` tests, turning gold while hovered.
     */
    private void turnControl(GuiGraphics g, int x0, int y0, int mx, int my, boolean toAbilities) {
        int[] b = turnBox(x0, y0, toAbilities);
        boolean hover = inRect(mx, my, b[0], b[1], b[2], b[3]);
        g.drawString(font, turnLabel(toAbilities), b[0] + 2, b[1] + 1,
                hover ? GOLD : INK_SOFT, false);
    }

    /**
     * On a hit it sets `abilitiesOpen` to the direction of the box and plays the page-turn sound.
     * A miss leaves all state untouched.
     */
    private boolean turnClicked(int x0, int y0, int mx, int my, boolean toAbilities) {
        int[] b = turnBox(x0, y0, toAbilities);
        if (!inRect(mx, my, b[0], b[1], b[2], b[3])) return false;
        abilitiesOpen = toAbilities;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        return true;
    }

    // --- The home page: QUESTLINES --------------------------------------------------------

    private void centred(GuiGraphics g, Component text, int cx, int y, int color) {
        // Centres by half the text width, so odd widths shift half a pixel left.
        g.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    private void header(GuiGraphics g, Component text, int x0, int x1, int y) {
        centred(g, text, (x0 + x1) / 2, y, INK);
        // A 1 px rule with half alpha, 11 px below the text top, inset 6 px from each side of the
        // band.
        g.fill(x0 + 6, y + 11, x1 - 6, y + 12, 0x807A6650);  // faint rule
    }

    private boolean inRect(int mx, int my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, so boxes that share an edge never both report a hit.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Rows begin 22 px under the page top (below the header rule) and are spaced NODE + ROW_GAP =
     * 26 px apart.
     */
    private static final int ROW_TOP = 22, ROW_GAP = 4;  // rows start below the header rule

    private Component lineRow(int i) { return Component.translatable(QuestBook.LINES.get(i).nameKey()); }

    /**
     * Shared with `mouseClicked`: row 0 lies at y0 + 12 + 22 = y0 + 34, and row 1 at y0 + 60.
     */
    private int homeRowY(int y0, int i) { return y0 + P_Y0 + ROW_TOP + i * (NODE + ROW_GAP); }

    private List<Component> renderHome(GuiGraphics g, int x0, int y0, int mx, int my) {
        List<Component> tip = null;

        header(g, Component.translatable("gui.melmelix.quest_book.questlines"),
                x0 + L_X0, x0 + L_X1, y0 + P_Y0);
        // Rows follow the order of `QuestBook.LINES`, the same order `mouseClicked` uses to map a
        // row to a line.
        for (int i = 0; i < QuestBook.LINES.size(); i++) {
            QuestBook.Line l = QuestBook.LINES.get(i);
            int ry = homeRowY(y0, i);
            int rx = x0 + L_X0;
            // 126 is the page band L_X1 - L_X0, so the whole row is the hover and click target.
            boolean hover = inRect(mx, my, rx, ry, 126, NODE);
            if (hover) g.fill(rx, ry, x0 + L_X1, ry + NODE, 0x303B2A1A);
            // The infinity questline shows the gauntlet with the player's current stones instead
            // of its plain icon.
            g.renderItem(l == QuestBook.INFINITY_SAGA ? gauntletIcon() : icon(l.icon()), rx + 3, ry + 3);
            g.drawString(font, lineRow(i), rx + 24, ry + 3, INK, false);
            // Secret quests are left out of both counts. Side quests count, so "done/total" can
            // include optional work.
            int done = 0, total = 0;
            for (QuestBook.Quest q : l.quests()) {
                if (q.secret()) continue;
                total++;
                if (QuestBookClient.complete(QuestBook.index(q.id()))) done++;
            }
            g.drawString(font, Component.translatable("gui.melmelix.quest_book.progress", done, total),
                    rx + 24, ry + 12, INK_SOFT, false);
        }
        {
            // A placeholder row for a questline not yet revealed.
            int ry = homeRowY(y0, QuestBook.LINES.size());
            // This placeholder row sits one slot past the last line. `mouseClicked` only tests the
            // real rows, so it can be hovered but not opened.
            int rx = x0 + L_X0;
            RenderSystem.enableBlend();
            g.blit(UNKNOWN_LINE_ICON, rx + 3, ry + 3, 0, 0, 16, 16, 16, 16);
            RenderSystem.disableBlend();
            g.drawString(font, Component.literal("???"), rx + 24, ry + 3, INK, false);
            g.drawString(font, Component.translatable("gui.melmelix.quest_book.unknown_line"),
                    rx + 24, ry + 12, INK_SOFT, false);
            if (inRect(mx, my, rx, ry, 126, NODE)) {
                tip = List.of(Component.literal("???").withStyle(ChatFormatting.GRAY));
            }
        }
        // The story-off note wraps at the 126 px page width and starts 30 px above the page foot,
        // so about three lines fit.
        if (QuestBookClient.storyOff()) {
            int y = y0 + P_Y1 - 30;
            for (FormattedCharSequence s : font.split(
                    Component.translatable("gui.melmelix.quest_book.story_off"), 126)) {
                g.drawString(font, s, x0 + L_X0, y, INK_SOFT, false);
                y += 9;
            }
        }

        // --- Right page: TROPHIES — the boss heads you've slain, scrolling with the page. ---
        if (npcOpen != null) {
            // A person's entry fills the right page instead. The trophy scroll and scrollbar are
            // skipped, and `rightMax` keeps its last value.
            npcs.renderDetail(g, font, npcOpen, x0 + R_X0, x0 + R_X1, y0 + P_Y0,
                    y0 + P_Y1 - 12, mx, my);
            return tip;
        }
        // The right-page clip band stops 12 px above P_Y1, leaving the foot free for the turn
        // control.
        int clipTop = y0 + P_Y0, clipBot = y0 + P_Y1 - 12;
        // Tooltips are only taken while the mouse is inside the clip band, so a trophy scrolled
        // out of view cannot be hovered.
        boolean mouseIn = my >= clipTop && my < clipBot;
        // All right-page content is laid out from this shifted origin, so scrolling moves it
        // without changing any layout maths.
        int ty = y0 - rightScroll;
        g.enableScissor(x0 + R_X0 - 2, clipTop, x0 + R_X1 + 2, clipBot);
        header(g, Component.translatable("gui.melmelix.quest_book.trophies"),
                x0 + R_X0, x0 + R_X1, ty + P_Y0);
        // The grid starts 2 px inside the page and 20 px under the header.
        int gx = x0 + R_X0 + 2, gy = ty + P_Y0 + 20;
        int slain = 0;
        for (int i = 0; i < QuestBook.BOSSES.size(); i++) {
            // For example, index 5 falls in column 1, row 1: cx = gx + 26 and cy = gy + 28,
            // because rows are TROPHY + 2 apart.
            int cx = gx + (i % TROPHY_COLS) * TROPHY, cy = gy + (i / TROPHY_COLS) * (TROPHY + 2);
            boolean won = QuestBookClient.slain(i);
            if (won) slain++;
            // A 25 px frame with a 23 px inner panel, warm when slain and darker when not.
            g.fill(cx, cy, cx + TROPHY - 1, cy + TROPHY - 1, 0xFF000000 | (won ? 0x8C6A3A : 0x5A4A38));
            g.fill(cx + 1, cy + 1, cx + TROPHY - 2, cy + TROPHY - 2, 0xFF000000 | (won ? 0xE8D9AE : 0xC9B892));
            ResourceLocation head = MelmeLixMod.id("textures/gui/quest_book/boss/"
                    + QuestBook.BOSSES.get(i) + ".png");
            RenderSystem.enableBlend();
            // Heads not yet slain are tinted almost black. The colour is reset after every head,
            // so a tint never carries over to the next.
            if (!won) RenderSystem.setShaderColor(0.10f, 0.07f, 0.05f, 1);  // near-black silhouette
            g.blit(head, cx + 1, cy + 1, 0, 0, 24, 24, 24, 24);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.disableBlend();
            if (mouseIn && inRect(mx, my, cx, cy, TROPHY - 1, TROPHY - 1)) {
                tip = List.of(won
                        ? Component.translatable("questbook.melmelix.boss." + QuestBook.BOSSES.get(i))
                                .withStyle(ChatFormatting.GOLD)
                        : Component.literal("???").withStyle(ChatFormatting.GRAY));
            }
        }
        // Ceiling division: 9 bosses in 4 columns give 3 rows.
        int rows = (QuestBook.BOSSES.size() + TROPHY_COLS - 1) / TROPHY_COLS;
        centred(g, Component.translatable("gui.melmelix.quest_book.slain",
                slain, QuestBook.BOSSES.size()), x0 + (R_X0 + R_X1) / 2, gy + rows * (TROPHY + 2) + 4, INK_SOFT);

        // --- The people section, below the heads (scrolls with the page). ---
        List<Component>[] npcTip = new List[1];
        // The people section begins 18 px below the trophy rows, leaving room for the slain count
        // centred 4 px below them.
        int npcTop = gy + rows * (TROPHY + 2) + 18;
        // Returns the section's height. The one-element array carries out any tooltip the section
        // wants shown.
        int npcH = npcs.render(g, font, x0 + R_X0, x0 + R_X1, npcTop, mx, my, mouseIn, npcTip);
        // The scissor ends only after the people section, so both it and the trophies are clipped
        // to the band.
        g.disableScissor();
        if (npcTip[0] != null) tip = npcTip[0];

        // Adding `rightScroll` back gives the unscrolled bottom of the content. For example, if
        // that bottom lies 50 px past `clipBot`, `rightMax` is 54 with the 4 px margin.
        rightMax = Math.max(0, npcTop + npcH + rightScroll - clipBot + 4);
        // Pulls the scroll back when the content has shrunk since the last frame.
        rightScroll = Math.min(rightScroll, rightMax);
        if (rightMax > 0) {  // a slim scrollbar at the page edge shows where you are
            // With a band of h = 152 and `rightMax` = 54, the thumb is 152*152/206 = 112 px. It is
            // never shorter than 8 px.
            int h = clipBot - clipTop, bar = Math.max(8, h * h / (h + rightMax));
            int at = clipTop + (int) ((h - bar) * ((float) rightScroll / rightMax));
            g.fill(x0 + R_X1 + 1, clipTop, x0 + R_X1 + 2, clipBot, 0x40A8957A);
            g.fill(x0 + R_X1 + 1, at, x0 + R_X1 + 2, at + bar, 0xC07A6650);
        }
        return tip;
    }

    // --- Chapter map ----------------------------------------------------------------------

    private static int[] chapterCount(QuestBook.Chapter c) {
        // Secret quests are skipped, and the result is {done, total} over what remains, as on the
        // home page.
        int done = 0, total = 0;
        for (QuestBook.Quest q : c.quests()) {
            if (q.secret()) continue;
            total++;
            if (QuestBookClient.complete(QuestBook.index(q.id()))) done++;
        }
        return new int[] { done, total };
    }

    /** The open chapter you're partway through if any, else the first unfinished open one,
     *  else the last open one. */
    private QuestBook.Chapter currentChapter() {
        // The first pass prefers an open chapter where some required (non-side) quest has steps
        // done but is not complete.
        for (QuestBook.Chapter c : line.chapters()) {
            if (!QuestBookClient.chapterOpen(c)) continue;
            for (QuestBook.Quest q : c.quests()) {
                int i = QuestBook.index(q.id());
                if (!q.side() && QuestBookClient.done(i) > 0 && !QuestBookClient.complete(i)) return c;
            }
        }
        // The second pass returns the first open chapter with anything left. Otherwise it returns
        // the last open one, or null if none is open.
        QuestBook.Chapter last = null;
        for (QuestBook.Chapter c : line.chapters()) {
            if (!QuestBookClient.chapterOpen(c)) continue;
            last = c;
            int[] n = chapterCount(c);
            if (n[0] < n[1]) return c;
        }
        return last;
    }

    private static final ResourceLocation UNKNOWN_CHAPTER_ICON =
            MelmeLixMod.id("textures/gui/quest_book/unknown_chapter.png");
    /**
     * CT_PITCH (41 px) is the vertical step between map levels: a 20 px tile plus room for a
     * two-line label and the link bars.
     */
    private static final int CT_TILE = 20, CT_TOP = 27, CT_PITCH = CT_TILE + 21,
            CT_BAR = 4, CT_APART = 155;  // apart row: lowest start of the parentless chapters' row
    /** The chapter picked on the map (null = the current one). Clicking a chapter picks it;
     *  clicking it again opens it. */
    private QuestBook.Chapter pickChapter;
    /** A picked coming chapter instead (details show what it waits on). */
    private QuestBook.Coming pickComing;

    /**
     * Pixel scroll of the chapter map and its limit. `renderChapters` recomputes the limit every
     * frame, and `openLine` seeds both.
     */
    private int treeScroll, treeMax;  // the map scrolls when it overflows the page
    /**
     * Clip band of the map, relative to the book top, used both for the scissor and for deciding
     * whether the mouse is over the map.
     */
    private static final int CT_CLIP0 = 23, CT_CLIP1 = 178;  // the map's clip band

    /** A chapter or coming-chapter tile on the line's map; parent indexes the node list,
     *  level -1 marks chapters without a parent, drawn in a row apart. */
    private record ChapterNode(QuestBook.Chapter chapter, QuestBook.Coming coming, int level,
                               int parent, int centerX, int top, int labelW) {}

    /**
     * Lays out the current line's map fresh on every call, and reads `line`, so it must not run on
     * the home page.
     */
    private List<ChapterNode> chapterNodes() {
        List<ChapterNode> nodes = new ArrayList<>();
        // Coming chapters are attached under their parent id just like real chapters.
        List<QuestBook.Coming> coming = QuestBook.coming(line);
        // 126 px for the default band.
        int span = L_X1 - L_X0;  // usable band across the page
        // A line with no chapters yields no nodes, so the map draws nothing and `treeBottom`
        // returns 0.
        if (line.chapters().isEmpty()) return nodes;
        // Breadth-first: the line's first chapter is the root; each level holds the
        // children of the level above.
        nodes.add(new ChapterNode(line.chapters().get(0), null, 0, -1, L_X0 + span / 2,
                CT_TOP, span));
        // `from`..`to` spans the previous level's nodes. The loop stops when a level adds no
        // children.
        int from = 0, level = 1, top = CT_TOP;
        while (from < nodes.size()) {
            int to = nodes.size();
            // Coming chapters are encoded as negative numbers: coming index 0 becomes -1 and index
            // 2 becomes -3, told apart from chapter indexes by sign.
            List<int[]> kids = new ArrayList<>();  // int[]{parent node, -1-comingIndex | chapterIndex}
            for (int p = from; p < to; p++) {
                String pid = nodes.get(p).chapter() != null ? nodes.get(p).chapter().id()
                        : nodes.get(p).coming().id();
                // Starting at 1 keeps the root from ever becoming a child. Only chapters reachable
                // from the root through parent ids, plus parentless ones, get nodes.
                for (int k = 1; k < line.chapters().size(); k++) {
                    if (pid.equals(line.chapters().get(k).parent())) kids.add(new int[] { p, k });
                }
                for (int k = 0; k < coming.size(); k++) {
                    // Compares with the coming chapter's parent as the receiver, so every coming
                    // chapter needs a non-null parent id.
                    if (coming.get(k).parent().equals(pid)) kids.add(new int[] { p, -1 - k });
                }
            }
            // A level under several parents gets extra room for its bars.
            top += CT_PITCH + (to - from > 1 ? 8 : 0);
            int n = kids.size();
            for (int i = 0; i < n; i++) {
                // Children split the band evenly. With n = 3 the centres are 14+21 = 35, 14+63 =
                // 77 and 14+105 = 119, and each label may take 126/3 - 2 = 40 px.
                int cx = L_X0 + span * (2 * i + 1) / (2 * n);
                int k = kids.get(i)[1];
                nodes.add(new ChapterNode(k >= 0 ? line.chapters().get(k) : null,
                        k >= 0 ? null : coming.get(-1 - k), level, kids.get(i)[0],
                        cx, top, span / n - 2));
            }
            // The nodes just added become the parents for the next pass.
            from = to;
            level++;
        }
        // Chapters without a parent are listed in a row below the tree.
        int row = 0, apart = Math.max(CT_APART, top + 12);
        for (int i = 1; i < line.chapters().size(); i++) {
            if (line.chapters().get(i).parent() == null) {
                // Centre x of L_X0 + 12 puts the tile's left edge 2 px inside the page. The name
                // then gets 126 - 20 - 8 = 98 px beside it.
                nodes.add(new ChapterNode(line.chapters().get(i), null, -1, -1, L_X0 + 12,
                        apart + row * 24, span - CT_TILE - 8));
                row++;
            }
        }
        return nodes;
    }

    /** Whether a chapter is open and all its required, non-secret quests are complete. */
    private static boolean chapterDone(String id) {
        // Looks the id up across every chapter of every line, and an unknown id counts as not
        // done. Unlike `chapterCount`, side quests are ignored here as well as secret ones.
        for (QuestBook.Chapter c : QuestBook.CHAPTERS) {
            if (!c.id().equals(id)) continue;
            if (!QuestBookClient.chapterOpen(c)) return false;
            for (QuestBook.Quest q : c.quests()) {
                if (!q.side() && !q.secret() && !QuestBookClient.complete(QuestBook.index(q.id()))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the real name only once `comingRevealed` allows it.
     */
    private static Component comingName(QuestBook.Coming k) {
        return comingRevealed(k) ? Component.translatable(k.nameKey())
                : Component.literal("???");
    }

    private static boolean comingRevealed(QuestBook.Coming k) {
        // A null `revealedBy` never reveals, an empty one always reveals, and any other value
        // reveals once that chapter is done.
        return k.revealedBy() != null && (k.revealedBy().isEmpty() || chapterDone(k.revealedBy()));
    }

    private static boolean comingUnlocked(QuestBook.Coming k) {
        // With no joins the loop is skipped, so such a coming chapter counts as unlocked at once.
        for (String id : k.joins()) {
            if (!chapterDone(id)) return false;
        }
        return true;
    }

    /**
     * Joining nodes get their own link pass in `renderChapters` instead of the plain
     * parent-to-children links.
     */
    private static boolean joining(ChapterNode r) { return !joinsOf(r).isEmpty(); }

    private static List<String> joinsOf(ChapterNode r) {
        // Coming chapters carry their own join list, while real chapters look theirs up by id in
        // `QuestBook.joins`.
        return r.coming() != null ? r.coming().joins() : QuestBook.joins(r.chapter().id());
    }

    /** Where a node's label ends. */
    private int labelBottom(ChapterNode r) {
        // For a node at top 68 with a one-line label, this is 68 + 20 + 3 + 9 = 100. The link
        // stems start just below this point.
        return r.top() + CT_TILE + 3 + nodeLabel(r).size() * 9;
    }

    /** The lowest point the map draws to. */
    private int treeBottom(List<ChapterNode> nodes) {
        int b = 0;
        // Apart rows only count their tile, since their text sits beside it. The result is in map
        // coordinates, starting from 0.
        for (ChapterNode r : nodes) b = Math.max(b, r.level() < 0 ? r.top() + CT_TILE : labelBottom(r));
        return b;
    }

    /** Best-effort truncation with "...". */
    private Component fit(Component text, int w) {
        // The cut text is rebuilt as a literal string, so any style on the original component is
        // lost once it is truncated.
        if (font.width(text) <= w) return text;
        // Width is reserved for the "..." before cutting, and trailing spaces are stripped so the
        // ellipsis sits against the last word.
        String s = font.plainSubstrByWidth(text.getString(), w - font.width("...")).stripTrailing();
        return Component.literal(s + "...");
    }

    private static Component nodeName(ChapterNode r) {
        if (r.coming() != null) return comingName(r.coming());
        // Locked chapters show "???" so their names stay hidden until they open.
        return QuestBookClient.chapterOpen(r.chapter())
                ? Component.translatable(r.chapter().nameKey()) : Component.literal("???");
    }

    private static Component nodeStatus(ChapterNode r) {
        if (r.coming() != null) {
            // A coming chapter says "coming" only when every join is done and the story is on.
            // Otherwise it reads as locked.
            return Component.translatable(comingUnlocked(r.coming())
                    && !QuestBookClient.storyOff()
                    ? "gui.melmelix.quest_book.chapter_coming"
                    : "gui.melmelix.quest_book.chapter_locked");
        }
        if (!QuestBookClient.chapterOpen(r.chapter())) {
            return Component.translatable("gui.melmelix.quest_book.chapter_locked");
        }
        // Open chapters show the same done/total count as the home rows.
        int[] cn = chapterCount(r.chapter());
        return Component.translatable("gui.melmelix.quest_book.progress", cn[0], cn[1]);
    }

    /** Whether a node's name is shown and its links drawn lit. */
    private static boolean nodeLit(ChapterNode r) {
        // Coming nodes are lit once revealed, and chapters once open.
        return r.coming() != null ? comingRevealed(r.coming())
                : QuestBookClient.chapterOpen(r.chapter());
    }

    /** A node's label in at most two lines; the root and apart rows use one truncated line. */
    private List<FormattedCharSequence> nodeLabel(ChapterNode r) {
        Component name = nodeName(r);
        // Wraps to the node's own label width, which is narrower when more siblings share a level.
        List<FormattedCharSequence> lines = font.split(name, r.labelW());
        // The root (level 0) and apart rows (level -1) skip this branch and get one truncated
        // line.
        if (lines.size() > 1 && r.level() > 0) {
            if (lines.size() == 2) return lines;  // keep the font's own break
            // Three or more lines: keep the first, fit the rest onto a second.
            StringBuilder first = new StringBuilder();
            // Rebuilds the first line's text from its code points, so its char length can be used
            // to index into the plain string.
            lines.get(0).accept((i, style, cp) -> { first.appendCodePoint(cp); return true; });
            // The `Math.min` guard keeps the substring in range when the rebuilt line is as long
            // as the whole name.
            String rest = name.getString().substring(Math.min(name.getString().length(), first.length())).stripLeading();
            return List.of(lines.get(0), fit(Component.literal(rest), r.labelW()).getVisualOrderText());
        }
        return List.of(fit(name, r.labelW()).getVisualOrderText());
    }

    /** Hover and click rect of a node in unscrolled map coordinates; apart rows span the page. */
    private int[] nodeBox(int x0, int y0, ChapterNode r) {
        // Apart rows are hit across the whole page width and the tile's height, since their text
        // runs beside the tile.
        if (r.level() < 0) return new int[] { x0 + L_X0, y0 + r.top(), L_X1 - L_X0, CT_TILE };
        // For example, a label width of 40 with a 60 px name gives max(20, 40) + 2 = 42 px,
        // centred on the node.
        int w = Math.max(CT_TILE, Math.min(r.labelW(), font.width(nodeName(r)))) + 2;
        // The height adds 18 px for a two-line label under child tiles, but only 9 for the root's
        // single line.
        return new int[] { x0 + r.centerX() - w / 2, y0 + r.top(), w,
                CT_TILE + 2 + (r.level() > 0 ? 18 : 9) };
    }

    /** Whether a node is the picked one (the current chapter when nothing is picked). */
    private boolean picked(ChapterNode r) {
        // With nothing picked, the current chapter is highlighted. A coming node is never
        // highlighted by default.
        if (pickChapter == null && pickComing == null) {
            return r.chapter() != null && r.chapter() == currentChapter();
        }
        return r.chapter() != null ? r.chapter() == pickChapter : r.coming() == pickComing;
    }

    private static void chapterTile(GuiGraphics g, int x, int y, boolean open,
                                    boolean pick, boolean hover) {
        // Concentric boxes: an optional 2 px gold halo, a dark outline, then the frame and inner
        // fill, both dimmer when locked.
        if (pick) box(g, x - 2, y - 2, CT_TILE + 4, 0xFF000000 | GOLD, false);  // the picked one glows gold
        box(g, x - 1, y - 1, CT_TILE + 2, 0xFF1E140A, false);
        box(g, x, y, CT_TILE, 0xFF000000 | (open ? 0x6B5236 : 0x2A2016), false);
        box(g, x + 1, y + 1, CT_TILE - 2, 0xFF000000 | (open ? 0xF6EED8 : 0x4A3C2C), false);
        // A translucent white wash shows hover without changing the tile colours.
        if (hover) box(g, x + 1, y + 1, CT_TILE - 2, 0x40FFFFFF, false);
    }

    /** The open control, bottom-right, mirroring the home page's turn box. */
    private int[] openBox(int x0, int y0) {
        // Sized and placed exactly like the abilities turn box, so both controls sit in the same
        // right-page corner.
        Component t = Component.translatable("gui.melmelix.quest_book.open_chapter");
        int w = font.width(t) + 4;
        return new int[] { x0 + R_X1 - w, y0 + P_Y1 - 10, w, 10 };
    }

    /** Which chapter the open button acts on: the picked one, or the current one, if open. */
    private QuestBook.Chapter pickedOpen() {
        // A picked coming chapter blocks the button. Otherwise the picked or current chapter is
        // used, but only if it is open.
        QuestBook.Chapter c = pickComing != null ? null
                : (pickChapter != null ? pickChapter : currentChapter());
        return c != null && QuestBookClient.chapterOpen(c) ? c : null;
    }

    /**
     * Nodes are laid out on every frame, so chapters opening mid-view show up at once.
     */
    private List<Component> renderChapters(GuiGraphics g, int x0, int y0, int mx, int my) {
        List<Component> tip = null;

        // Navigate home: a tiny corner rune, clear of the centred title.
        boolean overBack = inRect(mx, my, x0 + L_X0, y0 + P_Y0, 12, 10);
        // The same 12x10 box is the back target in `mouseClicked`.
        g.drawString(font, "<", x0 + L_X0 + 2, y0 + P_Y0 + 1,
                overBack ? GOLD : INK, false);
        if (overBack) {
            tip = List.of(Component.translatable("gui.melmelix.quest_book.back"));
        }
        // The header band starts 8 px right so the centred title keeps clear of the "<" rune.
        header(g, Component.translatable(line.nameKey()), x0 + L_X0 + 8, x0 + L_X1, y0 + P_Y0);

        // Fresh layout, so this method and `mouseClicked` agree on every box.
        List<ChapterNode> nodes = chapterNodes();
        // The map scrolls under its header.
        int n = nodes.size();
        // The map may extend to P_Y1 before it scrolls. A tree bottom of 230 gives a limit of 54.
        treeMax = Math.max(0, treeBottom(nodes) - P_Y1);
        // Clamped every frame, since the limit can shrink as chapters change state.
        treeScroll = Math.max(0, Math.min(treeMax, treeScroll));
        boolean overTree = inRect(mx, my, x0 + L_X0 - 2, y0 + CT_CLIP0, L_X1 - L_X0 + 4, CT_CLIP1 - CT_CLIP0);
        // Outside the map the sentinel y cannot fall inside any node box, which turns hover off.
        // Inside, the mouse is shifted into unscrolled map coordinates.
        int tmy = overTree ? my + treeScroll : -100000;  // map coordinates for the hover test

        // Links are drawn behind the nodes.
        g.enableScissor(x0 + L_X0 - 3, y0 + CT_CLIP0, x0 + L_X1 + 3, y0 + CT_CLIP1);
        // The pose translate scrolls the drawing, so nodes keep unscrolled positions and only the
        // hover test needs shifting.
        g.pose().pushPose();
        g.pose().translate(0, -treeScroll, 0);
        // Parent to children: a stem down, a bar across, a drop into each child. Nodes that
        // join several chapters are linked in the next pass.
        for (int p = 0; p < n; p++) {
            // For each node, gather the x range of its plain children. They share one level, so
            // any child's top serves for all of them.
            ChapterNode par = nodes.get(p);
            int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, top = 0;
            boolean anyLit = false;
            for (ChapterNode r : nodes) {  // every child's stem (joins handled below)
                if (r.parent() == p && !joining(r)) {
                    lo = Math.min(lo, r.centerX()); hi = Math.max(hi, r.centerX());
                    top = r.top();
                    anyLit |= nodeLit(r);
                }
            }
            // `lo` <= `hi` only when at least one plain child was found.
            if (lo <= hi) {
                // 1 px below the parent's label, however many lines it takes.
                int stem = y0 + labelBottom(par) + 1;  // below the parent's label
                int px = x0 + par.centerX();
                // The bar runs 5 px above the child tiles, and each drop ends 2 px above its tile.
                int barY = y0 + top - 4 - 1;
                // A single child straight below its parent needs only one stem, with no bar.
                if (lo == hi && lo == par.centerX()) {
                    g.fill(px - 1, stem, px + 1, y0 + top - 2,
                            0xFF000000 | (anyLit ? 0x6B5236 : INK_FAINT));
                } else {
                    // Stem, bar and drops are lit if any child is lit. A drop is also lit when its
                    // own child is.
                    g.fill(px - 1, stem, px + 1, barY + 1, 0xFF000000 | (anyLit ? 0x6B5236 : INK_FAINT));
                    g.fill(x0 + Math.min(lo, par.centerX()) - 1, barY - 1,
                            x0 + Math.max(hi, par.centerX()) + 1, barY + 1,
                            0xFF000000 | (anyLit ? 0x6B5236 : INK_FAINT));
                    for (ChapterNode r : nodes) {
                        if (r.parent() == p && !joining(r)) {
                            g.fill(x0 + r.centerX() - 1, barY - 1, x0 + r.centerX() + 1,
                                    y0 + r.top() - 2, 0xFF000000 | ((nodeLit(r) || anyLit)
                                            ? 0x6B5236 : INK_FAINT));
                        }
                    }
                }
            }
        }
        // Joining nodes: a stem from below each joined chapter's label, one bar across,
        // then the drop into the tile; lit when the node is.
        for (ChapterNode r : nodes) {
            // A joining node is linked from every node whose id is in its join list, wherever that
            // node sits on the map.
            if (!joining(r)) continue;
            // The bar starts at the node's own centre, so it always reaches the drop. It sits 1 px
            // higher than the plain bars.
            int lo = r.centerX(), hi = r.centerX(), barY = y0 + r.top() - 4 - 2;
            boolean lit = nodeLit(r);
            List<ChapterNode> from = new ArrayList<>();
            for (ChapterNode q : nodes) {
                String id = q.chapter() != null ? q.chapter().id() : q.coming().id();
                // Join ids missing from the map add no stem, and the node never links to itself.
                if (q != r && joinsOf(r).contains(id)) {
                    from.add(q);
                    lo = Math.min(lo, q.centerX());
                    hi = Math.max(hi, q.centerX());
                }
            }
            int color = 0xFF000000 | (lit ? 0x6B5236 : INK_FAINT);
            // Each source gets a stem from just under its label down to the shared bar.
            for (ChapterNode q : from) g.fill(x0 + q.centerX() - 1, y0 + labelBottom(q) + 1,
                    x0 + q.centerX() + 1, barY + 1, color);
            // One bar across, one stem down into the tile.
            g.fill(x0 + lo - 1, barY - 1, x0 + hi + 1, barY + 1, color);
            g.fill(x0 + r.centerX() - 1, barY - 1, x0 + r.centerX() + 1, y0 + r.top() - 2, color);
        }
        // A rule above the row of chapters without a parent.
        int apartTop = Integer.MAX_VALUE;
        // The lowest top among apart nodes is the first apart row. The rule is drawn 4 px above
        // it, only when that row exists.
        for (ChapterNode r : nodes) if (r.level() < 0) apartTop = Math.min(apartTop, r.top());
        if (apartTop != Integer.MAX_VALUE) {
            g.fill(x0 + L_X0 + 6, y0 + apartTop - 4, x0 + L_X1 - 6, y0 + apartTop - 3,
                    0x607A6650);
        }
        for (ChapterNode r : nodes) {
            int[] b = nodeBox(x0, y0, r);
            // Uses the map-space mouse y, and the box is in unscrolled coordinates too.
            boolean hover = inRect(mx, tmy, b[0], b[1], b[2], b[3]);
            // Coming chapters are never drawn open, so their tiles always show the dark locked
            // colours.
            boolean open = r.chapter() != null && QuestBookClient.chapterOpen(r.chapter());
            // The tile is centred on the node's x and its top edge sits at the node's top.
            int tx = x0 + r.centerX() - CT_TILE / 2, ty = y0 + r.top();
            chapterTile(g, tx, ty, open, picked(r), hover);
            if (r.coming() != null) {
                RenderSystem.enableBlend();
                // Coming chapters always draw the unknown icon in place of a chapter icon.
                g.blit(UNKNOWN_CHAPTER_ICON, tx + 2, ty + 2, 0, 0, 16, 16, 16, 16);
                RenderSystem.disableBlend();
            } else {
                drawIcon(g, r.chapter().icon(), tx + 2, ty + 2, open);
            }
            // Apart rows: name and status beside the tile; tree nodes: the name under it.
            int color = open ? INK : INK_SOFT;
            // Apart rows draw a name line and a status line at the right of the tile, both fitted
            // to the label width.
            if (r.level() < 0) {
                g.drawString(font, fit(nodeName(r), r.labelW()), tx + CT_TILE + 5, ty + 2, color, false);
                g.drawString(font, fit(nodeStatus(r), r.labelW()), tx + CT_TILE + 5, ty + 11,
                        open ? INK_SOFT : INK_FAINT, false);
            } else {
                // Tree labels start 3 px under the tile, each line centred on the node.
                int ly = ty + CT_TILE + 3;
                for (FormattedCharSequence s : nodeLabel(r)) {
                    g.drawString(font, s, x0 + r.centerX() - font.width(s) / 2, ly, color, false);
                    ly += 9;
                }
            }
            // When boxes overlap, the later node in the list wins the tooltip.
            if (hover) {
                tip = List.of(nodeName(r).copy().withStyle(open ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                        nodeStatus(r).copy().withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        // The pose and scissor are restored before the detail page, which must not scroll or clip.
        g.pose().popPose();
        g.disableScissor();
        // The scroll marks, at the clip edges, only while there is more to see that way.
        if (treeScroll > 0) g.drawString(font, "\u25B2", x0 + L_X1 - 6, y0 + CT_CLIP0, INK_FAINT, false);
        // The arrows show only while content is hidden in that direction.
        if (treeScroll < treeMax) g.drawString(font, "\u25BC", x0 + L_X1 - 6, y0 + CT_CLIP1 - 9, INK_FAINT, false);

        // A picked coming chapter shows what it waits on.
        if (pickComing != null) {
            // A picked coming chapter shows its wait note, and no open button is drawn.
            renderComingDetails(g, x0, y0, pickComing);
            return tip;
        }
        // Otherwise the picked (or current) chapter, with its open control.
        QuestBook.Chapter shown = pickChapter != null ? pickChapter : currentChapter();
        // Null when nothing is picked and no chapter is open yet, leaving the right page empty.
        if (shown != null) {
            renderChapterDetails(g, x0, y0, shown);
            // The open control appears only for open chapters, matching `pickedOpen`.
            if (QuestBookClient.chapterOpen(shown)) {
                int[] b = openBox(x0, y0);
                boolean h = inRect(mx, my, b[0], b[1], b[2], b[3]);
                g.drawString(font, Component.translatable("gui.melmelix.quest_book.open_chapter"),
                        b[0] + 2, b[1] + 1, h ? GOLD : INK_SOFT, false);
            }
        }
        return tip;
    }

    /** Shows a coming chapter: its name once revealed, and a hint about what it waits on. */
    private void renderComingDetails(GuiGraphics g, int x0, int y0, QuestBook.Coming k) {
        // A 16 px icon with a 20 px text column beside it.
        int x = x0 + R_X0, w = R_X1 - R_X0, y = y0 + P_Y0;
        RenderSystem.enableBlend();
        g.blit(UNKNOWN_CHAPTER_ICON, x, y, 0, 0, 16, 16, 16, 16);
        RenderSystem.disableBlend();
        int ty = y + 4;
        List<FormattedCharSequence> lines = font.split(comingName(k), w - 20);
        // A one-line name sits 4 px down beside the icon, while a wrapped name starts level with
        // its top.
        if (lines.size() > 1) ty = y;
        for (FormattedCharSequence s : lines) {
            g.drawString(font, s, x + 20, ty, INK_SOFT, false);
            ty += 9;
        }
        // The rule goes under the icon or the name, whichever reaches lower.
        y = Math.max(y + 18, ty + 1);
        g.fill(x, y, x + w, y + 1, 0x807A6650);  // rule, as chapter details use
        // Story-off wins over everything else. Otherwise the hint depends on whether every join
        // chapter is done.
        write(g, Component.translatable(QuestBookClient.storyOff()
                ? "gui.melmelix.quest_book.story_off_locked"
                : comingUnlocked(k)
                ? "gui.melmelix.quest_book.chapter_coming_hint"
                : "gui.melmelix.quest_book.chapter_coming_locked_hint"), x, y + 4, w, INK_FAINT);
    }

    /** Shows the picked (or current) chapter: name + progress, the quest list, or a lock note. */
    private void renderChapterDetails(GuiGraphics g, int x0, int y0, QuestBook.Chapter c) {
        // Locked chapters get a dark icon, a "???" name and a hint in place of the quest list.
        boolean open = QuestBookClient.chapterOpen(c);
        int x = x0 + R_X0, w = R_X1 - R_X0, y = y0 + P_Y0;
        drawIcon(g, c.icon(), x, y, open);
        Component name = open ? Component.translatable(c.nameKey()) : Component.literal("???");
        int ty = y + 4;
        List<FormattedCharSequence> lines = font.split(name, w - 20);
        if (lines.size() > 1) ty = y;
        for (FormattedCharSequence s : lines) {
            g.drawString(font, s, x + 20, ty, open ? INK : INK_SOFT, false);
            ty += 9;
        }
        y = Math.max(y + 18, ty + 1);
        g.fill(x, y, x + w, y + 1, 0x807A6650);  // rule, as quest details use
        y += 4;
        if (!open) {
            write(g, Component.translatable(QuestBookClient.storyOff()
                    ? "gui.melmelix.quest_book.story_off_locked"
                    : "gui.melmelix.quest_book.chapter_locked_hint"), x, y, w, INK_FAINT);
            return;
        }
        int[] cn = chapterCount(c);
        // Progress first, then one bullet per visible quest, each wrapped by `write`.
        y = write(g, Component.translatable("gui.melmelix.quest_book.progress", cn[0], cn[1]), x, y, w, INK_SOFT) + 3;
        // Only the first revealed, unfinished, required quest is gold. Later ones of the same kind
        // drop to soft ink.
        boolean current = false;
        for (QuestBook.Quest q : c.quests()) {
            int i = QuestBook.index(q.id());
            // Secret quests stay out of the list until revealed.
            if (!shown(q, i)) continue;
            boolean revealed = QuestBookClient.revealed(i);
            boolean complete = QuestBookClient.complete(i);
            int color = !revealed ? INK_FAINT : complete ? GREEN
                    : (!current && !q.side()) ? GOLD : INK_SOFT;
            if (revealed && !complete && !q.side()) current = true;
            y = write(g, Component.literal("• ").append(questName(i)), x, y, w, color) + 1;
        }
    }

    // --- Quest graph of an open chapter ----------------------------------------------------

    private int nodeX(QuestBook.Quest q) {
        // 77 is the viewport's centre x ((11 + 143) / 2), so column 0 is centred. For example, col
        // -1 gives 37 before pan.
        return 77 + Math.round(q.col() * COL_W) + (int) Math.round(panX);
    }

    private int nodeY(QuestBook.Quest q) {
        // 43 is VP_Y0 + 16, so row 0 sits 16 px into the viewport, the same offset `clampPan`
        // assumes.
        return 43 + Math.round(q.row() * ROW_H) + (int) Math.round(panY);
    }

    private static boolean shown(QuestBook.Quest q, int i) {
        // Non-secret quests always show, even unrevealed as silhouettes. Secret ones only show
        // once revealed.
        return !q.secret() || QuestBookClient.revealed(i);
    }

    /** The frontier: first undone required quest (or last required), for the pulsing ring. */
    private int current() {
        // Returns a global quest index, or -1 when the chapter has no required quests. If all are
        // done, it falls back to the last required one.
        int last = -1;
        for (QuestBook.Quest q : chapter.quests()) {
            int i = QuestBook.index(q.id());
            if (q.side()) continue;
            last = i;
            if (QuestBookClient.revealed(i) && !QuestBookClient.complete(i)) return i;
        }
        return last;
    }

    private void openLine(QuestBook.Line l) {
        // `line` must be set first, since `currentChapter` and `chapterNodes` both read it.
        line = l;
        chapter = null;
        pickChapter = null;
        pickComing = null;
        // The map opens scrolled to the current chapter.
        treeScroll = 0;
        QuestBook.Chapter cur = currentChapter();
        List<ChapterNode> nodes = chapterNodes();
        treeMax = Math.max(0, treeBottom(nodes) - P_Y1);
        for (ChapterNode r : nodes) {
            // Scrolls so the current chapter's tile lands 70 px below the map origin. A tile at
            // top 150 gives a scroll of 80, clamped to the limit.
            if (r.chapter() != null && r.chapter() == cur && r.level() >= 0) treeScroll = Math.max(0, Math.min(treeMax, r.top() - 70));
        }
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    private void openChapter(QuestBook.Chapter c) {
        chapter = c;
        // Clears the previous chapter's selection, which would otherwise point at a quest of
        // another chapter.
        selected = -1;
        panX = 0;
        int cur = current();
        QuestBook.Quest q = cur < 0 ? null : QuestBook.ALL.get(cur);
        // Centres the current quest's row vertically: half of 151 is 75.5, so row 4 gives 75.5 -
        // (16 + 120) = -60.5 before clamping.
        panY = q == null ? 0 : (VP_Y1 - VP_Y0) / 2.0 - (16 + q.row() * ROW_H);
        clampPan();
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /** Whether the chapter's graph is wider than tall; such chapters wheel sideways by default. */
    private boolean wideChapter() {
        // An empty or missing chapter counts as tall, so the wheel pans vertically.
        if (chapter == null || chapter.quests().isEmpty()) return false;
        float minRow = Float.MAX_VALUE, maxRow = -Float.MAX_VALUE;
        float minCol = Float.MAX_VALUE, maxCol = -Float.MAX_VALUE;
        for (QuestBook.Quest q : chapter.quests()) {
            minRow = Math.min(minRow, q.row()); maxRow = Math.max(maxRow, q.row());
            minCol = Math.min(minCol, q.col()); maxCol = Math.max(maxCol, q.col());
        }
        // Spans are compared in pixels. For example, cols 0..4 give 160 px and rows 0..3 give 90
        // px, so the chapter is wide.
        return (maxCol - minCol) * COL_W > (maxRow - minRow) * ROW_H;
    }

    private static boolean scrollModifierDown() {
        // Shift, or the sprint key when it is bound to a keyboard key, counts as the modifier.
        if (hasShiftDown()) return true;
        Minecraft mc = Minecraft.getInstance();
        InputConstants.Key key = mc.options.keySprint.getKey();
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() > 0
                && InputConstants.isKeyDown(mc.getWindow().getWindow(), key.getValue());
    }

    /** Keeps the chapter's graph within reach of the viewport. */
    private void clampPan() {
        // For an empty quest list the extremes stay infinite, which gives bounds of 0..0, so the
        // pan snaps to 0.
        if (chapter == null) return;
        float minRow = Float.MAX_VALUE, maxRow = -Float.MAX_VALUE;
        float minCol = Float.MAX_VALUE, maxCol = -Float.MAX_VALUE;
        for (QuestBook.Quest q : chapter.quests()) {
            minRow = Math.min(minRow, q.row()); maxRow = Math.max(maxRow, q.row());
            minCol = Math.min(minCol, q.col()); maxCol = Math.max(maxCol, q.col());
        }
        // Graph extents in viewport space, padded by a node on each side.
        double top = 16 + minRow * ROW_H - NODE;
        double bottom = 16 + maxRow * ROW_H + NODE;
        double h = VP_Y1 - VP_Y0;
        // For rows 0..8: top = -6 and bottom = 278, so lo = min(0, 151 - 278 - 4) = -131 and hi =
        // max(0, 6 + 4) = 10. The pan can bring either end 4 px into view.
        double lo = Math.min(0, h - bottom - 4), hi = Math.max(0, -top + 4);
        panY = Math.max(lo, Math.min(hi, panY));
        // Horizontally the graph is measured from the viewport's centre.
        double half = (VP_X1 - VP_X0) / 2.0;
        // For cols -2..2: left = -102 and right = 102, and with half = 66 the pan is held within
        // -40..40.
        double left = minCol * COL_W - NODE, right = maxCol * COL_W + NODE;
        panX = Math.max(Math.min(0, half - right - 4), Math.min(Math.max(0, -half - left + 4), panX));
    }

    private int hovered(int x0, int y0, int mx, int my) {
        // Nothing outside the viewport counts as hovered, even a node drawn partly over its edge.
        if (!inRect(mx, my, x0 + VP_X0, y0 + VP_Y0, VP_X1 - VP_X0, VP_Y1 - VP_Y0)) return -1;
        // Returns the first visible quest whose tile contains the mouse, as a global index.
        for (QuestBook.Quest q : chapter.quests()) {
            int i = QuestBook.index(q.id());
            if (!shown(q, i)) continue;
            int nx = x0 + nodeX(q) - NODE / 2, ny = y0 + nodeY(q) - NODE / 2;
            if (inRect(mx, my, nx, ny, NODE, NODE)) return i;
        }
        return -1;
    }

    private List<Component> renderLine(GuiGraphics g, int x0, int y0, int mx, int my) {
        List<Component> tip = null;

        // Navigate back to the chapter map: a tiny corner rune, clear of the centred title.
        boolean overBack = inRect(mx, my, x0 + L_X0, y0 + P_Y0, 12, 10);
        g.drawString(font, "<", x0 + L_X0 + 2, y0 + P_Y0 + 1,
                overBack ? GOLD : INK, false);
        if (overBack) {
            tip = List.of(Component.translatable("gui.melmelix.quest_book.back_chapters"));
        }
        header(g, Component.translatable(chapter.nameKey()), x0 + L_X0 + 8, x0 + L_X1, y0 + P_Y0);

        // Hover is computed before the scissor, using the same viewport test the click uses.
        int hover = hovered(x0, y0, mx, my);
        g.enableScissor(x0 + VP_X0, y0 + VP_Y0, x0 + VP_X1, y0 + VP_Y1);

        // Links from each quest's parent, axis-aligned: across, then down.
        for (QuestBook.Quest q : chapter.quests()) {
            int i = QuestBook.index(q.id());
            // Root quests, hidden ones and those `QuestBook.unlinked` names get no link.
            if (q.parent() == null || !shown(q, i) || QuestBook.unlinked(q.id())) continue;
            // The parent is fetched from the global list, and its link uses its own col/row.
            QuestBook.Quest p = QuestBook.get(q.parent());
            int pi = QuestBook.index(p.id());
            // Gold when both ends are complete, brown when the child is revealed, faint otherwise.
            int color = (QuestBookClient.complete(i) && QuestBookClient.complete(pi))
                    ? GOLD_LINE : QuestBookClient.revealed(i) ? 0x6B5236 : INK_FAINT;
            int ax = x0 + nodeX(p), ay = y0 + nodeY(p);
            int bxx = x0 + nodeX(q), byy = y0 + nodeY(q);
            // Same column: one vertical line from the parent's bottom edge to the child's top
            // edge.
            if (ax == bxx) {
                g.fill(ax - 1, ay + NODE / 2, ax + 1, byy - NODE / 2, 0xFF000000 | color);
            } else {
                // Otherwise a line across at the parent's centre height, then down. With the
                // parent at 77 and the child at 117, it runs from 88 to 118 and drops at 116..118.
                int from = bxx > ax ? ax + NODE / 2 : bxx;
                int to = bxx > ax ? bxx + 1 : ax - NODE / 2;
                g.fill(from, ay - 1, to, ay + 1, 0xFF000000 | color);
                g.fill(bxx - 1, ay - 1, bxx + 1, byy - NODE / 2, 0xFF000000 | color);
            }
        }

        int cur = current();
        // Flips every 600 ms, and stays off in low-performance mode so the ring stays steady.
        boolean pulse = !LowPerf.on() && (Util.getMillis() / 600) % 2 == 0;
        for (QuestBook.Quest q : chapter.quests()) {
            int i = QuestBook.index(q.id());
            if (!shown(q, i)) continue;
            int nx = x0 + nodeX(q) - NODE / 2, ny = y0 + nodeY(q) - NODE / 2;
            // Only vertical culling is done here. Nodes off to the sides are left to the scissor.
            if (ny > y0 + VP_Y1 || ny + NODE < y0 + VP_Y0) continue;  // off the viewport
            boolean revealed = QuestBookClient.revealed(i);
            boolean complete = QuestBookClient.complete(i);
            int border, fill;
            // Hidden quests are dark, completed ones get a gold border (purple for secret), and
            // the current one pulses gold.
            if (!revealed) { border = 0x2A2016; fill = 0x4A3C2C; }
            else if (complete) { border = q.secret() ? 0x8A3CC8 : GOLD_LINE; fill = 0xF3E3A8; }
            else { border = (i == cur && pulse) ? GOLD_LINE : 0x6B5236; fill = 0xF6EED8; }

            // Side quests use cut-corner boxes for every layer, including the selection halo.
            if (i == selected) box(g, nx - 2, ny - 2, NODE + 4, 0xFF000000 | GOLD, q.side());
            box(g, nx - 1, ny - 1, NODE + 2, 0xFF1E140A, q.side());
            box(g, nx, ny, NODE, 0xFF000000 | border, q.side());
            g.fill(nx + 2, ny + 2, nx + NODE - 2, ny + NODE - 2, 0xFF000000 | fill);
            // The hover wash covers only the inner fill, leaving the border visible.
            if (i == hover) g.fill(nx + 2, ny + 2, nx + NODE - 2, ny + NODE - 2, 0x40FFFFFF);
            drawIcon(g, q.icon(), nx + 3, ny + 3, revealed);
        }

        g.disableScissor();

        // The hovered quest's name, grey while unrevealed.
        if (hover >= 0) tip = List.of(questName(hover).copy()
                .withStyle(QuestBookClient.revealed(hover) ? ChatFormatting.GOLD : ChatFormatting.GRAY));

        // Details follow the hovered quest, then the selected one, then the current one, and show
        // nothing if none exists.
        int show = hover >= 0 ? hover : selected >= 0 ? selected : cur;
        if (show >= 0) renderDetails(g, x0, y0, show);
        return tip;
    }

    /** A filled square, or one with clipped corners (used for side quests). */
    private static void box(GuiGraphics g, int x, int y, int size, int color, boolean cut) {
        // Plain quests and tiles use a solid square.
        if (!cut) {
            g.fill(x, y, x + size, y + size, color);
            return;
        }
        // Three overlapping fills make corners notched 2 px, with a 1 px step between.
        g.fill(x + 2, y, x + size - 2, y + size, color);
        g.fill(x, y + 2, x + size, y + size - 2, color);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, color);
    }

    private Component questName(int i) {
        // Unrevealed quests always read "???".
        return QuestBookClient.revealed(i)
                ? Component.translatable(QuestBook.ALL.get(i).nameKey())
                : Component.literal("???");
    }

    private Component stepText(QuestBook.Quest q, int s) {
        // All step wording comes from `QuestBookClient`, so this screen never reads step text
        // directly.
        return QuestBookClient.stepText(q, s);
    }

    /** Word-wrapped write, clipped to the page's content bottom; returns the next line y. */
    private int write(GuiGraphics g, Component text, int x, int y, int w, int color) {
        // Wraps to w, and each line needs 8 px above the page foot.
        for (FormattedCharSequence s : font.split(text, w)) {
            // The limit uses the live `bookTop`, not the caller's y, and the return value is where
            // drawing stopped.
            if (y + 8 > bookTop() + P_Y1) return y;
            g.drawString(font, s, x, y, color, false);
            y += 9;
        }
        return y;
    }

    /**
     * The quest's index selects it from the global list. The header mirrors the chapter details
     * layout.
     */
    private void renderDetails(GuiGraphics g, int x0, int y0, int i) {
        QuestBook.Quest q = QuestBook.ALL.get(i);
        boolean revealed = QuestBookClient.revealed(i);
        boolean complete = QuestBookClient.complete(i);
        int x = x0 + R_X0, w = R_X1 - R_X0, y = y0 + P_Y0;

        drawIcon(g, q.icon(), x, y, revealed);
        int ty = y + 4;
        List<FormattedCharSequence> name = font.split(questName(i), w - 20);
        if (name.size() > 1) ty = y;  // wrapped names stack up beside the icon
        for (FormattedCharSequence s : name) {
            g.drawString(font, s, x + 20, ty, revealed ? INK : INK_SOFT, false);
            ty += 9;
        }
        y = Math.max(y + 18, ty + 1);  // past the icon; the rule goes under whichever is longer
        g.fill(x, y, x + w, y + 1, 0x807A6650);
        y += 4;

        // A revealed side quest first says whether it is secret or plain side content.
        if (q.side() && revealed) {
            y = write(g, Component.translatable(q.secret()
                    ? "gui.melmelix.quest_book.secret"
                    : "gui.melmelix.quest_book.side"), x, y, w, INK_SOFT) + 2;
        }
        // A quest marked as coming soon shows only that note, with no steps.
        if (QuestBook.soon(q.id()) && revealed) {
            write(g, Component.translatable("gui.melmelix.quest_book.quest_coming"), x, y, w, INK_FAINT);
            return;
        }
        // Unrevealed quests show a single "???" and stop.
        if (!revealed) {
            write(g, Component.literal("???"), x, y, w, INK_FAINT);
            return;
        }

        // Only the quest with id "courier" gets its italic description above the steps.
        if ("courier".equals(q.id())) {
            // The courier quest shows its description above the steps.
            y = write(g, Component.translatable(q.descKey()).withStyle(ChatFormatting.ITALIC), x, y, w, INK_SOFT) + 3;
        }
        // Steps before `done` are struck through, the step at `done` is gold, and later steps show
        // "???" unless the story is off.
        int done = QuestBookClient.done(i);
        boolean off = QuestBookClient.storyOff();
        List<Component> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int s = 0; s < q.steps().size(); s++) {
            if (s < done) {
                lines.add(Component.literal("• ").append(stepText(q, s).copy().withStyle(ChatFormatting.STRIKETHROUGH)));
                colors.add(DONE);
            } else if (s == done) {
                lines.add(Component.literal("• ").append(stepText(q, s)));
                colors.add(GOLD);
            } else {
                lines.add(Component.literal("• ").append(off ? stepText(q, s) : Component.literal("???")));
                colors.add(off ? INK_SOFT : INK_FAINT);
            }
        }
        // A claimed quest ends with who claimed it: an empty claimer name gives the unknown form,
        // and the courier gets its own note.
        if (QuestBookClient.claimed(i)) {
            String who = QuestBookClient.claimer(i);
            Component note;
            // The courier quest never names a claimer.
            if ("courier".equals(q.id())) {
                note = Component.translatable("gui.melmelix.quest_book.old_news");
            } else if (who.isEmpty()) {
                note = Component.translatable("gui.melmelix.quest_book.claimed_unknown");
            } else {
                note = Component.translatable("gui.melmelix.quest_book.claimed", who);
            }
            lines.add(note.copy().withStyle(ChatFormatting.ITALIC));
            colors.add(INK_SOFT);
        } else if (complete) {
            lines.add(Component.translatable("gui.melmelix.quest_book.complete"));
            colors.add(GREEN);
        }

        // Step text can be long but the page isn't: shrink step by step until it fits.
        int room = (y0 + P_Y1) - y;
        // At each scale the text wraps at w/s, so it grows wider as it shrinks, and the height
        // counts 9 px per line plus 2 per entry. With room 60 and 80 px at full size, 0.85 fits if
        // it drops to 70 (59.5). If none fits, 0.6 stays.
        float scale = 1f;
        for (float s : new float[] { 1f, 0.85f, 0.7f, 0.6f }) {
            scale = s;
            int h = 0;
            for (Component c : lines) h += font.split(c, (int) (w / s)).size() * 9 + 2;
            if (h * s <= room) break;
        }
        g.pose().pushPose();
        // Translating before scaling keeps the block's top-left at (x, y) while its contents
        // shrink.
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        int ly = 0;
        // Width and limit are converted to scaled units, so clipping still lands at the page foot.
        int lw = (int) (w / scale), limit = (int) (room / scale);
        for (int n = 0; n < lines.size(); n++) {
            for (FormattedCharSequence s : font.split(lines.get(n), lw)) {
                // Once a line would overflow, the rest of that entry is dropped, and every later
                // entry fails the same test.
                if (ly + 8 > limit) break;
                g.drawString(font, s, 0, ly, colors.get(n), false);
                ly += 9;
            }
            ly += 2;
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x0 = bookLeft(), y0 = bookTop();
        int mx = (int) mouseX, my = (int) mouseY;
        int[] gear = gearBox(x0, y0);
        // The gear is tested first on every page, and opens the party screen with this book as its
        // parent.
        if (button == 0 && inRect(mx, my, gear[0], gear[1], 14, 14)) {
            Minecraft mc = Minecraft.getInstance();
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            mc.setScreen(new PartyScreen(this));
            return true;
        }
        // While abilities are open, left clicks never reach the quest pages: the turn-back box
        // comes first, then the abilities view.
        if (button == 0 && abilitiesOpen) {
            if (abilities.atHome() && turnClicked(x0, y0, mx, my, false)) return true;  // flip back
            if (abilities.click(x0, y0, mx, my)) return true;
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (button == 0) {
            if (line == null) {
                // The turn to the abilities half of the book.
                if (turnClicked(x0, y0, mx, my, true)) return true;
                // In a person's entry, the back target returns to the trophy and people list.
                if (npcOpen != null && npcs.backHit(x0 + R_X0, y0 + P_Y0, mx, my)) {
                    npcOpen = null;
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                    return true;
                }
                // A person on the right page opens their entry.
                NpcBook.Npc hit = npcOpen == null ? npcs.hit(mx, my) : null;
                // People are hit-tested only while no entry is open.
                if (hit != null) {
                    npcOpen = hit;
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                    return true;
                }
                // Same row geometry as `renderHome`. Only real lines can be opened.
                for (int i = 0; i < QuestBook.LINES.size(); i++) {
                    if (inRect(mx, my, x0 + L_X0, homeRowY(y0, i), 126, NODE)) {
                        openLine(QuestBook.LINES.get(i));
                        return true;
                    }
                }
            } else if (chapter == null) {
                // Back to the questlines.
                if (inRect(mx, my, x0 + L_X0, y0 + P_Y0, 12, 10)) {
                    // Leaving the map keeps `pickChapter` and `treeScroll`, but `openLine` resets
                    // both on the next visit.
                    line = null;
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                    return true;
                }
                // The open button is checked before the map, and only when there is an open
                // chapter to act on.
                QuestBook.Chapter openable = pickedOpen();
                int[] ob = openBox(x0, y0);
                if (openable != null && inRect(mx, my, ob[0], ob[1], ob[2], ob[3])) {
                    openChapter(openable);
                    return true;
                }
                // Nodes are tested only when the press is inside the map band, so clicks on the
                // right page never reach them.
                boolean overTree = inRect(mx, my, x0 + L_X0 - 2, y0 + CT_CLIP0, L_X1 - L_X0 + 4, CT_CLIP1 - CT_CLIP0);
                for (ChapterNode r : overTree ? chapterNodes() : List.<ChapterNode>of()) {
                    int[] b = nodeBox(x0, y0, r);
                    // The mouse y is moved into unscrolled map coordinates to match `nodeBox`.
                    if (inRect(mx, my + treeScroll, b[0], b[1], b[2], b[3])) {
                        // A second click on a picked open chapter opens it. A locked chapter, or a
                        // coming one, simply stays picked.
                        if (picked(r)) {
                            // A second click opens; a locked chapter just stays picked.
                            if (r.chapter() != null && QuestBookClient.chapterOpen(r.chapter())) openChapter(r.chapter());
                        } else {
                            // Exactly one of these is non-null for any node, so picking one clears
                            // the other.
                            pickChapter = r.chapter();
                            pickComing = r.coming();
                            Minecraft.getInstance().getSoundManager().play(
                                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                        }
                        return true;
                    }
                }
            } else {
                // Back to the line's map, keeping this chapter picked.
                if (inRect(mx, my, x0 + L_X0, y0 + P_Y0, 12, 10)) {
                    // Returning from a chapter leaves it picked on the map so its details stay in
                    // view.
                    pickChapter = chapter;
                    pickComing = null;
                    chapter = null;
                    selected = -1;
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
                    return true;
                }
                // A press inside the viewport only starts a drag. Selection is decided on release
                // from the distance moved.
                if (inRect(mx, my, x0 + VP_X0, y0 + VP_Y0, VP_X1 - VP_X0, VP_Y1 - VP_Y0)) {
                    dragging = true;
                    dragDist = 0;
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // The abilities view gets first chance at left drags while it is open.
        if (abilitiesOpen && button == 0
                && abilities.drag(bookLeft(), bookTop(), mouseX, mouseY, dx, dy)) return true;
        if (dragging && chapter != null) {
            // Drag deltas pan one-to-one and are then clamped.
            panX += dx;
            panY += dy;
            dragDist += Math.abs(dx) + Math.abs(dy);
            clampPan();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases go to the abilities view first when it claims them.
        if (abilitiesOpen && button == 0 && abilities.release()) return true;
        if (dragging && button == 0) {
            dragging = false;
            // Under 3 px of movement counts as a click. The hovered quest is taken at the release
            // point, after any small pan.
            if (dragDist < 3 && chapter != null) {  // a click, not a pan: select (or deselect)
                int i = hovered(bookLeft(), bookTop(), (int) mouseX, (int) mouseY);
                if (i >= 0 && i != selected) {
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                }
                // A click on empty viewport space sets -1 and clears the selection.
                selected = i;  // empty space clears the selection
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (abilitiesOpen) {
            return abilities.scroll(bookLeft(), bookTop(), scrollY, (int) mouseX, (int) mouseY)
                    || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // On the home page the right page scrolls.
        if (line == null && npcOpen == null && mouseX >= bookLeft() + R_X0 - 4 && mouseX < bookLeft() + R_X1 + 4) {
            // Each wheel notch moves 12 px, and up scrolls toward the top. For example, scrollY 1
            // at scroll 30 gives 18, clamped to 0..rightMax.
            rightScroll = (int) Math.max(0, Math.min(rightMax, rightScroll - scrollY * 12));
            return true;
        }
        // The chapter map scrolls on the left page.
        if (line != null && chapter == null && mouseX < bookLeft() + L_X1 + 4) {
            // The map scrolls only while the mouse is left of the map's right edge plus 4 px.
            treeScroll = (int) Math.max(0, Math.min(treeMax, treeScroll - scrollY * 12));
            return true;
        }
        if (chapter != null) {
            // Wide chapters wheel sideways by default; shift or sprint swaps the behaviour.
            boolean wide = wideChapter();
            // The modifier flips the default: on a wide chapter the plain wheel pans across, and
            // with the modifier held it pans in both axes.
            if (wide != scrollModifierDown()) {
                // Both wheel axes feed the horizontal pan, at 16 px per notch.
                panX += (scrollX + scrollY) * 16;  // swapped: wheel and side-wheel both pan across
            } else {
                panX += scrollX * 16;
                panY += scrollY * 16;
            }
            clampPan();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace climbs one level at a time. The abilities view steps back first, and only when
        // it reports nothing left does the book turn back to quests.
        if (keyCode == 259 /*BACKSPACE*/ && abilitiesOpen) {
            if (!abilities.back()) abilitiesOpen = false;
            return true;
        }
        // On the home page, backspace closes an open person entry before anything else.
        if (keyCode == 259 /*BACKSPACE*/ && line == null && npcOpen != null) {
            npcOpen = null;
            return true;
        }
        // The chapter test comes before the line test so backspace leaves the graph for the map,
        // not straight for home.
        if (keyCode == 259 /*BACKSPACE*/ && chapter != null) {
            pickChapter = chapter;  // back to the map, keeping this chapter picked
            pickComing = null;
            chapter = null;
            selected = -1;
            return true;
        }
        // From the map, backspace returns to the home page. On the home page with nothing open it
        // falls through to the base screen.
        if (keyCode == 259 /*BACKSPACE*/ && line != null) {
            line = null;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
