/*
 * Lays out and restores the palace halls' dressing. rebuild gathers every chunk touched by the
 * hall boxes and lets the generator repaint only blocks inside those boxes. It then joins
 * connecting blocks to their neighbours and refurnishes each chunk whose entities are already
 * loaded, queueing the rest in PENDING. onTick later drains that queue for Asgard. refurnish
 * discards tagged and older untagged props, then recreates hall props through place and re-adds
 * maps and Asgardians from the layout spawns, skipping any that are already present.
 */
package com.melmelix.world.asgard;

import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.asgard.gen.AsgardGenerator;
import com.melmelix.world.asgard.gen.AsgardLayout;
import com.melmelix.world.asgard.gen.PalacePieces;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The palace halls' dressing: dining Asgardians, food and weapon frames and
 * training dummies, plus the reset that repaints the halls and replaces them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HallProps {
	/** Marks props placed here so a rebuild can clear them. */
	public static final String TAG = "melmelix.hall_prop";
	/**
	 * Static members only; never instantiated.
	 */
	private HallProps() { }

	static final Item[] FOOD = {
			Items.COOKED_BEEF, Items.BREAD, Items.COOKED_CHICKEN, Items.APPLE,
			Items.PUMPKIN_PIE, Items.COOKED_MUTTON, Items.BAKED_POTATO,
			Items.COOKED_PORKCHOP, Items.GOLDEN_APPLE, Items.COOKED_SALMON,
			Items.HONEY_BOTTLE, Items.MUSHROOM_STEW };

	private static final Item[] WEAPONS = {
			Items.IRON_SWORD, Items.IRON_AXE, Items.BOW, Items.TRIDENT,
			Items.CROSSBOW, Items.STONE_SWORD, Items.MACE, Items.SHIELD };
	private static final DyeColor[] SHIELD_COLORS = {
			DyeColor.BLUE, DyeColor.GREEN, DyeColor.YELLOW,
			DyeColor.BLUE, DyeColor.RED, DyeColor.GREEN };

	/**
	 * floorMod keeps any int in range: n = 13 gives index 1 (BREAD), and n = -1 gives index 11
	 * (MUSHROOM_STEW).
	 */
	public static ItemStack dish(int n) {
		return new ItemStack(FOOD[Math.floorMod(n, FOOD.length)]);
	}

	/**
	 * Places one prop for a hall spawn. A prop of the same class already
	 * standing at the spot is left alone.
	 */
	public static void place(WorldGenLevel level, AsgardLayout.Spawn sp, Vec3 at) {
		ServerLevel world = level.getLevel();
		// Probe box 0.8 wide, reaching 0.4 below the spot and 1.0 above it, used to find a prop
		// already standing there.
		AABB here = new AABB(at.x - 0.4, at.y - 0.4, at.z - 0.4, at.x + 0.4, at.y + 1.0, at.z + 0.4);
		switch (sp.kind()) {
			// The kind suffix picks the Asgardian type; diners are marked dining, which refurnish
			// uses to recognise them.
			case "hall_diner_knight", "hall_diner_warrior" -> {
				if (!level.getEntitiesOfClass(AsgardianEntity.class, here).isEmpty()) return;
				var e = AsgardianEntity.create(world,
						sp.kind().endsWith("knight") ? AsgardianEntity.Kind.KNIGHT : AsgardianEntity.Kind.WARRIOR,
						at, sp.yaw(), 0);
				e.setDining(true);
				e.addTag(TAG);
				level.addFreshEntity(e);
			}
			case "hall_food", "hall_shield", "hall_weapon" -> {
				if (!level.getEntitiesOfClass(ItemFrame.class, here).isEmpty()) return;
				ItemStack stack;
				Direction facing;
				if (sp.kind().equals("hall_food")) {
					// For food the spawn's roam value serves as the dish index.
					stack = dish(sp.roam());
					facing = Direction.UP; // lies flat on the table
				} else if (sp.kind().equals("hall_shield")) {
					stack = new ItemStack(Items.SHIELD);
					// Each group of eight roam values shares a colour: roam 17 gives 17 / 8 = 2,
					// which is YELLOW.
					stack.set(DataComponents.BASE_COLOR,
							SHIELD_COLORS[Math.floorMod(sp.roam() / 8, SHIELD_COLORS.length)]);
					facing = Direction.fromYRot(sp.yaw());
				} else {
					// Each group of four roam values shares a weapon: roam 13 gives 13 / 4 = 3,
					// which is TRIDENT.
					stack = new ItemStack(WEAPONS[Math.floorMod(sp.roam() / 4, WEAPONS.length)]);
					facing = Direction.fromYRot(sp.yaw());
				}
				ItemFrame frame = new ItemFrame(world, BlockPos.containing(at), facing);
				// Set the item without a sound, then lock the frame.
				frame.setSilent(true);
				frame.setItem(stack, false);
				frame.setSilent(false);
				frame.setInvulnerable(true);
				// The Fixed flag is applied by saving the frame to NBT, setting the flag and
				// loading it back.
				CompoundTag nbt = frame.saveWithoutId(new CompoundTag());
				nbt.putBoolean("Fixed", true);
				frame.load(nbt);
				frame.addTag(TAG);
				level.addFreshEntity(frame);
			}
			case "hall_dummy" -> {
				if (!level.getEntitiesOfClass(ArmorStand.class, here).isEmpty()) return;
				ArmorStand dummy = new ArmorStand(world, at.x, at.y, at.z);
				dummy.setYRot(sp.yaw());
				dummy.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
				dummy.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
				dummy.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.LEATHER_LEGGINGS));
				dummy.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
				// Same NBT round trip as the frame, this time to set the stand's arms,
				// invulnerability and disabled-slot flags.
				CompoundTag nbt = dummy.saveWithoutId(new CompoundTag());
				nbt.putBoolean("ShowArms", true);
				nbt.putBoolean("Invulnerable", true);
				nbt.putInt("DisabledSlots", 0x3F3F3F);
				dummy.load(nbt);
				dummy.addTag(TAG);
				level.addFreshEntity(dummy);
			}
		}
	}

	// Chunks waiting for their entities to load before they are refurnished.
	private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();

	/**
	 * Returns the not_generated message when the server has no Asgard level. Otherwise it
	 * repaints, settles and refurnishes, then reports done.
	 */
	public static Component rebuild(MinecraftServer server) {
		ServerLevel level = server.getLevel(BifrostAbility.ASGARD);
		Component name = Component.translatable("commands.melmelix.reset.halls");
		if (level == null)
			return Component.translatable("commands.melmelix.reset.not_generated", name);
		// Each box is {minX, minY, minZ, maxX, maxY, maxZ} with inclusive maxima, as inBoxes reads
		// them.
		int[][] boxes = PalacePieces.hallBoxes();
		// Repaint only the blocks inside the hall boxes.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The set drops chunks shared by several boxes while keeping their order; a box spanning x
		// 10..40 covers cx 0 to 2.
		Set<Long> chunks = new LinkedHashSet<>();
		for (int[] b : boxes)
			for (int cx = b[0] >> 4; cx <= b[3] >> 4; cx++)
				for (int cz = b[2] >> 4; cz <= b[5] >> 4; cz++)
					chunks.add(ChunkPos.asLong(cx, cz));
		List<BlockPos> settle = new ArrayList<>();
		for (long c : chunks) {
			int cx = ChunkPos.getX(c), cz = ChunkPos.getZ(c);
			// Loads the chunk before the generator callback reads and writes its blocks.
			level.getChunk(cx, cz);
			AsgardGenerator.generateChunk((x, y, z, mat) -> {
				// The generator may emit positions beyond this chunk, so only those inside both
				// the chunk and a box are written.
				if ((x >> 4) != cx || (z >> 4) != cz || inBoxes(boxes, x, y, z) < 0) return;
				pos.set(x, y, z);
				BlockState want = AsgardBlocks.get(mat);
				// A block is set only when it differs, which avoids needless updates.
				if (level.getBlockState(pos) != want)
					level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				// pos is reused for every call, so an immutable copy is stored.
				if (mat.connects()) settle.add(pos.immutable());
			}, cx, cz);
		}
		// Connecting blocks join their neighbours only after the whole repaint.
		for (BlockPos p : settle) {
			BlockState s = level.getBlockState(p);
			// This runs after all chunks are repainted, so neighbours across chunk borders already
			// hold their final states.
			BlockState joined = Block.updateFromNeighbourShapes(s, level, p);
			if (joined != s) level.setBlock(p, joined, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
		// Refurnish chunks whose entities are loaded now, the rest once they load.
		for (long c : chunks) {
			// Spawning or clearing props needs the chunk's entities loaded; otherwise onTick
			// handles the chunk later.
			if (level.areEntitiesLoaded(c)) refurnish(level, c);
			else PENDING.add(c);
		}
		// The reported coordinates are fixed values, not derived from the boxes.
		return Component.translatable("commands.melmelix.reset.done",
				name, 0, 115, 0);
	}

	/**
	 * Returns the index of the first box containing the point, or -1. Adding 1 makes the maximum
	 * inclusive for fractional coordinates: x = 40.7 with max 40 passes because 40.7 < 41.
	 */
	private static int inBoxes(int[][] boxes, double x, double y, double z) {
		for (int i = 0; i < boxes.length; i++) {
			int[] b = boxes[i];
			if (x >= b[0] && x < b[3] + 1 && y >= b[1] && y < b[4] + 1
					&& z >= b[2] && z < b[5] + 1) return i;
		}
		return -1;
	}

	/**
	 * The entity sweep covers the whole chunk column, from minimum to maximum build height.
	 */
	private static void refurnish(ServerLevel level, long chunk) {
		int cx = ChunkPos.getX(chunk), cz = ChunkPos.getZ(chunk);
		int[][] boxes = PalacePieces.hallBoxes();
		// Clear our tagged props and untagged older ones; entities carrying
		// another tag of this mod are kept.
		for (Entity e : level.getEntities((Entity) null, new AABB(
				cx << 4, level.getMinBuildHeight(), cz << 4,
				(cx << 4) + 16, level.getMaxBuildHeight(), (cz << 4) + 16),
				en -> true)) {
			// Entities are tested half a block above their feet, the same offset used for spawns
			// below.
			int b = inBoxes(boxes, e.getX(), e.getY() + 0.5, e.getZ());
			// Players are never removed.
			if (b < 0 || e instanceof Player) continue;
			boolean ours = e.getTags().contains(TAG);
			boolean otherModTag = e.getTags().stream()
					.anyMatch(tag -> tag.startsWith("melmelix.") && !tag.equals(TAG));
			// && binds tighter than ||, so an untagged dining Asgardian counts anywhere in the
			// boxes. Frames and non-marker stands count only in boxes after the first.
			boolean legacy = !otherModTag && (e instanceof AsgardianEntity a && a.dining()
					|| b > 0 // frames and stands count only outside the first box
					&& (e instanceof ItemFrame
					|| e instanceof ArmorStand as && !as.isMarker()));
			if (ours || legacy) e.discard();
		}
		// Only spawns lying inside a hall box are acted on.
		for (AsgardLayout.Spawn sp : AsgardLayout.get().spawnsFor(cx, cz)) {
			Vec3 at = new Vec3(sp.x(), sp.y(), sp.z());
			if (inBoxes(boxes, at.x, at.y + 0.5, at.z) < 0) continue;
			String kind = sp.kind();
			// place itself skips any spot that already holds a prop of the same class.
			if (kind.startsWith("hall_")) place(level, sp, at);
			else if (kind.equals("map") || kind.equals("plan")) {
				// Maps use variant 0 and plans variant 1; one is added only if none lies within a
				// block.
				if (level.getEntitiesOfClass(AsgardMapEntity.class,
						new AABB(at, at).inflate(1.0)).isEmpty())
					level.addFreshEntity(AsgardMapEntity.create(level, at,
							kind.equals("map") ? 0 : 1, sp.yaw()));
			} else if (kind.equals("odin") || kind.equals("knight") || kind.equals("warrior")) {
				// Roaming spawns look for an existing match within 12 blocks, fixed ones within
				// 1.5; dining and summoned Asgardians are not counted.
				AsgardianEntity.Kind k = AsgardianEntity.Kind.of(kind);
				// Spawn only if no matching Asgardian is already nearby.
				if (level.getEntitiesOfClass(AsgardianEntity.class,
						new AABB(at, at).inflate(sp.roam() > 0 ? 12 : 1.5),
						a -> a.kind() == k && !a.dining() && !a.summoned()).isEmpty())
					level.addFreshEntity(AsgardianEntity.create(level, k, at, sp.yaw(), sp.roam()));
			}
		}
	}

	@SubscribeEvent
	public static void onTick(LevelTickEvent.Post event) {
		// Runs at most once per second, when game time % 20 is 11, and only in the Asgard level.
		if (PENDING.isEmpty() || !(event.getLevel() instanceof ServerLevel level)
				|| level.getGameTime() % 20 != 11 || !level.dimension().equals(BifrostAbility.ASGARD)) return;
		// Chunks whose entities are still unloaded stay queued for a later pass.
		Iterator<Long> it = PENDING.iterator();
		while (it.hasNext()) {
			long c = it.next();
			if (level.areEntitiesLoaded(c)) {
				it.remove();
				refurnish(level, c);
			}
		}
	}
}
