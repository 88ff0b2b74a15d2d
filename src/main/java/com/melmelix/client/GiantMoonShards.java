package com.melmelix.client;

import com.melmelix.power.GiantMoonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * What the moon does after it hits: the rock that's left, simulated on
 * the client from a seed built from the entity id and impact tick, so it
 * scatters the same way on every client without networking.
 *
 * A fresh tracker fast-forwards the ballistics against the loaded level
 * and resumes mid-flight, so the shards don't teleport when the camera
 * comes back into range.
 */
public final class GiantMoonShards {

	/**
	 * Ticks after impact past which a newly created tracker spawns no shards.
	 */
	public static final int MAX_LIFE = 60;

	private static final double GRAVITY = 0.075;
    /**
     * Per-tick velocity multiplier, applied after gravity.
     */
    private static final double DRAG = 0.985;
	/** The moon's own grey-lavender stone. */
	private static final Vector3f DUST = new Vector3f(0.80F, 0.79F, 0.83F);
	private static final Vector3f DUST_DARK = new Vector3f(0.55F, 0.54F, 0.60F);
	private static final BlockState ROCK =
			Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState();

	/** Entity.shardState payload, keyed by the impact tick it was built for. */
	private static final class State {
		long impact;
		Shard[] shards;
	}

	private static final class Shard {
		double x, y, z, px, py, pz, vx, vy, vz;
		float hx, hy, hz, ax, ay, az, angle, pAngle, spin;
		float u0, v0, du;
		int life, age;
		boolean dead;
	}

	private GiantMoonShards() {}

	/** Called each tick; no-op until impact. */
	public static void tick(GiantMoonEntity e) {
		long impact = e.impactTick();
		if (impact < 0) return;
		Level level = e.level();
		long now = level.getGameTime();
		// A state built for a different impact tick is thrown away and rebuilt.
		State st = e.shardState instanceof State s && s.impact == impact ? s : null;
		if (st == null) {
			st = start(e, impact, now);
			e.shardState = st;
		}
		for (Shard sh : st.shards) {
			if (!sh.dead) step(level, sh, true);
		}
	}

	private static State start(GiantMoonEntity e, long impact, long now) {
		State st = new State();
		st.impact = impact;
		long late = now - impact;
		// Joining more than MAX_LIFE ticks late keeps an empty state, so the tracker is still
		// marked built and is not rebuilt each tick.
		if (late > MAX_LIFE) {
			st.shards = new Shard[0];
			return st;
		}
		boolean low = LowPerf.on();
		// The seed mixes the entity id and impact tick with two odd 64-bit multipliers, so every
		// client gets the same shard layout.
		Random r = new Random(e.getId() * 0x9E3779B97F4A7C15L ^ impact * 0xC2B2AE3D27D4EB4FL);
		float s = e.size();
		Vec3 c = e.target();
		// The shard count, like every draw below, comes from the seeded generator, so all shards
		// match between clients; the low-performance branch draws less and differs.
		int n = low ? 8 : 20 + r.nextInt(21);
		st.shards = new Shard[n];
		for (int i = 0; i < n; i++) {
			Shard sh = new Shard();
			// The crater's own rock: born inside the body's old volume.
			double ox = (r.nextDouble() - 0.5) * s * 0.8;
			// The -0.3 centre biases the spawn upward: oy lies between -0.3 and 0.7 of 0.6s.
			double oy = (r.nextDouble() - 0.3) * s * 0.6;
			double oz = (r.nextDouble() - 0.5) * s * 0.8;
			// Size distribution: mostly small facets, some big ones.
			float size = low ? 4.5F + r.nextFloat() * 4.5F
					: 1.6F + r.nextFloat() * r.nextFloat() * 5.5F;
			sh.hx = size * (0.7F + 0.3F * r.nextFloat()) * 0.5F;
			sh.hy = size * (0.7F + 0.3F * r.nextFloat()) * 0.5F;
			sh.hz = size * (0.7F + 0.3F * r.nextFloat()) * 0.5F;
			sh.x = sh.px = c.x + ox;
			sh.y = sh.py = c.y + oy;
			sh.z = sh.pz = c.z + oz;
			// Outward shove from the blast point.
			double h = Math.hypot(ox, oz);
			// Near the vertical axis ox/oz give no stable direction, so a random one is drawn.
			double dx = h < 0.5 ? r.nextGaussian() : ox / h;
			double dz = h < 0.5 ? r.nextGaussian() : oz / h;
			// Floors the length so the division below cannot hit zero.
			double dl = Math.max(0.001, Math.hypot(dx, dz));
			// Smaller rocks are flung further.
			double fling = (0.45 + r.nextDouble() * 0.75) * (1.6 - size / 9.0);
			sh.vx = dx / dl * fling + r.nextGaussian() * 0.12;
			sh.vz = dz / dl * fling + r.nextGaussian() * 0.12;
			sh.vy = 0.9 + r.nextDouble() * 1.1 - size * 0.04;
			Vector3f axis = new Vector3f((float) r.nextGaussian(),
					(float) r.nextGaussian(), (float) r.nextGaussian());
			// Guards normalize() against an almost-zero random axis.
			if (axis.lengthSquared() < 1.0E-4F) axis.set(0F, 1F, 0F);
			axis.normalize();
			sh.ax = axis.x;
			sh.ay = axis.y;
			sh.az = axis.z;
			sh.angle = sh.pAngle = r.nextFloat() * Mth.TWO_PI;
			sh.spin = (0.08F + r.nextFloat() * 0.25F) * (r.nextBoolean() ? 1 : -1);
			// Own crop of the face per facet: reads as broken rock.
			sh.du = Mth.clamp(size / s * 1.6F, 0.15F, 0.5F);
			sh.u0 = r.nextFloat() * (1F - sh.du);
			sh.v0 = r.nextFloat() * (1F - sh.du);
			sh.life = 40 + r.nextInt(21);
			st.shards[i] = sh;
		}
		// Fast-forward the flight, and witness the impact if we were here.
		Level level = e.level();
		// The burst plays only for viewers who see the impact within 3 ticks of it.
		if (late <= 3) burst(level, c, s, low);
		for (long k = 0; k < late; k++) {
			// Catch-up steps run with effects off, so a late client gets no stale sounds or
			// particles.
			for (Shard sh : st.shards) if (!sh.dead) step(level, sh, false);
		}
		return st;
	}

	private static void step(Level level, Shard sh, boolean fx) {
		// Previous position and angle are saved first; render lerps from them.
		sh.px = sh.x;
		sh.py = sh.y;
		sh.pz = sh.z;
		sh.pAngle = sh.angle;
		sh.vy -= GRAVITY;
        sh.vx *= DRAG;
        sh.vy *= DRAG;
        sh.vz *= DRAG;
        sh.x += sh.vx;
		sh.y += sh.vy;
		sh.z += sh.vz;
		sh.angle += sh.spin;
		sh.age++;
		boolean hit = false;
		// Ground checks are skipped for the first 8 ticks and while rising, so shards born inside
		// terrain can escape the crater.
		if (sh.age > 8 && sh.vy < 0) {
			// Probes the block under the shard's lower face; unloaded blocks never count as a hit.
			BlockPos p = BlockPos.containing(sh.x, sh.y - sh.hy, sh.z);
			hit = level.isLoaded(p) && level.getBlockState(p).blocksMotion();
		}
		if (hit || sh.age >= sh.life) {
			sh.dead = true;
			if (fx) shatter(level, sh, hit);
			return;
		}
		if (fx && !LowPerf.on() && sh.age % 3 == 0) {
			level.addParticle(new DustParticleOptions(DUST, 2.5F),
					sh.x, sh.y, sh.z, 0.0, 0.0, 0.0);
		}
	}

	/**
	 * Impact burst: a raised cloud and a shell of debris, shown when the
	 * impact is first seen within a few ticks of happening.
	 */
	private static void burst(Level level, Vec3 c, float s, boolean low) {
		Random r = new Random();
		// Counts pass through LowPerf.particles, which may lower them.
		int n = LowPerf.particles(220);
		for (int i = 0; i < n; i++) {
			double a = r.nextDouble() * Math.PI * 2;
			double d = r.nextDouble() * s * 0.9;
			double x = c.x + Math.cos(a) * d;
			double z = c.z + Math.sin(a) * d;
			double y = c.y + (r.nextDouble() - 0.4) * s * 0.7;
			double out = 0.3 + r.nextDouble() * 0.9;
			level.addAlwaysVisibleParticle(
					new DustParticleOptions(i % 4 == 0 ? DUST_DARK : DUST, 4F),
					true, x, y, z,
					Math.cos(a) * out, 0.2 + r.nextDouble() * 0.6, Math.sin(a) * out);
		}
		n = LowPerf.particles(160);
		for (int i = 0; i < n; i++) {
			level.addAlwaysVisibleParticle(
					new BlockParticleOption(ParticleTypes.BLOCK, ROCK), true,
					c.x + (r.nextDouble() - 0.5) * s,
					c.y + (r.nextDouble() - 0.5) * s * 0.8,
					c.z + (r.nextDouble() - 0.5) * s,
					(r.nextDouble() - 0.5) * 2.0, r.nextDouble() * 1.4,
					(r.nextDouble() - 0.5) * 2.0);
		}
		n = LowPerf.particles(40);
		for (int i = 0; i < n; i++) {
			level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
					c.x + (r.nextDouble() - 0.5) * s * 1.2,
					c.y + r.nextDouble() * s * 0.5,
					c.z + (r.nextDouble() - 0.5) * s * 1.2,
					(r.nextDouble() - 0.5) * 0.2, 0.05 + r.nextDouble() * 0.1,
					(r.nextDouble() - 0.5) * 0.2);
		}
	}

	private static void shatter(Level level, Shard sh, boolean landed) {
		// Full edge of the largest axis; it scales the particle count and the volume, capped at 4.
		float size = Math.max(sh.hx, Math.max(sh.hy, sh.hz)) * 2F;
		int n = LowPerf.particles((int) (size * 8));
		for (int i = 0; i < n; i++) {
			double ox = (level.random.nextDouble() - 0.5) * sh.hx * 2.0;
			double oy = (level.random.nextDouble() - 0.5) * sh.hy * 2.0;
			double oz = (level.random.nextDouble() - 0.5) * sh.hz * 2.0;
			level.addParticle(i % 2 == 0
							? new BlockParticleOption(ParticleTypes.BLOCK, ROCK)
							: new DustParticleOptions(DUST, 3F),
					sh.x + ox, sh.y + oy, sh.z + oz,
					ox * 0.15, 0.1 + level.random.nextDouble() * 0.25, oz * 0.15);
		}
		level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
				sh.x, sh.y, sh.z, 0, 0.04, 0);
		level.playLocalSound(sh.x, sh.y, sh.z,
				landed ? SoundEvents.DEEPSLATE_BREAK : SoundEvents.STONE_BREAK,
				SoundSource.HOSTILE, Math.min(4F, 0.8F + size * 0.4F),
				0.45F + level.random.nextFloat() * 0.2F, false);
	}

	// ---- client render ----

	public static void render(GiantMoonEntity e, float partial, Vec3 origin,
							  PoseStack pose, MultiBufferSource buffer) {
		// Nothing is drawn until tick has built a state, or when the state is empty.
		if (!(e.shardState instanceof State st) || st.shards.length == 0) return;
		VertexConsumer vc = null;
		float[] col = {1, 1, 1, 1};
		for (Shard sh : st.shards) {
			if (sh.dead) continue;
			// The buffer is fetched only once a live shard exists.
			if (vc == null) vc = buffer.getBuffer(RenderType.entityCutoutNoCull(GiantMoonRenderer.FACE));
			float left = sh.life - (sh.age + partial);
			// Scale out over the last few ticks: the rock settles into the
			// ground instead of popping off the screen.
			float k = Mth.clamp(left / 8F, 0F, 1F);
			if (k <= 0.02F) continue;
			pose.pushPose();
			pose.translate(
					Mth.lerp(partial, sh.px, sh.x) - origin.x,
					Mth.lerp(partial, sh.py, sh.y) - origin.y,
					Mth.lerp(partial, sh.pz, sh.z) - origin.z);
			pose.mulPose(new Quaternionf().rotateAxis(
					Mth.lerp(partial, sh.pAngle, sh.angle), sh.ax, sh.ay, sh.az));
			box(vc, pose.last(), sh.hx * k, sh.hy * k, sh.hz * k,
					sh.u0, sh.v0, sh.du, col);
			pose.popPose();
		}
	}

	/** Box with the given half-extents, UVs cropped to a sub-square of the face. */
	private static void box(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
							float u0, float v0, float du, float[] c) {
		// Each row holds a normal, then four corners wound to match the uv order.
		float[][] faces = {
				{0, 1, 0, -x, y, -z, -x, y, z, x, y, z, x, y, -z},
				{0, -1, 0, -x, -y, z, -x, -y, -z, x, -y, -z, x, -y, z},
				{0, 0, -1, x, y, -z, x, -y, -z, -x, -y, -z, -x, y, -z},
				{0, 0, 1, -x, y, z, -x, -y, z, x, -y, z, x, y, z},
				{-1, 0, 0, -x, y, -z, -x, -y, -z, -x, -y, z, -x, y, z},
				{1, 0, 0, x, y, z, x, -y, z, x, -y, -z, x, y, -z}};
		float u1 = u0 + du, v1 = v0 + du;
		float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
		for (float[] f : faces) {
			for (int k = 0; k < 4; k++) {
				vc.addVertex(pose.pose(), f[3 + k * 3], f[4 + k * 3], f[5 + k * 3])
						.setColor(c[0], c[1], c[2], c[3])
						.setUv(uv[k][0], uv[k][1])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(15728880)
						.setNormal(pose, f[0], f[1], f[2]);
			}
		}
	}
}
