/*
 * Draws a two-page party screen over a parchment texture and turns clicks into numbered party
 * actions sent to the server. Each frame, render reads the latest PartyClient.state() snapshot and
 * picks the no-party layout when party() is negative, otherwise the member view. The drawing
 * helpers register clickable rectangles as Hit records in a list that is cleared at the start of
 * every render, and mouseClicked tests the mouse against that list. Only inviteScroll and the
 * two-click disband flag survive between frames; everything else is redrawn from the snapshot.
 */
package com.melmelix.client.party;

import com.melmelix.MelmeLixMod;
import com.melmelix.network.PartyActionPayload;
import com.melmelix.network.PartyStatePayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The party interface drawn on the quest-book parchment: party information on the left page, colour, friendly fire
 * and the invite picker on the right. All state comes from server-supplied {@link PartyStatePayload} snapshots, all
 * actions go back via {@link PartyActionPayload}.
 */
public class PartyScreen extends Screen {
    /**
     * The texture is drawn at its full 296 by 196 size, while centring uses the 188-pixel BH.
     */
    private static final ResourceLocation BOOK = MelmeLixMod.id("textures/gui/quest_book/book.png");
    private static final int BW = 296;
    private static final int BH = 188;
    private static final int TEX_H = 196;

    /**
     * Page bounds are offsets from the book's top-left corner: the left page spans x 14 to 140,
     * the right page 156 to 264, and content runs from y 12 down to P_Y1, which is 176.
     */
    private static final int L_X0 = 14;
    private static final int L_X1 = 140;
    private static final int R_X0 = 156;
    private static final int R_X1 = 264;
    private static final int P_Y0 = 12;
    private static final int P_Y1 = TEX_H - 20;

    private static final int INK = 0x3B2A1A;
    private static final int INK_SOFT = 0x7A6650;
    private static final int INK_FAINT = 0xA8957A;
    private static final int GOLD = 0xB07A08;
    private static final int RED = 0x8E2A1E;
    private static final int GREEN = 0x3C7A2E;
    /** Height of a text button and of its hit-area. */
    private static final int SW = 11;

    /**
     * Screen that onClose returns to; a null parent makes setScreen close the GUI entirely.
     */
    private final Screen parent;

    /** A clickable rectangle + its action, rebuilt every frame. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    /**
     * Filled during render and read by mouseClicked, so clicks always match what was last drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Index of the first visible invite candidate; render clamps it against the current list size.
     */
    private int inviteScroll;
    /**
     * Set by the first click on disband; act clears it for every other action.
     */
    private boolean confirmDisband;

    public PartyScreen(Screen parent) {
        super(Component.translatable("gui.melmelix.party.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Sends action 0 with no target each time init runs, which includes window resizes.
        PacketDistributor.sendToServer(PartyActionPayload.of(0));
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind the screen.
        return false;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private int bx() {
        // Centres the book horizontally and clamps at 0 so a narrow window pins it to the left
        // edge.
        return Math.max(0, (this.width - BW) / 2);
    }

    private int by() {
        return Math.max(0, (this.height - BH) / 2);
    }

    private static void send(int action, UUID target, int value) {
        // A null target becomes PartyActionPayload.NONE, so the payload always carries a UUID.
        PacketDistributor.sendToServer(new PartyActionPayload(action,
                target == null ? PartyActionPayload.NONE : target, value));
    }

    // ---- drawing helpers ----

    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, so a 10-wide area at x 20 accepts 20 through 29.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void header(GuiGraphics g, Component text, int x0, int x1, int y) {
        g.drawString(this.font, text, (x0 + x1) / 2 - this.font.width(text) / 2, y, INK, false);
        // A one-pixel rule under the title, inset 6 pixels from each page edge, in
        // half-transparent soft ink.
        g.fill(x0 + 6, y + 11, x1 - 6, y + 12, 0x807A6650);
    }

    /**
     * Draws a compact text button (hover highlight) and registers its hit-area. {@code action == null} renders it in
     * faint ink without a hit-area. Returns the drawn width.
     */
    private int button(GuiGraphics g, Component label, int x, int y, int mx, int my, int colour, Runnable action) {
        // Padding of 3 on each side, so a label 30 pixels wide gives a 36-pixel button.
        int w = this.font.width(label) + 6;
        boolean hover = action != null && in(mx, my, x, y - 1, w, SW);
        // The low-alpha background shifts from soft ink to gold on hover; only clickable buttons
        // can hover.
        g.fill(x, y - 1, x + w, y + SW - 1, 0x30000000 | (hover ? GOLD : INK_SOFT));
        g.fill(x, y + SW - 2, x + w, y + SW - 1, 0x907A6650);
        g.drawString(this.font, label, x + 3, y + 1, action == null ? INK_FAINT : (hover ? GOLD : colour), false);
        if (action != null) {
            this.hits.add(new Hit(x, y - 1, w, SW, action));
        }
        return w;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Runs the base screen rendering first so the book, text and tooltip draw over it.
        super.render(g, mx, my, partial);
        // Clearing here drops last frame's hit areas before any helper adds new ones.
        this.hits.clear();
        int x0 = bx();
        int y0 = by();
        // Blending is enabled only for the book blit so the texture's alpha is respected.
        RenderSystem.enableBlend();
        g.blit(BOOK, x0, y0, 0.0F, 0.0F, BW, TEX_H, BW, TEX_H);
        RenderSystem.disableBlend();

        PartyStatePayload s = PartyClient.state();
        // Footer back button.
        button(g, Component.translatable("gui.melmelix.party.back"), x0 + L_X0, y0 + P_Y1 - 10, mx, my, INK_SOFT,
                this::onClose);

        // A negative party id marks the no-party state, which is also what the empty placeholder
        // from PartyClient.state() reports.
        if (s.party() < 0) {
            renderNone(g, s, x0, y0, mx, my);
        } else {
            renderParty(g, s, x0, y0, mx, my);
        }
    }

    // ---- no-party state: create + invites ----

    private void renderNone(GuiGraphics g, PartyStatePayload s, int x0, int y0, int mx, int my) {
        header(g, Component.translatable("gui.melmelix.party.title"), x0 + L_X0, x0 + L_X1, y0 + P_Y0);
        int y = y0 + P_Y0 + 20;
        // Wraps the explanation to the left page width of 126 pixels, advancing 9 pixels per line.
        for (FormattedCharSequence line : this.font.split(Component.translatable("gui.melmelix.party.none"),
                L_X1 - L_X0)) {
            g.drawString(this.font, line, x0 + L_X0, y, INK_SOFT, false);
            y += 9;
        }
        y += 6;
        button(g, Component.translatable("gui.melmelix.party.create"), x0 + L_X0, y, mx, my, GREEN,
                () -> act(1, null, 0));

        header(g, Component.translatable("gui.melmelix.party.invites"), x0 + R_X0, x0 + R_X1, y0 + P_Y0);
        int ry = y0 + P_Y0 + 20;
        if (s.invites().isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.melmelix.party.no_invites"), x0 + R_X0, ry,
                    INK_FAINT, false);
        }
        for (PartyStatePayload.Invite inv : s.invites()) {
            // Stops listing invites once a row would start below y0 + 152, so the list never
            // overruns the back button.
            if (ry > y0 + P_Y1 - 24) {
                break;
            }
            g.drawString(this.font, Component.literal(inv.from()), x0 + R_X0, ry, INK, false);
            int bx = x0 + R_X0;
            bx += this.button(g, Component.translatable("gui.melmelix.party.accept"), bx, ry + 11, mx, my, GREEN,
                    () -> this.act(3, null, inv.party())) + 3;
            this.button(g, Component.translatable("gui.melmelix.party.decline"), bx, ry + 11, mx, my, RED,
                    () -> this.act(4, null, inv.party()));
            // Each invite takes 26 pixels: the sender's name and, 11 pixels below it, the button
            // row.
            ry += 26;
        }
    }

    // ---- in-party view ----

    private void renderParty(GuiGraphics g, PartyStatePayload s, int x0, int y0, int mx, int my) {
        // The tooltip is returned and drawn after both pages so it sits on top of everything else.
        List<Component> tip = this.renderPartyPages(g, s, x0, y0, mx, my);
        if (tip != null && !tip.isEmpty()) {
            g.renderComponentTooltip(this.font, tip, mx, my);
        }
    }

    /** Draws a small padlock glyph from plain fills. */
    private static void padlock(GuiGraphics g, int x, int y) {
        // The body is drawn in red over the shackle's lower rows, then the base and keyhole in
        // dark ink; the glyph is 6 by 8 pixels.
        int c = 0xFF8E2A1E;
        int d = 0xFF3B2A1A;
        g.fill(x + 1, y, x + 5, y + 1, d);          // shackle top
        g.fill(x + 1, y + 1, x + 2, y + 4, d);      // shackle left
        g.fill(x + 4, y + 1, x + 5, y + 4, d);      // shackle right
        g.fill(x, y + 3, x + 6, y + 8, c);          // body
        g.fill(x, y + 7, x + 6, y + 8, d);          // base
        g.fill(x + 2, y + 5, x + 4, y + 6, d);      // keyhole
    }

    /** Tooltip lines for a party member: last-seen info when offline, quest readiness when online. */
    private static List<Component> memberTip(PartyStatePayload s, PartyStatePayload.Member m) {
        List<Component> out = new ArrayList<>();
        out.add(Component.literal(m.name()));
        if (!m.online()) {
            // A negative seen value means no last-seen time is available, so a generic offline
            // line replaces the elapsed time.
            out.add(m.seen() < 0
                    ? Component.translatable("gui.melmelix.party.offline_tip")
                    : Component.translatable("gui.melmelix.party.seen", ago(m.seen())));
            out.add(Component.translatable("gui.melmelix.party.offline_credit")
                    .withStyle(ChatFormatting.GRAY));
            return out;
        }
        if (s.quest().isEmpty()) {
            return out; // no active quest → name only
        }
        Component quest = Component.translatable("questbook.melmelix.quest." + s.quest());
        if (m.needs().isEmpty()) {
            out.add(Component.translatable("gui.melmelix.party.ready", quest)
                    .withStyle(ChatFormatting.DARK_GREEN));
        } else {
            out.add(Component.translatable("gui.melmelix.party.locked", quest)
                    .withStyle(ChatFormatting.RED));
            out.add(Component.translatable("gui.melmelix.party.needs",
                    Component.translatable("questbook.melmelix.quest." + m.needs()))
                    .withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    private static Component ago(int minutes) {
        // Zero minutes still shows as 1. Under 48 hours, whole hours are floored, so 150 minutes
        // shows 2. From 2880 minutes on, whole days are shown, so 4320 shows 3.
        if (minutes < 60) {
            return Component.translatable("gui.melmelix.party.minutes", Math.max(1, minutes));
        }
        if (minutes < 60 * 48) {
            return Component.translatable("gui.melmelix.party.hours", minutes / 60);
        }
        return Component.translatable("gui.melmelix.party.days", minutes / 1440);
    }

    private List<Component> renderPartyPages(GuiGraphics g, PartyStatePayload s, int x0, int y0, int mx, int my) {
        UUID me = Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID();
        // Leadership means the local player is the first member in the list; with no local player,
        // me is null and the test fails.
        boolean leader = !s.members().isEmpty() && s.members().get(0).id().equals(me);
        int rgb = PartyClient.rgb(s.colour());

        // ============ LEFT PAGE: members + actions ============
        header(g, Component.translatable("gui.melmelix.party.members", s.members().size()), x0 + L_X0, x0 + L_X1,
                y0 + P_Y0);
        int y = y0 + P_Y0 + 18;
        List<Component> tip = null;
        for (PartyStatePayload.Member m : s.members()) {
            // Colour swatch (the party's colour, grey when offline).
            g.fill(x0 + L_X0, y + 1, x0 + L_X0 + 6, y + 7, 0xFF000000 | (m.online() ? rgb : 0x8A7B68));
            // right starts at the page edge and shrinks as buttons are placed leftward, kick first
            // and then promote, with 2 pixels of spacing.
            int right = x0 + L_X1;
            // Right-aligned leader controls (leader only, not on self). Drawn first so the name gets the room left.
            if (leader && !m.leader()) {
                Component kick = Component.translatable("gui.melmelix.party.kick");
                Component lead = Component.translatable("gui.melmelix.party.promote");
                right -= this.font.width(kick) + 6;
                this.button(g, kick, right, y, mx, my, RED, () -> this.act(6, m.id(), 0));
                right -= this.font.width(lead) + 6 + 2;
                this.button(g, lead, right, y, mx, my, INK, () -> this.act(7, m.id(), 0));
                right -= 2;
            }
            // The leader and offline tags are joined with a space when both apply.
            Component tag = m.leader() ? Component.translatable("gui.melmelix.party.leader") : null;
            if (!m.online()) {
                Component off = Component.translatable("gui.melmelix.party.offline");
                tag = tag == null ? off : tag.copy().append(" ").append(off);
            }
            // Clip the name to the live region so long names never reach the buttons (width-aware, per render).
            boolean locked = m.online() && !m.needs().isEmpty();     // still needs another quest first
            int lockW = locked ? 8 : 0;
            // Space for the name runs from its start at x0 + 23 to right, minus the padlock and
            // the tag plus its gap. With no buttons, no lock and no tag, that gives 117 pixels.
            int room = right - (x0 + L_X0 + 9) - lockW - (tag == null ? 0 : this.font.width(tag) + 3);
            // The floor of 10 pixels keeps a sliver of the name visible even when buttons and tags
            // take all the room.
            String shown = this.font.plainSubstrByWidth(m.name(), Math.max(10, room));
            int nx = x0 + L_X0 + 9;
            // Faint when offline, red when locked, plain ink otherwise.
            g.drawString(this.font, Component.literal(shown), nx, y,
                    !m.online() ? INK_FAINT : (locked ? RED : INK), false);
            // tx tracks the running x after the name, so the padlock and tag follow the clipped
            // text, not the full name.
            int tx = nx + this.font.width(shown) + 3;
            if (locked) { // padlock icon after the name
                padlock(g, tx, y);
                tx += lockW;
            }
            if (tag != null) {
                g.drawString(this.font, tag, tx, y,
                        (m.leader() && m.online()) ? GOLD : INK_FAINT, false);
            }
            // Hover tooltip over the member's row.
            if (in(mx, my, x0 + L_X0, y - 1, tx + (tag == null ? 0 : this.font.width(tag)) - (x0 + L_X0), SW)) {
                tip = memberTip(s, m);
            }
            // Member rows are 13 pixels apart, 2 more than a button's height.
            y += 13;
        }

        // Active quest, first wrapped line only — comes right after the party list.
        if (!s.quest().isEmpty()) {
            Component q = Component.translatable("gui.melmelix.party.quest",
                    Component.translatable("questbook.melmelix.quest." + s.quest()));
            // The quest line sits at y0 + 138 unless the member list already reaches past that, in
            // which case it follows the list 2 pixels down.
            int qy = Math.max(y + 2, y0 + P_Y1 - 38);
            List<FormattedCharSequence> lines = this.font.split(q, L_X1 - L_X0);
            for (int i = 0; i < lines.size() && i < 1; i++) {
                g.drawString(this.font, lines.get(i), x0 + L_X0, qy, INK_SOFT, false);
            }
        }

        // Leave and disband share a fixed row at y0 + 152, under the quest line's default spot.
        int by = y0 + P_Y1 - 24;
        int bx = x0 + L_X0;
        bx += this.button(g, Component.translatable("gui.melmelix.party.leave"), bx, by, mx, my, RED,
                () -> this.act(5, null, 0)) + 4;
        if (leader) {
            Component label = Component.translatable(confirmDisband
                    ? "gui.melmelix.party.disband_confirm" : "gui.melmelix.party.disband");
            // This lambda calls act only on the second click; the first click sets the flag
            // directly, so the label switches to the confirm text on the next frame.
            this.button(g, label, bx, by, mx, my, RED, () -> {
                if (this.confirmDisband) {
                    this.confirmDisband = false;
                    this.act(8, null, 0);
                } else {
                    this.confirmDisband = true;   // first click arms; second confirms
                }
            });
        }

        // ============ RIGHT PAGE: colour · friendly fire · invites ============
        int rx = x0 + R_X0;
        int ry = y0 + P_Y0;
        header(g, Component.translatable("gui.melmelix.party.colour"), x0 + R_X0, x0 + R_X1, ry);
        ry += 16;
        // 16 palette dots, 8 per row — each picks a DyeColor colour for the party.
        int gx = rx + 10;
        for (int i = 0; i < 16; i++) {
            // Dots sit on an 11-pixel grid, eight per row. Index 9, for example, lands at column 1
            // and row 1, giving gx + 11 and ry + 11.
            int cx = gx + (i % 8) * 11;
            int cy = ry + (i / 8) * 11;
            int c = DyeColor.byId(i).getTextColor();
            boolean picked = i == s.colour();
            // A 10-pixel square is bordered in gold when picked, filled with the dye's text colour
            // inside, and marked by a 2-pixel white centre.
            g.fill(cx, cy, cx + 11 - 1, cy + 11 - 1, 0xFF000000 | (picked ? GOLD : INK_SOFT));
            g.fill(cx + 1, cy + 1, cx + 11 - 2, cy + 11 - 2, 0xFF000000 | c);
            if (picked) {
                g.fill(cx + 4, cy + 4, cx + 11 - 5, cy + 11 - 5, 0xFFFFFFFF);
            }
            // Only the leader gets hit areas, so other members see the palette but cannot change
            // it.
            if (leader) {
                final int pick = i;
                this.hits.add(new Hit(cx, cy, 10, 10, () -> this.act(9, null, pick)));
            }
        }
        // Two 11-pixel rows plus a 6-pixel gap.
        ry += 28;
        // Friendly fire toggle — same page as the colour, above invites.
        Component ff = Component.translatable("gui.melmelix.party.friendly_fire",
                Component.translatable(s.friendlyFire() ? "gui.melmelix.party.on" : "gui.melmelix.party.off"));
        this.button(g, ff, rx, ry, mx, my, s.friendlyFire() ? RED : INK,
                leader ? () -> this.act(10, null, s.friendlyFire() ? 0 : 1) : null);
        ry += 16;
        header(g, Component.translatable("gui.melmelix.party.invite"), x0 + R_X0, x0 + R_X1, ry);
        ry += 16;

        if (!leader) {
            for (FormattedCharSequence line : this.font.split(
                    Component.translatable("gui.melmelix.party.leader_only"), R_X1 - R_X0)) {
                g.drawString(this.font, line, rx, ry, INK_FAINT, false);
                ry += 9;
            }
            return tip;
        }

        // Leader: invite picker — server-supplied candidates, scrollable.
        List<PartyStatePayload.Member> cand = s.candidates();
        if (cand.isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.melmelix.party.no_players"), rx, ry, INK_FAINT, false);
            return tip;
        }
        // Fills whatever height is left above y0 + 174 at 12 pixels per row, with at least one
        // row.
        int rows = Math.max(1, (y0 + P_Y1 - 2 - ry) / 12);
        // Clamps the offset to the range 0 to size minus rows. For 10 candidates and 4 rows, the
        // maximum is 6; when the list is shorter than rows, the min goes negative and the max
        // brings it back to 0.
        this.inviteScroll = Math.max(0, Math.min(this.inviteScroll, cand.size() - rows));
        for (int i = this.inviteScroll; i < cand.size() && i < this.inviteScroll + rows; i++) {
            PartyStatePayload.Member m = cand.get(i);
            int w = R_X1 - R_X0;
            boolean hover = in(mx, my, rx, ry - 1, w, SW);
            if (hover) {
                g.fill(rx, ry - 1, rx + w, ry + SW - 1, 0x303B2A1A);
            }
            g.drawString(this.font, Component.literal("+ " + m.name()), rx + 2, ry + 1, hover ? GOLD : INK, false);
            // The whole row is clickable and sends action 2 with the candidate's id as the target.
            this.hits.add(new Hit(rx, ry - 1, w, SW, () -> this.act(2, m.id(), 0)));
            ry += 12;
        }
        if (cand.size() > rows) {
            // Shown only when the list overflows. It gives the visible range, so offset 6 of 10
            // with 4 rows reads 7-10/10.
            g.drawString(this.font, Component.literal((this.inviteScroll + 1) + "-"
                    + Math.min(cand.size(), this.inviteScroll + rows) + "/" + cand.size()),
                    x0 + R_X1 - 30, y0 + P_Y1 - 2, INK_FAINT, false);
        }
        return tip;
    }

    private void act(int action, UUID target, int value) {
        // Any action other than disband (8) cancels a pending disband confirmation.
        if (action != 8) {
            this.confirmDisband = false;
        }
        send(action, target, value);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            // Hits are tested in registration order and the first match runs. The back button,
            // registered before any page content, wins any overlap.
            for (Hit h : new ArrayList<>(this.hits)) {
                if (in(mx, my, h.x(), h.y(), h.w(), h.h())) {
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    h.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves one row per scroll event whatever the magnitude; scrolling up lowers the offset.
        // Only the lower bound is kept here, and render applies the upper one on the next frame.
        this.inviteScroll = Math.max(0, this.inviteScroll - (int) Math.signum(scrollY));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace returns to the parent screen directly; other keys, including Escape, go to the
        // base handler.
        if (keyCode == 259) { // Backspace
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
