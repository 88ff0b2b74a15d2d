package com.melmelix.ultron.ascended;

import com.melmelix.client.LowPerf;
import com.melmelix.ultron.UltronScaling;
import com.melmelix.world.wakanda.SafeSpawn;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p>An <em>Echo</em>: a short-lived flying body conjured by the Ascended Ultron boss.</p>
 *
 * <p>One body, six kinds (the {@code KIND} synced field): drones weave around the target and
 * either dash at it or fire a bolt; phantoms and shards hover at a station and carry out
 * lunges ordered by the boss, and are shattered by a single player hit; lancers hover at
 * range and lock a tracking beam; blades circle, dive and cut; bulwarks hold a point between
 * the boss and the target, fire bolts and turn frontal hits.</p>
 *
 * <p>All movement is hand-driven hover (no gravity, no goals). One synced action id drives
 * every client pose.</p>
 */
public class EchoEntity extends Monster {

	/** 0 = Echo (drone), 1 = Phantom, 2 = Shard, 3 = Lancer, 4 = Blade, 5 = Bulwark. */
	private static final EntityDataAccessor<Integer> KIND =
		SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.INT);
	/** Synced action id that drives the client poses. */
	private static final EntityDataAccessor<Integer> ACTION =
		SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PHASE =
		SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.INT);

	/** Echo kinds (the {@code KIND} field). */
	public static final int ECHO = 0, PHANTOM = 1, SHARD = 2, LANCER = 3, BLADE = 4, BULWARK = 5;

	/** Current beam length in blocks, zero when not beaming - the client reads it to draw the beam. */
	private static final EntityDataAccessor<Float> REACH =
		SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.FLOAT);

	@Nullable private UUID owner;
	/** Live owner reference - set at spawn, re-acquired from the level by UUID if lost. */
	@Nullable private AscendedUltronEntity boss;
	private int life = 400;
	private int actionTicks;
	private int cooldown = 30;
	private int dashTicks;
	private boolean hitThisDash;
	private Vec3 dash = Vec3.ZERO;
	private float flankAngle;

	/** Where a Phantom or Shard hovers while it has no lunge to carry out. */
	@Nullable public Vec3 station;
	@Nullable private LivingEntity lungeAt;     // target of a queued lunge
	/** Delegated target for the non-wraith kinds (the boss's order, not their own choice). */
	@Nullable private LivingEntity assigned;
	/** Victim this Echo is pinned to, if any. */
	@Nullable private LivingEntity pinned;
	private Vec3 pinCenter = Vec3.ZERO;
	private int pinUntil = -1;
	private int pinSwing = 30;
	private boolean pinSummoned;
	private int cuts;
	private float beamYaw, beamPitch;
	private int lungeIn = -1;
	/** Client-only: the last seen action and the tick it began - for timed poses/animations. */
	private int clientAction = -1, clientSince;

	private static int spawnIndex;


	public EchoEntity(EntityType<? extends EchoEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setNoGravity(true);
	}


	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 24.0)
			.add(Attributes.ARMOR, 4.0)
			.add(Attributes.MOVEMENT_SPEED, 0.3)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
			.add(Attributes.FOLLOW_RANGE, 64.0);
	}

	/**
	 * A spawn point clear of blocks: take a safe-spawn point near the intended spot, then walk
	 * up to 12 blocks until the entity-sized box fits in open, dry air. Falls back to the
	 * safe-spawn point itself.
	 */
	static Vec3 safeSpot(ServerLevel level, AscendedUltronEntity boss, Vec3 at, double w, double h) {
		// The index increments each call and is masked to 16 bits, so successive spawns pass
		// differing seeds into the safe-spawn search.
		Vec3 base = SafeSpawn.find(level,
			boss.inside(at), 1.5, spawnIndex++ & 0xFFFF, true);
		for (int up = 0; up <= 12; up++) {
			Vec3 c = base.add(0, up, 0);
			// The box starts 0.01 above the candidate so a floor exactly at its base doesn't count
			// as a collision.
			AABB box = new AABB(c.x - w / 2.0, c.y + 0.01, c.z - w / 2.0,
				c.x + w / 2.0, c.y + h, c.z + w / 2.0);
			if (level.noCollision(box) && !level.containsAnyLiquid(box)) return c;
		}
		return base;
	}


	public static EchoEntity spawn(ServerLevel level, AscendedUltronEntity boss, Vec3 at, int kind, int life) {
		EchoEntity e = AscendedRegistry.ECHO.create(level);
		if (e == null) return null;
		e.entityData.set(KIND, kind);
		e.entityData.set(PHASE, boss.phase());
		e.owner = boss.getUUID();
		e.boss = boss;
		e.life = life;
		e.flankAngle = level.random.nextFloat() * Mth.TWO_PI;

		// never spawn inside a wall: pick an open pocket at the intended point
		Vec3 spot = safeSpot(level, boss, at, e.getBbWidth(), e.getBbHeight());
		e.moveTo(spot.x, spot.y, spot.z, boss.getYRot(), 0);
		e.yBodyRot = boss.getYRot();
		e.yHeadRot = boss.getYRot();

		double hp = switch (kind) {
			case PHANTOM -> 1.0;   // one hit shatters
			case SHARD -> 1.0;
			case LANCER -> 50.0;
			case BLADE -> 46.0;
			case BULWARK -> 72.0;
			default -> 24.0;
		};
		// health scales with the number of fighters
		int pop = GroupTactics.count(boss.fighters());
		// Lancer, blade and bulwark scale by group tactics, drones by unit health; phantoms and
		// shards always keep 1 health.
		if (kind >= LANCER) hp *= GroupTactics.health(pop);
		else if (kind == ECHO) hp *= UltronScaling.unitHealth(pop);
		e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
		e.setHealth((float) hp);
		if (kind != PHANTOM && kind != SHARD)
			UltronScaling.defend(e,
				UltronScaling.unitArmor(pop), 0);

		level.addFreshEntity(e);
		boss.enlist(e);
		return e;
	}


	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(KIND, ECHO);
		b.define(ACTION, 0);
		b.define(PHASE, 1);
		b.define(REACH, 0F);
	}

	public boolean beaming() { return this.entityData.get(REACH) > 0f; }
	public float beamReach() { return this.entityData.get(REACH); }

	/**
	 * Pin this Echo to orbit and strike a victim for the given number of ticks.
	 * Summoned Echoes fade shortly after the pin ends; the others keep going.
	 */
	public void pinOn(LivingEntity victim, int armLength, boolean summoned) {
		this.pinned = victim;
		this.pinCenter = victim.position();
		this.pinUntil = tickCount + armLength;
		this.pinSwing = 14 + random.nextInt(10);
		this.pinSummoned = summoned;
		this.entityData.set(REACH, 0f);
		act(0);
	}

	public boolean pinning() { return this.pinned != null && tickCount < this.pinUntil; }

	/** Release the pin: a summoned Echo has at most 30 ticks left to live. */
	public void unpin() {
		if (this.pinned == null) return;
		this.pinned = null;
		this.pinUntil = -1;
		act(0);
		if (this.pinSummoned) this.life = Math.min(this.life, 30);
	}

	/** Orbit the pinned victim and swing at it periodically. */
	private void pinTick(ServerLevel level) {
		LivingEntity victim = this.pinned;
		if (victim == null || !AscendedUltronEntity.valid(victim) || this.boss == null) {
			unpin();
			return;
		}
		// Adding the entity id offsets each Echo's phase on the ring, so several pinned to one
		// victim don't stack at the same point.
		double t = this.tickCount * 0.06 + getId();
		// a low ring around the victim
		Vec3 orbit = victim.position().add(Math.cos(t) * 2.6, 0.6, Math.sin(t) * 2.6);
		glide(this.boss.inside(orbit), 0.55, 0.3);
		face(victim.position());
		// wind-up, then the swing
		if (--this.pinSwing == 8) {
			act(18);
			playSound(AscendedRegistry.SWIPE, 0.8f, 1.5f);
		}
		if (this.pinSwing <= 0) {
			act(19);
			this.pinSwing = 20 + random.nextInt(8);
			float dmg = this.boss.form() == AscendedUltronEntity.FORM_FINALE ? 7f : 5f;
			// Below 30% health the victim takes 40% damage: 7 becomes 2.8, 5 becomes 2.0.
			if (victim.getHealth() < victim.getMaxHealth() * 0.3f) dmg *= 0.4f; // not a finisher
			if (distanceTo(victim) < 3.6
				&& victim.hurt(this.boss.damageSources().mobAttack(this.boss), this.boss.weigh(victim, dmg))) {
				// The shove pulls the victim back toward where the pin started, horizontally only;
				// a victim standing on that point is not shoved sideways.
				Vec3 shove = this.pinCenter.subtract(victim.position()).multiply(1, 0, 1);
				if (shove.lengthSqr() < 1e-4) shove = Vec3.ZERO; else shove = shove.normalize().scale(0.4);
				victim.push(shove.x, 0.15, shove.z);
				victim.hurtMarked = true;
			}
		}
	}

	/** Assign (or clear) a delegated target. */
	public void assign(@Nullable LivingEntity target) { this.assigned = target; }

	/** The AI is hand-driven (hover, not nav). */
	@Override
	protected void registerGoals() {
	}


	public int kind() { return this.entityData.get(KIND); }
	public int action() { return this.entityData.get(ACTION); }
	public int bossPhase() { return this.entityData.get(PHASE); }

	/** Switch the synced action id and restart the server-side action timer. */
	public void act(int action) {
		this.entityData.set(ACTION, action);
		this.actionTicks = 0;
	}

	/** Client-side action clock: ticks since the current action began (+ partial tick). */
	public float actionTime(float partial) {
		return (this.tickCount - this.clientSince) + partial;
	}

	@Nullable
	public AscendedUltronEntity boss() { return this.boss; }


	/** Queue a dash at a target after a wind-up. */
	public void lunge(LivingEntity target, int windup) {
		this.lungeAt = target;
		this.lungeIn = windup;
	}

	public boolean lunging() { return this.lungeIn >= 0 || this.dashTicks > 0; }

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide) {
			int a = action();
			if (a != this.clientAction) { this.clientAction = a; this.clientSince = this.tickCount; }
			if (kind() == ECHO && this.random.nextInt(3) == 0 && !LowPerf.on())
				this.level().addParticle(AscendedUltronEntity.GOLD,
					getX() + this.random.nextGaussian() * 0.3D,
					getY() + this.random.nextDouble() * 2.4D,
					getZ() + this.random.nextGaussian() * 0.3D, 0, 0.02D, 0);
		}
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		ServerLevel level = (ServerLevel) this.level();
		this.actionTicks++;

		// The boss reference is not saved and can be lost, so it is looked up again by UUID; if
		// the boss is not loaded this tick the Echo shatters below.
		if (this.boss == null && this.owner != null
			&& level.getEntity(this.owner) instanceof AscendedUltronEntity o) this.boss = o;
		// The life counter only decrements when the first conditions pass; ordering keeps an Echo
		// that lost its boss from lingering, since it shatters on the same tick.
		if (this.boss == null || !this.boss.isAlive() || this.boss.isRemoved()
			|| this.boss.handedOff() || --this.life <= 0) {
			shatter(false);
			return;
		}

		LivingEntity target = this.boss.target();

		// a pinned Echo only orbits its victim until the pin runs out
		if (this.pinned != null) {
			// While the pin is active nothing below runs, so dashes, queued lunges and the kind's
			// own behaviour are all suspended; a queued lunge resumes after the pin.
			if (tickCount < this.pinUntil) { pinTick(level); return; }
			unpin();
		}

		// in the middle of a dash
		if (this.dashTicks > 0) {
			this.dashTicks--;
			this.setDeltaMovement(this.dash);
			// A dash hits at most one entity; hitThisDash is reset in startDash, so each dash can
			// land once.
			if (!this.hitThisDash) {
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
						this.getBoundingBox().inflate(0.6D))) {
					if (AscendedUltronEntity.valid(e)) {
						this.hitThisDash = true;
						hit(e);
						break;
					}
				}
			}
			if (this.dashTicks == 0) {
				act(0);
				this.setDeltaMovement(this.dash.scale(0.3D));
				// Only the phantom dissolves after a dash; a shard keeps its station and can be
				// ordered to lunge again.
				if (kind() == PHANTOM) shatter(false);   // the phantom dissolves after a dash
			}
			return;
		}

		// a queued lunge: wind up, then dash at the target
		if (this.lungeIn >= 0) {
			if (this.lungeAt != null) face(this.lungeAt.position());
			// With the countdown checked before the decrement, the wind-up pose and sound fire 10
			// ticks before the dash; a windup below 10 skips them.
			if (this.lungeIn == 10) {
				act(18);
				playSound(AscendedRegistry.SWIPE, 0.6F, 1.6F);
			}
			// Post-decrement: the dash starts on the tick lungeIn reads 0, after which it becomes
			// -1 and lunging() is false once the dash ends. A lunge whose target was cleared
			// simply runs out without a dash.
			if (this.lungeIn-- == 0 && this.lungeAt != null) {
				startDash(this.lungeAt.position().add(0, 0.9, 0),
					kind() == ECHO ? 1.1D : 1.3D, 12);
				this.lungeAt = null;
			}
			hold();
			return;
		}

		// phantoms and shards don't engage on their own - they only carry out lunges
		if (kind() == PHANTOM || kind() == SHARD) {
			if (this.station != null) glide(this.station, 0.6D, 0.3D);
			else hold();
			if (target != null) face(target.position());
			return;
		}

		// a delegated target overrides the boss's own target
		if (this.assigned != null && AscendedUltronEntity.valid(this.assigned)) target = this.assigned;
		// lancer, blade and bulwark (no target, no work)
		if (kind() >= LANCER) {
			if (target == null || !AscendedUltronEntity.valid(target)) {
				hold(); this.entityData.set(REACH, 0f); return;
			}
			switch (kind()) {
				case LANCER -> lancer(level, target);
				case BLADE -> blade(level, target);
				default -> bulwark(level, target);
			}
			return;
		}
		if (target == null || !AscendedUltronEntity.valid(target)) {
			hold();
			return;
		}

		// the drone: weave around the target, then strike (occasionally with a bolt)
		this.flankAngle += 0.035F;
		double y = 1.2 + Math.sin(this.tickCount * 0.08) * 0.6;
		Vec3 weave = target.position().add(
			Math.cos(this.flankAngle) * 5.0, y, Math.sin(this.flankAngle) * 5.0);
		face(target.position());

		// The cooldown starts at 30 and is re-rolled to 50-89 after each strike, so drones weave
		// for 1.5 to over 4 seconds between strikes at 20 ticks a second.
		if (--this.cooldown > 0) {
			glide(this.boss.inside(weave), 0.45D, 0.15D);
			return;
		}
		// winding up then striking
		if (action() == 0) {
			boolean volley = this.random.nextInt(3) == 0;
			act(volley ? 10 : 18);   // 10 = bolt, else dash
			playSound(AscendedRegistry.SWIPE, 0.7F, 1.4F);
		}
		hold();
		// Both strikes fire 12 ticks after the wind-up starts. A dash sets action 2, so the
		// action()==0 check above does not restart the wind-up while dashing.
		if (this.actionTicks >= 12) {
			if (action() == 10) {
				// a lone MindBolt at the target
				Vec3 from = position().add(0, 2.2, 0);
				Vec3 dir = target.position().add(0, 1, 0).subtract(from).normalize();
				MindBolt.fire(level, this.boss, from, dir.scale(0.9), 6f);
				act(0);
			} else {
				startDash(target.position().add(0, 0.9, 0), 1.1D, 12);
			}
			// Set even for a dash, so the cooldown counts down after the dash ends because the
			// dash branch returns early each tick.
			this.cooldown = 50 + this.random.nextInt(40);
		}
	}

	/** LANCER: hovers at range, charges, then sweeps a slowly tracking beam at the target. */
	private void lancer(ServerLevel level, LivingEntity target) {
		Vec3 pos = position();
		Vec3 away = pos.subtract(target.position()).multiply(1, 0, 1);
		away = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
		int a = action();
		if (a == 11) {
			// beam (action 11): stand still and turn the beam slowly toward the target
			Vec3 to = target.position().add(0, 1, 0).subtract(position().add(0, 2.2, 0));
			// Converts the atan2 angle from radians to degrees and subtracts 90 to match the
			// entity yaw convention, where yaw 0 faces +Z; the same formula is used in face().
			float wantYaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875D) - 90F;
			float wantPitch = (float) (-Mth.atan2(to.y,
				Math.hypot(to.x, to.z)) * 57.2957763671875D);
			// The beam turns at most 2.2 degrees a tick toward the target, so over the 26-tick
			// beam it sweeps at most about 57 degrees; a target that moves sideways fast enough
			// outruns it.
			this.beamYaw = Mth.approachDegrees(this.beamYaw, wantYaw, 2.2f);
			this.beamPitch = Mth.approach(this.beamPitch, wantPitch, 2.2f);
			this.setYRot(this.beamYaw); this.yBodyRot = this.beamYaw; this.yHeadRot = this.beamYaw;
			this.setXRot(this.beamPitch);
			hold();
			Vec3 eye = position().add(0, 2.2 * getScale(), 0);
			Vec3 dir = Vec3.directionFromRotation(this.beamPitch, this.beamYaw);
			Vec3 end = boss.rayEnd(eye, dir, 36.0);
			// REACH doubles as the "is beaming" flag on the client, so it must be zeroed on every
			// path that leaves the beam (beam end, pin, no target).
			this.entityData.set(REACH, (float) eye.distanceTo(end));
			// the beam deals damage every 8 ticks
			if (actionTicks % 8 == 0) boss.beamHit(eye, dir, 36.0, 0.45, 6.0F, null);
			if (actionTicks >= 26) {
				this.entityData.set(REACH, 0f);
				act(0);
				this.cooldown = 60 + random.nextInt(30);
			}
			return;
		}
		if (a == 10) {
			// charging - hold still and look at the target
			face(target.position());
			hold();
			// start the beam level, aimed at the target's yaw
			Vec3 to = target.position().subtract(position());
			// The beam starts level (pitch 0) at the target's bearing, and action 11 then eases
			// the pitch toward the real aim, so the first beam ticks cross the target's feet or
			// head height.
			this.beamYaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875D) - 90F;
			this.beamPitch = 0f;
			if (this.actionTicks >= 20) {
				act(11);
				playSound(AscendedRegistry.MIND_BEAM, 1.2f, 1.4f);
			}
			return;
		}
		// glide to a long-range perch that sways sideways
		this.flankAngle += 0.02F;
		Vec3 perch = target.position().add(away.scale(12.0))
			.add(new Vec3(-away.z, 0, away.x).scale(Math.sin(this.flankAngle) * 4))
			.add(0, 3.5, 0);
		glide(this.boss.inside(perch), 0.4D, 0.12D);
		face(target.position());
		if (--this.cooldown <= 0) {
			act(10);
			playSound(AscendedRegistry.MIND_CHARGE, 1.0f, 1.5f);
		}
	}

	/** BLADE: circles the target, dives in, cuts three times, then breaks off. */
	private void blade(ServerLevel level, LivingEntity target) {
		int a = action();
		Vec3 pos = position();
		face(target.position());
		// Actions 47 and 48 alternate for each cut so the client restarts its pose on every cut;
		// with three cuts the sequence is 47, 48, 47, then break off.
		if (a == 47 || a == 48) {
			// cutting pass: stay close to the target and carve
			glide(target.position().add(0, 0.4, 0), distanceTo(target) > 2.5 ? 0.6D : 0.05D, 0.4D);
			// the cut hits what's very close, or close and in front
			if (actionTicks == 3) {
				Vec3 carve = Vec3.directionFromRotation(0f, this.yBodyRot);
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
						getBoundingBox().inflate(3.0, 1.5, 3.0))) {
					Vec3 toE = e.position().subtract(position()).multiply(1, 0, 1);
					if (AscendedUltronEntity.valid(e) && toE.length() < 3.2 && (toE.length() < 1 || toE.normalize().dot(carve) > 0.2)
						&& e.hurt(boss.damageSources().mobAttack(boss), boss.weigh(e, 7f))) {
						e.push(carve.x * 0.4, 0.15, carve.z * 0.4);
						e.hurtMarked = true;
					}
				}
				playSound(AscendedRegistry.BLADE, 1f, 1.2f + cuts * 0.1f);
			}
			if (actionTicks >= 7) {
				cuts++;
				// flurry of 3 - then break off the pass and circle back around
				if (cuts >= 3) { cuts = 0; act(0); this.cooldown = 50 + random.nextInt(30);
					Vec3 brk = pos.subtract(target.position()).multiply(1, 0, 1);
					this.setDeltaMovement(brk.lengthSqr() < 1e-4 ? Vec3.ZERO
						: brk.normalize().scale(0.9).add(0, 0.2, 0)); }
				else act(cuts % 2 == 1 ? 48 : 47);
			}
			return;
		}
		if (a == 46) {
			// diving in
			glide(target.position().add(0, 0.5, 0), 0.85D, 0.35D);
			// The 24-tick limit ends a dive that never reaches the target, so a blade cannot chase
			// forever.
			if (distanceTo(target) < 3.0 || actionTicks > 24) { act(47); }
			return;
		}
		// circling between passes
		this.flankAngle += 0.04F;
		Vec3 perch = target.position().add(Math.cos(this.flankAngle) * 6.5, 1.2,
			Math.sin(this.flankAngle) * 6.5);
		glide(this.boss.inside(perch), 0.5D, 0.15D);
		if (--this.cooldown <= 0) {
			act(46);
			playSound(AscendedRegistry.BLADE, 0.8f, 0.8f);
		}
	}

	/** BULWARK: holds a point between the boss and the target and fires bolts. */
	private void bulwark(ServerLevel level, LivingEntity target) {
		// hold a point on the line from the boss to the target
		Vec3 line = this.boss.position().lerp(target.position(), 0.55).add(0, 1.0, 0);
		glide(this.boss.inside(line), 0.3D, 0.1D);
		face(target.position());
		if (--this.cooldown <= 0) {
			Vec3 from = position().add(0, 1.8 * getScale(), 0);
			Vec3 dir = target.position().add(0, 1, 0).subtract(from).normalize();
			MindBolt.fire(level, this.boss, from, dir.scale(0.7), 9f);
			act(14);
			this.cooldown = 55 + random.nextInt(25);
		} else if (action() == 14 && actionTicks > 12) {
			act(0);
		}
	}


	private void startDash(Vec3 aim, double speed, int ticks) {
		Vec3 dir = aim.subtract(position());
		this.dash = dir.lengthSqr() < 1e-4 ? Vec3.ZERO : dir.normalize().scale(speed);
		this.dashTicks = ticks;
		this.hitThisDash = false;
		act(2);
		playSound(AscendedRegistry.PHASE, 0.8F, 1.3F);
	}


	private void hit(LivingEntity e) {
		if (this.boss == null) return;
		if (kind() == PHANTOM) {
			// a magic strike that also brings brief darkness
			if (e.hurt(this.boss.damageSources().indirectMagic(this, this.boss), this.boss.weigh(e, 4f))) {
				e.addEffect(new MobEffectInstance(
					MobEffects.DARKNESS, 40, 0));
			}
			return;
		}
		float dmg = kind() == SHARD ? 11f : 8f;
		if (e.hurt(this.boss.damageSources().mobAttack(this.boss), this.boss.weigh(e, dmg))) {
			e.push(this.dash.x * 0.6, 0.3, this.dash.z * 0.6);
			e.hurtMarked = true;
		}
	}


	private void face(Vec3 at) {
		float want = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.2957763671875D) - 90F;
		float diff = Mth.wrapDegrees(want - getYRot());
		// Turning is clamped to 20 degrees a tick, so a full about-face takes nine ticks.
		float turn = diff > 20 ? 20 : diff < -20 ? -20 : diff;
		float next = getYRot() + turn;
		this.setYRot(next);
		this.yBodyRot = next;
		this.yHeadRot = next;
	}

	/** Smooth airborne movement toward a point (no ground AI). */
	private void glide(Vec3 to, double speed, double accel) {
		Vec3 delta = to.subtract(position());
		double len = delta.length();
		// Speed is capped at 0.3 of the remaining distance, so the glide slows near the point
		// instead of overshooting; e.g. 1 block away gives at most 0.3 a tick.
		Vec3 want = len < 1e-3 ? Vec3.ZERO : delta.scale(Math.min(speed, len * 0.3) / len);
		// accel is the lerp fraction per tick, so a value of 0.15 closes 15% of the velocity gap
		// each tick.
		this.setDeltaMovement(getDeltaMovement().lerp(want, accel));
	}

	private void hold() {
		this.setDeltaMovement(getDeltaMovement().scale(0.6D));
	}


	/** Shatter: particles + sound, gone. */
	public void shatter(boolean struck) {
		if (this.isRemoved()) return;
		if (this.level() instanceof ServerLevel level) {
			level.sendParticles(AscendedUltronEntity.GOLD, getX(), getY() + 1.3, getZ(), struck ? 30 : 14,
				0.5D, 0.9D, 0.5D, 0.08D);
			level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.3, getZ(), struck ? 12 : 4,
				0.4D, 0.8D, 0.4D, 0.06D);
			playSound(AscendedRegistry.ECHO_SHATTER, struck ? 1.2F : 0.6F, 0.9F + this.random.nextFloat() * 0.3F);
		}
		this.discard();
	}


	/** Echoes take no fall damage. */
	@Override
	public boolean causeFallDamage(float fall, float mult, DamageSource src) {
		return false;
	}

	/** Echoes and the boss count as allies. */
	@Override
	public boolean isAlliedTo(Entity o) {
		return o instanceof AscendedUltronEntity || o instanceof EchoEntity || super.isAlliedTo(o);
	}

	/** Echoes can't be pushed by other entities. */
	@Override public boolean isPushable() { return false; }

	/** Echoes never despawn by distance; their life timer and owner check remove them. */
	@Override public boolean removeWhenFarAway(double distance) { return false; }

	/** Echoes are never saved with the world. */
	@Override public boolean shouldBeSaved() { return false; }

	/** Echoes make no hurt or death sound of their own. */
	@Override
	protected SoundEvent getHurtSound(DamageSource s) {
		return null;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return null;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (this.level().isClientSide) return false;
		Entity attacker = source.getEntity();
		// Echoes can't be hurt by the boss, each other, or by falling
		if (attacker instanceof AscendedUltronEntity || attacker instanceof EchoEntity
			|| source.is(DamageTypeTags.IS_FALL)) return false;

		// phantoms and shards ignore everything but a player, whose hit shatters them
		// (the boss's brain is told, if it listens)
		if (kind() == PHANTOM || kind() == SHARD) {
			// A player hit shatters a phantom or shard regardless of damage amount; all other
			// damage is ignored.
			if (attacker instanceof Player p) {
				if (this.boss != null && this.boss.brain() instanceof PhantomAware pa) pa.phantomBroken(this, p);
				shatter(true);
				return true;
			}
			return false;
		}
		// the bulwark's front: projectiles from the front are blocked, other frontal hits reduced
		if (kind() == BULWARK && attacker != null) {
			Vec3 front = Vec3.directionFromRotation(0f, this.yBodyRot);
			Vec3 toAtk = attacker.position().subtract(position()).multiply(1, 0, 1);
			// Frontal means within about 72 degrees of the body's facing (dot > 0.3); frontal
			// projectiles are fully blocked and other frontal hits take 30%.
			if (toAtk.lengthSqr() > 1e-4 && toAtk.normalize().dot(front) > 0.3) {
				if (source.getDirectEntity() instanceof Projectile) return false;
				amount *= 0.3f;
			}
		}

		boolean hurt = super.hurt(source, amount);
		// a killing blow shatters the body
		if (hurt && getHealth() <= 0f) shatter(true);
		return hurt;
	}


	/** Implemented by a boss brain that wants to know when a player breaks a phantom or shard. */
	public interface PhantomAware {
		void phantomBroken(EchoEntity echo, Player by);
	}

	// ---- transient: never saved ----
	@Override public void addAdditionalSaveData(CompoundTag tag) { }
	@Override public void readAdditionalSaveData(CompoundTag tag) { }

}
