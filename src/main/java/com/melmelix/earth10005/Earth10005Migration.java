package com.melmelix.earth10005;

import com.melmelix.MelmeLixMod;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;

/**
 * {@code melmelix:battleworld} is now {@link Earth10005#LEVEL}: the old dimension folder and
 * saved data are moved to the new id before the server starts, player tags can be remapped, and the
 * old biome id is aliased to the new one.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Earth10005Migration {
	private static final Logger LOGGER = LogUtils.getLogger();

	public static final String LEGACY_ID = "battleworld";
	public static final ResourceLocation LEGACY_LOCATION = MelmeLixMod.id(LEGACY_ID);
	public static final ResourceKey<Level> LEGACY_LEVEL =
			ResourceKey.create(Registries.DIMENSION, LEGACY_LOCATION);
	/** The pre-rename saved-data file, under {@code <world>/data/}. */
	public static final String LEGACY_DATA = "melmelix_battleworld";
	public static final String DATA = "melmelix_earth_10005";

	private Earth10005Migration() {}

	/** Maps the legacy dimension id to the current one; any other id is returned unchanged. */
	public static ResourceLocation remap(ResourceLocation id) {
		return LEGACY_LOCATION.equals(id) ? Earth10005.LEVEL.location() : id;
	}

	/** Whether a saved dimension key is the legacy one. */
	public static boolean isLegacy(ResourceKey<Level> key) {
		return LEGACY_LEVEL.equals(key);
	}

	/** Rewrites {@code Dimension} and {@code SpawnDimension} in place when they hold the legacy id. */
	public static void remapPlayerTag(CompoundTag playerTag) {
		if (playerTag == null) {
			return;
		}
		String legacy = LEGACY_LOCATION.toString();
		String now = Earth10005.LEVEL.location().toString();
		for (String field : new String[] {"Dimension", "SpawnDimension"}) {
			// Only string tags equal to the legacy id are rewritten; a missing field or any other
			// dimension is left as it is.
			if (playerTag.contains(field, Tag.TAG_STRING) && legacy.equals(playerTag.getString(field))) {
				playerTag.putString(field, now);
			}
		}
	}

	/**
	 * Moves the legacy dimension folder and saved data to the new id, then aliases the old biome id.
	 * HIGHEST, so it has run before anything loads the dimension.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAboutToStart(ServerAboutToStartEvent event) {
		MinecraftServer server = event.getServer();
		try {
			Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
			// The folder moves first and the saved data second; an IOException inside move only
			// logs, so the data move still runs.
			move(DimensionType.getStorageFolder(LEGACY_LEVEL, root),
					DimensionType.getStorageFolder(Earth10005.LEVEL, root), "dimension folder");
			Path data = root.resolve("data");
			move(data.resolve(LEGACY_DATA + ".dat"), data.resolve(DATA + ".dat"), "saved data");
		} catch (RuntimeException e) {
			LOGGER.error("Infinity Bound: the Earth-10005 world migration failed; the old files were left in place", e);
		}
		// Alias the old biome id to the new one unless the old id is still known.
		try {
			Registry<Biome> biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
			// No alias when the old biome id still exists, or when it already resolves to the new
			// id.
			if (!biomes.containsKey(LEGACY_LOCATION)
					&& !biomes.resolve(LEGACY_LOCATION).equals(Earth10005.LEVEL.location())) {
				biomes.addAlias(LEGACY_LOCATION, Earth10005.LEVEL.location());
			}
		} catch (RuntimeException e) {
			LOGGER.warn("Infinity Bound: couldn't alias the old Earth-10005 biome id", e);
		}
	}

	private static void move(Path from, Path to, String what) {
		if (!Files.exists(from)) {
			return; // no old world here - a fresh world, or one already migrated
		}
		// Never overwrites: when both exist the new one wins and the old one stays for manual
		// handling.
		if (Files.exists(to)) {
			LOGGER.warn("Infinity Bound: both the old and the new Earth-10005 {} exist ({} and {}); the new one is used, the old one is left untouched",
					what, from, to);
			return;
		}
		try {
			// The parent of the new path may not exist yet, so it is created before the move.
			Files.createDirectories(to.getParent());
			Files.move(from, to);
			LOGGER.info("Infinity Bound: migrated the Earth-10005 {}: {} -> {}", what, from, to);
		} catch (IOException e) {
			LOGGER.error("Infinity Bound: couldn't move the Earth-10005 {} from {} to {}", what, from, to, e);
		}
	}
}
