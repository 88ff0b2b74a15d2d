package com.melmelix.serum.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.panther.Panther;
import com.melmelix.power.BeamDuels;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.melmelix.vibranium.VibraniumShields;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The server side of the soldier movement kit: the per-player state machine
 * and every effect of a move. Moves arrive from the client as
 * {@link MovePayload}s and are re-checked here:
 *
 *   - DOUBLE JUMP — airborne, one use per airtime, resets on landing.
 *   - DODGE BACKFLIP — opens a brief invulnerability window: every evadable
 *     hit during it is cancelled server-side ({@link LivingIncomingDamageEvent}).
 *     From the air, one per airtime.
 *   - DODGE ROLLS (forward / left / right) — the same short window; the
 *     forward roll is refused while blocking with a shield.
 *
 * Holding the vibranium shield up in the air doubles as a safe landing: the
 * shield clangs down, nearby entities are pushed away and a landing roll
 * follows. Holding shift on a hard landing plays a landing roll instead.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoldierMoves {
	/** Extra double-jump height. */
	public static final double JUMP_BONUS = 0.2;
	/** The double jump's upward share of the vanilla jump impulse. */
	public static final double DOUBLE_JUMP_SHARE = 1.2;
	/** Horizontal carry of the double jump. */
	public static final double DOUBLE_JUMP_CARRY = 1.8;
	public static final double DOUBLE_JUMP_MAX = 0.9;

	private SoldierMoves() {
	}

	/**
	 * Per-player move bookkeeping. The defaults of -100 put the last move and the ride end far
	 * enough in the past that the first move is never blocked by MOVE_GAP.
	 */
	private static final class State {
		boolean airJump;
		boolean airFlip;
		long dodgeUntil = -1L;
		long lastMove = -100L;
		long rideEnd = -100L;
		/** Pending landing roll (tick), and who gets it. */
		long rollAt = -1L;
		boolean riding;
		boolean rollOthers;
	}

	/**
	 * A plain HashMap. It is filled from player ticks and from payload work that enqueueWork runs
	 * on the server thread. It is emptied at logout, or once the tick handler finds nothing left
	 * to track.
	 */
	private static final Map<UUID, State> STATE = new HashMap<>();

	private static State state(Player p) {
		return STATE.computeIfAbsent(p.getUUID(), k -> new State());
	}

	/**
	 * The one validity check every move funnels through. Usable on both sides,
	 * so the client can withhold moves the server would refuse.
	 */
	public static boolean able(Player p) {
		return p != null
			&& p.isAlive()
			&& !p.isSpectator()
			&& mover(p)
			&& !p.isPassenger()
			&& !p.getAbilities().flying
			&& !p.isFallFlying()
			&& !p.isSleeping()
			&& !locked(p);
	}

	/** Whether the player wears the kit that grants these moves: serum or panther. */
	public static boolean mover(Player p) {
		return CoreSlot.serumWorn(p) || Panther.worn(p);
	}

	/** Client-side lockout check; on the server {@link #locked} asks BeamDuels and Cutscenes instead. */
	public static Predicate<Player> clientLocked = p -> false;

	/** Duration passed to the shield-ride animation while riding. */
	public static final int RIDE_TICKS = 400;

	/**
	 * Movement lockout in one place. Server: the beam-duel lockout, or the
	 * player is in a boss cutscene. Client: {@link #clientLocked}.
	 */
	public static boolean locked(Player p) {
		if (p == null) return false;
		if (p.level().isClientSide) return clientLocked.test(p);
		return BeamDuels.lockedOut(p)
			|| p instanceof ServerPlayer sp && Cutscenes.inScene(sp);
	}

	/** True while the dodge invulnerability window is open. */
	public static boolean dodging(Player p) {
		State s = STATE.get(p.getUUID());
		// The window is inclusive: a dodge opened at tick T for 8 ticks still cancels hits at T +
		// 8.
		return s != null && p.level().getGameTime() <= s.dodgeUntil;
	}

	/** Open (or extend) the invulnerability window without moving. */
	public static void dodge(Player p, int ticks) {
		State s = state(p);
		// Takes the later of the two end times, so a shorter dodge never shortens a window that is
		// already open.
		s.dodgeUntil = Math.max(s.dodgeUntil, p.level().getGameTime() + ticks);
	}

	public static final int DOUBLE_JUMP = 0;

	public static final int BACKFLIP = 1;
	public static final int ROLL_FORWARD = 2;
	public static final int ROLL_LEFT = 3;
	public static final int ROLL_RIGHT = 4;

	/** Ticks of invulnerability per dodge. */
	public static final int FLIP_DODGE = 8;
	public static final int ROLL_DODGE = 5;

	/** Animation durations for the dodges. */
	public static final int FLIP_TICKS = 14;
	public static final int ROLL_TICKS = 14;

	/** Animation duration for the double jump. */
	public static final int DOUBLE_JUMP_TICKS = 10;

	/** Button spam floor: a move arriving inside this many ticks of the last is dropped, double jumps are not. */
	public static final int MOVE_GAP = 6;
	/** Fall distance a shift landing roll absorbs completely. */
	public static final double ROLL_SAFE = 12.0;
	/** Fall distance a shield landing absorbs completely. */
	public static final double SHIELD_SAFE = 40.0;
	public static final float BASE_FALL_CUT = 0.3f;

	// =========================================================================
	// Shield landing
	// =========================================================================

	/** Animation tail after the shield landing. */
	public static final int SHIELD_LAND_TAIL = 15;

	/** Whether the player holds up an unbroken vibranium shield. */
	public static boolean shieldUp(Player p) {
		return p.isUsingItem()
			&& VibraniumShieldItem.is(p.getUseItem())
			&& !VibraniumShieldItem.broken(p.getUseItem());
	}

	/** Vanilla blocking: using any {@link ShieldItem}. */
	public static boolean blocking(Player p) {
		return p.isUsingItem() && p.getUseItem().getItem() instanceof ShieldItem;
	}

	// =========================================================================
	// Server simulation
	// =========================================================================

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		State s = STATE.get(p.getUUID());
		if (s == null) {
			// Returns before creating any entry, so STATE only holds players who wear the kit or
			// still have state that was created by a move.
			if (!mover(p)) return; // players without the kit cost nothing
			s = state(p);
		}
		// one airtime = one double jump and one air flip
		if (p.onGround() || p.isInWater() || p.onClimbable()) {
			s.airJump = false;
			s.airFlip = false;
		}
		long now = p.level().getGameTime();
		// shield held up in the air over a harmful drop: show the ride pose to others
		boolean ride = CoreSlot.serumWorn(p) && !p.onGround() && shieldUp(p)
			&& !p.isInWater() && p.fallDistance > 0.5f
			&& p.fallDistance + Math.max(0.0, dropBelow(p)) > p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
		if (ride && !s.riding) {
			s.riding = true;
			SoldierAnims.playOthers(p, SoldierMove.SHIELD_LAND, RIDE_TICKS);
		} else if (!ride && s.riding && !p.onGround()) {
			s.riding = false;
			SoldierAnims.playOthers(p, SoldierMove.SHIELD_LAND, -1);
		} else if (s.riding && p.onGround()) {
			// landed while riding
			s.riding = false;
			SoldierAnims.playOthers(p, SoldierMove.SHIELD_LAND, -2);
		}
		// pending landing roll is due
		if (s.rollAt > 0 && now >= s.rollAt) {
			s.rollAt = -1;
			if (p.isAlive()) SoldierAnims.playLandRoll(p, !s.rollOthers);
			s.rollOthers = false;
		}
		// forget the bookkeeping once nothing is driving it any more
		if (!mover(p) && now > s.dodgeUntil && s.rollAt < 0) STATE.remove(p.getUUID());
	}

	/**
	 * The dodge window: while it is open, every evadable hit is cancelled
	 * with a puff of cloud and a whoosh.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Skips events another handler has already cancelled. Running at HIGH priority lets the
		// dodge cancel a hit before normal-priority listeners see it.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
		if (!dodging(p)) return;
		if (!evadable(event.getSource())) return;
		event.setCanceled(true);
		ServerLevel level = p.serverLevel();
		level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.9, p.getZ(), 4, 0.3, 0.4, 0.3, 0.02);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
			SoundSource.PLAYERS, 0.7f, 1.5f);
	}

	/**
	 * What the dodge window swallows. Sources that bypass invulnerability,
	 * falls, drowning, starving, suffocation, cramming and flying into walls
	 * always land; otherwise only hits with a source entity or a beam count.
	 */
	public static boolean evadable(DamageSource src) {
		if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
			|| src.is(DamageTypeTags.IS_FALL)
			|| src.is(DamageTypeTags.IS_DROWNING)
			|| src.is(DamageTypes.STARVE)
			|| src.is(DamageTypes.IN_WALL)
			|| src.is(DamageTypes.CRAMMING)
			|| src.is(DamageTypes.FLY_INTO_WALL)) {
			return false;
		}
		// Only hits that come from an entity or a beam can be dodged. Environmental damage such as
		// fire or lava still lands.
		return src.getEntity() != null || src.getDirectEntity() != null
			|| ShieldDefence.beam(src);
	}

	/**
	 * Fall curve: landings within the safe fall distance cost nothing. Beyond
	 * it, a raised shield makes a shield landing that absorbs up to
	 * {@link #SHIELD_SAFE} and quarters the rest; holding shift plays a
	 * landing roll that absorbs up to {@link #ROLL_SAFE} and halves the rest.
	 */
	@SubscribeEvent
	public static void onFall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		if (event.isCanceled()) return;
		// a shield slam landing takes over the whole fall
		if (ShieldSlam.landed(p, event.getDistance())) {
			event.setCanceled(true);
			return;
		}
		if (!mover(p)) return; // players without the kit take vanilla falls
		float dist = event.getDistance();
		double safe = p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
		if (dist <= safe) return;
		if (shieldUp(p)) {
			shieldLanding(p, dist);
			// Worked example with a safe distance of 3: a 40-block fall takes no damage, and a
			// 60-block fall becomes 3 + 20 * 0.25 = 8. Only the part past SHIELD_SAFE still
			// counts, cut to a quarter.
			event.setDistance(dist <= SHIELD_SAFE ? 0 : (float) (safe + (dist - SHIELD_SAFE) * 0.25));
		} else if (p.isShiftKeyDown()) {
			SoldierAnims.playLandRoll(p, true);
				p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
				SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8f, 0.7f);
			dust(p.serverLevel(), p, 6);
			// Worked example with a safe distance of 3: a 12-block fall takes no damage, and a
			// 20-block fall becomes 3 + 8 * 0.5 = 7. The safe distance is added back so that the
			// reduced remainder still lies above the vanilla threshold.
			event.setDistance(dist <= ROLL_SAFE ? 0 : (float) (safe + (dist - ROLL_SAFE) * 0.5));
		}
	}

	/**
	 * Vibranium landing: the shield clangs down, everyone close by is knocked
	 * away radially (reach and push grow with the drop), the ride pose ends
	 * and a landing roll is scheduled.
	 */
	private static void shieldLanding(ServerPlayer p, float dist) {
		ServerLevel level = p.serverLevel();
		level.playSound(null, p.getX(), p.getY(), p.getZ(),
			VibraniumShields.CLANG.get(), SoundSource.PLAYERS, 1.0f, 0.75f);
		level.playSound(null, p.getX(), p.getY(), p.getZ(),
			SoundEvents.GENERIC_SMALL_FALL, SoundSource.PLAYERS, 0.9f, 0.6f);
		dust(level, p, 18);
		// Both values grow with the drop and are capped. At 40 blocks the reach is 2.5 + 2.0 = 4.5
		// and the push is 0.5 + 0.8 = 1.3. Nothing grows further beyond those heights.
		double reach = 2.5 + Math.min(2.0, dist / 20.0);
		double push = 0.5 + Math.min(0.8, dist / 40.0);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
			p.getBoundingBox().inflate(reach, 1.0, reach),
			o -> o != p && o.isAlive() && !o.isSpectator())) {
			if (PowerBlast.spared(e, p)) continue;
			Vec3 d = e.position().subtract(p.position()).multiply(1, 0, 1);
			// If the entity stands almost exactly on the player's axis there is no direction to
			// use, so it gets pushed along +X instead of normalizing a near-zero vector.
			d = d.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : d.normalize();
			e.knockback(push, -d.x, -d.z); // vanilla's convention: push opposite dx,dz
			// Sets hurtMarked so the server sends the new velocity to the client this tick.
			e.hurtMarked = true;
		}
		// the ride ends now; the roll follows after a short delay
		State s = state(p);
		s.rideEnd = -100L;
		s.riding = false;
		SoldierAnims.playOthers(p, SoldierMove.SHIELD_LAND, -2);
		s.rollAt = level.getGameTime() + SHIELD_ROLL_DELAY;
		s.rollOthers = true;
	}

	/**
	 * Ticks until touchdown, by stepping vanilla gravity (0.08) and drag
	 * (0.98) against the surface below. 40 when no ground is in range; the
	 * simulation stops after 200 steps.
	 */
	public static int ticksToGround(Player p) {
		double drop = dropBelow(p);
		if (drop < 0) return 40;
		double v = p.getDeltaMovement().y;
		double fallen = 0;
		int t = 0;
		while (fallen < drop && t < 200) {
			// v stays negative while falling, so subtracting it adds to the distance fallen. If
			// the player is still rising, the first steps reduce fallen until gravity turns v
			// around.
			fallen -= v; // negative velocity = falling
			v = (v - 0.08) * 0.98;
			t++;
		}
		// Never returns 0, even when already on the surface, so callers always get at least one
		// tick.
		return Math.max(1, t);
	}

	/** Blocks of clear air under the feet before the first collision surface, or -1 if none within the scan. */
	public static double dropBelow(Player p) {
		Level level = p.level();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int i = 0; i <= GROUND_SCAN; i++) {
			at.set(p.getX(), p.getY() - i, p.getZ());
			VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
			if (!shape.isEmpty()) {
				double drop = p.getY() - (at.getY() + shape.max(Direction.Axis.Y));
				// A shape whose top lies above the feet is one the player is standing inside. It
				// is passed over so the scan keeps going down to the first real surface. The 0.01
				// tolerance lets a player resting exactly on top count as a drop of 0.
				if (drop >= -0.01) return Math.max(0, drop); // skip shapes we're already inside
			}
		}
		return -1;
	}

	public static final int GROUND_SCAN = 96;

	/** A ring of block dust and poof particles around the entity's feet; dirt when standing over air. */
	public static void dust(ServerLevel level, LivingEntity at, int count) {
		net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(
			at.getX(), at.getY() - 0.2, at.getZ());
		net.minecraft.world.level.block.state.BlockState ground = level.getBlockState(below);
		if (ground.isAir()) ground = net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
		net.minecraft.core.particles.BlockParticleOption particle =
			new net.minecraft.core.particles.BlockParticleOption(
				net.minecraft.core.particles.ParticleTypes.BLOCK, ground);
		for (int i = 0; i < count; i++) {
			double a = Math.PI * 2 * i / count;
			double dx = Math.cos(a), dz = Math.sin(a);
			level.sendParticles(particle, at.getX() + dx * 0.6, at.getY() + 0.1, at.getZ() + dz * 0.6,
				0, dx, 0.25, dz, 0.35);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
				at.getX() + dx * 0.8, at.getY() + 0.15, at.getZ() + dz * 0.8,
				0, dx * 0.15, 0.02, dz * 0.15, 1.0);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		STATE.remove(event.getEntity().getUUID());
	}

	// =========================================================================
	// Network plumbing (client intent → server execution)
	// =========================================================================

	/** Ticks from shield landing to the landing roll. */
	public static final int SHIELD_ROLL_DELAY = 6;

	public record MovePayload(int move) implements CustomPacketPayload {
		public static final Type<MovePayload> TYPE =
			new Type<>(MelmeLixMod.id("soldier_move"));
		public static final StreamCodec<RegistryFriendlyByteBuf, MovePayload> CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, MovePayload::move, MovePayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
	public static final class Net {
		private Net() {
		}

		@SubscribeEvent
		public static void register(RegisterPayloadHandlersEvent event) {
			// The registrar version string "soldiermoves1" has to match between client and server
			// for the channel to connect.
			event.registrar("soldiermoves1").playToServer(MovePayload.TYPE, MovePayload.CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					if (context.player() instanceof ServerPlayer p) handle(p, payload.move());
				}));
		}
	}

	/** Accept one move intent: legality is re-checked here, effects are played for everyone. */
	static void handle(ServerPlayer p, int move) {
		if (!able(p)) return;
		State s = state(p);
		long now = p.level().getGameTime();
		// the spam floor only drops dodges; double jumps always pass
		if (now - s.lastMove < MOVE_GAP && move != DOUBLE_JUMP) return;
		switch (move) {
			case DOUBLE_JUMP -> {
				// Refused on the ground, and allowed only once until the tick handler resets
				// airJump on landing, in water or on a ladder.
				if (p.onGround() || s.airJump) return;
				s.airJump = true;
				p.resetFallDistance();
				SoldierAnims.play(p, SoldierMove.DOUBLE_JUMP, DOUBLE_JUMP_TICKS);
				p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
					SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.35f, 1.6f);
			}
			case BACKFLIP -> {
				if (!p.onGround()) { // ground flips are free; from the air, one per airtime
					if (s.airFlip) return;
					s.airFlip = true;
					// Resetting the fall distance means an air flip or double jump also clears the
					// fall damage built up so far.
					p.resetFallDistance();
				}
				dodge(p, FLIP_DODGE);
				SoldierAnims.play(p, SoldierMove.BACKFLIP, FLIP_TICKS);
				p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
					SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.6f, 1.3f);
			}
			default -> {
				// Any unknown move id falls through to here and is dropped before it can change
				// state.
				if (!(move == ROLL_FORWARD || move == ROLL_LEFT || move == ROLL_RIGHT)) return;
				// no forward roll while blocking with a shield
				if (move == ROLL_FORWARD && blocking(p)) return;
				dodge(p, ROLL_DODGE);
				SoldierAnims.play(p,
					move == ROLL_FORWARD ? SoldierMove.ROLL_FORWARD
						: move == ROLL_LEFT ? SoldierMove.ROLL_LEFT : SoldierMove.ROLL_RIGHT,
					ROLL_TICKS);
				p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
					SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6f, 0.8f);
			}
		}
		s.lastMove = now;
	}

	/** Schedule a landing roll after {@code delay} ticks (at least one). */
	static void rollLater(ServerPlayer p, int delay) {
		State s = state(p);
		// A delay of 0 or less becomes 1, because rollAt at the current tick would otherwise be
		// handled at the same time as the scheduling call.
		s.rollAt = p.level().getGameTime() + Math.max(1, delay);
		s.rollOthers = false;
	}
}
