package com.melmelix.knowhere.casino.poker.client;

import com.melmelix.knowhere.casino.poker.PokerNetwork;
import com.melmelix.knowhere.casino.poker.PokerTableEntity;
import com.melmelix.knowhere.casino.table.TableSeatEntity;
import com.melmelix.knowhere.casino.table.client.HowToPlayScreen;
import com.melmelix.knowhere.casino.table.client.LobbyScreen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Shared client-side state of the poker session, read by {@link PokerScreen}
 * and the first-person hand renderer.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PokerClient {

    private PokerClient() {
    }

    /** Table id this client is seated at, or {@code -1}. */
    public static int table = -1;
    /** This client's poker table entity. */
    public static int entity = -1;
    /** Side index of the seat this client sits in. */
    public static int seat = -1;

    /** Hand generation last seen in a deal message. */
    public static int hand = -1;
    /**
     * Last dealt card codes from the deal message, by slot; null until the first deal and after a
     * reset.
     */
    public static int[] cards;
    /** Selected card index 0..4. */
    public static int cursor = 2;
    /** Which card the mouse is over, or {@code -1}. */
    public static int hover = -1;
    /**
     * Bit i set means slot i is marked to discard; cleared on each new hand and on reset.
     */
    public static int marks;
    /** Whether the select ring is drawn at all. */
    public static boolean showCursor;
    /** The raise amount currently set by this client. */
    public static long raiseTo;
    /** Client tick counter. */
    public static int clock;

    /**
     * Tables this level currently holds, by id. Rebuilt every tick, so an
     * entity that despawns or unloads is dropped with no cleanup hook.
     */
    private static final Map<Integer, PokerTableEntity> TABLES = new HashMap<>();

    /**
     * Applies a server message: kind 0 seats this client, 1 deals cards, 2 ends the session; any
     * other kind is ignored.
     */
    public static void receive(PokerNetwork.ToClient msg) {
        Minecraft mc = Minecraft.getInstance();
        switch (msg.kind()) {
            case 0 -> {
                table = msg.table();
                entity = msg.entity();
                seat = msg.seat();
                // Opens the poker screen only over no screen or one of the table screens, so an
                // unrelated screen the player has open is not replaced.
                if (mc.screen == null || mc.screen instanceof LobbyScreen
                        || mc.screen instanceof PokerScreen
                        || mc.screen instanceof HowToPlayScreen) {
                    mc.setScreen(new PokerScreen());
                }
            }
            case 1 -> {
                // Deals for another table are dropped, so a late message after switching tables
                // cannot overwrite this hand.
                if (msg.table() != table) {
                    return;
                }
                // A new hand resets the marks and cursor.
                if (msg.hand() != hand) {
                    marks = 0;
                    cursor = 2;
                }
                // The hand id is stored after the comparison above, so marks and cursor reset only
                // on the first deal message of each hand.
                hand = msg.hand();
                cards = msg.cards().stream().mapToInt(Integer::intValue).toArray();
            }
            case 2 -> {
                if (msg.table() == table) {
                    reset();
                }
            }
            default -> {
            }
        }
    }

    /** Forget the session and close the poker screen if it is open. */
    static void reset() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof PokerScreen) {
            mc.setScreen(null);
        }
        // Cursor, hover and raise amount are left as they are; only session identity, cards and
        // marks are cleared.
        table = -1;
        entity = -1;
        seat = -1;
        hand = -1;
        cards = null;
        marks = 0;
    }

    /** True while this client sits at a live table. */
    public static boolean playing() {
        // With no table entity loaded, state() gives an empty tag, so "live" reads false and this
        // returns false.
        return table >= 0 && state().getBoolean("live");
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        // Cleared before the level check so nothing from a previous level can be looked up while
        // no level is loaded.
        TABLES.clear();
        if (mc.level == null || mc.player == null) {
            // A stale table mustn't follow the player into the next world.
            if (table >= 0) {
                reset();
            }
            return;
        }
        // Only entities the client currently renders are indexed, so a table out of render range
        // counts as absent.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof PokerTableEntity t) {
                TABLES.put(t.tableId(), t);
            }
        }
        // The session ends once the player no longer sits at this table.
        if (table >= 0
                && (!(mc.player.getVehicle() instanceof TableSeatEntity s) || s.table() != table)) {
            reset();
        }
    }

    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (!playing()) {
            return;
        }
        // Only hide the HUD while this seat holds cards.
        if (held(state(), seat, now(0f)) <= 0) {
            return;
        }
        ResourceLocation n = event.getName();
        if (n.equals(VanillaGuiLayers.HOTBAR)
                || n.equals(VanillaGuiLayers.EXPERIENCE_BAR)
                || n.equals(VanillaGuiLayers.PLAYER_HEALTH)
                || n.equals(VanillaGuiLayers.FOOD_LEVEL)
                || n.equals(VanillaGuiLayers.ARMOR_LEVEL)
                || n.equals(VanillaGuiLayers.SELECTED_ITEM_NAME)
                || n.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)) {
            event.setCanceled(true);
        }
    }

    /**
     * Never returns null: an unknown or unloaded table yields a fresh empty tag, so every read
     * gets default values.
     */
    public static CompoundTag state() {
        PokerTableEntity e = TABLES.get(table);
        return e == null ? new CompoundTag() : e.state();
    }

    /**
     * Out-of-range or negative indexes give an empty tag, whose flags all read false.
     */
    public static CompoundTag seatTag(CompoundTag state, int i) {
        ListTag seats = state.getList("seats", Tag.TAG_COMPOUND);
        return i >= 0 && i < seats.size() ? seats.getCompound(i) : new CompoundTag();
    }

    /** The level clock with the frame's partial tick, for continuous motion. */
    public static double now(float partial) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime() + partial;
    }

    /**
     * Ticks elapsed since the phase began, including the partial tick; "phaseAt" is a level game
     * time.
     */
    public static double since(CompoundTag state, double now) {
        return now - state.getLong("phaseAt");
    }

    /** How many cards this seat can have landed, now, in the current phase. */
    public static int held(CompoundTag state, int seat, double now) {
        if (!state.getBoolean("live") || seat < 0) {
            return 0;
        }
        CompoundTag st = seatTag(state, seat);
        if (!st.getBoolean("in") || st.getBoolean("folded")) {
            return 0;
        }
        int phase = state.getInt("phase");
        double t = since(state, now);
        return switch (phase) {
            // Phase 1 is the first deal, starting with no delay after the phase begins.
            case 1 -> landed(state.getIntArray("dealOrder"), seat, t, 0);
            // Phases 2 and 5 are betting rounds, when every seat still in holds a full hand.
            case 2, 5 -> 5;
            // Once a seat has drawn in phase 3, the discarded cards are gone until the redeal
            // lands the replacements.
            case 3 -> st.getBoolean("drew")
                    ? 5 - st.getInt("drawn") : 5;
            // Redeal keeps the held cards and lands the replacements in order.
            case 4 -> (5 - st.getInt("drawn"))
                    + landed(state.getIntArray("redealOrder"), seat, t, 14);
            default -> 0;
        };
    }

    /**
     * Counts this seat's entries in the deal order that have landed by t: entry k lands at delay +
     * 4k + 12 ticks. Example: with delay 14, entry 2 lands at t ≥ 34.
     */
    public static int landed(int[] order, int seat, double t, int delay) {
        int n = 0;
        for (int k = 0; k < order.length; k++) {
            if (order[k] == seat && t >= delay + k * 4.0 + 12.0) {
                n++;
            }
        }
        return n;
    }

    /**
     * The side index of the live poker table the player rides a seat of, or
     * {@code -1}.
     *
     * @param out If non-null and non-empty, its first slot receives the table.
     */
    public static int seatOf(Player p, PokerTableEntity[] out) {
        // Unlike playing(), this needs only the vehicle and the loaded table, not the session
        // fields.
        if (!(p.getVehicle() instanceof TableSeatEntity s)) {
            return -1;
        }
        PokerTableEntity t = TABLES.get(s.table());
        if (t == null || !t.state().getBoolean("live")) {
            return -1;
        }
        if (out != null && out.length > 0) {
            out[0] = t;
        }
        return s.seat();
    }

    /** True when it is this seat's turn to bet. */
    public static boolean myTurn() {
        CompoundTag s = state();
        int ph = s.getInt("phase");
        // Only phases 2 and 5 take bets; an unloaded table reads turn 0, and playing() guards
        // against that.
        return playing() && (ph == 2 || ph == 5)
                && s.getInt("turn") == seat;
    }

    /** True while this seat may still pick its discards. */
    public static boolean myDraw() {
        CompoundTag s = state();
        CompoundTag me = seatTag(s, seat);
        return playing() && s.getInt("phase") == 3
                && me.getBoolean("in") && !me.getBoolean("folded")
                && !me.getBoolean("drew");
    }
}
