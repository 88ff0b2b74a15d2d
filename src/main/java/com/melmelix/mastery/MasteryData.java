package com.melmelix.mastery;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world record of whether the world was already played when this
 * data was first created ("legacy"), stored in the overworld's data
 * storage.
 */
public final class MasteryData extends SavedData {
	private static final String NAME = "melmelix_mastery";
	private static final long PLAYED = 200L; // game ticks after which a world counts as already played

	private boolean legacy;

	private MasteryData() {
	}

	private static MasteryData get(MinecraftServer server) {
		ServerLevel overworld = server == null ? null : server.overworld();
		if (overworld == null) return null;
		return overworld.getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> {
			MasteryData d = new MasteryData();
			// Only decided when the record is first created. A world past 200 game ticks at that
			// moment counts as legacy from then on.
			d.legacy = overworld.getGameTime() > PLAYED;
			d.setDirty();
			return d;
		}, MasteryData::read, null), NAME);
	}

	public static boolean legacy(MinecraftServer server) {
		MasteryData d = get(server);
		return d != null && d.legacy;
	}

	/** Creates the record at server start, so the legacy check reads the game time then. */
	static void touch(MinecraftServer server) { get(server); }

	private static MasteryData read(CompoundTag tag, HolderLookup.Provider registries) {
		MasteryData d = new MasteryData();
		d.legacy = tag.getBoolean("Legacy");
		return d;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putBoolean("Legacy", legacy);
		return tag;
	}
}
