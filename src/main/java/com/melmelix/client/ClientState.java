package com.melmelix.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.xgene.XGene;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-only view state of the {@link GauntletWheel gauntlet wheel}: the active
 * bar index and a scroll offset per bar. Scrolls are keyed by what the bar is
 * (see {@link #keyOf(HeldAbilities.Bar, Player)}), not by its position.
 */
public final class ClientState {
    private ClientState() {}

    // --- active bar ---------------------------------------------------------

    private static int bar;
    /** Scroll keyed by {@link #keyOf(HeldAbilities.Bar, Player)} – the bar's view, not its position. */
    private static final Map<String, Integer> SCROLLS = new HashMap<>();
    /** Hotbar slot seen last tick, to notice the player letting go of what they held. */
    private static int lastSelected = -1;
    /** Number of abilities shown at once; the scroll never goes past the last full page. */
    private static final int MAX_VISIBLE = 5;

    /**
     * Which of a player's sub-bars this is, used as its scroll key. A
     * {@link HeldAbilities.Kind#STORMBREAKER weapon bar} is told by its variant
     * and by whether it sits in a hand or is tucked away.
     */
    public static String keyOf(HeldAbilities.Bar b, Player player) {
        return switch (b.kind()) {
            case STORMBREAKER -> "weapon:" + Weapon.of(b.source()).name()
                    + (b.source() == player.getMainHandItem() || b.source() == player.getOffhandItem()
                        ? "" : ":away");
            case STONE -> "stone:" + (b.gem() == null ? "none" : b.gem().name())
                    + ":" + holder(b.source());
            case GAUNTLET -> "gauntlet";
            case EYE -> "eye";
            case COPTER -> "copter";
            case MARK1 -> "mark1";
            case SERUM -> "serum";
            case GAMMA -> "gamma";
            case XGENE -> "xgene:" + XGene.Variant.of(b.source());
            case QUANTUM -> "quantum";
            case HULKBUSTER -> "hulkbuster";
            case RIDER -> "rider";
            case MYSTIC -> "mystic";
            case PANTHER -> "panther";
            // A suit bar is keyed by its design and its current abilities, so a
            // changed ability set does not inherit the old scroll.
            case SUIT -> "suit:" + SuitFxHooks.designId(player)
                    + ":" + abilityKey(b);
        };
    }

    /** The names of a bar's abilities, comma-separated. */
    private static String abilityKey(HeldAbilities.Bar b) {
        var sb = new StringBuilder();
        for (var e : b.entries()) sb.append(e.ability().name()).append(',');
        return sb.toString();
    }

    /** Which holder a stone bar's source is: a rod or a gauntlet. */
    private static String holder(ItemStack source) {
        return source.getItem() instanceof CosmiRodItem ? "rod" : "gauntlet";
    }

    /** The group an existing {@link #keyOf key} belongs to. */
    private static String owner(String key) {
        if (key.startsWith("weapon:"))
            return key.endsWith(":away") ? key.substring(0, key.length() - ":away".length()) : key;
        // Stone keys end in their holder, so a stone bar belongs to the rod or gauntlet group,
        // whichever gem it shows.
        if (key.startsWith("stone:")) return key.endsWith(":rod") ? "rod" : "gauntlet";
        if (key.startsWith("suit:")) return "suit";
        return key;
    }

    /** The active bar's key, or null without a player or bars. */
    private static String current() {
        var player = Minecraft.getInstance().player;
        if (player == null) return null;
        var bars = GauntletWheel.bars(player);
        if (bars.isEmpty()) return null;
        // floorMod keeps a stale or negative index in range after the bar list shrinks; with 3
        // bars, an index of 4 shows bar 1 and an index of -1 shows bar 2.
        return keyOf(bars.get(Math.floorMod(bar, bars.size())), player);
    }

    // --- scroll: per bar ----------------------------------------------------

    public static int scroll(int abilityCount) {
        var key = current();
        return key == null ? 0 : clamp(SCROLLS.getOrDefault(key, 0), abilityCount);
    }

    public static void scrollBy(int delta, List<GauntletData.Entry> abilities) {
        var key = current();
        if (key != null)
            SCROLLS.put(key, clamp(clamp(SCROLLS.getOrDefault(key, 0), abilities.size()) + delta,
                    abilities.size()));
    }

    /** The active bar index (for the marker on the wheel). */
    public static int bar() {
        return bar;
    }

    /** Cycle the active bar – only when there are several to cycle. */
    public static void cycleBar(int delta, int barCount) {
        // With zero or one bar the index is left alone; floorMod keeps it at 0 or above for
        // negative deltas.
        if (barCount > 1) bar = Math.floorMod(bar + delta, barCount);
    }

    /** Select a specific bar by index. */
    public static void show(int index) {
        // The index is not bounded here; current() wraps it against the bar count when read.
        bar = index;
    }

    private static int clamp(int scroll, int abilityCount) {
        // With 5 or fewer abilities the upper bound is 0, so the scroll is always 0; with 8 it
        // runs 0 to 3.
        return Mth.clamp(scroll, 0, Math.max(0, abilityCount - MAX_VISIBLE));
    }

    /**
     * Per-tick housekeeping. Clears everything without a player; forgets the
     * scrolls of what was held when the hotbar slot changes; and drops scrolls
     * whose bar is no longer possessed or worn.
     */
    public static void tick(Player player) {
        if (player == null) {
            SCROLLS.clear();
            lastSelected = -1;
            return;
        }
        var inv = player.getInventory();
        int selected = inv.selected;
        // The check on -1 skips the first tick after a reset, when no earlier slot is known to
        // forget.
        if (lastSelected >= 0 && selected != lastSelected) {
            // The previously held item's groups lose their scroll.
            for (var family : families(inv.getItem(lastSelected)))
                forget(family);
        }
        lastSelected = selected;

        // With no scrolls stored, the inventory scan and bar keys are skipped.
        if (SCROLLS.isEmpty()) return;
        Set<String> have = possessed(player);
        // Armour bars are worn rather than held: their scroll goes only when no
        // worn bar has the same key.
        Set<String> worn = new HashSet<>();
        for (var b : HeldAbilities.bars(player))
            if (b.kind() == HeldAbilities.Kind.SUIT || b.kind() == HeldAbilities.Kind.MARK1)
                worn.add(keyOf(b, player));
        SCROLLS.keySet().removeIf(k -> {
            String o = owner(k);
            // A worn key must match exactly, so a suit whose design or ability list changed loses
            // the old scroll.
            if (o.equals("suit") || o.equals("mark1")) return !worn.contains(k);
            // Bars without an item behind them are never swept here.
            return !ITEMLESS.contains(o) && !o.startsWith("xgene:") && !have.contains(o);
        });
    }

    /** Bars with no item behind them: their scroll is kept regardless of the inventory. */
    private static final Set<String> ITEMLESS = Set.of(
            "eye", "copter", "serum", "gamma", "quantum", "hulkbuster", "rider",
            "panther", "mystic");

    private static void forget(String family) {
        SCROLLS.keySet().removeIf(k -> owner(k).equals(family));
    }

    /**
     * The key groups an item stands for: a stormbreaker its weapon variant, a
     * gauntlet "gauntlet", a rod "rod".
     */
    private static Set<String> families(ItemStack s) {
        var out = new HashSet<String>();
        if (s.getItem() instanceof StormbreakerItem)
            out.add("weapon:" + Weapon.of(s).name());
        else if (s.getItem() instanceof GauntletItem)
            out.add("gauntlet");
        else if (s.getItem() instanceof CosmiRodItem)
            out.add("rod");
        return out;
    }

    /** The groups of every item anywhere in the player's inventory. */
    private static Set<String> possessed(Player player) {
        var out = new HashSet<String>();
        var inv = player.getInventory();
        boolean thrown = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var s = inv.getItem(i);
            if (s.isEmpty()) continue;
            out.addAll(families(s));
            // A reserved slot has no group of its own from families and counts only through this
            // flag.
            thrown |= s.getItem() instanceof ReservedSlotItem;
        }
        // A reserved slot stands for a thrown weapon of either variant.
        if (thrown) {
            out.add("weapon:" + Weapon.STORMBREAKER.name());
            out.add("weapon:" + Weapon.MJOLNIR.name());
        }
        return out;
    }
}
