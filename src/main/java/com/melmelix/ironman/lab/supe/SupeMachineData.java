/*
 * Keeps the formed SUPE frames of one server level as a list of entries (machine id, origin,
 * quarter turn) and saves them as a compound list under "machines". get loads the list from the
 * level's data storage or starts an empty one. add and remove mark the data dirty only when the
 * list actually changes, and all and of rebuild SupeFormed values from the entries.
 */
package com.melmelix.ironman.lab.supe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The formed SUPE frames of a level. Each entry is the machine id plus its origin
 * ({@code 0,0,0} of the frame) and quarter-turn rotation.
 */
public class SupeMachineData extends SavedData {

    private static final String NAME = "melmelix_supe_machines";

    private record Entry(String id, BlockPos origin, int rot) { }

    private final List<Entry> entries = new ArrayList<>();

    public static SupeMachineData get(ServerLevel level) {
        // Loads through read when saved data exists under NAME, otherwise starts from the
        // no-argument constructor.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SupeMachineData::new, SupeMachineData::read, null), NAME);
    }

    /** Every formed frame of every known machine. */
    public List<SupeFormed> all() {
        List<SupeFormed> out = new ArrayList<>();
        for (Entry e : entries) {
            // Entries whose id matches no registered machine are left out here but stay in the
            // list, so save still writes them.
            SupeMachine m = SupeMachines.get(e.id);
            if (m != null) {
                out.add(new SupeFormed(m, e.origin, e.rot));
            }
        }
        return out;
    }

    /** The formed frames of one machine. */
    public List<SupeFormed> of(SupeMachine machine) {
        List<SupeFormed> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.id.equals(machine.id())) {
                out.add(new SupeFormed(machine, e.origin, e.rot));
            }
        }
        return out;
    }

    public void add(SupeFormed formed) {
        Entry e = new Entry(formed.machine().id(), formed.origin(), formed.rot());
        // Record equality compares id, origin and rot, so the same origin at another turn counts
        // as a separate entry.
        if (!entries.contains(e)) {
            entries.add(e);
            setDirty();
        }
    }

    public void remove(SupeFormed formed) {
        if (entries.remove(new Entry(formed.machine().id(), formed.origin(), formed.rot()))) {
            setDirty();
        }
    }

    private static SupeMachineData read(CompoundTag tag, HolderLookup.Provider registries) {
        SupeMachineData d = new SupeMachineData();
        ListTag list = tag.getList("machines", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Origin is packed into one long with BlockPos.asLong and unpacked with BlockPos.of;
            // rot is masked so a stored 5 reads back as 1.
            d.entries.add(new Entry(t.getString("id"),
                    BlockPos.of(t.getLong("origin")), t.getInt("rot") & 3));
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag t = new CompoundTag();
            t.putString("id", e.id);
            t.putLong("origin", e.origin.asLong());
            t.putInt("rot", e.rot);
            list.add(t);
        }
        tag.put("machines", list);
        return tag;
    }
}
