package com.melmelix.siege;

import com.melmelix.siege.plan.HallPlan;
import com.melmelix.siege.plan.SB;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the throne hall from {@link HallPlan}, a few x-slices per call, once
 * the chunks around the hall are loaded. When the last slice is written the
 * result is recorded in {@link Aftermath} ({@code hall >= 1}).
 */
final class HallBuilder {
	private HallBuilder() {
	}

	/** Columns of x written per call. */
	static final int SLICES_PER_STEP = 6;

	/** Layout version, stamped on {@code Aftermath.hall}. */
	static final int VERSION = 1;

	/** Next x offset to write, or Integer.MIN_VALUE when no build is underway. */
	private static int cursor = Integer.MIN_VALUE;

	/** True once this level has the hall built. The marker decides across restarts. */
	static boolean built(ServerLevel level) {
		return Aftermath.data(level).hall >= 1;
	}

	/** True while a build is underway this session. */
	static boolean building() {
		return cursor != Integer.MIN_VALUE;
	}

	/** One step of work: up to {@link #SLICES_PER_STEP} slices. */
	static void step(ServerLevel level) {
		if (built(level)) {
			cursor = Integer.MIN_VALUE;
			return;
		}
		SiegeSites.Sites s = SiegeSites.of(level);
		int halfX = 29;
		int halfZ = 17;
		int x0 = -halfX;
		int z0 = -halfZ;
		// Nothing is written until every chunk of the 59 by 35 footprint is loaded; the call
		// returns and retries on a later step.
		if (!level.hasChunksAt(s.hallX() + x0, s.hallZ() + z0, s.hallX() + halfX, s.hallZ() + halfZ)) {
			return;
		}
		// A fresh build, or one after reset(), starts at the west edge; an interrupted build
		// resumes where it stopped.
		if (cursor == Integer.MIN_VALUE) {
			cursor = x0;
		}
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		int done = 0;
		// Offsets run -29..29, so a full hall takes 59 slices: ten steps of six, the last writing
		// five.
		while (done < SLICES_PER_STEP && cursor <= halfX) {
			for (int z = z0; z <= halfZ; z++) {
				for (int dy = -12; dy <= 21; dy++) {
					int code = HallPlan.at(cursor, dy, z);
					if (code == SB.NONE) {
						continue;
					}
					BlockState want = SiegeBlocks.state(code);
					at.set(s.hallX() + cursor, s.hallG() + dy, s.hallZ() + z);
					// Blocks already in the wanted state are skipped, so a resumed or repeated
					// slice costs no block updates.
					if (level.getBlockState(at) != want) {
						// Clients are told, but neighbours get no block or shape updates.
						level.setBlock(at, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
					}
				}
			}
			cursor++;
			done++;
		}
		// The marker is set only after the last slice, so a restart mid-build redoes the hall from
		// the west edge.
		if (cursor > halfX) {
			cursor = Integer.MIN_VALUE;
			Aftermath.Data d = Aftermath.data(level);
			d.hall = VERSION;
			d.setDirty();
		}
	}

	/** Forgets a build in progress. */
	static void reset() {
		cursor = Integer.MIN_VALUE;
	}
}
