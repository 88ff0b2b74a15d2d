package com.melmelix.mystic.arts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ArtsDraw {

	private static ResourceLocation tex(String n) {
		return MelmeLixMod.id("textures/mystic/arts/" + n + ".png");
	}

	public static final ResourceLocation RING_RUNES = tex("ring_runes");
	public static final ResourceLocation RING_GEO = tex("ring_geo");
	public static final ResourceLocation RING_CORE = tex("ring_core");
	public static final ResourceLocation SIGIL = tex("sigil");
	public static final ResourceLocation STRIP = tex("strip_runes");
	public static final ResourceLocation ARC = tex("arc");
	public static final ResourceLocation SPARKS = tex("sparks");
	public static final ResourceLocation BLADE = tex("blade");
	public static final ResourceLocation HILT = tex("hilt");
	public static final ResourceLocation FILL = tex("fill");
	public static final ResourceLocation SHIMMER = tex("shimmer");
	public static final ResourceLocation FRAG = tex("frag");

	public static final ResourceLocation WHITE =
			MelmeLixMod.id("textures/misc/white.png");
	public static final ResourceLocation SOFT =
			MelmeLixMod.id("textures/misc/soft_glow.png");

	public static final int FULL_BRIGHT = 0x00F000F0;

	/** Additive colour ramp from ember to star; black is invisible. */
	public static final float[][] RAMP = {
			{0.30f, 0.05f, 0.01f},
			{0.52f, 0.09f, 0.01f},
			{0.74f, 0.16f, 0.02f},
			{0.92f, 0.27f, 0.03f},
			{1.00f, 0.40f, 0.05f},
			{1.00f, 0.52f, 0.08f},
			{1.00f, 0.66f, 0.16f},
			{1.00f, 0.82f, 0.36f},
			{1.00f, 0.95f, 0.74f}
	};

	public static final float[] HOT = RAMP[8];
	public static final float[] PALE = RAMP[7];
	public static final float[] GOLD = RAMP[5];
	public static final float[] ORANGE = RAMP[4];
	public static final float[] AMBER = RAMP[3];

	public static final float ARC_COVER = 0.62f;
	public static final float PIXEL = 0.0015f;
	/** Share of velocity kept per tick under drag. */
	private static final float DRAG = 0.9f;

	// =========================================================================
	// RENDER CONTEXT, single pose and buffer for a whole effect.
	// =========================================================================

	public static final class Ctx {
		public final MultiBufferSource.BufferSource buffers;
		private final MultiBufferSource src;
		public final Matrix4f m;
		public final PoseStack.Pose last;
		public final Vec3 cam;
		public final Vector3f left, up, look;
		public final float partial;
		public final float time;
		/**
		 * Read once when the context is made, so the whole effect uses one performance mode even
		 * if the setting changes partway through.
		 */
		public final boolean low = LowPerf.on();
		public final Vector3f eye = new Vector3f();
		/**
		 * Sampled when the context is made, so it reflects the projection in effect at that
		 * moment.
		 */
		public final float px = pixelUnit();
		public float streakPx = 1f;
		/**
		 * Insertion-ordered, so flush ends batches in the order they were first used.
		 */
		private final Map<RenderType, Boolean> used = new LinkedHashMap<>();

		public Ctx(PoseStack pose, MultiBufferSource.BufferSource buffers,
				Vec3 cam, Vector3f left, Vector3f up, Vector3f look,
				float partial, float time) {
			this(pose, buffers, buffers, cam, left, up, look, partial, time);
		}

		public static Ctx inPlace(PoseStack pose, MultiBufferSource src,
				Vec3 cam, Vector3f left, Vector3f up, Vector3f look,
				float partial, float time) {
			return new Ctx(pose, null, src, cam, left, up, look, partial, time);
		}

		private Ctx(PoseStack pose, MultiBufferSource.BufferSource buffers,
				MultiBufferSource src, Vec3 cam, Vector3f left, Vector3f up,
				Vector3f look, float partial, float time) {
			this.buffers = buffers;
			this.src = src;
			this.m = pose.last().pose();
			this.last = pose.last();
			this.cam = cam;
			this.left = left;
			this.up = up;
			this.look = look;
			this.partial = partial;
			this.time = time;
		}

		public VertexConsumer glow(ResourceLocation tex) {
			RenderType t = glowType(tex);
			used.put(t, Boolean.TRUE);
			return src.getBuffer(t);
		}

		public VertexConsumer solid(ResourceLocation tex) {
			RenderType t = LateGlow.emissive()
					? RenderType.entityTranslucentEmissive(tex)
					: ModRenderTypes.decal(tex);
			used.put(t, Boolean.TRUE);
			return src.getBuffer(t);
		}

		public VertexConsumer matter(ResourceLocation tex) {
			RenderType t = LateGlow.emissive()
					? RenderType.entityTranslucent(tex)
					: RenderType.entityCutoutNoCull(tex);
			used.put(t, Boolean.TRUE);
			return src.getBuffer(t);
		}

		public VertexConsumer pixels() {
			return glow(WHITE);
		}

		/** Bolt body layer: emissive translucent with late glow, else the bolt body type. */
		public VertexConsumer body(ResourceLocation tex) {
			RenderType t = LateGlow.emissive()
					? RenderType.entityTranslucentEmissive(tex)
					: ModRenderTypes.boltBody(tex);
			used.put(t, Boolean.TRUE);
			return src.getBuffer(t);
		}

		/** Ends just-queued batches so composite draws match submission order. */
		public void flush() {
			if (buffers == null) {
				used.clear();
				return;
			}
			for (RenderType t : used.keySet()) {
				buffers.endBatch(t);
			}
			used.clear();
		}

		public Vector3f rel0() {
			return new Vector3f((float) cam.x, (float) cam.y, (float) cam.z);
		}

		public Vector3f rel(Vec3 p) {
			return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y),
					(float) (p.z - cam.z));
		}
	}

	private ArtsDraw() {}

	/** World size of one screen pixel per unit of distance, from the live projection matrix. */
	private static float pixelUnit() {
		try {
			float m11 = RenderSystem.getProjectionMatrix().m11();
			// Accepts only a plausible vertical projection scale; otherwise, or when no matrix can
			// be read, falls back to a fixed unit. Example: m11 = 1.0 gives 2/1080, about 0.00185
			// per unit of distance, which assumes a 1080-pixel-high view.
			if (m11 > 0.3f && m11 < 12f) return 2f / (m11 * 1080f);
		} catch (RuntimeException ignored) {}
		return 0.0013f;
	}

	// =========================================================================
	// RENDER TYPES + COLOUR MODE
	// =========================================================================

	/** Glow render type: emissive translucent with late glow, else the additive glow decal. */
	public static RenderType glowType(ResourceLocation tex) {
		return LateGlow.emissive()
				? RenderType.entityTranslucentEmissive(tex)
				: ModRenderTypes.glowDecal(tex);
	}

	/** Additive-mode vertex colour, or solid alpha when modern glow is on. */
	public static float[] col(float[] rgb, float k) {
		// Strength is capped at 1.5. In additive mode it scales rgb, so 1.5 can overbrighten; in
		// emissive mode it becomes alpha capped at 1.
		k = Mth.clamp(k, 0f, 1.5f);
		return LateGlow.emissive()
				? new float[]{rgb[0], rgb[1], rgb[2], Math.min(1f, k)}
				: new float[]{rgb[0] * k, rgb[1] * k, rgb[2] * k, 1f};
	}

	/** Colour with clamped alpha, for faces blended by alpha rather than added as light. */
	public static float[] solidCol(float[] rgb, float a) {
		return new float[]{rgb[0], rgb[1], rgb[2], Mth.clamp(a, 0f, 1f)};
	}

	/** An art's own ramp at t, or {@link #ramp} when it has none. */
	public static float[] rampOf(float[][] ramp, float t) {
		if (ramp == null) return ramp(t);
		// Same rounding as ramp, but over this art's own stop count; ramp must hold at least one
		// stop.
		return ramp[Mth.clamp(Math.round(t * (ramp.length - 1)), 0, ramp.length - 1)];
	}

	// =========================================================================
	// RAMP + QUAD PRIMITIVES
	// =========================================================================

	/** Ember to star by t in 0..1 through the nine ramp stops. */
	public static float[] ramp(float t) {
		int i = Mth.clamp(Math.round(t * (RAMP.length - 1)), 0, RAMP.length - 1);
		return RAMP[i];
	}

	private static void putVertex(VertexConsumer vc, Ctx c,
			float x, float y, float z, float u, float v, float[] col) {
		vc.addVertex(c.m, x, y, z)
				.setColor(col[0], col[1], col[2], col[3])
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL_BRIGHT)
				.setNormal(c.last, 0f, 1f, 0f);
	}

	/** Double-sided quad centred at o with half-axes a, b and uv rect {@code (u0,v0)-(u1,v1)}. */
	public static void quad(VertexConsumer vc, Ctx c, Vector3f o, Vector3f a, Vector3f b,
			float u0, float v0, float u1, float v1, float[] col) {
		float[][] p = {
				{o.x - a.x - b.x, o.y - a.y - b.y, o.z - a.z - b.z, u0, v1},
				{o.x + a.x - b.x, o.y + a.y - b.y, o.z + a.z - b.z, u1, v1},
				{o.x + a.x + b.x, o.y + a.y + b.y, o.z + a.z + b.z, u1, v0},
				{o.x - a.x + b.x, o.y - a.y + b.y, o.z - a.z + b.z, u0, v0},
		};
		// Emits the face in both windings, so culling cannot hide either side.
		for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
			putVertex(vc, c, p[k][0], p[k][1], p[k][2], p[k][3], p[k][4], col);
		}
	}

	/** Double-sided quad from four explicit corners in winding order. */
	public static void corners(VertexConsumer vc, Ctx c, Vector3f p0, Vector3f p1,
			Vector3f p2, Vector3f p3, float u0, float v0, float u1, float v1, float[] col) {
		Vector3f[] p = {p0, p1, p2, p3};
		float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
		for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
			putVertex(vc, c, p[k].x, p[k].y, p[k].z, uv[k][0], uv[k][1], col);
		}
	}

	/** Quad with a colour per corner, interpolated across the face. */
	public static void gradQuad(VertexConsumer vc, Ctx c, Vector3f p0, Vector3f p1,
			Vector3f p2, Vector3f p3, float[] c0, float[] c1, float[] c2, float[] c3) {
		putVertex(vc, c, p0.x, p0.y, p0.z, 0.5f, 0.5f, c0);
		putVertex(vc, c, p1.x, p1.y, p1.z, 0.5f, 0.5f, c1);
		putVertex(vc, c, p2.x, p2.y, p2.z, 0.5f, 0.5f, c2);
		putVertex(vc, c, p3.x, p3.y, p3.z, 0.5f, 0.5f, c3);
	}

	/**
	 * A radial blob that FADES TO NOTHING at the rim instead of ending in a
	 * hard-edged quad: a fan with a bright centre and a fully transparent rim,
	 * so density peaks in the middle and dissolves outward.
	 *
	 * <p>{@code u, v} are the ellipse axes, {@code ru, rv} its half-extents,
	 * and {@code k} the peak intensity at the centre.
	 */
	public static void blob(VertexConsumer vc, Ctx c, Vector3f o, Vector3f u,
			Vector3f v, float ru, float rv, float[] rgb, float k, int segs) {
		float[] mid = col(rgb, k);
		// Mid shell at half radius between the bright core and the invisible rim.
		float[] half = col(rgb, k * 0.32f);
		float[] none = col(rgb, 0f);
		Vector3f a0 = new Vector3f(), a1 = new Vector3f();
		Vector3f b0 = new Vector3f(), b1 = new Vector3f();
		for (int i = 0; i < segs; i++) {
			float t0 = i * Mth.TWO_PI / segs, t1 = (i + 1) * Mth.TWO_PI / segs;
			float x0 = Mth.cos(t0) * ru, y0 = Mth.sin(t0) * rv;
			float x1 = Mth.cos(t1) * ru, y1 = Mth.sin(t1) * rv;
			a0.set(o).add(u.x * x0 * 0.5f + v.x * y0 * 0.5f,
					u.y * x0 * 0.5f + v.y * y0 * 0.5f,
					u.z * x0 * 0.5f + v.z * y0 * 0.5f);
			a1.set(o).add(u.x * x1 * 0.5f + v.x * y1 * 0.5f,
					u.y * x1 * 0.5f + v.y * y1 * 0.5f,
					u.z * x1 * 0.5f + v.z * y1 * 0.5f);
			b0.set(o).add(u.x * x0 + v.x * y0, u.y * x0 + v.y * y0, u.z * x0 + v.z * y0);
			b1.set(o).add(u.x * x1 + v.x * y1, u.y * x1 + v.y * y1, u.z * x1 + v.z * y1);
			// Inner fan piece, then a band fading out to the transparent rim.
			gradQuad(vc, c, o, a0, a1, o, mid, half, half, mid);
			gradQuad(vc, c, a0, b0, b1, a1, half, none, none, half);
		}
	}

	/** An orthonormal frame {@code {u, v}} perpendicular to {@code n}. */
	public static Vector3f[] frame(Vector3f n, Vector3f upHint) {
		Vector3f nn = new Vector3f(n).normalize();
		Vector3f u = new Vector3f(upHint).cross(nn);
		// Falls back to the x axis when the hint is parallel to n, where the cross product would
		// vanish.
		if (u.lengthSquared() < 1.0e-6f) u = new Vector3f(1, 0, 0).cross(nn);
		u.normalize();
		Vector3f v = new Vector3f(nn).cross(u).normalize();
		return new Vector3f[]{u, v};
	}

	/** A rotated quad in the plane spanned by {@code u,v}. */
	public static void disc(VertexConsumer vc, Ctx c, Vector3f o, Vector3f u,
			Vector3f v, float r, float angle, float[] col) {
		float cs = Mth.cos(angle) * r, sn = Mth.sin(angle) * r;
		Vector3f a = new Vector3f(u).mul(cs).add(new Vector3f(v).mul(sn));
		Vector3f b = new Vector3f(v).mul(cs).sub(new Vector3f(u).mul(sn));
		quad(vc, c, o, a, b, 0f, 0f, 1f, 1f, col);
	}

	/**
	 * One {@code frames}-slot sprite billboarded to the camera, selecting slot
	 * {@code frame} of a horizontal strip.
	 */
	public static void sprite(VertexConsumer vc, Ctx c, Vector3f o, float size,
			int frame, int frames, float roll, float[] col) {
		float cs = Mth.cos(roll) * size, sn = Mth.sin(roll) * size;
		Vector3f a = new Vector3f(c.left).mul(cs).add(new Vector3f(c.up).mul(sn));
		Vector3f b = new Vector3f(c.up).mul(cs).sub(new Vector3f(c.left).mul(sn));
		quad(vc, c, o, a, b, frame / (float) frames, 0f, (frame + 1) / (float) frames, 1f, col);
	}

	/**
	 * Camera-facing ribbon along points, width tapers via {@code widths}, alpha
	 * via {@code ks}, colour {@code rgb * k}. {@code uRepeat} tiles the texture
	 * along the strip, {@code uOffset} scrolls it.
	 */
	public static void ribbon(VertexConsumer vc, Ctx c, List<Vector3f> pts,
			float w, float[] widths, float[] ks, float[] rgb, float uRepeat, float uOffset) {
		int n = pts.size();
		if (n < 2) return;
		Vector3f[] side = new Vector3f[n];
		for (int i = 0; i < n; i++) {
			Vector3f a = pts.get(Math.max(0, i - 1)), b = pts.get(Math.min(n - 1, i + 1));
			Vector3f t = new Vector3f(b).sub(a);
			// Treats the points as camera-relative, with the eye at the origin, unlike strip,
			// which uses c.eye.
			Vector3f toCam = new Vector3f(pts.get(i)).negate(); // approx view dir
			Vector3f s = t.cross(toCam, new Vector3f());
			// Falls back to the camera up vector when the tangent lines up with the view, so the
			// width never collapses to zero.
			if (s.lengthSquared() < 1.0e-10f) s.set(c.up);
			float ww = w * (widths == null ? 1f : widths[i]);
			side[i] = s.normalize().mul(ww * 0.5f);
		}
		for (int i = 0; i < n - 1; i++) {
			Vector3f p0 = pts.get(i), p1 = pts.get(i + 1);
			float ka = ks == null ? 1f : ks[i], kb = ks == null ? 1f : ks[i + 1];
			// Skips spans that are invisible at both ends. The 0.003 cutoff is the same one bolt
			// and strip use.
			if (ka <= 0.003f && kb <= 0.003f) continue;
			float u0 = uOffset + uRepeat * i / (n - 1);
			float u1 = uOffset + uRepeat * (i + 1) / (n - 1);
			float[] ca = col(rgb, ka), cb = col(rgb, kb);
			Vector3f[] q = {
					new Vector3f(p0).sub(side[i]), new Vector3f(p1).sub(side[i + 1]),
					new Vector3f(p1).add(side[i + 1]), new Vector3f(p0).add(side[i])};
			float[][] uv = {{u0, 1f}, {u1, 1f}, {u1, 0f}, {u0, 0f}};
			float[][] cc = {ca, cb, cb, ca};
			for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
				putVertex(vc, c, q[k].x, q[k].y, q[k].z, uv[k][0], uv[k][1], cc[k]);
			}
		}
	}

	// =========================================================================
	// ENERGY: bolts, forks and their styling.
	// =========================================================================

	public static final class Bolt {
		/** World width of the bolt. */
		public float w = 0.30f;
		/** Minimum on-screen width in pixels. */
		public float px = 9f;
		/** Maximum on-screen width in pixels. */
		public float maxPx = 56f;
		public float[] rim = RAMP[3];
		public float[] body = ArtsDraw.ORANGE;
		public float[] mid = ArtsDraw.PALE;
		public float[] core = ArtsDraw.HOT;
		public float halo = 0.34f;
		public float haloWide = 3.2f;
		public float uRepeat = 2f;
		public float uOffset = 0f;
		/** Thin mode skips the halo and rim layers. */
		public boolean thin = false;

		public Bolt w(float w, float px) {
			this.w = w;
			this.px = px;
			return this;
		}
	}

	/** Per-segment shading for {@link #tube}: returns an RGBA for one face. */
	public interface TubeShade {
		float[] at(int seg, float toLight, float facing);
	}

	/**
	 * Bolt along the points, its width held between a pixel floor and cap on
	 * screen. Drawn as tubes when 3D energy is on, else as stacked strips:
	 * soft halo, rim, body, mid and core.
	 */
	public static void bolt(Ctx c, List<Vector3f> pts, Bolt b, float[] widths, float[] ks) {
		int n = pts.size();
		if (n < 2) return;
		float bold = boldness();
		float[] half = new float[n];
		float[] a = new float[n];
		boolean any = false;
		for (int i = 0; i < n; i++) {
			Vector3f p = pts.get(i);
			float k = ks == null ? 1f : ks[i];
			float wi = widths == null ? 1f : widths[i];
			float dist = p.distance(c.eye);
			// Strength above 1 thickens the bolt by 30% per unit over 1; strength below 1 never
			// thins it.
			float seen = b.w * bold * wi * (1f + 0.3f * Math.max(0f, k - 1f));
			// The pixel floor grows with distance, so the bolt keeps at least b.px pixels on
			// screen. Narrow points (wi below 1) lower the floor to as little as half.
			float floor = dist * c.px * b.px * bold * (0.5f + 0.5f * Math.min(1f, wi));
			float ceil = dist * c.px * b.maxPx * bold;
			// The arc texture only covers part of the strip, so widen to match.
			half[i] = Math.min(Math.max(seen, floor), Math.max(ceil, floor)) * 0.5f / ARC_COVER;
			a[i] = Mth.clamp(k, 0f, 1f);
			any |= a[i] > 0.003f;
		}
		// Nothing is drawn when every point is at or below the visibility cutoff.
		if (!any) return;
		if (volume() && !c.low) {
			float[] seen = new float[n];
			for (int i = 0; i < n; i++) {
				// Turns the widened half-width back into visible width for the tubes. Full bolts
				// get 1.5 times that width to make room for the rim; thin bolts do not.
				seen[i] = half[i] * ARC_COVER * (b.thin ? 1f : 1.5f);
			}
			Tubes.bolt(c, pts, b, seen, a);
			return;
		}
		if (!b.thin && b.halo > 0f) {
			float[] hk = new float[n], hw = new float[n];
			for (int i = 0; i < n; i++) {
				hk[i] = a[i] * b.halo;
				hw[i] = half[i] * 2f * ARC_COVER * b.haloWide;
			}
			strip(c.glow(SOFT), c, pts, hw, hk, null, b.body, false, 1f, 0f);
		}
		VertexConsumer vc = c.body(ARC);
		float[] w2 = new float[n];
		if (!b.thin) {
			strip(vc, c, pts, scaled(half, 2f, w2), a, 0.92f, b.rim, true, b.uRepeat, b.uOffset);
			strip(vc, c, pts, scaled(half, 1.5f, w2), a, 1f, b.body, true, b.uRepeat, b.uOffset * 1.3f);
		} else {
			strip(vc, c, pts, scaled(half, 2f, w2), a, 1f, b.body, true, b.uRepeat, b.uOffset);
		}
		strip(vc, c, pts, scaled(half, b.thin ? 1.1f : 0.74f, w2), a, 1f, b.mid, true, b.uRepeat, b.uOffset * 1.6f);
		strip(vc, c, pts, scaled(half, b.thin ? 0.55f : 0.36f, w2), a, 1f, b.core, true, b.uRepeat, b.uOffset * 2f);
	}

	private static float[] scaled(float[] in, float k, float[] out) {
		for (int i = 0; i < in.length; i++) {
			out[i] = in[i] * k;
		}
		return out;
	}

	/** Whether energy is drawn as 3D tubes; true when the config cannot be read. */
	public static boolean volume() {
		try {
			return MysticConfig.get(MysticConfig.ENERGY_3D);
		} catch (RuntimeException | LinkageError e) {
			return true;
		}
	}

	/** Energy width multiplier from the config; 1 when it cannot be read. */
	public static float boldness() {
		try {
			return (float) MysticConfig.get(MysticConfig.ENERGY_BOLD);
		} catch (RuntimeException | LinkageError e) {
			return 1f;
		}
	}

	static float cfg(ModConfigSpec.DoubleValue v, float or) {
		try {
			return (float) MysticConfig.get(v);
		} catch (RuntimeException | LinkageError e) {
			return or;
		}
	}

	static int cfg(ModConfigSpec.IntValue v, int or) {
		try {
			return MysticConfig.get(v);
		} catch (RuntimeException | LinkageError e) {
			return or;
		}
	}

	/**
	 * Camera-facing strip with a width and strength per point. {@code solid}
	 * uses alpha colours scaled by {@code opacity}, else additive colours.
	 */
	static void strip(VertexConsumer vc, Ctx c, List<Vector3f> pts, float[] width, float[] ks,
			Float opacity, float[] rgb, boolean solid, float uRepeat, float uOffset) {
		int n = pts.size();
		float op = opacity == null ? 1f : opacity.floatValue();
		Vector3f t = new Vector3f(), toCam = new Vector3f(), s = new Vector3f();
		float[] sx = new float[n], sy = new float[n], sz = new float[n];
		for (int i = 0; i < n; i++) {
			Vector3f pa = pts.get(Math.max(0, i - 1)), pb = pts.get(Math.min(n - 1, i + 1));
			t.set(pb).sub(pa);
			toCam.set(c.eye).sub(pts.get(i));
			t.cross(toCam, s);
			if (s.lengthSquared() < 1.0e-10f) s.set(c.up);
			s.normalize().mul(width[i] * 0.5f);
			sx[i] = s.x;
			sy[i] = s.y;
			sz[i] = s.z;
		}
		float[] ca = null;
		for (int i = 0; i < n - 1; i++) {
			// Clearing ca after a skipped span makes the next drawn span work out its start colour
			// again instead of reusing a stale one.
			if (ks[i] <= 0.003f && ks[i + 1] <= 0.003f) {
				ca = null;
				continue;
			}
			// Reuses the previous span's end colour as this span's start, so each shared point
			// gets its colour computed once.
			if (ca == null) ca = solid ? solidCol(rgb, ks[i] * op) : col(rgb, ks[i]);
			float[] cb = solid ? solidCol(rgb, ks[i + 1] * op) : col(rgb, ks[i + 1]);
			Vector3f p0 = pts.get(i), p1 = pts.get(i + 1);
			// Texture u runs from uOffset to uOffset + uRepeat along the whole strip; n is at
			// least 2 whenever this loop runs, so n - 1 is never zero.
			float u0 = uOffset + uRepeat * i / (n - 1);
			float u1 = uOffset + uRepeat * (i + 1) / (n - 1);
			putVertex(vc, c, p0.x - sx[i], p0.y - sy[i], p0.z - sz[i], u0, 1f, ca);
			putVertex(vc, c, p1.x - sx[i + 1], p1.y - sy[i + 1], p1.z - sz[i + 1], u1, 1f, cb);
			putVertex(vc, c, p1.x + sx[i + 1], p1.y + sy[i + 1], p1.z + sz[i + 1], u1, 0f, cb);
			putVertex(vc, c, p0.x + sx[i], p0.y + sy[i], p0.z + sz[i], u0, 0f, ca);
			ca = cb;
		}
	}

	/**
	 * Subdivides the points {@code sub} times per span and kicks each sideways
	 * by a hash of {@code beat}. {@code pin} weights how free each point is;
	 * without it the ends stay fixed.
	 */
	public static List<Vector3f> jag(List<Vector3f> pts, long beat, float amp, int sub, float[] pin) {
		int n = pts.size();
		// Returns the same list, not a copy, when there is nothing to subdivide.
		if (n < 2 || sub < 1) return pts;
		List<Vector3f> out = new ArrayList<>((n - 1) * sub + 1);
		Vector3f t = new Vector3f(), r = new Vector3f();
		for (int i = 0; i < n; i++) {
			Vector3f p = pts.get(i);
			Vector3f pa = pts.get(Math.max(0, i - 1)), pb = pts.get(Math.min(n - 1, i + 1));
			// Without pin, the ends are fixed and interior points move freely. Original points
			// move only half as far as inserted ones.
			float free = pin == null ? (i != 0 && i != n - 1 ? 1f : 0f) : pin[i];
			t.set(pb).sub(pa);
			out.add(kicked(p, t, r, beat, i * 16L, amp * 0.5f * free));
			if (i == n - 1) break;
			Vector3f q = pts.get(i + 1);
			float freeB = pin == null ? (i + 1 == n - 1 ? 0f : 1f) : pin[i + 1];
			t.set(q).sub(p);
			for (int j = 1; j < sub; j++) {
				float u = (float) j / sub;
				float f = Mth.lerp(u, pin == null ? 1f : free, pin == null ? 1f : freeB);
				// Inserted points always get at least 35% of amp, so even spans next to a pinned
				// end stay jagged.
				out.add(kicked(new Vector3f(p).lerp(q, u), t, r, beat, i * 16L + j, amp * Math.max(f, 0.35f)));
			}
		}
		return out;
	}

	/** A copy of p offset randomly, perpendicular to {@code along}, by up to amp. */
	private static Vector3f kicked(Vector3f p, Vector3f along, Vector3f tmp, long beat, long key, float amp) {
		if (amp <= 0f) return new Vector3f(p);
		tmp.set(hash(beat, key * 3L) - 0.5f, hash(beat, key * 3L + 1L) - 0.5f, hash(beat, key * 3L + 2L) - 0.5f);
		float al = along.lengthSquared();
		// Removes the part of the random offset that runs along the segment, so kicks only push
		// sideways.
		if (al > 1.0e-10f) tmp.sub(new Vector3f(along).mul(tmp.dot(along) / al));
		return new Vector3f(p).add(tmp.mul(2f * amp));
	}

	/** Resamples per-point values to match {@link #jag} with the same {@code sub}. */
	public static float[] jagged(float[] a, int sub) {
		// sub of 1 or less leaves the values unchanged, matching jag, which adds no points when
		// sub is 1.
		if (a == null || a.length < 2 || sub <= 1) return a;
		float[] out = new float[(a.length - 1) * sub + 1];
		for (int i = 0; i < out.length; i++) {
			// Capping k at length - 2 lets the final index land exactly on the last value
			// (fraction 1) without reading past the end. Example: 3 values with sub 2 give 5
			// outputs.
			int k = Math.min(a.length - 2, i / sub);
			out[i] = Mth.lerp((float) (i - k * sub) / sub, a[k], a[k + 1]);
		}
		return out;
	}

	/** Thin tapering side branches off a bolt, some with a sub-branch of their own. */
	public static void forks(Ctx c, List<Vector3f> pts, long beat, int count, float len, Bolt style, float k) {
		int n = pts.size();
		if (n < 3 || count <= 0 || k <= 0.01f) return;
		Bolt fb = new Bolt();
		fb.thin = true;
		fb.body = style.body;
		fb.mid = style.mid;
		fb.core = style.core;
		fb.uRepeat = 1f;
		Vector3f t = new Vector3f(), side = new Vector3f(), d = new Vector3f();
		for (int f = 0; f < count; f++) {
			// Picks an interior point only, so both neighbours exist for the tangent.
			int at = 1 + (int) (hash(beat, f * 7L + 1L) * (n - 2));
			if (at >= n - 1) continue;
			t.set(pts.get(at + 1)).sub(pts.get(at - 1));
			if (t.lengthSquared() < 1.0e-10f) continue;
			t.normalize();
			side.set(hash(beat, f * 7L + 2L) - 0.5f, hash(beat, f * 7L + 3L) - 0.5f,
					hash(beat, f * 7L + 4L) - 0.5f);
			// Keeps only the part of the random side direction that is perpendicular to the bolt;
			// a branch that ends up almost parallel is dropped.
			side.sub(new Vector3f(t).mul(side.dot(t)));
			if (side.lengthSquared() < 1.0e-8f) continue;
			side.normalize();
			// The branch leaves at an angle of 0.55 to 1.3 radians from the bolt tangent.
			float slant = 0.55f + 0.75f * hash(beat, f * 7L + 5L);
			d.set(t).mul(Mth.cos(slant)).add(side.mul(Mth.sin(slant)));
			float reach = len * (0.55f + 0.75f * hash(beat, f * 7L + 6L));
			List<Vector3f> spur = spur(pts.get(at), d, reach, 3 + (int) (hash(beat, f * 7L) * 3f),
					beat ^ f * 131L);
			// fb is reused for every branch, so its width is reset before each draw.
			fb.w(style.w * 0.42f, style.px * 0.45f);
			taper(c, spur, fb, k);
			if (!c.low && hash(beat, f * 7L + 9L) < 0.34f && spur.size() > 2) {
				int from = 1 + (int) (hash(beat, f * 7L + 10L) * (spur.size() - 2));
				d.set(spur.get(from)).sub(spur.get(from - 1)).normalize();
				d.add((hash(beat, f + 40L) - 0.5f) * 1.4f, (hash(beat, f + 50L) - 0.5f) * 1.4f,
						(hash(beat, f + 60L) - 0.5f) * 1.4f).normalize();
				fb.w(style.w * 0.26f, style.px * 0.3f);
				taper(c, spur(spur.get(from), d, reach * 0.5f, 3, beat ^ f * 733L + 5L), fb, k * 0.9f);
			}
		}
	}

	/** A wandering polyline of {@code spans} steps from {@code from}, roughly along dir. */
	private static List<Vector3f> spur(Vector3f from, Vector3f dir, float reach, int spans, long key) {
		List<Vector3f> out = new ArrayList<>(spans + 1);
		Vector3f p = new Vector3f(from);
		Vector3f d = new Vector3f(dir);
		out.add(new Vector3f(p));
		for (int i = 0; i < spans; i++) {
			float step = reach / spans * (0.7f + 0.6f * hash(key, i * 5L));
			d.add((hash(key, i * 5L + 1L) - 0.5f) * 1.1f, (hash(key, i * 5L + 2L) - 0.5f) * 1.1f,
					(hash(key, i * 5L + 3L) - 0.5f) * 1.1f).normalize();
			p.add(d.x * step, d.y * step, d.z * step);
			out.add(new Vector3f(p));
		}
		return out;
	}

	/** A bolt narrowing and dimming toward its end. */
	private static void taper(Ctx c, List<Vector3f> pts, Bolt b, float k) {
		int n = pts.size();
		float[] ws = new float[n], ks = new float[n];
		for (int i = 0; i < n; i++) {
			// pts always has at least 4 points here, since spur makes at least 3 steps, so n - 1
			// is never zero.
			float u = (float) i / (n - 1);
			ws[i] = 1f - 0.75f * u;
			ks[i] = k * (1f - 0.35f * u);
		}
		bolt(c, pts, b, ws, ks);
	}

	/** Per-beat brightness: an occasional flare or dip, otherwise 0.8 to 1.1. */
	public static float flicker(long beat) {
		float h = hash(beat, 24348L);
		// About 17% of beats flare to 1.45 and 11% dip to 0.55. The constants 24348 and 24349 keep
		// these draws apart from other uses of hash.
		if (h < 0.17f) return 1.45f;
		if (h > 0.89f) return 0.55f;
		return 0.8f + 0.3f * hash(beat, 24349L);
	}

	/**
	 * A shaded tube of {@code sides} faces along the points, radius scaled by
	 * {@code widths}, squashed on one axis by {@code flat}. Faces turned away
	 * from the eye are skipped.
	 */
	public static void tube(VertexConsumer vc, Ctx c, List<Vector3f> pts,
			float r, float[] widths, float flat, int sides, TubeShade shade) {
		int n = pts.size();
		if (n < 2 || sides < 3) return;
		boolean lit = LateGlow.emissive();
		Vector3f t = new Vector3f(), nn = new Vector3f(), bb = new Vector3f();
		Vector3f[][] ring = new Vector3f[n][sides];
		Vector3f[][] dirs = new Vector3f[n][sides]; // unit offset per ring corner
		for (int i = 0; i < n; i++) {
			Vector3f a = pts.get(Math.max(0, i - 1)), b = pts.get(Math.min(n - 1, i + 1));
			t.set(b).sub(a);
			if (t.lengthSquared() < 1.0e-12f) t.set(0, 1, 0);
			t.normalize();
			// A parallel-transported frame: carry the last normal onto the new
			// tangent instead of re-deriving it from a fixed axis, so the tube
			// never twists at a vertical segment.
			if (i == 0) {
				nn.set(0, 1, 0).cross(t);
				if (nn.lengthSquared() < 1.0e-6f) nn.set(1, 0, 0).cross(t);
				nn.normalize();
			} else {
				// Parallel transport: removes the part of the old normal that lies along the new
				// tangent. If that leaves almost nothing, a new normal is derived from the up
				// axis.
				nn.sub(new Vector3f(t).mul(nn.dot(t)));
				if (nn.lengthSquared() < 1.0e-8f) nn.set(0, 1, 0).cross(t);
				nn.normalize();
			}
			bb.set(t).cross(nn).normalize();
			float rr = r * (widths == null ? 1f : widths[i]);
			Vector3f p = pts.get(i);
			for (int j = 0; j < sides; j++) {
				float ang = j * Mth.TWO_PI / sides;
				float cs = Mth.cos(ang), sn = Mth.sin(ang);
				Vector3f d = new Vector3f(bb).mul(cs).add(new Vector3f(nn).mul(sn * flat));
				// Outward normal of an ellipse, with the scales swapped compared with the
				// position. This keeps lighting correct on tubes flattened by flat.
				dirs[i][j] = new Vector3f(bb).mul(cs * flat).add(new Vector3f(nn).mul(sn)).normalize();
				ring[i][j] = new Vector3f(p).add(d.mul(rr));
			}
		}
		Vector3f fn = new Vector3f(), toEye = new Vector3f(), key = new Vector3f();
		for (int i = 0; i < n - 1; i++) {
			Vector3f mid = pts.get(i);
			toEye.set(c.eye).sub(mid);
			if (toEye.lengthSquared() < 1.0e-10f) toEye.set(c.look).negate();
			toEye.normalize();
			key.set(toEye).mul(0.55f).add(0f, 0.75f, 0f)
					.add(c.left.x * 0.3f, c.left.y * 0.3f, c.left.z * 0.3f).normalize();
			for (int j = 0; j < sides; j++) {
				int j1 = (j + 1) % sides;
				fn.set(dirs[i][j]).add(dirs[i][j1]).add(dirs[i + 1][j]).add(dirs[i + 1][j1]);
				if (fn.lengthSquared() < 1.0e-10f) continue;
				fn.normalize();
				float facing = fn.dot(toEye);
				// Allows a little back-facing (down to -0.2) so silhouette faces do not flicker in
				// and out.
				if (facing < -0.2f) continue; // face turned away from the eye
				float[] col = shade.at(i, fn.dot(key), Math.max(0f, facing));
				Vector3f[] q = {ring[i][j], ring[i][j1], ring[i + 1][j1], ring[i + 1][j]};
				for (int k = 0; k < 4; k++) {
					var v = vc.addVertex(c.m, q[k].x, q[k].y, q[k].z)
							.setColor(col[0], col[1], col[2], col[3])
							.setUv(0.5f, 0.5f)
							.setOverlay(OverlayTexture.NO_OVERLAY)
							.setLight(FULL_BRIGHT);
					// A real normal is only useful when the emissive path is lit; the additive
					// path uses a fixed up normal like every other quad.
					if (lit) v.setNormal(c.last, fn.x, fn.y, fn.z);
					else v.setNormal(c.last, 0f, 1f, 0f);
				}
			}
		}
	}

	/**
	 * A camera-facing quad from {@code tail} to {@code head}, split at 55% into a
	 * tail and a head colour unless {@code colTail} is null.
	 */
	public static void streak(VertexConsumer vc, Ctx c, Vector3f tail, Vector3f head,
			float w, float[] colTail, float[] colHead) {
		float dx = head.x - tail.x, dy = head.y - tail.y, dz = head.z - tail.z;
		float cx = c.eye.x - head.x, cy = c.eye.y - head.y, cz = c.eye.z - head.z;
		float sx = dy * cz - dz * cy, sy = dz * cx - dx * cz, sz = dx * cy - dy * cx;
		float sl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
		float dist = Mth.sqrt(cx * cx + cy * cy + cz * cz);
		if (sl < 1.0e-7f) {
			sx = c.up.x;
			sy = c.up.y;
			sz = c.up.z;
			sl = 1f;
		}
		// Half width: at least w, and at least an on-screen minimum at this distance.
		float hw = Math.max(w, c.streakPx > 1f ? dist * c.px * c.streakPx : dist * 0.0015f) * 0.5f / sl;
		sx *= hw;
		sy *= hw;
		sz *= hw;
		// No tail colour: one segment in the head colour.
		if (colTail == null) {
			seg(vc, c, tail.x, tail.y, tail.z, head.x, head.y, head.z, sx, sy, sz, colHead);
			return;
		}
		float mx = tail.x + dx * 0.55f, my = tail.y + dy * 0.55f, mz = tail.z + dz * 0.55f;
		seg(vc, c, tail.x, tail.y, tail.z, mx, my, mz, sx, sy, sz, colTail);
		seg(vc, c, mx, my, mz, head.x, head.y, head.z, sx, sy, sz, colHead);
	}

	private static void seg(VertexConsumer vc, Ctx c, float ax, float ay, float az,
			float bx, float by, float bz, float sx, float sy, float sz, float[] col) {
		putVertex(vc, c, ax - sx, ay - sy, az - sz, 0f, 1f, col);
		putVertex(vc, c, bx - sx, by - sy, bz - sz, 1f, 1f, col);
		putVertex(vc, c, bx + sx, by + sy, bz + sz, 1f, 0f, col);
		putVertex(vc, c, ax + sx, ay + sy, az + sz, 0f, 0f, col);
	}

	// =========================================================================
	// SPARK SHOWER
	// =========================================================================

	public static final class Shower {
		/** Streaks per shower; a third on low performance. */
		public int count = 400;
		public float dir = 1f;
		public float speed = 0.10f;
		public float speedVar = 0.22f;
		/** Outward launch speed, scaled randomly per streak. */
		public float out = 0.07f;
		/** Speed spread along the plane normal, so streaks do not all sit in one plane. */
		public float depth = 0.03f;
		public float life = 5f;
		public float lifeVar = 9f;
		/** Streak length, in ticks of flight behind the head. */
		public float len = 2.2f;
		public float grav = 0.006f;
		public float width = 0.02f;
		/** Overall brightness. */
		public float k = 1f;
		/** Starting heat along the ramp; cools with age. */
		public float heat = 1f;
		/** Launch angle where the sweep starts. */
		public float a0 = 0f;
		public float sweep = Mth.TWO_PI;
		/** Scale on the tangential launch speed. */
		public float toss = 1f;
		/** Single-colour streaks with a hotter head. */
		public boolean flat = false;
		/** When above zero, launches sit at the end of the sweep, spread back over this many radians. */
		public float headOnly = 0f;
		/** Colour ramp override; null uses {@link #RAMP}. */
		public float[][] ramp = null;
		/** Exclusion disc as a fraction of ring radius: streaks whose head lies inside are skipped. */
		public float keepOut = 0f;
	}

	/** Cell shading for {@link #pixelRing}: a ramp position in 0..1, or negative to leave the cell empty. */
	public interface Shade {
		float at(int i, int j, float r, float angle);
	}

	/** Analytic time-to-distance for {@code drag} applied once per tick. */
	private static final float LN_DRAG = (float) Math.log(0.90);

	private static float travel(float a) {
		// Sum of a geometric series of per-tick speeds under drag, made continuous: distance after
		// a ticks is (1 - 0.9^a) / (1 - 0.9). Zero ticks gives 0, one tick gives 1, and the limit
		// is 10 times the launch speed. LN_DRAG must stay equal to ln(DRAG), or positions no
		// longer match the drag.
		return (float) ((1.0 - Math.exp(LN_DRAG * a)) / (1.0 - DRAG));
	}

	/**
	 * Spark streaks flung from a ring in the {@code u,v} plane with radius
	 * {@code r} and horizontal squash {@code sq}. Each streak loops on its own
	 * life, flies out under drag and falls under gravity, cooling and fading
	 * as it ages.
	 */
	public static void shower(VertexConsumer vc, Ctx c, Vector3f o, Vector3f u,
			Vector3f v, float r, float sq, long seed, float time, Shower s) {
		// Low performance keeps a third of the streaks, and never fewer than 8.
		int n = c.low ? Math.max(8, s.count / 3) : s.count;
		float dist = o.distance(c.eye);
		// Beyond 28 blocks, streak count falls in proportion to distance, down to 30%. Example: at
		// 56 blocks, 400 streaks become 200.
		if (dist > 28f) n = Math.max(8, (int) (n * Math.max(0.30f, 28f / dist)));
		// u x v, the normal of the plane.
		float nx = u.y * v.z - u.z * v.y, ny = u.z * v.x - u.x * v.z, nz = u.x * v.y - u.y * v.x;
		Vector3f tail = new Vector3f(), head = new Vector3f();
		for (int i = 0; i < n; i++) {
			float life = s.life + s.lifeVar * hash(seed ^ 0x51L, i);
			// Each streak loops on its own life with a random phase; the cycle
			// number reseeds its launch.
			float tt = time + hash(seed ^ 0x77L, i) * life;
			// Floor rounding keeps age in [0, life) even when tt is negative.
			int cycle = Mth.floor(tt / life);
			float age = tt - cycle * life;
			// Each new cycle gets a new key, so a respawned streak launches with a new angle and
			// speed.
			long key = seed + cycle * 7919L;
			float h1 = hash(key, i * 4L + 1), h2 = hash(key, i * 4L + 2), h3 = hash(key, i * 4L + 3);
			float ang;
			if (s.headOnly > 0f) {
				// Launch at the end of the sweep, spread back by up to headOnly.
				ang = s.a0 + s.dir * -(s.sweep - h1 * s.headOnly);
			} else {
				// Launch anywhere along the sweep from a0.
				ang = s.a0 - s.dir * h1 * s.sweep;
			}
			float cs = Mth.cos(ang), sn = Mth.sin(ang);
			// Tangent of the ring at the launch angle, along dir.
			float tx = sn * sq * s.dir, ty = -cs * s.dir;
			// tl is never zero while sq is nonzero, since sin and cos cannot both be zero; an sq
			// of 0 with a launch at angle 0 would divide by zero.
			float tl = Mth.sqrt(tx * tx + ty * ty);
			tx /= tl;
			ty /= tl;
			float vt = s.speed + s.speedVar * h2;
			float vo = s.out * h3;
			float vd = s.depth * (hash(key, i * 4L) - 0.5f) * 2f;
			float px = cs * r * sq, py = sn * r;
			float vx = tx * vt * s.toss + cs * vo, vy = ty * vt * s.toss + sn * vo;
			// Head at age, tail len ticks earlier, clamped to launch.
			float a1 = age, a0 = Math.max(0f, age - s.len);
			float d1 = travel(a1);
			float d0 = travel(a0);
			if (s.keepOut > 0f) {
				// Dividing x by sq tests the exclusion zone in unsquashed ring space, so it stays
				// circular relative to r.
				float hx = (px + vx * d1) / sq, hy = py + vy * d1 - s.grav * a1 * a1 * 0.5f;
				float lim = r * s.keepOut;
				if (hx * hx + hy * hy < lim * lim) continue;
			}
			float uu = age / life;
			float heat = s.heat * (1f - uu * 0.8f);
			float fade = s.k * (1f - uu * uu);
			point(head, o, u, v, nx, ny, nz, px + vx * d1, py + vy * d1, vd * d1,
					s.grav * a1 * a1 * 0.5f);
			point(tail, o, u, v, nx, ny, nz, px + vx * d0, py + vy * d0, vd * d0,
					s.grav * a0 * a0 * 0.5f);
			// Tail cooler than head; flat streaks draw the head colour only.
			float tTail = 0.28f + 0.5f * heat;
			float tHead = (s.flat ? 0.35f : 0.45f) + (s.flat ? 0.65f : 0.55f) * heat;
			streak(vc, c, tail, head, s.width,
					s.flat ? null : col(rampOf(s.ramp, tTail), fade * 0.85f),
					col(rampOf(s.ramp, tHead), fade));
		}
	}

	private static void point(Vector3f into, Vector3f o, Vector3f u, Vector3f v,
			float nx, float ny, float nz, float x, float y, float z, float fall) {
		into.set(o.x + u.x * x + v.x * y + nx * z,
				o.y + u.y * x + v.y * y + ny * z - fall,
				o.z + u.z * x + v.z * y + nz * z);
	}

	/** Radial streaks around o in the screen plane, from about r0 out toward r1. */
	public static void needles(VertexConsumer vc, Ctx c, Vector3f o, int n, float r0, float r1,
			long seed, float w, float k, float heat) {
		if (c.low) n = Math.max(4, n / 2);
		Vector3f tail = new Vector3f(), head = new Vector3f();
		for (int i = 0; i < n; i++) {
			float a = (i + hash(seed, i)) * Mth.TWO_PI / n;
			float len = 0.35f + 0.65f * hash(seed ^ 0x33L, i);
			float cs = Mth.cos(a), sn = Mth.sin(a);
			float q0 = r0 * (0.6f + 0.8f * hash(seed ^ 0x55L, i));
			float q1 = r0 + (r1 - r0) * len;
			if (q1 <= q0) continue;
			tail.set(o.x + (c.left.x * cs + c.up.x * sn) * q0,
					o.y + (c.left.y * cs + c.up.y * sn) * q0,
					o.z + (c.left.z * cs + c.up.z * sn) * q0);
			head.set(o.x + (c.left.x * cs + c.up.x * sn) * q1,
					o.y + (c.left.y * cs + c.up.y * sn) * q1,
					o.z + (c.left.z * cs + c.up.z * sn) * q1);
			// Passes head as the tail argument, so the outer end gets the dimmer colour at the
			// tail's 55% split point.
			streak(vc, c, head, tail, w, col(ramp(0.3f + 0.4f * heat), k * 0.7f),
					col(ramp(0.5f + 0.5f * heat), k));
		}
	}

	/**
	 * A pixel-art ring of square cells of size {@code px} in the {@code u,v}
	 * plane between radii {@code r0} and {@code r1} (in cells, stretched by
	 * {@code sx, sy}); {@code shade} picks each cell's ramp step.
	 */
	public static void pixelRing(VertexConsumer vc, Ctx c, Vector3f o, Vector3f u, Vector3f v, float px, float r0, float r1, float sx, float sy, float alpha, Shade shade) {
		if (c.low) {
			// Cells twice the size and half as many per axis: same world footprint.
			px *= 2f;
			r0 /= 2f;
			r1 /= 2f;
		}
		// Cell extent of the grid, from the outer radius at the larger stretch, plus one cell of
		// margin.
		int ext = (int) Math.ceil(r1 * Math.max(sx, sy)) + 1;

		// Adjacent in-ring cells are the common case, so coalesce same-colour runs per
		// row into one quad: the interior becomes a fill at a fraction of the draw calls.
		for (int j = -ext; j < ext; j++) {
			int runStart = 0, runStep = -1;
			float runK = 0f;
			// Runs one column past the grid (i == ext) as an empty cell, so the last run of each
			// row is always emitted.
			for (int i = -ext; i <= ext; i++) {
				int step = -1;
				float k = 0f;
				if (i < ext) {
					float x = (i + 0.5f) / sx, y = (j + 0.5f) / sy;
					float r = Mth.sqrt(x * x + y * y);
					if (r >= r0 && r < r1) {
						float s = shade.at(i, j, r, (float) Mth.atan2(y, x));
						if (s >= 0f) {
							step = Mth.clamp(Math.round(s * (RAMP.length - 1)), 0, RAMP.length - 1);
							k = alpha * stepLight(step);
						}
					}
				}
				// A run ends where the step changes. runK takes the first cell's strength, which
				// suits the same-step cells that follow since k depends only on step.
				if (step != runStep) {
					if (runStep >= 0) {
						cellRun(vc, c, o, u, v, px, runStart, i, j, RAMP[runStep], runK);
					}
					runStep = step;
					runStart = i;
					runK = k;
				}
			}
		}
	}

	/** Additive light of a ramp step. */
	public static float stepLight(int step) {
		// Brightness rises steeply over the ramp: step 0 gives 0.1, step 3 gives about 1.04, which
		// is capped at 1, so the upper steps all give full strength.
		return Math.min(1f, step / (float) (RAMP.length - 1) * 2.5f + 0.1f);
	}

	private static void cellRun(VertexConsumer vc, Ctx c, Vector3f o, Vector3f u, Vector3f v, float px,
			int i0, int i1, int j, float[] rgb, float k) {
		float x0 = i0 * px, x1 = i1 * px, y0 = j * px, y1 = (j + 1) * px;
		Vector3f p0 = new Vector3f(o).add(new Vector3f(u).mul(x0)).add(new Vector3f(v).mul(y0));
		Vector3f p1 = new Vector3f(o).add(new Vector3f(u).mul(x1)).add(new Vector3f(v).mul(y0));
		Vector3f p2 = new Vector3f(o).add(new Vector3f(u).mul(x1)).add(new Vector3f(v).mul(y1));
		Vector3f p3 = new Vector3f(o).add(new Vector3f(u).mul(x0)).add(new Vector3f(v).mul(y1));
		corners(vc, c, p0, p1, p2, p3, 0f, 0f, 1f, 1f, col(rgb, k));
	}

	// =========================================================================
	// HASH / EASING
	// =========================================================================

	/** Stable hash in 0..1 from two longs. */
	public static float hash(long a, long b) {
		long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		// Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) and never
		// reaches 1; for example 0xFFFFFF gives 16777215/16777216.
		return (h & 0xFFFFFF) / 16777216f;
	}

	/** Cubic smoothstep clamped to 0..1. */
	public static float smooth(float t) {
		t = Mth.clamp(t, 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	/** Cubic ease-out: fast start, long settle. */
	public static float easeOut(float t) {
		t = Mth.clamp(t, 0f, 1f);
		float u = 1f - t;
		return 1f - u * u * u;
	}

	/** Gentle overshoot over 1, for counts popping into being. */
	public static float pop(float t) {
		t = Mth.clamp(t, 0f, 1f);
		float o = 1.7f;
		float u = t - 1f;
		// Back-style ease: at t = 0 it gives 0, at t = 1 it gives 1, and it climbs a little above
		// 1 just before the end.
		return 1f + (o + 1f) * u * u * u + o * u * u;
	}

	/** Time snapped down to steps of 2, or 3 on low performance. */
	public static float cadence(float time) {
		// Snaps time down to a multiple of the step, so motion updates in steps (every 2 units of
		// time, or 3 on low performance).
		return LowPerf.on() ? (float) Math.floor(time / 3.0f) * 3.0f : (float) Math.floor(time / 2.0f) * 2.0f;
	}

	public static Vector3f lerp(Vector3f a, Vector3f b, float t) {
		return new Vector3f(a).lerp(b, t);
	}

	public static Vec3 vec(Vector3f v) {
		return new Vec3(v.x, v.y, v.z);
	}
}
