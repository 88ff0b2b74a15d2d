package com.melmelix.initiative;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.flight.Flight;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Initiative pickup: a heli glides down near the player, waits on a clear pad
 * (or hovers above them when no pad is found), then lifts them up and hands them
 * off to {@link HubArrival}.
 *
 * <p>The heli is a {@link SetVehicleEntity} whose use hook is bound to this ride
 * flow. It moves with the vehicle's own server-driven glide.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Pickup {
	private Pickup() {}

	/** Generic vehicle-use action; bound to our ride flow at server start. */
	public static final String USE = "initiative_pickup";
	/** Tags the pickup heli. */
	public static final String TAG = "melmelix_pickup";
	public static final int ROTORS = 1;

	// ---- tuning ----------------------------------------------------------
	private static final double DESCENT = 45.0;       // blocks above the spot to spawn
	private static final double DESCENT_SPEED = 0.32; // glide speed down to the pad
	private static final double CLIMB_SPEED = 0.5;    // ascent speed
	private static final int CLIMB_TICKS = 160;       // ~8s climb
	private static final int FADE_LEAD = 20;          // hand off this many ticks before the climb ends
	private static final int WAIT_TICKS = 30 * 20;    // time on the pad before it seats a nearby player
	private static final int AUTO_SEAT_RANGE = 24;    // close enough to be seated automatically
	private static final int ABORT_RANGE = 64;        // walk >64 blocks away -> ride's gone

	private enum Phase { DESCEND, WAIT, CLIMB, AWAY, LEAVE }

	/** One agent's pickup, start to climb. */
	private static final class Ride {
		final UUID player;
		final SetVehicleEntity heli;
		final boolean hover;
		Phase phase = Phase.DESCEND;
		int ticks;
		boolean told;

		Ride(UUID player, SetVehicleEntity heli, boolean hover) {
			this.player = player;
			this.heli = heli;
			this.hover = hover;
		}
	}

	private static final Map<UUID, Ride> RIDES = new ConcurrentHashMap<>();
	/** The UUIDs of helis we spawned, so a tagged copy loaded any other way is refused. */
	private static final Set<UUID> HELIS = ConcurrentHashMap.newKeySet();
	/** Players being dismounted by us, so our own dismount hook steps aside. */
	private static final Set<UUID> RELEASING = ConcurrentHashMap.newKeySet();

	@SubscribeEvent
	public static void onAboutToStart(final ServerAboutToStartEvent event) {
		SetVehicleEntity.onUse(USE, Pickup::use);
	}

	/** Is this player already riding or summoning one? */
	public static boolean active(final ServerPlayer p) {
		final Ride r = p == null ? null : RIDES.get(p.getUUID());
		return r != null && r.phase != Phase.LEAVE;
	}

	/**
	 * Call the heli to {@code p}: spawn it above the best clear spot near where
	 * they stand, glide it down, and wait for them to board. Returns false if a
	 * ride already exists, the player is not in the overworld, or the flyer can't
	 * be spawned.
	 */
	public static boolean start(final ServerPlayer p) {
		if (p == null || active(p) || p.level().dimension() != Level.OVERWORLD) return false;
		final ServerLevel level = p.serverLevel();
		final Vec3 pad = findPad(level, p);
		final boolean hover = pad == null;
		final Vec3 stop = hover ? hoverPoint(level, p) : pad;
		// Yaw toward the caller.
		final float yaw = (float) (Mth.atan2(p.getZ() - stop.z, p.getX() - stop.x) * (180.0 / Math.PI)) - 90.0f;
		// Spawn above and offset from the stop, then glide in.
		final Vec3 from = stop.add(-Math.sin(Math.toRadians(yaw)) * -18.0, DESCENT,
				Math.cos(Math.toRadians(yaw)) * -18.0);
		final SetVehicleEntity heli = SetVehicleEntity.spawn(level, SetVehicleKind.HUB_HELI, from, yaw, USE);
		// If the spawn fails nothing is recorded, so a later start() can try again.
		if (heli == null || heli.isRemoved()) return false;
		heli.addTag(TAG); // onJoin checks this marker
		heli.setState(1);
		heli.glide(stop, DESCENT_SPEED);
		// The UUID must be in HELIS for onJoin to let a tagged heli in; both maps are filled only
		// after the spawn succeeded.
		HELIS.add(heli.getUUID());
		RIDES.put(p.getUUID(), new Ride(p.getUUID(), heli, hover));
		// The stored position is where onLogout and the AWAY timeout send an aloft player back.
		InitiativeData.setPickup(p.server, p.getUUID(), p.position(), p.getYRot());
		return true;
	}

	/** Tear down {@code p}'s pending ride. */
	public static void cancel(final ServerPlayer p) {
		final Ride r = p == null ? null : RIDES.get(p.getUUID());
		if (r != null) leave(r);
	}

	// ---- boarding --------------------------------------------------------

	/** Right-clicking the waiting heli starts the climb. */
	private static InteractionResult use(final ServerPlayer p, final SetVehicleEntity heli) {
		final Ride r = RIDES.get(p.getUUID());
		if (r == null || r.heli != heli) {
			p.displayClientMessage(Component.translatable("message.melmelix.initiative.not_your_ride")
					.withStyle(ChatFormatting.GRAY), true);
			return InteractionResult.SUCCESS;
		}
		if (r.phase == Phase.WAIT) seat(p, r);
		return InteractionResult.SUCCESS;
	}

	/** Put {@code p} aboard and start the climb. */
	private static void seat(final ServerPlayer p, final Ride r) {
		// Leaving another mount must pass onMount, so RELEASING marks this dismount as one of
		// ours.
		if (p.isPassenger()) { // get off any other mount first
			RELEASING.add(p.getUUID());
			try {
				p.stopRiding();
			} finally {
				RELEASING.remove(p.getUUID());
			}
		}
		// Boarding is opened only for this one startRiding call, so no other entity can board in
		// between.
		r.heli.setBoardable(true); // let them climb aboard
		p.startRiding(r.heli, true);
		r.heli.setBoardable(false); // closed to anyone else from here
		r.phase = Phase.CLIMB;
		r.ticks = 0;
		Flight.stop(p); // no flying while riding
		p.level().playSound(null, r.heli.getX(), r.heli.getY(), r.heli.getZ(),
				SoundEvents.IRON_DOOR_CLOSE, SoundSource.NEUTRAL, 0.8f, 1.3f);
		// Climb up and forward; the hand-off in tick happens before it arrives.
		final Vec3 up = r.heli.position().add(-Math.sin(Math.toRadians(r.heli.getYRot())) * 30.0,
				75.0, Math.cos(Math.toRadians(r.heli.getYRot())) * 30.0);
		r.heli.glide(up, CLIMB_SPEED);
		// Cinematic boarding: a short camera path around the heli during the climb.
		SceneCam.play(List.of(p), new SceneCam.Path(List.of(
				new SceneCam.Key(new Vec3(7.0, 1.5, -7.0), 0f, 0f, 0),
				new SceneCam.Key(new Vec3(10.0, -4.0, 4.0), 0f, 0f, 60),
				new SceneCam.Key(new Vec3(5.0, -12.0, 9.0), 0f, 0f, 60),
				new SceneCam.Key(new Vec3(2.0, -22.0, 6.0), 0f, 0f, 40)), r.heli.getId(), true, false));
	}

	/** Drop the ride: unload any riders and send the empty heli up and away. */
	private static void leave(final Ride r) {
		// LEAVE is set before the ride leaves RIDES, so active() already reports false for any
		// caller holding this Ride.
		r.phase = Phase.LEAVE;
		r.ticks = 0;
		RIDES.remove(r.player);
		LEAVING.add(r);
		// Hand any rider off first, so it doesn't carry them away.
		for (final var rider : List.copyOf(r.heli.getPassengers())) {
			// Marking the rider in RELEASING lets onMount allow this dismount even in CLIMB or
			// AWAY; the finally clears the mark if stopRiding throws.
			RELEASING.add(rider.getUUID());
			try { rider.stopRiding(); } finally { RELEASING.remove(rider.getUUID()); }
		}
		r.heli.setBoardable(false);
		r.heli.glide(r.heli.position().add(0, 70, 0), CLIMB_SPEED); // empty -> rise away
	}

	private static final List<Ride> LEAVING = new ArrayList<>();

	// ---- the ride --------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(final ServerTickEvent.Post event) {
		// Empty helis flying off; remove on arrival or after 200 ticks.
		if (!LEAVING.isEmpty()) LEAVING.removeIf(r -> {
			r.ticks++;
			// A heli that stopped gliding has reached its target, so arrival and the 200-tick cap
			// both end the fly-off; the UUID leaves HELIS only here, after discard, so onJoin
			// keeps refusing a saved copy until then.
			if (r.heli.isRemoved() || !r.heli.gliding() || r.ticks > 200) {
				r.heli.discard();
				HELIS.remove(r.heli.getUUID());
				return true;
			}
			return false;
		});
		if (RIDES.isEmpty()) return;
		final MinecraftServer server = event.getServer();
		// Iterate a copy, because leave() and the AWAY branch remove entries from RIDES during the
		// loop.
		for (final Ride r : List.copyOf(RIDES.values())) {
			final ServerPlayer p = server.getPlayerList().getPlayer(r.player);
			// A heli removed by anything else ends the ride quietly, with no message and no
			// teleport.
			if (r.heli.isRemoved()) { RIDES.remove(r.player); HELIS.remove(r.heli.getUUID()); continue; }
			// AWAY rides are handled before the liveness check below, so a player who is offline
			// or dead here is not sent through leave(); the heli is discarded directly instead.
			if (r.phase == Phase.AWAY) {
				// After the hand-off, wait while the player is still aboard (up to 120 ticks),
				// then send any remaining rider back to the pickup spot and remove the heli.
				r.ticks++;
				// The wait ends on the first of three cases: the player is gone, they are off this
				// heli, or more than 120 ticks have passed since the hand-off.
				if (p == null || p.getVehicle() != r.heli || r.ticks > 120) {
					RIDES.remove(r.player);
					HELIS.remove(r.heli.getUUID());
					// Only a player still aboard after the wait is sent back to the stored pickup
					// spot, with fall distance reset so the drop does no damage.
					if (p != null && p.getVehicle() == r.heli) {
						release(p);
						final Vec3 back = InitiativeData.pickup(server, p.getUUID());
						if (back != null) p.teleportTo(back.x, back.y, back.z);
						p.resetFallDistance();
					}
					r.heli.ejectPassengers();
					r.heli.discard();
				}
				continue;
			}
			// A player who is offline, dead or in another dimension during DESCEND, WAIT or CLIMB
			// drops the ride rather than stalling it.
			if (p == null || !p.isAlive() || p.level() != r.heli.level()) { leave(r); continue; }
			tick(p, r);
		}
	}

	private static void tick(final ServerPlayer p, final Ride r) {
		r.ticks++;
		// Rotor thump every 6 ticks.
		if (r.ticks % 6 == 0) {
			p.serverLevel().playSound(null, r.heli.getX(), r.heli.getY() + 2.0, r.heli.getZ(),
					SoundEvents.PHANTOM_FLAP, SoundSource.NEUTRAL, 1.6f, 0.45f + p.getRandom().nextFloat() * 0.05f);
		}
		switch (r.phase) {
			case DESCEND -> {
				// Too far from it while it's still coming down and the call is gone.
				if (p.distanceToSqr(r.heli.getX(), p.getY(), r.heli.getZ()) > (double) ABORT_RANGE * ABORT_RANGE) {
					p.displayClientMessage(Component.translatable("message.melmelix.initiative.ride_gone")
							.withStyle(ChatFormatting.GRAY), true);
					leave(r);
					return;
				}
				// Downwash dust on the descent.
				if (r.ticks % 4 == 0) p.serverLevel().sendParticles(ParticleTypes.CLOUD,
						r.heli.getX(), r.heli.getY() - 0.5, r.heli.getZ(), 2, 0.8, 0.1, 0.8, 0.02);
				if (!r.heli.gliding()) {
					// With no pad there is no WAIT phase; the player is seated the moment the
					// glide ends, and a sneak-dismount is cancelled from then on.
					if (r.hover) { seat(p, r); break; } // hovering: take them up at once
					r.phase = Phase.WAIT;
					r.ticks = 0;
					p.serverLevel().sendParticles(ParticleTypes.POOF,
							r.heli.getX(), r.heli.getY() + 0.1, r.heli.getZ(), 30, 2.0, 0.1, 2.0, 0.06);
				}
			}
			case WAIT -> {
				final double d = p.distanceToSqr(r.heli);
				if (!r.told) {
					r.told = true;
					p.displayClientMessage(Component.translatable("message.melmelix.initiative.board")
							.withStyle(ChatFormatting.AQUA), true);
				}
				// Squared distances avoid a square root: 64 squared is 4096 and 24 squared is 576.
				if (d > (double) ABORT_RANGE * ABORT_RANGE) {
					p.displayClientMessage(Component.translatable("message.melmelix.initiative.ride_gone")
							.withStyle(ChatFormatting.GRAY), true);
					leave(r);
				} else if (r.ticks >= WAIT_TICKS && d < (double) AUTO_SEAT_RANGE * AUTO_SEAT_RANGE
						&& !Cutscenes.isHeld(p)) {
					// After waiting long enough, a player close to the pad is taken aboard.
					seat(p, r);
				}
			}
			case CLIMB -> {
				// Keep the player in the cutscene hold during the climb.
				Cutscenes.hold(p, 10);
				// Put them back aboard if they got off.
				if (p.getVehicle() != r.heli) {
					r.heli.setBoardable(true);
					p.startRiding(r.heli, true);
					r.heli.setBoardable(false);
				}
				// FADE_LEAD ticks before the climb ends, hand off to the deck arrival.
				if (r.ticks >= CLIMB_TICKS - FADE_LEAD) {
					r.phase = Phase.AWAY;
					r.ticks = 0;
					HubArrival.toDeck(List.of(p));
				}
			}
			default -> {
			}
		}
	}

	public static void release(final ServerPlayer p) {
		if (p.isPassenger()) {
			RELEASING.add(p.getUUID());
			try { p.stopRiding(); } finally { RELEASING.remove(p.getUUID()); }
		}
	}

	// ---- landing spot ----------------------------------------------------

	private static final int SCAN_RINGS = 20;
	private static final int ANY_RINGS = 20;
	private static final double MIN_DIST = 6.0, MAX_DIST = 11.0;
	private static final double ARC = Math.PI / 3, FULL = Math.PI;

	/** Column is inside the world border, loaded and entity-ticking. */
	private static boolean spawnableColumn(final ServerLevel level, final int x, final int z, final int playerY) {
		final BlockPos column = new BlockPos(x, playerY, z);
		return level.getWorldBorder().isWithinBounds(column) && level.hasChunkAt(column)
				&& level.isPositionEntityTicking(column);
	}

	/**
	 * The best clear pad near where the caller stands, biased to their facing —
	 * {@code null} (hover fallback) when none is found.
	 */
	private static Vec3 findPad(final ServerLevel level, final ServerPlayer p) {
		final Vec3 look = p.getLookAngle();
		final double base = Math.atan2(look.z, look.x);
		final RandomSource rnd = level.getRandom();
		// Two scans: a cone toward where the caller is looking, then anywhere around them.
		for (int attempt = 0; attempt < SCAN_RINGS + ANY_RINGS; attempt++) {
			// The first 20 tries stay within ±60° of the look direction; the next 20 cover ±180°,
			// which is every direction.
			final double spread = attempt < SCAN_RINGS ? ARC : FULL;
			final double ang = base + (rnd.nextDouble() * 2 - 1) * spread;
			// The distance is uniform in 6 to 11 blocks, so the pad is never under the player's
			// feet.
			final double dist = MIN_DIST + rnd.nextDouble() * (MAX_DIST - MIN_DIST);
			final int x = Mth.floor(p.getX() + Math.cos(ang) * dist);
			final int z = Mth.floor(p.getZ() + Math.sin(ang) * dist);
			// Only the first clear column found is used; this is random sampling, not a search for
			// the nearest spot.
			final BlockPos feet = padAt(level, x, z, p.getBlockY());
			if (feet != null) return Vec3.atBottomCenterOf(feet);
		}
		return null;
	}

	/** The pad feet-position at this column, or {@code null} when it isn't a clear landing spot. */
	private static BlockPos padAt(final ServerLevel level, final int x, final int z, final int playerY) {
		if (!spawnableColumn(level, x, z, playerY)) return null;
		final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		// Near the player's altitude, and below the build limit.
		if (Math.abs(y - playerY) > 4 || y + 4 >= level.getMaxBuildHeight()) return null;
		// All nine columns of the 3×3 around the spot must be within one block of its height.
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				final int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
				if (Math.abs(h - y) > 1) return null; // a slope or pocket, not flat ground
			}
		// Land on dry, solid ground under open sky.
		final BlockPos feet = new BlockPos(x, y, z);
		final BlockPos below = feet.below();
		// Fluid or a block with no collision underneath, such as water or tall grass, cannot hold
		// the heli.
		if (!level.getBlockState(below).getFluidState().isEmpty()) return null;
		if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return null;
		if (!level.canSeeSky(feet)) return null; // a roof is on top of it -> not a landing spot
		// The spot itself must be empty.
		if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) return null;
		return feet;
	}

	/** A point just above the caller and the ground beneath them, for the hover fallback. */
	private static Vec3 hoverPoint(final ServerLevel level, final ServerPlayer p) {
		final int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getBlockX(), p.getBlockZ());
		// At least 4 above the player and 2 above the topmost blocking surface.
		final double y = Math.max(p.getY() + 4.0, top + 2.0);
		return new Vec3(p.getX(), y, p.getZ());
	}

	// ---- cleanup hooks ----------------------------------------------------

	@SubscribeEvent
	public static void onMount(final EntityMountEvent event) {
		// While climbing or away, a sneak-dismount from the ride is cancelled;
		// dismounts we trigger ourselves are let through.
		if (event.isDismounting() && event.getEntityBeingMounted() instanceof SetVehicleEntity heli
				&& event.getEntityMounting() instanceof ServerPlayer p
				&& !RELEASING.contains(p.getUUID()) && p.isAlive() && !heli.isRemoved()) {
			final Ride r = RIDES.get(p.getUUID());
			// Only a sneak-dismount is cancelled; other dismounts, such as from death or removal,
			// go through.
			if (r != null && r.heli == heli && (r.phase == Phase.CLIMB || r.phase == Phase.AWAY) && p.isShiftKeyDown()) {
				event.setCanceled(true);
			}
		}
	}

	@SubscribeEvent
	public static void onJoin(final EntityJoinLevelEvent event) {
		// A pickup heli only exists through a ride; a tagged one that joins any
		// other way (e.g. loaded from a save) is refused.
		if (!event.getLevel().isClientSide()
				&& event.getEntity() instanceof SetVehicleEntity heli
				&& heli.getTags().contains(TAG) && !HELIS.contains(heli.getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		final Ride r = RIDES.get(p.getUUID());
		if (r == null) return;
		// A player already seated counts as aloft even if the phase has not yet moved to CLIMB.
		final boolean aloft = r.phase == Phase.CLIMB || r.phase == Phase.AWAY
				|| p.getVehicle() == r.heli;
		// leave() runs first and unloads all riders, so the release below only matters if the
		// player is somehow still riding.
		leave(r);
		// A player who was aloft is put back at the pickup spot.
		final Vec3 back = InitiativeData.pickup(p.server, p.getUUID());
		// The heli-level check keeps the teleport from moving a player across dimensions.
		if (aloft && back != null && p.level() == r.heli.level()) {
			release(p);
			p.teleportTo(back.x, back.y, back.z);
			p.resetFallDistance(); // no fall damage after the dismount
		}
	}

	@SubscribeEvent
	public static void onStopped(final ServerStoppedEvent event) {
		// Rides do not outlive the server.
		RIDES.clear();
		HELIS.clear();
		RELEASING.clear();
		LEAVING.clear();
	}
}
