package com.melmelix.space.station.client;

import com.melmelix.client.BakedBlocks;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationBlocks;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.gen.SMat;
import com.melmelix.space.station.gen.StationPlan;
import com.melmelix.space.transfer.SpaceTransfer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Draws station exteriors as baked block meshes, seen from space levels and from levels with
 * station sky effects. Mega stations use coarser LOD meshes with distance.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StationSpaceRenderer {

    private StationSpaceRenderer() {}

    /** Visible exterior blocks of the station plan for {@code mask}. */
	static Map<BlockPos, BlockState> exterior(int mask) {
		return exterior(StationPlan.plan(mask), null);
	}

	/** Visible exterior blocks of a grid; when {@code context} is given, solid blocks are also collected there. */
	static Map<BlockPos, BlockState> exterior(StationPlan.Grid g, Map<BlockPos, BlockState> context) {
		StationPlan.Outside out = new StationPlan.Outside(g);
		Map<BlockPos, BlockState> blocks = new HashMap<>();
		g.forEach((x, y, z, v) -> {
			SMat m = StationPlan.mat(v);
			if (m == SMat.AIR || m == SMat.NONE) return;
			// Non-solid cells touching outside air, and cells with a showing face, are visible.
			boolean visible = !m.solid() && out.out(x, y, z) || out.shows(x, y, z);
			if (!visible) {
				// Hidden solid cells go only into the context map, so meshing can see neighbours
				// it will not draw.
				if (context != null && m.solid()) {
					BlockState state = StationBlocks.exterior(v);
					if (m == SMat.IRON_BARS) {
						// Bars connect on each side where the neighbouring cell is solid.
						state = state
								.setValue(BlockStateProperties.NORTH, g.mat(x, y, z - 1).solid())
								.setValue(BlockStateProperties.SOUTH, g.mat(x, y, z + 1).solid())
								.setValue(BlockStateProperties.WEST, g.mat(x - 1, y, z).solid())
								.setValue(BlockStateProperties.EAST, g.mat(x + 1, y, z).solid());
					}
					context.put(new BlockPos(x, y, z), state);
				}
				return;
			}
			BlockState state = StationBlocks.exterior(v);
			if (m == SMat.IRON_BARS) {
				state = state
						.setValue(BlockStateProperties.NORTH, g.mat(x, y, z - 1).solid())
						.setValue(BlockStateProperties.SOUTH, g.mat(x, y, z + 1).solid())
						.setValue(BlockStateProperties.WEST, g.mat(x - 1, y, z).solid())
						.setValue(BlockStateProperties.EAST, g.mat(x + 1, y, z).solid());
			}
			BlockPos pos = new BlockPos(x, y, z);
			if (visible) blocks.put(pos, state);
			if (context != null && m.solid()) context.put(pos, state);
		});
		return blocks;
	}

    private static final Map<Integer, BakedBlocks> MESHES = new HashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel bakedFor;

	/** Pending off-thread block-map builds for mega-station LOD meshes, keyed by mask and LOD. */
	private static final Map<Integer,
			java.util.concurrent.CompletableFuture<List<Map<BlockPos, BlockState>>>> PREP = new HashMap<>();
    private static final double LOD_NEAR = 700, LOD_MID = 2400;
	private static final int[] LOD_SCALE = {1, 2, 4};

	private static void resetMeshes(Minecraft mc) {
		// Meshes belong to one client level; on a level change all baked meshes are closed and
		// pending builds dropped.
		if (bakedFor != mc.level) {
			MESHES.values().forEach(BakedBlocks::close); MESHES.clear(); PREP.clear(); bakedFor = mc.level;
		}
	}

	/** Cached exterior mesh of a regular station plan. */
	private static BakedBlocks mesh(int mask) {
		resetMeshes(Minecraft.getInstance());
		return MESHES.computeIfAbsent(mask, m -> BakedBlocks.bake(exterior(m)));
	}

	/** LOD mesh of a mega station: block maps build off-thread and are baked here once ready; null until then. */
	private static BakedBlocks megaMesh(int mask, int lod) {
		resetMeshes(Minecraft.getInstance());
		// LOD goes in bits 28 and up, so the mask must stay below 2^28 or keys collide; regular
		// meshes use the bare mask, so LOD 0 shares the mask's key.
		int key = mask | (lod << 28);
		BakedBlocks have = MESHES.get(key);
		if (have != null) return have;
		// One build per key; later calls find the same future and poll it.
		var prep = PREP.computeIfAbsent(key, k -> java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			StationPlan.Grid g0 = StationPlan.plan(mask);
			StationPlan.Grid g = lod == 0 ? g0 : StationPlan.downsample(g0, LOD_SCALE[lod]);
			Map<BlockPos, BlockState> context = new HashMap<>();
			Map<BlockPos, BlockState> blocks = exterior(g, context);
			return List.<Map<BlockPos, BlockState>>of(blocks, context);
		}, net.minecraft.Util.backgroundExecutor()));
		// Baking happens on the render thread only after the background build finishes.
		if (!prep.isDone()) return null;
		PREP.remove(key);
		List<Map<BlockPos, BlockState>> maps = prep.getNow(null);
		// A failed build is removed and yields null, so the next frame starts it again.
		if (maps == null || prep.isCompletedExceptionally()) return null;
		BakedBlocks baked = BakedBlocks.bake(maps.get(0), maps.get(1));
		MESHES.put(key, baked);
		return baked;
	}

	/** The requested LOD mesh, or else the first coarser one already baked; {@code used[0]}
	 *  receives the LOD returned. Null when none is available. */
	private static BakedBlocks megaMeshReady(int mask, int lod, int[] used) {
		// Only the requested LOD starts a build; coarser ones are used only if already baked.
		for (int l = lod; l < LOD_SCALE.length; l++) {
			// Example: lod 1 requested but still building, LOD 2 baked, so LOD 2 is drawn and
			// used[0] becomes 2.
			BakedBlocks b = l == lod ? megaMesh(mask, l) : MESHES.get(mask | (l << 28));
			if (b != null) { used[0] = l; return b; }
		}
		return null;
	}

	/** Camera position in space coordinates, or null when the level shows no stations. */
	static Vec3 cameraInSpace(net.minecraft.client.multiplayer.ClientLevel level, Vec3 cam, double t) {
		if (SpaceTransfer.isSpace(level)) return cam;
		return StationSkyEffects.here(level) ? StationSkyEffects.spacePoint(cam, t) : null;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
		// Drawn twice per frame: opaque after solid blocks and glass after translucent blocks.
		boolean solid = stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS;
		boolean glass = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        Minecraft mc = Minecraft.getInstance();
        if (!solid && !glass || mc.level == null) return;
		// Skip shader shadow passes.
		if (com.melmelix.client.ShaderCompat.shadowPass()) return;
        List<Station> all = Stations.client();
        if (all.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = mc.level.getGameTime() + partial;
        Vec3 cam = event.getCamera().getPosition();
        Vec3 eye = cameraInSpace(mc.level, cam, t);
        if (eye == null) return;

		// The station the camera is inside is not drawn from outside.
		Station inside = StationSkyEffects.here(mc.level) ? Stations.atPos(all, cam.x, cam.z) : null;

        Matrix4f mv = event.getModelViewMatrix();
        Matrix4f proj = event.getProjectionMatrix();
		// Stations beyond reach are pulled in toward the camera and shrunk by the same factor k,
		// so they keep their on-screen size but stay inside the far plane. E.g. reach 600, d 1200
		// gives k 0.5.
		float reach = Math.min(600f, mc.gameRenderer.getDepthFar() * 0.7f);
		FrustumIntersection frustum = new FrustumIntersection(proj);

		List<BakedBlocks.Instance> list = new ArrayList<>();
        for (Station s : all) {
			if (s == inside) continue;
            Vec3 rel = s.spaceOrigin(t).subtract(eye);
			double d = rel.length();
			// Mega stations stay drawn out to 30000, regular ones to 9000.
			if (d > (s.shared() ? 30000.0 : 9000.0)) continue;
			float k = d > reach ? (float) (reach / d) : 1f;
			int mask = s.planMask();
			BakedBlocks mesh;
			float cs = 1f;
			if (StationPlan.isMega(mask)) {
				// Beyond 2400 uses LOD 2, beyond 700 LOD 1, otherwise full detail.
				int lod = d > LOD_MID ? 2 : d > LOD_NEAR ? 1 : 0;
				int[] used = {lod};
				mesh = megaMeshReady(mask, lod, used);
				// No LOD mesh baked yet: skip this station for now.
				if (mesh == null) continue;
				// Downsampled grids are scaled up by their factor to keep world size; for LOD 2
				// that is 4.
				cs = LOD_SCALE[used[0]];
			} else {
				mesh = mesh(mask);
			}
			Matrix4f m = new Matrix4f(mv).translate((float) (rel.x * k), (float) (rel.y * k), (float) (rel.z * k))
					.scale(k * cs);
			if (mesh.visible(m, k * cs, frustum)) list.add(new BakedBlocks.Instance(mesh, m, false));
		}
        if (list.isEmpty()) return;

        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog is pushed far out so distant stations are not fogged away; the old values come back
        // in finally.
        RenderSystem.setShaderFogStart(1_000_000f);
        RenderSystem.setShaderFogEnd(2_000_000f);
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // The model-view is baked into each instance matrix, so the global stack is identity while
        // drawing.
        stack.identity();
        RenderSystem.applyModelViewMatrix();
        try {
			BakedBlocks.drawAll(list, proj, glass);
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

}
