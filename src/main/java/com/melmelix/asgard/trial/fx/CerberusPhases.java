/*
 * Runs the boss's timed elemental attack phases, one tick at a time, from the counter t that tick
 * advances. Between phases a countdown runs, and when it ends a new element is picked, never the
 * one just used among the first three constants. Then each tick goes to the fire, frost or
 * lightning routine with the ticks elapsed since the phase began. Pending pillars, spires and
 * embers are kept as Marks stamped with the tick they were made, and their age drives warning,
 * strike and removal. Every hit is scaled by off(v) for the target.
 */
package com.melmelix.asgard.trial.fx;

import com.melmelix.asgard.trial.CerberusEntity;
import com.melmelix.asgard.trial.TrialArena;
import com.melmelix.asgard.trial.TrialNetwork;
import com.melmelix.asgard.trial.TrialZones;
import com.melmelix.bossfight.BossFights;
import com.melmelix.cinema.ScreenFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CerberusPhases {

	/**
	 * All durations are in ticks of t. They are compared with either pt (ticks into the phase) or
	 * a Mark's age.
	 */
	public static final int  PHASE_T       = 440;
	public static final int  BETWEEN       = 240;
	public static final int  BETWEEN_RAGE  = 150;
	public static final int  PILLAR_WARN   = 18;
	public static final int  PILLAR_T      = 54;
	public static final int  SPIRE_WARN    = 36;
	public static final int  SPIRE_T       = 190;
	public static final int  GRID_CHARGE   = 40;
	public static final int  GRID_FIRE     = 20;
	public static final float PILLAR_DAMAGE = 9;
	public static final float SPIRE_DAMAGE  = 7;
	public static final float NOVA_DAMAGE   = 6;
	public static final float RIVER_DAMAGE  = 3;
	public static final float GRID_DAMAGE   = 6;
	public static final float CAGE_DAMAGE   = 4;
	public static final float CHAIN_DAMAGE  = 7;
	public static final float EMBER_DAMAGE  = 2;
	public static final double PILLAR_R   = 3.0;
	public static final double SPIRE_R    = 2.6;
	public static final double NOVA_R     = 7.0;
	public static final double RIVER_W    = 1.3;
	public static final double GRID_SPACING = 4.0;
	public static final double EMBER_R    = 4.0;
	public static final int C_FIRE  = 0xFF8A30;
	public static final int C_FROST = 0x9CDCFF;
	public static final int C_VOLT  = 0xC890FF;

	/**
	 * A pending hazard: its floor position and the tick it was created. up is set only for spires,
	 * once they have risen.
	 */
	private static final class Mark {
		final double x, z;
		final int at;
		boolean up;
		Mark(double x, double z, int at) { this.x = x; this.z = z; this.at = at; }
	}

	private final CerberusEntity dog;

	/**
	 * null means no phase is running and tick is counting down cd.
	 */
	private TrialZones.Element phase;
	/**
	 * Starts at LIGHTNING, so the first phase picked is one of the other elements.
	 */
	private TrialZones.Element last = TrialZones.Element.LIGHTNING;

	/**
	 * Private clock for this object, advanced once per tick call. Every stored tick value is
	 * compared against it.
	 */
	private int t;
	/**
	 * Starts at 200, so the first phase can begin no sooner than 200 ticks after creation.
	 */
	private int cd = 200;
	private int phaseStart;

	private int gridEpoch;
	private int chainAt;
	private double riverAngle;
	private final List<Mark> pillars = new ArrayList<>();
	private final List<Mark> spires = new ArrayList<>();
	private final List<Mark> embers = new ArrayList<>();
	/**
	 * The far-past start makes the river damage window in fire() closed until the first rivers
	 * appear.
	 */
	private int riversAt = -1000;

	public CerberusPhases(CerberusEntity dog) {
		this.dog = dog;
	}

	public TrialZones.Element phase() { return phase; }

	private Vec3 centre() { return TrialArena.centre(); }
	private double floorR() { return TrialZones.ZONE_R + 0.5; }
	/**
	 * The pit checks (geysers, shrine-to-shrine chains) apply only while the zone radius is under
	 * 27.
	 */
	private boolean pitOpen() { return TrialZones.ZONE_R < 27; }

	/**
	 * Embers tick first and every call, so they keep burning between phases. cd keeps falling
	 * while there is no target or the dog cannot begin, so a phase starts on the first tick both
	 * allow.
	 */
	public void tick(ServerLevel level, LivingEntity target) {
		t++;
		tickEmbers(level);

		if (phase == null) {
			if (--cd <= 0 && target != null && dog.canBeginPhase()) begin(level, target);
			return;
		}

		// Any element other than FIRE and FROST runs the lightning routine.
		int pt = t - phaseStart;
		switch (phase) {
			case FIRE -> fire(level, target, pt);
			case FROST -> frost(level, target, pt);
			default -> lightning(level, target, pt);
		}

		// The routine still runs on the tick where pt reaches PHASE_T. The phase then ends and
		// pending pillars and spires are dropped, but embers are kept.
		if (pt >= PHASE_T) {
			phase = null;
			cd = dog.enraged() ? BETWEEN_RAGE : BETWEEN;
			pillars.clear();
			spires.clear();
		}
	}

	/**
	 * Because gridEpoch equals the phase start, the grid cycle is measured from pt. The first
	 * chain arc is due GRID_CHARGE ticks in.
	 */
	private void begin(ServerLevel level, LivingEntity target) {
		TrialZones.Element[] all = TrialZones.Element.values();
		// Steps one or two places past the last element modulo 3. For example, if last has ordinal
		// 2, next has ordinal 0 or 1.
		TrialZones.Element next = all[(last.ordinal() + 1 + level.random.nextInt(2)) % 3];
		last = next;
		phase = next;
		phaseStart = t;
		riverAngle = level.random.nextDouble() * Math.PI;
		gridEpoch = t;
		chainAt = t + GRID_CHARGE;

		dog.beginPhase(next);

		// For a lightning phase, two effects are sent that last the whole phase and are sized to
		// the floor radius.
		if (next == TrialZones.Element.LIGHTNING) {
			Vec3 c = centre();
			TrialNetwork.fxNear(level, new TrialNetwork.Fx(17, c.x, c.y, c.z, PHASE_T,
					(float) (floorR() + 1), 14, 0xC890FF), c.x, c.z);
			TrialNetwork.fxNear(level, new TrialNetwork.Fx(16, c.x, c.y + 0.08, c.z, PHASE_T,
					(float) floorR(), 4, 0xC890FF), c.x, c.z);
		}
	}

	/**
	 * Pillars come every 48 ticks, or every 36 when enraged. Rivers come at pt 20, 160, 300 and
	 * 440, and geysers every 60 ticks while the pit is open.
	 */
	private void fire(ServerLevel level, LivingEntity target, int pt) {
		Vec3 c = centre();
		int every = dog.enraged() ? 36 : 48;

		if (pt % 140 == 20) {
			riversAt = t;
			// Each wave turns the four rivers, which are set 90 degrees apart, by 0.4 radians.
			riverAngle += 0.4;
			for (int k = 0; k < 4; k++) {
				double a = riverAngle + k * Math.PI / 2;
				TrialNetwork.fxNear(level, new TrialNetwork.Fx(18, c.x, c.y + 0.07, c.z, 120,
						(float) floorR(), (float) a, C_FIRE), c.x, c.z);
			}
			level.playSound(null, c.x, c.y, c.z, SoundEvents.LAVA_AMBIENT, SoundSource.HOSTILE, 4, 0.5f);
			level.playSound(null, c.x, c.y, c.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 4, 0.3f);
		}
		// Damage checks run on every tenth tick of t while the rivers are between 10 and 120 ticks
		// old.
		if (t - riversAt < 120 && t - riversAt > 10 && t % 10 == 0) {
			// The rivers spread outward at 0.6 blocks per tick, capped at the floor edge. After 30
			// ticks they reach 18 blocks.
			double reach = Math.min(floorR(), (t - riversAt) * 0.6);
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(c, c).inflate(floorR(), 3, floorR()), dog::foeOf)) {
				double dx = v.getX() - c.x, dz = v.getZ() - c.z;
				double r = Math.hypot(dx, dz);
				// Foes within 2 blocks of the centre, or standing above floor height, are skipped.
				if (r > reach || r < 2 || v.getY() > c.y + 1.1) continue;
				double ang = Math.atan2(dz, dx);
				for (int k = 0; k < 4; k++) {
					double a = riverAngle + k * Math.PI / 2;
					// across is the sideways distance from the river's ray. cos > 0 keeps to the
					// ray's own side, not its opposite. For example, r = 10 with a 0.1 radian
					// offset gives an across of about 1.0, which is a hit.
					double across = Math.abs(Math.sin(ang - a)) * r;
					if (across < 1.7000000000000002 && Math.cos(ang - a) > 0) {
						v.hurt(level.damageSources().onFire(), RIVER_DAMAGE * off(v));
						v.setRemainingFireTicks(60);
						// The break limits each foe to one river hit per check, even where rivers
						// meet.
						break;
					}
				}
			}
		}

		// The first pillar leads the target by 8 ticks of its current velocity. Each other pillar
		// lands at a random radius from 3 up to floorR - 2.
		if (pt % every == 0 && target != null) {
			int n = dog.enraged() ? 3 : 2;
			for (int i = 0; i < n; i++) {
				double x, z;
				if (i == 0) { x = target.getX() + target.getDeltaMovement().x * 8; z = target.getZ() + target.getDeltaMovement().z * 8; }
				else {
					double a = level.random.nextDouble() * Math.PI * 2;
					double r = 3 + level.random.nextDouble() * (floorR() - 5);
					x = c.x + Math.cos(a) * r;
					z = c.z + Math.sin(a) * r;
				}
				pillars.add(new Mark(x, z, t));
				TrialNetwork.fxNear(level, new TrialNetwork.Fx(14, x, c.y + 0.05, z, PILLAR_T,
						(float) PILLAR_R, 16, C_FIRE), x, z);
			}
		}
		// The remove(i--) in this loop keeps the index on the next element after a removal.
		for (int i = 0; i < pillars.size(); i++) {
			Mark m = pillars.get(i);
			int age = t - m.at;
			// A pillar erupts once, PILLAR_WARN ticks after its warning effect, and is removed
			// once older than PILLAR_T.
			if (age == PILLAR_WARN) {
				Vec3 at = new Vec3(m.x, c.y, m.z);
				level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.8f);
				level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2.5f, 0.5f);
				level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 1, at.z, 14, 1, 1, 1, 0);
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(at, at).inflate(PILLAR_R, 6, PILLAR_R), dog::foeOf)) {
					if (Math.hypot(v.getX() - at.x, v.getZ() - at.z) > PILLAR_R) continue;
					v.hurt(level.damageSources().onFire(), PILLAR_DAMAGE * off(v));
					v.setRemainingFireTicks(100);
					// Keeps 30% of horizontal speed and throws the foe upward. hurtMarked makes
					// the server send the new motion to the client.
					v.setDeltaMovement(v.getDeltaMovement().x * 0.3, 1.1, v.getDeltaMovement().z * 0.3);
					v.hurtMarked = true;
				}
				shake(level, at, 6, 0.35f);
			} else if (age > PILLAR_T) pillars.remove(i--);
		}

		// Geysers are visual and sound only. This code deals them no damage.
		if (pitOpen() && pt % 60 == 30) {
			int k = level.random.nextInt(6);
			Vec3 g = TrialArena.geyser(k);
			TrialNetwork.fxNear(level, new TrialNetwork.Fx(4, g.x, g.y, g.z, 50, 2.2f, 14, 0xFF8A20), g.x, g.z);
			level.playSound(null, g.x, g.y, g.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.HOSTILE, 3, 0.4f);
		}
	}

	/**
	 * Only element 1 leaves an ember patch. Other values are ignored.
	 */
	public void cometLanded(ServerLevel level, int element, Vec3 at) {
		if (element == 1) embers.add(new Mark(at.x, at.z, t));
	}

	/**
	 * A patch lasts 140 ticks. It shows flames every 3 ticks and burns foes below knee height
	 * every 20 ticks of age. The hit test is the square box, not a circle.
	 */
	private void tickEmbers(ServerLevel level) {
		if (embers.isEmpty()) return;
		Vec3 c = centre();
		for (int i = 0; i < embers.size(); i++) {
			Mark m = embers.get(i);
			int age = t - m.at;
			if (age > 140) { embers.remove(i--); continue; }
			if (age % 3 == 0) {
				for (int k = 0; k < 3; k++) {
					double a = level.random.nextDouble() * Math.PI * 2;
					double r = level.random.nextDouble() * EMBER_R;
					level.sendParticles(ParticleTypes.FLAME, m.x + Math.cos(a) * r, c.y + 0.2, m.z + Math.sin(a) * r, 1, 0.05, 0.1, 0.05, 0.01);
				}
			}
			if (age % 20 == 0) {
				Vec3 at = new Vec3(m.x, c.y, m.z);
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(at, at).inflate(EMBER_R, 1.5, EMBER_R), dog::foeOf)) {
					if (v.getY() >= c.y + 1.2) continue;
					v.hurt(level.damageSources().onFire(), EMBER_DAMAGE * off(v));
					v.setRemainingFireTicks(40);
				}
			}
		}
	}

	/**
	 * Spires come every 60 ticks starting at pt 10, or every 44 when enraged. The first is led by
	 * 10 ticks of target velocity. Spires placed after pt 250 are cleared at phase end before
	 * their nova.
	 */
	private void frost(ServerLevel level, LivingEntity target, int pt) {
		Vec3 c = centre();
		int every = dog.enraged() ? 44 : 60;

		if (pt % every == 10 && target != null) {
			int n = dog.enraged() ? 4 : 3;
			for (int i = 0; i < n; i++) {
				double x, z;
				if (i == 0) { x = target.getX() + target.getDeltaMovement().x * 10; z = target.getZ() + target.getDeltaMovement().z * 10; }
				else {
					double a = level.random.nextDouble() * Math.PI * 2;
					double r = 3 + level.random.nextDouble() * (floorR() - 5);
					x = c.x + Math.cos(a) * r;
					z = c.z + Math.sin(a) * r;
				}
				spires.add(new Mark(x, z, t));
				TrialNetwork.fxNear(level, new TrialNetwork.Fx(15, x, c.y, z, SPIRE_T,
						(float) SPIRE_R, 9, C_FROST), x, z);
			}
			level.playSound(null, c.x, c.y, c.z, SoundEvents.POWDER_SNOW_BREAK, SoundSource.HOSTILE, 3, 0.5f);
		}
		if (pt % 4 == 0) {
			level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 8, c.z, 12, floorR() * 0.7, 4, floorR() * 0.7, 0.05);
		}

		// Each spire rises at age 36 and then chills nearby foes every 20 ticks of age from 40 on.
		// At age 190 it bursts and is removed.
		for (int i = 0; i < spires.size(); i++) {
			Mark m = spires.get(i);
			int age = t - m.at;
			Vec3 at = new Vec3(m.x, c.y, m.z);
			if (age == SPIRE_WARN) {
				m.up = true;
				level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.5f, 0.5f);
				level.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2.5f, 0.6f);
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(at, at).inflate(SPIRE_R, 5, SPIRE_R), dog::foeOf)) {
					if (Math.hypot(v.getX() - at.x, v.getZ() - at.z) > SPIRE_R) continue;
					v.hurt(level.damageSources().freeze(), SPIRE_DAMAGE * off(v));
					// Freeze adds 80 ticks but caps at 60 past the freeze threshold. With a
					// threshold of 140 and 150 frozen, this gives min(200, 230) = 200.
					v.setTicksFrozen(Math.min(v.getTicksRequiredToFreeze() + 60, v.getTicksFrozen() + 80));
					v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 3));
					v.setDeltaMovement(v.getDeltaMovement().x, 0.9, v.getDeltaMovement().z);
					v.hurtMarked = true;
				}
			} else if (age == SPIRE_T) {
				TrialNetwork.fxNear(level, new TrialNetwork.Fx(12, at.x, at.y + 0.1, at.z, 22,
						(float) NOVA_R, 0, C_FROST), at.x, at.z);
				level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3.5f, 0.4f);
				level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 2, at.z, 50, 2, 2, 2, 0.25);
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(at, at).inflate(NOVA_R, 3, NOVA_R), dog::foeOf)) {
					double d = Math.hypot(v.getX() - at.x, v.getZ() - at.z);
					if (d > NOVA_R || v.getY() > c.y + 2.5) continue;
					v.hurt(level.damageSources().freeze(), NOVA_DAMAGE * off(v));
					v.setTicksFrozen(Math.min(v.getTicksRequiredToFreeze() + 40, v.getTicksFrozen() + 60));
					// Near the centre of the burst the push is straight up, so no direction is
					// taken from a near-zero offset.
					Vec3 away = d < 0.3 ? new Vec3(0, 1, 0)
							: new Vec3(v.getX() - at.x, 0, v.getZ() - at.z).normalize();
					v.push(away.x * 0.9, 0.5, away.z * 0.9);
					v.hurtMarked = true;
				}
				// The i-- in remove(i--) keeps the loop on the next spire.
				spires.remove(i--);
			} else if (m.up && age % 20 == 0) {
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(at, at).inflate(2.08, 5, 2.08), dog::foeOf)) {
					v.setTicksFrozen(Math.min(v.getTicksRequiredToFreeze() + 40, v.getTicksFrozen() + 30));
					v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 2));
				}
			}
		}
	}

	/**
	 * The lightning phase combines three hazards: an electrified rim, a floor grid that pulses in
	 * alternating lines, and chain arcs at intervals.
	 */
	private void lightning(ServerLevel level, LivingEntity target, int pt) {
		Vec3 c = centre();
		double R = floorR();

		// The rim check runs every 20 ticks. Since d > R - 1.6, the division is by a positive
		// distance as long as R exceeds 1.6. Each foe on the rim is pushed 1.2 toward the centre.
		if (pt % 20 == 0) {
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(c, c).inflate(R + 3, 14, R + 3), dog::foeOf)) {
				double dx = v.getX() - c.x, dz = v.getZ() - c.z;
				double d = Math.hypot(dx, dz);
				if (d > R - 1.6) {
					v.hurt(level.damageSources().lightningBolt(), CAGE_DAMAGE * off(v));
					v.push(-dx / d * 1.2, 0.4, -dz / d * 1.2);
					v.hurtMarked = true;
					level.sendParticles(ParticleTypes.ELECTRIC_SPARK, v.getX(), v.getY() + 1, v.getZ(), 12, 0.3, 0.6, 0.3, 0.1);
					level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.5f, 1.5f);
				}
			}
		}

		// Each cycle charges, then fires; the live set of grid lines alternates between cycles.
		int ge = (t - gridEpoch) % (GRID_CHARGE * 3 / 2);
		// A cycle is 60 ticks. It strikes at cycle ticks 40 and 50.
		int live = ((t - gridEpoch) / (GRID_CHARGE * 3 / 2)) & 1;
		if (ge == GRID_CHARGE) {
			level.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.5f, 1.4f);
		}
		if (ge >= GRID_CHARGE && (ge - GRID_CHARGE) % 10 == 0) {
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(c, c).inflate(R, 2, R), dog::foeOf)) {
				if (v.getY() > c.y + 1.1) continue;
				double gx = (v.getX() - c.x) / GRID_SPACING;
				double gz = (v.getZ() - c.z) / GRID_SPACING;
				long kx = Math.round(gx), kz = Math.round(gz);
				// Lines lie every 4 blocks from the centre and are 0.8 blocks wide on each side.
				// The & 1 test gives the right parity for negative long indices too.
				boolean onX = Math.abs(gx - kx) * GRID_SPACING < 0.8 && ((kx & 1L) == live);
				// The +1 makes the z lines that are live in a cycle the opposite parity to the x
				// lines. In the first cycle live is 0, so even x lines and odd z lines strike.
				boolean onZ = Math.abs(gz - kz) * GRID_SPACING < 0.8 && (((kz + 1) & 1L) == live);
				if (!onX && !onZ) continue;
				v.hurt(level.damageSources().lightningBolt(), GRID_DAMAGE * off(v));
				v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 2));
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, v.getX(), v.getY() + 0.5, v.getZ(), 10, 0.3, 0.3, 0.3, 0.1);
			}
		}

		// Each arc sets the next one 60 ticks later, or 40 when enraged.
		if (t >= chainAt) {
			chainAt = t + (dog.enraged() ? 40 : 60);
			Vec3 a, b;
			// With the pit open, the arc joins two neighbouring shrines. Otherwise it joins two
			// rim points 108 to 252 degrees apart.
			if (pitOpen()) {
				int k = level.random.nextInt(3);
				a = shrine(k);
				b = shrine((k + 1) % 3);
			} else {
				double ang = level.random.nextDouble() * Math.PI * 2;
				a = new Vec3(c.x + Math.cos(ang) * R, c.y + 1, c.z + Math.sin(ang) * R);
				double ang2 = ang + Math.PI * (0.6 + level.random.nextDouble() * 0.8);
				b = new Vec3(c.x + Math.cos(ang2) * R, c.y + 1, c.z + Math.sin(ang2) * R);
			}
			// One time in three, the far end is moved to the target's chest instead.
			if (target != null && level.random.nextInt(3) == 0) b = target.position().add(0, 1, 0);

			TrialNetwork.fxNear(level, new TrialNetwork.Arc(a.x, a.y, a.z, b.x, b.y, b.z, 14, 0.35f, C_VOLT),
					a.x, a.z);
			level.playSound(null, a.x, a.y, a.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3, 1.1f);

			Vec3 d = b.subtract(a);
			double len = d.length();
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(a, b).inflate(2.5), dog::foeOf)) {
				Vec3 p = v.position().add(0, 1, 0).subtract(a);
				// Projects the foe's chest onto the arc, clamped to its ends, and measures the
				// distance to that nearest point. Java keeps the local off apart from the method
				// off(v).
				double along = Math.max(0, Math.min(len, p.dot(d) / len));
				double off = p.subtract(d.scale(along / len)).length();
				if (off < 2.2) {
					v.hurt(level.damageSources().lightningBolt(), CHAIN_DAMAGE * off(v));
					v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3));
					v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
					level.sendParticles(ParticleTypes.ELECTRIC_SPARK, v.getX(), v.getY() + 1, v.getZ(), 16, 0.4, 0.7, 0.4, 0.12);
				}
			}
		}
	}

	/**
	 * Gives three fixed world points 24 blocks around x 0.5, z 330.5, at 90, 210 and 330 degrees.
	 * They do not follow centre().
	 */
	private static Vec3 shrine(int k) {
		double a = Math.PI / 2 + k * Math.PI * 2 / 3;
		return new Vec3(0.5 + Math.cos(a) * 24, 48.6, 330.5 + Math.sin(a) * 24);
	}

	/**
	 * Gives the damage factor for this boss's fight against v. Every hit in the class is
	 * multiplied by it.
	 */
	private float off(LivingEntity v) {
		return BossFights.offense(BossFights.of(dog), dog, v);
	}

	/**
	 * Shakes the screen for players within 40 blocks, since 1600 is 40 squared.
	 */
	private static void shake(ServerLevel level, Vec3 at, int ticks, float amount) {
		for (ServerPlayer p : level.players()) {
			if (p.distanceToSqr(at) < 1600) ScreenFx.shake(p, ticks, amount);
		}
	}
}
