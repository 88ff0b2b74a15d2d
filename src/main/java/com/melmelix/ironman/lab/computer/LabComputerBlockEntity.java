package com.melmelix.ironman.lab.computer;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.gantry.GantryRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Block entity of the lab computer. It remembers the monitor blocks bound at formation,
 * the chair distance and facing flag, and runs the printer: a print takes a fixed number
 * of ticks and then drops the selected sheet (or an assembly blueprint) at the printer slot.
 */
public class LabComputerBlockEntity extends BlockEntity {

	/** Ticks a print takes before the sheet is dropped. */
	public static final int PRINT_TICKS = 60;

	/** Monitor blocks bound to this computer. */
	private final List<BlockPos> monitors = new ArrayList<>();

	/** Distance between the computer and the chair spot, clamped to 1..2. */
	private int chairDistance = 1;

	/** Facing flag recorded by the formation logic. */
	private boolean faced;

	// ---- print state ----

	/** Game time the in-progress print started, or {@code -1} when idle. Synced to
	 *  the client via {@code getUpdateTag}. */
	private long printStart = -1L;

	private UUID printFor;

	/** Sheet to print. An empty stack prints an assembly blueprint. */
	private ItemStack printSheet = ItemStack.EMPTY;

	public LabComputerBlockEntity(BlockPos pos, BlockState state) {
		super(LabComputerRegistry.COMPUTER_BE.get(), pos, state);

	}

	// ---- accessors / mutators (API used by the formation logic & renderer) ----

	public List<BlockPos> monitors() { return monitors; }

	void setMonitors(List<BlockPos> list) {
		monitors.clear();
		monitors.addAll(list);
		changed();
	}

	public int chairDistance() { return chairDistance; }

	void setChairDistance(int distance) {
		int d = Math.max(1, Math.min(2, distance));
		if (d != chairDistance) {
			chairDistance = d;
			changed();
		}
	}

	public boolean faced() { return faced; }

	void setFaced(boolean faced) {
		if (this.faced != faced) {
			this.faced = faced;
			changed();
		}
	}

	/** Game time the print started, or {@code -1} when not printing. */
	public long printStart() { return printStart; }

	public boolean printing() { return printStart >= 0L; }

	/** Begin printing an assembly blueprint if one isn't already pending. */
	boolean startPrint(ServerPlayer player) {
		return startPrint(player, ItemStack.EMPTY);
	}

	public boolean startPrint(ServerPlayer player, ItemStack sheet) {
		// A second request while a print is pending is refused; the first sheet and requester are
		// kept.
		if (printing() || level == null) return false;
		// Copied so that later changes to the caller's stack do not change what gets printed.
		this.printSheet = sheet.copy();
		this.printFor = player.getUUID();
		this.printStart = level.getGameTime();
		level.playSound(null, getBlockPos(), SoundEvents.UI_LOOM_TAKE_RESULT, SoundSource.BLOCKS, 0.8f, 0.7f);
		changed();
		return true;
	}

	// ---- tick: power upkeep + printer animation ----

	public static void serverTick(Level level, BlockPos pos, BlockState state, LabComputerBlockEntity be) {
		if (!(level instanceof ServerLevel sl)) return;
		long time = sl.getGameTime();

		// Once a second (staggered by position): re-layout a formed computer whose chair
		// spot is blocked, then sync the powered state.
		if (((time + pos.asLong()) % 20L) == 0L) {
			if (state.getValue(LabComputerBlock.FORMED)
					&& !LabComputers.chairSpotClear(sl, pos, state)
					&& !Mirage.isMirageBlock(sl, pos)
					&& LabComputers.relayout(sl, pos)) {
				// Reload the state so the POWERED update below starts from the re-laid-out block
				// rather than the stale one.
				state = sl.getBlockState(pos); // facing/formation state may have changed
			}
			boolean on = LabComputers.powered(sl, pos);
			if (state.getValue(LabComputerBlock.POWERED) != on) {
				sl.setBlock(pos, state.setValue(LabComputerBlock.POWERED, on), Block.UPDATE_ALL);
				if (on) sl.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.4f, 1.8f);
			}
		}

		// printer work: a soft mechanical tick while printing, then the sheet emerges
		if (be.printStart >= 0L) {
			// Elapsed ticks since the print began; it is recomputed from game time each tick, so a
			// print carried across a save and load resumes at the same point.
			long t = time - be.printStart;
			// One pitch step every 4 ticks, alternating high and low: t=0,8,16 add 0.2, t=4,12 do
			// not. With PRINT_TICKS 60 that is 15 ticks, the last at t=56.
			if (t >= 0L && t < PRINT_TICKS && (t % 4L) == 0L) {
				sl.playSound(null, pos, SoundEvents.UI_LOOM_SELECT_PATTERN, SoundSource.BLOCKS,
						0.35f, 1.4f + ((t % 8L) == 0L ? 0.2f : 0f));
			}
			// A negative elapsed time (printStart ahead of the current game time) finishes the
			// print at once, so a print can never stay pending.
			if (t >= PRINT_TICKS || t < 0L) be.finishPrint(sl);
		}
	}

	/** Print complete: drop the selected sheet (or an assembly blueprint) at the printer slot.
	 *  A mirage computer prints nothing. */
	private void finishPrint(ServerLevel level) {
		// The mirage branch clears print state and refreshes the desktop the same way as a real
		// print, but spawns no item and marks no progress.
		if (Mirage.isMirageBlock(level, getBlockPos())) {
			level.playSound(null, getBlockPos(), SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1.0f, 1.2f);
			ServerPlayer player = printFor == null ? null
				: level.getServer().getPlayerList().getPlayer(printFor);
			printFor = null;
			printStart = -1L;
			printSheet = ItemStack.EMPTY;
			changed();
			if (player != null) LabDesktop.sendState(player, getBlockPos(), false);
			return;
		}
		boolean assembly = printSheet.isEmpty();
		ItemStack sheet = assembly ? new ItemStack(GantryRegistry.ASSEMBLY_BLUEPRINT.get()) : printSheet.copy();
		Vec3 at = LabComputers.printerSlot(getBlockPos(), getBlockState());
		Vec3 out = LabComputers.forward(getBlockState()).scale(0.08);
		ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, sheet, out.x, 0.05, out.z);
		item.setDefaultPickUpDelay();
		// Only the requesting player may pick the sheet up during the pickup delay; with no
		// recorded requester anyone can.
		if (printFor != null) item.setTarget(printFor);
		level.addFreshEntity(item);
		level.playSound(null, getBlockPos(), SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1.0f, 1.2f);

		ServerPlayer player = printFor == null ? null
			: level.getServer().getPlayerList().getPlayer(printFor);
		if (player != null) {
			if (assembly) {
				// Progress is marked only for an assembly blueprint and only when the requester is
				// online at completion.
				LabProgress.mark(player, 64);
			}
			LabDesktop.sendState(player, getBlockPos(), false);
		}
		// State is cleared last, after printFor has been used to target the item and look up the
		// player.
		printFor = null;
		printStart = -1L;
		printSheet = ItemStack.EMPTY;
		changed();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only a computer that has bound monitors is registered on load; setRemoved always
		// unregisters.
		if (level instanceof ServerLevel sl && !monitors.isEmpty()) {
			LabComputers.track(sl, getBlockPos(), true);
		}
	}

	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel sl) {
			LabComputers.track(sl, getBlockPos(), false);
		}
		super.setRemoved();
	}

	/**
	 * Marks the chunk for saving and pushes the block entity data to clients, which read
	 * printStart for the printer animation.
	 */
	void changed() {
		setChanged();
		if (level != null) {
			BlockState state = getBlockState();
			level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		ListTag list = new ListTag();
		for (BlockPos m : monitors) list.add(LongTag.valueOf(m.asLong()));
		tag.put("monitors", list);
		tag.putLong("print_start", printStart);
		tag.putInt("chair_distance", chairDistance);
		tag.putBoolean("faced", faced);
		if (printFor != null) tag.putUUID("print_for", printFor);
		if (!printSheet.isEmpty()) tag.put("print_sheet", printSheet.save(registries));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		monitors.clear();
		for (Tag t : tag.getList("monitors", Tag.TAG_LONG)) {
			monitors.add(BlockPos.of(((LongTag) t).getAsLong()));
		}
		// A missing key means idle; reading 0 would look like a print started at game time 0.
		printStart = tag.contains("print_start") ? tag.getLong("print_start") : -1L;
		chairDistance = tag.contains("chair_distance")
			? Math.max(1, Math.min(2, tag.getInt("chair_distance"))) : 1;
		faced = tag.getBoolean("faced");
		printFor = tag.hasUUID("print_for") ? tag.getUUID("print_for") : null;
		printSheet = tag.contains("print_sheet", 10)
			? ItemStack.parseOptional(registries, tag.getCompound("print_sheet")) : ItemStack.EMPTY;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full saved state, including print owner and sheet, is what the client receives.
		return saveWithoutMetadata(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
