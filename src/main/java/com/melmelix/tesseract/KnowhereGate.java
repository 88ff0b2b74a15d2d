package com.melmelix.tesseract;

import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModBlocks;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.QuestSites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Saved state of the Knowhere gate: whether the way to Knowhere is
 * {@linkplain #open open}, and whether the tesseract portal has been
 * {@linkplain #broken shattered}. The portal's layout is kept so that
 * {@link #reset} can rebuild it after it has been broken.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereGate extends SavedData {

	/**
	 * This is the file name under the overworld's data storage. Changing it orphans existing
	 * saves.
	 */
	private static final String NAME = "melmelix_knowhere_gate";

	/** Half the edge of the cube scanned around the portal centre. */
	private static final int SEARCH = 22;

	private boolean open;
	private boolean broken;

	/** What the frame was, for the reset to put back. */
	private final List<Long> frame = new ArrayList<>();

	/** Where the portal blocks were, for the reset to put back. */
	private final List<Long> sheet = new ArrayList<>();

	private String axis = "x";
	private String holder = "x";
	private ResourceKey<Level> dimension;
	private BlockPos centre;

	private static KnowhereGate get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(KnowhereGate::new, KnowhereGate::read, null),
				NAME);
	}

	public static boolean open(MinecraftServer server) {
		return get(server).open;
	}

	public static boolean broken(MinecraftServer server) {
		return get(server).broken;
	}

	/**
	 * Opens the way to Knowhere without shattering anything. Never
	 * closes it again.
	 */
	public static void legacyOpen(MinecraftServer server) {
		KnowhereGate gate = get(server);

		if (!gate.open) {
			gate.open = true;
			gate.setDirty();
			StoneQuests.syncAll(server);
		}
	}

	/**
	 * A player has come back through the portal. Shatters the portal the
	 * first time, opens the way to Knowhere the first time, and starts
	 * the Mjolnir crash once. Returning again opens nothing new and
	 * shatters nothing more.
	 */
	static void returned(ServerLevel level, ServerPlayer player) {
		MinecraftServer server = level.getServer();
		KnowhereGate gate = get(server);

		// The shatter runs before broken is set. If shatter returns early because there is no
		// registry entry or no level, broken still becomes true with an empty layout. In that case
		// reset only clears state.
		if (!gate.broken) {
			gate.shatter(server);
			gate.broken = true;
			gate.setDirty();

			player.sendSystemMessage(Component.translatable("message.melmelix.tesseract.shattered")
					.withStyle(ChatFormatting.DARK_AQUA));
		}

		if (!gate.open) {
			gate.open = true;
			gate.setDirty();
			// Quest state is synced after the open flag is set, so clients see Knowhere unlocked.
			StoneQuests.syncAll(server);

			server.getPlayerList().broadcastSystemMessage(
					Component.translatable("message.melmelix.knowhere.unlocked")
							.withStyle(ChatFormatting.AQUA), false);
		}

		/* Reveal the Mjolnir site once, with its crash. */
		if (!WorldCompat.flatOverworld(server)
				&& !StoryMode.off(server)
				&& !QuestSites.revealed(server, "mjolnir")) {
			QuestSites.reveal(server, "mjolnir");

			crash(server);
		}
	}

	/* ---------- Mjolnir crash ---------- */

	/** Ticks since the crash began, or −1 while none is running. */
	private static int crashTimer = -1;

	/** Length of the falling streak, then how long and how often the
	 * crash message is shown after the impact. */
	private static final int STREAK = 100;
	private static final int MESSAGE_FOR = 160;
	private static final int MESSAGE_EVERY = 30;

	private static void crash(MinecraftServer server) {
		crashTimer = 0;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (crashTimer < 0)
			return;

		MinecraftServer server = event.getServer();
		// The post-increment means t starts at 0 on the first tick after crash(). The streak runs
		// while t is 0..99, and the impact lands when t is 100.
		int t = crashTimer++;
		// Only overworld players hear or see the crash. Players in other dimensions get nothing.
		List<ServerPlayer> players = server.overworld().players();

		if (t < STREAK) {
			// build rises from 0 to 0.99 across the streak, so launch volume climbs from 0.25
			// toward 1.0 and pitch from 0.5 toward 1.5.
			float build = t / (float) STREAK;

			if (t == 0)
				for (ServerPlayer player : players)
					player.playNotifySound(SoundEvents.GHAST_SHOOT, SoundSource.WEATHER, 0.35F, 0.5F);

			if (t % 6 == 0)
				for (ServerPlayer player : players)
					player.playNotifySound(SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.WEATHER,
							0.25F + 0.75F * build, 0.5F + 1.0F * build);

			if (t % 20 == 10)
				for (ServerPlayer player : players) {
					player.playNotifySound(SoundEvents.PHANTOM_FLAP, SoundSource.WEATHER,
							0.3F + 0.6F * build, 0.5F);
					player.playNotifySound(SoundEvents.BLAZE_SHOOT, SoundSource.WEATHER,
							0.2F + 0.5F * build, 0.5F + 0.4F * build);
				}

			return;
		}

		int after = t - STREAK;

		if (after == 0) {
			for (ServerPlayer player : players) {
				player.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.WEATHER, 1.0F, 0.45F);
				player.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.0F, 0.5F);
				player.playNotifySound(SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 0.8F, 0.4F);
				player.playNotifySound(SoundEvents.WARDEN_SONIC_BOOM, SoundSource.WEATHER, 0.5F, 0.3F);
			}
		} else if (after == 12)
			/* Echo of the impact. */
			for (ServerPlayer player : players) {
				player.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 0.7F, 0.35F);
				player.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.WEATHER, 0.5F, 0.3F);
			}

		// The crash message is shown when after is 0, 30, 60, 90, 120 and 150. That is six
		// showings. At 180 the timer has already stopped.
		if (after % MESSAGE_EVERY == 0 && after <= MESSAGE_FOR) {
			Component line = Component.translatable("message.melmelix.mjolnir.crash")
					.withStyle(s -> s.withColor(TextColor.fromRgb(0xFF8C1A)));

			for (ServerPlayer player : players)
				player.displayClientMessage(line, true);
		}

		// The timer stops once after reaches 160, which is tick 260 overall. Because crashTimer is
		// static and not saved, a crash that is still running is lost on server restart. A second
		// crash() call restarts it from 0.
		if (after >= MESSAGE_FOR)
			crashTimer = -1;
	}

	private void shatter(MinecraftServer server) {
		ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
		ArtifactRegistry.Entry entry = registry.all().get("tesseract_portal");

		if (entry == null || entry.pos == null)
			return;

		ServerLevel level = server.getLevel(entry.dimension);

		if (level == null)
			return;

		BlockPos c = entry.pos;
		// Any earlier layout is discarded before the scan, so each shatter records exactly one
		// portal.
		frame.clear();
		sheet.clear();
		dimension = entry.dimension;
		centre = c;
		holder = entry.holder;

		/* Record the whole portal before breaking anything, so the reset
		 * can rebuild it. */
		for (BlockPos p : BlockPos.betweenClosed(c.offset(-SEARCH, -SEARCH, -SEARCH), c.offset(SEARCH, SEARCH, SEARCH))) {
			BlockState state = level.getBlockState(p);

			if (state.is(ModBlocks.TESSERACT_PORTAL.get())) {
				sheet.add(p.asLong());
				// Every portal block overwrites axis, so the last one scanned wins. This assumes
				// the whole sheet shares one axis.
				axis = state.getValue(TesseractPortalBlock.AXIS).getName();
			} else if (state.is(Blocks.REINFORCED_DEEPSLATE))
				frame.add(p.asLong());
		}

		BlockState blueGlass = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
		int shard = 0;

		for (long at : sheet) {
			BlockPos p = BlockPos.of(at);
			// The portal blocks are set to air with UPDATE_INVISIBLE so that neighbour updates
			// during removal do not react to a frame that is still intact.
			level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);

			/* Glass shards on every third portal block. */
			if (shard++ % 3 == 0) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, blueGlass),
						p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.15);
				level.sendParticles(ParticleTypes.REVERSE_PORTAL,
						p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
			}
		}

		for (long at : frame) {
			BlockPos p = BlockPos.of(at);

			/* Crack the frame in place rather than removing it. */
			float n = crack(p);
			// n below 0.45 gives tiles, below 0.85 gives bricks, and the rest gives cobbled
			// deepslate. That is about 45%, 40% and 15% of the frame.
			BlockState cracked = (n < 0.45 ? Blocks.CRACKED_DEEPSLATE_TILES
					: n < 0.85 ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.COBBLED_DEEPSLATE).defaultBlockState();

			level.setBlock(p, cracked, Block.UPDATE_CLIENTS);

			if (n < 0.2)
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
								Blocks.REINFORCED_DEEPSLATE.defaultBlockState()),
						p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.1);
		}

		level.sendParticles(ParticleTypes.FLASH, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 1, 0, 0, 0, 0);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 60, 2.0, 2.5, 2.0, 0.4);
		level.playSound(null, c, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3.0F, 0.5F);
		level.playSound(null, c, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 3.0F, 0.6F);
		level.playSound(null, c, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 3.0F, 0.7F);
		level.playSound(null, c, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.5F, 1.2F);

		/* The portal no longer exists as an artifact. */
		registry.forget("tesseract_portal");
	}

	/**
	 * How cracked one frame block comes out, from 0 to 1. Deterministic
	 * from position so it reproduces without storing it.
	 */
	private static float crack(BlockPos pos) {
		// Position hash. The X, Y and Z products are XORed together, and the low 8 bits become
		// 0..1. For the origin, h is 0 and n is 0, which gives cracked tiles and a debris burst.
		// The same block always cracks the same way.
		long h = (pos.getX() * 734287L) ^ (pos.getY() * 912931L) ^ (pos.getZ() * 192837L);

		return (h & 0xFF) / 255.0F;
	}

	/**
	 * Rebuilds the shattered portal from the saved layout, registers it
	 * again, and closes the way to Knowhere.
	 */
	public static void reset(MinecraftServer server) {
		KnowhereGate gate = get(server);
		// The gate state is taken from the overworld's storage, but the portal may sit in another
		// dimension. That level can be null if its dimension no longer exists.
		ServerLevel level = gate.dimension == null ? null : server.getLevel(gate.dimension);

		if (gate.broken && level != null && gate.centre != null) {
			/* Make sure the chunk is loaded before writing blocks. */
			level.getChunkAt(gate.centre);

			for (long at : gate.frame)
				level.setBlock(BlockPos.of(at), Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);

			if (!gate.sheet.isEmpty()) {
				Direction.Axis axis = Direction.Axis.byName(gate.axis);
				BlockState sheet = ModBlocks.TESSERACT_PORTAL.get().defaultBlockState()
						.setValue(TesseractPortalBlock.AXIS,
								axis == null || axis == Direction.Axis.Y ? Direction.Axis.X : axis);

				for (long at : gate.sheet)
					level.setBlock(BlockPos.of(at), sheet, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);

				/* Register the portal as an artifact again. */
				ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
				// The portal is registered again only when a sheet was recorded. A frame with no
				// sheet is rebuilt but not registered.
				registry.placed("tesseract_portal", gate.dimension, gate.centre);
				registry.entry("tesseract_portal").holder = gate.holder;
				registry.setDirty();
			}

			level.playSound(null, gate.centre, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0F, 1.2F);
		}

		// This runs even when nothing was rebuilt, so reset always closes the gate and forgets the
		// layout. Axis and holder are kept but are overwritten by the next shatter.
		gate.open = false;
		gate.broken = false;
		gate.frame.clear();
		gate.sheet.clear();
		gate.centre = null;
		gate.dimension = null;
		gate.setDirty();
	}

	/** The shattered portal's centre, while it is broken and in this
	 * level's dimension; otherwise null. */
	static BlockPos brokenAt(ServerLevel any) {
		KnowhereGate gate = get(any.getServer());

		// The keys are compared by reference. This relies on dimension keys being interned, which
		// ResourceKey.create does.
		return gate.broken && gate.dimension == any.dimension() ? gate.centre : null;
	}

	/* ---------- NBT ---------- */

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putBoolean("open", open);
		tag.putBoolean("broken", broken);
		tag.put("frame", new LongArrayTag(frame));
		tag.put("sheet", new LongArrayTag(sheet));
		tag.putString("axis", axis);
		// A null holder is stored as an empty string, so after a reload the holder comes back as
		// "" rather than null.
		tag.putString("holder", holder == null ? "" : holder);

		// Dimension and centre are written only as a pair. read() may still end up with a centre
		// but no dimension if the stored name does not parse.
		if (dimension != null && centre != null) {
			tag.putString("dimension", dimension.location().toString());
			tag.put("centre", NbtUtils.writeBlockPos(centre));
		}

		return tag;
	}

	private static KnowhereGate read(CompoundTag tag, HolderLookup.Provider registries) {
		KnowhereGate gate = new KnowhereGate();
		gate.open = tag.getBoolean("open");
		gate.broken = tag.getBoolean("broken");

		for (long at : tag.getLongArray("frame"))
			gate.frame.add(at);

		for (long at : tag.getLongArray("sheet"))
			gate.sheet.add(at);

		gate.axis = tag.getString("axis");
		gate.holder = tag.getString("holder");

		if (tag.contains("dimension")) {
			ResourceLocation dim = ResourceLocation.tryParse(tag.getString("dimension"));

			if (dim != null)
				gate.dimension = ResourceKey.create(Registries.DIMENSION, dim);

			// A centre that is missing or malformed reads back as null, and reset then skips
			// rebuilding.
			gate.centre = NbtUtils.readBlockPos(tag, "centre").orElse(null);
		}

		return gate;
	}
}
