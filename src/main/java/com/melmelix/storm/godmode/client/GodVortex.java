/*
 * Builds and animates a client-side storm funnel around each thrown Stormbreaker axe whose owner
 * is listed in both GodOfThunder.CLIENT_STORM and GodOfThunder.CLIENT_ON. Each client tick finds
 * those axes, creates a Vortex once the axe has orbited long enough, and advances it through
 * ORBIT, then FOLLOWING, then FADING. The same tick resamples the ground under it and spawns
 * particles. Each render frame blends every vortex between its previous-tick and current-tick
 * values and draws a shell, filaments, rings, a ground ring and bolts in the late glow pass. All
 * of this shares the VORTICES map, which is cleared on logout or when no level is loaded.
 */
package com.melmelix.storm.godmode.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.godmode.GodOfThunder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GodVortex {

	/**
	 * Orbit-tick window over which the target spin climbs from 0 to 1; at orbit tick 48 the target
	 * is (48 - 36) / 24 = 0.5.
	 */
	static final int SPIN_FROM = 36;
	static final int FORMED = 60;
	/**
	 * Full funnel height in blocks; draw shrinks it to 35% at spin 0.
	 */
	static final float HEIGHT = 18.0f;
	/**
	 * Funnel radius at the foot (u = 0) and the top (u = 1), before radius() scales it by spin.
	 */
	static final float R_BASE = 4.4f;
	static final float R_TOP = 11.0f;
	/**
	 * Phase gained per tick at full spin; at spin 0 only a quarter of it (0.085) is added.
	 */
	static final float TURN = 0.34f;
	/**
	 * Radians a filament winds per unit of normalised height, so a filament spanning the whole
	 * funnel turns 7 radians.
	 */
	static final float TWIST = 7.0f;
	/**
	 * FOLLOW caps the ticks spent in FOLLOWING; FADE is the tick count from fade 1 to 0, at 1/16
	 * per tick.
	 */
	static final int FOLLOW = 80;
	static final int FADE = 16;

	private static final int ORBIT = 0;
	private static final int FOLLOWING = 1;
	private static final int FADING = 2;

	/**
	 * Per-axe animation state; each field with an O twin holds its previous-tick value so draw can
	 * blend by the partial tick.
	 */
	private static final class Vortex {
		final int axe;
		final int owner;
		final long seed;
		int mode = ORBIT;
		int modeAge;
		float spin;
		float spinO;
		float phase;
		float phaseO;
		float fade = 1.0f;
		float fadeO = 1.0f;
		Vec3 centre;
		Vec3 centreO;
		double ground;

		Vortex(final int axe, final int owner, final Vec3 at, final long seed) {
			this.axe = axe;
			this.owner = owner;
			this.centreO = at;
			this.centre = at;
			this.ground = at.y;
			this.seed = seed;
		}
	}

	/**
	 * Keyed by the axe's entity id, so there is at most one vortex per axe.
	 */
	private static final Map<Integer, Vortex> VORTICES = new HashMap<>();

	private GodVortex() {
	}

	@SubscribeEvent
	public static void onClientTick(final ClientTickEvent.Post event) {
		final Minecraft mc = Minecraft.getInstance();
		final ClientLevel level = mc.level;
		// With no level loaded there is nothing to track, so stale vortices are dropped.
		if (level == null) {
			VORTICES.clear();
			return;
		}
		// A paused game freezes all vortices, fades included.
		if (mc.isPaused() || (GodOfThunder.CLIENT_STORM.isEmpty() && VORTICES.isEmpty())) {
			return;
		}
		final Set<Integer> seen = new HashSet<>();
		if (!GodOfThunder.CLIENT_STORM.isEmpty() || !VORTICES.isEmpty()) for (final Entity e : level.entitiesForRendering()) {
			if (!(e instanceof ThrownStormbreaker axe) || Weapon.of(axe.getItem()) != Weapon.STORMBREAKER) continue;
			Vortex v = VORTICES.get(axe.getId());
			final int owner = axe.ownerId();
			// Both owner sets must contain the owner; losing either one ends orbit growth in step.
			final boolean god = GodOfThunder.CLIENT_STORM.contains(owner)
					&& GodOfThunder.CLIENT_ON.contains(owner);
			if (v == null) {
				// state 1: the axe is orbiting its owner
				if (!god || axe.state() != ThrownStormbreaker.ORBIT || axe.clientOrbitTicks < SPIN_FROM) continue;
				final Entity who = level.getEntity(owner);
				// Centred on the owner if that entity is loaded, else on the axe; the seed mixes
				// the axe id with game time so jitter differs per vortex.
				v = new Vortex(axe.getId(), owner, who != null ? who.position() : axe.position(),
						(long) axe.getId() * 7919L + level.getGameTime());
				VORTICES.put(axe.getId(), v);
			}
			// Marks the axe as still present so the loop below leaves its vortex to step().
			seen.add(axe.getId());
			step(level, v, axe, god);
		}
		for (final Vortex v : VORTICES.values()) {
			// A vortex whose axe is no longer rendered is forced to fade and advanced by fadeStep,
			// since there is no axe to pass to step.
			if (!seen.contains(v.axe) && v.mode != FADING) {
				v.mode = FADING;
				v.modeAge = 0;
			}
			if (!seen.contains(v.axe)) fadeStep(v);
		}
		// Removal happens only after a full fade, at most 16 ticks after fading begins.
		VORTICES.values().removeIf(v -> v.mode == FADING && v.fade <= 0.0f);
		final boolean low = LowPerf.on();
		for (final Vortex v : VORTICES.values()) particles(level, v, low);
	}

	private static void step(final ClientLevel level, final Vortex v, final ThrownStormbreaker axe,
	                         final boolean god) {
		// The previous values must be saved before anything changes, or draw's interpolation would
		// jump.
		v.spinO = v.spin;
		v.phaseO = v.phase;
		v.centreO = v.centre;
		v.fadeO = v.fade;
		v.modeAge++;
		final Entity owner = level.getEntity(v.owner);
		if (v.mode == ORBIT) {
			if (axe.state() == ThrownStormbreaker.ORBIT && god) {
				// The storm erects while the axe spins up to speed, and holds or builds.
				final float want = Mth.clamp((axe.clientOrbitTicks - SPIN_FROM) / (float) (FORMED - SPIN_FROM),
						0.0f, 1.0f);
				// Spin eases a quarter of the gap per tick; from 0 toward a target of 0.5 it
				// reaches 0.125, then 0.219.
				v.spin += (want - v.spin) * 0.25f;
				if (owner != null) v.centre = owner.position();
			} else if (axe.state() == ThrownStormbreaker.FLYING && !axe.isReturning() && v.spin > 0.3f) {
				v.mode = FOLLOWING;
				v.modeAge = 0;
			} else {
				v.mode = FADING;
				v.modeAge = 0;
			}
		}
		if (v.mode == FOLLOWING) {
			// Runs in the same tick as a switch from ORBIT, with modeAge 0, so the centre starts
			// moving at once.
			if (axe.isReturning() || axe.state() != ThrownStormbreaker.FLYING || v.modeAge > FOLLOW) {
				v.mode = FADING; // returning, no longer in flight, or followed long enough
				v.modeAge = 0;
			} else {
				// The swirl drifts toward the axe while it flies.
				v.centre = v.centre.add(axe.position().subtract(v.centre).scale(0.35));
				v.spin = Math.min(1.0f, v.spin + 0.05f);
			}
		}
		if (v.mode == FADING) v.fade = Math.max(0.0f, v.fade - 1.0f / FADE);
		// The phase keeps advancing while fading, so the funnel still turns as it vanishes.
		v.phase += TURN * (0.25f + 0.75f * v.spin);
		v.ground = ground(level, v.centre);
	}

	/**
	 * Same bookkeeping as step but with no axe: spin and centre stay put and the ground is not
	 * resampled.
	 */
	private static void fadeStep(final Vortex v) {
		v.spinO = v.spin;
		v.phaseO = v.phase;
		v.centreO = v.centre;
		v.fadeO = v.fade;
		v.fade = Math.max(0.0f, v.fade - 1.0f / FADE);
		v.phase += TURN * (0.25f + 0.75f * v.spin);
	}

	/** The terrain height directly under the storm; ground is never sampled per frame. */
	private static double ground(final ClientLevel level, final Vec3 at) {
		final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		final int x = Mth.floor(at.x);
		final int z = Mth.floor(at.z);
		// The scan starts one block above the centre and walks down 20 blocks, returning the top
		// face of the first block with a collision shape.
		final int top = Mth.floor(at.y + 1.0);
		for (int dy = 0; dy < 20; dy++) {
			p.set(x, top - dy, z);
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty())
				return top - dy + 1.0;
		}
		// Nothing solid within 20 blocks places the ground 3 blocks below the centre.
		return at.y - 3.0;
	}

	/** The plane the storm stands on: terrain, unless the centre is more than 10 blocks above it. */
	private static double foot(final Vortex v, final Vec3 c) {
		// With the centre at y 80 and the ground at 65 the gap is 15, so the foot becomes 77.5.
		return c.y - v.ground > 10.0 ? c.y - 2.5 : v.ground;
	}

	private static void particles(final ClientLevel level, final Vortex v, final boolean low) {
		// Particles need both spin and fade; below a product of 0.15 none spawn.
		final float k = v.spin * v.fade;
		if (k < 0.15f) return;
		final var r = level.random;
		final Vec3 c = v.centre;
		final double base = foot(v, c);
		// At k = 0.5 this gives round(4.5) = 5 particles per tick, or 1 in low-performance mode.
		final int n = Math.round((low ? 2 : 9) * k);
		for (int i = 0; i < n; i++) {
			// A rising helix: spawn anywhere through the funnel, climb, drift tangentially.
			final double u = r.nextDouble() * 0.6;
			final double a = r.nextDouble() * Mth.TWO_PI;
			final double rad = radius(u, v.spin) * (0.85 + r.nextDouble() * 0.25);
			final double x = c.x + Math.cos(a) * rad;
			final double z = c.z + Math.sin(a) * rad;
			final double y = base + u * HEIGHT;
			// (tx, tz) is the tangent to the circle at angle a; the velocity adds a slight inward
			// pull of 0.06 per tick.
			final double tx = -Math.sin(a);
			final double tz = Math.cos(a);
			final double sp = 0.45 + 0.35 * v.spin;
			// Every third particle is large smoke; the rest are clouds.
			level.addParticle(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CLOUD,
					x, y, z, tx * sp - Math.cos(a) * 0.06, 0.12 + r.nextDouble() * 0.15,
					tz * sp - Math.sin(a) * 0.06);
		}
		// Low-performance mode skips sparks and debris.
		if (low) return;
		// Sparks swirling up from the base of the funnel.
		for (int i = 0; i < 3; i++) {
			final double a = r.nextDouble() * Mth.TWO_PI;
			final double rad = R_BASE * (0.9 + r.nextDouble() * 0.3);
			level.addParticle(ParticleTypes.ELECTRIC_SPARK,
					c.x + Math.cos(a) * rad, base + 0.2, c.z + Math.sin(a) * rad,
					-Math.sin(a) * 0.4, 0.25, Math.cos(a) * 0.4);
		}
		// Debris kicked up from the ground under the funnel.
		if (r.nextInt(2) == 0) {
			final double a = r.nextDouble() * Mth.TWO_PI;
			final double rad = R_BASE * (0.6 + r.nextDouble() * 0.6);
			final BlockPos at = BlockPos.containing(c.x + Math.cos(a) * rad, base - 0.5,
					c.z + Math.sin(a) * rad);
			final BlockState st = level.getBlockState(at);
			if (!st.isAir())
				level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
						at.getX() + 0.5, base + 0.1, at.getZ() + 0.5,
						-Math.sin(a) * 0.5, 0.45, Math.cos(a) * 0.5);
		}
	}

	static float radius(final double u, final float spin) {
		// rs scales the radius from 55% at spin 0 to 100% at spin 1; the 1.4 power makes the
		// funnel flare faster near the top.
		final float rs = 0.55f + 0.45f * spin;
		// For u = 0.5 and spin 1: 0.5^1.4 ≈ 0.379, so 4.4 + 0.379 × 6.6 ≈ 6.90 blocks.
		return (float) (Mth.lerp(Math.pow(Mth.clamp(u, 0.0, 1.0), 1.4), R_BASE, R_TOP) * rs);
	}

	@SubscribeEvent
	public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
		VORTICES.clear();
	}

	@SubscribeEvent
	public static void onStage(final RenderLevelStageEvent event) {
		if (VORTICES.isEmpty()) return;
		// The glow pass is requested at every stage while any vortex exists, but drawing happens
		// only at LateGlow's stage and never in a shadow pass.
		LateGlow.request();
		if (event.getStage() != LateGlow.stage() || ShaderCompat.shadowPass()) return;
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		final float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
		final long now = mc.level.getGameTime();
		// Geometry is built relative to the camera by subtracting this position.
		final Vec3 cam = event.getCamera().getPosition();
		final PoseStack pose = LateGlow.basePose(event);
		final MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
		buffer.endBatch(); // flush pending batches before switching to the glow state
		// The flag from begin goes to end in finally, so the glow state is ended even when drawing
		// throws.
		final boolean solid = LateGlow.begin();
		try {
			final VertexConsumer vc = buffer.getBuffer(ModRenderTypes.ENERGY);
			final Matrix4f m = pose.last().pose();
			final boolean low = LowPerf.on();
			final LightningColours.Palette c = LightningColours.stormbreaker();
			for (final Vortex v : VORTICES.values())
				draw(m, vc, v, mc.level, now, partial, cam, c, low);
			// Energy vertices are flushed here, before LateGlow.end runs.
			buffer.endBatch(ModRenderTypes.ENERGY);
		} catch (final RuntimeException ex) {
			// A runtime failure is passed to LateGlow.drawFailed instead of propagating out of the
			// render event.
			LateGlow.drawFailed("god vortex", ex);
		} finally {
			LateGlow.end(solid);
		}
	}

	private static void draw(final Matrix4f m, final VertexConsumer vc, final Vortex v,
	                         final ClientLevel level, final long now, final float partial, final Vec3 cam,
	                         final LightningColours.Palette c, final boolean low) {
		final float spin = Mth.lerp(partial, v.spinO, v.spin);
		final float fade = Mth.lerp(partial, v.fadeO, v.fade);
		// Visibility ramps with spin and is scaled by the fade.
		final float k = Mth.clamp(spin * 1.4f, 0.0f, 1.0f) * fade;
		if (k <= 0.01f) return;
		final Entity owner = level.getEntity(v.owner);
		// While orbiting, the centre follows the owner's interpolated position so the funnel does
		// not lag a moving player.
		final Vec3 c0 = (v.mode == ORBIT && owner != null)
				? owner.getPosition(partial)
				: v.centreO.lerp(v.centre, partial);
		final Vec3 c3 = c0.subtract(cam);
		final double base = foot(v, c0) - cam.y;
		final float phase = Mth.lerp(partial, v.phaseO, v.phase);
		final float height = HEIGHT * (0.35f + 0.65f * spin);
		final int tick = (int) now;
		// Seeded by vortex and tick, so the jitter holds steady across the frames of one tick and
		// changes on the next.
		final var r = RandomSource.create(v.seed * 31L + tick * 7919L);

		// Shell: bands of quads around the funnel whose alpha pulses as the swirl sweeps past.
		if (!low) {
			// 7 height bands of 32 quads each, 224 quads in all.
			final int around = 32;
			final int bands = 7;
			for (int b = 0; b < bands; b++) {
				final double u0 = (double) b / bands;
				final double u1 = (double) (b + 1) / bands;
				final float r0 = radius(u0, spin);
				final float r1 = radius(u1, spin);
				for (int i = 0; i < around; i++) {
					final float a0 = i * Mth.TWO_PI / around;
					final float a1 = (i + 1) * Mth.TWO_PI / around;
					// The swirl lobes shift with phase and with height, so the bright bands wind
					// up the funnel.
					final float sw = swirl(a0 - phase * 1.1f - (float) u0 * TWIST * 0.5f);
					// Alpha drops with height to 40% at the top; al0 applies to the lower edge and
					// al1 to the upper.
					final float al0 = k * (0.045f + 0.15f * sw) * (1.0f - (float) u0 * 0.6f);
					final float al1 = k * (0.045f + 0.15f * sw) * (1.0f - (float) u1 * 0.6f);
					final float y0 = (float) (base + u0 * height);
					final float y1 = (float) (base + u1 * height);
					final float x0 = (float) c3.x;
					final float z0 = (float) c3.z;
					GodModeClient.quad(m, vc,
							x0 + Mth.cos(a0) * r0, y0, z0 + Mth.sin(a0) * r0,
							x0 + Mth.cos(a1) * r0, y0, z0 + Mth.sin(a1) * r0,
							x0 + Mth.cos(a1) * r1, y1, z0 + Mth.sin(a1) * r1,
							x0 + Mth.cos(a0) * r1, y1, z0 + Mth.sin(a0) * r1,
							c.halo[0], c.halo[1], c.halo[2], al0, al1);
				}
			}
		}

		// Helical filaments: jittered bolts wound along the funnel.
		final int strands = low ? 3 : 8;
		final int steps = low ? 16 : 40;
		for (int s = 0; s < strands; s++) {
			final float off = s * Mth.TWO_PI / strands;
			// Filaments start below 0.45 of the height and span 0.35 to 0.85 more, capped at the
			// top.
			final float from = r.nextFloat() * 0.45f;
			final float to = Math.min(1.0f, from + 0.35f + r.nextFloat() * 0.5f);
			// Not every filament reaches the ground: some climb from anywhere up the funnel.
			final float bot = (s % 2 == 0) ? 0.0f : from;
			final List<Vector3f> pts = new ArrayList<>();
			for (int i = 0; i <= steps; i++) {
				final float u = Mth.lerp(i / (float) steps, bot, to);
				final float a = phase + off + u * TWIST;
				// A ±6% radial wobble that travels with phase, offset per strand.
				final float rad = radius(u, spin) * (1.0f + 0.06f * Mth.sin(u * 9.0f + phase * 2.0f + s));
				// Jitter grows from 0.12 blocks at the foot to 0.37 at the top, and is 60% as
				// strong vertically.
				final float j = 0.12f + 0.25f * u;
				pts.add(new Vector3f(
						(float) (c3.x + Mth.cos(a) * rad + r.nextGaussian() * j),
						(float) (base + u * height + r.nextGaussian() * j * 0.6),
						(float) (c3.z + Mth.sin(a) * rad + r.nextGaussian() * j)));
			}
			LightningDraw.bolt(m, vc, pts, 0.07f + 0.03f * spin, 0.9f * k, c.core, c.halo);
		}

		// Rotating rings: jittered arcs at fixed heights, turning with the phase.
		final float[] rings = low ? new float[]{0.35f} : new float[]{0.12f, 0.42f, 0.72f, 0.92f};
		for (int i = 0; i < rings.length; i++) {
			final float u = rings[i];
			final float rad = radius(u, spin) * 1.02f;
			final float start = phase * (1.6f + i * 0.3f) + i * 1.7f;
			// Each ring arc spans between 0.9π and 1.5π radians.
			final float len = (float) Math.PI * (0.9f + 0.6f * r.nextFloat());
			final List<Vector3f> ring = new ArrayList<>();
			final int seg = 22;
			for (int q = 0; q <= seg; q++) {
				final float a = start + len * q / seg;
				final float rr = rad + (float) r.nextGaussian() * 0.18f;
				ring.add(new Vector3f(
						(float) (c3.x + Mth.cos(a) * rr),
						(float) (base + u * height + r.nextGaussian() * 0.12),
						(float) (c3.z + Mth.sin(a) * rr)));
			}
			LightningDraw.bolt(m, vc, ring, 0.05f, 0.85f * k, c.core, c.halo);
		}

		// Glowing ring on the ground at the foot of the funnel.
		GodModeClient.ring(m, vc, c3.x, base + 0.05, c3.z, 2.42f * (0.55f + 0.45f * spin),
				5.28f * (0.55f + 0.45f * spin), c, 0.0f, 0.4f * k, low ? 20 : 40);

		// Ground anchors: fractals arcing from the rim out to the ground.
		final int earth = low ? 1 : 4;
		for (int i = 0; i < earth; i++) {
			final double a = r.nextDouble() * Mth.TWO_PI;
			// Anchors leave the funnel's foot radius at 0.6 to 2.0 blocks above the base.
			final double rad = radius(0.0, spin);
			final Vec3 a0 = new Vec3(c3.x + Math.cos(a) * rad, base + 0.6 + r.nextDouble() * 1.4,
					c3.z + Math.sin(a) * rad);
			// Each anchor lands 1 to 3.5 blocks beyond the rim, swung 0.3 radians around.
			final double out = rad + 1.0 + r.nextDouble() * 2.5;
			final Vec3 a1 = new Vec3(c3.x + Math.cos(a + 0.3) * out, base + 0.05,
					c3.z + Math.sin(a + 0.3) * out);
			LightningDraw.bolt(m, vc, GodModeClient.fractal(r, a0, a1, 0.22f),
					0.04f, 0.85f * k, c.core, c.halo);
		}

		// Now and then a bolt lashes from the funnel wall to the ground; reseeded every three ticks.
		final var lash = RandomSource.create(v.seed * 131L + (tick / 3) * 104729L);
		// A lash is chosen in about half of the three-tick windows, and only above spin 0.6.
		if (!low && lash.nextInt(2) == 0 && spin > 0.6f) {
			final float u = 0.3f + lash.nextFloat() * 0.5f;
			final double a = phase + lash.nextDouble() * Mth.TWO_PI;
			final double rad = radius(u, spin);
			final Vec3 a0 = new Vec3(c3.x + Math.cos(a) * rad, base + u * height,
					c3.z + Math.sin(a) * rad);
			final double out = rad + 3.0 + lash.nextDouble() * 6.0;
			final Vec3 a1 = new Vec3(c3.x + Math.cos(a + 0.4) * out, base + 0.05,
					c3.z + Math.sin(a + 0.4) * out);
			// Age runs 0 to 3 across the window; at now % 3 = 1 and partial 0.5 it is 1.5, giving
			// alpha k × 0.5.
			final float age = (now % 3) + partial;
			LightningDraw.bolt(m, vc, GodModeClient.fractal(lash, a0, a1, 0.2f),
					0.1f, k * Mth.clamp(1.0f - age / 3.0f, 0.0f, 1.0f), c.core, c.halo);
		}
	}

	/** Spiral brightness: zero on half the circle, bright on the lobes. */
	private static float swirl(final float a) {
		// sin(3a) gives three lobes around the circle; squaring the positive half sharpens each
		// peak to 1 at 3a = π/2.
		final float s = Mth.sin(a * 3.0f);
		return s > 0.0f ? s * s : 0.0f;
	}
}
