package com.melmelix.earth10005;

import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.item.CapeItem;
import com.melmelix.power.GiantMoonEntity;
import com.melmelix.power.MeteorEntity;
import com.melmelix.power.PurpleStormEntity;
import com.melmelix.power.UndeadArmy;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.ronan.CelestialMeteorEntity;
import com.melmelix.storm.MeteorHalfEntity;
import com.melmelix.storm.ThrownStormbreaker;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Doom, the boss of Earth-10005. He never moves from his spot and cannot be
 * hurt or removed by play: projectiles are blocked, summons dispelled,
 * destructive powers undone or shot down, melee answered, and a snap on his
 * world ends in his grip.
 */
public class DoomEntity extends PathfinderMob {

	// --- Pose ids, synced. 0 is the relaxed idle. ---
	public static final int IDLE = 0;
	public static final int BLOCK = 1;
	public static final int SMACK = 2;
	public static final int CATCH = 3;
	public static final int BLAST = 4;
	public static final int FALL = 5;
	public static final int KNEEL = 6;
	public static final int RISE = 7;
	public static final int SLAM = 8;
	public static final int COMMAND = 9;
	public static final int SEATED = 10;

	// --- Entrance timings, in ticks. ---
	public static final int FALL_TICKS = 44;
	public static final int KNEEL_TICKS = 34;
	public static final int RISE_TICKS = 16;

	public static final double SEATED_BACK = 0.44;

	private static final EntityDataAccessor<Integer> POSE_ID = SynchedEntityData.defineId(DoomEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> POSE_AT = SynchedEntityData.defineId(DoomEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> RING_AT = SynchedEntityData.defineId(DoomEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> SCENE = SynchedEntityData.defineId(DoomEntity.class, EntityDataSerializers.INT);

	/** Where he stands; he is put back here every tick. */
	private Vec3 home;
	/** Set only by vanish(); until then health loss and removal are refused. */
	private boolean mayGo;
	/** Game tick of the last absorb effect, so it is not repeated every tick. */
	private long lastAbsorb = -100L;
	/** Game tick and place of the last quench, so one impact is not shown twice. */
	private long lastQuench = -100L;
	private Vec3 lastQuenchAt = Vec3.ZERO;

	/** Length of the slam pose, the tick its fist lands, and the pause before the ring goes out. */
	public static final int SLAM_TICKS = 29;
	public static final int SLAM_HIT = 12;
	public static final int SLAM_BEAT = 3;
	public static final float SCALE = 1.16f;
	public static final float HEAD_SCALE = 0.9f;
	public static final float TUMBLE_PIVOT = 1.0439999f;

	/** Ticks the thrown axe is held, and the delay before the counter lands after it is dropped. */
	public static final int CATCH_TICKS = 50;
	public static final int BLAST_DELAY = 8;

	/** Reach around a Doom inside which time stays his. */
	public static final double TIME_REACH = 12.0;
	/** Reach around him inside which summoned mobs are dispelled. */
	public static final double SUMMON_REACH = 12.0;

	public static boolean isDoom(Entity e) {
		return e != null && CrowdControl.root(e) instanceof DoomEntity;
	}

	/** True if the entity is (part of) a Doom; shows the absorb effect on the server. */
	public static boolean absorbs(Entity e) {
		if (e != null && CrowdControl.root(e) instanceof DoomEntity d) {
			if (!d.level().isClientSide) d.absorbFx();
			return true;
		}
		return false;
	}

	/** True if time effects must leave this entity alone: a Conqueror, or anything near a Doom on his world. */
	public static boolean keepsTime(Entity e, boolean fx) {
		if (e instanceof ConquerorEntity) return true;
		if (e == null || !(Earth10005.isLevel(e.level()))) return false;
		DoomEntity d = (e instanceof DoomEntity self) ? self : null;
		if (d == null) {
			List<DoomEntity> found = e.level().getEntitiesOfClass(DoomEntity.class,
					e.getBoundingBox().inflate(TIME_REACH), LivingEntity::isAlive);
			if (found.isEmpty()) return false;
			d = found.get(0);
		}
		if (fx && !d.level().isClientSide) d.absorbFx();
		return true;
	}

	public DoomEntity(EntityType<? extends DoomEntity> type, Level level) {
		super(type, level);
		setNoAi(true);
		setPersistenceRequired();
		setItemSlot(EquipmentSlot.CHEST, CapeItem.dyed(ModItems.HOODED_CAPE.get(), CLOAK));
		setDropChance(EquipmentSlot.CHEST, 0.0F);
		setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.LATVERIAN_MASK.get()));
		setDropChance(EquipmentSlot.HEAD, 0.0F);
	}

	public static AttributeSupplier.Builder attributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 1000.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.SCALE, SCALE);
	}

	/** Cape dye colour. */
	public static final int CLOAK = 0x144A37;
	/** Doom green, the colour of all his dust. */
	public static final int GREEN = 0x5BE04A;

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(POSE_ID, IDLE);
		builder.define(POSE_AT, 0);
		builder.define(RING_AT, 0);
		builder.define(SCENE, 0);
	}

	// --- Seated ---

	private float seatYaw;

	public boolean seated() { return poseId() == SEATED; }

	/** Spawns a seated Doom fixed at the given spot, facing the given yaw. */
	public static DoomEntity enthrone(ServerLevel level, Vec3 at, float yaw) {
		DoomEntity doom = ModEntities.DOOM.get().create(level);
		if (doom == null) return null;
		doom.noPhysics = true;
		doom.setNoGravity(true);
		doom.moveTo(at.x, at.y, at.z, yaw, 0f);
		doom.setYHeadRot(yaw);
		doom.setYBodyRot(yaw);
		doom.yBodyRotO = yaw;
		doom.yHeadRotO = yaw;
		doom.home = at;
		doom.seatYaw = yaw;
		doom.entityData.set(POSE_ID, SEATED);
		doom.entityData.set(POSE_AT, (int) level.getGameTime());
		level.addFreshEntity(doom);
		return doom;
	}

	public void dismiss() { vanish(); }

	/** Holds the seated body exactly in place and facing. */
	private void tickSeated() {
		noPhysics = true;
		setNoGravity(true);
		// Any drift beyond 0.001 blocks is snapped back; the seated body also keeps yaw, body,
		// head and pitch, so nothing can turn it.
		if (position().distanceToSqr(home) > 1.0E-6) setPos(home.x, home.y, home.z);
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0f;
		clearFire();
		setYRot(seatYaw);
		yRotO = seatYaw;
		setYBodyRot(seatYaw);
		yBodyRotO = seatYaw;
		setYHeadRot(seatYaw);
		yHeadRotO = seatYaw;
		setXRot(0f);
	}

	public int poseId() { return entityData.get(POSE_ID); }
	/** Game tick the current pose began. */
	public int poseAt() { return entityData.get(POSE_AT); }

	void pose(int pose) {
		// A seated Doom keeps his pose.
		if (seated()) return;
		entityData.set(POSE_ID, pose);
		entityData.set(POSE_AT, (int) level().getGameTime());
	}

	/** Length of the scene started by the slam, in ticks. */
	public int sceneTicks() { return entityData.get(SCENE); }
	/**
	 * Ticks since the ring went out, plus the partial tick. Game time is cut to int, the same as
	 * how RING_AT is stored.
	 */
	public float ringAge(float partial) { return ((int) level().getGameTime() - entityData.get(RING_AT)) + partial; }

	public static final float COMMAND_RAISE = 44f;
	public static final float COMMAND_LOWER = 18f;

	/** Ticks since the current pose began. */
	public float poseAge(float partial) { return ((int) level().getGameTime() - poseAt()) + partial; }

	/** 0 open, 1 folded, smoothstepped between ticks. */
	public float folded(float partial) {
		float k = Mth.lerp(partial, foldedO, folded);
		// Smoothstep, 3k² - 2k³: a k of 0.5 stays 0.5, and k of 0.25 gives 0.156.
		return k * k * (3 - 2 * k);
	}

	private float folded;
	private float foldedO;
	private boolean foldSeen;

	public static final float FOLD_TICKS = 6f;

	private void tickFold() {
		double dx = getX() - xo, dz = getZ() - zo;
		// He folds only when idle and still. Moving less than 0.01 blocks a tick counts as still.
		float want = (poseId() == IDLE && dx * dx + dz * dz < 0.0001) ? 1f : 0f;
		// The first tick seen starts in place instead of easing in.
		if (!foldSeen) { foldSeen = true; folded = want; }
		foldedO = folded;
		folded = Mth.approach(folded, want, 1f / FOLD_TICKS);
	}

	@Override
	public void tick() {
		super.tick();
		// The fold is client-side only.
		if (level().isClientSide) { tickFold(); return; }
		if (home == null) home = position();
		if (seated()) { tickSeated(); return; }
		// While the entrance runs, he follows its path instead of being pinned home, and he is
		// kept at full health.
		if (entranceAt >= 0 && tickEntrance()) {
			clearFire();
			setHealth(getMaxHealth());
			return;
		}
		// He never leaves his spot.
		if (position().distanceToSqr(home) > 1.0E-4) setPos(home.x, home.y, home.z);
		setDeltaMovement(Vec3.ZERO);
		this.fallDistance = 0.0F;
		clearFire();
		if (getHealth() < getMaxHealth()) setHealth(getMaxHealth());
		// Only one Doom per area: the later one leaves.
		if (tickCount % 20 == 0 && dedupe()) return;
		Player near = level().getNearestPlayer(this, 40.0);
		// While catching or blasting he faces the thrower or target, and tracking the nearest
		// player would turn him away.
		if (near != null && poseId() != CATCH && poseId() != BLAST) face(near, 4f);
		// Short poses fall back to idle by themselves.
		int p = poseId();
		int age = (int) poseAge(0);
		// BLOCK and SMACK last 12 ticks and BLAST lasts 24. After that, he returns to idle.
		if ((p == BLOCK && age > 12) || (p == SMACK && age > 12) || (p == BLAST && age > 24)) pose(IDLE);
		// An axe no longer being held lets the catch go.
		if (caught != null && tickCount - lastSeized > 5) {
			caught = null;
			if (poseId() == CATCH) pose(IDLE);
		}
		// The delayed counter against the axe's thrower.
		if (blastAt >= 0 && tickCount >= blastAt) {
			blastAt = -1;
			ServerPlayer target = (thrower == null) ? null
					: ((net.minecraft.server.level.ServerLevel) level()).getServer()
							.getPlayerList().getPlayer(thrower);
			thrower = null;
			if (target != null && target.level() == level() && target.isAlive()) {
				Earth10005.humble(this, target, hand(false));
			}
		}
		tickGrip();
		guard();
	}

	/** Turns toward a thing by at most maxStep degrees per call; 0 or less turns at once. */
	void face(Entity e, float maxStep) {
		double dx = e.getX() - getX(), dz = e.getZ() - getZ();
		if (dx * dx + dz * dz < 1.0E-4) return;
		float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
		// 0 or less turns at once; the head turns at twice the body's step.
		float yaw = maxStep <= 0 ? want : Mth.approachDegrees(getYRot(), want, maxStep);
		setYRot(yaw);
		yRotO = yaw;
		setYBodyRot(yaw);
		setYHeadRot(Mth.approachDegrees(getYHeadRot(), want, maxStep <= 0 ? 360f : maxStep * 2f));
	}

	/** Two never share an area; the one with the lower id stays. */
	private boolean dedupe() {
		List<DoomEntity> others = level().getEntitiesOfClass(DoomEntity.class,
				getBoundingBox().inflate(48), d -> d != this && d.isAlive());
		// Both copies run this check, so exactly one of them, the higher id, leaves. This works
		// only while ids differ.
		for (DoomEntity d : others) if (d.getId() < getId()) { vanish(); return true; }
		return false;
	}

	/** Doom is never saved to disk. */
	@Override
	public boolean shouldBeSaved() { return false; }

	/** Forward tumble angle while falling, easing out over the fall. */
	public float tumble(float partial) {
		if (poseId() != FALL) return 0f;
		float k = Mth.clamp(poseAge(partial) / FALL_TICKS, 0f, 1f);
		// In total, three full turns: k = 0 gives 0 and k = 1 gives 6π.
		return Mth.TWO_PI * 3f * (1f - (1f - k) * (1f - k) * 0.35f - 0.65f * (1f - k));
	}

	/** Side roll while falling, dying out by the landing. */
	public float roll(float partial) {
		if (poseId() != FALL) return 0f;
		float k = Mth.clamp(poseAge(partial) / FALL_TICKS, 0f, 1f);
		// Two side rolls (4π over the fall), fading out as 1 - k², so none are left when he lands.
		return Mth.sin(k * Mth.PI * 4f) * 0.55f * (1f - k * k);
	}

	/** The only way he really leaves. */
	void vanish() { mayGo = true; discard(); }

	/** World position of one fist, in front of him at chest height. */
	Vec3 hand(boolean right) {
		float yaw = getYRot() * Mth.DEG_TO_RAD;
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		// Offsets follow his scale.
		float k = getScale();
		// His scale sets the fist offsets: 0.38 to the side, 0.75 forward, 1.42 up, all times
		// scale.
		Vec3 side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw)).scale((right ? -0.38 : 0.38) * k);
		return position().add(0, 1.42 * k, 0).add(fwd.scale(0.75 * k)).add(side);
	}

	Vec3 chest() { return position().add(0, getBbHeight() * 0.6, 0); }

	// --- Guard ---

	/** Blocks projectiles near him, dispels summons, and undoes destructive powers that reach him. */
	private void guard() {
		ServerLevel level = (ServerLevel) level();
		AABB near = getBoundingBox().inflate(2.6);
		for (Entity e : level.getEntities(this, getBoundingBox().inflate(8.0), Entity::isAlive)) {
			if (e instanceof Projectile p && e.getBoundingBox().intersects(near)) block(p);
		}
		if (tickCount % 5 == 0) {
			for (Mob m : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(SUMMON_REACH),
					other -> other != this && other.isAlive() && summon(other))) {
				unsummon(m);
			}
		}
		if (tickCount % 2 == 0) {
			for (Entity e : level.getEntities(this, getBoundingBox().inflate(64.0), Earth10005::destructive)) {
				if (e.getBoundingBox().inflate(reach(e)).intersects(getBoundingBox())) unmake(e);
			}
		}
	}

	/** Whether a mob is one to dispel: echoes, risen dead, and any mob without an owner. */
	static boolean summon(Mob m) {
		if (m instanceof DoomEntity || m.getTags().contains(BONES_TAG)) return false;
		if (BoundEchoes.isEcho(m) || UndeadArmy.isRisen(m)) return true;
		// Any mob with no owner counts, including wild mobs; only tamed ownables, other Dooms and
		// his own bones are spared.
		return !(m instanceof OwnableEntity pet && pet.getOwnerUUID() != null);
	}

	void unsummon(Mob m) {
		ServerLevel level = (ServerLevel) level();
		Vec3 c = m.getBoundingBox().getCenter();
		level.sendParticles(dust(2.0f), c.x, c.y, c.z, 30, m.getBbWidth() * 0.4 + 0.2, m.getBbHeight() * 0.4 + 0.2,
				m.getBbWidth() * 0.4 + 0.2, 0);
		stream(c, 1.5f);
		// Resetting the cooldown makes the absorb ring always show for a dispel, even right after
		// another one.
		lastAbsorb = -100L;
		absorbFx();
		if (BoundEchoes.isEcho(m)) {
			m.kill();
		} else if (UndeadArmy.isRisen(m)) {
			UUID owner = UndeadArmy.ownerOf(m);
			if (owner != null) UndeadArmy.dismiss(owner);
			if (m.isAlive()) m.discard();
		} else {
			m.discard();
		}
	}

	/** How far beyond its box a destructive power is caught. */
	private static double reach(Entity e) {
		if (e instanceof MeteorEntity || e instanceof CelestialMeteorEntity) return 22.0;
		if (e instanceof GiantMoonEntity) return 24.0;
		// Meteors and moons are big and fall fast, so they are caught from far off; storms are
		// only drawn in on contact.
		return e instanceof PurpleStormEntity ? 1.0 : 4.0;
	}

	/** Swats a shot out of the air; thrown Stormbreakers and items are left alone. */
	void block(Entity shot) {
		// A thrown Stormbreaker is caught through seize/hold instead of being blocked.
		if (shot instanceof ThrownStormbreaker || shot instanceof ItemEntity) return;
		ServerLevel level = (ServerLevel) level();
		face(shot, 0f);
		pose(BLOCK);
		Vec3 at = shot.position();
		level.sendParticles(dust(1.4f), at.x, at.y, at.z, 14, 0.15, 0.15, 0.15, 0);
		level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.1, 0.1, 0.1, 0.25);
		level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 4, 0.05, 0.05, 0.05, 0.02);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0f, 0.6f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.4f, 1.7f);
		shot.discard();
	}

	/** Storms are drawn in, meteors and moons shot down, anything else dissolved. */
	private void unmake(Entity e) {
		ServerLevel level = (ServerLevel) level();
		if (e instanceof PurpleStormEntity storm) {
			// A storm is not discarded here. It absorbs into him over many calls, and effects are
			// limited to every 4th call.
			storm.absorbInto(this);
			if (tickCount % 4 == 0) {
				stream(storm.getBoundingBox().getCenter(), 1.4f);
				absorbFx();
			}
			return;
		}
		if (e instanceof MeteorEntity || e instanceof CelestialMeteorEntity || e instanceof GiantMoonEntity) {
			shootDown(e);
			return;
		}
		Vec3 c = e.getBoundingBox().getCenter();
		level.sendParticles(dust(2.4f), c.x, c.y, c.z, 40, e.getBbWidth() * 0.3 + 0.4, e.getBbHeight() * 0.3 + 0.4,
				e.getBbWidth() * 0.3 + 0.4, 0);
		level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
		stream(c, 1.8f);
		lastAbsorb = -100L;
		absorbFx();
		level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0f, 0.5f);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.CONDUIT_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 0.6f);
		e.discard();
	}

	/** A beam from his left hand splits the body in two halves that drift apart. */
	private void shootDown(Entity e) {
		ServerLevel level = (ServerLevel) level();
		face(e, 0f);
		pose(BLAST);
		Vec3 from = hand(false);
		Vec3 c = e.getBoundingBox().getCenter();
		int style = 0;
		float size;
		Vec3 drift;
		if (e instanceof GiantMoonEntity moon) {
			size = moon.size();
			drift = new Vec3(0, -0.25, 0);
			style = 2;
		} else if (e instanceof CelestialMeteorEntity meteor) {
			size = meteor.size();
			drift = e.getDeltaMovement().scale(0.35);
			style = 1;
		} else {
			size = ((MeteorEntity) e).size();
			drift = e.getDeltaMovement().scale(0.35);
		}
		Vec3 d = c.subtract(from);
		// About 1.5 particles per block of beam, capped at 120. Max(1, n) avoids dividing by zero
		// when the hand is at the target.
		int n = (int) Math.min(120.0, d.length() * 1.5);
		for (int i = 0; i <= n; i++) {
			Vec3 at = from.add(d.scale((double) i / Math.max(1, n)));
			level.sendParticles(dust(1.6f), at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0);
			if (i % 5 == 0) level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0);
		}
		level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
		level.sendParticles(dust(3.0f), c.x, c.y, c.z, (int) Math.min(80.0f, 20.0f + size * 3.0f), size * 0.3,
				size * 0.3, size * 0.3, 0);
		level.playSound(null, from.x, from.y, from.z, SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.4f, 0.6f);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
				Math.min(4.0f, 1.0f + size * 0.1f), 0.7f);
		// The halves part sideways to the beam.
		Vec3 normal = d.cross(new Vec3(0, 1, 0));
		normal = normal.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : normal.normalize();
		// How fast the halves part: 0.3 plus 0.03 per unit of size, capped at 0.9. For example,
		// size 10 gives 0.6.
		double apart = 0.3 + Math.min(0.6, size * 0.03);
		for (int side = -1; side <= 1; side += 2) {
			MeteorHalfEntity.spawn(level, c.add(normal.scale(side * size * 0.26)),
					drift.add(normal.scale(side * apart)).add(0, 0.08, 0), size, style, side, normal);
		}
		e.discard();
	}

	/** A trail of green dust from a point into his chest, growing as it goes. */
	void stream(Vec3 from, float size) {
		ServerLevel level = (ServerLevel) level();
		Vec3 to = chest();
		Vec3 d = to.subtract(from);
		// About 2 particles per block, capped at 80; particles grow from half size at the start to
		// full size at his chest.
		int n = (int) Math.min(80.0, d.length() * 2.0);
		for (int i = 0; i <= n; i++) {
			Vec3 at = from.add(d.scale((double) i / Math.max(1, n)));
			level.sendParticles(dust(size * (0.5f + 0.5f * i / Math.max(1, n))), at.x, at.y, at.z, 1, 0.08, 0.08, 0.08,
					0);
		}
	}

	/** A live Doom whose box, grown by reach, contains the point; server side on his world only. */
	public static DoomEntity near(Level level, Vec3 at, double reach) {
		if (level == null || level.isClientSide || !Earth10005.isLevel(level)) return null;
		for (DoomEntity d : level.getEntitiesOfClass(DoomEntity.class,
				new AABB(at, at).inflate(reach + 2.0), LivingEntity::isAlive)) {
			if (d.getBoundingBox().inflate(reach).contains(at)) return d;
		}
		return null;
	}

	/** True if a Doom guards the point; he quenches whatever landed there. */
	public static boolean wards(Level level, Vec3 at, double reach) {
		DoomEntity d = near(level, at, reach);
		if (d == null) return false;
		d.quench(at);
		return true;
	}

	/** The nearest Doom standing in a flat strip along dir from a point. */
	public static DoomEntity inPath(Level level, Vec3 from, Vec3 dir, double length, double halfWidth) {
		if (level == null || level.isClientSide || !Earth10005.isLevel(level)) return null;
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		if (flat.lengthSqr() < 1.0E-6) return null;
		flat = flat.normalize();
		Vec3 end = from.add(flat.scale(length));
		DoomEntity best = null;
		double bestT = Double.MAX_VALUE;
		for (DoomEntity d : level.getEntitiesOfClass(DoomEntity.class,
				new AABB(from, end).inflate(halfWidth + 2.0, 16.0, halfWidth + 2.0), LivingEntity::isAlive)) {
			Vec3 rel = d.position().subtract(from);
			// Distance along the path and off to its side.
			double t = rel.x * flat.x + rel.z * flat.z;
			double side = Math.abs(rel.x * flat.z - rel.z * flat.x);
			if (t > 0 && t <= length + 2.0 && side <= halfWidth + 1.5 && Math.abs(rel.y) < 16.0 && t < bestT) {
				best = d;
				bestT = t;
			}
		}
		return best;
	}

	/** Shows an impact at the point dying out and flowing into him. */
	void quench(Vec3 at) {
		long now = level().getGameTime();
		// A repeat within 3 ticks and 2 blocks of the last one is skipped. now >= lastQuench makes
		// a clock that has gone backwards show the effect anyway.
		if (now - lastQuench < 3 && now >= lastQuench && at.distanceToSqr(lastQuenchAt) < 4.0) return;
		lastQuench = now;
		lastQuenchAt = at;
		ServerLevel level = (ServerLevel) level();
		BlockState ground = level.getBlockState(BlockPos.containing(at).below());
		// An impact over air still shows debris.
		if (ground.isAir()) ground = Blocks.COBBLESTONE.defaultBlockState();
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.4, at.z, 40, 0.8, 0.4,
				0.8, 0.15);
		level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5, at.z, 8, 0.6, 0.3, 0.6, 0.04);
		level.sendParticles(dust(2.2f), at.x, at.y + 0.8, at.z, 24, 0.7, 0.5, 0.7, 0);
		stream(at.add(0, 0.8, 0), 1.3f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.6f, 0.6f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.2f, 0.7f);
		absorbFx();
	}

	// --- Ground fronts ------------------------------------------------------

	private record Front(net.minecraft.server.level.ServerLevel level, Vec3 from, Vec3 to, int ticks, int[] age) {}

	/** Pending fronts of breaking ground, each walking from a start point to an end point. */
	private static final java.util.List<Front> FRONTS = new java.util.ArrayList<>();
	public static final String BONES_TAG = "melmelix.doom_bones";
	private int sceneLeft;

	/** Schedules a front of breaking ground running from one point to another over the given ticks. */
	public static void fizzle(net.minecraft.server.level.ServerLevel level, Vec3 from, Vec3 to, int ticks) {
		// A front's tick count is at least 1, so the progress division below is safe. The
		// one-element array is the age, a counter that changes inside an immutable record.
		FRONTS.add(new Front(level, from, to, Math.max(1, ticks), new int[1]));
	}

	/** Advances every front one tick; a front that arrives near a Doom is quenched by him. */
	static void tickFronts() {
		if (FRONTS.isEmpty()) return;
		FRONTS.removeIf(f -> {
			int a = ++f.age()[0];
			Vec3 at = f.from().add(f.to().subtract(f.from())
					.scale(Math.min(1.0, (double) a / f.ticks())));
			net.minecraft.server.level.ServerLevel level = f.level();
			net.minecraft.world.level.block.state.BlockState ground =
					level.getBlockState(net.minecraft.core.BlockPos.containing(at).below());
			if (!ground.isAir()) {
				level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
								net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
						at.x, at.y + 0.2, at.z, 12, 0.6, 0.15, 0.6, 0.1);
			}
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
					at.x, at.y + 0.3, at.z, 2, 0.4, 0.1, 0.4, 0.03);
			if (a % 4 == 0) level.playSound(null, at.x, at.y, at.z,
					net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 1.6f, 0.5f);
			if (a >= f.ticks()) {
				DoomEntity d = near(level, at, 6.0);
				// Reset the quench cooldown so the arrival always shows, even right after another
				// impact.
				if (d != null) { d.lastQuench = -100L; d.quench(at); }
				return true;
			}
			return false;
		});
	}

	static void clearFronts() { FRONTS.clear(); }

	/** A ring of enchant glyphs and green dust drawn into his chest, at most every 6 ticks. */
	void absorbFx() {
		long now = level().getGameTime();
		// Effects play at most every 6 ticks. A clock reset below lastAbsorb lets them play again.
		if (now - lastAbsorb < 6 && now >= lastAbsorb) return;
		lastAbsorb = now;
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		Vec3 c = chest();
		int n = 18;
		for (int i = 0; i < n; i++) {
			// The ring turns by 0.3 radians per game tick, and h puts the 18 glyphs on three
			// heights: -0.6, 0 and 0.6.
			double a = 2 * Math.PI * i / n + now * 0.3;
			double r = 1.8, h = ((i % 3) - 1) * 0.6;
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
					c.x, c.y, c.z, 0, Math.cos(a) * r, h, Math.sin(a) * r, 1.0);
			level.sendParticles(dust(1.1f), c.x + Math.cos(a) * r * 0.6, c.y + h * 0.6,
					c.z + Math.sin(a) * r * 0.6, 1, 0, 0, 0, 0);
		}
		level.sendParticles(dust(1.8f), c.x, c.y, c.z, 10, 0.25, 0.4, 0.25, 0);
		level.playSound(null, c.x, c.y, c.z,
				net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.55f);
	}

	static DustParticleOptions dust(float size) {
		final int g = GREEN;
		return new DustParticleOptions(new org.joml.Vector3f(
				((g >> 16) & 0xFF) / 255f, ((g >> 8) & 0xFF) / 255f, (g & 0xFF) / 255f), size);
	}

	// --- The axe catch --------------------------------------------------

	private UUID caught;
	private UUID thrower;
	private int catchTicks;
	private int lastSeized;
	private int blastAt = -1;

	/**
	 * A thrown Stormbreaker near a Doom on his world, or one he already holds,
	 * is caught by him. Returns true if he took it.
	 */
	public static boolean seize(ThrownStormbreaker axe, ServerPlayer thrower) {
		if (!(axe.level() instanceof net.minecraft.server.level.ServerLevel level)
				|| !(Earth10005.isLevel(level))) return false;
		List<DoomEntity> found = level.getEntitiesOfClass(DoomEntity.class,
				axe.getBoundingBox().inflate(2.2), LivingEntity::isAlive);
		if (found.isEmpty()) {
			// The Doom already holding this axe keeps it.
			for (DoomEntity d : level.getEntitiesOfClass(DoomEntity.class,
					axe.getBoundingBox().inflate(64.0), LivingEntity::isAlive)) {
				if (axe.getUUID().equals(d.caught)) { found = List.of(d); }
			}
		}
		if (found.isEmpty()) return false;
		return found.get(0).hold(axe, thrower);
	}

	/** Holds the axe in his right fist; after CATCH_TICKS he drops it and counters the thrower. One axe at a time: another is knocked down. */
	private boolean hold(ThrownStormbreaker axe, ServerPlayer thrower) {
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		// A second axe while one is held is knocked down, and this still counts as taken, so its
		// thrower gets it back as a drop.
		if (caught != null && !caught.equals(axe.getUUID())) {
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
					axe.getX(), axe.getY(), axe.getZ(), 20, 0.2, 0.2, 0.2, 0.3);
			axe.dropHere();
			return true;
		}
		Vec3 fist = hand(true);
		if (caught == null) {
			caught = axe.getUUID();
			this.thrower = thrower.getUUID();
			catchTicks = 0;
			face(thrower, 0f);
			pose(CATCH);
			// hand() depends on his yaw, and face() has just turned him, so the fist is worked out
			// again.
			fist = hand(true);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
					fist.x, fist.y, fist.z, 1, 0, 0, 0, 0);
			level.playSound(null, fist.x, fist.y, fist.z,
					net.minecraft.sounds.SoundEvents.ANVIL_LAND, net.minecraft.sounds.SoundSource.HOSTILE,
					1.2f, 0.5f);
			level.playSound(null, fist.x, fist.y, fist.z,
					net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(),
					net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.5f);
		}
		lastSeized = tickCount;
		catchTicks++;
		// The axe shakes in his fist, still pointing back at the thrower.
		Vec3 toward = thrower.getEyePosition().subtract(fist);
		Vec3 dir = (toward.lengthSqr() < 1.0E-4) ? Vec3.ZERO : toward.normalize();
		double jitter = 0.07;
		Vec3 at = fist.add(dir.scale(0.35)).add(
				(random.nextDouble() - 0.5) * jitter,
				(random.nextDouble() - 0.5) * jitter,
				(random.nextDouble() - 0.5) * jitter);
		axe.setPos(at.x, at.y, at.z);
		axe.setDeltaMovement(dir.scale(-0.05));
		Vec3 contact = fist.add(dir.scale(0.15));
		level.sendParticles(new DustParticleOptions(new Vector3f(0.35f, 0.62f, 1.0f), 1.6f),
				contact.x, contact.y, contact.z, 3, 0.08, 0.08, 0.08, 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
				contact.x, contact.y, contact.z, 5, 0.12, 0.12, 0.12, 0.35);
		if (catchTicks % 3 == 0) {
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
					contact.x, contact.y, contact.z, 2, 0.05, 0.05, 0.05, 0.08);
		}
		if (catchTicks % 6 == 0) {
			level.playSound(null, contact.x, contact.y, contact.z,
					net.minecraft.sounds.SoundEvents.GRINDSTONE_USE, net.minecraft.sounds.SoundSource.HOSTILE,
					0.7f, 0.6f + random.nextFloat() * 0.2f);
			level.playSound(null, contact.x, contact.y, contact.z,
					net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,
					net.minecraft.sounds.SoundSource.HOSTILE, 0.35f, 1.8f);
		}
		// Visual-only lightning at the fist every 20 ticks.
		if (catchTicks % 10 == 0) {
			net.minecraft.world.entity.LightningBolt bolt =
					net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
			if (bolt != null && catchTicks % 20 == 0) {
				bolt.moveTo(contact.x, contact.y - 0.5, contact.z);
				bolt.setVisualOnly(true);
				level.addFreshEntity(bolt);
			}
		}
		if (catchTicks >= CATCH_TICKS) {
			caught = null;
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
					contact.x, contact.y, contact.z, 30, 0.2, 0.2, 0.2, 0.4);
			level.playSound(null, contact.x, contact.y, contact.z,
					net.minecraft.sounds.SoundEvents.ANVIL_PLACE, net.minecraft.sounds.SoundSource.HOSTILE,
					1.0f, 0.6f);
			axe.setPos(fist.x, fist.y - 0.3, fist.z);
			axe.dropHere();
			pose(BLAST);
			// The axe drops now; the counter lands BLAST_DELAY ticks later.
			blastAt = tickCount + BLAST_DELAY;
		}
		return true;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (level().isClientSide || isRemoved()) return false;
		// /kill and the void are the one way out.
		if (source.is(DamageTypes.GENERIC_KILL)) { vanish(); return true; }
		if (seated()) return false;
		Entity direct = source.getDirectEntity();
		Entity cause = source.getEntity();
		if (direct instanceof ThrownStormbreaker axe) {
			// A thrown Stormbreaker that hits him is caught, not blocked.
			if (cause instanceof ServerPlayer p && axe.isAlive()) hold(axe, p);
			return false;
		}
		// A melee blow from close by is answered in kind.
		boolean blow = source.is(DamageTypes.PLAYER_ATTACK)
				|| source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
		// A hit counts as a melee blow only if the attacker struck with its own body and stands
		// within 8 blocks.
		if (blow && direct instanceof LivingEntity attacker && direct == cause && direct != this
				&& direct.distanceToSqr(this) < 64.0) {
			Earth10005.strike(this, attacker);
			return false;
		}
		// Any other thrown thing is blocked.
		if (direct != null && direct != cause && direct != this && direct.isAlive()
				&& !(direct instanceof LivingEntity)) {
			block(direct);
			return false;
		}
		// Everything else is absorbed.
		absorbFx();
		return false;
	}

	// --- He cannot be hurt, pushed or moved ---

	@Override
	public void setHealth(float health) { super.setHealth(mayGo ? health : getMaxHealth()); }

	@Override
	public void die(DamageSource source) {}

	@Override
	public void kill() { vanish(); }

	@Override
	public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) { return false; }

	/** Kills and discards are refused unless vanish() allowed them. */
	@Override
	public void remove(Entity.RemovalReason reason) {
		// Unloading and changing dimension still go through, so chunks can unload; only kill and
		// discard are refused.
		if (!level().isClientSide && !mayGo && (reason == Entity.RemovalReason.KILLED
				|| reason == Entity.RemovalReason.DISCARDED)) {
			absorbFx();
			return;
		}
		super.remove(reason);
	}

	@Override
	public boolean isPushable() { return false; }

	@Override
	public boolean isPushedByFluid() { return false; }

	@Override
	public void push(Entity entity) {}

	@Override
	public void push(double x, double y, double z) {}

	@Override
	public void knockback(double strength, double x, double z) {}

	@Override
	protected void doPush(Entity entity) {}

	@Override
	public boolean startRiding(Entity vehicle, boolean force) { return false; }

	@Override
	public boolean canChangeDimensions(Level from, Level to) { return false; }

	@Override
	public void thunderHit(net.minecraft.server.level.ServerLevel level,
						   net.minecraft.world.entity.LightningBolt bolt) {}

	@Override
	public boolean displayFireAnimation() { return false; }

	@Override
	public boolean removeWhenFarAway(double distance) { return false; }

	@Override
	public boolean requiresCustomPersistence() { return true; }

	@Override
	protected boolean shouldDropLoot() { return false; }

	@Override
	public boolean shouldShowName() { return false; }

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (home != null) {
			tag.putDouble("HomeX", home.x);
			tag.putDouble("HomeY", home.y);
			tag.putDouble("HomeZ", home.z);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A stored scale is reset to his own.
		net.minecraft.world.entity.ai.attributes.AttributeInstance size =
				getAttribute(Attributes.SCALE);
		// He always uses SCALE, whatever scale value was stored.
		if (size != null && size.getBaseValue() != SCALE) size.setBaseValue(SCALE);
		if (tag.contains("HomeX")) {
			home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
		}
	}

	// --- The snap ---

	/**
	 * Whether a gem ability is refused on his world. A player in a Doom's grip
	 * may use none; the snap abilities are always refused there, and the
	 * nearest free Doom grips the snapper.
	 */
	public static boolean forbids(ServerPlayer player, GemAbility ability) {
		boolean snap = ability == GemAbility.SNAP || ability == GemAbility.REVERSE_SNAP
				|| ability == GemAbility.RESET_UNIVERSE;
		// The snap abilities are decided before the snap flag is checked. A gripped player is
		// barred from every ability, and a Doom within 16 blocks must hold him.
		if (!(Earth10005.isLevel(player.level())) || player.isSpectator()) return false;
		for (DoomEntity d : player.serverLevel().getEntitiesOfClass(DoomEntity.class,
				player.getBoundingBox().inflate(16.0), LivingEntity::isAlive)) {
			if (player.getUUID().equals(d.gripped)) return true;
		}
		if (!snap) return false;
		DoomEntity doom = null;
		double best = Double.MAX_VALUE;
		for (DoomEntity d : player.serverLevel().getEntitiesOfClass(DoomEntity.class,
				player.getBoundingBox().inflate(256.0), LivingEntity::isAlive)) {
			if (d.distanceToSqr(player) < best) { best = d.distanceToSqr(player); doom = d; }
		}
		// With no Doom within 256 blocks, one still entering, or one gripping someone else, the
		// snap is refused and nothing else happens.
		if (doom == null || doom.entering() || (doom.gripped != null && !doom.gripped.equals(player.getUUID()))) {
			player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
					"message.melmelix.doom.snap_held")
							.withStyle(net.minecraft.ChatFormatting.DARK_GREEN), true);
			return true;
		}
		if (doom.gripped == null) doom.grip(player);
		return true;
	}

	/** The player in his grip. */
	private UUID gripped;
	/** The skeleton left where a gripped player was atomized. */
	private UUID bones;
	private int gripTicks;
	private int boneTicks;
	private static final int PULL = 8;
	private static final int ATOMIZE = 46;
	private static final int BONES = 30;
	/** Where the player stood when the grip began. */
	private Vec3 gripFrom = Vec3.ZERO;
	/** Where the skeleton is held. */
	private Vec3 bonesAt = Vec3.ZERO;
	/** The facing the gripped player is held at. */
	private float gripYaw, gripPitch;

	private void grip(ServerPlayer p) {
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		gripped = p.getUUID();
		gripTicks = 0;
		gripFrom = p.position();
		// The player is held facing him.
		double gx = getX() - p.getX(), gz = getZ() - p.getZ();
		// The yaw points from the player toward him, using the same atan2 - 90 rule as face().
		gripYaw = (float) (Mth.atan2(gz, gx) * Mth.RAD_TO_DEG) - 90f;
		gripPitch = 10f;
		caught = null;
		face(p, 0f);
		pose(CATCH);
		Vec3 fist = hand(true);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
				fist.x, fist.y, fist.z, 1, 0, 0, 0, 0);
		level.playSound(null, fist.x, fist.y, fist.z,
				net.minecraft.sounds.SoundEvents.EVOKER_CAST_SPELL, net.minecraft.sounds.SoundSource.HOSTILE,
				2.0f, 0.5f);
		level.playSound(null, p.getX(), p.getY(), p.getZ(),
				net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, net.minecraft.sounds.SoundSource.HOSTILE,
				1.2f, 0.5f);
		p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
				"message.melmelix.doom.snap").withStyle(net.minecraft.ChatFormatting.DARK_GREEN), true);
		if (p.isPassenger()) p.stopRiding();
	}

	/** Where the held player's feet go: chest at his right fist. */
	private Vec3 holdFeet(ServerPlayer p) {
		float yaw = getYRot() * Mth.DEG_TO_RAD;
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 chest = hand(true).add(fwd.scale(0.28)).add(0, 0.10, 0);
		// His feet are placed so that his chest, 62% of his height, sits just in front of the
		// fist.
		return chest.subtract(0, p.getBbHeight() * 0.62, 0);
	}

	/** Pulls the gripped player to his fist over PULL ticks, crumbles him over ATOMIZE more, then atomizes him. */
	private void tickGrip() {
		tickBones();
		if (gripped == null) return;
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(gripped);
		// A player who logs out, dies, changes world or becomes a spectator frees the grip.
		if (p == null || !p.isAlive() || p.level() != level || p.isSpectator()) {
			gripped = null;
			pose(IDLE);
			return;
		}
		gripTicks++;
		if (poseId() != CATCH) pose(CATCH);
		Vec3 feet = holdFeet(p);
		// Eased pull from where he stood to the fist.
		Vec3 at;
		if (gripTicks <= PULL) {
			double k = gripTicks / (double) PULL;
			// Ease-out over 8 ticks: at tick 4, k is 0.5 and he is 75% of the way there.
			at = gripFrom.lerp(feet, 1.0 - (1.0 - k) * (1.0 - k));
			stream(at.add(0, p.getBbHeight() * 0.6, 0), 1.3f);
		} else at = feet;
		float yaw = gripYaw;
		p.teleportTo(level, at.x, at.y, at.z, Set.of(), gripYaw, gripPitch);
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0;
		p.stopUsingItem();
		if (gripTicks == PULL) {
			Vec3 c = at.add(0, p.getBbHeight() * 0.6, 0);
			level.sendParticles(dust(2.2f), c.x, c.y, c.z, 20, 0.2, 0.2, 0.2, 0);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_KNOCKBACK,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.5f);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.6f, 0.5f);
		}
		if (gripTicks > PULL) {
			// The body crumbles faster as the time runs out.
			float k = (gripTicks - PULL) / (float) ATOMIZE;
			// Particles per tick go from 3 to 17 as k goes from 0 to 1 over the 46 ATOMIZE ticks.
			int n = 3 + (int) (k * 14);
			double w = p.getBbWidth() * 0.5, h = p.getBbHeight();
			for (int i = 0; i < n; i++) {
				double x = at.x + (random.nextDouble() - 0.5) * w * 2;
				double y = at.y + random.nextDouble() * h;
				double z = at.z + (random.nextDouble() - 0.5) * w * 2;
				level.sendParticles(random.nextInt(3) == 0
								? dust(1.0f)
								: new DustParticleOptions(
										new org.joml.Vector3f(0.55f, 0.55f, 0.5f), 1.0f),
						x, y, z, 1, 0, 0, 0, 0);
				if (i % 3 == 0) level.sendParticles(
						net.minecraft.core.particles.ParticleTypes.WHITE_ASH, x, y, z, 2, 0.1, 0.1, 0.1, 0.02);
			}
			if (gripTicks % 4 == 0) level.sendParticles(
					net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
					at.x, at.y + h * 0.5, at.z, 4, w, h * 0.35, w, 0.02);
			if (gripTicks % 6 == 0) {
				level.playSound(null, at.x, at.y, at.z,
						net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
						net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.6f + 0.6f * k);
				level.playSound(null, at.x, at.y, at.z,
						net.minecraft.sounds.SoundEvents.BEACON_AMBIENT,
						net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.5f + k);
			}
		}
		// The grip ends 54 ticks after it began: 8 to pull him in and 46 to crumble him.
		if (gripTicks >= PULL + ATOMIZE) atomize(p, at, yaw);
	}

	/** Ends the grip: the player is obliterated and a skeleton is left standing in his place. */
	private void atomize(ServerPlayer p, Vec3 at, float yaw) {
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		// The grip is cleared before obliterate(), so his death cannot reach tickGrip again for
		// the same player.
		gripped = null;
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
				new com.melmelix.network.AtomizePayload(p.getId()));
		Vec3 c = at.add(0, p.getBbHeight() * 0.5, 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
				c.x, c.y, c.z, 1, 0, 0, 0, 0);
		level.sendParticles(dust(2.6f), c.x, c.y, c.z, 50, 0.4, 0.8, 0.4, 0);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
				c.x, c.y, c.z, 60, 0.4, 0.8, 0.4, 0.05);
		level.playSound(null, c.x, c.y, c.z,
				net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
				net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 1.6f);
		level.playSound(null, c.x, c.y, c.z,
				net.minecraft.sounds.SoundEvents.SKELETON_AMBIENT,
				net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.6f);
		// A frozen, harmless skeleton marks the spot.
		net.minecraft.world.entity.monster.Skeleton s = net.minecraft.world.entity.EntityType.SKELETON.create(level);
		if (s != null) {
			// This is BONES_TAG written out; summon() relies on it to keep the skeleton from being
			// dispelled.
			s.addTag("melmelix.doom_bones");
			s.moveTo(at.x, at.y, at.z, yaw, 0);
			s.setYHeadRot(yaw);
			s.setYBodyRot(yaw);
			s.setNoAi(true);
			s.setNoGravity(true);
			s.setInvulnerable(true);
			s.setSilent(true);
			for (EquipmentSlot slot : EquipmentSlot.values()) s.setDropChance(slot, 0f);
			if (level.addFreshEntity(s)) { bones = s.getUUID(); bonesAt = at; boneTicks = 0; }
		}
		Earth10005.obliterate(this, p);
	}

	/** Holds the skeleton in place for BONES ticks, then shatters it. */
	private void tickBones() {
		if (bones == null) return;
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		Entity e = level.getEntity(bones);
		// A skeleton gone or unloaded ends the hold early.
		if (e == null || !e.isAlive()) { bones = null; return; }
		boneTicks++;
		e.setPos(bonesAt.x, bonesAt.y, bonesAt.z);
		e.setDeltaMovement(Vec3.ZERO);
		e.clearFire();
		if (boneTicks % 5 == 0) {
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
					bonesAt.x, bonesAt.y + 1.0, bonesAt.z, 6, 0.3, 0.6, 0.3, 0.01);
		}
		if (boneTicks >= BONES) {
			Vec3 c = bonesAt.add(0, 1.0, 0);
			level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
							net.minecraft.core.particles.ParticleTypes.BLOCK,
							net.minecraft.world.level.block.Blocks.BONE_BLOCK.defaultBlockState()),
					c.x, c.y, c.z, 70, 0.3, 0.7, 0.3, 0.15);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
					c.x, c.y, c.z, 50, 0.4, 0.8, 0.4, 0.05);
			level.sendParticles(new DustParticleOptions(
							new org.joml.Vector3f(0.9f, 0.9f, 0.85f), 1.4f),
					c.x, c.y, c.z, 30, 0.3, 0.7, 0.3, 0);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 0.7f);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.SKELETON_DEATH,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.6f);
			e.discard();
			bones = null;
			// The grip's CATCH pose is kept until the bones shatter.
			pose(IDLE);
		}
	}

	// --- Entrance: fall, kneel, slam, rise, command --------------------------

	private int entranceAt = -1;
	private Vec3 entranceFrom = Vec3.ZERO;
	private float landYaw;

	/**
	 * True from entrance() until the scene is over.
	 */
	public boolean entering() { return entranceAt >= 0; }

	/** Starts the entrance: he drops from the sky behind and beside his spot, landing toward the watcher. */
	void entrance(ServerPlayer watcher) {
		// An entrance already running, or a grip in progress, is never restarted or interrupted.
		if (entranceAt >= 0 || gripped != null) return;
		if (!(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
		if (home == null) home = position();
		Vec3 toWatcher = watcher.position().subtract(home)
				.multiply(1, 0, 1);
		// A watcher standing on the spot gives no direction, so +Z is used.
		toWatcher = (toWatcher.lengthSqr() < 1.0E-4)
				? new Vec3(0, 0, 1) : toWatcher.normalize();
		Vec3 side = new Vec3(-toWatcher.z, 0, toWatcher.x);
		// He starts 14 blocks behind his spot as seen from the watcher, 7 to the side and 38 up,
		// so the fall arcs into view.
		entranceFrom = home.add(toWatcher.scale(-14.0)).add(side.scale(7.0))
				.add(0, 38.0, 0);
		landYaw = (float) (Mth.atan2(toWatcher.z, toWatcher.x) * Mth.RAD_TO_DEG) - 90f;
		entranceAt = tickCount;
		caught = null;
		moveTo(entranceFrom.x, entranceFrom.y, entranceFrom.z, landYaw, 0);
		pose(FALL);
		level.playSound(null, entranceFrom.x, entranceFrom.y, entranceFrom.z,
				net.minecraft.sounds.SoundEvents.PHANTOM_SWOOP,
				net.minecraft.sounds.SoundSource.HOSTILE, 3.0f, 0.5f);
		level.playSound(null, watcher.getX(), watcher.getY(), watcher.getZ(),
				net.minecraft.sounds.SoundEvents.WITHER_SHOOT,
				net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 0.4f);
	}

	/** Runs one tick of the entrance; returns false once it has ended. */
	private boolean tickEntrance() {
		net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) level();
		int t = tickCount - entranceAt;
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0;
		if (t < FALL_TICKS) {
			// Sideways ease-out, quadratic drop.
			float k = (t + 1) / (float) FALL_TICKS;
			double h = 1 - (1 - k) * (1 - k);
			double v = k * k;
			Vec3 at = new Vec3(Mth.lerp(h, entranceFrom.x, home.x),
					Mth.lerp(v, entranceFrom.y, home.y),
					Mth.lerp(h, entranceFrom.z, home.z));
			setPos(at);
			// Spinning down, turning to face the landing yaw in the last ticks.
			float yaw = (t >= FALL_TICKS - 4) ? Mth.approachDegrees(getYRot(), landYaw, 50f)
					: getYRot() + 6f + 10f * k;
			setYRot(yaw);
			yRotO = yaw;
			setYBodyRot(yaw);
			setYHeadRot(yaw);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
					at.x, at.y + 1.2, at.z, 4, 0.3, 0.5, 0.3, 0.02);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
					at.x, at.y + 1.4, at.z, 2, 0.2, 0.3, 0.2, 0.01);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
					at.x, at.y + 0.8, at.z, 6, 0.4, 0.6, 0.4, 0.03);
			if (t % 5 == 0) level.playSound(null, at.x, at.y, at.z,
					net.minecraft.sounds.SoundEvents.PHANTOM_FLAP,
					net.minecraft.sounds.SoundSource.HOSTILE, 2.5f, 0.5f);
			if (t % 9 == 0) level.playSound(null, at.x, at.y, at.z,
					net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.7f);
			return true;
		}
		// From the landing on he is pinned to home.
		setPos(home.x, home.y, home.z);
		if (t == FALL_TICKS) {
			// Landing.
			setYRot(landYaw);
			yRotO = landYaw;
			setYBodyRot(landYaw);
			setYHeadRot(landYaw);
			pose(KNEEL);
			Vec3 c = home;
			net.minecraft.world.level.block.state.BlockState ground =
					level.getBlockState(blockPosition().below());
			if (!ground.isAir()) {
				level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
								net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
						c.x, c.y + 0.1, c.z, 90, 1.2, 0.1, 1.2, 0.25);
			}
			for (int i = 0; i < 24; i++) {
				double a = 2 * Math.PI * i / 24.0;
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
						c.x + Math.cos(a) * 1.2, c.y + 0.2, c.z + Math.sin(a) * 1.2,
						0, Math.cos(a) * 0.25, 0.02, Math.sin(a) * 0.25, 1.0);
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
						c.x + Math.cos(a) * 0.8, c.y + 0.3, c.z + Math.sin(a) * 0.8,
						0, Math.cos(a) * 0.35, 0.03, Math.sin(a) * 0.35, 1.0);
			}
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
					c.x, c.y + 0.5, c.z, 3, 0.6, 0.2, 0.6, 0);
			level.sendParticles(dust(2.4f), c.x, c.y + 0.6, c.z, 30, 0.8, 0.3, 0.8, 0);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
					net.minecraft.sounds.SoundSource.HOSTILE, 1.6f, 0.5f);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.ANVIL_LAND,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.4f);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.IRON_GOLEM_DAMAGE,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.5f);
			return true;
		}
		if (t < FALL_TICKS + KNEEL_TICKS) {
			// Kneeling.
			if (t % 6 == 0) {
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
						home.x, home.y + 0.2, home.z, 3, 0.6, 0.1, 0.6, 0.01);
			}
			return true;
		}
		// Entrance timeline in ticks since entranceAt: fall 0-43, land at 44, kneel to 77, slam
		// pose at 78, fist lands at 90, ring at 93, rise at 107, command from 123.
		int slam = FALL_TICKS + KNEEL_TICKS;
		int hit = slam + SLAM_HIT;
		int rise = slam + SLAM_TICKS;
		int command = rise + RISE_TICKS;
		if (t == slam) {
			pose(SLAM);
			level.playSound(null, home.x, home.y, home.z,
					net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
					net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.5f);
			level.playSound(null, home.x, home.y, home.z,
					net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_ATTACK,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.6f, 0.5f);
			return true;
		}
		if (t < hit) {
			// The dust follows a raised fist at 1.9 times his height above his spot, until the hit
			// tick.
			Vec3 fist = home.add(0, 1.9 * getScale(), 0);
			level.sendParticles(dust(1.4f), fist.x, fist.y, fist.z, 6, 0.35, 0.35, 0.35, 0);
			return true;
		}
		if (t == hit) {
			// The fist hits the ground.
			Vec3 c = home;
			net.minecraft.world.level.block.state.BlockState ground =
					level.getBlockState(blockPosition().below());
			if (!ground.isAir()) {
				level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
								net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
						c.x, c.y + 0.1, c.z, 70, 1.0, 0.1, 1.0, 0.25);
			}
			level.playSound(null, c.x, c.y, c.z,
					Earth10005Sounds.DOOM_SLAM.get(),
					net.minecraft.sounds.SoundSource.HOSTILE, 8.0f, 1.0f);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.ANVIL_LAND,
					net.minecraft.sounds.SoundSource.HOSTILE, 1.6f, 0.4f);
			return true;
		}
		// A short pause between the fist landing and the ring going out.
		if (t < hit + SLAM_BEAT) return true;
		if (t == hit + SLAM_BEAT) {
			// The ring goes out and the scene starts; its length comes back from the wake.
			int scene = SentinelWake.slam(level);
			entityData.set(RING_AT, (int) level.getGameTime());
			entityData.set(SCENE, scene);
			sceneLeft = scene;
			Vec3 c = home;
			for (int i = 0; i < 36; i++) {
				double a = 2 * Math.PI * i / 36.0;
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
						c.x + Math.cos(a) * 2.2, c.y + 0.2, c.z + Math.sin(a) * 2.2,
						0, Math.cos(a) * 0.45, 0.03, Math.sin(a) * 0.45, 1.0);
			}
			level.playSound(null, c.x, c.y, c.z,
					Earth10005Sounds.DOOM_RING.get(),
					net.minecraft.sounds.SoundSource.HOSTILE, 8.0f, 1.0f);
			level.playSound(null, c.x, c.y, c.z,
					net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
					net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.6f);
			return true;
		}
		if (t < rise) {
			if (t % 3 == 0) {
				level.sendParticles(dust(2.0f), home.x, home.y + 0.2, home.z, 8, 1.4, 0.1, 1.4, 0);
			}
			return true;
		}
		if (t == rise) {
			pose(RISE);
			level.playSound(null, home.x, home.y, home.z,
					net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
					net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.6f);
			return true;
		}
		if (t < command) return true;
		if (t == command) pose(COMMAND);
		// Scene ticks still left; the scene is counted from the ring tick (hit + SLAM_BEAT), not
		// from the command pose. Example: slam at 78, hit at 90, ring at 93; with a scene of 300
		// the scene ends at t = 393.
		int left = hit + SLAM_BEAT + sceneLeft - t;
		if (left > 0) {
			// The command voice repeats while enough of the scene is left.
			if ((t - command) % 132 == 0 && left > 60) {
				level.playSound(null, home.x, home.y, home.z,
						Earth10005Sounds.DOOM_COMMAND.get(),
						net.minecraft.sounds.SoundSource.HOSTILE, 6.0f, 1.0f);
			}
			// Green dust at both palms as his arms rise.
			float up = Mth.clamp((t - command) / COMMAND_RAISE, 0f, 1f);
			float yaw = getYRot() * Mth.DEG_TO_RAD, k = getScale();
			Vec3 side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
			for (int sgn = -1; sgn <= 1; sgn += 2) {
				Vec3 palm = position().add(side.scale(sgn * (0.55 + 0.45 * up) * k))
						.add(0, (1.2 + 0.95 * up) * k, 0);
				level.sendParticles(dust(1.1f + 0.6f * up), palm.x, palm.y, palm.z,
						3, 0.1, 0.1, 0.1, 0);
				if (t % 4 == 0) level.sendParticles(
						net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
						palm.x, palm.y, palm.z, 1, 0.05, 0.05, 0.05, 0.02);
			}
			return true;
		}
		// The scene is over.
		entranceAt = -1;
		pose(IDLE);
		return false;
	}
}
