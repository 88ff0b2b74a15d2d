package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.pod.PodBond;
import com.melmelix.ironman.workshop.ArcReactors;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * the prototype exosuit frames loaded into a pod rack, awaiting assembly. Each of a rack's
 * three mounts holds one of SuitParts.FRAMES; {@link ExoSuitUp} plays the suit-on sequence
 * for the pilot.
 */
public final class ExoBay {
	public static final int TORSO = 1;
	public static final int ARMS = 1 << 1;
	public static final int LEGS = 1 << 2;
	public static final int ALL = TORSO | ARMS | LEGS;

	/** per-mount seat-to-brace window (gantry ticks) */
	public static final int MOUNT = 36;
	/** pause between parts */
	public static final int GAP = 6;
	/** the boot self-test once all three seat (~4.5 s) */
	public static final int TEST = 90;
	/** a pilot stands centred on the deck for the sequence */
	public static final float STAND_Z = -0.72f;

	/** which mounts are loaded, bit per SuitParts mount (0=torso,1=arms,2=legs) */
	public int loaded;
	/** game time each mount starts seating */
	public final long[] partAt = new long[3];
	/** boot self-test due time once all loaded, -1 until */
	public long testAt = -1L;
	/** game time the suit-on scene started, -1 if none */
	public long sceneAt = -1L;
	/** scene flag, saved alongside the scene */
	public boolean sceneOff;
	/** the player the scene belongs to */
	public UUID scenePlayer;

	public boolean has(int frame) { return frame >= 0 && frame < 3 && (loaded & (1 << frame)) != 0; }
	/** how many mounts are loaded */
	public int count() { return Integer.bitCount(loaded & ALL); }
	public boolean complete() { return (loaded & ALL) == ALL; }
	public boolean empty() { return (loaded & ALL) == 0; }
	/** the set is gantry-fabricated and storable */
	public boolean assembled(long now) { return complete() && testAt >= 0 && now >= testAt + (testAt == 0 ? 0 : TEST); }
	/** the gantry time the mounts free up */
	public long freeAt() {
		long t = 0;
		// Mounts stamped 0, as fill() and clear() leave them, do not hold the bay busy.
		for (int i = 0; i < 3; i++) if (has(i) && partAt[i] > 0) t = Math.max(t, partAt[i] + MOUNT);
		return t;
	}
	/** a rack gantry is motioning the set (mount seats or boot self-test) */
	public boolean animating(long now) { return now < freeAt() || (complete() && testAt > 0 && now < testAt + TEST); }

	/** the suit-on sequence is playing (92 ticks from its start) */
	public boolean inScene(long now) { return sceneAt >= 0 && now >= sceneAt && now < sceneAt + 92L; }

	void clear() {
		loaded = 0;
		java.util.Arrays.fill(partAt, 0L);
		testAt = -1L;
	}

	/** mark the three mounts loaded as already-assembled (legacy worlds) */
	void fill() {
		loaded = ALL;
		java.util.Arrays.fill(partAt, 0L);
		testAt = 0L;
	}

	public void save(CompoundTag tag) {
		CompoundTag t = new CompoundTag();
		t.putInt("loaded", loaded & ALL);
		t.putLongArray("part_at", partAt);
		t.putLong("test_at", testAt);
		// Scene fields are written only while a scene is recorded. load() then reads their absence
		// as -1 and null.
		if (sceneAt >= 0) {
			t.putLong("scene_at", sceneAt);
			t.putBoolean("scene_off", sceneOff);
			if (scenePlayer != null) t.putUUID("scene_player", scenePlayer);
		}
		tag.put("exo_bay", t);
	}

	public boolean load(CompoundTag tag) {
		if (!tag.contains("exo_bay", Tag.TAG_COMPOUND)) return false;
		CompoundTag t = tag.getCompound("exo_bay");
		loaded = t.getInt("loaded") & ALL;
		long[] at = t.getLongArray("part_at");
		// Short or absent arrays leave the remaining mounts at 0, which means idle.
		for (int i = 0; i < 3; i++) partAt[i] = i < at.length ? at[i] : 0L;
		// Saves without a test time load as unscheduled (-1). Saves without a scene time load as
		// no scene (-1).
		testAt = t.contains("test_at") ? t.getLong("test_at") : -1L;
		sceneAt = t.contains("scene_at") ? t.getLong("scene_at") : -1L;
		sceneOff = t.getBoolean("scene_off");
		scenePlayer = t.hasUUID("scene_player") ? t.getUUID("scene_player") : null;
		return true;
	}

	/**
	 * carries a bay over from saves that had none: stored suits, or a build with its frame
	 * already on (or fabrication progress on a whole-set build), fill the bay as assembled.
	 * A part-by-part build with its frame on drops its exoskeleton part and is marked legacy.
	 */
	public void adoptLegacy(boolean hasSuits, FabBuild build) {
		// Only unracked builds count here. A whole-set build with any of the low four done bits
		// set is treated as having its frame on.
		boolean frame = build != null && !build.racked()
				&& (build.frameOn() || (!build.asParts() && (build.done & 0xf) != 0));
		if (!hasSuits && !frame) return;
		fill();
		// Only a part-by-part build loses its exoskeleton part. At most one such part is removed,
		// and legacy bit 1 records the carry-over.
		if (build != null && build.asParts() && build.frameOn()) {
			for (int i = 0; i < build.partItems.size(); i++) {
				GantryParts.Part p = GantryParts.read(build.partItems.get(i));
				if (p != null && p.type() == SuitParts.Type.EXOSKELETON) {
					build.partItems.remove(i);
					break;
				}
			}
			build.legacy |= 1;
		}
	}

	private static long now(SuitAssemblyGantryBlockEntity gantry) {
		return gantry.getLevel() == null ? 0L : gantry.getLevel().getGameTime();
	}

	/** a prototype exosuit frame this rack can take */
	public static boolean isFrame(ItemStack stack) {
		GantryParts.Part p = GantryParts.read(stack);
		return p != null && p.type().universal();
	}

	/** would the rack take this frame: the mount free (or the bay empty), no cycle underway */
	public static boolean accepts(SuitAssemblyGantryBlockEntity gantry, ItemStack stack) {
		GantryParts.Part p = GantryParts.read(stack);
		if (gantry == null || p == null || !p.type().universal()) return false;
		ExoBay bay = gantry.exoBay();
		// Nothing loads while the suit-on scene plays or a build is suiting up.
		if (bay.inScene(now(gantry))) return false;
		if (gantry.build() != null && gantry.build().suitingUp()) return false;
		// a whole exoskeleton can only be seeded into an empty bay
		return p.type() == SuitParts.Type.EXOSKELETON ? bay.empty() : !bay.has(p.type().frame());
	}

	/**
	 * deal a frame into its mount: spend one copy, stamp the seat time after any loading
	 * already underway, and play it. A whole exoskeleton seats all three mounts. Returns the
	 * frames loaded (0 or 1).
	 */
	public static int offer(SuitAssemblyGantryBlockEntity gantry, ItemStack stack, ServerPlayer by) {
		// accepts() repeats the scene and suiting checks, so offer() is also guarded when it is
		// called directly. Client-side levels load nothing.
		if (!(gantry.getLevel() instanceof ServerLevel level) || !accepts(gantry, stack)) return 0;
		GantryParts.Part p = GantryParts.read(stack);
		ExoBay bay = gantry.exoBay();
		long now = level.getGameTime();
		// Delay the new seat until loading already underway is done, plus one GAP so parts don't
		// overlap. Example: now=100, freeAt()=130 gives start=136; an idle bay (freeAt() <= now)
		// starts at now with no gap.
		long start = Math.max(now, bay.freeAt() + (bay.freeAt() > now ? GAP : 0));
		if (p.type() == SuitParts.Type.EXOSKELETON) {
			// A whole exoskeleton staggers the three mounts one MOUNT+GAP apart. Example:
			// start=136 seats at 136, 178 and 220, so freeAt() is 256.
			for (int i = 0; i < 3; i++) bay.partAt[i] = start + i * (MOUNT + GAP);
			bay.loaded = ALL;
		} else {
			int f = p.type().frame();
			bay.partAt[f] = start;
			bay.loaded |= 1 << f;
		}
		// The self-test is scheduled only once the third mount is loaded, one GAP after the last
		// mount frees. With the example above, testAt=262, and assembled() holds from 352.
		if (bay.complete()) bay.testAt = bay.freeAt() + GAP;
		// The item is spent only after the bay state is written, and exactly one copy is taken
		// even from a larger stack.
		stack.shrink(1);
		gantry.exoBayChanged();
		Vec3 at = stand(gantry, 1.0);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, 0.85f);
		level.playSound(null, gantry.getBlockPos(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.45f, 1.25f);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.2, 0.3, 0.2, 0.1);
		if (by != null) {
			by.getInventory().setChanged();
			by.containerMenu.broadcastChanges();
			FabGantry.say(by, bay.complete() ? "message.melmelix.exo.loaded_all"
					: "message.melmelix.exo.loaded", ChatFormatting.AQUA,
					Component.translatable(p.type().nameKey()), bay.count());
		}
		return 1;
	}

	/**
	 * a held prototype frame used on the rack: deal it into the bay, then sweep the pilot's
	 * other frames along. If the frame is refused, say why.
	 */
	static void usePart(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
		GantryParts.Part p = GantryParts.read(held);
		ExoBay bay = gantry.exoBay();
		long now = now(gantry);
		// Return here without a message, before offer(), so the refusal message below cannot be
		// shown for a scene or suit-up block.
		if (bay.inScene(now)) return;
		if (gantry.build() != null && gantry.build().suitingUp()) return;
		if (offer(gantry, held, player) == 0) {
			// The refusal reason is chosen from the bay state: a full bay first, then an
			// exoskeleton needing an empty bay, then a frame whose mount is taken.
			FabGantry.say(player, bay.complete() ? "message.melmelix.exo.bay_full"
					: p.type() == SuitParts.Type.EXOSKELETON ? "message.melmelix.exo.legacy_needs_empty"
					: "message.melmelix.exo.have_frame", ChatFormatting.YELLOW,
					Component.translatable(p.type().nameKey()));
			return;
		}
		// sweep along the pilot's other frames
		Inventory inv = player.getInventory();
		for (int s = 0; s < inv.getContainerSize(); s++) {
			ItemStack other = inv.getItem(s);
			// The held stack is skipped by identity because it was already offered. Stacks the bay
			// refuses return 0 from offer() and are left alone. Each offer takes one copy, so a
			// stack of several gives only one frame per slot.
			if (other != held && isFrame(other)) offer(gantry, other, player);
		}
		// Once frames are in, a part-by-part build may now mount its frame if an exosuit is
		// stored.
		syncBuild(gantry);
	}

	/** mounts not yet loaded */
	public List<SuitParts.Type> missing() {
		List<SuitParts.Type> out = new ArrayList<>();
		for (int i = 0; i < 3; i++) if (!has(i)) out.add(SuitParts.FRAMES[i]);
		return out;
	}

	/** report what the bay holds, naming the first missing frame if any */
	static void tell(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		ExoBay bay = gantry.exoBay();
		if (bay.empty() && ExoArmor.stored(gantry))
			FabGantry.say(player, "message.melmelix.exo.bay_ready", ChatFormatting.GREEN);
		else if (bay.empty())
			FabGantry.say(player, "message.melmelix.exo.bay_empty", ChatFormatting.YELLOW);
		else if (!bay.complete())
			FabGantry.say(player, "message.melmelix.exo.bay_missing", ChatFormatting.YELLOW,
					bay.count(), Component.translatable(bay.missing().get(0).nameKey()));
		else if (!bay.assembled(now(gantry)))
			FabGantry.say(player, "message.melmelix.exo.testing", ChatFormatting.AQUA);
		else
			FabGantry.say(player, "message.melmelix.exo.storage_full", ChatFormatting.YELLOW);
	}

	/** mount the frame on the rack's part-by-part build once an exosuit is stored */
	static void syncBuild(SuitAssemblyGantryBlockEntity gantry) {
		FabBuild build = gantry.build();
		if (build != null && !build.racked() && build.asParts() && !build.frameOn()
				&& !build.suitingUp() && ExoArmor.stored(gantry))
			GantryAssembly.mountFrame(gantry, now(gantry));
	}

	/** where a pilot stands for the suit-on sequence (centred on the deck) */
	public static Vec3 stand(SuitAssemblyGantryBlockEntity gantry, double up) {
		return GantryDesign.point(gantry.getBlockPos(), gantry.facing(), 0, 0.375d + up, STAND_Z);
	}

	// --- suiting --------------------------------------------------------------------------

	/**
	 * using the rack: a wearer stows the exosuit, otherwise a stored exosuit is put on; a
	 * creative player at an empty, idle bay gets a ready set stored; else the bay state is
	 * reported. Does nothing while the scene plays. Always consumes the use.
	 */
	static boolean use(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		ExoBay bay = gantry.exoBay();
		long now = now(gantry);
		// Returning true consumes the use, so the rack does nothing else during a scene.
		if (bay.inScene(now) || ExoSuitUp.active(player)) return true;
		// A finished, self-tested set is moved into the rack first, so the equip branch below can
		// use it on this same use.
		settle(gantry);
		if (ExoWorn.worn(player)) {
			stow(player, gantry);
		} else if (ExoArmor.stored(gantry)) {
			equip(player, gantry, ExoArmor.storedIndex(gantry));
		} else if (bay.empty() && player.getAbilities().instabuild && gantry.build() == null) {
			// creative shortcut: store a finished set without loading frames
			ExoArmor.store(gantry, ExoArmor.set(), false);
			FabGantry.say(player, "message.melmelix.exo.stored_ready", ChatFormatting.GREEN);
		} else {
			tell(player, gantry);
		}
		return true;
	}

	/**
	 * take the stored exosuit at the given rack entry and put it on the player, starting the
	 * suit-on sequence.
	 */
	static boolean equip(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, int index) {
		long now = now(gantry);
		// Checks run cheapest first. Nothing in the rack changes until every check has passed.
		if (player.isSpectator() || SuitUp.inSuitUp(player)) return false;
		java.util.List<java.util.List<ItemStack>> suits = gantry.suits();
		if (index < 0 || index >= suits.size() || !ExoArmor.isEntry(suits.get(index))) {
			FabGantry.say(player, "message.melmelix.fab.rack_gone", ChatFormatting.RED);
			return false;
		}
		if (ExoWorn.worn(player)) {
			FabGantry.say(player, "message.melmelix.exo.already_on", ChatFormatting.YELLOW);
			return false;
		}
		if ((gantry.build() != null && gantry.build().suitingUp()) || gantry.exoBay().inScene(now)) {
			FabGantry.say(player, "message.melmelix.fab.rack_busy", ChatFormatting.YELLOW);
			return false;
		}
		if (gantry.build() != null && !gantry.build().racked()) {
			FabGantry.say(player, "message.melmelix.exo.bay_in_use", ChatFormatting.YELLOW);
			return false;
		}
		if (!FabGantry.onDeck(player, gantry)) {
			FabGantry.say(player, "message.melmelix.fab.stand_on_deck", ChatFormatting.YELLOW);
			return false;
		}
		// armour has to come off before the exosuit goes on
		if (PodBond.armorOn(player)) {
			FabGantry.say(player, "message.melmelix.exo.bare_armour", ChatFormatting.YELLOW);
			return false;
		}
		java.util.List<ItemStack> pieces = suits.get(index);
		// The rack is notified before the entry is removed, while the index still refers to this
		// suit.
		gantry.rackRemoved(index);
		suits.remove(index);
		gantry.suitsChanged();
		ExoArmor.wear(player, pieces);
		ExoSuitUp.start(player, gantry, false);
		FabGantry.say(player, ArcReactors.powered(player) || com.melmelix.worthy.Worthiness.bypass(player)
				? "message.melmelix.exo.worn" : "message.melmelix.exo.worn_no_power",
				ChatFormatting.AQUA);
		return true;
	}

	/**
	 * take the worn exosuit off and store it in the rack, with any pieces not worn taken from
	 * the inventory, then play the suit-off sequence.
	 */
	static boolean stow(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		if (player.isSpectator() || SuitUp.inSuitUp(player)) return false;
		if (!ExoWorn.worn(player)) return false;
		// a suit worn over the exosuit has to come off first
		if (SuitRuntime.pieces(player) > 0) {
			FabGantry.say(player, "message.melmelix.exo.suit_first", ChatFormatting.YELLOW);
			return false;
		}
		if ((gantry.build() != null && gantry.build().suitingUp()) || gantry.exoBay().inScene(now(gantry))) {
			FabGantry.say(player, "message.melmelix.fab.rack_busy", ChatFormatting.YELLOW);
			return false;
		}
		if (gantry.build() != null && !gantry.build().racked()) {
			FabGantry.say(player, "message.melmelix.exo.bay_in_use", ChatFormatting.YELLOW);
			return false;
		}
		if (!FabGantry.onDeck(player, gantry)) {
			FabGantry.say(player, "message.melmelix.fab.stand_on_deck", ChatFormatting.YELLOW);
			return false;
		}
		// The rack holds at most 30 suits. settle() uses the same cap.
		if (gantry.suits().size() >= 30) {
			FabGantry.say(player, "message.melmelix.fab.rack_full", ChatFormatting.YELLOW, 30);
			return false;
		}
		// every piece not worn must be carried, or the set is incomplete
		Inventory inv = player.getInventory();
		ArmourPiece[] order = ArmourPiece.values();
		int worn = ExoWorn.pieces(player);
		// carried[i] holds the inventory slot supplying piece i, or -1 when the piece is worn or
		// has not yet been found. The index order follows ArmourPiece.values().
		int[] carried = new int[4];
		java.util.Arrays.fill(carried, -1);
		// Every unworn piece is located before anything is taken. A missing piece therefore aborts
		// the stow with the player left unchanged.
		for (int i = 0; i < 4; i++) {
			if ((worn & (1 << i)) != 0) continue;
			for (int s = 0; s < inv.getContainerSize() && carried[i] < 0; s++)
				if (ExoArmorItem.is(inv.getItem(s), order[i])) carried[i] = s;
			if (carried[i] < 0) {
				FabGantry.say(player, "message.melmelix.exo.need_set", ChatFormatting.YELLOW);
				return false;
			}
		}
		// pieces is assumed to have four entries in ArmourPiece order. Worn pieces are already in
		// place, and the carried slots fill the gaps.
		List<ItemStack> pieces = ExoArmor.takeWorn(player);
		for (int i = 0; i < 4; i++) if (carried[i] >= 0) {
			pieces.set(i, inv.getItem(carried[i]).copyWithCount(1));
			inv.getItem(carried[i]).shrink(1);
		}
		ExoArmor.store(gantry, pieces, true);
		inv.setChanged();
		player.containerMenu.broadcastChanges();
		// Powers stop before the suit-off sequence starts.
		ExoPowers.stop(player);
		ExoSuitUp.start(player, gantry, true);
		FabGantry.say(player, "message.melmelix.exo.stowed", ChatFormatting.AQUA);
		return true;
	}

	/**
	 * move a finished, self-tested set off the bay and store it in the rack as a ready
	 * exosuit, if the rack has room and nothing is suiting up.
	 */
	public static void settle(SuitAssemblyGantryBlockEntity gantry) {
		if (!(gantry.getLevel() instanceof ServerLevel level)) return;
		ExoBay bay = gantry.exoBay();
		long now = level.getGameTime();
		if (!bay.assembled(now) || bay.inScene(now)) return;
		if (gantry.build() != null && gantry.build().suitingUp()) return;
		// the finished set needs a free rack slot
		if (gantry.suits().size() >= 30) return;
		// The bay is cleared before storing, so a finished set cannot be stored twice.
		bay.clear();
		gantry.exoBayChanged();
		ExoArmor.store(gantry, ExoArmor.set(), false);
		Vec3 at = stand(gantry, 1.0);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6f, 1.1f);
		level.playSound(null, at.x, at.y, at.z, com.melmelix.registry.ModSounds.SUIT_HYDRAULIC_HISS.get(),
				SoundSource.BLOCKS, 0.5f, 1.4f);
		level.sendParticles(ParticleTypes.CLOUD, at.x, at.y - 0.6, at.z, 6, 0.2, 0.4, 0.2, 0.02);
	}

	// --- ejection / drops -----------------------------------------------------------------

	/**
	 * hand the loaded frames back to the player; never mid-scene and never while the rack
	 * holds a build.
	 */
	static boolean eject(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		ExoBay bay = gantry.exoBay();
		// Loaded frames cannot be pulled out from under a build on the rack.
		if (bay.empty() || bay.inScene(now(gantry)) || gantry.build() != null) return false;
		if (!(gantry.getLevel() instanceof ServerLevel level)) return false;
		for (ItemStack s : bay.items())
			if (!player.getInventory().add(s)) player.drop(s, false);
		bay.clear();
		gantry.exoBayChanged();
		level.playSound(null, gantry.getBlockPos(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7f, 0.8f);
		level.playSound(null, gantry.getBlockPos(), SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6f, 0.8f);
		FabGantry.say(player, "message.melmelix.exo.ejected", ChatFormatting.GRAY);
		return true;
	}

	/**
	 * Fresh frame stacks are rebuilt from the loaded bits, one for each loaded mount. Seating
	 * progress is not carried over.
	 */
	List<ItemStack> items() {
		List<ItemStack> out = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			if (has(i)) {
				ItemStack s = GantryParts.make(SuitParts.FRAMES[i], null, 1);
				if (!s.isEmpty()) out.add(s);
			}
		return out;
	}

	static void dropAll(Level level, BlockPos pos, SuitAssemblyGantryBlockEntity gantry) {
		// The bay is cleared after the drops so the frames cannot be dropped again.
		for (ItemStack s : gantry.exoBay().items()) Block.popResource(level, pos.above(), s);
		gantry.exoBay().clear();
	}
}
