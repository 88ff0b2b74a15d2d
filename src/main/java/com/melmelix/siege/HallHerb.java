package com.melmelix.siege;

import com.melmelix.panther.PantherRegistry;
import com.melmelix.quest.StoryMode;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.region.RegionRegistry;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The heart herb growing in the hall. Right-clicking it gives a herb item once
 * per in-game day after the siege is done, non-creative players cannot break
 * it, and it is replanted on the altar when the altar is empty.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HallHerb {
	private HallHerb() {
	}

	/** One pick per in-game day. */
	public static final long EVERY = 24_000L;

	/** Persisted-data key for the last pick (player-kept, survives death). */
	private static final String LAST = "melmelix_herb_harvest";

	/**
	 * This is the heart herb, in the hall. One predicate shared by the use,
	 * the break and the replant checks so they always agree.
	 */
	static boolean gardenBloom(ServerLevel level, BlockPos pos) {
		if (!WakandaPlace.isSurface(level) || !WakandaPlace.near(pos.getX(), pos.getZ())) {
			return false;
		}
		if (!level.getBlockState(pos).is(RegionRegistry.HEART_HERB.get())) {
			return false;
		}
		try {
			return SiegeSites.inHall(level, Vec3.atCenterOf(pos));
		} catch (RuntimeException ignored) {
			// If the hall can't be located, the herb is treated as an ordinary one.
			return false;
		}
	}

	private static CompoundTag kept(Player player) {
		CompoundTag data = player.getPersistentData();
		// The herb timestamp lives under the PlayerPersisted compound, created on first use.
		if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
			data.put("PlayerPersisted", new CompoundTag());
		}
		return data.getCompound("PlayerPersisted");
	}

	/** Right-click the bloom: harvest once the siege is done, otherwise a hint or a wait message. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onUse(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (!gardenBloom(level, event.getPos())) {
			return;
		}
		// Every click on the bloom is consumed, whatever it was for.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (event.getHand() != InteractionHand.MAIN_HAND) {
			// Fired once per hand; the flag above is set either way, which is
			// all the off hand needed to do.
			return;
		}
		// Creative players and worlds without story mode harvest without finishing the siege.
		if (!player.isCreative() && StoryMode.on(player.server) && !SiegeQuest.done(player)) {
			player.displayClientMessage(Component.translatable("message.melmelix.herb_harvest.not_yet")
					.withStyle(ChatFormatting.LIGHT_PURPLE), true);
			return;
		}
		CompoundTag kept = kept(player);
		long now = level.getGameTime();
		// The now >= last check ignores a stored time in the future, so a pick is never blocked by
		// it.
		if (!player.isCreative() && kept.contains(LAST) && now >= kept.getLong(LAST) && now - kept.getLong(LAST) < EVERY) {
			long left = EVERY - (now - kept.getLong(LAST));
			// Minutes left, rounded, at 1200 ticks per minute and never below 1: 18,000 ticks left
			// shows 15, 500 ticks shows 1.
			int min = (int) Math.max(1, Math.round(left / 1200.0));
			player.displayClientMessage(Component.translatable("message.melmelix.herb_harvest.wait", min)
					.withStyle(ChatFormatting.GRAY), true);
			return;
		}
		// The time is stored before the herb is handed out, so the cooldown starts even if the
		// inventory is full and the herb is dropped.
		kept.putLong(LAST, now);
		ItemStack herb = PantherRegistry.herb();
		if (!player.getInventory().add(herb)) {
			player.drop(herb, false);
		}
		BlockPos at = event.getPos();
		level.playSound(null, at, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS, 1F, 0.7F);
		level.playSound(null, at, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1F, 0.8F);
		level.sendParticles(ParticleTypes.WITCH,
				at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.02);
		player.displayClientMessage(Component.translatable("message.melmelix.herb_harvest.taken")
				.withStyle(ChatFormatting.LIGHT_PURPLE), true);
		ModAdvancements.award(player, "heart_herb_grown");
	}

	/** Non-creative players cannot break the bloom in the hall. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onBreak(BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// A break with no player is let through; only non-creative players are stopped.
		if (event.getPlayer() != null && !event.getPlayer().isCreative() && gardenBloom(level, event.getPos())) {
			event.setCanceled(true);
			event.getPlayer().displayClientMessage(Component.translatable("message.melmelix.herb_harvest.protected")
					.withStyle(ChatFormatting.GRAY), true);
		}
	}

	/**
	 * Every 100 ticks, a player inside the built hall replants the herb on the
	 * altar if the altar is empty and has ground under it.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// The 41 offset spreads this check away from other every-100-tick work; only one tick in
		// 100 per player does anything.
		if (player.tickCount % 100 != 41 || !WakandaPlace.isSurface(player.level()) || !WakandaPlace.near(player.getX(), player.getZ())) {
			return;
		}
		ServerLevel level = player.serverLevel();
		try {
			if (!HallBuilder.built(level) || !SiegeSites.inHall(level, player.position())) {
				return;
			}
			BlockPos altar = SiegeSites.altar(level);
			// No planting into an unloaded chunk, onto an occupied altar, or onto air.
			if (!level.isLoaded(altar) || !level.getBlockState(altar).isAir() || level.getBlockState(altar.below()).isAir()) {
				return;
			}
			level.setBlockAndUpdate(altar, RegionRegistry.HEART_HERB.get().defaultBlockState());
		} catch (RuntimeException ignored) {
			// Replanting is best effort.
		}
	}
}
