package com.melmelix.ultron.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The plasma renderer: every effect here is camera-facing ribbon, fan and ring geometry.
 *
 * <p>Two submission modes, chosen once per call:</p>
 * <ul>
 *   <li><b>Deferred</b> (while {@link LateGlow} is deferring): geometry is handed to LateGlow with
 *       the current pose and drawn later through {@link ModRenderTypes#ENERGY}.</li>
 *   <li><b>Direct</b>: geometry goes to the live buffer source with the live pose, through the
 *       lightning render type.</li>
 * </ul>
 * Under a shader pack both modes use {@code entityTranslucentEmissive} on a white texture instead.
 * Nothing is drawn during the shadow pass.
 *
 * <p>Every primitive is flat-colored; taper and edge falloff are carried by per-vertex alpha.</p>
 */
public final class UltronPlasma {
	public static final int RED = 0;
	public static final int GOLD = 1;
	public static final int BLUE = 2;
	public static final int VIOLET = 3;

	private UltronPlasma() {}

	private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

	/** Palettes: {sheath, body, core, ember}. */
	private static final float[][][] PAL = {
		/* RED    */ {{1.00f, 0.06f, 0.04f}, {1.00f, 0.17f, 0.09f}, {1.00f, 0.80f, 0.74f}, {1.00f, 0.42f, 0.22f}},
		/* GOLD   */ {{1.00f, 0.58f, 0.04f}, {1.00f, 0.80f, 0.22f}, {1.00f, 0.97f, 0.82f}, {1.00f, 0.88f, 0.45f}},
		/* BLUE   */ {{0.10f, 0.38f, 1.00f}, {0.32f, 0.68f, 1.00f}, {0.90f, 0.97f, 1.00f}, {0.55f, 0.85f, 1.00f}},
		/* VIOLET */ {{0.50f, 0.08f, 1.00f}, {0.74f, 0.38f, 1.00f}, {0.97f, 0.90f, 1.00f}, {0.85f, 0.60f, 1.00f}},
	};

	/**
	 * Out-of-range palette indices are clamped to 0..3 rather than throwing.
	 */
	static float[] sheath(int pal) { return PAL[Mth.clamp(pal, 0, 3)][0]; }
	static float[] body(int pal) { return PAL[Mth.clamp(pal, 0, 3)][1]; }
	static float[] core(int pal) { return PAL[Mth.clamp(pal, 0, 3)][2]; }
	static float[] ember(int pal) { return PAL[Mth.clamp(pal, 0, 3)][3]; }

	public static Ctx ctx(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 originWorld) {
		return new Ctx(poseStack, bufferSource, originWorld);
	}

	/** Low-level vertex emitter shared by every primitive. */
	static final class Out {
		final VertexConsumer vc;
		final Matrix4f m;
		final boolean pack;
		final Vec3 cam;

		Out(VertexConsumer vc, Matrix4f m, boolean pack, Vec3 cam) {
			this.vc = vc;
			this.m = m;
			this.pack = pack;
			this.cam = cam;
		}

		void v(Vec3 p, float[] c, float a) {
			// The alpha is clamped because callers pass values already multiplied by `k` that can
			// go beyond 0..1.
			float aa = Mth.clamp(a, 0f, 1f);
			if (pack) {
				// the entity vertex format also needs uv, overlay, full-bright light and a normal
				vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
					.setColor(c[0], c[1], c[2], aa).setUv(0.5f, 0.5f)
					.setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
					.setLight(0x00F000F0).setNormal(0f, 1f, 0f);
			} else {
				vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
					.setColor(c[0], c[1], c[2], aa);
			}
		}

		/** One quad a -> b -> fb -> fa with a per-corner alpha. Without a shader pack the quad is
		 * emitted a second time with reversed winding so both faces are visible. */
		void quad(Vec3 a, Vec3 b, Vec3 fb, Vec3 fa, float[] col, float na, float nb, float fb_, float fba) {
			v(a, col, na); v(b, col, nb); v(fb, col, fb_); v(fa, col, fba);
			if (pack) return;
			// Without a shader pack, the quad is emitted again with reversed winding so the back
			// face is drawn too. Under a pack, only one winding is emitted.
			v(fa, col, fba); v(fb, col, fb_); v(b, col, nb); v(a, col, na);
		}

		/** The billboard facing: perpendicular to segment (a,b), no roll. */
		Vec3 across(Vec3 a, Vec3 b) {
			Vec3 d = b.subtract(a);
			Vec3 toCam = cam.subtract(a.add(b).scale(0.5));
			Vec3 s = d.cross(toCam);
			// When the segment points straight at the camera, the cross product vanishes, so world
			// up is used instead. If the segment is also vertical, a fixed X axis is returned, so
			// this method never returns a zero vector.
			if (s.lengthSqr() < 1e-8) {
				s = d.cross(new Vec3(0, 1, 0));
				if (s.lengthSqr() < 1e-8) return new Vec3(1, 0, 0);
			}
			return s.normalize();
		}

		/** Camera-facing ribbon between two points: full alpha on the axis, fading to zero at both
		 * edges. `wa`/`wb` are the half-widths and `ca`/`cb` the axis alphas at a and b. */
		void band(Vec3 a, Vec3 b, float wa, float wb, float[] col, float ca, float cb) {
			Vec3 s = across(a, b);
			Vec3 sa = s.scale(wa);
			Vec3 sb = s.scale(wb);
			// Each side is a separate quad whose outer edge has alpha 0. The ribbon is therefore
			// brightest on the a-b axis and fades to nothing at both edges.
			quad(a, b, b.add(sb), a.add(sa), col, ca, cb, 0f, 0f);
			quad(a, b, b.subtract(sb), a.subtract(sa), col, ca, cb, 0f, 0f);
		}

		/** Camera-facing soft disc centered on `at` with radius `size`. */
		void glow(Vec3 at, float size, float[] col, float alpha) {
			// Discs that are too small or too faint to see are skipped, as are discs whose center
			// sits on the camera, where no facing can be built.
			if (size <= 0.001f || alpha <= 0.003f) return;
			Vec3 toCam = cam.subtract(at);
			if (toCam.lengthSqr() < 1e-6) return;
			toCam = toCam.normalize();
			Vec3 u = toCam.cross(new Vec3(0, 1, 0));
			u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
			Vec3 w = toCam.cross(u);
			fan(at, u, w, size, col, alpha, 0f, LowPerf.on() ? 8 : 12);
		}

		/** Triangle fan around `at` with axes `u`,`w`; center alpha `ca`, rim alpha `ra`. */
		void fan(Vec3 at, Vec3 u, Vec3 w, float radius, float[] col, float ca, float ra, int n) {
			Vec3 prev = at.add(u.scale(radius));
			for (int i = 1; i <= n; i++) {
				double a = Math.PI * 2.0 * i / n;
				Vec3 p = at.add(u.scale(Math.cos(a) * radius)).add(w.scale(Math.sin(a) * radius));
				// Passing `at` twice makes the quad collapse into the triangle at -> p -> prev.
				// The center carries `ca` and the rim carries `ra`.
				quad(at, at, p, prev, col, ca, ca, ra, ra);
				prev = p;
			}
		}

		/** Ring annulus in plane (center `c`, axes `u`,`w`): inner rim -> peak ring -> outer rim. */
		void annulus(Vec3 c, Vec3 u, Vec3 w, float r, float width, float rimW, float[] col, float alpha, int n) {
			// The inner radius is clamped at 0, so a band wider than the radius becomes a filled
			// disc instead of folding through the center.
			float r0 = Math.max(0f, r - width), r1 = r + rimW;
			Vec3 pi = null, pm = null, po = null;
			// The loop runs to i == n so the last point meets the first and the ring closes. The
			// first pass only stores points and draws nothing.
			for (int i = 0; i <= n; i++) {
				double a = Math.PI * 2.0 * i / n;
				Vec3 dir = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
				Vec3 qi = c.add(dir.scale(r0)), qm = c.add(dir.scale(r)), qo = c.add(dir.scale(r1));
				if (pi != null) {
					quad(pi, pm, qm, qi, col, 0f, alpha, alpha, 0f);
					quad(pm, po, qo, qm, col, alpha, 0f, 0f, alpha);
				}
				pi = qi; pm = qm; po = qo;
			}
		}
	}

	interface Op {
		void draw(Out o);
	}

	public static final class Ctx {
		private final PoseStack pose;
		private final MultiBufferSource bufferSource;
		private final Vec3 cam;
		private final boolean off;

		Ctx(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 originWorld) {
			this.pose = poseStack;
			this.bufferSource = bufferSource;
			// The shadow-pass check happens once, when the Ctx is built. Every submit through this
			// Ctx is then dropped, or kept, for the whole call.
			this.off = ShaderCompat.shadowPass();
			Vec3 camWorld = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			// The camera is stored relative to `originWorld`. Every point passed to the drawing
			// methods must be in that same origin-relative space, or billboards will face the
			// wrong way.
			this.cam = camWorld.subtract(originWorld);
		}

		/** Camera position in the same local space the submissions use. */
		public Vec3 camera() { return cam; }

		private void submit(Op op) {
			if (off) return;
			boolean pack = ShaderCompat.shaderPackOn();
			// The lambda captures this local, so deferred geometry is faced toward the camera as
			// it was when the effect was submitted.
			Vec3 c = cam;
			if (LateGlow.deferring()) {
				// The pose is handed over now, and the callback draws later against the `frozen`
				// copy it receives. `pack` and `c` are captured at submit time, so a deferred draw
				// uses the shader-pack state and camera from this moment.
				LateGlow.defer(pose.last(), (frozen, src) -> {
					var vc = src.getBuffer(pack
						? net.minecraft.client.renderer.RenderType.entityTranslucentEmissive(WHITE)
						: ModRenderTypes.ENERGY);
					op.draw(new Out(vc, frozen.last().pose(), pack, c));
				});
			} else {
				// Under a shader pack: entityTranslucentEmissive; under vanilla: the lightning type.
				op.draw(new Out(bufferSource.getBuffer(pack
					? net.minecraft.client.renderer.RenderType.entityTranslucentEmissive(WHITE)
					: RenderType.lightning()), pose.last().pose(), pack, c));
			}
		}

		/** Energy bolt from a to b: wobbling outer lobe, breathing sheath and body, hot core,
		 * pulses running along the bolt, helical strands and a glowing muzzle. `k` scales opacity. */
		public void beam(Vec3 a, Vec3 b, float width, float k, float time, int seed, int pal) {
			if (k <= 0.004f || a.distanceToSqr(b) < 0.0025) return;
			submit(o -> drawBeam(o, a, b, width, k, time, seed, pal));
		}

		/** Hit knot: hot core, body cloud, expanding shock ring, ember sparks flying against `dir`. */
		public void impact(Vec3 at, Vec3 dir, float size, float k, float time, int seed, int pal) {
			if (k <= 0.004f) return;
			submit(o -> drawImpact(o, at, dir, size, k, time, seed, pal));
		}

		/** Gathering motes: streaks into a bright point at `at`, growing with `k`. */
		public void charge(Vec3 at, float k, float time, int seed, int pal) {
			if (k <= 0.004f) return;
			submit(o -> drawCharge(o, at, k, time, seed, pal, 1f));
		}

		/** As above, but `scale` scales the whole effect. */
		public void charge(Vec3 at, float k, float time, int seed, int pal, float scale) {
			if (k <= 0.004f || scale <= 0.01f) return;
			submit(o -> drawCharge(o, at, k, time, seed, pal, scale));
		}

		/** Projectile: bright head with a streaked tail behind its velocity. */
		public void orb(Vec3 at, Vec3 vel, float radius, float k, float time, int seed, int pal) {
			if (k <= 0.004f) return;
			submit(o -> drawOrb(o, at, vel, radius, k, time, seed, pal));
		}

		/** Burst: camera-facing stacked rings with a soft fill, one tilted ring, faint rays and a
		 * center glow. */
		public void nova(Vec3 c, float radius, float k, float time, int seed, int pal) {
			if (k <= 0.004f || radius <= 0.05f) return;
			submit(o -> drawNova(o, c, radius, k, time, seed, pal));
		}

		/** Ground shockwave front, flat at `c`. */
		public void shockwave(Vec3 c, float radius, float width, float k, float time, int pal) {
			if (k <= 0.004f || radius <= 0.05f) return;
			submit(o -> drawShock(o, c, radius, width, k, time, pal));
		}

		/** Barrier disc at `at` facing `facing`: filled disc, rim rings, hex lattice, ripple. */
		public void shield(Vec3 at, Vec3 facing, float radius, float k, float time, int seed, int pal) {
			if (k <= 0.004f) return;
			submit(o -> drawShield(o, at, facing, radius, k, time, seed, pal));
		}

		/** Energy blade: base -> tip from a to b, tapering toward the tip. */
		public void blade(Vec3 a, Vec3 b, float k, float time, int seed, int pal) {
			if (k <= 0.004f) return;
			submit(o -> drawBlade(o, a, b, k, time, seed, pal));
		}

		/** Flickering flame from base `a` toward `b`, width tapering to the tip, with glows at
		 * the base. */
		public void flame(Vec3 a, Vec3 b, float width, float k, float time, int seed, int palette) {
			if (k <= 0.004f) return;
			submit(o -> {
				// `surge` swings between about 0.62 and 1.08, so the flame tip can reach slightly
				// past b.
				float surge = 0.85f + 0.15f * Mth.sin(time * 2.7f + seed) + 0.08f * Mth.sin(time * 6.1f + seed * 0.3f);
				Vec3 tip = a.lerp(b, surge);
				o.band(a, tip, width, 0f, sheath(palette), 0.5f * k, 0f);
				o.band(a, a.lerp(tip, 0.7), width * 0.55f, 0f, body(palette), 0.8f * k, 0f);
				o.band(a, a.lerp(tip, 0.4), width * 0.25f, 0f, core(palette), 1.0f * k, 0f);
				o.glow(a, width * 1.4f, sheath(palette), 0.4f * k);
				o.glow(a, width * 0.6f, core(palette), 0.7f * k);
			});
		}

		/** Energy streak between two points: sheath plus core ribbon, invisible at `a` and
		 * widening and brightening toward `b`. */
		public void streak(Vec3 a, Vec3 b, float width, float k, int pal) {
			if (k <= 0.004f) return;
			submit(o -> {
				o.band(a, b, 0f, width, sheath(pal), 0f, 0.45f * k);
				o.band(a, b, 0f, width * 0.35f, core(pal), 0f, 0.7f * k);
			});
		}

		/** `n` spark streaks at `at` biased along `dir`, lengths spread from `len`. */
		public void sparks(Vec3 at, Vec3 dir, int n, float len, float k, float time, int seed, int pal) {
			if (k <= 0.004f || n <= 0) return;
			submit(o -> drawSparks(o, at, dir, n, len, k, time, seed, pal));
		}
	}

	// ---- primitives: each draws the whole effect through one Out (one batch) ----

	/** Deterministic per-seed 0..1 draw so shapes are stable frame to frame. */
	static float hash(int n, int salt) {
		// Mixes n and salt with odd multipliers and xor-shifts, keeps the low 16 bits and divides
		// by 65535, so the result lies in 0..1 inclusive. The same (n, salt) always gives the same
		// value, which keeps seeded shapes steady between frames.
		int h = n * 0x9E3779B1 ^ salt * 0x85EBCA6B;
		h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
		return (h & 0xFFFF) / 65535f;
	}

	/** Width-modulation wave along the bolt: slow swell plus a faster ripple, both seeded. */
	private static float wave(int i, float time, int seed) {
		return 1.0f + 0.30f * Mth.sin(i * 1.9f - time * 1.7f + seed)
			+ 0.15f * Mth.sin(i * 4.3f - time * 3.1f + seed * 0.7f);
	}

	private static Vec3 perp(Vec3 d) {
		// The reference axis switches to X when d is nearly vertical, so the cross product does
		// not vanish. A zero-length d still falls back to X.
		Vec3 u = d.cross(Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
		return u.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : u.normalize();
	}

	/** Pseudo-random unit direction, stable per (seed, step, index). */
	private static Vec3 sphere(int seed, int step, int i) {
		double th = hash(seed + i, step) * Math.PI * 2.0;
		// The elevation spans about ±1.3 rad, so the directions never point exactly straight up or
		// down.
		double ph = (hash(seed + i + 40, step) - 0.5) * 2.6;
		return new Vec3(Math.cos(th) * Math.cos(ph), Math.sin(ph), Math.sin(th) * Math.cos(ph));
	}

	static void drawBeam(Out o, Vec3 a, Vec3 b, float width, float k, float time, int seed, int pal) {
		boolean low = LowPerf.on();
		double L = a.distanceTo(b);
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);
		// There is about one segment per 1.2 units of length, within 4..24 (4..10 in
		// low-performance mode). For example, L = 6 gives ceil(5) = 5 segments.
		int n = Mth.clamp((int) Math.ceil(L / 1.2), 4, low ? 10 : 24);
		Vec3 d = b.subtract(a).normalize(), u = perp(d), v = d.cross(u);

		// faint wide outer lobe, displaced by two sine offsets that vanish at both ends
		if (!low) {
			Vec3 prev = a;
			for (int i = 1; i <= n; i++) {
				float t = (float) i / n;
				// The sin(t*PI) factor is 0 at t = 0 and t = 1, so the lobe stays pinned to a and
				// b and bulges only in between.
				double lobe = Mth.sin(i * 0.80f - time * 0.9f + seed) * 0.14 * width * Math.sin(t * Math.PI);
				double ra = Mth.cos(i * 1.10f - time * 0.7f + seed) * 0.10 * width * Math.sin(t * Math.PI);
				Vec3 p = a.lerp(b, t).add(u.scale(lobe)).add(v.scale(ra));
				o.band(prev, p, 1.35f * width, 1.35f * width, sh, 0.08f * k, 0.08f * k);
				prev = p;
			}
		}
		// Sheath and body with a breathing width; a constant core rides the axis.
		Vec3 prev = a;
		float wp = wave(0, time, seed);
		for (int i = 1; i <= n; i++) {
			Vec3 p = a.lerp(b, (double) i / n);
			float w = wave(i, time, seed);
			o.band(prev, p, 0.72f * width * wp, 0.72f * width * w, sh, 0.40f * k, 0.40f * k);
			o.band(prev, p, 0.34f * width * (0.6f + 0.4f * wp), 0.34f * width * (0.6f + 0.4f * w),
				bo, 0.78f * k, 0.78f * k);
			o.band(prev, p, 0.13f * width, 0.13f * width, co, 1.0f * k, 1.0f * k);
			prev = p; wp = w;
		}
		// This thin full-alpha line spans a to b in one piece, so the core stays continuous over
		// the segment joins above.
		o.band(a, b, 0.045f * width, 0.045f * width, co, 1.0f * k, 1.0f * k);

		// energy pulses travelling from a to b
		int knots = low ? 2 : 4;
		for (int j = 0; j < knots; j++) {
			// `% 1f` wraps each pulse back to a after it reaches b. The j/knots term spaces the
			// pulses evenly, and the hash adds up to 0.1 of jitter.
			float f = (time * 0.06f + (float) j / knots + hash(seed, j) * 0.1f) % 1f;
			Vec3 at = a.lerp(b, f);
			float env = Mth.sin(f * Mth.PI); // fades in at a, out at b
			o.glow(at, 0.55f * width, bo, 0.35f * k * env);
			o.glow(at, 0.22f * width, co, 0.6f * k * env);
		}

		// Jagged strands around the axis, re-rolled every 2 time units.
		int drift = (int) (time / 2f);
		int links = Mth.clamp((int) Math.ceil(L / 0.8), 6, low ? 14 : 30);
		for (int f = 0; f < (low ? 1 : 2); f++) {
			Vec3 last = a;
			for (int i = 1; i <= links; i++) {
				Vec3 p = a.lerp(b, (double) i / links);
				// The final point is not offset, so every strand ends exactly on b, just as it
				// starts on a.
				if (i < links) {
					double ang = hash(seed + f * 17 + i, drift) * Math.PI * 2.0 + i * 0.9 + f * Math.PI;
					double rr = (0.10 + 0.18 * hash(seed + f * 29 + i, drift + 5)) * width;
					p = p.add(u.scale(Math.cos(ang) * rr)).add(v.scale(Math.sin(ang) * rr));
				}
				// The strand half-width grows with `width` but is capped at 0.03.
				float fw = Math.min(0.030f, 0.022f * width);
				o.band(last, p, fw, fw, f == 0 ? co : bo, 0.55f * k, 0.55f * k);
				last = p;
			}
		}

		// layered glow at the muzzle
		float throb = 1.0f + 0.20f * Mth.sin(time * 2.3f + seed);
		o.glow(a, 0.85f * width * throb, sh, 0.55f * k);
		o.glow(a, 0.45f * width, bo, 0.7f * k);
		o.glow(a, 0.22f * width, co, 0.95f * k);
		// four short rotating tongues leaving the muzzle toward b
		if (!low) for (int i = 0; i < 4; i++) {
			double ang = i * Math.PI / 2.0 + time * 0.15;
			Vec3 tip = a.add(d.scale(0.7 * width))
				.add(u.scale(Math.cos(ang) * 0.45 * width))
				.add(v.scale(Math.sin(ang) * 0.45 * width));
			o.band(a, tip, 0.14f * width, 0f, bo, 0.55f * k, 0f);
		}
	}

	static void drawImpact(Out o, Vec3 at, Vec3 dir, float size, float k, float time, int seed, int pal) {
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);
		float throb = 1.0f + 0.20f * Mth.sin(time * 2.3f + seed);

		// pulsing layered glow at the strike
		o.glow(at, 1.3f * size * throb, sh, 0.50f * k);
		o.glow(at, 0.65f * size * throb, bo, 0.75f * k);
		o.glow(at, 0.28f * size, co, 1.0f * k);

		Vec3 n = dir.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : dir.normalize().scale(-1); // against the incoming direction
		Vec3 u = perp(n), w = n.cross(u);

		// Shock ring growing from ~0.85x to ~1.3x size while fading out.
		float ring = 0.5f + 0.5f * ((time * 0.35f + seed) % 1f);
		o.annulus(at, u, w, size * (0.4f + 0.9f * ring), 0.18f * size, 0.18f * size,
			bo, 0.45f * k * (1f - ring), LowPerf.on() ? 10 : 18);

		drawSparks(o, at, n, LowPerf.on() ? 3 : 7, 0.5f + size * 0.6f, k, time, seed, pal);
	}

	/** Sparks: streaks on a seeded sphere-ish distribution biased along `dir` (a near-zero `dir`
	 * disables the bias), re-rolled every 2 time units and flying outward within each step. */
	static void drawSparks(Out o, Vec3 at, Vec3 dir, int n, float len, float k, float time, int seed, int pal) {
		float[] co = core(pal), em = ember(pal);
		int step = (int) (time / 2f);
		// A near-zero `dir` turns off the bias, and the sparks scatter over the whole seeded
		// distribution.
		boolean any = dir.lengthSqr() < 1e-6;
		Vec3 dn = any ? Vec3.ZERO : dir.normalize();
		for (int i = 0; i < n; i++) {
			Vec3 d = sphere(seed, step, i);
			if (!any) d = d.add(dn.scale(0.9)).normalize();
			float l = len * (0.35f + 0.65f * hash(seed + i + 80, step));
			// This is the fraction through the current 2-unit step, from 0 to 1. It moves each
			// streak outward and dims it by up to 60%.
			float lerp = (time / 2f) - step;
			Vec3 s0 = at.add(d.scale(l * 0.25 * lerp));
			Vec3 s1 = at.add(d.scale(l * (0.45 + 0.55 * lerp)));
			// The drop grows with lerp squared, so the outer end curves down faster near the end
			// of each step.
			s1 = s1.add(0, -0.15 * lerp * lerp, 0); // gravity drop on the outer end
			o.band(s0, s1, 0.05f, 0f, (i % 3 == 0) ? em : co, 0.95f * k * (1f - lerp * 0.6f), 0f);
		}
	}

	static void drawCharge(Out o, Vec3 at, float k, float time, int seed, int pal, float sc) {
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);
		float throb = 1.0f + 0.25f * Mth.sin(time * 3.1f + seed);
		o.glow(at, (0.28f + 0.55f * k) * throb * sc, sh, 0.3f + 0.4f * k);
		o.glow(at, (0.14f + 0.26f * k) * throb * sc, bo, 0.5f + 0.4f * k);
		o.glow(at, (0.08f + 0.16f * k) * sc, co, 0.7f + 0.3f * k);
		// motes streaking in from seeded directions toward the center point
		int step = (int) (time / 2f);
		int n = LowPerf.on() ? 3 : 6;
		for (int i = 0; i < n; i++) {
			Vec3 d = sphere(seed + 3, step, i);
			// Each mote's phase is offset by 0.37. Its distance shrinks to 40% of the full reach
			// as f goes toward 1, so the motes move inward.
			float f = ((time * 0.25f) + i * 0.37f) % 1f;
			Vec3 mote = at.add(d.scale((0.45 + 0.75 * k) * (1.0 - f * 0.6) * sc));
			o.band(mote, at, 0f, 0.05f * sc, bo, 0f, 0.85f * k);
		}
		// a slowly turning ring around the point at larger scales
		if (!LowPerf.on() && sc > 0.6f) {
			double ang = time * 0.22 + seed;
			Vec3 u = new Vec3(Math.cos(ang), 0.35, Math.sin(ang)).normalize();
			Vec3 w = new Vec3(0, 1, 0).cross(u).normalize();
			o.annulus(at, u, w, (0.25f + 0.35f * k) * sc, 0.06f * sc, 0.06f * sc, co, 0.55f * k, 14);
		}
	}

	static void drawOrb(Out o, Vec3 at, Vec3 vel, float r, float k, float time, int seed, int pal) {
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);
		float throb = 1.0f + 0.18f * Mth.sin(time * 2.6f + seed);
		double sp = vel.length();
		// A velocity that is effectively zero falls back to pointing down, so the tail hangs
		// upward.
		Vec3 d = sp < 1e-4 ? new Vec3(0, -1, 0) : vel.scale(1.0 / sp);
		// For example, a speed of 0.5 gives a tail of 2.25. The tail is clamped to at least 2*r
		// and at most 6.
		double tail = Mth.clamp(sp * 4.5, r * 2.0, 6.0); // tail length scales with speed
		Vec3 backPt = at.subtract(d.scale(tail));
		o.band(backPt, at, 0f, r * 1.2f * throb, sh, 0f, 0.42f * k);
		o.band(backPt.lerp(at, 0.35), at, 0f, r * 0.60f, bo, 0f, 0.8f * k);
		o.band(backPt.lerp(at, 0.60), at, 0f, r * 0.22f, co, 0f, 1.0f * k);
		// faint wavering contrail behind the tail, skipped in low-performance mode
		if (!LowPerf.on()) {
			Vec3 u = perp(d);
			Vec3 prev = at;
			for (int i = 1; i <= 5; i++) {
				float f2 = i / 5f;
				Vec3 p = at.lerp(backPt.subtract(d.scale(tail * 0.3)), f2)
					.add(u.scale(Mth.sin(time * 0.9f + i * 1.3f + seed) * 0.20 * r * f2));
				o.band(prev, p, r * 1.6f * (1f - f2 * 0.5f), r * 1.6f * (1f - f2 * 0.7f),
					sh, 0.10f * k * (1f - f2), 0.10f * k * (1f - f2));
				prev = p;
			}
		}
		// layered halos around a small hot center
		o.glow(at, r * 2.0f * throb, sh, 0.55f * k);
		o.glow(at, r * 1.05f * throb, bo, 0.8f * k);
		o.glow(at, r * 0.50f, co, 1.0f * k);
		drawSparks(o, at, d.scale(-1), LowPerf.on() ? 1 : 3, r * 2.5f, 0.7f * k, time, seed, pal);
	}

	static void drawNova(Out o, Vec3 c, float r, float k, float time, int seed, int pal) {
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);
		int n = LowPerf.on() ? 16 : 32;
		// rings in the plane facing the camera
		Vec3 toCam = o.cam.subtract(c);
		Vec3 f = toCam.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : toCam.normalize();
		Vec3 u = f.cross(new Vec3(0, 1, 0));
		u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
		Vec3 w = f.cross(u);
		// stacked rings: wide sheath -> body band -> thin core line, plus a soft fill
		o.annulus(c, u, w, r, r * 0.22f, r * 0.06f, sh, 0.50f * k, n);
		o.annulus(c, u, w, r, r * 0.08f, r * 0.03f, bo, 0.80f * k, n);
		o.annulus(c, u, w, r * 0.99f, r * 0.03f, r * 0.02f, co, 0.85f * k, n);
		o.fan(c, u, w, r * 0.95f, sh, 0f, 0.14f * k, n);
		// a slowly turning tilted ring
		double ta = time * 0.05 + seed;
		Vec3 eu = new Vec3(Math.cos(ta), 0, Math.sin(ta));
		// With a y component of 0.95, the ring stays close to horizontal while wobbling as `ta`
		// turns.
		Vec3 ew = new Vec3(-Math.sin(ta) * 0.3, 0.95, Math.cos(ta) * 0.3).normalize();
		o.annulus(c, eu, eu.cross(ew).normalize(), r, r * 0.05f, r * 0.05f, bo, 0.35f * k, n);
		// faint streamers in seeded directions
		int rays = LowPerf.on() ? 4 : 9;
		for (int i = 0; i < rays; i++) {
			Vec3 d = sphere(seed + 7, (int) (time / 2f), i);
			o.band(c.add(d.scale(r * 0.45)), c.add(d.scale(r * 1.12)), 0f, 0.045f * r, bo, 0f, 0.30f * k);
		}
		o.glow(c, r * 0.45f, co, 0.35f * k);
	}

	static void drawShock(Out o, Vec3 c, float r, float width, float k, float time, int pal) {
		// flat ground rings plus a faint rippling wall along the front
		int n = Mth.clamp((int) (r * 5f), 16, LowPerf.on() ? 24 : 48);
		Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
		// The rings are lifted slightly above `c`, and the core ring a little more, so the layers
		// do not z-fight with the ground or with each other.
		Vec3 at = c.add(0, 0.06, 0);
		o.annulus(at, x, z, r, width, width * 0.4f, sheath(pal), 0.55f * k, n);
		o.annulus(at, x, z, r, width * 0.35f, width * 0.15f, body(pal), 0.8f * k, n);
		o.annulus(at.add(0, 0.02, 0), x, z, r, width * 0.10f, width * 0.06f, core(pal), 0.9f * k, n);
		if (!LowPerf.on()) {
			Vec3 prevB = null, prevT = null;
			float h = 0.35f + width * 0.6f;
			for (int i = 0; i <= n; i++) {
				double a = Math.PI * 2.0 * i / n;
				Vec3 b = at.add(Math.cos(a) * r, 0, Math.sin(a) * r);
				// The wall height varies between 0.6*h and h, with five crests around the circle,
				// drifting with time.
				Vec3 topV = b.add(0, h * (0.8 + 0.2 * Mth.sin((float) (a * 5 + time * 0.7))), 0);
				// The wall bottom has alpha 0.35*k and the top fades to 0.
				if (prevB != null) o.quad(prevB, b, topV, prevT, body(pal), 0.35f * k, 0.35f * k, 0f, 0f);
				prevB = b; prevT = topV;
			}
		}
	}

	static void drawShield(Out o, Vec3 at, Vec3 facing, float r, float k, float time, int seed, int pal) {
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);
		Vec3 n = facing.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : facing.normalize();
		Vec3 u = perp(n), w = n.cross(u);
		int segs = LowPerf.on() ? 12 : 24;

		o.fan(at, u, w, r, sh, 0.18f * k, 0.32f * k, segs);
		o.annulus(at, u, w, r, r * 0.18f, r * 0.08f, bo, 0.8f * k, segs);
		o.annulus(at, u, w, r, r * 0.05f, r * 0.03f, co, 0.9f * k, segs);

		// hex lattice: center cell + six ring cells, each with a seeded brightness.
		float cell = r * 0.34f;
		// The cell brightness is re-rolled every 3 time units.
		int drift = (int) (time / 3f);
		for (int c = 0; c < 7; c++) {
			Vec3 cc = at;
			if (c > 0) {
				// The six outer cells sit at 30° plus multiples of 60°, at 1.75 cell radii from
				// the center.
				double ang = Math.PI / 3.0 * (c - 1) + Math.PI / 6.0;
				cc = at.add(u.scale(Math.cos(ang) * cell * 1.75)).add(w.scale(Math.sin(ang) * cell * 1.75));
			}
			float lit = 0.35f + 0.65f * hash(seed + c, drift);
			Vec3 prev = null;
			for (int i = 0; i <= 6; i++) {
				double ang = Math.PI / 3.0 * i;
				Vec3 p = cc.add(u.scale(Math.cos(ang) * cell)).add(w.scale(Math.sin(ang) * cell))
					.add(n.scale(0.01)); // lift the hexes slightly off the disc
				if (prev != null) o.band(prev, p, 0.035f, 0.035f, co, 0.7f * k * lit, 0.7f * k * lit);
				prev = p;
			}
		}

		// ripple expanding across the disc
		float f = (time * 0.08f + seed * 0.13f) % 1f;
		o.annulus(at.add(n.scale(0.02)), u, w, r * f, r * 0.10f, r * 0.10f, bo, 0.5f * k * (1f - f), segs);
	}

	static void drawBlade(Out o, Vec3 a, Vec3 b, float k, float time, int seed, int pal) {
		float[] sh = sheath(pal), bo = body(pal), co = core(pal);

		float throb = 1.0f + 0.12f * Mth.sin(time * 3.1f + seed);
		int n = LowPerf.on() ? 3 : 6;
		Vec3 prev = a;
		for (int i = 1; i <= n; i++) {
			float f = (float) i / n;
			Vec3 p = a.lerp(b, f);
			// tapering blade: wide at the base (a), narrower at the tip (b)
			float w0 = 1.0f - (f - 1f / n) * 0.55f, w1 = 1.0f - f * 0.55f;
			float rip = 1.0f + 0.18f * Mth.sin(i * 2.1f - time * 2.4f + seed);
			o.band(prev, p, 0.20f * throb * w0 * rip, 0.20f * throb * w1 * rip, sh, 0.45f * k, 0.45f * k * (1f - f * 0.3f));
			o.band(prev, p, 0.09f * throb * w0, 0.09f * throb * w1, bo, 0.85f * k, 0.85f * k);
			o.band(prev, p, 0.030f, 0.025f, co, 1.0f * k, 1.0f * k);
			prev = p;
		}
		o.glow(b, 0.18f * throb, bo, 0.5f * k);
		o.glow(a, 0.30f * throb, sh, 0.5f * k);
	}
}
