package com.melmelix.gamma.beast.client;

import com.melmelix.client.LowPerf;
import com.melmelix.gamma.GammaCurves;
import com.melmelix.gamma.beast.BeastRegistry;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.client.BruteAnimCore;
import com.melmelix.gamma.client.BruteInput;
import com.melmelix.gamma.client.GammaBruteAnimator;
import com.melmelix.gamma.client.GammaBruteModel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client glue: renderer registration, the per-frame pose driver, and the
 * client-side sounds, particles and screen shake of the beast. The synced
 * entity state plus locally-sampled input are mapped onto
 * {@link BruteAnimCore}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BeastClient {
	/** A jolt reaches a player within this many blocks. */
	private static final float SHAKE_RANGE = 30f;
	/** Per-footfall shake strength (scaled by nearness² and body scale). */
	private static final float STEP_SHAKE = 0.18f;
	/** Charge/smash footfalls shake harder. */
	private static final float CHARGE_SHAKE = 0.55f;

	private BeastClient() {
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(BeastRegistry.GAMMA_BEAST.get(), GammaBeastRenderer::new);
		// The entity calls this hook each client tick, so animation keeps running while the
		// renderer is culled; it is set only once renderers are registered.
		GammaBeastEntity.clientTick = BeastClient::tick;
	}

	/** Per-entity animation state; cached on the entity. */
	static final class State {
		final BruteAnimCore core;
		final BruteInput in = new BruteInput();
		float lastAge = Float.NaN;
		int nextVoice;

		State(int id) {
			core = new BruteAnimCore(id);
		}
	}

	static State state(GammaBeastEntity e) {
		if (e.clientAnim instanceof State st)
			return st;
		State st = new State(e.getId());
		e.clientAnim = st;
		return st;
	}

	/**
	 * Per-frame entry from the renderer: sync the synced data into the core
	 * and drive the model live.
	 */
	static void animate(GammaBeastEntity e, float pt, GammaBruteModel m) {
		State st = state(e);
		float age = e.tickCount + pt;
		// Steps only when time has advanced, so several renders in one frame do not double-step
		// the core; a drop of more than 20 ticks (age reset or id reuse) also forces a step.
		if (Float.isNaN(st.lastAge) || age > st.lastAge || age < st.lastAge - 20f)
			update(e, st, pt);
		GammaBruteAnimator.apply(st.core, m);
	}

	/** Feed the core from the current synced state + input, step it, then
	 *  play the contact sounds it reports. */
	private static void update(GammaBeastEntity e, State st, float pt) {
		fill(st.in, e, pt);
		st.core.update(st.in);
		// Recorded after the step so that animate and tick agree on what has already been
		// processed.
		st.lastAge = st.in.ageTicks;
		sounds(e, st);
	}

	/** The render scale (shrinks only during detransform; otherwise the beast
	 *  is full grown). */
	static float renderScale(GammaBeastEntity e, float pt) {
		if (e.action() != BruteAction.DETRANSFORM)
			return 1f;
		float a = Mth.clamp(e.actionTicks(pt) / GammaBeastEntity.actionLength(BruteAction.DETRANSFORM), 0f, 1f);
		// Detransform progress 0..1 maps onto curve time 0..24; dividing by 2.4 normalises the
		// curve so the full form is 1.
		return GammaCurves.bodyScale(3, a * 24f) / 2.4f;
	}

	/** Map synced server state + locally-sampled signals onto the core's input. */
	private static void fill(BruteInput in, GammaBeastEntity e, float pt) {
		in.ageTicks = e.tickCount + pt;
		in.limbPos = Mth.lerp(pt, e.clientLimbPosO, e.clientLimbPos);
		in.speed = e.clientSpeed;
		// No-gravity counts as grounded and zeroes vy below, so the core never plays a fall or
		// landing pose for a hovering beast.
		in.onGround = e.onGround() || e.isNoGravity();
		in.crouching = false;
		in.sprinting = e.clientSpeed > 0.2f;
		in.swimming = false;
		in.vy = e.isNoGravity() ? 0 : e.clientVy;
		in.attack = 0f;
		in.hurtTime = 0;
		float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
		in.headYaw = Mth.wrapDegrees(Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot) - bodyYaw);
		in.headPitch = Mth.lerp(pt, e.xRotO, e.getXRot());
		// Pinned to the fully transformed phase: the beast exists only in its grown form, and only
		// renderScale shrinks it.
		in.formPhase = 2;
		in.formTicks = 80f;
		in.scale = renderScale(e, pt);
		var a = e.action();
		in.action = a.ordinal();
		in.actionTicks = e.actionTicks(pt);
		in.actionIntensity = e.actionIntensity();
	}

	/** Client tick: keep the animation current even when the renderer is
	 *  culled, and emit voice and particles. */
	static void tick(GammaBeastEntity e) {
		State st = state(e);
		// Catches up only when no render has stepped the core within the last tick; while
		// rendered, animate has already moved lastAge past tickCount - 1.
		if (Float.isNaN(st.lastAge) || st.lastAge < e.tickCount - 1)
			update(e, st, 0f);
		if (e.isInvisible())
			return;
		voice(e, st);
		sparks(e);
	}

	private static boolean charging(BruteAction a) {
		return a == BruteAction.CHARGE || a == BruteAction.CHARGE_CARRY || a == BruteAction.SMASH_OBSTACLE;
	}

	/** Squared proximity to the beast (0 beyond range): how hard the world
	 *  shakes a player close to the footfalls. */
	private static float nearness(GammaBeastEntity e) {
		var me = Minecraft.getInstance().player;
		if (me == null || me.level() != e.level())
			return 0;
		// Linear falloff squared later: at 15 blocks k = 0.5, giving 0.25; at 30 blocks or more,
		// 0.
		float k = 1 - me.distanceTo(e) / SHAKE_RANGE;
		return k <= 0 ? 0 : k * k;
	}

	/** Footfall + impact sounds and dust from the core's contact events,
	 *  scaled by the beast's size. Also drives the player's screen shake from
	 *  the same contacts. */
	private static void sounds(GammaBeastEntity e, State st) {
		int steps = st.core.consumeFootsteps();
		// Impact and landing are merged into one burst; both consume calls always run, so neither
		// event lingers to the next update.
		float imp = Math.max(st.core.consumeImpact(), st.core.consumeLanding());
		// Consume calls come first so reported events are cleared even when nothing is played.
		if (steps <= 0 && imp <= 0)
			return;
		var level = e.level();
		var r = e.getRandom();
		float size = st.in.scale;
		boolean charge = charging(e.action());
		float near = nearness(e);
		if (steps > 0) {
			// Volume rises with speed, clamped to 0.6..1.8, then scaled by size: at size 1 the
			// factor is 1, and at 0 it is 0.3.
			float vol = Mth.clamp(0.6f + e.clientSpeed * 3.5f, 0.6f, 1.8f) * (0.3f + 0.7f * size);
			level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.IRON_GOLEM_STEP,
					SoundSource.HOSTILE, vol, 0.42f + (r.nextFloat() - 0.5f) * 0.06f, false);
			level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.WARDEN_STEP,
					SoundSource.HOSTILE, vol * 0.8f, 0.6f + (r.nextFloat() - 0.5f) * 0.08f, false);
			if (near > 0)
				BeastShake.jolt(charge ? 9 : 6, (charge ? CHARGE_SHAKE : STEP_SHAKE) * near * size);
			if (charge && !LowPerf.on())
				dust(e, 4, 0.6f);
		}
		if (imp > 0) {
			float k = Mth.clamp(imp, 0, 1);
			level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.WARDEN_STEP,
					SoundSource.HOSTILE, 1.2f + k, 0.45f, false);
			level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.IRON_GOLEM_STEP,
					SoundSource.HOSTILE, 1f + k, 0.35f, false);
			// At k = 1, 24 * 1.4 = 33 particles (8 * 1.4 = 11 with Low Perf on).
			dust(e, (int) ((LowPerf.on() ? 8 : 24) * (0.4f + k)), k);
			if (near > 0)
				BeastShake.jolt(12 + (int) (8 * k), (0.4f + 0.8f * k) * near * size);
		}
	}

	/** Ground dust burst: block-dust particles shot into the air from the
	 *  ground at the feet, in a ring around the beast. */
	private static void dust(GammaBeastEntity e, int n, float k) {
		var level = e.level();
		// Samples the block just below the feet; in the air there is no dust at all.
		var below = level.getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.2, e.getZ()));
		if (below.isAir())
			return;
		var r = e.getRandom();
		double rad = 1.2;
		for (int i = 0; i < n; i++) {
			double ang = r.nextDouble() * Math.PI * 2;
			level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, below),
					e.getX() + Math.cos(ang) * rad, e.getY() + 0.1, e.getZ() + Math.sin(ang) * rad,
					Math.cos(ang) * 0.2, 0.1 + r.nextDouble() * 0.2 * k, Math.sin(ang) * 0.2);
		}
	}

	private static void voice(GammaBeastEntity e, State st) {
		// nextVoice starts at 0, so the first eligible tick voices immediately; each branch then
		// sets its own cooldown.
		if (e.tickCount < st.nextVoice)
			return;
		var r = e.getRandom();
		var level = e.level();
		BruteAction a = e.action();
		var hunt = e.syncedHuntState();
		double x = e.getX(), y = e.getEyeY(), z = e.getZ();
		switch (a) {
			case SNIFF, SMASH_SPOT, LISTEN -> {
				level.playLocalSound(x, y, z, SoundEvents.WARDEN_SNIFF, SoundSource.HOSTILE, 1f,
						0.55f + r.nextFloat() * 0.1f, false);
				st.nextVoice = e.tickCount + 16 + r.nextInt(16);
			}
			case GAS_CHOKE, FALL_UNCONSCIOUS -> {
				level.playLocalSound(x, y, z, SoundEvents.PIGLIN_BRUTE_HURT, SoundSource.HOSTILE, 1.2f,
						0.5f + r.nextFloat() * 0.1f, false);
				st.nextVoice = e.tickCount + 12 + r.nextInt(14);
			}
			case DOWN, COLLAPSE, DETRANSFORM -> {
				level.playLocalSound(x, e.getY() + 0.8, z, SoundEvents.PIGLIN_BRUTE_AMBIENT,
						SoundSource.HOSTILE, 0.5f, 0.4f + r.nextFloat() * 0.05f, false);
				st.nextVoice = e.tickCount + 60 + r.nextInt(50);
			}
			case CHARGE, CHARGE_CARRY, ENRAGED_ROAR, ROAR, SMASH_OBSTACLE, FIT, THROW -> {
				level.playLocalSound(x, y, z, SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 1.6f,
						0.5f + r.nextFloat() * 0.1f, false);
				st.nextVoice = e.tickCount + 35 + r.nextInt(40);
			}
			default -> {
				boolean angry = hunt == GammaBeastEntity.HuntState.CHASE
						|| hunt == GammaBeastEntity.HuntState.ENRAGED;
				var snd = angry ? SoundEvents.WARDEN_AGITATED : SoundEvents.PIGLIN_BRUTE_AMBIENT;
				level.playLocalSound(x, y, z, snd, SoundSource.HOSTILE, angry ? 1.4f : 0.9f,
						0.45f + r.nextFloat() * 0.08f, false);
				st.nextVoice = e.tickCount + (angry ? 40 : 70) + r.nextInt(80);
			}
		}
	}

	/** Electric sparks arc over the beast while it is shocked. */
	private static void sparks(GammaBeastEntity e) {
		BruteAction a = e.action();
		final float k;
		if (a == BruteAction.STUN_SHOCK)
			k = 1f;
		else if (a == BruteAction.CRUSH_SHOCKED)
			k = e.actionIntensity();
		else
			return;
		var r = e.getRandom();
		// At full shock, 6 * 1.2 = 7 sparks per tick; a low CRUSH_SHOCKED intensity can drop this
		// to 1 (or 0 with Low Perf).
		int n = (int) ((LowPerf.on() ? 2 : 6) * (0.2f + k));
		for (int i = 0; i < n; i++) {
			double ang = r.nextDouble() * Math.PI * 2;
			double h = 1.6 + r.nextDouble() * 2.6 * (0.4 + 0.6 * k);
			double rad = 0.5 + r.nextDouble() * 0.5;
			e.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
					e.getX() + Math.cos(ang) * rad, e.getY() + h, e.getZ() + Math.sin(ang) * rad,
					(r.nextDouble() - 0.5) * 0.4, (r.nextDouble() - 0.3) * 0.3,
					(r.nextDouble() - 0.5) * 0.4);
		}
	}

	/** Returns a 0..1 emission level for the eye layer, depending on the
	 *  current action; 0.85 is the normal awake look. */
	static float glow(GammaBeastEntity e, float pt) {
		BruteAction a = e.action();
		float age = e.tickCount + pt;
		return switch (a) {
			case STUN_SHOCK, CRUSH_SHOCKED -> {
				// The sockets strobe with the crackle: dark between arcs,
				// bright on them.
				float flick = Math.abs(Mth.sin(age * 1.7f) * Mth.sin(age * 0.9f + 1f));
				yield 0.55f + 0.45f * flick;
			}
			case FALL_UNCONSCIOUS -> 0.45f;
			case GAS_CHOKE -> 0.6f + 0.2f * Mth.sin(age * 0.5f);
			case DOWN -> 0.3f + 0.08f * Mth.sin(age * 0.08f);
			case CHARGE, ENRAGED_ROAR, FIT -> 0.9f + 0.1f * Mth.sin(age * 0.6f);
			case DETRANSFORM -> 0.45f * (1f - Mth.clamp(
					e.actionTicks(pt) / GammaBeastEntity.actionLength(BruteAction.DETRANSFORM), 0f, 1f));
			default -> 0.85f;
		};
	}
}
