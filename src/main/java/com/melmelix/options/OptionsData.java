/*
 * Keeps world option values as id-to-text pairs in a saved data file on the overworld. get loads
 * or creates that file, text reads one value, and put stores one. read and save turn the map into
 * a "Values" compound tag and back.
 */
package com.melmelix.options;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved world half of the options: a data file stored with the <b>overworld</b>, holding a
 * string per option id.
 */
public final class OptionsData extends SavedData {

	private static final String NAME = "melmelix_options";

	private final Map<String, String> values = new HashMap<>();

	private OptionsData() {
	}

	/**
	 * With no server or no overworld this yields null, so text returns null and put returns false.
	 */
	private static OptionsData get(MinecraftServer server) {
		if (server == null)
			return null;
		ServerLevel overworld = server.overworld();
		if (overworld == null)
			return null;
		return overworld.getDataStorage()
			.computeIfAbsent(new SavedData.Factory<>(OptionsData::new, OptionsData::read, null), NAME);
	}

	static String text(MinecraftServer server, String id) {
		OptionsData d = get(server);
		return d == null ? null : d.values.get(id);
	}

	static boolean put(MinecraftServer server, String id, String text) {
		OptionsData d = get(server);
		if (d == null)
			return false;
		// Map.put returns the old text, so the file is marked dirty only on a real change: writing
		// "5" over "5" saves nothing. text must not be null.
		if (!text.equals(d.values.put(id, text)))
			d.setDirty();
		return true;
	}

	private static OptionsData read(CompoundTag tag, HolderLookup.Provider registries) {
		OptionsData d = new OptionsData();
		CompoundTag v = tag.getCompound("Values");
		for (String key : v.getAllKeys())
			d.values.put(key, v.getString(key));
		return d;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag v = new CompoundTag();
		values.forEach(v::putString);
		tag.put("Values", v);
		return tag;
	}
}
