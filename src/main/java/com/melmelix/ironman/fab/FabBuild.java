package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.ItemCost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The persistent state of one suit build: what has been taken in as
 * ingredients, which pieces are done, the rack and suit-up state, and the
 * part mounting and calibration clocks.
 */
public final class FabBuild {

    /** All pieces: four exo plus four plate. */
    public static final int PIECES = 8;
    /**
     * Piece index = stage + ArmourPiece ordinal: exo pieces use 0..3 and plate pieces 4..7, which
     * matches the bits in done.
     */
    public static final int EXO = 0, PLATE = 4;
    /** All eight pieces done. */
    public static final int ALL_DONE = 0b11111111;

    public UUID design, player;
    public String name = "";
    public int builtinMark;

    /** Piece done-bits (EXO/PLATE stage + piece ordinal). */
    public int done;
    public final List<ItemStack> taken = new ArrayList<>();
    public ItemStack blueprint = ItemStack.EMPTY;
    public int suitUp = -1, rack = -1;
    public boolean reverse;

    /** piece index → item id → count delivered. */
    public final Map<Integer, Map<String, Integer>> paid = new TreeMap<>();

    // ---- part assembly ----

    /** Animation lengths in ticks. */
    public static final int MOUNT = 46, MOUNT_ARM = 38, MOUNT_EXO = 72,
            EXO_TEST = 110, CALIBRATION = 220, GAP = 6, STOW_DELAY = 24,
            STOW_SPEED = 2, STOW = 190;

    /**
     * One entry per part slot, holding type*8+n of the part it wants;
     * {@link #mounted} marks slots whose part is mounted.
     */
    public int[] slots; // null = no part slots
    /**
     * Bit i corresponds to slots[i]; a long limits this to 64 slots, and load caps the count at
     * 24.
     */
    public long mounted;
    /** The tick each part started mounting (0 = not yet). */
    public long[] partAt = new long[0];
    /** The tier of each selected part. */
    public int[] partTier = new int[0];
    /** Slot bit i = this part is mounted by the arm (shorter mount). */
    public long byArm;
    /** Legacy slot bits. */
    public long legacy;
    /** The part items placed into the build. */
    public final List<ItemStack> partItems = new ArrayList<>();
    /** When the exo test began. -1 = not run. */
    public long exoTestAt = -1;
    /** When calibration began (−1 = not running). */
    public long calAt = -1;

    /** True when the build uses part slots. */
    public boolean asParts() { return slots != null; }

    /** The selected parts, slot order. */
    public java.util.List<SuitParts.Slot> partList() {
        var out = new java.util.ArrayList<SuitParts.Slot>();
        if (slots != null) for (int v : slots) {
            var types = SuitParts.Type.values();
            out.add(new SuitParts.Slot(
                    types[Math.floorMod(v >> 3, types.length)], v & 7));
        }
        return out;
    }

    public void setPartList(List<SuitParts.Slot> list) {
        slots = new int[list.size()];
        for (int i = 0; i < slots.length; i++)
            slots[i] = list.get(i).type().ordinal() * 8 + (list.get(i).n() & 7);
        // copyOf keeps the existing times and tiers by position and pads new slots with 0, meaning
        // "not started".
        partAt = java.util.Arrays.copyOf(partAt, slots.length);
        partTier = java.util.Arrays.copyOf(partTier, slots.length);
    }

    /** Is part slot i mounted? (false without part slots). */
    public boolean partMounted(int i) { return slots != null && i >= 0 && i < slots.length && (mounted & (1L << i)) != 0; }

    public int partCount() { return slots == null ? 0 : slots.length; }
    public int mountedCount() { return Long.bitCount(mounted); }
    /**
     * With 3 slots, all mounted means mounted == 0b111.
     */
    public boolean allMounted() { return slots != null && slots.length > 0 && mounted == (1L << slots.length) - 1; }
    public boolean frameOn() { return partMounted(0); }

    /** How long one part takes to mount: the frame longest, arm-mounted parts shortest. */
    public int mountTicks(int i) { return i == 0 ? MOUNT_EXO : (byArm & (1L << i)) != 0 ? MOUNT_ARM : MOUNT; }

    /** The tick this ONE part settles, or 0. */
    public long mountEnd(int i) {
        // A mounted part whose start tick is still 0 is treated as already settled and gives 0.
        return partMounted(i) && partAt[i] > 0 ? partAt[i] + mountTicks(i) : 0;
    }

    /** The tick the exo test and every part mount have finished. */
    public long freeAt() {
        long t = exoTestAt >= 0 ? exoTestAt + EXO_TEST : 0;
        for (int i = 0; i < partCount(); i++) t = Math.max(t, mountEnd(i));
        return t;
    }

    /** All parts mounted and calibration plus stow finished; without slots, every piece done. */
    public boolean ready(long now) {
        return slots == null ? allDone()
                : allMounted() && calAt >= 0 && now >= calAt + CALIBRATION + STOW_DELAY + STOW;
    }

    /** Whether mounting, the exo test or calibration is still running. */
    public boolean animating(long now) {
        return slots != null && (now < freeAt() || calAt >= 0 && now < calAt + CALIBRATION + STOW_DELAY + STOW);
    }

    // ---- queries ----

    public int paid(int index, String itemId) {
        Map<String, Integer> m = paid.get(index);
        return m == null ? 0 : m.getOrDefault(itemId, 0);
    }

    public int paidTotal(int index) {
        Map<String, Integer> m = paid.get(index);
        if (m == null) return 0;
        int n = 0;
        for (int v : m.values()) n += v;
        return n;
    }

    public void addPaid(int index, String itemId, int n) {
        if (n > 0) paid.computeIfAbsent(index, k -> new TreeMap<>()).merge(itemId, n, Integer::sum);
    }

    public void clearPaid(int index) {
        paid.remove(index);
    }

    /** The cost still owed for a piece: what is paid is spent on the entries in declared order. */
    public List<ItemCost> remaining(int index, List<ItemCost> cost) {
        // When there is no credit, the caller's own list is returned rather than a copy.
        if (!paid.containsKey(index)) return cost;
        List<ItemCost> out = new ArrayList<>(cost.size());
        Map<String, Integer> used = new HashMap<>();
        for (ItemCost c : cost) {
            // Credit already used on earlier entries for the same item is subtracted, so an item
            // listed twice is not paid twice: with 5 paid against costs 3 and 4, the result still
            // owes 2 on the second entry.
            int already = Math.max(0, paid(index, c.itemId())
                    - used.getOrDefault(c.itemId(), 0));
            int k = Math.min(already, c.count());
            used.merge(c.itemId(), k, Integer::sum);
            if (c.count() - k > 0) out.add(new ItemCost(c.itemId(), c.count() - k));
        }
        return out;
    }

    public static int index(int stage, ArmourPiece piece) {
        return stage + piece.ordinal();
    }

    public static ArmourPiece pieceOf(int index) {
        return ArmourPiece.values()[index % 4];
    }

    public static boolean exo(int index) {
        return index < 4;
    }

    public boolean isDone(int index) {
        return (done & (1 << index)) != 0;
    }

    public boolean exoDone(ArmourPiece piece) {
        return isDone(index(0, piece));
    }

    public boolean plateDone(ArmourPiece piece) {
        return isDone(index(PLATE, piece));
    }

    public boolean exoComplete() {
        return (done & 0b1111) == 0b1111;
    }

    public boolean allDone() {
        return (done & ALL_DONE) == ALL_DONE;
    }

    public int doneCount() {
        return Integer.bitCount(done & ALL_DONE);
    }

    /** Plate pieces wait for the full exoskeleton. */
    public boolean craftable(int index) {
        // No piece can be crafted during a suit-up, and plate pieces 4..7 also need all four exo
        // pieces done.
        return index >= 0 && index < 8 && !isDone(index)
                && (exo(index) || exoComplete()) && suitUp < 0;
    }

    public boolean racked() {
        return rack >= 0;
    }

    public boolean suitingUp() {
        return suitUp >= 0;
    }

    // ---- intake ----

    static int cap(ItemStack s) {
        // The cap is clamped to 1..99, so the stack limit used here never exceeds the 99 that save
        // writes per entry.
        return Math.max(1, Math.min(99, s.getMaxStackSize()));
    }

    /** Merge stacks into the taken list, each stack capped at its max size (at most 99). */
    public void take(List<ItemStack> stacks) {
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            int left = s.getCount();
            for (ItemStack t : taken) {
                if (left <= 0) break;
                // Existing partial stacks are topped up first; whatever remains is split into new
                // stacks of at most cap(s).
                if (ItemStack.isSameItemSameComponents(t, s) && t.getCount() < cap(t)) {
                    int k = Math.min(left, cap(t) - t.getCount());
                    t.grow(k);
                    left -= k;
                }
            }
            while (left > 0) {
                int k = Math.min(left, cap(s));
                taken.add(s.copyWithCount(k));
                left -= k;
            }
        }
    }

    public List<ItemStack> refund() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack t : taken) {
            int n = t.getCount();
            while (n > 0) {
                // Refunds split by the item's real max stack size and not by cap, so every
                // returned stack is a valid stack.
                int k = Math.min(n, t.getMaxStackSize());
                out.add(t.copyWithCount(k));
                n -= k;
            }
        }
        for (ItemStack t : partItems) if (!t.isEmpty()) out.add(t.copy());
        if (!blueprint.isEmpty()) out.add(blueprint.copy());
        return out;
    }

    // ---- persistence ----

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        if (design != null) tag.putUUID("design", design);
        if (player != null) tag.putUUID("player", player);
        tag.putString("name", name);
        tag.putInt("mark", builtinMark);
        tag.putInt("done", done);
        tag.putInt("suit_up", suitUp);
        if (rack >= 0) {
            tag.putInt("rack", rack);
            tag.putBoolean("reverse", reverse);
        }
        ListTag list = new ListTag();
        for (ItemStack s : taken) {
            int n = s.isEmpty() ? 0 : s.getCount();
            while (n > 0) {
                // Entries are written in chunks of at most 99, so one oversized stack is saved as
                // several entries.
                int k = Math.min(n, 99);
                list.add(s.copyWithCount(k).save(registries));
                n -= k;
            }
        }
        tag.put("taken", list);
        if (!paid.isEmpty()) {
            ListTag pl = new ListTag();
            for (var e : paid.entrySet()) {
                CompoundTag pe = new CompoundTag();
                pe.putInt("piece", e.getKey());
                CompoundTag items = new CompoundTag();
                for (var i : e.getValue().entrySet()) items.putInt(i.getKey(), i.getValue());
                pe.put("items", items);
                pl.add(pe);
            }
            tag.put("paid", pl);
        }
        if (!blueprint.isEmpty()) tag.put("blueprint", blueprint.save(registries));
        if (slots != null) {
            tag.putIntArray("slots", slots);
            tag.putLong("mounted", mounted);
            tag.putLongArray("part_at", partAt);
            tag.putIntArray("part_tier", partTier);
            tag.putLong("by_arm", byArm);
            tag.putLong("legacy", legacy);
            tag.putLong("exo_test_at", exoTestAt);
            tag.putLong("cal_at", calAt);
            ListTag items = new ListTag();
            for (ItemStack p : partItems)
                if (!p.isEmpty()) items.add(p.copyWithCount(Math.min(99, p.getCount())).save(registries));
            tag.put("part_items", items);
        }
    }

    public static FabBuild load(CompoundTag tag, HolderLookup.Provider registries) {
        FabBuild b = new FabBuild();
        b.design = tag.hasUUID("design") ? tag.getUUID("design") : null;
        b.player = tag.hasUUID("player") ? tag.getUUID("player") : null;
        b.name = tag.getString("name");
        b.builtinMark = tag.getInt("mark");
        b.done = tag.getInt("done");
        // Missing keys fall back to -1, meaning idle or not racked; getInt alone would give 0,
        // which is a valid index.
        b.suitUp = tag.contains("suit_up") ? tag.getInt("suit_up") : -1;
        b.rack = tag.contains("rack") ? tag.getInt("rack") : -1;
        b.reverse = tag.getBoolean("reverse");
        for (Tag t : tag.getList("taken", Tag.TAG_COMPOUND)) {
            ItemStack s = ItemStack.parseOptional(registries, (CompoundTag) t);
            if (!s.isEmpty()) b.taken.add(s);
        }
        if (tag.contains("blueprint", Tag.TAG_COMPOUND))
            b.blueprint = ItemStack.parseOptional(registries, tag.getCompound("blueprint"));
        for (Tag t : tag.getList("paid", Tag.TAG_COMPOUND)) {
            CompoundTag pe = (CompoundTag) t;
            int piece = pe.getInt("piece");
            CompoundTag items = pe.getCompound("items");
            // Credit for an out-of-range or already finished piece is dropped.
            if (piece < 0 || piece >= 8 || (b.done & (1 << piece)) != 0) continue;
            for (String id : items.getAllKeys()) b.addPaid(piece, id, items.getInt(id));
        }
        if (tag.contains("slots")) {
            b.slots = tag.getIntArray("slots");
            // Slots are capped at 24 and mounted is masked to match: with 3 slots, stray high bits
            // are cleared by masking with 0b111.
            if (b.slots.length > 24) b.slots = java.util.Arrays.copyOf(b.slots, 24);
            b.mounted = tag.getLong("mounted") & ((1L << b.slots.length) - 1);
            // The time and tier arrays are resized to the slot count, so a short or missing array
            // is padded with zeros instead of failing on access.
            b.partAt = java.util.Arrays.copyOf(tag.getLongArray("part_at"), b.slots.length);
            b.partTier = java.util.Arrays.copyOf(tag.getIntArray("part_tier"), b.slots.length);
            b.byArm = tag.getLong("by_arm");
            b.legacy = tag.getLong("legacy");
            b.exoTestAt = tag.contains("exo_test_at") ? tag.getLong("exo_test_at") : -1;
            b.calAt = tag.contains("cal_at") ? tag.getLong("cal_at") : -1;
            for (Tag t : tag.getList("part_items", Tag.TAG_COMPOUND)) {
                ItemStack p = ItemStack.parseOptional(registries, (CompoundTag) t);
                if (!p.isEmpty()) b.partItems.add(p);
            }
        }
        // A build without a design id is thrown away, and callers receive null.
        return b.design == null ? null : b;
    }
}
