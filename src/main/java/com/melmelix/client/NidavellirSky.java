package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.world.realm.NidavellirRealm;
import com.melmelix.world.realm.NidavellirRings;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The star, its rings, the door and the forge's beam. As alignment rises
 *  the rings' angles and plane yaws close toward zero, and the star
 *  brightens while the forge fires. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class NidavellirSky {
    private NidavellirSky() {}

    private static final ResourceLocation SURFACE = MelmeLixMod.id("textures/misc/star_surface.png");
    private static final ResourceLocation PLASMA = MelmeLixMod.id("textures/misc/star_plasma.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/star_glow.png");
    private static final ResourceLocation FLARE = MelmeLixMod.id("textures/misc/star_flare.png");

    /** Resting angle of each ring (degrees) and its turn in degrees per tick. */
    private static final float[] REST = {140f, -115f, 70f};
    private static final float[] TURN = {0.080f, -0.060f, 0.050f};
    /** Plane tilts, precessing slowly (degrees a tick). */
    private static final float[] TILT = {74f, -16f, 38f};
    private static final float[] PRECESS = {0.020f, -0.015f, 0.011f};

    /** Yaw of each ring's plane, closing to zero as alignment reaches full. */
    private static final float[] YAW = {28f, -36f, 52f};

    private static BakedBlocks[][] rings; // ring, [plain segment, first segment]
    private static BakedBlocks leaf; // the sliding leaves, eight per ring
    private static BakedBlocks doorLeft, doorRight; // the door's two folds
    private static ClientLevel bakedFor;
    private static WeakReference<ForgeEntity> forge = new WeakReference<>(null);
    private static int search; // ticks counted between looks for the forge

    private static final ResourceLocation HERE_ID = MelmeLixMod.id("nidavellir");

    private static boolean here(Minecraft mc) {
        return mc.level != null && mc.level.dimension().location().equals(HERE_ID);
    }

    private static ForgeEntity forge() {
        var f = forge.get();
        // A removed forge counts as absent even while still referenced.
        return f != null && !f.isRemoved() ? f : null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!here(mc)) {
            // Leaving the realm drops the held forge at once; the baked meshes are freed only when
            // there is no level at all, so a round trip between dimensions reuses them.
            forge = new WeakReference<>(null);
            // Baked meshes belong to one level; release closes every buffer and clears bakedFor so
            // the next rings call bakes afresh.
            if (mc.level == null && rings != null) release();
            return;
        }
        // Looks for the forge only every 20th tick while none is held, since scanning every
        // rendered entity each tick is wasted work; the counter keeps rising between finds, so the
        // first look after entry may come sooner than 20 ticks.
        if (forge() == null && ++search % 20 == 0) {
            for (var e : mc.level.entitiesForRendering()) {
                if (e instanceof ForgeEntity f) {
                    forge = new WeakReference<>(f);
                    return;
                }
            }
        }
    }

    /** Where a ring points this frame: its turning rest angle, pulled
     *  toward zero as alignment rises. */
    public static float ringAngle(int i, float time, float align) {
        // On the low tier the ring stays at its resting angle; otherwise it turns and is wrapped
        // to -180 through 180 so the pull toward zero takes the short way.
        float rest = LowPerf.on() ? REST[i] : Mth.wrapDegrees(REST[i] + TURN[i] * time);
        // Alignment 1 brings every ring to 0 degrees; for example rest 140 at alignment 0.5 gives
        // 70.
        return rest * (1f - align);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!here(mc) || ShaderCompat.shadowPass()) return;
        var stage = event.getStage();
        boolean solid = stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS;
        boolean glow = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        if (!solid && !glow) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Wrapped so the float time keeps its precision.
        float time = mc.level.getGameTime() % 2_400_000L + partial;
        var f = forge();
        float align = f == null ? 0f : f.alignment(partial);
        // Low tier: alignment snaps between off and full, and the star
        // stops turning.
        boolean low = LowPerf.on();
        // At 0.8 or above the low tier shows the rings fully aligned; below that they stay at
        // rest, so there is no gradual closing.
        if (low) align = align >= 0.8f ? 1f : 0f;
        boolean firing = f != null && f.phase() == ForgeEntity.Phase.BEAM;

        Vec3 cam = event.getCamera().getPosition();
        Matrix4f mv = event.getModelViewMatrix();
        Matrix4f proj = event.getProjectionMatrix();
        // The star lives outside the world's fog: push the fog out of reach
        // while drawing it.
        Vec3 star = NidavellirRealm.STAR.subtract(cam);
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog start and end are saved first and restored in the finally block, so an exception in
        // any draw still leaves the world's fog as it was.
        RenderSystem.setShaderFogStart(1e6f);
        RenderSystem.setShaderFogEnd(2e6f);
        var stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // The model-view stack is cleared to identity because every draw below carries the event's
        // view matrix itself; without this it would be applied twice.
        stack.identity();
        RenderSystem.applyModelViewMatrix();
        try {
            if (solid) {
                core(mv, star, low ? 0f : time, firing, low);
                rings(mv, proj, star, time, align, firing);
                door(mv, proj, cam, f == null ? 0f : f.doorOpen(partial));
            } else if (low) {
                glowLow(mv, star, firing);
                if (firing) beamLow(mv, cam, f.ticks());
            } else {
                plasma(mv, star, time, firing);
                corona(mv, star, time, firing);
                if (firing) beam(mv, cam, time, f.ticks());
            }
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    /** The photosphere: opaque, tiled from star_surface. */
    private static void core(Matrix4f mv, Vec3 star, float time,
                             boolean firing, boolean low) {
        float r = 150f;
        float b = firing ? 1f : 0.9f; // brighter while the beam fires
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, SURFACE);
        Minecraft.getInstance().getTextureManager().getTexture(SURFACE).setFilter(true, false);
        var m = new Matrix4f(mv).translate((float) star.x, (float) star.y, (float) star.z)
            .rotateY(time * 0.00035f);
        if (low) {
            // fewer facets on the low tier
            sphere(m, r, 32, 16, 2f, 0f, b, b, b, 1f);
        } else {
            sphere(m, r, 64, 32, 2f, 0f, b, b, b, 1f);
        }
    }

    /** Low tier: a single glow billboard at the star's direction in place
     *  of the plasma shells, corona and flares. */
    private static void glowLow(Matrix4f mv, Vec3 star, boolean firing) {
        float r = 150f;
        Vector3f c = mv.transformPosition(new Vector3f((float) star.x, (float) star.y, (float) star.z));
        float dist = c.length();
        // Within 1.1 star radii the camera is inside or at the orb's surface, where a billboard
        // halo would fill the screen, so nothing is drawn.
        if (dist < r * 1.1f) return; // inside the orb
        // pull the halo in to just inside the far plane, same direction
        float depth = dist - r * 1.05f;
        float far = Minecraft.getInstance().gameRenderer.getDepthFar() * 0.8f;
        // Scale factor toward the camera along the same line; for example a star 2000 blocks away
        // with a far plane of 1000 gives depth 1842.5, far 800, k = 0.4, and multiplying sizes by
        // k keeps the apparent size unchanged.
        float k = Math.min(depth, far) / dist;
        Vector3f at = new Vector3f(c).mul(k);
        float size = r * 2.30f * (firing ? 1.18f : 1f) * k;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GLOW);
        Minecraft.getInstance().getTextureManager().getTexture(GLOW).setFilter(true, false);
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        billboard(b, at, size, size, 0f, 0.6f, 0.8f, 1f, firing ? 0.75f : 0.55f);
        MeshDraw.draw(b);
    }

    /** Shells above the core, additively mapped from star_plasma and
     *  turning slowly. */
    private static void plasma(Matrix4f mv, Vec3 star, float time, boolean firing) {
        float r = 150f;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, PLASMA);
        Minecraft.getInstance().getTextureManager().getTexture(PLASMA).setFilter(true, false);
        float a = firing ? 0.95f : 0.7f;
        var m = new Matrix4f(mv).translate((float) star.x, (float) star.y, (float) star.z);
        // Two shells, turning and drifting against each other: a boiling
        // surface, not one frosted one.
        sphere(new Matrix4f(m).rotateY(-time * 0.00110f), r * 1.012f, 64, 32, 2f,
            time * 0.00025f, 0.8f, 0.9f, 1f, a);
        sphere(new Matrix4f(m).rotateY(time * 0.00070f).rotateX(0.6f), r * 1.030f, 64, 32,
            3f, -time * 0.00040f, 0.75f, 0.6f, 1f, a * 0.55f);
    }

    /** Halo and flare billboards around the star's projected center. */
    private static void corona(Matrix4f mv, Vec3 star, float time, boolean firing) {
        float r = 150f;
        Vector3f c = mv.transformPosition(
            new Vector3f((float) star.x, (float) star.y, (float) star.z));
        float dist = c.length();
        if (dist < r * 1.1f) return;
        // Pull the glow to just inside the far plane, same direction, so it
        // is not clipped away.
        float depth = dist - r * 1.05f;
        float far = Minecraft.getInstance().gameRenderer.getDepthFar() * 0.8f;
        float k = Math.min(depth, far) / dist;
        Vector3f at = new Vector3f(c).mul(k);
        float pulse = 1f + 0.040f * Mth.sin(time * 0.05f)
            + (firing ? 0.18f + 0.05f * Mth.sin(time * 0.9f) : 0f);

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GLOW);
        Minecraft.getInstance().getTextureManager().getTexture(GLOW).setFilter(true, false);
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        // inner halo hugging the core, a wide soft wash, and a bright center
        // (k-scaled so the light keeps its apparent size)
        billboard(b, at, r * 2.30f * pulse * k, r * 2.30f * pulse * k, time * 0.0004f,
            0.55f, 0.75f, 1f, 0.55f);
        billboard(b, at, r * 4.20f * pulse * k, r * 4.20f * pulse * k, -time * 0.0003f,
            0.50f, 0.55f, 1f, 0.28f);
        billboard(b, at, r * 1.45f * pulse * k, r * 1.45f * pulse * k, 0f,
            0.95f, 0.97f, 1f, firing ? 0.60f : 0.35f);
        MeshDraw.draw(b);

        // The flare: what the eye reads as a star — arms, not a blob.
        RenderSystem.setShaderTexture(0, FLARE);
        Minecraft.getInstance().getTextureManager().getTexture(FLARE).setFilter(true, false);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        float fl = firing ? 1f : 0.6f;
        billboard(b, at, r * 9.00f * k, r * 0.32f * k, 0f, 0.7f, 0.85f, 1f, 0.60f * fl);
        billboard(b, at, r * 5.00f * k, r * 0.12f * k, 0f, 1f, 1f, 1f, 0.70f * fl);
        billboard(b, at, r * 3.20f * k, r * 0.20f * k, 0.35f + time * 0.0002f,
            0.85f, 0.60f, 1f, 0.25f * fl);
        MeshDraw.draw(b);
    }

    /** A camera-facing quad, rolled. */
    private static void billboard(BufferBuilder b, Vector3f at, float w, float h,
                                  float roll, float r, float g, float bl, float a) {
        Vector3f n = new Vector3f(at).normalize();
        // Picks a different reference axis when the view direction is almost vertical, since a
        // cross product with a nearly parallel up vector would collapse to zero length.
        Vector3f upRef = Math.abs(n.y) > 0.99f
            ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Vector3f right = new Vector3f(upRef).cross(n).normalize();
        Vector3f up = new Vector3f(n).cross(right).normalize();
        float cr = Mth.cos(roll), sr = Mth.sin(roll);
        // Each corner is x sign, y sign, u, v; w and h are half-extents, so the quad spans 2w by
        // 2h.
        float[][] corner = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
        for (float[] q : corner) {
            float x = q[0] * w, y = q[1] * h;
            // Rolls the corner offset in the billboard plane by the roll angle before placing it
            // along right and up.
            float px = x * cr - y * sr, py = x * sr + y * cr;
            b.addVertex(at.x + right.x * px + up.x * py,
                    at.y + right.y * px + up.y * py,
                    at.z + right.z * px + up.z * py)
                .setUv(q[2], q[3]).setColor(r, g, bl, a);
        }
    }

    /** UV sphere, pole at y+. `uRepeat`/`vOffset` scale and scroll the map. */
    private static void sphere(Matrix4f m, float r, int slices, int stacks,
                               float uRepeat, float vOffset, float red, float green,
                               float blue, float alpha) {
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < stacks; i++) {
            float t0 = (float) Math.PI * i / stacks, t1 = (float) Math.PI * (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                float p0 = (float) (Math.PI * 2) * j / slices;
                float p1 = (float) (Math.PI * 2) * (j + 1) / slices;
                // uRepeat tiles the texture around the equator; with 2, the map repeats twice per
                // turn. vOffset scrolls it pole to pole over time.
                float u0 = uRepeat * j / slices, u1 = uRepeat * (j + 1) / slices;
                float v0 = vOffset + (float) i / stacks, v1 = vOffset + (float) (i + 1) / stacks;
                point(b, m, r, t0, p0, u0, v0, red, green, blue, alpha);
                point(b, m, r, t0, p1, u1, v0, red, green, blue, alpha);
                point(b, m, r, t1, p1, u1, v1, red, green, blue, alpha);
                point(b, m, r, t1, p0, u0, v1, red, green, blue, alpha);
            }
        }
        MeshDraw.draw(b);
    }

    private static void point(BufferBuilder b, Matrix4f m, float r, float theta,
                              float phi, float u, float v, float red, float green,
                              float blue, float alpha) {
        float s = Mth.sin(theta);
        // POSITION_TEX_COLOR carries uv then color — the order is the format's.
        b.addVertex(m, r * s * Mth.cos(phi), r * Mth.cos(theta), r * s * Mth.sin(phi))
            .setUv(u, v).setColor(red, green, blue, alpha);
    }

    // --- Baking: each ring is a mesh reused at 36 yaw instances.

    private static void bake(ClientLevel level) {
        release();
        int n = NidavellirRings.RADIUS.length;
        rings = new BakedBlocks[n][2];
        for (int i = 0; i < n; i++) {
            rings[i][0] = BakedBlocks.bake(states(NidavellirRings.segment(i, false)));
            rings[i][1] = BakedBlocks.bake(states(NidavellirRings.segment(i, true)));
        }
        leaf = BakedBlocks.bake(states(NidavellirRings.leaf()));
        doorLeft = BakedBlocks.bake(doorHalf(false));
        doorRight = BakedBlocks.bake(doorHalf(true));
        bakedFor = level;
    }

    private static void release() {
        if (rings != null)
            for (var r : rings)
                for (var b : r) if (b != null) b.close();
        for (var b : new BakedBlocks[]{leaf, doorLeft, doorRight})
            if (b != null) b.close();
        rings = null;
        leaf = doorLeft = doorRight = null;
        bakedFor = null;
    }

    private static Map<BlockPos, BlockState> states(Map<Long, NidavellirRings.Block> blocks) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (var b : blocks.values())
            out.put(new BlockPos(b.x(), b.y(), b.z()), NidavellirRealm.state(b.spec()));
        return out;
    }

    /** The rings: 36 segment instances each, plus eight spinning leaves that
     *  slide apart once alignment passes 0.6 and are dropped when fully open. */
    private static void rings(Matrix4f mv, Matrix4f proj, Vec3 star, float time, float align,
                              boolean firing) {
        Minecraft mc = Minecraft.getInstance();
        // Rebakes when the level object changes, because bakedFor is compared by identity and the
        // meshes were built for that level's block states.
        if (rings == null || bakedFor != mc.level) bake(mc.level);
        var frustum = new FrustumIntersection(proj);
        List<BakedBlocks.Instance> list = new ArrayList<>();
        int segs = 36;
        float step = 360f / segs;
        // Maps alignment 0.6 to 1.0 onto opening 0 to 1; for example alignment 0.8 gives 0.5, so
        // the leaves slide halfway.
        float open = Mth.clamp((align - 0.6f) / 0.4f, 0f, 1f);
        for (int i = 0; i < rings.length; i++) {
            float phi = ringAngle(i, time, align);
            float rad = (float) NidavellirRings.RADIUS[i];
            Matrix4f frame = ringFrame(mv, star, i, time, align);
            for (int k = 0; k < segs; k++) {
                // the first segment uses its own mesh
                BakedBlocks mesh = rings[i][k == 0 ? 1 : 0];
                // Degrees are converted to radians by 0.017453292 (pi over 180); each segment is
                // 10 degrees further round, then pushed out to the ring's radius.
                var m = new Matrix4f(frame).rotateY(-(phi + k * step) * Mth.DEG_TO_RAD)
                    .translate(rad, 0f, 0f);
                if (mesh.visible(m, 1f, frustum))
                    list.add(new BakedBlocks.Instance(mesh, m, false));
            }
            // At 0.98 or more the leaves are fully apart and are skipped entirely.
            if (open < 0.98f) {
                float spin = LowPerf.on() ? i * 40f
                    : time * (firing ? 6f : 0.6f) * (i % 2 == 0 ? 1 : -1) + i * 40f;
                float half = 0.49741882f;
                for (int l = 0; l < 8; l++) {
                    // Leaves slide up to 7.7 blocks outward along a direction set by the fixed
                    // angle half, in radians, in the leaf's rolled frame.
                    float slide = open * 7.7f;
                    var m = new Matrix4f(frame).rotateY(-phi * Mth.DEG_TO_RAD).translate(rad, 0f, 0f)
                        .rotateX((spin + l * 360f / 8f) * Mth.DEG_TO_RAD)
                        .translate(l % 2 == 0 ? -1f : 0f, Mth.sin(half) * slide, Mth.cos(half) * slide);
                    if (leaf.visible(m, 1f, frustum))
                        list.add(new BakedBlocks.Instance(leaf, m, false));
                }
            }
        }
        BakedBlocks.drawAll(list, proj, false);
    }

    /** A ring's plane: centered on the star, yawed (less as alignment rises)
     *  and tilted. */
    private static Matrix4f ringFrame(Matrix4f mv, Vec3 star, int i, float time, float align) {
        // The tilt precesses with time except on the low tier; only the yaw closes with alignment,
        // the tilt never does.
        float tilt = LowPerf.on() ? TILT[i] : TILT[i] + PRECESS[i] * time;
        return new Matrix4f(mv).translate((float) star.x, (float) star.y, (float) star.z)
            .rotateY(YAW[i] * (1f - align) * Mth.DEG_TO_RAD)
            .rotateX(Mth.wrapDegrees(tilt) * Mth.DEG_TO_RAD);
    }

    /** The door, rendered as two folds that part around the beam. */
    private static final int DOOR_X = (int) Math.floor(NidavellirRealm.STAR.x - 0.5 + 300);
    private static final int DOOR_H = 13, DOOR_W = 8;

    private static Map<BlockPos, BlockState> doorHalf(boolean right) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (int y = 0; y < DOOR_H; y++) {
            for (int z = 0; z < DOOR_W; z++) {
                // e counts from the fold's outer edge: 0 is the outer edge and DOOR_W - 1 the
                // seam, mirrored between the two folds.
                int e = right ? z : DOOR_W - 1 - z;
                String spec;
                if (e == 0) // the outer edge
                    spec = (y == 6 || y == 0 || y == DOOR_H - 1)
                        ? "gold_block" : "waxed_cut_copper";
                else if (y == DOOR_H - 1 || y == 0)
                    spec = e % 3 == 1 ? "gilded_blackstone" : "polished_blackstone_bricks";
                else if (e == DOOR_W - 1) // rope at the seam
                    spec = y % 4 == 2 ? "gilded_blackstone" : "polished_blackstone_bricks";
                else if (y == 6) // the band across the middle
                    spec = e == 4 ? "gold_block" : "waxed_cut_copper";
                else if (e == 1 || e == DOOR_W - 2 || (y == 1 || y == 5 || y == 7
                        || y == DOOR_H - 2))
                    spec = "polished_blackstone";
                else if ((y == 3 || y == 9) && (e == 3 || e == 4))
                    spec = "chiseled_polished_blackstone";
                else
                    spec = "netherite_block";
                out.put(new BlockPos(0, y, z), NidavellirRealm.state(spec));
            }
        }
        return out;
    }

    /** Draw the two folds, sliding apart along Z as the door opens. */
    private static void door(Matrix4f mv, Matrix4f proj, Vec3 cam, float open) {
        if (doorLeft == null || doorRight == null) return;
        float zc = (float) NidavellirRealm.STAR.z;
        float half = DOOR_W - 0.5f;
        float slide = half * open;
        float y = 159f;
        var list = new ArrayList<BakedBlocks.Instance>();
        for (boolean right : new boolean[]{false, true}) {
            // Both folds start meeting at the star's z; fully open, each has moved its own width
            // minus half a block outward.
            float z0 = right ? zc + slide : zc - half - slide;
            var m = new Matrix4f(mv)
                .translate((float) (DOOR_X + 0.02 - cam.x),
                    (float) (y - cam.y), (float) (z0 - cam.z))
                .scale(0.96f, 1f, (DOOR_W - 0.5f) / DOOR_W);
            list.add(new BakedBlocks.Instance(right ? doorRight : doorLeft, m, false));
        }
        BakedBlocks.drawAll(list, proj, false);
    }

    /** The forge's beam, lit only while it fires, growing from the star to
     *  its target over the first half-second. */
    private static final double BEAM_END_X =
        NidavellirRealm.MOLD.x + 1.25;
    private static final Vec3 IMPACT = NidavellirRealm.MOLD.add(0, 0.45, 0);

    /** Past FOCUS_X0 the beam's core bends down toward the impact point
     *  and narrows. */
    private static final double FOCUS_X0 = NidavellirRealm.TARGET.x + 1;
    private static final int FOCUS_STEPS = 16;

    private static double coreY(double x) {
        if (x <= FOCUS_X0) return 164.5;
        double p = Mth.clamp((x - FOCUS_X0) / (IMPACT.x - FOCUS_X0), 0, 1);
        // Smoothstep of p eases the bend in and out, so the core leaves the straight line and
        // meets the impact point without a kink.
        return Mth.lerp(p * p * (3 - 2 * p), 164.5, IMPACT.y);
    }

    private static float coreWidth(double x) {
        double p = Mth.clamp((x - FOCUS_X0) / (IMPACT.x - FOCUS_X0), 0, 1);
        // Width falls linearly from full at FOCUS_X0 to 55% at the impact point, and stays at full
        // before it since p clamps to 0.
        return (float) (1 - 0.45 * p); // 55% wide at the impact
    }

    /** One cross-strip core along the focusing path, band by band. */
    private static void beamCore(BufferBuilder b, Matrix4f m, double x0, double xEnd,
                                 float w, float[] c) {
        double z = NidavellirRealm.STAR.z;
        // The core never runs past the impact point even if the beam reaches further; a beam still
        // too short to pass x0 draws nothing.
        double stop = Math.min(xEnd, IMPACT.x);
        if (stop <= x0) return;
        var xs = new ArrayList<Double>();
        xs.add(x0);
        // Breaks are inserted at FOCUS_X0 and at 16 even steps of the bend, keeping only those
        // strictly inside the drawn span, so xs stays in ascending order.
        if (FOCUS_X0 > x0 && FOCUS_X0 < stop) xs.add(FOCUS_X0);
        // split the focusing path into even steps so the bend is smooth
        for (int i = 1; i <= FOCUS_STEPS; i++) {
            double x = FOCUS_X0 + (IMPACT.x - FOCUS_X0) * i / FOCUS_STEPS;
            if (x > x0 && x < stop) xs.add(x);
        }
        xs.add(stop);
        for (int i = 1; i < xs.size(); i++) {
            double xa = xs.get(i - 1), xb = xs.get(i);
            double ya = coreY(xa), yb = coreY(xb);
            float wa = w * coreWidth(xa), wb = w * coreWidth(xb);
            // Two crossed quads, one vertical and one horizontal, so the core shows width from any
            // side.
            vertex(b, m, (float) xa, ya - wa, z, c);
            vertex(b, m, (float) xb, yb - wb, z, c);
            vertex(b, m, (float) xb, yb + wb, z, c);
            vertex(b, m, (float) xa, ya + wa, z, c);
            vertex(b, m, (float) xa, ya, z - wa, c);
            vertex(b, m, (float) xb, yb, z - wb, c);
            vertex(b, m, (float) xb, yb, z + wb, c);
            vertex(b, m, (float) xa, ya, z + wa, c);
        }
    }

    /** Impact: a blast of light at the impact point, billboarded so no face
     *  of it ever turns away. `hit` eases it in. */
    private static void impact(BufferBuilder b, Matrix4f mv, Vec3 cam, float time,
                               float pulse, float hit) {
        Vector3f at = impactAt(mv, cam);
        float s = pulse * hit;
        billboard(b, at, 4.6f * s, 4.6f * s, time * 0.012f, 0.7f, 0.82f, 1f, 0.85f);
        billboard(b, at, 2.1f * s, 2.1f * s, -time * 0.02f, 1f, 1f, 1f, 1f);
        billboard(b, at, 6.5f * s, 0.45f * s, 0f, 0.8f, 0.9f, 1f, 0.60f);
    }

    /** The impact point in view space, pulled a block toward the camera. */
    private static Vector3f impactAt(Matrix4f mv, Vec3 cam) {
        Vec3 rel = IMPACT.subtract(cam);
        double d = rel.length();
        // Pulled one block toward the camera so the blast is not buried in the mold's faces;
        // within two blocks it is left in place.
        if (d > 2) rel = rel.scale((d - 1) / d);
        return mv.transformPosition(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));
    }

    private static void beam(Matrix4f mv, Vec3 cam, float time, int ticks) {
        double y = 164.5, z = NidavellirRealm.STAR.z;
        // The beam starts two blocks inside the star's 150-block radius so no gap shows at its
        // surface.
        double x0 = NidavellirRealm.STAR.x + 150 - 2;
        double x1 = BEAM_END_X;
        // Reach goes 0 to 1 over the first 10 ticks; for example at tick 5 the beam covers half
        // the way.
        float reach = Math.min(1, ticks / 10f); // the beam grows over half a second
        double xEnd = x0 + (x1 - x0) * reach;
        float pulse = 1 + 0.08f * Mth.sin(time * 1.3f);

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        // Three nested shells; each band reads its hue from a phase moving
        // along the beam plus a sideways term, so the palette flows down it.
        int sides = 18;
        int segments = 96;
        float big = 5f;
        float[][] shells = {
            {big, 0.26f}, {big * 0.78f, 0.36f}, {big * 0.50f, 0.50f},
        };
        // Geometry is emitted in world coordinates: move it into camera
        // space through the matrix.
        Matrix4f m = new Matrix4f(mv).translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        for (float[] shell : shells) {
            float r = shell[0] * pulse;
            for (int seg = 0; seg < segments; seg++) {
                float a0 = (float) (x0 + (xEnd - x0) * seg / segments);
                float a1 = (float) (x0 + (xEnd - x0) * (seg + 1) / segments);
                for (int side = 0; side < sides; side++) {
                    float t0 = (float) (Math.PI * 2) * side / sides;
                    float t1 = (float) (Math.PI * 2) * (side + 1) / sides;
                    float[] c0 = cosmic(time, seg, side, shell[1]);
                    float[] c1 = cosmic(time, seg + 1, side, shell[1]);
                    vertex(b, m, a0, y + Mth.sin(t0) * r, z + Mth.cos(t0) * r, c0);
                    vertex(b, m, a1, y + Mth.sin(t0) * r, z + Mth.cos(t0) * r, c1);
                    vertex(b, m, a1, y + Mth.sin(t1) * r, z + Mth.cos(t1) * r, c1);
                    vertex(b, m, a0, y + Mth.sin(t1) * r, z + Mth.cos(t1) * r, c0);
                }
            }
            // the column's end: a cap
            float[] mid = cosmic(time, segments, 0, shell[1] * 0.8f);
            for (int side = 0; side < sides; side++) {
                float t0 = (float) (Math.PI * 2) * side / sides;
                float t1 = (float) (Math.PI * 2) * (side + 1) / sides;
                float[] c0 = cosmic(time, segments, side, shell[1]);
                float[] c1 = cosmic(time, segments, side + 1, shell[1]);
                // Each cap quad repeats the center vertex to make a triangle out of a four-vertex
                // quad.
                vertex(b, m, (float) xEnd, y, z, mid);
                vertex(b, m, (float) xEnd, y + Mth.sin(t0) * r, z + Mth.cos(t0) * r, c0);
                vertex(b, m, (float) xEnd, y + Mth.sin(t1) * r, z + Mth.cos(t1) * r, c1);
                vertex(b, m, (float) xEnd, y, z, mid);
            }
        }
        // Two cores along the beam, narrowing on the focusing path.
        float[] hot = {0.85f, 0.92f, 1f, 0.60f};
        float[] white = {1f, 1f, 1f, 0.95f};
        beamCore(b, m, x0, xEnd, 1.4f * pulse, hot);
        beamCore(b, m, x0, xEnd, 0.6f * pulse, white); // center: pure white
        MeshDraw.draw(b);

        // A glow at the beam's origin.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GLOW);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR);
        Vector3f foot = mv.transformPosition(
            new Vector3f((float) (x0 - cam.x), (float) (y - cam.y), (float) (z - cam.z)));
        float s = 22f * pulse * reach;
        billboard(b, foot, s, s, time * 0.01f, 0.8f, 0.9f, 1f, 0.9f);
        billboard(b, foot, s * 0.45f, s * 0.45f, 0f, 1f, 1f, 1f, 1f);
        // The hit: a blast at the impact point once the beam arrives.
        float hit = Mth.clamp((ticks - 9) / 4f, 0, 1);
        if (hit > 0) impact(b, mv, cam, time, pulse, hit);
        MeshDraw.draw(b);
    }

    /** Low tier: one plain eight-sided column of fixed radius with a single
     *  white core and a small glow where it lands. */
    private static void beamLow(Matrix4f mv, Vec3 cam, int ticks) {
        double y = 164.5, z = NidavellirRealm.STAR.z;
        double x0 = NidavellirRealm.STAR.x + 150 - 2;
        double x1 = BEAM_END_X;
        float reach = Math.min(1, ticks / 10f);
        double xEnd = x0 + (x1 - x0) * reach;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = new Matrix4f(mv).translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        float r = 4f; // one fixed radius, no pulse
        float[] wall = {0.45f, 0.5f, 1f, 0.4f}; // one flat color
        int sides = 8;
        for (int side = 0; side < sides; side++) {
            float t0 = (float) (Math.PI * 2) * side / sides;
            float t1 = (float) (Math.PI * 2) * (side + 1) / sides;
            vertex(b, m, (float) x0, y + Mth.sin(t0) * r, z + Mth.cos(t0) * r, wall);
            vertex(b, m, (float) xEnd, y + Mth.sin(t0) * r, z + Mth.cos(t0) * r, wall);
            vertex(b, m, (float) xEnd, y + Mth.sin(t1) * r, z + Mth.cos(t1) * r, wall);
            vertex(b, m, (float) x0, y + Mth.sin(t1) * r, z + Mth.cos(t1) * r, wall);
            // The end cap is drawn as degenerate quads, repeating the center point, in the same
            // pass as the walls.
            vertex(b, m, (float) xEnd, y, z, wall);
            vertex(b, m, (float) xEnd, y + Mth.sin(t0) * r, z + Mth.cos(t0) * r, wall);
            vertex(b, m, (float) xEnd, y + Mth.sin(t1) * r, z + Mth.cos(t1) * r, wall);
            vertex(b, m, (float) xEnd, y, z, wall);
        }
        // a single white core
        beamCore(b, m, x0, xEnd, 0.8f, new float[]{1f, 1f, 1f, 0.95f});
        MeshDraw.draw(b);
        // a small glow where it lands
        float hit = Mth.clamp((ticks - 9) / 4f, 0, 1);
        if (hit > 0) {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, GLOW);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
            billboard(b, impactAt(mv, cam), 3.6f * hit, 3.6f * hit, 0f, 0.85f, 0.92f, 1f, 0.9f);
            MeshDraw.draw(b);
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float x, double y, double z,
                               float[] c) {
        b.addVertex(m, x, (float) y, (float) z).setColor(c[0], c[1], c[2], c[3]);
    }

    /** Cosmic colors, looked up in world terms: hue runs along the beam
     *  and drifts around it, saturated, brightness streaked. */
    private static float[] cosmic(float time, int seg, int side, float alpha) {
        float flow = seg * 0.35f - time * 0.6f + side * 0.9f;
        float hue = 0.55f + 0.20f * Mth.sin(flow * 0.5f)
            + 0.08f * Mth.sin(side * 1.7f + time * 0.05f);
        // Hue is wrapped into 0 to 1 by two modulo steps, since the sines can push it below zero
        // where Java's remainder stays negative.
        int rgb = Mth.hsvToRgb(((hue % 1) + 1) % 1, 0.65f, 1f);
        float streak = 0.75f + 0.25f * Mth.sin(flow * 2.3f);
        return new float[]{
            ((rgb >> 16) & 0xFF) / 255f * streak,
            ((rgb >> 8) & 0xFF) / 255f * streak,
            (rgb & 0xFF) / 255f * streak,
            alpha,
        };
    }

}
