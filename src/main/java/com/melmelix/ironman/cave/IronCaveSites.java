/*
 * Saved data in the overworld's storage that lists grotto origins, plus a static cache of their
 * bounding boxes that protectedAt checks without touching storage. get loads or creates the data
 * and rebuilds the cache. add rebuilds it when a new origin arrives, and forget empties it so the
 * next protectedAt call on a server level reloads it. Origins are saved as a list of int arrays.
 */
package com.melmelix.ironman.cave;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

/** Remembers every grotto origin and caches their boxes for protection checks. */
public class IronCaveSites extends SavedData {
    private static final String NAME = "melmelix_iron_cave_tests";

    /**
     * The cache is replaced whole with an immutable list rather than mutated, so a reader
     * iterating it always sees one complete snapshot.
     */
    private static volatile List<BoundingBox> boxes = List.of();
    private static volatile boolean loaded;

    private final List<BlockPos> origins = new ArrayList<>();

    public static IronCaveSites get(MinecraftServer server) {
        IronCaveSites s = server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(IronCaveSites::new, IronCaveSites::read, null), NAME);
        s.refresh();
        loaded = true;
        return s;
    }

    /** Drop the cache; the next lookup repopulates it. */
    public static void forget() {
        boxes = List.of();
        loaded = false;
    }

    public List<BlockPos> origins() {
        return List.copyOf(origins);
    }

    public void add(BlockPos origin) {
        // BlockPos equality drops repeat origins. An immutable copy is stored so later changes to
        // a mutable position cannot move an entry.
        if (!origins.contains(origin)) {
            origins.add(origin.immutable());
            setDirty();
            refresh();
        }
    }

    private void refresh() {
        List<BoundingBox> b = new ArrayList<>();
        for (BlockPos o : origins) b.add(IronCaveBuilder.box(o));
        boxes = List.copyOf(b);
    }

    /** Is this cell inside a grotto? Loads the sites on first use. */
    public static boolean protectedAt(Level level, BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD) return false;
        // Only a ServerLevel can trigger the load. Any other level with an unloaded cache sees
        // empty boxes and gets false.
        if (!loaded && level instanceof ServerLevel sl) get(sl.getServer());
        for (BoundingBox b : boxes) {
            if (b.isInside(pos)) return true;
        }
        return false;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (BlockPos o : origins) list.add(NbtUtils.writeBlockPos(o));
        tag.put("origins", list);
        return tag;
    }

    private static IronCaveSites read(CompoundTag tag, HolderLookup.Provider registries) {
        IronCaveSites s = new IronCaveSites();
        // Type 11 is the NBT int-array tag that writeBlockPos produces. Entries without exactly
        // three ints are skipped.
        ListTag list = tag.getList("origins", 11); // int[]
        for (int i = 0; i < list.size(); i++) {
            int[] a = list.getIntArray(i);
            if (a.length == 3) s.origins.add(new BlockPos(a[0], a[1], a[2]));
        }
        return s;
    }
}
