package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.suitfx.weapons.WeaponsNetwork;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side glowing crack overlay on heated blocks, fading out once the server reports them cooled or stops
 *  refreshing them. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HeatClient {

	private static final class Spot {
		/**
		 * Step is the crack frame 0..9; -1 means cooled or stale and the glow fades out.
		 */
		int step = -1;                 // -1 = cooled or stale, glow fades out
		float glow, glowO;
		long seen;
	}

	private static final Map<BlockPos, Spot> SPOTS = new HashMap<>();

	// Crack overlay textures, one per heat step.
	private static final ResourceLocation[] CRACKS = new ResourceLocation[10];

	static {
		for (int i = 0; i < CRACKS.length; i++) CRACKS[i] = MelmeLixMod.id("textures/misc/heat_crack_" + i + ".png");
	}

	private static final float OUT = 0.004F; // how far the overlay cube extends past each block face
	private static final float UP = 0.2F;    // glow rise per tick
	private static final float DOWN = 0.045F; // glow fall per tick

	private HeatClient() {}

	public static void handle(WeaponsNetwork.HeatFx payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		BlockPos pos = BlockPos.of(payload.pos());
		Spot s = SPOTS.get(pos);
		// A cooled report for an untracked spot is ignored; it never creates an entry.
		if (payload.step() < 0) {          // cooled: fade out from the current glow
			if (s != null) s.step = -1;
			return;
		}
		if (s == null) {
			// New spots beyond 256 are dropped; already tracked spots still update.
			if (SPOTS.size() > 256) return; // cap on tracked spots
			s = new Spot();
			SPOTS.put(pos, s);
		}
		// Out-of-range steps are clamped to the ten crack textures.
		s.step = Mth.clamp(payload.step(), 0, 9);
		s.seen = mc.level.getGameTime();
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (SPOTS.isEmpty() || mc.level == null || mc.isPaused()) return;
		long now = mc.level.getGameTime();
		SPOTS.values().removeIf(s -> {
			if (s.step >= 0 && (now - s.seen > 100 || now < s.seen))
				s.step = -1;  // no refresh for 100 ticks, or the clock went backwards: treat as cooled
			s.glowO = s.glow;
			// Target glow rises with step: step 0 gives 0.415, step 9 gives 1.0.
			float want = s.step < 0 ? 0 : 0.35F + 0.65F * (s.step + 1) / 10F;
			// Glow moves toward the target by at most 0.2 up or 0.045 down per tick, so a full
			// fade takes about 23 ticks.
			s.glow = want > s.glow ? Math.min(want, s.glow + UP) : Math.max(want, s.glow - DOWN);
			// An entry is removed only once both glow samples reach zero, so interpolation never
			// jumps.
			return s.step < 0 && s.glow <= 0 && s.glowO <= 0;
		});
	}

	/** Collects the visible glowing spots after entities are drawn and defers their crack cubes to the glow pass. */
	@SubscribeEvent
	public static void onStage(RenderLevelStageEvent event) {
		// Skipped during the shader shadow pass so the overlay is not cast into shadows.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || SPOTS.isEmpty()
				|| ShaderCompat.shadowPass()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
		Vec3 cam = event.getCamera().getPosition();
		// A snapshot is taken because the client tick may modify or remove spots before the
		// deferred draw runs.
		Map<BlockPos, float[]> draw = new HashMap<>(); // snapshot for the deferred draw
		for (Map.Entry<BlockPos, Spot> e : SPOTS.entrySet()) {
			Spot s = e.getValue();
			float g = Mth.lerp(partial, s.glowO, s.glow);
			// Only spots brighter than 0.01 and within 128 blocks of the camera are drawn.
			if (g > 0.01F && e.getKey().distToCenterSqr(cam) < 128 * 128)
				// Without a live step, the crack frame follows the fading glow.
				draw.put(e.getKey(), new float[] { g, s.step >= 0 ? s.step : Mth.clamp((int) (g * 9), 0, 9) });
		}
		if (draw.isEmpty()) return;
		LateGlow.defer((pose, buffers) -> {
			Matrix4f m = pose.last().pose();
			for (Map.Entry<BlockPos, float[]> entry : draw.entrySet()) {
				BlockPos p = entry.getKey();
				float g = entry.getValue()[0];
				// The float holds an integer frame 0..9, so the cast picks an in-range texture.
				VertexConsumer vc = buffers.getBuffer(RenderType.eyes(CRACKS[(int) entry.getValue()[1]]));
				cube(vc, m,
						(float) (p.getX() - cam.x) - OUT, (float) (p.getY() - cam.y) - OUT, (float) (p.getZ() - cam.z) - OUT,
						1 + 2 * OUT, g);
			}
		});
	}

	/** Six quads around the block, each with full 0..1 UVs. */
	private static void cube(VertexConsumer vc, Matrix4f m, float x, float y, float z, float s, float k) {
		float x1 = x + s, y1 = y + s, z1 = z + s;
		quad(vc, m, x, y1, z,  x, y1, z1, x1, y1, z1, x1, y1, z,   0, 1, 0, k); // top
		quad(vc, m, x, y, z,   x1, y, z,  x1, y, z1,  x, y, z1,    0,-1, 0, k); // bottom
		quad(vc, m, x, y, z,   x, y1, z,  x1, y1, z,  x1, y, z,    0, 0,-1, k); // north
		quad(vc, m, x, y, z1,  x1, y, z1, x1, y1, z1, x, y1, z1,   0, 0, 1, k); // south
		quad(vc, m, x, y, z,   x, y, z1,  x, y1, z1,  x, y1, z,   -1, 0, 0, k); // west
		quad(vc, m, x1, y, z,  x1, y1, z, x1, y1, z1, x1, y, z1,   1, 0, 0, k); // east
	}

	private static void quad(VertexConsumer vc, Matrix4f m, float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz, float k) {
		vertex(vc, m, ax, ay, az, 0, 0, nx, ny, nz, k);
		vertex(vc, m, bx, by, bz, 0, 1, nx, ny, nz, k);
		vertex(vc, m, cx, cy, cz, 1, 1, nx, ny, nz, k);
		vertex(vc, m, dx, dy, dz, 1, 0, nx, ny, nz, k);
	}

	private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v,
			float nx, float ny, float nz, float k) {
		// Full bright light; brightness is carried by the vertex colour k.
		vc.addVertex(m, x, y, z).setColor(k, k, k, 1).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(nx, ny, nz);
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Spots belong to the current world, so they are dropped on logout.
		SPOTS.clear();
	}
}
