/*
 * Runs a chapter's street chase, rooftop boss fight and escape as per-tick state machines, each
 * entry point (chase, roof, escape) switching on st.sub and calling Ch6.sub to move to the next
 * sub-stage. Scripted rides follow one pattern: Ch6Stunt.start on the first run, then a loop that
 * calls the stage's *At handler and Ch6Stunt.advance once per step from Ch6Stunt.steps, until
 * Ch6Stunt.over. Effects are keyed to fixed values of st.t or run.t, or to named points of the
 * ride sequence. The boss, cars, props, gusts and effect entities live in the shared Ch6.State, so
 * later stages reuse or respawn what earlier ones created. The roof fight is a second state
 * machine on st.move and st.mt, picking attacks from fixed rotations with rests between them.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.hellfire.ch6.CastEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6BossEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.flashback.hellfire.ch6.Ch6PropEntity;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.cycle.CycleRegistry;
import com.melmelix.rider.cycle.HellCycleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Only static members and a private constructor, so nothing outside can create an instance; every
 * method gets the show and, where needed, the player and chapter state as arguments.
 */
final class Ch6Abigor {
	/**
	 * Translation key used as the speaker for Ch6.line and as the boss bar title; the second phase
	 * appends ".eye" to it for its bar.
	 */
	static final String NAME = "entity.melmelix.hf_abigor";
	/**
	 * Maximum health for every Abigor that abigor spawns; revive also clamps restored health to
	 * this value.
	 */
	static final float HEALTH = 260f;
	/**
	 * Roof height: rider, bike and ground effects sit at or just above it, and keepOnRoof returns
	 * the rider once they fall more than 5 below it.
	 */
	static final double RY = 214;
	/**
	 * Horizontal centre of the roof, used by orbit, clampRoof, the gale shelter points and the
	 * positions of the bolt and twister attacks.
	 */
	static final double RX = 150.5, RZ = -61.5;
	/**
	 * Half width of the square roof as clampRoof applies it: x and z are clamped to the centre ±
	 * (RH − inset), so an inset of 1 allows 20.5 blocks from the centre.
	 */
	static final double RH = 21.5;
	/**
	 * Attack ids stored in st.move; the fight code uses −1 for the circling gap between attacks.
	 */
	static final int M_BLADES = 0, M_DIVE = 1, M_GALE = 2, M_BOLTS = 3;
	/**
	 * Non-attack states: M_STUN is the knocked-down window, M_SLIP the dodge after a lasso outside
	 * the window, M_PHASE the cutscene into the second phase.
	 */
	static final int M_TWIST = 4, M_STUN = 6, M_SLIP = 7, M_PHASE = 8;
	/**
	 * Effect tints: PALE for wind lines, gusts and twisters, RED for the dive's target ring.
	 */
	static final int PALE = 0xBFE8FF, RED = 0xFF3A14;

	private Ch6Abigor() { }

	// enter //
	static void enterChase(Hellfire.Show s, ServerPlayer p, boolean carry) {
		s.setMood(p, 4);
		int[] t = Ch6Plan.TWR;
		// Rebuilds and then touches the box from (t[0], 64, t[3]) to (t[1], 213, t[3]) before the
		// rider is placed; wake later breaks blocks only inside this same height band.
		Ch6.rebuildCity(s, t[0], 64, t[3], t[1], 213, t[3]);
		Ch6.touchCity(s, t[0], 64, t[3], t[1], 213, t[3]);
		Ch6.rider(p, true, 3, true);
		// With carry the rider is moved by Ch6.carryCity, otherwise just dismounted; in both cases
		// a fresh bike then stands at the street start facing yaw 270.
		if (carry) Ch6.carryCity(s, p, -159.5, 64, 5.5, 180f);
		else p.stopRiding();
		HfRider.bike(s, p, Ch6.c(s, -156.5, 64, 2.5), 270f);
	}

	/**
	 * Single spawn path for the boss: yaw 90, full HEALTH, then rage 0.6; revive and every stage's
	 * missing-boss guard go through here.
	 */
	static Ch6BossEntity abigor(Hellfire.Show s, ServerPlayer p, Vec3 at) {
		Ch6BossEntity b = Ch6.boss(s, p, Ch6BossEntity.ABIGOR, at, 90f, HEALTH);
		b.rage(0.6f);
		return b;
	}

	// nodes //
	static void chase(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// Sub-stage 0 is the ride-out cutscene, 1 the confrontation ride, 2 the street chase, and
		// any higher value the tower climb.
		switch (st.sub) {
			case 0 -> rideOut(s, p, st);
			case 1 -> confront(s, p, st);
			case 2 -> chaseRide(s, p, st);
			default -> climb(s, p, st);
		}
	}

	/**
	 * Spawns one cloud puff at a random point with x from x0 to x0 + 49, y from 64.3 to 67.3 and z
	 * from −6 to 6. With a count of 0, sendParticles treats (−1, 0.02, 0) as a direction scaled by
	 * speed 0.9, so the puff drifts toward −x.
	 */
	static void litter(Hellfire.Show s, double x0) {
		Vec3 at = Ch6.c(s, x0 + s.level.random.nextInt(50), 64.3 + s.level.random.nextDouble() * 3, -6 + s.level.random.nextInt(13));
		s.level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 0, -1, 0.02, 0, 0.9);
	}

	static void rideOut(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		HellCycleEntity bike = HfRider.bike(p);
		// Reuses the rider's bike or places a new one at the street start, so the rev sound below
		// has a position to play from.
		if (bike == null || bike.isRemoved()) bike = HfRider.bike(s, p, Ch6.c(s, -156.5, 64, 2.5), 270f);
		// The cutscene is set up only when st.t is 0; st.flag then marks that it is running until
		// the stage is left.
		if (st.t == 0) {
			Vec3 me = Ch6.c(s, -159.5, 64, 7.2);
			Vec3 ride = Ch6.c(s, -156.5, 64.8, 2.5);
			Ch6.put(p, me, 180f, 0f);
			// Five camera shots; the last one has a duration of 4000, so it holds the final
			// framing until the stage ends the wait below.
			Ch6.cam(p, true,
					Hellfire.look(Ch6.c(s, -158, 64.35, -0.6), me.add(0, 1.5, 0), 0),
					Hellfire.look(Ch6.c(s, -158.5, 64.55, 1.4), me.add(0, 1.6, 0), 56),
					Hellfire.look(Ch6.c(s, -152.8, 64.5, 0.4), ride, 0),
					Hellfire.look(Ch6.c(s, -153.6, 64.6, -0.6), ride.add(-1, 0.5, 2), 44),
					Hellfire.look(Ch6.c(s, -153.6, 64.6, -0.6), ride.add(-1, 0.5, 2), 4000));
			Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 1f, 0.8f);
			Hellfire.playTo(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f, 0.6f);
			Ch6.title(p, "ch6.title.wind_rises", 70);
			st.flag = true;
		}
		// While flagged, litter falls every third value and the idle rev plays once at 56; without
		// the flag the stage moves to sub-stage 1 at once.
		if (st.flag) {
			if (st.t % 3 == 0) litter(s, -160);
			if (st.t == 56) Ch6.sound(s, bike != null ? bike.position() : p.position(), CycleRegistry.IDLE.get(), 1.6f, 0.9f);
			// Leaves at 100 at the latest; after 20 it also leaves as soon as SceneCam no longer
			// reports the camera playing. st.flag is cleared first so re-entering this stage
			// starts clean.
			if (st.t >= 100 || st.t > 20 && !SceneCam.playing(p)) {
				st.flag = false;
				Ch6.sub(s, 1);
			}
			return;
		}
		Ch6.sub(s, 1);
	}

	static void confront(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// Starts the confrontation ride on the first run; the loop then runs confrontAt once per
		// step Ch6Stunt.steps reports, advancing after each, so effects tied to one exact step
		// still fire when several steps fall into one tick.
		if (st.t == 0) Ch6Stunt.start(s, p, Ch6Ride.confront(), true);
		for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
			confrontAt(s, p, st, st.stunt);
			Ch6Stunt.advance(s, p);
		}
		// When the ride is over the boss must exist, respawned at x 34 if lost; it is set dashing
		// and st.move cleared before the chase stage starts.
		if (Ch6Stunt.over(st.stunt)) {
			if (st.boss == null || st.boss.isRemoved()) st.boss = abigor(s, p, Ch6.c(s, 34, 70.5, 0.5));
			st.boss.act(Ch6BossEntity.A_DASH);
			st.move = -1;
			Ch6.sub(s, 2);
		}
	}

	/**
	 * Fires the effects for one step of the confrontation ride, keyed to run.t and to named points
	 * of the sequence; f is the rider's frame for that step and at its world position.
	 */
	static void confrontAt(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6Stunt.Run run) {
		int t = run.t;
		Ch6Ride.Seq q = run.seq;
		Ch6Ride.Frame f = run.frame();
		Vec3 at = Ch6.c(s, f.x, f.y, f.z);
		// The boss's hover point comes from Ch6Ride.ABIGOR_AT; air is that point, and the twister
		// at "form" stands below it at y 64.
		double[] ab = Ch6Ride.ABIGOR_AT;
		Vec3 air = Ch6.c(s, ab[0], ab[1], ab[2]);
		int stop = q.m("stop"), launch = q.m("launch"), flee = q.m("flee");
		// Street litter every third step until launch, starting 150 blocks before x 0 and spanning
		// 50 blocks.
		if (t < launch && t % 3 == 0) litter(s, -150);
		if (run.at("gust")) {
			Ch6.fx(s, Ch6FxEntity.GUST, at.add(16, 1.2, 0), 90f, 4f, 3f, 18, PALE);
			Ch6.parts(s, ParticleTypes.CLOUD, at.add(6, 1, 0), 120, 3, 1.2, 4, 0.4);
			Ch6.sound(s, at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.5f);
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9f, 0.8f);
			ScreenFx.shake(p, 14, 0.7f);
		}
		// Between the gust and stop the bike skids: flame and lava under it every step and a
		// grinding sound every third step.
		if (t > q.m("gust") && t <= stop) {
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.2, 0), 14, 0.9, 0.1, 0.9, 0.04);
			Ch6.parts(s, ParticleTypes.LAVA, at.add(0, 0.2, 0), 2, 0.8, 0.1, 0.8, 0);
			if (t % 3 == 0) Ch6.sound(s, at, SoundEvents.GRINDSTONE_USE, 1.6f, 0.5f);
		}
		if (run.at("form")) {
			Ch6.fx(s, Ch6FxEntity.TWISTER, Ch6.c(s, ab[0], 64, ab[2]), 0, 9, 3, 130, PALE);
			Ch6.sound(s, air, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.5f);
			Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 1f, 1.1f);
			// The boss is spawned at the hover point if it does not exist yet; flee repeats the
			// same guard because it can be removed between these points.
			if (st.boss == null || st.boss.isRemoved()) st.boss = abigor(s, p, air);
			st.boss.act(Ch6BossEntity.A_FORM);
			st.boss.face(at);
		}
		// The first taunt is skipped entirely, line and bolt included, when the boss is missing.
		if (run.at("taunt1") && st.boss != null) {
			st.boss.act(Ch6BossEntity.A_TAUNT);
			Ch6.sound(s, air, SoundEvents.BREEZE_IDLE_AIR, 3f, 0.5f);
			Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.1");
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9f, 1.2f);
			bolt(s, Ch6.c(s, ab[0] + 14, 94, -14));
		}
		if (run.at("taunt2")) Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.2");
		// At flee the boss dashes off to x 34, and a police car spawned at x −197 drives to −153;
		// it is added to st.cars, whose first entry every later stage treats as the chasing car.
		if (t == flee) {
			if (st.boss == null || st.boss.isRemoved()) st.boss = abigor(s, p, air);
			st.boss.act(Ch6BossEntity.A_DASH);
			st.boss.glideTo(Ch6.c(s, 34, 70.5, 0.5), 1.5);
			Ch6.sound(s, air, SoundEvents.BREEZE_SHOOT, 3f, 0.5f);
			Ch6PropEntity car = Ch6.prop(s, 1, Ch6.c(s, -197, 64, 0.6), 270f, 1);
			car.flyTo(Ch6.c(s, -153, 64, 0.6), 1.7, 270f);
			st.cars.add(car);
			Hellfire.playTo(p, StoryRegistry.SIREN.get(), 1f, 1f);
		}
		// The chasing car is read fresh each step and stays null until a car has been added to the
		// list.
		Ch6PropEntity car = st.cars.isEmpty() ? null : st.cars.get(0);
		if (t == flee + 14) Ch6.line(p, "entity.melmelix.hf_cast.officer", "ch6.cop.radio");
		// 26 steps after flee the car slows to speed 0.5 and turns to yaw 300 at (−148.5, 2.2).
		if (t == flee + 26 && car != null) {
			car.flyTo(Ch6.c(s, -148.5, 64, 2.2), 0.5, 300f);
			Ch6.sound(s, car.position(), SoundEvents.GRINDSTONE_USE, 2f, 0.6f);
		}
		if (run.at("rev")) {
			Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 0.9f);
			Ch6Net.burn(p, 30, 1);
			ScreenFx.shake(p, 20, 0.5f);
		}
		// From rev until launch, flame bursts under the bike every other step.
		if (t >= q.m("rev") && t < launch && t % 2 == 0)
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.4, 0), 24, 1, 0.3, 1, 0.12);
		if (t == launch) {
			Ch6.sound(s, at, CycleRegistry.LAUNCH.get(), 2f, 1f);
			Ch6.sound(s, at, HellfireRegistry.BIKE_REV.get(), 1.6f, 0.8f);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.4, 0), 160, 1.4, 0.5, 1.4, 0.25);
			ScreenFx.shake(p, 12, 0.6f);
			ScreenFx.flash(p, 0xFF8A30, 4);
		}
		if (t > launch) {
			// After launch the car aims 15 blocks behind the rider's x but never past x −8; with
			// f.x at 20 it aims for −8 instead of 5.
			if (car != null && !car.isRemoved()) car.flyTo(Ch6.c(s, Math.min(f.x - 15, -8), 64, 1.6), 1.55, 270f);
			if (t % 40 == 0) Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.7f, 1f);
			// Every ninth step after launch one street light near the rider may be knocked out.
			if (t % 9 == 0) streetAnswer(s, at);
		}
	}

	// Breaks the first ochre street light found near the rider in up to 24 tries.
	static void streetAnswer(Hellfire.Show s, Vec3 at) {
		// Each try picks x and z offsets from −8 to 8 and always looks 8 blocks above the rider's
		// block; the first froglight hit ends the call, so at most one breaks, and none if all 24
		// tries miss.
		BlockPos base = BlockPos.containing(at);
		for (int i = 0; i < 24; i++) {
			BlockPos q = base.offset(s.level.random.nextInt(17) - 8, 8, s.level.random.nextInt(17) - 8);
			if (!s.level.getBlockState(q).is(Blocks.OCHRE_FROGLIGHT)) continue;
			// Hellfire.touched receives the block position as both corners before the block is
			// replaced.
			Hellfire.touched(s, q, q);
			// Flag 2 sends the change to clients without updating neighbouring blocks.
			s.level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
			Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, Vec3.atCenterOf(q), 30, 0.3, 0.3, 0.3, 0.3);
			Ch6.sound(s, Vec3.atCenterOf(q), SoundEvents.GLASS_BREAK, 1.5f, 1.3f);
			return;
		}
	}

	static void chaseRide(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// Only on the first run: danger off, the chase ride started, the boss ensured 36 blocks
		// out at x 36 and set dashing, and the gust list emptied.
		if (st.t == 0) {
			s.danger = false;
			Ch6Stunt.start(s, p, Ch6Ride.chase(), true);
			if (st.boss == null || st.boss.isRemoved()) st.boss = abigor(s, p, Ch6.c(s, 36, 70.5, 0.5));
			st.boss.act(Ch6BossEntity.A_DASH);
			st.gusts.clear();
			st.n = 0;
		}
		for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
			chaseAt(s, p, st, st.stunt);
			Ch6Stunt.advance(s, p);
		}
		// At the end of the ride Abigor's flee line plays and the climb stage, sub-stage 3,
		// begins.
		if (Ch6Stunt.over(st.stunt)) {
			Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.flee");
			if (st.boss != null) Ch6.sound(s, st.boss.position(), SoundEvents.BREEZE_SHOOT, 3f, 0.6f);
			Ch6.sub(s, 3);
		}
	}

	/**
	 * z positions of the two blade lanes; the sequence's point "blade1" uses lane 0 and "blade2"
	 * lane 1.
	 */
	static final double[] BLADE_LANES = { 0.5, 4.5 };

	static void chaseAt(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6Stunt.Run run) {
		int t = run.t;
		Ch6Ride.Seq q = run.seq;
		Ch6Ride.Frame f = run.frame();
		Vec3 at = Ch6.c(s, f.x, f.y, f.z);
		Ch6BossEntity b = st.boss;
		if (b != null && !b.isRemoved()) {
			// The boss hovers 36 blocks ahead of the rider, capped at x 134, bobbing up to 1.2 in
			// y and swaying up to 4 in z. Glide speed is a quarter of its distance, clamped to 0.3
			// to 6: at 20 blocks it moves at 5, at 1 block at 0.3.
			Vec3 to = Ch6.c(s, Math.min(134, f.x + 36), 70.5 + Math.sin(t * 0.07) * 1.2, Math.sin(t * 0.031) * 4);
			b.glideTo(to, Mth.clamp(Math.sqrt(b.position().distanceToSqr(to)) * 0.25, 0.3, 6));
			b.face(at);
		}
		// The chasing car keeps 17 blocks behind the rider's x in its lane at z 1.6.
		if (!st.cars.isEmpty() && !st.cars.get(0).isRemoved()) st.cars.get(0).flyTo(Ch6.c(s, f.x - 17, 64, 1.6), 1.6, 270f);
		if (t % 40 == 20) Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.6f, 1f);
		if (t % 3 == 0) litter(s, f.x - 10);
		if (t % 9 == 0) streetAnswer(s, at);
		// Each lane is marked on the street first, then a gust is shot down it toward the rider.
		for (int i = 0; i < BLADE_LANES.length; i++) {
			int m = q.m("blade" + (i + 1));
			// At the lane's point a line is drawn 14 blocks ahead of the rider and the boss
			// slashes; 16 steps later a gust is spawned in that lane at the boss's x, only if the
			// boss is present.
			if (t == m) {
				Ch6.fx(s, Ch6FxEntity.LINE, Ch6.c(s, f.x + 14, 64.02, BLADE_LANES[i]), 270f, 44, 3.6f, 18, PALE);
				if (b != null) {
					b.act(Ch6BossEntity.A_SLASH);
					Ch6.sound(s, b.position(), SoundEvents.BREEZE_INHALE, 3f, 0.7f);
				}
			}
			if (t == m + 16 && b != null) {
				Vec3 from = Ch6.c(s, Ch6.lx(s, b.getX()), 65.2, BLADE_LANES[i]);
				st.gusts.add(Ch6.fx(s, Ch6FxEntity.GUST, from, 90f, 3.4f, 2.6f, 40, PALE));
				Ch6.sound(s, from, SoundEvents.BREEZE_SHOOT, 3f, 0.8f);
			}
		}
		// Each stored gust moves 2.6 blocks toward −x per step with no end point; the shake plays
		// in the step where its x goes from at-or-above the rider's x to below it.
		for (Ch6FxEntity g : st.gusts) {
			if (g.isRemoved()) continue;
			double was = g.getX();
			g.setPos(was - 2.6, g.getY(), g.getZ());
			Ch6.parts(s, ParticleTypes.CLOUD, g.position(), 4, 0.3, 0.8, 1.2, 0.02);
			if (was >= at.x && g.getX() < at.x) { // the gust passes the rider
				Ch6.sound(s, at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2f, 1.2f);
				ScreenFx.shake(p, 6, 0.6f);
			}
		}
		if (run.at("twister")) {
			double[] tw = Ch6Ride.TWISTER_AT;
			Ch6.fx(s, Ch6FxEntity.TWISTER, Ch6.c(s, tw[0], tw[1], tw[2]), 0, 7, 2.2f, 90, PALE);
			Ch6.sound(s, Ch6.c(s, tw[0], tw[1], tw[2]), SoundEvents.BREEZE_IDLE_GROUND, 3f, 0.6f);
		}
		// While the rider's frame is within 0.8 of the twister's x, every step shakes the screen
		// and plays a roar.
		if (Math.abs(f.x - Ch6Ride.TWISTER_AT[0]) < 0.8) {
			ScreenFx.shake(p, 10, 0.7f);
			Ch6.sound(s, at, CycleRegistry.ROAR.get(), 1.6f, 1.1f);
		}
	}

	// Twisters drift with the wind and hit the rider passing under them.
	static void twisters(Hellfire.Show s, ServerPlayer p, Ch6.State st, Entity by, double dx, double sway) {
		// Moves every live twister in st.fx by dx along x and sways its z by sway times a sine of
		// its own tickCount and id, so twisters with different ids sway out of step. fight passes
		// 0 and 0, leaving them in place and only checking hits.
		for (Entity e : st.fx) {
			if (!(e instanceof Ch6FxEntity f && f.kind() == Ch6FxEntity.TWISTER && !e.isRemoved())) continue;
			e.setPos(e.getX() + dx, e.getY(), e.getZ() + Math.sin((e.tickCount + e.getId() * 13) * 0.06) * sway);
			if (e.tickCount % 12 == 0) Ch6.sound(s, e.position(), SoundEvents.BREEZE_IDLE_GROUND, 1.2f, 0.6f);
			// A hit needs the rider within 2.4 blocks (compared squared), below the twister's base
			// + 5, a twister older than 10 ticks and no remaining invulnerability; setting
			// invulnerableTime to 20 then blocks any twister from hitting again for that time.
			if (Ch6.dist2(p.position(), e.position()) < 2.4 * 2.4 && p.getY() < e.getY() + 5 && e.tickCount > 10 && p.invulnerableTime <= 0) {
				Ch6.hit(s, p, by, 2f, new Vec3((s.level.random.nextDouble() - 0.5) * 0.8, 0.95, (s.level.random.nextDouble() - 0.5) * 0.8));
				p.invulnerableTime = 20;
			}
		}
	}

	static void sweep(Ch6.State st) {
		// Discards every live effect in st.fx, twisters and vortex included, unlike end, which
		// keeps those two kinds; climb and bridge call this on their first run.
		for (Entity e : st.fx) if (e instanceof Ch6FxEntity && !e.isRemoved()) e.discard();
		st.gusts.clear();
		st.carrier = null;
		st.move = -1;
		st.way = null;
	}

	/**
	 * Breaks facade glass and froglights in a 5-wide column, x − 2 to x + 2, between y0 and y1 in
	 * the wall plane z t[3], and returns how many blocks were removed. wake(s, 150.5, 100, 103)
	 * checks x 148 to 152 and y 100 to 103, 20 blocks in all.
	 */
	static int wake(Hellfire.Show s, double x, double y0, double y1) {
		int[] t = Ch6Plan.TWR;
		int bx = (int) Math.floor(x), broke = 0;
		for (int xx = bx - 2; xx <= bx + 2; xx++)
			for (int y = (int) Math.floor(y0); y <= (int) Math.floor(y1); y++) {
				// Rows at or below 69 and at or above 213 are never broken, whatever y0 and y1 ask
				// for.
				if (y <= 69 || y >= 213) continue;
				BlockPos pos = Ch6.cb(s, xx, y, t[3]);
				BlockState have = s.level.getBlockState(pos);
				if (have.is(Blocks.GRAY_STAINED_GLASS) || have.is(Blocks.BLUE_STAINED_GLASS)
						|| have.is(Blocks.CYAN_STAINED_GLASS) || have.is(Blocks.PEARLESCENT_FROGLIGHT)
						|| have.is(Blocks.OCHRE_FROGLIGHT)) {
					s.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
					// The counter rises for every broken block, but only the first five get shard
					// particles, which sit 1.2 past the block's z edge.
					if (broke++ < 5) s.level.sendParticles(
							new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
							pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 1.2, 8, 0.3, 0.3, 0.2, 0.25);
				}
			}
		return broke;
	}

	/**
	 * Sends n flame puffs to this player only, stacked from at: puff k sits at dir × (2.2k + 1),
	 * so dir −1 trails below the bike and +1 above it. With n 9 the column spans 1 to 18.6 blocks.
	 */
	static void thread(Hellfire.Show s, ServerPlayer p, Vec3 at, double dir, int n) {
		for (int k = 0; k < n; k++)
			s.particlesTo(p, ParticleTypes.FLAME, at.add(0, dir * (k * 2.2 + 1), 0.15), 3, 0.2, 0.8, 0.04);
	}

	static void climb(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// First run only: clears all effects, starts the climb ride, ensures the boss near x 138
		// and sends it gliding to (150.5, 73, −35).
		if (st.t == 0) {
			s.danger = false;
			sweep(st);
			Ch6Stunt.start(s, p, Ch6Ride.climb(), true);
			if (st.boss == null || st.boss.isRemoved()) st.boss = abigor(s, p, Ch6.c(s, 138, 71, 0.5));
			st.boss.act(Ch6BossEntity.A_DASH);
			st.boss.glideTo(Ch6.c(s, 150.5, 73, -35), 2.6);
		}
		for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
			climbAt(s, p, st, st.stunt);
			Ch6Stunt.advance(s, p);
		}
		// When the ride ends the chase is marked done, the stunt is ended and beat 15 is entered.
		if (Ch6Stunt.over(st.stunt)) {
			Hellfire.mark(p, "hf.chase");
			Ch6Stunt.end(s, p, false);
			Beats.enter(s, p, 15, false);
		}
	}

	static void climbAt(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6Stunt.Run run) {
		int t = run.t;
		Ch6Ride.Seq q = run.seq;
		Ch6Ride.Frame f = run.frame();
		Vec3 at = Ch6.c(s, f.x, f.y, f.z);
		Ch6BossEntity b = st.boss;
		// Named points of the climb sequence are read once per step and compared with run.t below.
		int hit = q.m("hit"), leap = q.m("leap"), land = q.m("land");
		int cops = q.m("cops");
		// He looks at the roof first, then rises.
		if (t == 14 && b != null) {
			b.face(Ch6.c(s, RX, RY, RZ));
			b.glideTo(Ch6.c(s, 150.5, 224, -35), 3);
			Ch6.sound(s, b.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.6f);
		}
		// A police car pulls up and two officers get out.
		Ch6PropEntity car = st.cars.isEmpty() ? null : st.cars.get(0);
		// On the first step the chasing car, if still present, is teleported to x 78 and driven on
		// toward x 119.
		if (t == 0 && car != null && !car.isRemoved()) {
			car.moveTo(Ch6.c(s, 78, 64, 1.6));
			car.flyTo(Ch6.c(s, 119, 64, 1), 1.5, 270f);
		}
		// At cops a replacement car is spawned at x 119 if the chasing one is gone, then it pulls
		// in at speed 0.45 and yaw 238.
		if (t == cops) {
			if (car == null || car.isRemoved()) {
				car = Ch6.prop(s, 1, Ch6.c(s, 119, 64, 1), 270f, 1);
				st.cars.add(car);
			}
			car.flyTo(Ch6.c(s, 122, 64, 0.2), 0.45, 238f);
			Ch6.sound(s, car.position(), SoundEvents.GRINDSTONE_USE, 2f, 0.6f);
			Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.8f, 1f);
		}
		// Ten steps later two officers stand on either side of the car, both looking up the tower
		// at RY − 90.
		if (t == cops + 10 && car != null) {
			Vec3 cp = Ch6.c(s, 122, 64, 0.2);
			Vec3 up = Ch6.c(s, RX, RY - 90, -39);
			CastEntity left = Ch6.cast(s, 0, cp.add(-0.6, 0, 2.6), 0, 2);
			CastEntity right = Ch6.cast(s, 1, cp.add(0.8, 0, -2.6), 0, 0);
			left.lookAt(up);
			right.lookAt(up);
			Ch6.sound(s, cp, SoundEvents.IRON_DOOR_OPEN, 1.4f, 0.8f);
			Ch6.line(p, "entity.melmelix.hf_cast.officer", "ch6.cop.up");
		}
		if (t == hit) {
			Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 1.1f);
			Ch6.sound(s, at, SoundEvents.GLASS_BREAK, 2.5f, 0.6f);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.6, -0.4), 120, 1.0, 0.6, 0.3, 0.2);
			ScreenFx.shake(p, 12, 0.7f);
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9f, 1f);
		}
		// Climbing: the facade breaks away under the bike.
		if (f.mode == 2) {
			// Each climbing step breaks the rows 1 to 4 below the rider's frame; the glass sound
			// plays only on even steps that broke something.
			int broke = wake(s, f.x, f.y - 4, f.y - 1);
			if (broke > 0 && t % 2 == 0)
				Ch6.sound(s, at, SoundEvents.GLASS_BREAK, 1.6f, 0.8f + s.level.random.nextFloat() * 0.5f);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, -0.6, 0.3), 8, 0.6, 0.8, 0.15, 0.05);
			thread(s, p, at, -1, 9);
			// Every 40 steps, at remainder 12, a bolt strikes 10 blocks to a random side and 12
			// above the rider, one block past Ch6Ride.FACE.
			if (t % 40 == 12) {
				bolt(s, Ch6.c(s, f.x + (s.level.random.nextBoolean() ? 10 : -10), f.y + 12, Ch6Ride.FACE + 1));
			}
			if (t % 10 == 0) {
				// Engine pitch rises with height: 1 at y 64 and 1.5 at y 214, since (214 − 64) /
				// 300 is 0.5.
				Ch6.sound(s, at, CycleRegistry.RUN.get(), 1.6f, 1f + (float) ((f.y - 64) / 300));
				ScreenFx.shake(p, 10, 0.2f);
			}
		}
		if (t == leap) {
			Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 1f, 1f);
			Hellfire.playTo(p, CycleRegistry.ROAR.get(), 1f, 1.1f);
			Ch6.parts(s, ParticleTypes.FLAME, at, 120, 1.0, 0.6, 0.6, 0.2);
		}
		if (run.at("apex")) {
			bolt(s, Ch6.c(s, 161.5, 227, RZ + 2));
			ScreenFx.flash(p, 0xDCEBFF, 5);
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.9f);
		}
		// Flame trail every other step between leap and land.
		if (t > leap && t < land && t % 2 == 0)
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.3, 0), 4, 0.5, 0.3, 0.5, 0.01);
		if (t == land) {
			Ch6.fx(s, Ch6FxEntity.SHOCK, at.add(0, 0.1, 0), 0, 7, 1, 12, 0xFF6A1E);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.3, 0), 200, 1.6, 0.3, 1.6, 0.25);
			Ch6.parts(s, ParticleTypes.LAVA, at.add(0, 0.3, 0), 20, 1.2, 0.2, 1.2, 0);
			Ch6.sound(s, at, HellfireRegistry.BIKE_LAND.get(), 2f, 0.8f);
			Ch6.sound(s, at, SoundEvents.GENERIC_EXPLODE.value(), 1f, 1.3f);
			ScreenFx.shake(p, 16, 0.9f);
		}
		// Skid flames for 18 steps after landing, with a grinding sound every third step.
		if (t > land && t <= land + 18) {
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.2, 0), 16, 0.9, 0.1, 0.9, 0.04);
			if (t % 3 == 0) Ch6.sound(s, at, SoundEvents.GRINDSTONE_USE, 1.6f, 0.5f);
		}
	}

	/**
	 * Draws a jagged column of 22 segments rising 1.4 each, about 29 blocks tall, with x and z
	 * each drifting up to ±0.65 per segment so the line zigzags; a flash and two sounds mark the
	 * base.
	 */
	static void bolt(Hellfire.Show s, Vec3 at) {
		double x = at.x, z = at.z;
		for (int i = 0; i < 22; i++) {
			double y = at.y + i * 1.4;
			x += (s.level.random.nextDouble() - 0.5) * 1.3;
			z += (s.level.random.nextDouble() - 0.5) * 1.3;
			s.level.sendParticles(ParticleTypes.END_ROD, x, y, z, 5, 0.12, 0.6, 0.12, 0);
			s.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 3, 0.2, 0.6, 0.2, 0.3);
		}
		s.level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
		Ch6.sound(s, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 4f, 0.8f);
		Ch6.sound(s, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 6f, 0.9f);
	}

	// Roof //
	static void enterRoof(Hellfire.Show s, ServerPlayer p, boolean carry) {
		// Seats rider and bike at Ch6Ride.ROOF_END and spawns a new boss 7 above the roof centre,
		// idle and facing the rider, before the roof stages begin.
		s.setMood(p, 4);
		s.hold(Ch6.c(s, RX, RY, RZ), 4);
		Ch6.rider(p, true, 3, true);
		double[] end = Ch6Ride.ROOF_END;
		// With carry the rider is moved by Ch6.carryCity; otherwise they are dismounted and
		// teleported to the same point, 1.6 short in x and 1.5 past in z of the bike.
		if (carry) Ch6.carryCity(s, p, end[0] - 1.6, RY, end[2] + 1.5, 180f);
		else {
			p.stopRiding();
			Ch6.put(p, Ch6.c(s, end[0] - 1.6, RY, end[2] + 1.5), 180f, 0);
		}
		HfRider.bike(s, p, Ch6.c(s, end[0], end[1], end[2]), 252f);
		Ch6.State st = s.ch6;
		st.boss = abigor(s, p, Ch6.c(s, RX, RY + 7, RZ));
		st.boss.act(Ch6BossEntity.A_IDLE);
		st.boss.face(p.position());
	}

	static void roof(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		Ch6BossEntity b = st.boss;
		// If he has been lost during the fight, bring him back.
		if ((b == null || b.isRemoved()) && st.sub >= 3 && st.sub <= 5) b = revive(s, p, st);
		else if ((b == null || b.isRemoved()) && st.sub < 6) {
			Beats.enter(s, p, 15, true);
			return;
		}
		// keepOnRoof runs from the helicopter stage through the vortex build-up, not during the
		// intro or the final vortex.
		if (st.sub >= 1 && st.sub <= 6) keepOnRoof(s, p, st, b);
		// Distant thunder every 160, at remainder 90, until the final vortex.
		if (st.t % 160 == 90 && st.sub < 7)
			Hellfire.playTo(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f, 0.7f + s.level.random.nextFloat() * 0.3f);
		// Ch6.score gets 6 in the helicopter, throw and first-phase stages, 7 in the second phase
		// and the spin, and 0 in the intro and final vortex.
		Ch6.score(p, st, st.sub >= 1 && st.sub <= 5 ? (st.sub >= 4 ? 7 : 6) : 0);
		switch (st.sub) {
			case 0 -> roofIntro(s, p, st, b);
			case 1 -> heli(s, p, st, b);
			case 2 -> hurl(s, p, st, b);
			case 3, 4 -> fight(s, p, st, b);
			case 5 -> spin(s, p, st, b);
			default -> vortex(s, p, st, b);
		}
	}

	// Falling off the roof puts the rider back on it.
	static void keepOnRoof(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		// Does nothing while the rider is above RY − 5; below that they are put back 8 blocks from
		// the centre in z, keeping their yaw. They are only hurt while s.danger is on, which
		// startFight sets and spin clears.
		if (p.getY() >= RY - 5) return;
		Ch6.put(p, Ch6.c(s, RX, RY + 0.2, RZ + 8), p.getYRot(), 0);
		Ch6.parts(s, ParticleTypes.CLOUD, p.position().add(0, 1, 0), 40, 0.6, 1, 0.6, 0.1);
		Ch6.sound(s, p.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2f, 0.7f);
		if (s.danger && b != null) Ch6.hit(s, p, b, 2f, null);
		s.hint(p, "ch6.edge");
	}

	/**
	 * Point on a circle of radius r around the roof centre at height y, angle 0 pointing along +x:
	 * angle 0 with radius 24 gives (RX + 24, y, RZ).
	 */
	static Vec3 orbit(Hellfire.Show s, double angle, double r, double y) {
		return Ch6.c(s, RX + Math.cos(angle) * r, y, RZ + Math.sin(angle) * r);
	}

	static void roofIntro(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		int t = st.t;
		Vec3 mid = Ch6.c(s, RX, RY, RZ);
		if (t == 0) {
			// Seven shots: a wide view of the roof, a pan toward another spot, then a hold on the
			// boss; the last shot's 4000 keeps it until the exit check below.
			Ch6.cam(p, true,
					Hellfire.look(Ch6.c(s, 182, 230, -24), mid.add(0, 2, 0), 0),
					Hellfire.look(Ch6.c(s, 176, 223, -30), mid.add(0, 3, 0), 60),
					Hellfire.look(Ch6.c(s, 155.6, 214.7, -51), Ch6.c(s, 122, 217, -55.5), 0),
					Hellfire.look(Ch6.c(s, 154.8, 214.9, -50.2), Ch6.c(s, 121, 222, -56.5), 90),
					Hellfire.look(Ch6.c(s, 155, 215.2, -46), b.position().add(0, 1.6, 0), 0),
					Hellfire.look(Ch6.c(s, 153.5, 215.4, -48), b.position().add(0, 1.6, 0), 80),
					Hellfire.look(Ch6.c(s, 153.5, 215.4, -48), b.position().add(0, 1.6, 0), 4000));
			Hellfire.playTo(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 1f, 0.6f);
			bolt(s, Ch6.c(s, 166.5, 235, -77.5));
			Ch6.title(p, "ch6.title.roof", 70);
		}
		// At 50 the helicopter appears below the roof and flies to its orbit start 31 out at
		// height 223; the same angle goes into st.w for heli to continue from.
		if (t == 50) {
			st.heli = Ch6.prop(s, 0, Ch6.c(s, 116, 200, -44), 270f, 1);
			st.heli.flyTo(orbit(s, 2.9845130209103035, 31, 223), 0.5, Float.NaN);
			st.w = 2.9845130209103035;
		}
		if (st.heli != null && t % 30 == 0)
			Ch6.sound(s, st.heli.position(), HellfireRegistry.COPTER_ROTOR.get(), 4f, 1f);
		if (t == 96) Ch6.line(p, "entity.melmelix.hf_polheli", "ch6.heli.1");
		if (t == 170) {
			b.act(Ch6BossEntity.A_TAUNT);
			Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.3");
			Ch6.sound(s, b.position(), SoundEvents.BREEZE_IDLE_AIR, 3f, 0.5f);
		}
		// Leaves at 250, or after 60 once the camera stops. If that happens before the helicopter
		// appeared, it is spawned directly on its orbit. A HOOK boss entity is then placed at the
		// helicopter as the lasso target.
		if (t >= 250 || t > 60 && !SceneCam.playing(p)) {
			Ch6.endCam(p);
			if (st.heli == null) {
				st.heli = Ch6.prop(s, 0, orbit(s, 2.9845130209103035, 31, 223), 270f, 1);
				st.w = 2.9845130209103035;
			}
			st.anchor = Ch6.boss(s, p, Ch6BossEntity.HOOK, st.heli.position(), 0, 100);
			b.act(Ch6BossEntity.A_IDLE);
			b.glideTo(Ch6.c(s, RX, RY + 13, RZ - 6), 0.3);
			s.hint(p, "ch6.lasso_heli");
			st.flag = false;
			Ch6.sub(s, 1);
		}
	}

	static void heli(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		Ch6PropEntity h = st.heli;
		// Both the helicopter and its hook are required; if either has been removed, beat 15
		// restarts.
		if (h == null || h.isRemoved() || st.anchor == null || st.anchor.isRemoved()) {
			Beats.enter(s, p, 15, true);
			return;
		}
		// The angle grows 0.011 per tick, a full orbit in about 571 ticks, on a circle of radius
		// 25 at height 221 ± 1.2.
		st.w += 0.011;
		Vec3 to = orbit(s, st.w, 25, 221 + Math.sin(st.t * 0.03) * 1.2);
		Vec3 mid = Ch6.c(s, RX, RY, RZ);
		// Yaw toward the roof centre: atan2 gives the direction in degrees from +x, and
		// subtracting 90 turns it into Minecraft yaw, where 0 faces +z.
		float yaw = (float) (Math.toDegrees(Math.atan2(mid.z - to.z, mid.x - to.x)) - 90);
		h.flyTo(to, 0.6, yaw);
		// The hook is moved to 0.4 below the helicopter every tick so the lasso target stays on
		// it.
		st.anchor.place(h.position().add(0, -0.4, 0), 0);
		if (st.t % 30 == 0) Ch6.sound(s, h.position(), HellfireRegistry.COPTER_ROTOR.get(), 4f, 1f);
		if (st.t % 160 == 100) s.hint(p, "ch6.lasso_heli");
		if (st.t == 200) Ch6.line(p, "entity.melmelix.hf_polheli", "ch6.heli.warn");
		b.face(p.position());
		// Caught when the lasso lands on it, or, late on, when the chain is let go
		// while looking at it.
		boolean using = p.isUsingItem() && ChainManifest.isChain(p.getUseItem());
		// let is true only in the tick the chain stops being used, since st.flag still holds the
		// previous tick's using.
		boolean let = st.flag && !using;
		st.flag = using;
		boolean caught = HfRider.lassoTarget(p) == st.anchor;
		// After 900, letting go while looking within about 37 degrees of the helicopter (dot
		// product above 0.8) also counts as a catch.
		if (!caught && let && st.t > 900) {
			Vec3 d = h.position().subtract(p.getEyePosition()).normalize();
			caught = d.dot(p.getLookAngle()) > 0.8;
		}
		// After 2200 the stage moves on even without a catch.
		if (caught || st.t > 2200) Ch6.sub(s, 2);
	}

	static void hurl(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		Ch6PropEntity h = st.heli;
		int t = st.t;
		// Without a helicopter, at or before its explosion tick, the throw is skipped and the
		// fight starts at once.
		if (h == null && t <= 190) { startFight(s, p, st, b); return; }
		Vec3 me = p.position();
		if (t == 0) {
			HfRider.lassoEnd(p);
			if (st.anchor != null) { st.anchor.discard(); st.anchor = null; }
			Vec3 stand = Ch6.c(s, RX, RY, RZ + 6);
			// d, the flat unit direction from the stand point to the helicopter, orients the
			// rider, the held position 13 out and 6.5 up, and every camera shot.
			Vec3 d = h.position().subtract(stand).multiply(1, 0, 1).normalize();
			float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90);
			Ch6.put(p, stand, yaw, -20f);
			me = stand;
			st.dir = d;
			// The chain is attached for 400, well past the throw at 104, and chainRest releases it
			// at the throw.
			HfRider.chainTo(p, h, 400);
			h.state(2);
			h.flyTo(stand.add(d.scale(13)).add(0, 6.5, 0), 0.32, Float.NaN);
			// Held high, it tugs. Then harder. Then it flies.
			Vec3 side = new Vec3(-d.z, 0, d.x);
			Ch6.cam(p, false,
					Hellfire.look(stand.add(side.scale(8)).add(d.scale(4)).add(0, 1.2, 0), stand.add(d.scale(7)).add(0, 4, 0), 0),
					Hellfire.look(stand.add(side.scale(6.5)).add(d.scale(3)).add(0, 1.6, 0), stand.add(d.scale(6)).add(0, 4, 0), 78),
					Hellfire.look(stand.add(d.scale(-3.2)).add(side.scale(-1)).add(0, 0.5, 0), stand.add(d.scale(5)).add(0, 5, 0), 0),
					Hellfire.look(stand.add(d.scale(-2.6)).add(side.scale(-0.8)).add(0, 0.5, 0), stand.add(d.scale(-6)).add(0, 8, 0), 34),
					Hellfire.look(stand.add(d.scale(6)).add(side.scale(5)).add(0, 3, 0), stand.add(d.scale(-60)).add(0, 0, 0), 0),
					Hellfire.look(stand.add(d.scale(5)).add(side.scale(4)).add(0, 3, 0), stand.add(d.scale(-90)).add(0, -14, 0), 90),
					Hellfire.look(stand.add(d.scale(5)).add(side.scale(4)).add(0, 3, 0), stand.add(d.scale(-90)).add(0, -14, 0), 4000));
			Ch6.sound(s, me, ChainRegistry.HOOK.get(), 2f, 0.7f);
			Ch6.line(p, "entity.melmelix.hf_polheli", "ch6.heli.2");
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 1f);
		}
		// Until the throw, every 10 ticks the rotor pitch climbs by 0.06 per tick: 1.2 at 0 and
		// 1.8 at 100.
		if (t < 104 && t % 10 == 0) {
			Ch6.sound(s, h.position(), HellfireRegistry.COPTER_ROTOR.get(), 4f, 1.2f + t * 0.006f);
			Ch6.sound(s, me, ChainRegistry.PULL.get(), 1.2f, 0.8f);
			ScreenFx.shake(p, 10, 0.3f);
		}
		// At 80 the helicopter is swung over to 9 behind the rider and 13 up, at speed 1.25.
		if (t == 80) {
			h.flyTo(me.add(st.dir.scale(-9)).add(0, 13, 0), 1.25, Float.NaN);
			Ch6Net.burn(p, 30, 1);
			Ch6.sound(s, me, ChainRegistry.ROAR.get(), 2f, 0.8f);
		}
		// Then it is thrown.
		if (t == 104) {
			h.state(3);
			// Thrown 260 blocks behind and 70 down at speed 2.7; whatever is left of it explodes
			// at 190.
			h.flyTo(me.add(st.dir.scale(-260)).add(0, -70, 0), 2.7, Float.NaN);
			HfRider.chainRest(p);
			Ch6.sound(s, me, SoundEvents.PLAYER_ATTACK_SWEEP, 3f, 0.4f);
			Ch6.sound(s, me, ChainRegistry.WHOOSH.get(), 2f, 0.6f);
			ScreenFx.shake(p, 16, 0.8f);
		}
		if (t > 104 && t < 190 && !h.isRemoved()) {
			Ch6.parts(s, ParticleTypes.LARGE_SMOKE, h.position(), 6, 0.6, 0.6, 0.6, 0.02);
			Ch6.parts(s, ParticleTypes.FLAME, h.position(), 3, 0.5, 0.5, 0.5, 0.02);
		}
		if (t == 190) {
			if (!h.isRemoved()) {
				Ch6.parts(s, ParticleTypes.EXPLOSION_EMITTER, h.position(), 2, 2, 2, 2, 0);
				h.discard();
			}
			st.heli = null;
			ScreenFx.flash(p, 0xFF9A40, 4);
			Hellfire.playTo(p, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.5f);
		}
		if (t == 210) {
			b.act(Ch6BossEntity.A_TAUNT);
			Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.4");
		}
		// From 280 the fight starts; startFight moves to sub-stage 3, so this runs once.
		if (t >= 280) startFight(s, p, st, b);
	}

	static void startFight(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		// Resets fight state to the start of phase one: bar shown, boss hurtable and not spent,
		// first attack at mt 50, rotation index 0, phase 1, danger on; minShare gets the value
		// fight and M_STUN restore.
		Hellfire.mark(p, "hf.heli");
		Ch6.endCam(p);
		HfRider.chainRest(p);
		Ch6.bar(s, p, Ch6Abigor.NAME, BossEvent.BossBarColor.BLUE);
		Ch6.title(p, "ch6.title.abigor", 60);
		b.open = true;
		b.spent = false;
		b.minShare = 0.029411765f;
		b.act(Ch6BossEntity.A_IDLE);
		s.danger = true;
		s.hint(p, "ch6.lasso_abigor");
		st.move = -1;
		st.mt = 0;
		st.nextAt = 50;
		st.moves = 0;
		st.n = 0;
		st.phase = 1;
		st.w = 0;
		st.flag = false;
		Ch6.sub(s, 3);
	}

	// Brings back a lost boss where it can be reached, keeping its health and
	// fight state.
	static Ch6BossEntity revive(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		Ch6BossEntity old = st.boss;
		// Health is kept at least 1, so a dead boss comes back alive; with no old boss it starts
		// full.
		float hp = old != null ? Math.max(1, old.getHealth()) : Ch6Abigor.HEALTH;
		// The old position is reused, clamped 1 inside the roof, only if it was above RY − 3;
		// otherwise he appears 6 above the centre.
		Vec3 at = old != null && old.getY() > RY - 3 ? clampRoof(s, old.position(), 1) : Ch6.c(s, RX, RY + 6, RZ);
		Ch6BossEntity b = abigor(s, p, at);
		b.setHealth(Math.min(hp, HEALTH));
		if (old != null) {
			b.open = old.open;
			b.spent = old.spent;
			b.hits = old.hits;
			b.minShare = old.minShare;
			b.rage(old.rage());
			if (!old.isRemoved()) old.discard();
		} else {
			// With no old boss he is hurtable only in the fight sub-stages 3 and 4.
			b.open = st.sub == 3 || st.sub == 4;
		}
		b.act(Ch6BossEntity.A_IDLE);
		st.boss = b;
		Hellfire.LOG.warn("Infinity Bound: Hellfire: Abigor was lost mid-fight for {}; brought back", p.getGameProfile().getName());
		return b;
	}

	static Vec3 clampRoof(Hellfire.Show s, Vec3 w, double inset) {
		Vec3 o = Ch6.c(s, RX, 0, RZ);
		double h = RH - inset;
		return new Vec3(Mth.clamp(w.x, o.x - h, o.x + h), w.y, Mth.clamp(w.z, o.z - h, o.z + h));
	}

	static void fight(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		boolean two = st.sub == 4;
		if (b.spent) {
			// Beaten: he backs off the roof and the vortex part begins.
			end(s, st);
			b.open = false;
			b.act(Ch6BossEntity.A_DASH);
			b.rage(0.5f);
			HfRider.lassoEnd(p);
			Ch6.sound(s, b.position(), SoundEvents.BREEZE_HURT, 3f, 0.5f);
			// He heads 24 blocks out along +x, past the roof edge, before the spin stage circles
			// him around the rider.
			Vec3 at = orbit(s, 0, RH + 2.5, RY + 0.5);
			b.glideTo(at, 1.6);
			st.w = 0;
			st.v = 0;
			st.flag = false;
			Ch6.sub(s, 5);
			return;
		}
		// At half health the second phase begins.
		if (!two && b.getHealth() <= b.getMaxHealth() * 0.5f && (st.move == -1 || st.move == M_STUN)) {
			end(s, st);
			b.open = false;
			b.minShare = 0.029411765f;
			HfRider.lassoEnd(p);
			HfRider.chainRest(p);
			st.move = M_PHASE;
			st.mt = 0;
			Ch6.sub(s, 4);
			st.move = M_PHASE;
			return;
		}
		// Any camera still playing is closed unless the phase cutscene owns it.
		if (st.move != M_PHASE && SceneCam.playing(p)) Ch6.endCam(p);
		if (st.move != M_PHASE) {
			if (!b.open) {
				// He must be hurtable while the fight runs.
				b.open = true;
				Hellfire.LOG.warn("Infinity Bound: Hellfire: Abigor's fight was running with him unhurtable; fixed");
			}
			// Re-creates the bar when it is missing or not shown to this player, using the phase's
			// title and colour.
			if (st.bar == null || !st.bar.getPlayers().contains(p))
				Ch6.bar(s, p, two ? Ch6Abigor.NAME + ".eye" : Ch6Abigor.NAME,
						two ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.BLUE);
			if (st.phase < 1) st.phase = two ? 2 : 1;
			// A result of 1 forces an opening; 2 ends the phase; any other value lets the fight
			// continue.
			switch (Ch6.stall(st, b)) {
				case 1 -> {
					opening(s, p, st, b);
					return;
				}
				case 2 -> {
					end(s, st);
					HfRider.lassoEnd(p);
					if (two) {
						// In phase two health drops to 1 and spent is set, so the next tick takes
						// the beaten branch; in phase one it is cut to half, so the phase check
						// switches to sub-stage 4.
						b.setHealth(1);
						b.spent = true;
					} else b.setHealth(Math.min(b.getHealth(), b.getMaxHealth() * 0.5f));
					return;
				}
			}
		}
		// A lasso on him during the phase cutscene is simply released.
		if (HfRider.lassoTarget(p) == b && st.move == M_PHASE) {
			HfRider.lassoEnd(p);
		} else if (HfRider.lassoTarget(p) == b && st.move != M_STUN && st.move != M_PHASE) {
			// In the second phase the lasso only holds him right after one of his
			// attacks or during the gale; otherwise he slips away.
			boolean window = !two || st.flag || st.move == M_GALE;
			HfRider.lassoEnd(p);
			if (window) {
				end(s, st);
				// He is pulled down 2.4 blocks in front of the rider, kept 1.5 inside the roof; a
				// look straight up or down falls back to −z.
				HfRider.chainTo(p, b, 46);
				Vec3 f = p.getLookAngle().multiply(1, 0, 1);
				f = f.lengthSqr() < 0.01 ? new Vec3(0, 0, -1) : f.normalize();
				Vec3 down = clampRoof(s, p.position().add(f.scale(2.4)), 1.5);
				b.glideTo(new Vec3(down.x, RY + 0.1, down.z), 1.5);
				b.act(Ch6BossEntity.A_STUN);
				b.minShare = 0.041666668f;
				st.move = M_STUN;
				st.mt = 0;
				Ch6.sound(s, b.position(), ChainRegistry.HOOK.get(), 2f, 0.9f);
				Ch6.sound(s, b.position(), SoundEvents.BREEZE_HURT, 3f, 0.7f);
				// The whip hint shows only on the first catch while st.n is 0; the phase cutscene
				// sets it to 1, so phase two never shows it.
				if (st.n++ == 0) s.hint(p, "ch6.whip_him");
			} else {
				st.move = M_SLIP;
				st.mt = 0;
				s.hint(p, "ch6.slips");
			}
		}
		if (st.move == -1) {
			// Between attacks he circles the rider.
			if (st.mt == 0) b.act(Ch6BossEntity.A_IDLE);
			// He circles 10 blocks around the rider, faster in phase two (0.034 vs 0.022 per
			// tick), 6.2 above the roof with a 0.8 bob, allowed 3 past the roof edge.
			st.w += two ? 0.034 : 0.022;
			Vec3 want = p.position().add(Math.cos(st.w) * 10, 0, Math.sin(st.w) * 10);
			want = clampRoof(s, want, -3);
			b.glideTo(new Vec3(want.x, RY + 6.2 + Math.sin(st.t * 0.08) * 0.8, want.z), two ? 0.5 : 0.36);
			b.face(p.position());
			st.flag = st.flag && st.mt < 34;
			// When the wait is over the next attack comes from a fixed rotation: phase one cycles
			// blades, dive, gale, blades, dive; phase two uses the seven-entry list.
			if (st.mt >= st.nextAt) {
				int[] one = { M_BLADES, M_DIVE, M_GALE, M_BLADES, M_DIVE };
				int[] more = { M_BOLTS, M_DIVE, M_TWIST, M_BLADES, M_GALE, M_DIVE, M_BOLTS };
				int[] set = two ? more : one;
				st.move = set[st.moves++ % set.length];
				// mt is set to −1 because it is incremented at the end of this call, so the attack
				// runs its step 0 on the next tick.
				st.mt = -1;
				st.m = 0;
				st.flag = false;
				b.glideTo(null, 0);
			}
		} else {
			move(s, p, st, b, two);
		}
		// In phase two, twisters on the roof keep hurting the rider during every attack and gap,
		// without being moved here.
		if (two) twisters(s, p, st, b, 0, 0);
		st.mt++;
	}

	// Knocks him down in front of the rider, open to hits.
	static void opening(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		// Unlike a lasso catch this also releases the chain, and he glides down at 1.2 instead of
		// 1.5.
		end(s, st);
		HfRider.lassoEnd(p);
		HfRider.chainRest(p);
		b.open = true;
		Vec3 f = p.getLookAngle().multiply(1, 0, 1);
		f = f.lengthSqr() < 0.01 ? new Vec3(0, 0, -1) : f.normalize();
		Vec3 down = clampRoof(s, p.position().add(f.scale(2.4)), 1.5);
		b.glideTo(new Vec3(down.x, RY + 0.1, down.z), 1.2);
		b.act(Ch6BossEntity.A_STUN);
		b.minShare = 0.083333336f;
		st.move = M_STUN;
		st.mt = 0;
		Ch6.sound(s, b.position(), SoundEvents.BREEZE_HURT, 3f, 0.6f);
		Ch6.parts(s, ParticleTypes.CLOUD, b.position().add(0, 1, 0), 40, 0.8, 0.8, 0.8, 0.1);
		s.hint(p, "ch6.abigor_winded");
	}

	/**
	 * Discards every effect except vortex and twisters, clears gusts and aim, and sets move and mt
	 * to −1; nextAt is kept, so circling resumes with the previous wait.
	 */
	static void end(Hellfire.Show s, Ch6.State st) {
		for (Entity e : st.fx)
			if (e instanceof Ch6FxEntity f && f.kind() != Ch6FxEntity.VORTEX && f.kind() != Ch6FxEntity.TWISTER)
				e.discard();
		st.gusts.clear();
		st.move = -1;
		st.mt = -1;
		st.aim = null;
	}

	/**
	 * Ends an attack: circling resumes and the next attack starts once mt reaches gap. opening
	 * goes into st.flag, which in phase two decides whether a lasso holds.
	 */
	static void rest(Ch6.State st, int gap, boolean opening) {
		st.move = -1;
		st.mt = -1;
		st.nextAt = gap;
		st.aim = null;
		st.flag = opening;
	}

	/**
	 * Same x and z, y fixed just above the roof so rings and lines lie on it.
	 */
	static Vec3 ground(Vec3 at) { return new Vec3(at.x, RY + 0.02, at.z); }

	static void move(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b, boolean two) {
		// Runs one tick of the current attack at step st.mt; each case ends by calling rest, and
		// any unknown move rests at once.
		int t = st.mt;
		Vec3 bp = b.position();
		switch (st.move) {
			case M_BLADES -> {
				// Three lines fan out from his ground point toward the rider, 20 degrees apart (24
				// in phase two); after the wind-up of 17 ticks (13) a gust flies down each, and
				// the attack ends 22 ticks later.
				int wind = two ? 13 : 17;
				if (t == 0) {
					b.act(Ch6BossEntity.A_SLASH);
					b.face(p.position());
					Vec3 d = p.position().subtract(bp).multiply(1, 0, 1);
					// A rider directly above or below him gives a zero direction, so it falls back
					// to +z.
					d = d.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : d.normalize();
					st.dir = d;
					st.aim = ground(bp);
					float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90);
					for (int k = -1; k <= 1; k++)
						Ch6.fx(s, Ch6FxEntity.LINE, st.aim, yaw + k * (two ? 24f : 20f), 30, 2.4f, wind + 2, PALE);
					Ch6.sound(s, bp, SoundEvents.BREEZE_INHALE, 3f, 0.8f);
				}
				if (t == wind) {
					float yaw = (float) (Math.toDegrees(Math.atan2(st.dir.z, st.dir.x)) - 90);
					for (int k = -1; k <= 1; k++) {
						float y = yaw + k * (two ? 24f : 20f);
						Ch6FxEntity g = Ch6.fx(s, Ch6FxEntity.GUST, st.aim.add(0, 1.1, 0), y, 3.2f, 2.2f, 22, PALE);
						st.gusts.add(g);
					}
					Ch6.sound(s, bp, SoundEvents.BREEZE_SHOOT, 3f, 0.9f);
				}
				if (t > wind)
					for (Ch6FxEntity g : st.gusts) {
						if (g.isRemoved()) continue;
						// directionFromRotation with pitch 0 turns each gust's yaw back into a
						// flat unit vector; gusts move 1.45 per tick along it.
						Vec3 d = Vec3.directionFromRotation(0, g.getYRot());
						g.setPos(g.getX() + d.x * 1.45, g.getY(), g.getZ() + d.z * 1.45);
						// st.m is 0 from the attack's start, so only the first gust to come within
						// 1.9 blocks hits, for 4; the rider must be no more than 2.2 above the
						// roof.
						if (st.m == 0 && Ch6.dist2(p.position(), g.position()) < 1.9 * 1.9
								&& p.getY() < RY + 2.2) {
							st.m = 1;
							Ch6.hit(s, p, b, 4f, d.scale(1).add(0, 0.4, 0));
						}
					}
				if (t >= wind + 22) {
					st.gusts.clear();
					rest(st, two ? 30 : 50, true);
				}
			}
			case M_DIVE -> {
				// He rises 4 while a red ring follows the rider until lock (16, or 12 in phase
				// two), fixing the target point; 5 ticks before hit he dives at it.
				int lock = two ? 12 : 16, hit = two ? 22 : 28;
				if (t == 0) {
					b.act(Ch6BossEntity.A_DIVE);
					b.glideTo(bp.add(0, 4, 0), 0.5);
					st.aim = ground(p.position());
					st.carrier = Ch6.fx(s, Ch6FxEntity.RING, st.aim, 0, 3.6f, 1f, hit + 1, RED);
					Ch6.sound(s, bp, SoundEvents.BREEZE_CHARGE, 3f, 0.6f);
				}
				if (t < lock && st.carrier != null) {
					st.aim = ground(clampRoof(s, p.position(), 0.5));
					st.carrier.setPos(st.aim.x, st.aim.y, st.aim.z);
					b.face(st.aim);
				}
				if (t == hit - 5) {
					// Dive speed is distance / 5 but at least 1.2: 15 blocks gives 3, 4 blocks
					// gives 1.2.
					b.glideTo(st.aim.add(0, 0.4, 0), Math.max(1.2, Math.sqrt(bp.distanceToSqr(st.aim)) / 5));
					Ch6.sound(s, bp, SoundEvents.BREEZE_JUMP, 3f, 0.6f);
				}
				if (t == hit) {
					st.carrier = null;
					Ch6.fx(s, Ch6FxEntity.SHOCK, st.aim.add(0, 0.1, 0), 0, 7, 1, 12, PALE);
					Ch6.parts(s, ParticleTypes.CLOUD, st.aim.add(0, 0.5, 0), 80, 1.5, 0.3, 1.5, 0.3);
					Ch6.sound(s, st.aim, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.6f);
					Ch6.sound(s, st.aim, SoundEvents.GENERIC_EXPLODE.value(), 1f, 1.4f);
					ScreenFx.shake(p, 10, 0.6f);
					// A rider within 3.6 of the impact and below RY + 3 is hit for 6 and knocked
					// away; he then lands stunned at a random point up to 6 off, and st.flag opens
					// the lasso window.
					if (Ch6.dist2(p.position(), st.aim) < 3.6 * 3.6 && p.getY() < RY + 3) {
						Vec3 away = p.position().subtract(st.aim).multiply(1, 0, 1);
						away = away.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : away.normalize();
						Ch6.hit(s, p, b, 6f, away.scale(1.2).add(0, 0.6, 0));
					}
					b.act(Ch6BossEntity.A_STUN);
					Vec3 off = clampRoof(s, st.aim.add((s.level.random.nextDouble() - 0.5) * 12, 0,
							(s.level.random.nextDouble() - 0.5) * 12), 2);
					b.glideTo(new Vec3(off.x, RY + 1, off.z), 0.16);
					st.flag = true;
				}
				if (t >= hit + (two ? 30 : 44)) rest(st, two ? 22 : 40, true);
			}
			case M_GALE -> {
				// Lasts 76 ticks (90 in phase two); wind blows from 14 on.
				int len = two ? 90 : 76;
				if (t == 0) {
					b.act(Ch6BossEntity.A_GALE);
					b.glideTo(Ch6.c(s, RX, RY + 7.5, RZ), 0.9);
					Vec3 o = Ch6.c(s, RX, 0, RZ);
					double dx = p.getX() - o.x, dz = p.getZ() - o.z;
					// Wind runs along the roof axis toward the rider's side: a rider 5 toward +x
					// and 2 toward −z from the centre gets +x; a rider exactly on the centre gets
					// +z.
					st.dir = Math.abs(dx) > Math.abs(dz) ? new Vec3(Math.signum(dx), 0, 0)
							: new Vec3(0, 0, Math.signum(dz) == 0 ? 1 : Math.signum(dz));
					s.hint(p, "ch6.gale");
					Ch6.sound(s, bp, SoundEvents.BREEZE_INHALE, 3f, 0.5f);
					Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 1f, 1.3f);
				}
				if (t > 14 && t < len) {
					st.flag = true;
					// Standing just downwind of one of the four points 16 blocks off
					// the roof's middle shelters the rider from the wind.
					boolean lee = false;
					Vec3 o = Ch6.c(s, RX, 0, RZ);
					for (int ix = -1; ix <= 1; ix += 2)
						for (int iz = -1; iz <= 1; iz += 2) {
							double bx = o.x + ix * 16, bz = o.z + iz * 16;
							double rx = p.getX() - bx, rz = p.getZ() - bz;
							// along is the distance downwind of a shelter point, across the
							// sideways distance from the wind line. With wind +x and a point at RX
							// + 16, a rider at RX + 19 on the same z has along 3 and across 0, so
							// is sheltered.
							double along = rx * st.dir.x + rz * st.dir.z;
							double across = Math.abs(rx * st.dir.z - rz * st.dir.x);
							lee |= along > 1.5 && along < 6.5 && across < 3.2;
						}
					for (int i = 0; i < 6; i++) {
						Vec3 at = Ch6.c(s, RX + (s.level.random.nextDouble() - 0.5) * 44, RY + 0.3 + s.level.random.nextDouble() * 2.6,
								RZ + (s.level.random.nextDouble() - 0.5) * 44);
						// With a count of 0 each cloud is given the wind direction as its motion,
						// at speed 1.1.
						s.level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 0, st.dir.x, 0, st.dir.z, 1.1);
					}
					if (t % 8 == 0) Ch6.sound(s, p.position(), SoundEvents.BREEZE_IDLE_AIR, 2f, 1.4f);
					// An unsheltered rider under RY + 4 is pushed 0.36 downwind every other tick,
					// lifted slightly on the ground and pulled down in the air.
					if (!lee && t % 2 == 0 && p.getY() < RY + 4)
						Ch6.fling(p, st.dir.scale(0.36).add(0, p.onGround() ? 0.02 : -0.08, 0));
				}
				if (t >= len) rest(st, two ? 26 : 44, true);
			}
			case M_BOLTS -> {
				// Three waves 34 ticks apart: at step 1 of a wave six rings are marked, at step 23
				// bolts strike them; from t 102 the attack rests.
				int wave = t / 34, ph = t % 34;
				if (t == 0) {
					b.act(Ch6BossEntity.A_SUMMON);
					b.glideTo(Ch6.c(s, RX, RY + 9, RZ), 0.8);
					Ch6.sound(s, bp, SoundEvents.TRIDENT_THUNDER.value(), 2f, 0.7f);
				}
				if (wave < 3) {
					if (ph == 1) {
						st.spots.clear();
						// one strike where the rider is heading, five at random
						st.spots.add(ground(clampRoof(s, p.position().add(
								p.getDeltaMovement().multiply(6, 0, 6)), 1)));
						for (int i = 0; i < 5; i++)
							st.spots.add(ground(Ch6.c(s, RX + (s.level.random.nextDouble() - 0.5) * 38, RY,
									RZ + (s.level.random.nextDouble() - 0.5) * 38)));
						for (Vec3 at : st.spots) Ch6.fx(s, Ch6FxEntity.RING, at, 0, 2.7f, 1f, 22, 0x9AD8FF);
					}
					if (ph == 23) {
						for (Vec3 at : st.spots) {
							bolt(s, at);
							Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, at.add(0, 0.5, 0), 30, 0.8, 0.5, 0.8, 0.4);
							// Every struck spot within 2.7 of a rider below RY + 3 hits for 6.
							if (Ch6.dist2(p.position(), at) < 2.7 * 2.7 && p.getY() < RY + 3)
								Ch6.hit(s, p, b, 6f, new Vec3(0, 0.5, 0));
						}
						ScreenFx.flash(p, 0xDDEEFF, 3);
					}
				} else rest(st, 26, true);
			}
			case M_TWIST -> {
				if (t == 0) {
					b.act(Ch6BossEntity.A_GALE);
					// Six lanes 7 apart from −17.5 to 17.5 cross the roof; lanes gap and gap + 1
					// stay empty, and gap is 0 to 4, so the pair always fits.
					boolean alongX = s.level.random.nextBoolean();
					int gap = s.level.random.nextInt(5);
					double sign = s.level.random.nextBoolean() ? 1 : -1;
					for (int i = 0; i < 6; i++) {
						if (i == gap || i == gap + 1) continue;
						double off = -17.5 + i * 7;
						Vec3 at = alongX ? Ch6.c(s, RX - sign * 20, RY, RZ + off)
								: Ch6.c(s, RX + off, RY, RZ - sign * 20);
						Ch6FxEntity f = Ch6.fx(s, Ch6FxEntity.TWISTER, at, 0, 7, 2.4f, 124, PALE);
						// Each twister starts 20 out on one side and is turned to face the other,
						// so the loop below moves it across at 0.34 per tick, about 23.8 blocks in
						// 70 ticks.
						f.setYRot(alongX ? (sign > 0 ? 270f : 90f) : (sign > 0 ? 0f : 180f));
					}
					Ch6.sound(s, bp, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.5f);
					s.hint(p, "ch6.wall");
				}
				for (Entity e : st.fx) { // the wall of twisters closes across the roof
					if (!(e instanceof Ch6FxEntity f && f.kind() == Ch6FxEntity.TWISTER && !e.isRemoved())) continue;
					Vec3 d = Vec3.directionFromRotation(0, e.getYRot());
					e.setPos(e.getX() + d.x * 0.34, e.getY(), e.getZ() + d.z * 0.34);
				}
				if (t >= 70) rest(st, 30, false);
			}
			case M_STUN -> {
				// He stays down 84 ticks (62 in phase two) and the chain is released at 10; when
				// he rises a shock pushes a rider within 6 away.
				if (t == 10) {
					HfRider.chainRest(p);
					Ch6.parts(s, ParticleTypes.CLOUD, bp.add(0, 0.5, 0), 40, 1, 0.3, 1, 0.2);
					Ch6.sound(s, bp, SoundEvents.GENERIC_EXPLODE.value(), 1f, 1.5f);
					ScreenFx.shake(p, 8, 0.5f);
				}
				if (t % 10 == 0) Ch6.parts(s, ParticleTypes.CRIT, bp.add(0, 2.5, 0), 5, 0.5, 0.3, 0.5, 0.1);
				if (t >= (two ? 62 : 84)) {
					b.minShare = 0.029411765f;
					Ch6.fx(s, Ch6FxEntity.SHOCK, ground(bp).add(0, 0.2, 0), 0, 7, 1, 10, PALE);
					Ch6.sound(s, bp, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.8f);
					if (Ch6.dist2(p.position(), bp) < 6 * 6) {
						Vec3 away = p.position().subtract(bp).multiply(1, 0, 1);
						away = away.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : away.normalize();
						Ch6.fling(p, away.scale(0.9).add(0, 0.4, 0));
					}
					rest(st, two ? 20 : 36, false);
				}
			}
			case M_SLIP -> {
				if (t == 0) {
					b.act(Ch6BossEntity.A_DASH);
					// He dashes 9 to the rider's left or right, across their view, allowed 2 past
					// the roof edge, and circling resumes after 12 with a wait of 14.
					Vec3 side = p.getLookAngle().cross(new Vec3(0, 1, 0)).normalize()
							.scale(s.level.random.nextBoolean() ? 9 : -9);
					Vec3 to = clampRoof(s, bp.add(side), -2);
					b.glideTo(new Vec3(to.x, bp.y + 1, to.z), 1.4);
					Ch6.sound(s, bp, SoundEvents.BREEZE_SLIDE, 3f, 1f);
					Ch6.parts(s, ParticleTypes.CLOUD, bp.add(0, 1.5, 0), 30, 0.6, 1, 0.6, 0.2);
				}
				if (t >= 12) rest(st, 14, false);
			}
			case M_PHASE -> {
				// Cutscene: bolts hit the mast at 62, 70 and 80; at 66 the second-phase title,
				// white bar and line; at 110 he becomes hurtable and circling resumes.
				Vec3 mast = Ch6.c(s, 166.5, 235, RZ - 16);
				if (t == 0) {
					b.act(Ch6BossEntity.A_SUMMON);
					b.glideTo(Ch6.c(s, RX, RY + 10, RZ), 0.6);
					b.rage(1.5f);
					Vec3 mid = Ch6.c(s, RX, RY, RZ);
					Ch6.cam(p, true,
							Hellfire.look(mid.add(9, 1.5, 12), mid.add(0, 9, 0), 0),
							Hellfire.look(mid.add(6, 2.5, 9), mid.add(0, 10.5, 0), 60),
							Hellfire.look(mid.add(-16, 9, 20), mast.add(0, -6, 0), 0),
							Hellfire.look(mid.add(-14, 8, 18), mast.add(0, -8, 0), 44),
							Hellfire.look(mid.add(-14, 8, 18), mast.add(0, -8, 0), 4000));
					Ch6.sound(s, bp, SoundEvents.BREEZE_DEATH, 3f, 0.5f);
					Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.8f);
				}
				if (t == 62 || t == 70 || t == 80) {
					bolt(s, mast);
					ScreenFx.flash(p, 0xDDEEFF, 3);
					ScreenFx.shake(p, 10, 0.6f);
				}
				if (t == 66) {
					Ch6.title(p, "ch6.title.abigor2", 60);
					Ch6.bar(s, p, Ch6Abigor.NAME + ".eye", BossEvent.BossBarColor.WHITE);
					Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.5");
				}
				if (t >= 110) {
					Ch6.endCam(p);
					b.open = true;
					st.n = 1;
					rest(st, 20, false);
				}
			}
			default -> rest(st, 20, false);
		}
	}

	// The Vortex //
	static void spin(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		if (st.t == 30) {
			b.act(Ch6BossEntity.A_TAUNT);
			Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.taunt");
			Ch6.sound(s, b.position(), SoundEvents.BREEZE_IDLE_AIR, 3f, 0.6f);
			Ch6.title(p, "ch6.title.spin", 70);
		}
		if (st.t % 70 == 50) s.hint(p, "ch6.spin");
		// Holding the chain builds the vortex up (after 1400 ticks it builds on its
		// own); letting go drains it.
		boolean using = p.isUsingItem() && ChainManifest.isChain(p.getUseItem());
		// The build-up climbs 1 per tick while held, capped at 100, and drains 1.5 per tick
		// otherwise; holding from zero fills it in 100 ticks.
		if (using || st.t > 1400) st.v = Math.min(100, st.v + 1);
		else st.v = Math.max(0, st.v - 1.5);
		// k runs 0 to 1 with the build-up: at 0 he circles 24 out at RY + 6.5 and turns 0.085 per
		// tick, at 1 he is 5 out at RY + 3 and turns 0.185.
		double k = st.v / 100;
		st.w += 0.085 + 0.100 * k;
		Vec3 pp = clampRoof(s, p.position(), 0);
		double r = 24 - 19 * k;
		Vec3 want = new Vec3(pp.x + Math.cos(st.w) * r, RY + 6.5 - 3.5 * k,
				pp.z + Math.sin(st.w) * r);
		// For the first 24 ticks he closes 15% of the gap to the circle each tick instead of
		// jumping to it.
		b.place(st.t < 24 ? b.position().lerp(want, 0.15) : want, b.getYRot());
		b.face(p.position());
		// Above 4 the vortex follows the rider and grows to 16 by 6 at full build-up; past k 0.45
		// he is trapped. Dropping to 4 or below removes it and a trapped boss taunts again.
		if (st.v > 4) {
			if (st.vortex == null || st.vortex.isRemoved())
				st.vortex = Ch6.fx(s, Ch6FxEntity.VORTEX, p.position(), 0, 3, 1.5f, 0, 0xFF6A1E);
			st.vortex.setPos(p.getX(), p.getY(), p.getZ());
			st.vortex.resize((float) (3 + 13 * k), (float) (1.4 + 4.6 * k));
			if (st.t % 4 == 0) {
				Ch6.sound(s, p.position(), SoundEvents.FIRE_AMBIENT, 2f + (float) k * 2, 0.6f + (float) k);
				Ch6.sound(s, p.position(), SoundEvents.BLAZE_BURN, 1f, 0.5f + (float) k);
			}
			if (st.t % 10 == 0) ScreenFx.shake(p, 10, 0.15f + (float) k * 0.5f);
			if (b.act() != Ch6BossEntity.A_TRAPPED && k > 0.45) {
				b.act(Ch6BossEntity.A_TRAPPED);
				Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.pull");
			}
		} else if (st.vortex != null) {
			st.vortex.discard();
			st.vortex = null;
			if (b.act() == Ch6BossEntity.A_TRAPPED) b.act(Ch6BossEntity.A_TAUNT);
		}
		// At full build-up danger ends, the chain is dropped, sub-stage 6 starts, and
		// SceneWatch.deadline registers forceEnd as the fallback.
		if (st.v >= 100) {
			s.danger = false;
			p.stopUsingItem();
			HfRider.lassoEnd(p);
			Ch6.sub(s, 6);
			SceneWatch.deadline(p, 15006, 462,
					"Abigor's vortex", Ch6Abigor::forceEnd);
		}
	}

	// Deadline fallback for the vortex: clears the fight and moves on to the next beat.
	static void forceEnd(Hellfire.Show s, ServerPlayer p) {
		Ch6.State st = s.ch6;
		// Does nothing once the chapter state is gone or the show has left beat 15.
		if (st == null || s.beat != 15) return;
		if (st.boss != null && !st.boss.isRemoved()) st.boss.discard();
		if (st.vortex != null && !st.vortex.isRemoved()) st.vortex.discard();
		if (st.bar != null) st.bar.removeAllPlayers();
		s.setMood(p, 2);
		Hellfire.mark(p, "hf.abigor");
		Beats.enter(s, p, 16, false);
	}

	static void vortex(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
		int t = st.t;
		Vec3 core = p.position();
		if (t == 0) {
			if (st.vortex == null || st.vortex.isRemoved())
				st.vortex = Ch6.fx(s, Ch6FxEntity.VORTEX, core, 0, 16, 6, 0, 0xFF6A1E);
			b.act(Ch6BossEntity.A_TRAPPED);
			Vec3 mid = Ch6.c(s, RX, RY, RZ);
			Ch6.cam(p, false,
					Hellfire.look(core.add(13, 2, 11), core.add(0, 6, 0), 0),
					Hellfire.look(core.add(10, 3, 9), core.add(0, 8, 0), 62),
					Hellfire.look(core.add(3.4, 5.4, 3.0), core.add(0, 5, 0), 0),
					Hellfire.look(core.add(2.6, 5.2, 2.4), core.add(0, 5.2, 0), 56),
					Hellfire.look(Ch6.c(s, 60, RY, 40), mid.add(0, 10, 0), 0),
					Hellfire.look(Ch6.c(s, 72, RY + 6, 30), mid.add(0, 14, 0), 110),
					Hellfire.look(Ch6.c(s, 72, RY + 6, 30), mid.add(0, 14, 0), 4000));
			Ch6.sound(s, core, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3f, 0.6f);
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.9f);
			Ch6Net.burn(p, 120, 1);
		}
		if (st.vortex != null && !st.vortex.isRemoved()) {
			// Grows, holds, then shrinks away and is removed.
			float h = t < 60 ? 16f + t * 0.4f : (t < 150 ? 40f : Math.max(0.5f, 40f - (t - 150) * 1.3f));
			// Width grows 0.07 per tick from 6 to at most 10 before 150, then shrinks 0.33 per
			// tick to at least 0.3; the entity is removed at 182.
			float w = t < 150 ? 6f + Math.min(4, t * 0.07f) : Math.max(0.3f, 10f - (t - 150) * 0.33f);
			st.vortex.resize(h, w);
			st.vortex.setPos(core.x, core.y, core.z);
			if (t >= 182) {
				st.vortex.discard();
				st.vortex = null;
			}
		}
		if (b != null && !b.isRemoved()) { // spirals in toward the rider
			// Radius shrinks 0.09 per tick from 5, reaching 0 near 56, while he rises to 3 above
			// RY + 3 by 60 and turns 0.55 radians per tick.
			double r = Math.max(0, 5 - t * 0.09), a = t * 0.55;
			b.place(new Vec3(core.x + Math.cos(a) * r, RY + 3 + Math.min(3, t * 0.05), core.z + Math.sin(a) * r),
					(float) Math.toDegrees(a));
		}
		if (t % 5 == 0 && t < 180) {
			Ch6.sound(s, core, SoundEvents.FIRE_AMBIENT, 4f, 0.5f + s.level.random.nextFloat());
			ScreenFx.shake(p, 8, 0.5f);
		}
		if (t == 64 && b != null) {
			b.act(Ch6BossEntity.A_BURN);
			b.rage(2f);
			Ch6.line(p, Ch6Abigor.NAME, "ch6.abigor.end");
			Ch6.sound(s, core, SoundEvents.BREEZE_DEATH, 3f, 0.5f);
			Ch6.sound(s, core, SoundEvents.GHAST_SCREAM, 1.5f, 0.6f);
		}
		if (t == 104 && b != null) b.act(Ch6BossEntity.A_DISSOLVE);
		// At 124 he bursts: boss removed, bar cleared and the fight marked done.
		if (t == 124 && b != null) {
			Ch6.parts(s, ParticleTypes.CLOUD, b.position().add(0, 1.5, 0), 200, 1, 1.6, 1, 0.5);
			Ch6.parts(s, ParticleTypes.WHITE_ASH, b.position().add(0, 1.5, 0), 300, 2, 2, 2, 0.05);
			Ch6.parts(s, ParticleTypes.FLAME, b.position().add(0, 1.5, 0), 200, 0.8, 1.4, 0.8, 0.3);
			Ch6.sound(s, core, SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.7f);
			Ch6.sound(s, core, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.4f);
			ScreenFx.flash(p, 0xFFC070, 8);
			b.discard();
			st.boss = null;
			if (st.bar != null) st.bar.removeAllPlayers();
			Hellfire.mark(p, "hf.abigor");
		}
		if (t == 190) {
			s.setMood(p, 2);
			Ch6.title(p, "ch6.title.wind_end", 70);
		}
		// At 262 the camera ends and beat 16 starts; the mark is set again, so it holds even if
		// the boss was gone before 124.
		if (t >= 262) {
			Ch6.endCam(p);
			Hellfire.mark(p, "hf.abigor");
			Beats.enter(s, p, 16, false);
		}
	}

	// The Exit //
	static void enterEscape(Hellfire.Show s, ServerPlayer p, boolean carry) {
		// Places the rider at the descent start facing yaw 0, then mends three areas with
		// Ch6Depot.mend and touches the tower's range again.
		s.setMood(p, 2);
		s.hold(Ch6.c(s, RX, RY, RZ), 4);
		Ch6.rider(p, true, 3, true);
		double[] at = Ch6Ride.DESCENT_START;
		if (carry) Ch6.carryCity(s, p, at[0], at[1], at[2] + 2, 0f);
		HfRider.bike(s, p, Ch6.c(s, at[0], at[1], at[2]), 0f);
		int[] t = Ch6Plan.TWR;
		Ch6Depot.mend(s, t[0] - 4, t[3] + 1, t[1] + 4, 9);
		Ch6Depot.mend(s, 90, -9, t[0] - 4, 9);
		Ch6Depot.mend(s, 90, 9, 110, 201);
		Ch6.touchCity(s, t[0], 64, t[3], t[1], 213, t[3]);
	}

	/**
	 * Parked police cars for the descent, as x, z and yaw, added to st.cars in this order; breakAt
	 * shoves the cars it reads at indices 4 and 5 and has 0 and 1 follow.
	 */
	static final double[][] CARS = {
			{134, -16, 315}, {167, -16, 45}, {128, -27, 280}, {173, -27, 80},
			{143, -7, 350}, {158, -7, 10}
	};
	/**
	 * Officer spots as x and z; the first two look up at the tower face, the rest toward the
	 * crater, and the cast variant alternates between entries.
	 */
	static final double[][] COPS = {
			{146.6, -16.8}, {148.4, -15.2}, {136.4, -18.2}, {164.6, -18.4},
			{131, -28.5}, {170.2, -28.6}, {141.5, -9.8}, {159.4, -9.6}
	};

	static void escape(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// Sub-stage 0 is the descent, 1 the break-out, any higher value the bridge.
		switch (st.sub) {
			case 0 -> descent(s, p, st);
			case 1 -> breakOut(s, p, st);
			default -> bridge(s, p, st);
		}
	}

	static void descent(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		if (st.t == 0) {
			Ch6Stunt.start(s, p, Ch6Ride.descent(), true);
			Vec3 crater = Ch6.c(s, Ch6Ride.CRATER[0], 64, Ch6Ride.CRATER[2]);
			for (double[] cr : CARS) st.cars.add(Ch6.prop(s, 1,
					Ch6.c(s, cr[0], 64, cr[1]), (float) cr[2], 1));
			for (int i = 0; i < COPS.length; i++) {
				CastEntity cop = Ch6.cast(s, i % 2 == 0 ? 1 : 0,
						Ch6.c(s, COPS[i][0], 64, COPS[i][1]), 0, i < 2 ? 2 : 4);
				cop.lookAt(i < 2 ? Ch6.c(s, RX, RY - 80, Ch6Ride.FACE) : crater.add(0, 30, -10));
			}
			// A HOOK boss entity at Ch6Ride.HOOK_AT is the chain's target at chain and is
			// discarded when the ride ends.
			double[] h = Ch6Ride.HOOK_AT;
			st.anchor = Ch6.boss(s, p, Ch6BossEntity.HOOK, Ch6.c(s, h[0], h[1], h[2]), 0, 100);
		}
		for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
			descentAt(s, p, st, st.stunt);
			Ch6Stunt.advance(s, p);
		}
		if (Ch6Stunt.over(st.stunt)) {
			HfRider.chainRest(p);
			if (st.anchor != null) {
				st.anchor.discard();
				st.anchor = null;
			}
			// All officers take pose 4 before the break-out starts.
			for (CastEntity cop : st.cast) cop.setPoseId(4);
			st.n = 0;
			st.flag = false;
			st.flag2 = false;
			Ch6.sub(s, 1);
		}
	}

	static void descentAt(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6Stunt.Run run) {
		int t = run.t;
		Ch6Ride.Seq q = run.seq;
		Ch6Ride.Frame f = run.frame();
		Vec3 at = Ch6.c(s, f.x, f.y, f.z);
		int edge = q.m("edge"), chain = q.m("chain"), on = q.m("on");
		int off = q.m("off"), hit = q.m("impact");
		Vec3 crater = Ch6.c(s, Ch6Ride.CRATER[0], 64, Ch6Ride.CRATER[2]);
		// Sirens at step 2, quietly, and at the crowd point at full volume.
		if (t == 2 || t == q.m("crowd"))
			Hellfire.playTo(p, StoryRegistry.SIREN.get(), t == 2 ? 0.45f : 1f, 1f);
		if (run.at("rev")) {
			Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 0.9f);
			Ch6Net.burn(p, 24, 1);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.4, 0), 80, 1, 0.3, 1, 0.1);
			ScreenFx.shake(p, 16, 0.4f);
		}
		if (run.at("go")) {
			Ch6.sound(s, at, CycleRegistry.LAUNCH.get(), 2f, 1f);
			Ch6.sound(s, at, HellfireRegistry.BIKE_REV.get(), 1.6f, 0.8f);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.4, 0), 120, 1.2, 0.4, 1.2, 0.2);
		}
		if (t == edge) {
			Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 1f, 1f);
			Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.9f);
			Ch6.parts(s, ParticleTypes.FLAME, at, 100, 0.8, 0.4, 0.8, 0.15);
		}
		if (t > edge && t < on && t % 2 == 0)
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.3, 0), 4, 0.5, 0.3, 0.5, 0.01);
		if (t == chain && st.anchor != null) {
			// The chain is held from chain until 6 steps after on.
			HfRider.chainTo(p, st.anchor, on - chain + 6);
			Ch6.sound(s, at, ChainRegistry.LAUNCH.get(), 2f, 0.8f);
			Ch6.sound(s, at, ChainRegistry.WHOOSH.get(), 2f, 0.7f);
		}
		// Six steps after the throw the hook strikes: glass from 1 below to 1 above it breaks at
		// the tower's centre x, RX ± 2.
		if (t == chain + 6 && st.anchor != null) {
			Vec3 h = st.anchor.position();
			Ch6.sound(s, h, ChainRegistry.HOOK.get(), 3f, 0.8f);
			Ch6.sound(s, h, SoundEvents.GLASS_BREAK, 3f, 0.6f); // the hook finds the glass
			Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, h.add(0, 0, 0.6), 60, 0.6, 0.6, 0.2, 0.4);
			wake(s, RX, h.y - 1, h.y + 1);
		}
		if (run.at("whip")) {
			Ch6.sound(s, at, ChainRegistry.PULL.get(), 2f, 0.8f);
			Ch6.sound(s, at, ChainRegistry.ROAR.get(), 2f, 0.9f);
			ScreenFx.shake(p, 12, 0.5f);
		}
		if (t == on) {
			HfRider.chainRest(p);
			wake(s, f.x, f.y - 1, f.y + 4);
			Ch6.sound(s, at, SoundEvents.GLASS_BREAK, 3f, 0.5f);
			Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 1.2f);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 1, -0.2), 160, 1.0, 1.0, 0.2, 0.25);
			Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, at.add(0, 1, -0.2), 60, 1.0, 1.0, 0.2, 0.4);
			ScreenFx.shake(p, 14, 0.9f);
			ScreenFx.flash(p, 0xFF8A30, 3);
		}
		// Riding down the wall: the glass breaks away above the bike.
		if (f.mode == 3 && t > on) {
			// Breaks the rows 1 to 4 above the frame while riding down; the glass sound plays only
			// on even steps that broke something.
			int broke = wake(s, f.x, f.y + 1, f.y + 4);
			if (broke > 0 && t % 2 == 0)
				Ch6.sound(s, at, SoundEvents.GLASS_BREAK, 1.6f, 0.8f + s.level.random.nextFloat() * 0.5f);
			thread(s, p, at.add(0, 1, -0.2), 1, 10);
			if (t % 10 == 0) {
				Ch6.sound(s, at, CycleRegistry.RUN.get(), 1.8f, 1.3f);
				ScreenFx.shake(p, 10, 0.3f);
			}
		}
		if (run.at("crowd")) Ch6.line(p, "entity.melmelix.hf_cast.sergeant", "ch6.cop.down");
		if (t == off) {
			Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 1f);
			Ch6.parts(s, ParticleTypes.FLAME, at, 100, 0.8, 0.8, 0.6, 0.2);
		}
		if (t == hit) {
			Ch6.fx(s, Ch6FxEntity.SHOCK, crater.add(0, 0.1, 0), 0, 11, 1, 16, 0xFF6A1E);
			Ch6.parts(s, ParticleTypes.EXPLOSION_EMITTER, crater.add(0, 1, 0), 2, 1, 0.5, 1, 0);
			Ch6.parts(s, ParticleTypes.FLAME, crater.add(0, 0.5, 0), 400, 2.0, 0.6, 2.0, 0.35);
			Ch6.parts(s, ParticleTypes.LAVA, crater.add(0, 0.5, 0), 40, 2.0, 0.3, 2.0, 0);
			Ch6.parts(s, ParticleTypes.LARGE_SMOKE, crater.add(0, 1.2, 0), 500, 4.5, 1.6, 4.5, 0.06);
			Ch6.sound(s, crater, SoundEvents.GENERIC_EXPLODE.value(), 4f, 0.6f);
			Ch6.sound(s, crater, HellfireRegistry.BIKE_LAND.get(), 2f, 0.7f);
			Ch6.sound(s, crater, SoundEvents.GLASS_BREAK, 2f, 0.5f);
			ScreenFx.flash(p, 0xFF9A40, 6);
			ScreenFx.shake(p, 30, 1f);
			for (CastEntity cop : st.cast) {
				cop.setPoseId(9);
				cop.lookAt(crater.add(0, 1.4, 0));
			}
			for (Ch6PropEntity car : st.cars)
				Ch6.sound(s, car.position(), SoundEvents.BELL_BLOCK, 0.7f, 1.8f);
		}
		if (t > hit) { // smoke and fire linger in the crater, thinning out
			int since = t - hit;
			// Smoke count is 46 for 44 steps after impact, 14 until 70, then 4; the campfire smoke
			// uses a sixth of that plus one, giving 8, 3 and 1.
			int n = since < 44 ? 46 : (since < 70 ? 14 : 4);
			Vec3 lens = Ch6.c(s, 143, 65.2, -17.5);
			Ch6.parts(s, ParticleTypes.LARGE_SMOKE, crater.add(0, 1.3, 0), n, 5.0, 1.4, 5.0, 0.01);
			Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, crater.add(0, 0.6, 0), n / 6 + 1, 4.0, 0.6, 4.0, 0.01);
			if (since < 44) Ch6.parts(s, ParticleTypes.LARGE_SMOKE, lens.add(3, 0, -3), 16, 2, 1, 2, 0.01);
			if (t % 2 == 0) {
				double a = s.level.random.nextDouble() * Math.PI * 2, r = 1.6 + s.level.random.nextDouble() * 1.8;
				Ch6.parts(s, ParticleTypes.FLAME, crater.add(Math.cos(a) * r, 0.2, Math.sin(a) * r), 6, 0.3, 0.3, 0.3, 0.02);
			}
			if (since % 5 == 0 && since < 90)
				Ch6.sound(s, crater, SoundEvents.FIRE_AMBIENT, 3f, 0.6f + s.level.random.nextFloat() * 0.4f);
			// 44 steps after impact the surrounded title and a siren play once.
			if (since == 44) {
				Ch6.title(p, "ch6.title.surrounded", 70);
				Hellfire.playTo(p, StoryRegistry.SIREN.get(), 1f, 1f);
			}
		}
		if (run.at("word")) {
			for (CastEntity cop : st.cast) cop.setPoseId(4);
			Ch6.line(p, "entity.melmelix.hf_cast.sergeant", "ch6.cop.surround");
		}
		if (run.at("answer")) {
			Ch6.sound(s, crater, CycleRegistry.ROAR.get(), 2f, 0.9f);
			Ch6Net.burn(p, 30, 1);
			Ch6.parts(s, ParticleTypes.FLAME, crater.add(0, 0.6, 0), 160, 1.2, 0.4, 1.2, 0.18);
			ScreenFx.shake(p, 20, 0.5f);
		}
	}

	static void breakOut(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		if (st.t == 0) {
			Ch6Stunt.start(s, p, Ch6Ride.breakout(), true);
			Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.7f, 1f);
		}
		for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
			breakAt(s, p, st, st.stunt);
			Ch6Stunt.advance(s, p);
		}
		// When the ride ends the bridge stage, sub-stage 2, starts.
		if (Ch6Stunt.over(st.stunt)) Ch6.sub(s, 2);
	}

	static void breakAt(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6Stunt.Run run) {
		int t = run.t;
		Ch6Ride.Seq q = run.seq;
		Ch6Ride.Frame f = run.frame();
		Vec3 at = Ch6.c(s, f.x, f.y, f.z);
		int go = q.m("go"), main = q.m("main");
		if (t == go) {
			Ch6.sound(s, at, CycleRegistry.LAUNCH.get(), 2f, 1f);
			Ch6.sound(s, at, HellfireRegistry.BIKE_REV.get(), 1.6f, 0.8f);
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.4, 0), 160, 1.4, 0.5, 1.4, 0.25);
			ScreenFx.shake(p, 12, 0.6f);
		}
		if (t > go && t % 5 == 0) { // sparks and bangs around the rider
			Vec3 sp = at.add((s.level.random.nextDouble() - 0.5) * 5, 0.2, (s.level.random.nextDouble() - 0.5) * 5);
			Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, sp, 5, 0.1, 0.1, 0.1, 0.3);
			Ch6.sound(s, sp, SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.6f);
		}
		// Cars 4 and 5 are shoved aside.
		if (run.at("shoulder")) {
			// Bounded by the list size, so a shorter list skips them; car 4 goes toward −x and
			// turns −70 degrees, car 5 the other way.
			for (int i = 4; i <= 5 && i < st.cars.size(); i++) {
				Ch6PropEntity car = st.cars.get(i);
				if (car.isRemoved()) continue;
				float side = i == 4 ? -1f : 1f;
				car.flyTo(car.position().add(side * 5.5, 0, 1.5), 0.9, car.getYRot() + side * 70f);
				Ch6.parts(s, ParticleTypes.CRIT, car.position().add(0, 0.8, 0), 30, 1, 0.5, 1, 0.4);
				Ch6.parts(s, ParticleTypes.FLAME, car.position().add(0, 0.8, 0), 20, 1, 0.5, 1, 0.1);
				Ch6.sound(s, car.position(), SoundEvents.IRON_GOLEM_DAMAGE, 2f, 0.6f);
			}
			Ch6.sound(s, at, SoundEvents.ANVIL_LAND, 1f, 0.6f);
			ScreenFx.shake(p, 10, 0.8f);
			for (CastEntity cop : st.cast) cop.setPoseId(9);
		}
		if (t > main && t % 2 == 0) {
			// The first two cars follow the rider's path, a little behind.
			for (int i = 0; i <= 1 && i < st.cars.size(); i++) {
				Ch6PropEntity car = st.cars.get(i);
				// Car 0 takes the frame q.at gives for t − 13, car 1 for t − 22, never below main
				// − 4, each offset 1.6 to one side in x.
				Ch6Ride.Frame fr = q.at(Math.max(main - 4, t - 13 - i * 9));
				if (!car.isRemoved()) car.flyTo(Ch6.c(s, fr.x + (i == 0 ? -1.6 : 1.6), 64, fr.z), 1.5, Float.NaN);
			}
		}
		if (t % 50 == 30) Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.7f, 1f);
		// After main, a street light near the rider may break every ninth step.
		if (t > main && t % 9 == 0) streetAnswer(s, at);
	}

	// Roadblock cars on the bridge: x and yaw.
	static final double[][] BLOCK = {
			{93.6, 96}, {98.3, 84}, {102.9, 98}, {107.6, 82}
	};

	static void bridge(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// First run only: danger off, effects cleared, the ride started, four roadblock cars at z
		// 140 and four officers facing back along the bridge.
		if (st.t == 0) {
			s.danger = false;
			sweep(st);
			Ch6Stunt.start(s, p, Ch6Ride.bridge(), true);
			// st.m takes the list size before the roadblock cars are added, so bridgeAt finds them
			// from that index on.
			st.m = st.cars.size();
			double z = 140;
			for (double[] bl : BLOCK) st.cars.add(Ch6.prop(s, 1,
					Ch6.c(s, bl[0], 64, z), (float) bl[1], 1));
			for (int i = 0; i < 4; i++) {
				CastEntity cop = Ch6.cast(s, i % 2 == 0 ? 0 : 1,
						Ch6.c(s, 94.5 + i * 4, 64, z + 3), 180, 4);
				cop.lookAt(Ch6.c(s, 100.5, 65.4, 100));
			}
			st.flag2 = false;
			Hellfire.playTo(p, StoryRegistry.SIREN.get(), 1f, 1f);
		}
		for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
			bridgeAt(s, p, st, st.stunt);
			Ch6Stunt.advance(s, p);
		}
		// fadeOut runs once, guarded by flag2, either from the fade point or at the ride's end;
		// the phase change to WAIT follows the ride's end.
		if (Ch6Stunt.over(st.stunt) && !st.flag2) fadeOut(s, p, st);
		if (Ch6Stunt.over(st.stunt) && s.phase == Hellfire.Phase.CH6) s.go(Hellfire.Phase.WAIT);
	}

	static void fadeOut(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
		// flag2 is set first so the ride-end check and the fade point cannot start a second fade.
		st.flag2 = true;
		Hellfire.mark(p, "hf.escape");
		Ch6.title(p, "ch6.title.q2_end", 80);
		// The callback ends the stunt if the state still holds one, or else only the camera, then
		// removes the bike and enters beat 20.
		s.fade(p, 60, 60, 40, 0, q -> {
			if (s.ch6 != null && s.ch6.stunt != null) Ch6Stunt.end(s, q, false);
			else Ch6.endCam(q);
			HfRider.unbike(q);
			Beats.enter(s, q, 20, true);
		});
	}

	static void bridgeAt(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6Stunt.Run run) {
		int t = run.t;
		Ch6Ride.Seq q = run.seq;
		Ch6Ride.Frame f = run.frame();
		Vec3 at = Ch6.c(s, f.x, f.y, f.z);
		int smash = q.m("smash"), leap = q.m("leap"), splash = q.m("splash");
		// Sparks and bangs around the rider every fourth step until the smash.
		if (t < smash && t % 4 == 0) {
			Vec3 sp = at.add((s.level.random.nextDouble() - 0.5) * 5, 0.2, (s.level.random.nextDouble() - 0.5) * 5);
			Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, sp, 5, 0.1, 0.1, 0.1, 0.3);
			Ch6.sound(s, sp, SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.6f);
		}
		if (t == 0) Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 1f);
		if (t == smash) {
			Vec3 mid = Ch6.c(s, 100.5, 64.8, 140);
			for (int i = 0; i < BLOCK.length; i++) {
				// Roadblock cars start at the index recorded in st.m; the loop stops early if the
				// list is shorter.
				int k = st.m + i;
				if (k >= st.cars.size()) break;
				Ch6PropEntity car = st.cars.get(k);
				// Each car is pushed to its own side of the bridge.
				double side = BLOCK[i][0] < 100.5 ? -1 : 1;
				boolean inner = i == 1 || i == 2; // the middle two are thrown further
				// Outer cars slide 1.5 sideways and turn 20 degrees; inner ones fly 7.5 sideways
				// and 6 along z, turning 150.
				car.flyTo(car.position().add(side * (inner ? 7.5 : 1.5), 0, inner ? 6 : 0.5),
						inner ? 1.3 : 0.4, car.getYRot() + (float) side * (inner ? 150f : 20f));
			}
			Ch6.parts(s, ParticleTypes.EXPLOSION, mid, 8, 2, 0.6, 1, 0);
			Ch6.parts(s, ParticleTypes.FLAME, mid, 300, 2.5, 0.8, 1.5, 0.3);
			Ch6.parts(s, ParticleTypes.CRIT, mid, 120, 2.5, 0.8, 1.5, 0.6);
			Ch6.parts(s, ParticleTypes.LARGE_SMOKE, mid, 60, 2.5, 1, 1.5, 0.03);
			Ch6.sound(s, mid, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.8f);
			Ch6.sound(s, mid, SoundEvents.ANVIL_LAND, 2f, 0.5f);
			Ch6.sound(s, mid, SoundEvents.IRON_GOLEM_DAMAGE, 3f, 0.5f);
			ScreenFx.shake(p, 16, 1f);
			ScreenFx.flash(p, 0xFF9A40, 4);
			for (CastEntity cop : st.cast) cop.setPoseId(9);
		}
		if (t == smash + 22) {
			Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.8f, 0.9f);
			Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.6f, 1f);
		}
		if (t == leap) {
			Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 1f, 1f);
			Hellfire.playTo(p, CycleRegistry.ROAR.get(), 1f, 1.1f);
			ScreenFx.flash(p, 0xFF8A30, 6);
			Ch6.parts(s, ParticleTypes.FLAME, at, 160, 1.0, 0.5, 1.0, 0.2);
		}
		if (run.at("apex")) Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.8f);
		if (t > leap && t < splash && t % 2 == 0)
			Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.3, 0), 5, 0.5, 0.3, 0.5, 0.01);
		if (t == splash) {
			Ch6.parts(s, ParticleTypes.SPLASH, at, 400, 2.5, 0.4, 2.5, 0.4);
			Ch6.parts(s, ParticleTypes.CLOUD, at.add(0, 0.6, 0), 120, 2.0, 0.8, 2.0, 0.08);
			Ch6.sound(s, at, SoundEvents.GENERIC_SPLASH, 3f, 0.6f);
			Ch6.sound(s, at, SoundEvents.LAVA_EXTINGUISH, 2f, 0.6f);
			Ch6.sound(s, at, HellfireRegistry.BIKE_LAND.get(), 1.6f, 0.9f);
			ScreenFx.shake(p, 14, 0.7f);
		}
		// After the splash, steam, spray and flame trail the bike every step, sent to this player
		// only.
		if (t > splash) {
			s.particlesTo(p, ParticleTypes.CLOUD, at.add(0, 0.2, 0), 3, 0.5, 0.1, 0.5);
			s.particlesTo(p, ParticleTypes.SPLASH, at, 10, 0.6, 0.1, 0.6);
			s.particlesTo(p, ParticleTypes.FLAME, at.add(0, 0.25, 0), 8, 0.7, 0.15, 0.3);
			if (t % 12 == 0) Ch6.sound(s, at, SoundEvents.LAVA_EXTINGUISH, 1.2f, 0.9f);
		}
		if (run.at("word")) Ch6.line(p, "entity.melmelix.hf_cast.sergeant", "ch6.cop.water");
		// Reaching the fade point starts the fade unless it already ran.
		if (run.at("fade") && !st.flag2) fadeOut(s, p, st);
	}
}
