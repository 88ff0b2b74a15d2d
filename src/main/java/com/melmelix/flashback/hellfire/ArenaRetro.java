package com.melmelix.flashback.hellfire;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.world.realm.Realm;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

//
// Queues arena chunks of the Hellfire level as they load and rebuilds them from
// the realm a few per tick, within a time budget. A chunk whose marker block at
// y=58 is already tuff counts as up to date and is skipped.
//
@EventBusSubscriber(modid = "melmelix")
public final class ArenaRetro {

	private ArenaRetro() {
	}

	/**
	 * Keys stay here after a chunk is rebuilt or skipped, so reloading that chunk does not queue
	 * it again. Only an unloaded chunk found at poll time or a server stop removes a key.
	 */
	private static final Set<Long> SEEN = ConcurrentHashMap.newKeySet();
	private static final ConcurrentLinkedQueue<Long> QUEUE = new ConcurrentLinkedQueue<>();

	/**
	 * Checked only before each chunk starts, so one long rebuild can still run past 6 ms
	 * (6,000,000 ns), which is 12% of a 50 ms tick.
	 */
	private static final long BUDGET = 6_000_000L; // ns of scan per tick
	private static final int MOST = 3;             // chunks rebuilt per tick

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !Flashback.isLevel(level)
				|| !(event.getChunk() instanceof LevelChunk chunk)) {
			return;
		}
		ChunkPos c = chunk.getPos();
		// classify the chunk by the area at its centre; only arena chunks are queued
		int cx = c.getMinBlockX() + 8, cz = c.getMinBlockZ() + 8;
		if (FlashbackLayout.areaAt(cx, cz) != FlashbackLayout.Area.ARENA) {
			return;
		}
		long key = c.toLong();
		if (SEEN.add(key)) {
			QUEUE.add(key);
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (QUEUE.isEmpty()) {
			return;
		}
		ServerLevel level = event.getServer().getLevel(Flashback.KEY);
		Realm realm = Realm.of(Flashback.KEY);
		if (level == null || realm == null) {
			// The queue is dropped but SEEN keeps its keys, so those chunks are not queued again
			// until the server stops.
			QUEUE.clear();
			return;
		}
		long t0 = System.nanoTime();
		int n = 0;
		while (n < MOST && !QUEUE.isEmpty() && System.nanoTime() - t0 < BUDGET) {
			Long key = QUEUE.poll();
			// Loads can add and the queue is concurrent, so isEmpty and poll are separate steps
			// and poll may still return null.
			if (key == null) {
				break;
			}
			int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
			if (!level.hasChunk(cx, cz)) {
				// chunk unloaded; if it comes back, the load event queues it fresh
				SEEN.remove(key);
				continue;
			}
			int x0 = cx << 4, z0 = cz << 4;
			BlockPos mark = new BlockPos(x0, 58, z0);
			// The marker is the chunk's min corner at y=58. Skipped chunks do not count toward
			// MOST.
			if (level.getBlockState(mark).equals(ArenaSet.block(104))) {
				continue; // tuff marker: already rebuilt
			}
			// Failed rebuilds count too. They keep their SEEN key, so they are not retried.
			n++;
			try {
				// The range is inclusive: 16×16 columns from y 58 to 184, matching ArenaSet's minY
				// and maxY.
				realm.rebuild(level, x0, 58, z0, x0 + 15, 184, z0 + 15, false);
			} catch (RuntimeException e) {
				Hellfire.LOG.error("Infinity Bound: couldn't bring Hellfire chunk [{}, {}] up to date", cx, cz, e);
			}
		}
	}

	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent event) {
		// Clears both so a later server in the same process starts with no stale keys.
		SEEN.clear();
		QUEUE.clear();
	}
}
