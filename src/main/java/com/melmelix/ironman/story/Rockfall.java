package com.melmelix.ironman.story;

import com.melmelix.ironman.cave.CaveWatch;
import com.melmelix.ironman.cave.IronCave;
import com.melmelix.ironman.cave.IronCaveSites;
import com.melmelix.ironman.suit.Mark1Missile;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.StoryMode;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The rockfall that seals the Iron Man cave tunnel behind the player.
 *
 * <p>Walking down the tunnel below a cave's origin brings the rockfall down. While sealed, a player
 * who steps back towards the wall along the tunnel is put back in front of it. A missile from this mod
 * flying into the wall, or a Mark 1 missile impact near it, blows the rockfall open; the first blow on
 * the server also spawns an insurgent ambush in the cave.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Rockfall {
	private Rockfall() {
	}

	/** Distance from the rockfall's face within which a Mark 1 missile impact blows it open. */
	public static final double BLAST_REACH = 3.5;

	/** How far in front of the wall a held player is put back. */
	private static final double INNER = 1.3;

	/** Players found inside the sealed cave. In-memory only. */
	private static final Set<UUID> INSIDE = new HashSet<>();

	/** Whether x and y lie within the tunnel's cross-section at the wall. */
	private static boolean inTunnelLine(BlockPos wall, double x, double y) {
		// The bounds are exclusive and offset by half a block: x spans 6 blocks from wall.x-2.5 to
		// wall.x+3.5, and y runs from 3 below to 5 above the wall block.
		return x > wall.getX() - 2.5 && x < wall.getX() + 3.5 && y > wall.getY() - 3 && y < wall.getY() + 5;
	}

	/** Whether a position lies in the cave behind the rockfall. */
	private static boolean insideOf(BlockPos wall, Vec3 p) {
		BlockPos o = IronCave.originOfRockfall(wall);
		// The z limit is wall.z-1.25, just past where hold() puts a player back (wall.z-1.3). A
		// player who has been put back therefore still counts as inside.
		return p.x > o.getX() - 14 && p.x < o.getX() + 15 && p.y > o.getY() - 12 && p.y < o.getY() + 6
				&& p.z < wall.getZ() - INNER + 0.05 && p.z > o.getZ() - 44;
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
			return;
		}
		IronManProgress.Rec rec = IronManProgress.of(player);
		// With story mode off, only flag 8 and the wall are cleared. Flag 16 stays set, so this
		// player is not sealed again when story mode returns.
		if (StoryMode.off(player.server)) {
			if (rec.has(8)) {
				rec.set(8, false);
				rec.wall = BlockPos.ZERO;
				INSIDE.remove(player.getUUID());
				IronManProgress.changed(player);
			}
			return;
		}
		if (rec.has(8)) {
			hold(player, rec);
			return;
		}
		// This scan runs every 10 ticks. Flag 16 blocks a second seal until hold() clears it.
		// blow() leaves flag 16 set, so a blown rockfall never seals again.
		if (player.tickCount % 10 != 0 || rec.has(16)
				|| player.level().dimension() != Level.OVERWORLD) {
			return;
		}
		// Entering the tunnel stretch below a cave's origin brings that cave's rockfall down.
		for (BlockPos origin : IronCave.origins(player.server)) {
			double dx = player.getX() - (origin.getX() + 0.5);
			double dz = player.getZ() - origin.getZ();
			double dy = player.getY() - origin.getY();
			// dx is measured from the block centre, so the window is 2.6 blocks either side of it.
			// The tunnel stretch is 9 to 23 blocks towards -z from the origin and from 9 below to
			// 3 above it.
			if (Math.abs(dx) < 2.6 && dz < -9 && dz > -23 && dy > -9 && dy < 3) {
				seal(player, rec, IronCave.rockfall(origin));
				return;
			}
		}
	}

	/** Brings the rockfall down at the wall and marks the player as sealed in. */
	private static void seal(ServerPlayer player, IronManProgress.Rec rec, BlockPos wall) {
		rec.set(16, true);
		rec.set(8, true);
		rec.wall = wall.immutable();
		INSIDE.add(player.getUUID());
		IronManProgress.changed(player);

		ServerLevel level = player.serverLevel();
		// This point, 0.8 up and half a block towards -z from the wall centre, is the same one
		// impact() measures BLAST_REACH from.
		Vec3 c = Vec3.atCenterOf(wall).add(0, 0.8, -0.5);
		player.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.7f, 0.45f);
		player.playNotifySound(SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
		player.playNotifySound(SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1f, 0.5f);
		// The player-targeted overload sends these particles to the sealed player alone.
		level.sendParticles(player, new BlockParticleOption(ParticleTypes.BLOCK,
				Blocks.SANDSTONE.defaultBlockState()), true, c.x, c.y, c.z,
				80, 1.2, 1.4, 0.6, 0.1);
		level.sendParticles(player, ParticleTypes.CLOUD, true, c.x, c.y, c.z - 1, 40, 1.2, 1.0, 0.8, 0.02);

		player.displayClientMessage(Component.translatable("message.melmelix.rockfall.sealed")
				.withStyle(ChatFormatting.RED), true);
	}

	/** While sealed: keeps the player in the cave and watches the wall for missiles. */
	private static void hold(ServerPlayer player, IronManProgress.Rec rec) {
		BlockPos wall = rec.wall;
		Vec3 p = player.position();

		// Leaving the overworld or moving far from the wall drops the seal.
		boolean near = player.level().dimension() == Level.OVERWORLD
				&& p.distanceToSqr(Vec3.atCenterOf(wall)) < 96 * 96;
		// Flag 16 is also cleared here, so walking back down the tunnel can seal the player again.
		if (!near) {
			rec.set(8, false);
			rec.set(16, false);
			rec.wall = BlockPos.ZERO;
			INSIDE.remove(player.getUUID());
			IronManProgress.changed(player);
			return;
		}

		// A player joins INSIDE only from within the cave. A player who approaches the wall from
		// the far side, and was never inside, is not pushed back.
		boolean inside = insideOf(wall, p);
		if (inside) {
			INSIDE.add(player.getUUID());
		} else if (INSIDE.contains(player.getUUID()) && inTunnelLine(wall, p.x, p.y)
				&& p.z < wall.getZ() + 12) {
			// A player from inside reaching the wall along the tunnel is put back in front of it.
			player.teleportTo(player.serverLevel(), p.x, p.y, wall.getZ() - INNER, Set.of(),
					player.getYRot(), player.getXRot());
			player.setDeltaMovement(Vec3.ZERO);
		} else if (!(inTunnelLine(wall, p.x, p.y) && p.z <= wall.getZ() + 12)) {
			INSIDE.remove(player.getUUID());
		}

		ServerLevel level = player.serverLevel();
		// The box spans 1.6 blocks towards -z to 1.2 blocks towards +z around the wall, covering
		// its width and height.
		AABB face = new AABB(wall.getX() - 2, wall.getY() - 2, wall.getZ() - 1.6,
				wall.getX() + 3, wall.getY() + 5, wall.getZ() + 1.2);
		for (Entity e : level.getEntities((Entity) null, face, e -> e != player && e.isAlive())) {
			boolean mine = e instanceof Projectile shot
					&& shot.getOwner() == player;
			// A mod missile that is a Projectile counts only if this player owns it. A missile
			// that is not a Projectile counts whatever its owner. Either kind must be moving
			// towards +z since last tick (z above zo), that is, from the cave into the wall.
			if (missile(e) && (mine || !(e instanceof Projectile))
					&& e.getZ() - e.zo > 0) {
				Vec3 at = e.position();
				e.discard();
				blow(player, rec, at);
				// The scan stops here because blow() has reset rec.wall to ZERO.
				return;
			}
			// The player's other projectiles flying into the wall are removed.
			if (mine && e.getDeltaMovement().z > 0) {
				e.discard();
			}
		}
	}

	private static boolean missile(Entity e) {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
		return id != null && "melmelix".equals(id.getNamespace()) && id.getPath().contains("missile");
	}

	/** Blows the rockfall open and clears the seal. */
	public static void blow(ServerPlayer player, IronManProgress.Rec rec, Vec3 at) {
		// The wall is read before rec.wall is cleared, because the effects and the ambush seat
		// need it.
		BlockPos wall = rec.wall;
		rec.set(8, false);
		rec.wall = BlockPos.ZERO;
		INSIDE.remove(player.getUUID());
		IronManProgress.changed(player);
		QuestLog.rockfallBlown(player);

		ServerLevel level = player.serverLevel();
		Vec3 c = Vec3.atCenterOf(wall).add(0, 0.8, -0.5);
		player.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.2f, 0.8f);
		player.playNotifySound(SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
		level.sendParticles(player, ParticleTypes.EXPLOSION_EMITTER, true, c.x, c.y, c.z, 1, 0, 0, 0, 0);
		level.sendParticles(player, new BlockParticleOption(ParticleTypes.BLOCK,
				Blocks.SANDSTONE.defaultBlockState()), true, c.x, c.y, c.z,
				120, 1.4, 1.4, 0.8, 0.3);
		level.sendParticles(player, ParticleTypes.LARGE_SMOKE, true, c.x, c.y, c.z, 30, 1.0, 1.0, 0.6, 0.05);
		player.displayClientMessage(Component.translatable("message.melmelix.rockfall.blown")
				.withStyle(ChatFormatting.GOLD), true);

		// Only the first blow on the server spawns the ambush.
		BlockPos seat = IronCave.originOfRockfall(wall);
		// The ambush flag is kept per server, not per player, so only one ambush ever spawns.
		boolean first = !IronManProgress.ambushed(player.server);
		if (first) {
			IronManProgress.setAmbushed(player.server);
			ambush(level, seat);
		}
		CaveWatch.onBlown(player, seat, first);
	}

	/** Spawns four insurgents around the cave origin. */
	private static void ambush(ServerLevel level, BlockPos origin) {
		// These are {x, z} offsets from the origin, placed one block up. Each insurgent is centred
		// on its block and faces yaw 180.
		int[][] at = {{-6, 9}, {6, 11}, {-9, 15}, {9, 16}};
		for (int[] a : at) {
			InsurgentEntity e = new InsurgentEntity(Workshop.INSURGENT.get(), level);
			BlockPos p = origin.offset(a[0], 1, a[1]);
			e.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 180f, 0f);
			level.addFreshEntity(e);
		}
	}

	/** Registers the rockfall as a listener for Mark 1 missile impacts. */
	public static void hookMissile() {
		Mark1Missile.IMPACT_LISTENERS.add(Rockfall::impact);
	}

	private static void impact(ServerPlayer shooter, Vec3 at) {
		// An impact with no shooting player has no record to check, so it is ignored.
		if (shooter == null) {
			return;
		}
		var rec = IronManProgress.of(shooter);
		if (rec.has(8)
				&& at.distanceTo(Vec3.atCenterOf(rec.wall).add(0, 0.8, -0.5)) <= BLAST_REACH) {
			blow(shooter, rec, at);
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			IronManProgress.sync(player);
			// A sealed player logging in inside the cave is held again.
			if (IronManProgress.of(player).has(8)
					&& insideOf(IronManProgress.of(player).wall, player.position())) {
				INSIDE.add(player.getUUID());
			}
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			IronManProgress.sync(player);
		}
	}

	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent event) {
		// Clearing these keeps another server start in the same process from inheriting players or
		// cave sites.
		INSIDE.clear();
		IronCaveSites.forget();
	}
}
