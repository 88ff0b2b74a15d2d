package com.melmelix.space.factory;

import com.melmelix.item.SafeStacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The factory's persistent state, kept per station and, within a station, per bay.
 */
public final class FactoryData extends SavedData {

    /**
     * One docking bay. It holds at most a docked ship, a ship on the beam and a
     * launching ship, and is free when none of them is set.
     */
    public static final class Bay {
        /** The ship docked in the bay. */
        public UUID docked;
        /** The ship held on the bay's beam. */
        public UUID beam;
        /** The ship being launched from the bay. */
        public UUID launching;
        /** Tick counter for the bay's launch. */
        public int ticks;
        /** The current step of the launch. */
        public int phase;

        /** True when the bay can take a new ship. */
        public boolean free() {
            // A bay with any one of the three ships set is occupied.
            return docked == null && beam == null && launching == null;
        }

        /** True when {@code id} is one of the ships this bay owns. */
        public boolean has(UUID id) {
            // A null id never matches, even against empty slots.
            return id != null && (id.equals(docked) || id.equals(beam) || id.equals(launching));
        }
    }

    /** One station's queue. */
    public static final class State {
        /** {@link ShipBlueprint} ordinal being built, or -1 idle. */
        public int blueprint = -1;
        /** Whose materials are reserved. */
        public UUID loadedBy;
        /** Whole units produced. */
        public int done;
        /** Whole units paid for; {@code paid - done} are still to be built. */
        public int paid;
        /** The running build, or -1 when none. */
        public int running = -1;
        /** Reserved materials, held until the run resolves. */
        public final List<ItemStack> taken = new ArrayList<>();
        /** Blueprint ordinal of the ship on the conveyor, or -1. */
        public int convey = -1;
        /** Conveyor progress. */
        public float conveyT;
        /** Wait counter for the conveyor. */
        public int conveyWait;
        /** The docking bays. */
        public final List<Bay> bays = new ArrayList<>();
        /** Packed positions of the fittings already handled at this station. */
        public final Set<Long> fittings = new HashSet<>();
        /** Whether the one-time legacy check has run. */
        public boolean legacyChecked;
        /** The build site, or -1 for none. */
        public int site = -1;
        /**
         * A new state starts dirty so it is handled on first use.
         */
        boolean dirty = true;

        /**
         * Building means a blueprint is queued and either a run is active or paid units remain;
         * paid 3 with done 3 and no run is idle.
         */
        public boolean building() {
            return blueprint >= 0 && (running >= 0 || paid > done);
        }

        /** The bay record for {@code i}, growing the list on demand. */
        public Bay bay(int i) {
            // Asking for bay 5 on an empty list creates bays 0 through 5, so any index at or above
            // zero is valid.
            while (bays.size() <= i) {
                bays.add(new Bay());
            }
            return bays.get(i);
        }

        /** The bay owning {@code id}, or -1. */
        public int bayOf(UUID id) {
            for (int i = 0; i < bays.size(); i++) {
                if (bays.get(i).has(id)) {
                    return i;
                }
            }
            return -1;
        }

        /** The queued blueprint, or null when idle. */
        public ShipBlueprint ship() {
            return ShipBlueprint.byOrdinal(blueprint);
        }

        /** Adds the non-empty {@code stacks} to the reserved materials. */
        void take(List<ItemStack> stacks) {
            for (ItemStack s : stacks) {
                // Empty stacks are skipped so the reserve never holds them.
                if (s.isEmpty()) {
                    continue;
                }
                SafeStacks.mergeInto(taken, s);
            }
        }

        /** Returns the reserved materials as stacks ≤ max stack size, emptying the reserve. */
        List<ItemStack> refund() {
            // Merged stacks can exceed the stack limit; 100 ender pearls with a limit of 16 come
            // back as six stacks of 16 and one of 4.
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack t : taken) {
                int n = t.getCount();
                while (n > 0) {
                    int k = Math.min(n, t.getMaxStackSize());
                    out.add(t.copyWithCount(k));
                    n -= k;
                }
            }
            // The reserve is cleared after copying, so calling refund again returns an empty list.
            taken.clear();
            return out;
        }

        CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag t = new CompoundTag();
            t.putInt("Blueprint", blueprint);
            if (loadedBy != null) {
                t.putUUID("LoadedBy", loadedBy);
            }
            t.putInt("Done", done);
            t.putInt("Paid", paid);
            t.putInt("Running", running);
            ListTag l = new ListTag();
            for (ItemStack s : taken) {
                SafeStacks.saveInto(l, s, registries);
            }
            t.put("Taken", l);
            t.putInt("Convey", convey);
            t.putFloat("ConveyT", conveyT);
            // Versioned multi-bay schema
            t.putInt("V", FactoryData.VERSION);
            ListTag b = new ListTag();
            for (Bay bay : bays) {
                CompoundTag c = new CompoundTag();
                // Only the docked ship is saved per bay; beam, launching, ticks and phase start
                // empty after a reload.
                if (bay.docked != null) {
                    c.putUUID("Docked", bay.docked);
                }
                b.add(c);
            }
            t.put("Bays", b);
            // A set has no index, so a counter fills the array in the order the set iterates.
            long[] f = new long[fittings.size()];
            int i = 0;
            for (long p : fittings) {
                f[i++] = p;
            }
            t.putLongArray("Fittings", f);
            t.putBoolean("LegacyChecked", legacyChecked);
            t.putInt("Site", site);
            return t;
        }

        static State load(CompoundTag t, HolderLookup.Provider registries) {
            State s = new State();
            // Missing keys read as 0, not -1; the ordinal checks below clear any value that
            // matches no blueprint.
            s.blueprint = t.getInt("Blueprint");
            s.loadedBy = t.hasUUID("LoadedBy") ? t.getUUID("LoadedBy") : null;
            s.done = t.getInt("Done");
            // Paid never reads back below done.
            s.paid = Math.max(s.done, t.getInt("Paid"));
            s.running = t.getInt("Running");
            for (Tag e : t.getList("Taken", Tag.TAG_COMPOUND)) {
                ItemStack st = ItemStack.parseOptional(registries, (CompoundTag) e);
                if (!st.isEmpty()) {
                    s.taken.add(st);
                }
            }
            s.convey = t.getInt("Convey");
            s.conveyT = t.getFloat("ConveyT");
            // Fittings and the legacy flag exist only in v2 saves; older saves start with an empty
            // set and the check not yet run.
            if (t.getInt("V") >= FactoryData.VERSION) {
                ListTag b = t.getList("Bays", Tag.TAG_COMPOUND);
                for (int i = 0; i < b.size(); i++) {
                    CompoundTag c = b.getCompound(i);
                    s.bay(i).docked = c.hasUUID("Docked") ? c.getUUID("Docked") : null;
                }
                for (long p : t.getLongArray("Fittings")) {
                    s.fittings.add(p);
                }
                s.legacyChecked = t.getBoolean("LegacyChecked");
            } else if (t.hasUUID("Docked")) {
                // migrate v1: a single docked hull → bay 0
                s.bay(0).docked = t.getUUID("Docked");
            }
            // A missing site key means no site, not site 0.
            s.site = t.contains("Site") ? t.getInt("Site") : -1;
            // Unknown blueprint ordinals reset to idle.
            if (ShipBlueprint.byOrdinal(s.blueprint) == null) {
                s.blueprint = -1;
            }
            if (ShipBlueprint.byOrdinal(s.convey) == null) {
                s.convey = -1;
            }
            return s;
        }
    }

    private static final String NAME = "melmelix_factories";
    /** Save schema version: v1 = one docked hull; v2 = N bays. */
    static final int VERSION = 2;

    /** State per station, created on first use. */
    private final Map<Integer, State> byStation = new HashMap<>();

    public static FactoryData get(MinecraftServer server) {
        // The data lives in overworld storage, so there is one copy per server whichever dimension
        // asks for it.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<FactoryData>(FactoryData::new, FactoryData::load, null), NAME);
    }

    /** The station's queue, created if new. */
    public State of(int station) {
        // Unlike peek, this adds an entry, and that entry gets saved.
        return byStation.computeIfAbsent(station, k -> new State());
    }

    /** The station's queue, or null if there is none yet. */
    public State peek(int station) {
        return byStation.get(station);
    }

    /** Every station the factory knows. */
    public Map<Integer, State> all() {
        // Returns the live map, so changes made by callers alter the saved state.
        return byStation;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag l = new ListTag();
        for (var e : byStation.entrySet()) {
            CompoundTag c = e.getValue().save(registries);
            c.putInt("Station", e.getKey());
            l.add(c);
        }
        tag.put("Factories", l);
        return tag;
    }

    static FactoryData load(CompoundTag tag, HolderLookup.Provider registries) {
        FactoryData d = new FactoryData();
        for (Tag t : tag.getList("Factories", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            d.byStation.put(c.getInt("Station"), State.load(c, registries));
        }
        return d;
    }
}
