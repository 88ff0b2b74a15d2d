package com.melmelix.client;

import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.SubMenuActionPayload;
import com.melmelix.network.SubMenuOptionsPayload;
import com.melmelix.network.UseAbilityPayload;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Owns the sub-menu widget: a row of up to 7 option cells drawn to the left
 * of a gem's slot while that gem's key is held.
 *
 * <p>Gem keys arrive by polling raw key state every tick ({@link #key}). A
 * tap (released before {@link #OPEN_AFTER} ticks) uses the ability; a hold
 * opens the menu, and releasing the key closes it again.
 *
 * <p>While open:
 * <ul>
 *   <li>{@link #onScroll} and the left/right movement keys step the
 *       selection, sending the change to the server;</li>
 *   <li>{@link #onInteract} turns mouse clicks into actions on the selected
 *       option and cancels vanilla attack/use.</li>
 * </ul>
 *
 * <p>Each cell is drawn by a per-ability {@link CellRenderer}; abilities with
 * no renderer fall back to their option's {@code icon()} item.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SubMenuClient {

    private static final int CELL = 18;
    private static final int VISIBLE = 7;

    /** Per-ability cell drawers. */
    private static final Map<GemAbility, CellRenderer> RENDERERS = new EnumMap<>(GemAbility.class);

    /** Last selected option index per ability, restored when its menu reopens. */
    private static final Map<GemAbility, Integer> LAST_INDEX = new EnumMap<>(GemAbility.class);

    public static void setCellRenderer(GemAbility ability, CellRenderer renderer) {
        RENDERERS.put(ability, renderer);
    }

    /** The ability whose menu is currently open, or {@code null} for none. */
    private static GemAbility ability;

    // --- raw gem-key polling ----------------------------------------------

    /**
     * How many consecutive ticks a key must be held before it opens the menu.
     * A tap (release before this) uses the ability; a hold (reach this) opens
     * the menu.
     */
    public static final int OPEN_AFTER = 6;

    /**
     * Which gem each key slot is bound to, how long that slot's key has been
     * held, and whether the slot was polled this round (see {@link #afterKeys}).
     */
    private static final GemAbility[] SLOT_ABILITY = new GemAbility[5];
    private static final int[] DOWN = new int[5];
    private static final boolean[] TOUCHED = new boolean[5];

    /** True while a gem ability's sub-menu is open. */
    private static boolean open;

    /** Which key slot the open menu is anchored to. */
    private static int slot = -1;

    // --- drawing ----------------------------------------------------------

    /** Highlighted option index. */
    private static int index;

    /** Options shown, synced from the server. */
    private static List<SubMenuOption> options = List.of();

    /**
     * Game time when the currently shown {@link #options} arrived, so the
     * overlay can count the payload's {@code cooldownTicks} down between syncs.
     */
    private static long syncedAt;

    /** True while the attack button is held after a click the menu handled. */
    private static boolean clickHeld;


    private SubMenuClient() {}

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    /** True while a gem ability's sub-menu is open. */
    public static boolean isOpen() { return open; }

    /** True while the open menu belongs to the given ability. */
    public static boolean openFor(GemAbility a) { return open && ability == a; }

    /** Highlighted option index. */
    public static int index() { return index; }

    /** Options shown. Empty before the first sync arrives. */
    public static List<SubMenuOption> options() { return options; }

    // ------------------------------------------------------------------
    // Open / close (driven by polled gem-key state)
    // ------------------------------------------------------------------

    /**
     * Update tap/hold tracking for one key slot from its polled raw-key state.
     * Holding for {@link #OPEN_AFTER} ticks opens the menu; releasing the
     * anchored key closes it. A release before that is a tap and uses the
     * ability.
     *
     * @param now          the ability bound to this slot now
     * @param slotIndex    the key slot
     * @param down         the slot's raw key-down state
     */
    public static void key(GemAbility now, int slotIndex, boolean down) {
        // Slot indices outside the five tracked slots are ignored, so callers may pass any slot
        // number without bounds checks.
        if (slotIndex < 0 || slotIndex >= DOWN.length) return;
        // The slot now carries a different gem: close its menu and restart the hold count.
        if (SLOT_ABILITY[slotIndex] != now) {
            if (open && slot == slotIndex) close(true);
            SLOT_ABILITY[slotIndex] = now;
            DOWN[slotIndex] = 0;
        }
        TOUCHED[slotIndex] = true;
        if (down) {
            DOWN[slotIndex]++;
            // The equality test opens the menu exactly once per hold, on the sixth tick; later
            // ticks keep counting past OPEN_AFTER without reopening.
            if (!open && DOWN[slotIndex] == OPEN_AFTER) {
                ability = now;
                slot = slotIndex;
                open = true;
                // Old options are cleared until the server answers the open request, so a stale
                // list from another gem is never shown or acted on.
                options = List.of();
                // Restore where this gem's selection was last left.
                index = LAST_INDEX.getOrDefault(now, 0);
                // Op 0 asks the server to open this gem's menu and send its options; -1 and an
                // empty key mean no option is targeted.
                send(0, -1, "");
            }
        } else {
            int held = DOWN[slotIndex];
            DOWN[slotIndex] = 0;
            // A release with no counted hold is not a tap, for example after a rebind reset the
            // count or after close pushed it past OPEN_AFTER and a later tick zeroed it.
            if (held <= 0) return;
            // The menu only closes if this slot anchors it and still carries the same gem; other
            // slots fall through to the tap check.
            if (open && slot == slotIndex && ability == now) {
                // Releasing the anchored key closes the open menu.
                send(3, -1, "");
                open = false;
                clickHeld = false;
            } else if (held < OPEN_AFTER) {
                tap(now);
            }
        }
    }

    /**
     * After all key slots are polled, drop the bindings of slots that were not
     * polled this round, closing the menu if it was anchored to one of them.
     */
    public static void afterKeys() {
        // Must run after every key call in a round; TOUCHED is cleared here so the next round
        // starts with every slot unpolled.
        for (int i = 0; i < TOUCHED.length; i++) {
            if (!TOUCHED[i]) {
                if (open && slot == i) close(true);
                SLOT_ABILITY[i] = null;
                DOWN[i] = 0;
            }
            TOUCHED[i] = false;
        }
    }

    /** A quick tap: ask the server to use the ability, unless it is on cooldown. */
    private static void tap(GemAbility a) {
        net.minecraft.client.player.LocalPlayer player =
                net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;
        // The cooldown check is client-side only and shows an action-bar message instead of
        // sending a request.
        if (ClientAbilityState.isOnCooldown(a)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.on_cooldown"), true);
            return;
        }
        PacketDistributor.sendToServer(new UseAbilityPayload(a.ordinal()));
    }

    /**
     * Step the highlight by {@code delta} options, wrapping at the ends. A no-op
     * until the first {@link #receive} sets the option list.
     */
    public static void step(int delta) {
        if (!open || options.isEmpty()) return;
        int n = options.size();
        // Double modulo keeps the result non-negative for negative deltas: with n = 5, index 0 and
        // delta -1 gives ((-1 % 5) + 5) % 5 = 4.
        index = ((index + delta) % n + n) % n;
        // Remember this gem's selection for the next open.
        LAST_INDEX.put(ability, index);
        SubMenuOption option = picked();
        // Op 4 reports the new highlight with its index and option key.
        if (option != null) send(4, index, option.key());
    }

    /**
     * While the menu is open, each scroll steps the highlight one option (up
     * goes back, down goes forward) and the scroll is consumed.
     */
    public static boolean onScroll(double deltaY) {
        if (!open) return false;
        // Scrolling up (positive deltaY) steps back; a zero delta still consumes the scroll while
        // the menu is open.
        if (deltaY != 0) step(deltaY > 0 ? -1 : 1);
        return true;
    }

    /** The currently highlighted option, or {@code null} if none synced yet. */
    private static SubMenuOption picked() {
        // The clamp guards against an index left over from a longer list.
        return options.isEmpty() ? null : options.get(Mth.clamp(index, 0, options.size() - 1));
    }

    /**
     * Drop the menu state locally, telling the server when {@code tellServer}
     * is set.
     */
    private static void close(boolean tellServer) {
        // Nothing is sent when the menu was already closed, so repeated closes send op 3 at most
        // once.
        if (open && tellServer && ability != null) {
            send(3, -1, "");
        }
        open = false;
        // Push the anchor slot's hold count past OPEN_AFTER so a still-held key
        // does not reopen the menu before it is released.
        if (slot >= 0 && slot < DOWN.length) DOWN[slot] = OPEN_AFTER + 1;
        clickHeld = false;
    }

    /** Send one sub-menu action for the open ability. */
    private static void send(int op, int i, String key) {
        // Sends are dropped with no open ability or no connection, such as before joining a world.
        if (ability == null || net.minecraft.client.Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new SubMenuActionPayload(ability.ordinal(), op, i, key));
    }

    // ------------------------------------------------------------------
    // Synced options
    // ------------------------------------------------------------------

    /** Apply an option sync from the server if it is for the open ability. */
    public static void receive(SubMenuOptionsPayload payload) {
        GemAbility a = GemAbility.byOrdinal(payload.ability());
        // Syncs for any other ability, or arriving while no menu is open, are discarded.
        if (a == null || a != ability) return;
        options = List.copyOf(payload.options());
        // Keep the cursor inside the new list.
        index = options.isEmpty() ? 0 : Mth.clamp(index, 0, options.size() - 1);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Without a level the sync time is 0, so cooldown ageing measures from game time zero.
        syncedAt = mc.level == null ? 0L : mc.level.getGameTime();
    }

    // ------------------------------------------------------------------
    // Per-tick input
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

        // Attack released: the next click may act again.
        if (!mc.options.keyAttack.isDown()) clickHeld = false;

        if (!open) return;

        // Opening any screen or losing the player closes the menu and tells the server.
        if (mc.player == null || mc.screen != null) {
            close(true);
            return;
        }

        // While the menu is open, the left/right keys step the menu's options.
        while (mc.options.keyLeft.consumeClick()) step(-1);
        while (mc.options.keyRight.consumeClick()) step(1);
    }

    // ------------------------------------------------------------------
    // Stop sideways movement while the menu is open, since left/right step it.
    // ------------------------------------------------------------------
    @SubscribeEvent
    public static void onMovementInput(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
        if (!open) return;
        // Zeroing the impulse as well as the flags keeps the player from strafing while left/right
        // step the menu.
        event.getInput().leftImpulse = 0f;
        event.getInput().left = false;
        event.getInput().right = false;
    }

    // ------------------------------------------------------------------
    // Mouse input owned by the menu while it's open. Left-click acts on the
    // highlighted option; shift + either button sends the alternate action.
    // Vanilla attack/use is cancelled so a menu click never swings the hand.
    // ------------------------------------------------------------------
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!open) return;
        if (!(event.isAttack() || event.isUseItem())) return;
        // Cancelled before the null checks so vanilla attack/use stays blocked even when no option
        // is synced yet.
        event.setCanceled(true);
        event.setSwingHand(false);
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        SubMenuOption o = picked();
        if (player == null || o == null) return;

        if (player.isShiftKeyDown()) {
            // A held attack only acts on its first press.
            if (!event.isAttack() || !clickHeld) {
                send(2, index, o.key());
            }
        } else {
            boolean attack = event.isAttack();
            // Without shift only attack acts, sending op 1; use is cancelled but does nothing.
            if (attack && !clickHeld) send(1, index, o.key());
        }
        // Track attack-hold so one press sends only one action.
        if (event.isAttack()) clickHeld = true;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    /**
     * Draw the option row to the left of the slot at {@code slotX, slotY}:
     * up to {@link #VISIBLE} cells around the highlight, cooldown shading, the
     * selected option's name above and a hint line below.
     */
    public static void render(GuiGraphics g, Minecraft mc, int slotX, int slotY, int slotSize, int colour,
            float partial) {
        int n = options.size();
        int y = slotY + (slotSize - CELL) / 2;
        if (n == 0) {
            Component empty = Component.translatable("submenu.melmelix.empty");
            int w = mc.font.width(empty);
            g.fill(slotX - 10 - w, y, slotX - 4, y + CELL, 0xCC000000);
            g.drawString(mc.font, empty, slotX - 7 - w, y + 5, 0xFFAAAAAA, true);
            return;
        }
        int shown = Math.min(VISIBLE, n);
        // Keep the highlight near the middle of the visible window.
        int first = Mth.clamp(index - shown / 2, 0, n - shown);
        int right = slotX - 4;
        int left = right - shown * CELL;
        g.fill(left - 2, y - 2, right + 1, y + CELL + 2, 0xCC000000);
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        for (int k = 0; k < shown; k++) {
            int i = first + k;
            SubMenuOption o = options.get(i);
            int cx = left + k * CELL;
            boolean sel = i == index;
            // An option colour of 0 means no colour of its own and falls back to the slot colour;
            // the high byte is forced opaque.
            int border = 0xFF000000 | (o.colour() != 0 ? o.colour() : colour);
            g.fill(cx, y, cx + CELL - 1, y + CELL, sel ? 0xFFFFFFFF : border);
            g.fill(cx + 1, y + 1, cx + CELL - 2, y + CELL - 1, sel ? 0xEE2A2A2A : 0xEE141414);
            CellRenderer r = RENDERERS.get(ability);
            if (r != null) {
                r.draw(g, o, cx + 1, y + 1, sel, partial);
            } else if (!o.icon().isEmpty()) {
                g.renderItem(o.icon(), cx + 1, y + 1);
            }
            // Remaining cooldown, aged by the time since the last sync.
            long remaining = o.cooldownTicks() - (now - syncedAt);
            if (remaining > 0L && o.cooldownTicks() > 0) {
                float fraction = Mth.clamp((float) remaining / o.cooldownTicks(), 0f, 1f);
                // The shade covers the top part of the 16-pixel icon area in proportion to the
                // remaining cooldown.
                int h = Math.round(16f * fraction);
                g.pose().pushPose();
                g.pose().translate(0f, 0f, 250f);
                g.fill(cx + 1, y + 1, cx + CELL - 2, y + 1 + h, 0xAA000000);
                // Ticks are rounded up to whole seconds at 20 ticks each, so 21 ticks shows 2 and
                // 1 tick shows 1.
                g.drawString(mc.font, String.valueOf((remaining + 19L) / 20L), cx + 2, y + CELL - 9, 0xFFFFFFFF, true);
                g.pose().popPose();
            }
        }
        // Only a left arrow is drawn when earlier options are scrolled out of view.
        if (first > 0) {
            g.drawString(mc.font, "\u25c0", left - 9, y + 5, 0xFFFFFFFF, true);
        }
        SubMenuOption sel = picked();
        if (sel != null) {
            int w = mc.font.width(sel.name());
            g.drawString(mc.font, sel.name(), right - w, y - 11, 0xFFFFFFFF, true);
        }
        Component hint = Component.translatable("submenu.melmelix.hint");
        g.pose().pushPose();
        g.pose().translate(right, y + CELL + 3, 250f);
        g.pose().scale(0.75f, 0.75f, 1f);
        // Drawn at negative x so the scaled hint ends at the right edge of the row.
        g.drawString(mc.font, hint, -mc.font.width(hint), 0, 0xFFBBBBBB, true);
        g.pose().popPose();
    }

    /** Draws one option cell's contents at the given position. */
    @FunctionalInterface
    public interface CellRenderer {
        void draw(GuiGraphics g, SubMenuOption option, int x, int y, boolean selected, float partial);
    }
}
