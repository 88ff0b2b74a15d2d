package com.melmelix.world.asgard.wizard;

import com.melmelix.space.site.SpaceSites;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.asgard.AsgardBlocks;
import com.melmelix.world.asgard.PalaceRefit;
import com.melmelix.world.asgard.gen.ForgePieces;
import com.melmelix.world.asgard.gen.Mat;
import com.melmelix.world.asgard.gen.WizardPieces;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Furnishes the wizard room in Asgard's palace once its chunks are loaded and laid:
 * places the elf wizard and the door sign once, and afterwards respawns the wizard
 * if he is missing from the complete room.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WizardRoomRefit {

	/**
	 * Registry keys; changing them makes already-placed rooms look unplaced, so furnishing runs
	 * again.
	 */
	public static final String ROOM_KEY = "asgard_wizard_sanctum_v1";
	public static final String WIZARD_KEY = "asgard_elf_wizard_v1";

	/**
	 * Radius in blocks around the room's reference point at (-20, -72).
	 */
	private static final double NEAR = 160.0;

	private WizardRoomRefit() {}

	private static boolean asgard(ServerLevel level) {
		return SpaceSites.isHost(level);
	}

	@SubscribeEvent
	public static void onTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Runs once every 40 ticks, on the 19th, about every 2 seconds.
		if (level.getGameTime() % 40L != 19L) return;
		if (!asgard(level)) return;

		ArtifactRegistry reg = ArtifactRegistry.get(level);
		// The registry is fetched before the proximity check, so getting it is not tied to a
		// player being near.
		if (!near(level)) return;

		if (reg.isPlaced(ROOM_KEY)) { heal(level); return; }

		// Wait until every chunk of the room is loaded and laid.
		int[] b = WizardPieces.box();
		// The box is taken as min x, y, z then max x, y, z; shifting right by 4 turns block
		// coordinates into chunk coordinates.
		for (int cx = b[0] >> 4; cx <= b[3] >> 4; cx++)
			for (int cz = b[2] >> 4; cz <= b[5] >> 4; cz++)
				if (!level.hasChunk(cx, cz) || !PalaceRefit.laid(level, cx, cz)) return;

		placeWizard(level);
		placeSign(level);
		// The room is marked placed only after the wizard and sign steps, so it is furnished only
		// once.
		reg.placed(ROOM_KEY, level.dimension(),
				BlockPos.containing(WizardPieces.AT_COUNTER[0], 308.0,
						WizardPieces.AT_COUNTER[1]));
	}

	private static boolean near(ServerLevel level) {
		for (ServerPlayer p : level.players()) {
			// Adding 20 and 72 measures distance from (-20, -72) in the horizontal plane; Y is
			// ignored.
			double dx = p.getX() + 20.0, dz = p.getZ() + 72.0;
			if (Math.hypot(dx, dz) < NEAR) return true;
		}
		return false;
	}

	/**
	 * Respawns the wizard when the room's chunks and entities are loaded, the counter
	 * block is in place and no wizard is anywhere near it.
	 */
	private static void heal(ServerLevel level) {
		// The fixed chunk range should cover the room; entities have to be loaded too, or an
		// existing wizard would go unseen and get duplicated.
		for (int cx = -8; cx <= -2; cx++)
			for (int cz = -7; cz <= -3; cz++)
				if (!level.hasChunk(cx, cz) || !level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) return;

		// Only into a room whose counter is still there.
		BlockPos counter = new BlockPos(-47, 308, -72);
		// A missing or replaced counter block means the room is broken, so nothing respawns.
		if (!level.getBlockState(counter).is(AsgardBlocks.get(
				Mat.BLACKSTONE_BRICKS).getBlock())) return;
		Vec3 at = new Vec3(WizardPieces.AT_COUNTER[0], 308.0, WizardPieces.AT_COUNTER[1]);
		// Any wizard within 40 blocks across and 16 up or down counts as present.
		if (!level.getEntitiesOfClass(ElfWizardEntity.class, new AABB(at, at).inflate(40, 16, 40)).isEmpty()) return;

		level.addFreshEntity(ElfWizardEntity.create(level, at, (float) WizardPieces.AT_COUNTER[2]));
		ArtifactRegistry.get(level).placed(WIZARD_KEY, level.dimension(), BlockPos.containing(at));
	}

	private static void placeWizard(ServerLevel level) {
		ArtifactRegistry reg = ArtifactRegistry.get(level);
		Vec3 at = new Vec3(WizardPieces.AT_COUNTER[0], 308.0, WizardPieces.AT_COUNTER[1]);
		// Only once, and never beside an existing wizard.
		if (reg.isPlaced(WIZARD_KEY)) return;
		// Same area as heal, so a wizard that is already present is not doubled.
		if (!level.getEntitiesOfClass(ElfWizardEntity.class, new AABB(at, at).inflate(40, 16, 40)).isEmpty()) return;

		level.addFreshEntity(ElfWizardEntity.create(level, at, (float) WizardPieces.AT_COUNTER[2]));
		reg.placed(WIZARD_KEY, level.dimension(), BlockPos.containing(at));
	}

	// --- Sign ------------------------------------------------------------------------

	/**
	 * An invisible marker armor stand naming the wizard's door, at the forge label
	 * position for it. Skipped if a marker is already there.
	 */
	private static void placeSign(ServerLevel level) {
		// Without a "wizard_door" label no sign is placed.
		int i = Arrays.asList(ForgePieces.LABELS).indexOf("wizard_door");
		if (i < 0) return;
		double[] at = ForgePieces.LABEL_AT[i];
		Vec3 p = new Vec3(at[0], at[1], at[2]);

		// Any marker stand within 1.5 blocks counts, even one with another name.
		for (ArmorStand s : level.getEntitiesOfClass(ArmorStand.class, new AABB(p, p).inflate(1.5)))
			if (s.isMarker()) return;

		ArmorStand tag = new ArmorStand(level, p.x, p.y, p.z);
		tag.setCustomName(Component.translatable("label.melmelix.wizard_door"));
		tag.setCustomNameVisible(true);
		tag.setInvulnerable(true);
		tag.setSilent(true);
		tag.setNoGravity(true);
		// Marker and Invisible are set through NBT.
		CompoundTag nbt = tag.saveWithoutId(new CompoundTag());
		nbt.putBoolean("Marker", true);
		nbt.putBoolean("Invisible", true);
		tag.load(nbt);
		level.addFreshEntity(tag);
	}

	/** Records the wizard as placed at the given position. */
	public static void spawned(ServerLevel level, BlockPos at) {
		ArtifactRegistry.get(level).placed(WIZARD_KEY, level.dimension(), at);
	}
}
