package com.melmelix.space.shipyard;

import com.melmelix.space.ship.ShipTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The fitted modules of one ship. An <b>immutable</b> value: every refit produces a new
 * table.
 *
 * <p>A module whose slot does not exist on the frame, or that does not fit its slot's mount,
 * is not kept at all.
 */
public final class ShipLoadout {

    private final ShipTier frame;
    /** Slot index to module. Empty slots are simply absent. */
    private final Map<Integer, ShipModule> modules;

    public ShipLoadout(ShipTier frame, Map<Integer, ShipModule> modules) {
        this.frame = frame;
        // A TreeMap keeps the slots in index order, so iteration, save order and toString are
        // stable.
        Map<Integer, ShipModule> m = new TreeMap<>();
        List<ShipFrames.Slot> slots = ShipFrames.slots(frame);
        for (var e : modules.entrySet()) {
            int i = e.getKey();
            ShipModule mod = e.getValue();
            // Null modules and slots outside the frame are dropped silently; a frame with no slots
            // keeps nothing.
            if (mod == null || i < 0 || i >= slots.size()) continue;
            // A module in the wrong mount is dropped here, so every loadout built anywhere holds
            // only fitting modules.
            if (!mod.fits(slots.get(i).mount())) continue;
            m.put(i, mod);
        }
        // The map is read-only, so the value cannot change after construction and equals and
        // hashCode stay valid.
        this.modules = Collections.unmodifiableMap(m);
    }

    public static ShipLoadout empty(ShipTier frame) { return new ShipLoadout(frame, Map.of()); }

    public ShipTier frame() { return frame; }

    /** The module in this slot, or {@code null}. */
    public ShipModule get(int slot) { return modules.get(slot); }

    public Map<Integer, ShipModule> modules() { return modules; }

    /** All the modules of one mount, in slot order. */
    public List<ShipModule> of(ShipFrames.Mount mount) {
        List<ShipModule> out = new java.util.ArrayList<>();
        for (ShipFrames.Slot s : ShipFrames.slots(frame)) {
            ShipModule m = modules.get(s.index());
            if (s.mount() == mount && m != null) out.add(m);
        }
        return out;
    }

    /** The first module of a given type, whatever its tier. Null if there is none. */
    public ShipModule first(ModuleType type) {
        // Iterates in slot order, so "first" means the lowest slot index holding that type.
        for (ShipModule m : modules.values()) if (m.type() == type) return m;
        return null;
    }

    /** A copy with one slot changed. Pass {@code null} to empty the slot. */
    public ShipLoadout with(int slot, ShipModule m) {
        // Copies the current map, so this loadout is left untouched; the constructor then filters
        // the copy again.
        Map<Integer, ShipModule> next = new TreeMap<>(modules);
        if (m == null) next.remove(slot);
        else next.put(slot, m);
        return new ShipLoadout(frame, next);
    }

    /** Why a module will not go into a slot, as a language key, or {@code null} if it will. */
    public String refuse(int slot, ShipModule m) {
        List<ShipFrames.Slot> slots = ShipFrames.slots(frame);
        // A slot outside the frame is refused even for a null module, so emptying a missing slot
        // is also refused.
        if (slot < 0 || slot >= slots.size()) return "gui.melmelix.shipyard.refuse.slot";
        if (m == null) return null;
        if (!m.fits(slots.get(slot).mount())) return "gui.melmelix.shipyard.refuse.mount";
        // The tier cap is checked only here, not in the constructor, so a loaded or built loadout
        // may still hold a module above the cap.
        if (m.tier() > ShipFrames.cap(frame)) return "gui.melmelix.shipyard.refuse.cap";
        return null;
    }

    // --- serialisation ----------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("Frame", frame.id());
        ListTag list = new ListTag();
        for (var e : modules.entrySet()) {
            CompoundTag c = e.getValue().save();
            c.putInt("slot", e.getKey());
            list.add(c);
        }
        t.put("Modules", list);
        return t;
    }

    /** Rebuild a loadout. Null for a null tag, or one without a module list. */
    public static ShipLoadout load(ShipTier frame, CompoundTag t) {
        // A tag without the list gives null rather than an empty loadout, so callers can tell "no
        // data" from "no modules".
        if (t == null || !t.contains("Modules", net.minecraft.nbt.Tag.TAG_LIST)) return null;
        Map<Integer, ShipModule> m = new TreeMap<>();
        ListTag list = t.getList("Modules", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            ShipModule mod = ShipModule.load(c);
            // A missing "slot" key reads as 0; two entries with the same slot keep the later one.
            if (mod != null) m.put(c.getInt("slot"), mod);
        }
        return new ShipLoadout(frame, m);
    }

    @Override public boolean equals(Object o) {
        // Frames are compared by identity, which holds for enum constants.
        return o instanceof ShipLoadout l && l.frame == frame && l.modules.equals(modules);
    }

    @Override public int hashCode() { return frame.hashCode() * 31 + modules.hashCode(); }

    @Override public String toString() { return frame.id() + modules; }
}
