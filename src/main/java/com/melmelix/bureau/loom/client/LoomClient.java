package com.melmelix.bureau.loom.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.loom.LoomFx;
import com.melmelix.bureau.loom.LoomGeometry;
import com.melmelix.bureau.loom.LoomLod;
import com.melmelix.bureau.loom.LoomSpace;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Client render controller for the Temporal Loom. The filament mesh is built by
 * {@link LoomGeometry} into eight groups which pulse off-phase, so the filament light never
 * reads as one breathing mass. The geometry is static and uploaded once into
 * {@link VertexBuffer}s; only the per-group shader colour animates.
 *
 * <p>All of the Loom's colour lives on the vertices. The solid LOD mesh draws after
 * entities, the additive emissive pass at the shared late glow stage ({@link LateGlow}),
 * both re-fogged to a far horizon so the lights read from across the zone. The mesh is
 * built on a background thread, uploaded on the client thread, and drawn only inside the
 * Bureau dimension.
 *
 * <p>The warning HUD lives in {@link LoomWarningHud}.
 *
 * <p>This class owns the geometry and the frame plumbing (build/upload/draw); the animated
 * light effects (living threads, motes, nebula puffs, stars, body lights) live in
 * {@link LoomFx}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LoomClient {

    private LoomClient() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/loom_glow.png");
    static final ResourceLocation WISP = MelmeLixMod.id("textures/misc/loom_wisp.png");

    public static final double REACH = 2600.0;

    static final long SEED = 108L;
    static final int THREADS = 400;
    static final int THREADS_LOW = 150;
    static final int LIVE = 32;   // living threads animated per frame
    static final int LIVE_LOW = 8;
    static final int MOTES = 240;
    static final int MOTES_LOW = 80;
    static final int PUFFS = 40;
    static final int PUFFS_LOW = 18;
    static final int STARS = 900;
    static final int STARS_LOW = 350;

    private static VertexBuffer[] groups;
    private static VertexBuffer lod;
    private static boolean uploadedLow;
    private static CompletableFuture<Built> pending;

    private record Built(MeshData[] groups, ByteBufferBuilder[] groupBufs,
                         MeshData lod, ByteBufferBuilder lodBuf, boolean low,
                         List<LoomGeometry.Filament> live, float[][] motes,
                         float[][] puffs, float[][] stars) {

        /** Frees the built meshes and their byte buffers without uploading them. */
        void discard() {
            for (int i = 0; i < groups.length; i++) {
                if (groups[i] != null) {
                    groups[i].close();
                }
                groupBufs[i].close();
            }
            if (lod != null) {
                lod.close();
            }
            lodBuf.close();
        }
    }

    /** The filaments currently drawn as living threads — refreshed with the built mesh. */
    private static List<LoomGeometry.Filament> live = List.of();
    private static float[][] motes = new float[0][];
    private static float[][] puffs = new float[0][];
    private static float[][] stars = new float[0][];

    private static boolean wantRebuild;
    private static boolean loggedFail;

    public static final float FAR = 5200.0F;

    static {
        LowPerf.onChange(() -> wantRebuild = true);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            float[] cam = camera(event);
            if (cam == null) {
                Minecraft mc = Minecraft.getInstance();
                // A null camera while still in the Bureau (out of reach, or a shadow pass) keeps
                // the buffers loaded. They are freed only once the player is in another level.
                if ((groups != null || lod != null)
                        && mc.level != null && !Bureau.isLevel(mc.level)) {
                    release();
                }
                return;
            }
            // The glow stage is requested on every in-reach frame, before any build has finished,
            // so the later glow stage event still arrives.
            LateGlow.request();
            ensureBuilt();
            if (lod != null) {
                drawSolid(event, cam);
            }
            return;
        }

        // the additive glow pass runs at the shared late glow stage
        if (event.getStage() != LateGlow.stage()) {
            return;
        }
        float[] cam = camera(event);
        if (cam == null || groups == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Batched draws are flushed before the glow state changes, so they are not drawn with the
        // additive blend and fog set below.
        mc.renderBuffers().bufferSource().endBatch(); // flush pending batched draws first
        boolean bound = LateGlow.begin();
        try {
            drawGlow(event, cam);
        } catch (RuntimeException | LinkageError ex) {
            LateGlow.drawFailed("the Temporal Loom", ex);
        } finally {
            LateGlow.end(bound);
        }
    }

    /**
     * The camera position relative to the Loom's origin, or null outside the Bureau, during a
     * shader shadow pass, or when the camera is beyond REACH on any axis.
     */
    static float[] camera(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Bureau.isLevel(mc.level) || ShaderCompat.shadowPass()) {
            return null;
        }
        Vec3 c = event.getCamera().getPosition();
        double dx = c.x - 0.0;
        double dy = c.y - 76.0;
        // The Loom's origin is (0, 76, -82620). Offsets are taken in double and narrowed to float
        // only after the REACH check, so each value stays within ±2600 and keeps float precision.
        double dz = c.z - -82620.0;
        if (Math.abs(dx) > REACH || Math.abs(dz) > REACH || Math.abs(dy) > REACH) {
            return null;
        }
        return new float[]{(float) dx, (float) dy, (float) dz};
    }

    /**
     * Whether the camera is within REACH of the Loom horizontally — only the x/z extent is
     * checked.
     */
    static boolean near() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Bureau.isLevel(mc.level)) {
            return false;
        }
        Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
        return Math.abs(c.x - 0.0) <= REACH
                && Math.abs(c.z - -82620.0) <= REACH;
    }

    /**
     * The far plane to use: widened to at least FAR near the Loom, never shrunk.
     */
    public static float farPlane(float vanilla) {
        return near() ? Math.max(vanilla, FAR) : vanilla;
    }

    static double seconds(Minecraft mc) {
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        return (mc.level.getGameTime() + partial) / 20.0;
    }

    /** The blink-flash strength for this frame. */
    static float flare(Minecraft mc) {
        return LoomFx.flare(mc.level.getGameTime(),
                mc.getTimer().getGameTimeDeltaPartialTick(false));
    }

    // ---------- build ----------

    private static void ensureBuilt() {
        boolean low = LowPerf.on();
        // Only one build runs at a time. Its result is uploaded on the client thread on the first
        // frame after it completes.
        if (pending != null) {
            if (!pending.isDone()) {
                return;
            }
            Built b = pending.getNow(null);
            pending = null;
            // A null result means the build failed and was already logged. The old buffers stay in
            // use and no retry starts until another rebuild is wanted.
            if (b != null) {
                upload(b);
            }
            return;
        }
        // A rebuild is needed with no mesh, after a LowPerf change, or when the uploaded mesh was
        // built for the other LowPerf mode.
        if (groups != null && !wantRebuild && uploadedLow == low) {
            return;
        }
        // The flag is cleared before the build starts, so a toggle that lands during the build
        // queues another one.
        wantRebuild = false;
        pending = CompletableFuture
                .supplyAsync(() -> build(low), Util.backgroundExecutor())
                .exceptionally(t -> {
                    // Build and upload failures share this flag, so only the first failure is
                    // logged.
                    if (!loggedFail) {
                        loggedFail = true;
                        LOGGER.warn("Infinity Bound: the Temporal Loom's mesh couldn't be built", t);
                    }
                    return null;
                });
    }

    private static Built build(boolean low) {
        int n = 8;
        ByteBufferBuilder[] bufs = new ByteBufferBuilder[n];
        BufferBuilder[] builders = new BufferBuilder[n];
        for (int i = 0; i < n; i++) {
            // Start capacities for each of the eight group buffers: 256 KiB in low mode, 1 MiB
            // otherwise.
            bufs[i] = new ByteBufferBuilder(low ? 256 * 1024 : 1024 * 1024);
            builders[i] = new BufferBuilder(bufs[i], VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
        }

        // A fixed seed gives the same filaments every time, so rebuilding after a mode change only
        // changes the count.
        List<LoomGeometry.Filament> fs = LoomGeometry.filaments(SEED, low ? THREADS_LOW : THREADS);
        LoomGeometry.emit(fs, 1.0f, low ? 1.6f : 1.0f, low,
                (g, a, b, c, d, r, gg, bl, al) -> {
                    // The group index chooses one of the eight builders, so emit must pass g in
                    // 0..7.
                    BufferBuilder bb = builders[g];
                    int col = colour(r, gg, bl, al);
                    bb.addVertex(a[0], a[1], a[2]).setColor(col);
                    bb.addVertex(b[0], b[1], b[2]).setColor(col);
                    bb.addVertex(c[0], c[1], c[2]).setColor(col);
                    bb.addVertex(d[0], d[1], d[2]).setColor(col);
                });

        MeshData[] meshes = new MeshData[n];
        for (int i = 0; i < n; i++) {
            meshes[i] = builders[i].build();
        }

        ByteBufferBuilder lodBuf = new ByteBufferBuilder(2 * 1024 * 1024);
        BufferBuilder lb = new BufferBuilder(lodBuf, VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // LOD quads are fully opaque, so alpha is fixed at 1.
        LoomLod.build((x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, r, g, b) -> {
            int col = colour(r, g, b, 1.0f);
            // baked relative to the Loom's origin; the camera offset is applied per frame
            lb.addVertex(x0 - 0.0f, y0 - 76.0f, z0 - -82620.0f).setColor(col);
            lb.addVertex(x1 - 0.0f, y1 - 76.0f, z1 - -82620.0f).setColor(col);
            lb.addVertex(x2 - 0.0f, y2 - 76.0f, z2 - -82620.0f).setColor(col);
            lb.addVertex(x3 - 0.0f, y3 - 76.0f, z3 - -82620.0f).setColor(col);
        });
        MeshData lodMesh = lb.build();

        // The living threads are the first LIVE filaments. The list is copied so it does not
        // depend on fs.
        List<LoomGeometry.Filament> liveOnes = new ArrayList<>(
                fs.subList(0, Math.min(fs.size(), low ? LIVE_LOW : LIVE)));
        return new Built(meshes, bufs, lodMesh, lodBuf, low,
                liveOnes,
                LoomGeometry.sparkles(SEED, low ? MOTES_LOW : MOTES),
                LoomGeometry.nebula(SEED, low ? PUFFS_LOW : PUFFS),
                LoomGeometry.stars(SEED, low ? STARS_LOW : STARS));
    }

    /**
     * Each channel is clamped to 0..1 and truncated to 0..255, then packed as ARGB. For example,
     * (1, 0.5, 0, 1) gives 0xFFFF7F00, because 0.5 × 255 = 127.5 truncates to 0x7F.
     */
    static int colour(float r, float g, float b, float a) {
        int ir = (int) (Mth.clamp(r, 0f, 1f) * 255f);
        int ig = (int) (Mth.clamp(g, 0f, 1f) * 255f);
        int ib = (int) (Mth.clamp(b, 0f, 1f) * 255f);
        int ia = (int) (Mth.clamp(a, 0f, 1f) * 255f);
        return (ia << 24) | (ir << 16) | (ig << 8) | ib;
    }

    private static void upload(Built b) {
        Minecraft mc = Minecraft.getInstance();
        // If the player has left the Bureau while the build ran, the mesh is freed without
        // touching the GPU.
        if (mc.level == null || !Bureau.isLevel(mc.level)) {
            b.discard();
            return;
        }
        // Old buffers are freed first, so a rebuild never leaks the previous mesh.
        release();
        try {
            groups = new VertexBuffer[b.groups().length];
            for (int i = 0; i < groups.length; i++) {
                if (b.groups()[i] != null) {
                    groups[i] = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    groups[i].bind();
                    groups[i].upload(b.groups()[i]); // closes this group's MeshData
                }
                // Each byte buffer is closed whether or not its group had a mesh.
                b.groupBufs()[i].close();
            }
            if (b.lod() != null) {
                lod = new VertexBuffer(VertexBuffer.Usage.STATIC);
                lod.bind();
                lod.upload(b.lod()); // closes the MeshData
            }
            b.lodBuf().close();
            VertexBuffer.unbind();
            // The mode and effect data are swapped in only after every upload succeeds.
            uploadedLow = b.low();
            live = b.live();
            motes = b.motes();
            puffs = b.puffs();
            stars = b.stars();
        } catch (RuntimeException | LinkageError ex) {
            // A partial upload is freed, leaving no mesh. Because groups is then null, the next
            // frame starts a new build.
            VertexBuffer.unbind();
            release();
            if (!loggedFail) {
                loggedFail = true;
                LOGGER.warn("Infinity Bound: the Temporal Loom's mesh couldn't be uploaded", ex);
            }
        }
    }

    static void release() {
        if (groups != null) {
            for (VertexBuffer g : groups) {
                if (g != null) {
                    g.close();
                }
            }
            groups = null;
        }
        if (lod != null) {
            lod.close();
            lod = null;
        }
        // Only the living threads are cleared here. Motes, puffs and stars keep their last arrays
        // until the next upload.
        live = List.of();
    }

    /** Logging out frees the GPU buffers and any mesh still being built. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
        if (pending != null) {
            // An in-flight build cannot be cancelled, so its result is freed once it completes.
            // Clearing pending stops it from being uploaded later.
            pending.thenAccept(b -> {
                if (b != null) {
                    b.discard();
                }
            });
        }
        pending = null;
    }

    // ---------- render ----------

    /** Stage model-view offset so the origin-relative meshes land in camera space. */
    private static Matrix4f frame(RenderLevelStageEvent event, float[] cam) {
        // The meshes are baked relative to the Loom's origin. Subtracting the camera offset places
        // them in the stage's camera-relative space.
        return new Matrix4f(event.getModelViewMatrix()).translate(-cam[0], -cam[1], -cam[2]);
    }

    /**
     * Push the fog out to a far horizon so the emissive filaments read from across the zone.
     * Returns the previous values to restore.
     */
    private static float[] farFog() {
        float[] old = {RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd()};
        // Fog is only ever pushed farther out, never pulled in. Both values are restored after the
        // pass.
        RenderSystem.setShaderFogStart(Math.max(old[0], 1400.0f));
        RenderSystem.setShaderFogEnd(Math.max(old[1], 4800.0f));
        return old;
    }

    private static void restoreFog(float[] old) {
        RenderSystem.setShaderFogStart(old[0]);
        RenderSystem.setShaderFogEnd(old[1]);
    }

    /**
     * Opaque LOD pass after entities, polygon-offset slightly behind coplanar geometry.
     */
    private static void drawSolid(RenderLevelStageEvent event, float[] cam) {
        Matrix4f mv = frame(event, cam);
        Matrix4f proj = new Matrix4f(event.getProjectionMatrix());
        float[] fog = farFog();

        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        // The polygon offset pushes the LOD slightly deeper, so it loses depth ties with coplanar
        // world geometry.
        RenderSystem.polygonOffset(3.0f, 3.0f);
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        lod.bind();
        lod.drawWithShader(mv, proj, GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();

        // Polygon offset and culling are reset to their defaults here, because later passes expect
        // that state.
        RenderSystem.polygonOffset(0.0f, 0.0f);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        restoreFog(fog);
    }

    /** The emissive pass at the late glow stage: additive, depth-tested, no depth writes. */
    private static void drawGlow(RenderLevelStageEvent event, float[] cam) {
        Minecraft mc = Minecraft.getInstance();
        double time = seconds(mc);
        float flare = flare(mc);
        boolean low = LowPerf.on();
        Matrix4f mv = frame(event, cam);
        Matrix4f proj = new Matrix4f(event.getProjectionMatrix());
        float[] fog = farFog();

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();

        // the eight group pulses, off-phase. A blink flare speeds up and brightens the
        // whole pulse, regardless of which group a flashing thread sits in.
        double phase = time * (0.35 + 0.7 * flare);
        float boost = 1.0F + 1.2F * flare;
        for (int g = 0; g < groups.length; g++) {
            if (groups[g] == null) {
                continue;
            }
            float k = LoomGeometry.pulse(g, phase) * boost;
            // The shader colour multiplies every vertex channel, alpha included. Under
            // SRC_ALPHA/ONE blending, k therefore scales the added light roughly by k squared.
            RenderSystem.setShaderColor(k, k, k, k);
            groups[g].bind();
            groups[g].drawWithShader(mv, proj, GameRenderer.getPositionColorShader());
        }
        VertexBuffer.unbind();
        // The shader colour is reset before the effect passes, so they are not tinted by the last
        // group's pulse.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // every light effect lives in LoomFx: the solid effects share this buffer
        // (stars, body, live threads, sparkles), the soft sprites follow in their
        // own texture passes.
        PoseStack base = LateGlow.basePose(event);
        base.translate(-cam[0], -cam[1], -cam[2]);
        Matrix4f m = base.last().pose();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        List<float[]> sprites = new ArrayList<>();
        LoomGeometry.Quads sink = (g, p, q, r, s, cr, cg, cb, al) -> {
            // Negative g values select alpha fades: -2 makes q and r transparent, and -3 also
            // makes s transparent. Any other g keeps the quad uniformly opaque.
            float a1 = g <= -2 ? 0f : al;
            float a3 = g == -3 ? 0f : al;
            b.addVertex(m, p[0], p[1], p[2]).setColor(cr, cg, cb, al);
            b.addVertex(m, q[0], q[1], q[2]).setColor(cr, cg, cb, a1);
            b.addVertex(m, r[0], r[1], r[2]).setColor(cr, cg, cb, a1);
            b.addVertex(m, s[0], s[1], s[2]).setColor(cr, cg, cb, a3);
        };
        LoomFx.Sprites ss = (x, y, z, rad, r, g, bl, al, kind) ->
                sprites.add(new float[]{x, y, z, rad, r, g, bl, al, kind});
        var cp = event.getCamera().getPosition();
        LoomFx.stars(stars, time, cam, LoomSpace.at(cp.x, cp.y, cp.z), sink);
        LoomFx.body(time, flare, cam, low, sink, ss);
        LoomFx.live(live, time, flare, cam, low ? 1.6f : 1.0f, sink);
        LoomFx.sparkles(motes, time, cam, sink);
        LoomFx.nebula(puffs, time, flare, ss);
        // Solid effects are drawn before the textured sprites, because the sprites need a
        // different shader and texture.
        MeshDraw.draw(b);
        drawSprites(sprites, cam, m);

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        restoreFog(fog);
    }

    /**
     * Camera-facing textured quads, one draw per texture.
     */
    private static void drawSprites(List<float[]> sprites, float[] cam, Matrix4f m) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // one texture per pass: glow sprites first, then wisps
        for (int kind = 0; kind < 2; kind++) {
            RenderSystem.setShaderTexture(0, kind == 0 ? GLOW : WISP);
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (float[] s : sprites) {
                if ((int) s[8] != kind) {
                    continue;
                }
                float vx = cam[0] - s[0];
                float vy = cam[1] - s[1];
                float vz = cam[2] - s[2];
                float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
                // A sprite at the camera position has no view direction, so it is skipped.
                if (vl < 0.001f) {
                    continue;
                }
                vx /= vl;
                vy /= vl;
                vz /= vl;
                // right = view ⨯ up, up2 = view ⨯ right
                float rx = -vz;
                float rz = vx;
                float rl = Mth.sqrt(rx * rx + rz * rz);
                if (rl < 0.001f) {
                    rx = 1f;
                    rz = 0f;
                } else {
                    rx /= rl;
                    rz /= rl;
                }
                // up = view × right, which is perpendicular to both and unit length because the
                // two are orthonormal.
                float ux = vy * rz;
                float uy = vz * rx - vx * rz;
                float uz = -vy * rx;
                float h = s[3];
                // Corners are centre ± (right ± up) × h, going round the quad with UVs from (0,0)
                // to (0,1). h is half the width.
                b.addVertex(m, s[0] - (rx + ux) * h, s[1] - uy * h, s[2] - (rz + uz) * h)
                        .setUv(0f, 0f).setColor(s[4], s[5], s[6], s[7]);
                b.addVertex(m, s[0] + (rx - ux) * h, s[1] - uy * h, s[2] + (rz - uz) * h)
                        .setUv(1f, 0f).setColor(s[4], s[5], s[6], s[7]);
                b.addVertex(m, s[0] + (rx + ux) * h, s[1] + uy * h, s[2] + (rz + uz) * h)
                        .setUv(1f, 1f).setColor(s[4], s[5], s[6], s[7]);
                b.addVertex(m, s[0] - (rx - ux) * h, s[1] + uy * h, s[2] - (rz - uz) * h)
                        .setUv(0f, 1f).setColor(s[4], s[5], s[6], s[7]);
            }
            MeshDraw.draw(b);
        }
    }

}
