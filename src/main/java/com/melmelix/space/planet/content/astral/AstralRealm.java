/*
 * Turns one baked plan into a realm: height bounds, chunk coverage and block states all come from
 * HollowstarPlans.plan(). Empty or air cells come back as null. When a chunk is populated, every
 * plan marker is scanned and only those inside that chunk are acted on. Chest markers get a loot
 * table, and sentry markers become spawned guardians tied to the vault POI.
 */
package com.melmelix.space.planet.content.astral;

import com.melmelix.space.planet.content.ContentBlocks;
import com.melmelix.space.planet.content.ContentRegistry;
import com.melmelix.space.planet.content.GuardianEntity;
import com.melmelix.space.planet.content.PlanetContent;
import com.melmelix.space.planet.content.gen.CMat;
import com.melmelix.space.planet.content.gen.HollowstarPlans;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Hollowstar enclosure realm, built from its baked plan. Chests and sentries are placed from
 * the plan's markers when their chunk is populated.
 */
public final class AstralRealm extends Realm {

	public static final String ID = "astral";

	@Override
	public int minY() {
		return HollowstarPlans.plan().minY;
	}

	@Override
	public int maxY() {
		return HollowstarPlans.plan().maxY;
	}

	@Override
	public boolean touches(int chunkX, int chunkZ) {
		return HollowstarPlans.plan().touches(chunkX, chunkZ);
	}

	@Override
	public BlockState at(int x, int y, int z) {
		CMat m = HollowstarPlans.plan().at(x, y, z);
		// A missing cell and an AIR cell both become null, so only real materials are mapped
		// through ContentBlocks.
		return m == null || m == CMat.AIR ? null : ContentBlocks.get(m);
	}

	@Override
	public boolean alwaysLand() {
		return true;
	}

	/** Where a drop lands. */
	@Override
	public BlockPos landing() {
		// A fixed point at x 0, z 0, y 111, independent of the plan's bounds.
		return new BlockPos(0, 111, 0);
	}

	@Override
	public void populate(WorldGenLevel level, ChunkPos chunk) {
		Plan plan = HollowstarPlans.plan();
		for (Plan.Marker m : plan.markers()) {
			// The arithmetic shift divides by 16 rounding down, so x = -1 gives chunk -1 and x =
			// 17 gives chunk 1. Markers outside the chunk being populated are skipped, so each one
			// is handled only when its own chunk is populated.
			if ((m.x() >> 4) != chunk.x || (m.z() >> 4) != chunk.z) continue;
			BlockPos at = new BlockPos(m.x(), m.y(), m.z());
			if (m.type() == Plan.Type.CHEST) {
				// The table is picked from the marker's data and set on the container at the
				// marker position, using the level's random.
				RandomizableContainer.setBlockEntityLootTable(
						level, level.getRandom(), at, PlanetContent.lootTable(m.data()));
				
			} else if (m.type() == Plan.Type.SENTRY) {
				// Sentries home at the vault POI.
				Poi home = PoiCatalog.byId("callisto_vault");
				GuardianEntity g = ContentRegistry.SENTRY.get().create(level.getLevel());
				// If the entity type yields no instance or the vault POI is not found, this marker
				// spawns nothing.
				if (g == null || home == null) continue;
				// The +0.5 centres the sentry on its block, and the yaw is random in [0, 360).
				g.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5, level.getRandom().nextFloat() * 360f, 0);
				g.setup(home, at, 12);
				// Spawn finalisation runs before addFreshEntity, so the sentry is set up before it
				// enters the world.
				g.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
				level.addFreshEntity(g);
			}
		}
	}

}
