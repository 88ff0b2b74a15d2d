package com.melmelix.siege;

import com.melmelix.npc.Talker;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A scripted, invulnerable actor for the siege chapter. Kind, pose and
 * presence are synced entity data; on the server it walks to or looks at the
 * targets it is given. Visibility can be limited to one owner and to the
 * quest's filter, and every interaction goes to the quest.
 */
public class SiegeActorEntity extends PathfinderMob implements Talker {
	public static final int GENERAL = 0;
	public static final int ELDER = 1;
	public static final int SPIRIT = 2;
	public static final int WORKER = 3;
	public static final int MEDIC = 4;
	public static final int CIVILIAN = 5;
	public static final int GUARD = 6;
	public static final int FALLEN = 7;

	public static final int P_IDLE = 0;
	public static final int P_HALT = 1;
	public static final int P_WORK = 2;
	public static final int P_CROSSED = 3;
	public static final int P_TELL = 4;
	public static final int P_HEART = 5;
	public static final int P_POINT = 6;
	public static final int P_KNEEL = 7;
	public static final int P_OFFER = 8;
	public static final int P_FALLEN = 9;

	/**
	 * Indexed by kind; SPIRIT and FALLEN share one name.
	 */
	private static final String[] NAMES = {"general", "elder", "tchaka", "worker", "medic", "citizen", "guard", "tchaka"};

	private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(SiegeActorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> POSE_ID = SynchedEntityData.defineId(SiegeActorEntity.class, EntityDataSerializers.INT);
	// World tick the pose changed; pose age is measured from it.
	private static final EntityDataAccessor<Long> POSE_AT = SynchedEntityData.defineId(SiegeActorEntity.class, EntityDataSerializers.LONG);
	// 0-100: how present the spirit is.
	private static final EntityDataAccessor<Integer> PRESENCE = SynchedEntityData.defineId(SiegeActorEntity.class, EntityDataSerializers.INT);

	// Server-side targets read in tick(); not synced.
	private Vec3 look;
	private Vec3 walkTo;
	private double walkSpeed;

	/** The only player who sees the actor; null = everyone. */
	public UUID owner;
	public int filter;

	public SiegeActorEntity(EntityType<? extends SiegeActorEntity> type, Level level) {
		super(type, level);
		setPersistenceRequired();
		setInvulnerable(true);
	}

	public static AttributeSupplier.Builder attributes() {
		return PathfinderMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 40.0)
				.add(Attributes.MOVEMENT_SPEED, 0.3)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.FOLLOW_RANGE, 48.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(KIND, GENERAL);
		builder.define(POSE_ID, 0);
		builder.define(POSE_AT, 0L);
		builder.define(PRESENCE, 100);
	}

	public SiegeActorEntity kind(int kind) {
		entityData.set(KIND, kind);
		return this;
	}

	public int kind() {
		return entityData.get(KIND);
	}

	public int pose() {
		return entityData.get(POSE_ID);
	}

	/** Ticks since the pose began, plus the partial tick, for renderer curves. */
	public float poseAge(float partial) {
		return (level().getGameTime() - entityData.get(POSE_AT)) + partial;
	}

	public void pose(int pose) {
		// Setting the same pose again keeps its start time, so renderer curves are not restarted.
		if (pose() != pose || entityData.get(POSE_AT) == 0L) {
			entityData.set(POSE_ID, pose);
			entityData.set(POSE_AT, level().getGameTime());
		}
	}

	public int presence() {
		return entityData.get(PRESENCE);
	}

	public void presence(int value) {
		// Presence is clamped to 0-100: 150 stores 100, -5 stores 0.
		entityData.set(PRESENCE, Math.max(0, Math.min(100, value)));
	}

	/** Moves to {@code at} facing {@code yaw} and stops walking. */
	public void place(Vec3 at, float yaw) {
		moveTo(at.x, at.y, at.z, yaw, 0);
		yHeadRotO = yaw;
		yBodyRotO = yaw;
		yHeadRot = yaw;
		yBodyRot = yaw;
		walkTo = null;
		getNavigation().stop();
	}

	public void lookAt(Vec3 at) {
		look = at;
		// While walking, the body is not turned; the look target is still stored and used once the
		// walk ends.
		if (at != null && walkTo == null) {
			// Minecraft yaw 0 faces +z, hence the 90 degree offset from atan2's angle measured
			// from +x.
			float yaw = (float) (Math.toDegrees(Math.atan2(at.z - getZ(), at.x - getX())) - 90.0);
			setYRot(yaw);
			yHeadRot = yaw;
			yBodyRot = yaw;
		}
	}

	/** Walks to {@code to} at {@code speed} until close to it. */
	public void walk(Vec3 to, double speed) {
		walkTo = to;
		walkSpeed = speed;
	}

	public boolean walking() {
		return walkTo != null;
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) {
			// Particles around the spirit while it is present.
			if (kind() == SPIRIT && presence() > 10 && random.nextInt(3) == 0) {
				level().addParticle(ParticleTypes.END_ROD,
						getX() + (random.nextDouble() - 0.5), getY() + random.nextDouble() * 2.0,
						getZ() + (random.nextDouble() - 0.5), 0.0, 0.015, 0.0);
			}
			return;
		}
		if (walkTo != null) {
			// Squared distance under 1.2 means within about 1.1 blocks, which counts as arrived.
			if (position().distanceToSqr(walkTo) < 1.2) {
				walkTo = null;
				getNavigation().stop();
			} else if (tickCount % 10 == 0 || getNavigation().isDone()) {
				getNavigation().moveTo(walkTo.x, walkTo.y, walkTo.z, walkSpeed);
			}
		} else if (look != null) {
			getLookControl().setLookAt(look.x, look.y, look.z, 30.0F, 30.0F);
		}
	}

	/** Seen only by the owner (if any), and only while the quest filter allows it. */
	public boolean broadcastToPlayer(ServerPlayer player) {
		// Both rules must hold: an owned actor is hidden from everyone else, and the quest filter
		// can hide it from its owner too.
		return (owner == null || owner.equals(player.getUUID())) && SiegeQuest.sees(player, filter);
	}

	@Override
	protected Component getTypeName() {
		// Out-of-range kinds are clamped into the name table rather than failing.
		return Component.translatable("entity.melmelix.siege_actor." + NAMES[Math.max(0, Math.min(NAMES.length - 1, kind()))]);
	}

	@Override
	public Component speakerName() {
		return getTypeName();
	}

	@Override
	public void choose(ServerPlayer player, int option) {
		SiegeTalk.chose(player, this, option);
	}

	@Override
	public void skipDialogue(ServerPlayer player) {
		SiegeTalk.skipped(player, this);
	}

	/** Main-hand clicks go to the quest. */
	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
			SiegeQuest.interact(sp, this);
		}
		// Off-hand clicks are also reported as handled, so they do nothing else.
		return InteractionResult.sidedSuccess(level().isClientSide);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isInvulnerableTo(DamageSource source) {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	/**
	 * Empty push and knockback overrides keep scripted actors where the script put them.
	 */
	@Override
	protected void doPush(Entity entity) {
	}

	@Override
	public void push(double x, double y, double z) {
	}

	@Override
	public void knockback(double strength, double x, double z) {
	}

	/** Never despawns. */
	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}
}
