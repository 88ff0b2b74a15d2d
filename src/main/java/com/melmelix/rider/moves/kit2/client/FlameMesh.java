package com.melmelix.rider.moves.kit2.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Turns world positions into flipbook quads and draws them per sheet.
 *
 * Quads are accumulated into camera-relative float buffers, one per sheet and
 * palette, and handed to {@link LateGlow} in {@link #flush()}, which draws each
 * non-empty buffer with one consumer.
 */
public final class FlameMesh {

	private FlameMesh() {
	}

	public static final int WALL = 0, SHOCK = 1, CRACK = 2, VORTEX = 3;

	private static final ResourceLocation[] TEX = {MelmeLixMod.id("textures/entity/rider/kit/r220_flame_wall.png"), MelmeLixMod.id("textures/entity/rider/kit/r220_shock_ring.png"), MelmeLixMod.id("textures/entity/rider/kit/r220_crack.png"), MelmeLixMod.id("textures/entity/rider/kit/r220_vortex.png")};

	// === Sheet geometry. Frame counts are how many slices each sheet holds. ===
	public static final int WALL_FRAMES = 8, SHOCK_FRAMES = 4, CRACK_VARIANTS = 4;

	private static final int STRIDE = 6; // x, y, z, u, v, a
	/**
	 * The cap is counted in quads, not vertices, and it is reset by begin() and flush().
	 */
	private static final int MAX = 9000; // quads per frame across all sheets - more are dropped

	/**
	 * Two buffers per sheet, at index sheet*2 for the normal palette and sheet*2+1 for Zarathos.
	 * Each is allocated lazily and reused across frames.
	 */
	private static final float[][] BUF = new float[TEX.length * 2][];
	private static final int[] LEN = new int[BUF.length];
	private static int quads;
	private static Vec3 cam = Vec3.ZERO;
	private static float time;
	/**
	 * When set, quads go to the alternate buffers, which are drawn with the
	 * Zarathos texture variant (see {@code ZarathosTex}).
	 */
	private static boolean angelic;

	/**
	 * This must run before any quads each frame. It also resets the palette to normal, so callers
	 * set it again per owner.
	 */
	static void begin(Vec3 camera, float t) {
		java.util.Arrays.fill(LEN, 0);
		quads = 0;
		cam = camera;
		time = t;
		angelic = false;
	}

	/**
	 * Selects the palette for the following quads from the owner. Buffers are
	 * keyed by it, so the two colours still draw as one call each at the end of
	 * {@link #flush()}.
	 */
	public static void palette(net.minecraft.world.entity.Entity owner) {
		angelic = ZarathosPalette.on(owner);
	}

	/** Explicitly set the Zarathos palette for the next batch of quads. */
	public static void palette(boolean on) {
		angelic = on;
	}

	/** The animation clock: advances once every two time units. */
	public static int step() {
		// floor keeps negative times stepping down correctly, which a plain cast would not. For
		// example, a time of -1 gives -1 rather than 0.
		return (int) Math.floor(time / 2f);
	}

	private static void vertex(int b, double x, double y, double z, float u, float v, float a) {
		float[] buf = BUF[b];
		int n = LEN[b];
		if (buf == null || n + STRIDE > buf.length) {
			// The first use allocates 1024 vertices; after that the buffer doubles when full, so
			// the cost of growth averages out as constant.
			buf = buf == null ? new float[STRIDE * 1024] : java.util.Arrays.copyOf(buf, buf.length * 2);
			BUF[b] = buf;
		}
		// Positions are stored relative to the camera because float precision far from the origin
		// would make the geometry jitter.
		buf[n] = (float) (x - cam.x); // hand the renderer small offsets
		buf[n + 1] = (float) (y - cam.y);
		buf[n + 2] = (float) (z - cam.z);
		buf[n + 3] = u;
		buf[n + 4] = v;
		buf[n + 5] = a;
		LEN[b] = n + STRIDE;
	}

	/**
	 * One quad, corners in order, given as positions with their UV and alpha. Per
	 * corner rather than per quad, because a wall tapers and a crack does not.
	 */
	public static void quad(int sheet, double x0, double y0, double z0, float u0, float v0, float a0, double x1, double y1, double z1, float u1, float v1, float a1, double x2, double y2, double z2, float u2, float v2, float a2, double x3, double y3, double z3, float u3, float v3, float a3) {
		// Quads past the cap, and quads invisible at every corner, are dropped before they use
		// buffer space.
		if (quads >= MAX || (a0 < 0.02f && a1 < 0.02f && a2 < 0.02f && a3 < 0.02f)) return;
		quads++;
		// Each tint gets its own buffer so each draws under the right texture.
		int b = sheet * 2 + (angelic ? 1 : 0);
		vertex(b, x0, y0, z0, u0, v0, a0);
		vertex(b, x1, y1, z1, u1, v1, a1);
		vertex(b, x2, y2, z2, u2, v2, a2);
		vertex(b, x3, y3, z3, u3, v3, a3);
	}

	/**
	 * The wall: one sheet wrapped into a circular curtain rising from the ground.
	 *
	 * @param c       centre of the wall
	 * @param n       number of sides; each is a quad spanning the full height
	 * @param rad     radius per side
	 * @param footY   world y of each side's bottom edge
	 * @param height  how tall each side is
	 * @param alpha   per side
	 * @param lean    horizontal spread added per unit of height, so the wall fans out
	 * @param uOff    where around the loop u starts
	 * @param repeats how many tiles the loop shows
	 * @param frame   offset added to the animation step
	 */
	public static void wall(Vec3 c, int n, float[] rad, float[] footY, float[] height, float[] alpha, float lean, float uOff, int repeats, int frame) {
		// Pick the animation slice for this frame.
		int f = Math.floorMod(step() + frame, WALL_FRAMES);
		float v0 = f / (float) WALL_FRAMES, v1 = (f + 1) / (float) WALL_FRAMES;
		// Inset both rows so a bilinear tap can never read the neighbouring slice.
		v0 += 0.0005f;
		v1 -= 0.0005f;
		for (int i = 0; i < n; i++) {
			// This wraps the last side back to index 0 to close the loop. Every per-side array
			// needs at least n entries.
			int j = (i + 1 == n) ? 0 : i + 1;
			float ha = height[i], hb = height[j];
			if (alpha[i] < 0.02f && alpha[j] < 0.02f || ha < 0.03f && hb < 0.03f) continue;
			float aa = i * Mth.TWO_PI / n, ab = (i + 1) * Mth.TWO_PI / n;
			float ca = Mth.cos(aa), sa = Mth.sin(aa), cb = Mth.cos(ab), sb = Mth.sin(ab);
			// With n = 16 and repeats = 4, each side covers a quarter tile and u runs from uOff to
			// uOff + 4.
			float ua = uOff + i * repeats / (float) n, ub = uOff + (i + 1) * repeats / (float) n;
			float ra = rad[i], rb = rad[j];
			float ta = ra + lean * ha, tb = rb + lean * hb;
			quad(WALL,
				c.x + ca * ra, footY[i], c.z + sa * ra, ua, v1, alpha[i],
				c.x + cb * rb, footY[j], c.z + sb * rb, ub, v1, alpha[j],
				c.x + cb * tb, footY[j] + hb, c.z + sb * tb, ub, v0, alpha[j],
				c.x + ca * ta, footY[i] + ha, c.z + sa * ta, ua, v0, alpha[i]);
		}
	}

	/**
	 * The shockwave: a flat ring on the ground. One sheet mapped radially, so the
	 * ring is an annulus stretched between {@code inner} and {@code outer}.
	 */
	public static void ring(Vec3 c, int n, float[] inner, float[] outer, float[] y, float[] alpha, float uOff, int repeats, int frame) {
		int f = Math.floorMod(step() + frame, SHOCK_FRAMES);
		// The inset is 0.001, wider than the wall's, since there are fewer slices and each is
		// taller.
		float v0 = f / (float) SHOCK_FRAMES + 0.001f, v1 = (f + 1) / (float) SHOCK_FRAMES - 0.001f;
		for (int i = 0; i < n; i++) {
			int j = (i + 1 == n) ? 0 : i + 1;
			if (alpha[i] < 0.02f && alpha[j] < 0.02f) continue;
			float aa = i * Mth.TWO_PI / n, ab = (i + 1) * Mth.TWO_PI / n;
			float ca = Mth.cos(aa), sa = Mth.sin(aa), cb = Mth.cos(ab), sb = Mth.sin(ab);
			float ua = uOff + i * repeats / (float) n, ub = uOff + (i + 1) * repeats / (float) n;
			quad(SHOCK,
				c.x + ca * outer[i], y[i], c.z + sa * outer[i], ua, v0, alpha[i],
				c.x + cb * outer[j], y[j], c.z + sb * outer[j], ub, v0, alpha[j],
				c.x + cb * inner[j], y[j], c.z + sb * inner[j], ub, v1, alpha[j],
				c.x + ca * inner[i], y[i], c.z + sa * inner[i], ua, v1, alpha[i]);
		}
	}

	/**
	 * A crack: a glowing strip between two points, using one of the sheet's
	 * variants, widened horizontally across the seam.
	 */
	public static void crack(double ax, double ay, double az, double bx, double by, double bz, float width, int variant, float va, float vb, float alpha) {
		// Half-width offset perpendicular to the seam
		double dx = bx - ax, dz = bz - az;
		double l = Math.sqrt(dx * dx + dz * dz);
		if (l < 1e-4 || alpha < 0.02f) return;
		// This is the horizontal perpendicular (-dz, dx) scaled to half the width; the seam's
		// slope in y is kept at both ends.
		double sx = -dz / l * width * 0.5, sz = dx / l * width * 0.5;
		int k = Math.floorMod(variant, CRACK_VARIANTS);
		// Inset across the seam so neighbouring variants never bleed in.
		float u0 = k / (float) CRACK_VARIANTS + 0.002f, u1 = (k + 1) / (float) CRACK_VARIANTS - 0.002f;
		quad(CRACK,
			ax - sx, ay, az - sz, u0, va, alpha,
			ax + sx, ay, az + sz, u1, va, alpha,
			bx + sx, by, bz + sz, u1, vb, alpha,
			bx - sx, by, bz - sz, u0, vb, alpha);
	}

	/**
	 * Parks the accumulated quads on {@link LateGlow} and clears the buffers.
	 * Called once per frame; without it nothing draws. When {@link LateGlow} is
	 * not deferring, or during a shadow pass, the quads are dropped.
	 */
	static void flush() {
		if (quads == 0 || !LateGlow.deferring() || ShaderCompat.shadowPass()) {
			java.util.Arrays.fill(LEN, 0);
			quads = 0;
			return;
		}
		// The buffers are copied trimmed to length, because the deferred draw runs after BUF has
		// been reused by the next begin().
		float[][] bufs = new float[BUF.length][];
		for (int b = 0; b < BUF.length; b++)
			bufs[b] = LEN[b] == 0 ? null : java.util.Arrays.copyOf(BUF[b], LEN[b]);
		java.util.Arrays.fill(LEN, 0);
		quads = 0;
		LateGlow.defer((ps, buffers) -> {
			boolean pack = LateGlow.emissive();
			PoseStack.Pose pose = ps.last();
			// Draw order: cracks, shock rings, walls, then the vortex.
			for (int sheet : new int[]{CRACK, SHOCK, WALL, VORTEX}) for (int blue = 0; blue < 2; blue++) {
				float[] q = bufs[sheet * 2 + blue];
				if (q == null) continue;
				ResourceLocation tex = ZarathosTex.of(blue == 1, TEX[sheet]);
				VertexConsumer vc = buffers.getBuffer(pack ? RenderType.entityTranslucentEmissive(tex) : ModRenderTypes.glowDecal(tex));
				// Four vertices per quad.
				for (int i = 0; i + STRIDE * 4 <= q.length; i += STRIDE * 4)
					for (int k = 0; k < 4; k++)
						put(vc, pose, q, i + k * STRIDE, pack);
			}
		});
	}

	private static void put(VertexConsumer vc, PoseStack.Pose pose, float[] q, int o, boolean pack) {
		// Emissive mode carries alpha in the colour's alpha; otherwise alpha is
		// written as grey brightness.
		int a = Mth.clamp((int) (q[o + 5] * 255f), 0, 255);
		// In non-emissive mode alpha is written as grey with opaque alpha, for a decal type that
		// reads brightness.
		int col = pack ? (a << 24) | 0xFFFFFF : ((0xFF << 24) | (a << 16) | (a << 8) | a);
		// Fixed upward normal at full brightness.
		vc.addVertex(pose.pose(), q[o], q[o + 1], q[o + 2]).setColor(col).setUv(q[o + 3], q[o + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
	}

	/**
	 * Terrain heights sampled once on a polar grid around a centre, then
	 * interpolated by angle and radius, for quads that must lie on the terrain.
	 */
	public static final class Ground {
		private final int na, nr;
		private final float rMax;
		private final float[] y; // [angle][radius], relative to base
		public final double base;

		public Ground(net.minecraft.world.level.Level level, Vec3 c, int na, int nr, float rMax) {
			this.na = na;
			this.nr = nr;
			this.rMax = rMax;
			base = c.y;
			// There are nr+1 radial samples per angle, so both the centre and rMax itself are
			// sampled. Angles wrap, so na samples are enough.
			y = new float[na * (nr + 1)];
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			for (int i = 0; i < na; i++) {
				float a = i * Mth.TWO_PI / na;
				for (int j = 0; j <= nr; j++) {
					float r = rMax * j / nr;
					y[i * (nr + 1) + j] = (float) (surface(level, pos, c.x + Mth.cos(a) * r, c.y, c.z + Mth.sin(a) * r) - c.y);
				}
			}
		}

		/** @param r radius in blocks; clamped to the sampled range */
		public float at(float angle, float r) {
			float fa = angle / Mth.TWO_PI * na;
			int i0 = Mth.floor(fa);
			float ka = fa - i0;
			float fr = Mth.clamp(r / rMax, 0, 1) * nr;
			// j0 is capped at nr-1 so that j0+1 stays in bounds at r >= rMax, where kr becomes 1.
			int j0 = Math.min(nr - 1, Mth.floor(fr));
			float kr = fr - j0;
			// floorMod wraps angles from any turn, including negative ones, onto the sampled ring.
			int ia = Math.floorMod(i0, na), ib = Math.floorMod(i0 + 1, na);
			float a = Mth.lerp(kr, y[ia * (nr + 1) + j0], y[ia * (nr + 1) + j0 + 1]);
			float b = Mth.lerp(kr, y[ib * (nr + 1) + j0], y[ib * (nr + 1) + j0 + 1]);
			return (float) (base + Mth.lerp(ka, a, b));
		}
	}

	/**
	 * Top of the first collision shape found below open space, scanning down from
	 * 2.5 above {@code y} to 3.5 below it; returns {@code y} when none is found.
	 */
	public static double surface(net.minecraft.world.level.Level level, BlockPos.MutableBlockPos pos, double x, double y, double z) {
		int bx = Mth.floor(x), bz = Mth.floor(z);
		// The scan covers blocks from floor(y+2.5) down to floor(y-3.5).
		int top = Mth.floor(y + 2.5), bottom = Mth.floor(y - 3.5);
		boolean open = false;
		// A solid block only counts once an open cell has been seen above it.
		for (int by = top; by >= bottom; by--) {
			pos.set(bx, by, bz);
			BlockState st = level.getBlockState(pos);
			// Air skips the shape lookup. A null shape and an empty shape both count as open.
			VoxelShape shape = st.isAir() ? null : st.getCollisionShape(level, pos);
			if (shape == null || shape.isEmpty()) {
				open = true;
				continue;
			}
			if (!open) continue; // still inside the shape we started in
			// The shape's top is used rather than by+1, so slabs and other partial blocks sit at
			// their real height.
			return by + shape.max(net.minecraft.core.Direction.Axis.Y);
		}
		return y;
	}
}
